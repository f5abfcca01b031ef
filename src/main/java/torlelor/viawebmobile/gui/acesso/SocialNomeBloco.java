/*
 * A fixed, non-clickable, greyed block that lists the user's names in the social network as help
 * text, one per line, rebuilt from the activity's social data on each refresh.
 */
package torlelor.viawebmobile.gui.acesso;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

class SocialNomeBloco extends NomeAjudaBloco {

	public static final String ID = "SocialNomeBloco";
	
	SocialNomeBloco(BaseSocialActivity activity) {
		super(activity, 10, activity.getString(R.string.Nome_do_usuario_na_rede_social));
		nomeColor = Color.GRAY;
		refreshBloco();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean refreshBloco() {
		BaseSocialActivity activity = (BaseSocialActivity) weakActivity.get();
		boolean modificado = false;
		if(activity != null && activity.social != null && activity.social.nomeSociais != null) {
			String nomeSocial = null;
			for(String nome : activity.social.nomeSociais) {
				if(nome != null) {
					if(nomeSocial == null) {
						nomeSocial = nome;
					}
					else if(nomeSocial.contains(nome) == false) {
						nomeSocial += "\n" + nome;
					}
				}
			}
			// When every entry is null, the not-available text is shown instead of an empty help
			// line.
			if(nomeSocial == null) {
				nomeSocial = activity.getString(R.string.Nao_disponivel);
			} 
			if(nomeSocial.equals(ajuda1) == false) {
				ajuda1 = nomeSocial;
				modificado = true;
			}
		}
		return modificado;
	}

	@Override
	public boolean canMove() {
		return false;
	}
	
	@Override
	protected String getID() {
		return ID;
	}

}
