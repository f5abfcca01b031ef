/*
 * Maps a permission value to a role label for a social user, and fills the role popup with the
 * predefined roles other than the current one. popupMenu and permissoes come from the base class.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.Menu;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.BaseActivity;

class SocialPermissaoBloco extends BaseSocialPermissaoBloco {
	
	SocialPermissaoBloco(BaseSocialActivity activity) {
		super(activity);
	}
	

	@Override
	String getDescricao(int permissoes, BaseActivity activity) {
		String descricao;
		// Only exact matches get a named role. Any other value, such as a hand-picked set of
		// permissions, is labelled as custom access.
		if(permissoes == TipoPermissao.PROPRIETARIO_SERVICE.getValue()) { //verificar primeiro mais alto
			descricao = activity.getString(R.string.Proprietario);			
		}
		else if(permissoes == TipoPermissao.USUARIO_AVANCADO.getValue()) {
			descricao = activity.getString(R.string.Usuario_avancado);
		}
		else if(permissoes == TipoPermissao.USUARIO.getValue()) { 
			descricao = activity.getString(R.string.Usuario);
		}
		else { //permissao manual ou alguma nova
			descricao = activity.getString(R.string.Acesso_personalizado);
		}
		return descricao;
	}

	@Override
	void prepararMenu() {
		if(popupMenu == null) {
			return;
		}
		Menu menu = popupMenu.getMenu();
		// The current role is left out, so the menu only offers changes. Each item is in group 1,
		// and its id is the permission value itself.
		if(permissoes != TipoPermissao.PROPRIETARIO_SERVICE.getValue()) {
			menu.add(1, TipoPermissao.PROPRIETARIO_SERVICE.getValue(), 0, R.string.Proprietario);			
		}
		if(permissoes != TipoPermissao.USUARIO_AVANCADO.getValue()) {
			menu.add(1, TipoPermissao.USUARIO_AVANCADO.getValue(), 0, R.string.Usuario_avancado);
		}
		if(permissoes != TipoPermissao.USUARIO.getValue()) {
			menu.add(1, TipoPermissao.USUARIO.getValue(), 0, R.string.Usuario);
		}
	}

}
