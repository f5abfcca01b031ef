/*
 * Non-movable block with the fixed ID PosSenhaBloco whose click does nothing; it shows a label for
 * user position and password number, and as help text the social user's position or a no-user
 * message.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseAcessoActivity;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.service.SocialData;

class BasePosSenhaBloco extends NomeAjudaBloco {
	
	static final String ID = "PosSenhaBloco";
	
	/**
	 * Taken from the activity once at construction; a later replacement of activity.social is not
	 * seen by this block.
	 */
	protected final SocialData social;
	
	BasePosSenhaBloco(BaseSocialActivity activity) {
		super(activity, 32, "");
		social = activity.social;
	}
	
	@Override
	public void onClick(View v) {}
	
	@Override
	protected String getID() {
		return ID;
	}
	
	@Override
	public boolean refreshBloco() {
		
		// Returns false when the activity is gone; otherwise true only if the label or help text
		// changed, so posicaoUsuario becoming 3 sets ajuda1 to 3 and returns true.
		BaseAcessoActivity activity = (BaseAcessoActivity) weakActivity.get();
		if(activity == null)
			return false;
		
		boolean atualizado = false;
		
		String nmAjuda = activity.getString(R.string.Posicao_do_Usuario_Numero_da_Senha);
		if(!nmAjuda.equals(nome)) {
			nome = nmAjuda;
			atualizado = true;
		}
		
		String ajuda2 = activity.getString(R.string.Sem_usuario_definido);
		
		if(social!=null && social.posicaoUsuario!=null)
			ajuda2 = social.posicaoUsuario.toString();
		
		if(!ajuda2.equals(ajuda1)) {
			ajuda1 = ajuda2;
			atualizado = true;
		}
		
		return atualizado;
	}
	
	@Override
	public boolean canMove() { return false; }
}
