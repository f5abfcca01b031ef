/*
 * Shows, as read-only help text, how long the social invite stays valid, working out the remaining
 * time from the activity's social data on each refreshBloco call. The constructor greys the title
 * and calls refreshBloco once so the text is ready before the block is first drawn. Clicks do
 * nothing and the block cannot be moved.
 */
package torlelor.viawebmobile.gui.acesso;

import android.graphics.Color;
import android.view.View;

import java.util.Calendar;
import java.util.GregorianCalendar;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

class SocialConviteBloco extends NomeAjudaBloco {

	public static final String ID = "SocialConviteBloco";

	SocialConviteBloco(BaseSocialActivity activity) {
		super(activity, 30, activity.getString(R.string.Convite_valido_por_x_horas));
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
		if(activity != null && activity.social != null) {
			String horas = null;
			if(activity.social.validadeConvite != null) {
				Calendar calendar = GregorianCalendar.getInstance();
				// validadeConvite is compared with the clock in seconds, then rounded to whole
				// minutes.
				long segundosExpira = activity.social.validadeConvite - (calendar.getTimeInMillis()/1000);
				int minutosExpira = Math.round(segundosExpira/60.0f);
				// Under 90 minutes the text counts minutes; otherwise it counts hours. For
				// example, 5400 seconds gives 90 minutes, and 90/60 = 1.5 rounds to 2 hours.
				if(minutosExpira < 90) {
					horas = activity.getResources().getQuantityString(R.plurals.X_minutos, minutosExpira, minutosExpira);					
				}
				else {
					int horasExpira = Math.round(minutosExpira/60.0f);
					horas = activity.getResources().getQuantityString(R.plurals.X_horas, horasExpira, horasExpira);
				}
			}
			// Only a change to null counts as a change, so a text that was already null leaves
			// modificado false; the return value tells the caller whether to redraw.
			if(horas == null && ajuda1 != null) { //zerado
				ajuda1 = horas;
				modificado = true;
			}
			else if(horas != null && horas.equals(ajuda1) == false) {
				ajuda1 = horas;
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
