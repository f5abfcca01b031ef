/*
 * Social-user block whose permission description maps a permission value to a label.
 * Owner-service, advanced user and user values each get their own label, and any other value, such
 * as a mix of bits, is shown as custom access.
 */
package torlelor.viawebmobile.gui.acesso;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.service.SocialData;

class SocialBloco extends BaseSocialBloco {

	SocialBloco(BaseAcessosActivity act, int idUser, SocialData s) {
		super(act, idUser, s);
	}

	@Override
	String getDescricao(int tipoInt, BaseActivity act){
		if(tipoInt == TipoPermissao.PROPRIETARIO_SERVICE.getValue())
			return act.getString(R.string.Proprietario);
		else if(tipoInt == TipoPermissao.USUARIO_AVANCADO.getValue())
			return act.getString(R.string.Usuario_avancado);
		else if(tipoInt == TipoPermissao.USUARIO.getValue())
			return act.getString(R.string.Usuario);
		else return act.getString(R.string.Acesso_personalizado);
	}
}
