/*
 * A toolbar button that either shows how many zones are queued for inhibiting or raises an
 * open-zones alert that blinks red. The counter piscaZonasAbertas holds the state between refresh,
 * run and onClick. run reposts itself on a Handler every 500 ms until that counter runs out, and
 * cancelar, registered with the activity, drops any pending repost. Clicking opens InibirActivity,
 * filtered to open zones while the alert is active.
 */
package torlelor.viawebmobile.gui.particoes;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;

import java.util.ArrayList;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.util.ToolbarButton;
import torlelor.viawebmobile.gui.zonas.InibirActivity;
import torlelor.viawebmobile.util.ICancelavel;

public
class InibirButton
extends ToolbarButton
implements Runnable,
           ICancelavel
{
	/**
	 * Alert state: -1 means no open-zones alert, 0 means the alert is shown steady, and a positive
	 * value counts the blink steps left for run.
	 */
	private int piscaZonasAbertas;
	private Handler timerHandler;

	static final int INIBIR_ZONAS_REQUEST_CODE = 9462;

	InibirButton(ParticoesActivity activity)
	{
		super(activity);
		// When an arm attempt is pending, the counter starts at 0, so a later open-zones refresh
		// shows the alert steady instead of blinking.
		piscaZonasAbertas = activity.particoesTentandoArmar != null ? 0 : -1;
		activity.registrarCancelavel(this);
	}

	void loadIdRes(boolean zonasAbertas)
	{
		this.refresh(zonasAbertas);
		super.setIdRes(R.id.buttonZonas, R.id.spinIndicatorZonas, R.id.aguardeZonasTextView);
	}

	void refresh(boolean zonasAbertas)
	{
		ParticoesActivity activity = (ParticoesActivity)weakActivity.get();
		if (activity == null)
			return;

		if (zonasAbertas)
		{
			super.setTitulo(activity.getString(R.string.Zonas_abertas));
			// Only -1 starts a new blink and 0 redraws steady. A positive value means a blink is
			// already running, so nothing is restarted.
			if (piscaZonasAbertas == -1)
			{
				piscaZonasAbertas = 7;
				this.run();
			}
			else if (piscaZonasAbertas == 0)
			{
				this.run();
			}
		}
		else
		{
			ArrayList<Integer> zonasInibir = activity.getZonasInibir();
			int numZonas = zonasInibir != null ? zonasInibir.size() : 0;
			if (numZonas == 0)
				super.setTitulo(activity.getString(R.string.Inibir_zonas));
			else
				super.setTitulo(activity.getString(R.string.Inibir_zonas_X, numZonas));
			super.setIcone(R.drawable.ic_botao_zonas);
			super.setTituloColor(Color.BLACK);
			// Leaving the alert resets to -1, so the next open-zones state blinks again.
			piscaZonasAbertas = -1;
		}
	}

	//--------------------------------------------------------------------------
	@Override
	public
	void run()
	{
		// Piscar o botao para alertar quando zonas estao abertas
		if (piscaZonasAbertas > 0)
		{
			// Trace from 7: odd steps 7, 5, 3 and 1 are full red and even steps 6, 4 and 2 are
			// faint. At 0 the final steady black icon is drawn, about 3.5 s after the start.
			if ((piscaZonasAbertas % 2) != 0)
			{
				// Borda e texto vermelhos
				super.setIcone(R.drawable.ic_botao_zndisparada);
				super.setTituloColor(Color.argb(255, 216, 0, 0));
			}
			else
			{
				// Borda e texto tenues
				super.setIcone(R.drawable.ic_botao_znpisca);
				super.setTituloColor(Color.argb(50, 216, 0, 0));
			}
		}
		else
		{
			// Borda e texto pretos
			super.setIcone(R.drawable.ic_botao_znaberta);
			super.setTituloColor(Color.BLACK);
		}

		if (piscaZonasAbertas > 0)
		{
			if (timerHandler == null)
				timerHandler = new Handler();
			// Each step posts one repost and then decrements, so the step at 0 is the last and
			// stops the timer.
			timerHandler.postDelayed(this, 500);
			piscaZonasAbertas--;
		}
		else
		{
			if (timerHandler != null)
			{
				timerHandler.removeCallbacks(this);
				timerHandler = null;
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	public
	void cancelar()
	{
		// Only removes pending callbacks and leaves the counter as it is.
		if (timerHandler != null)
			timerHandler.removeCallbacks(this);
		timerHandler = null;
	}

	//--------------------------------------------------------------------------
	@Override
	public
	void onClick()
	{
		ParticoesActivity activity = (ParticoesActivity)weakActivity.get();
		if (activity == null || activity.install == null)
			return;

		activity.log.write("Botao de Inibir Zonas clicado, abrindo janela de zonas");
		activity.particoesTentandoArmar = null;
		Intent intent = new Intent(activity.getApplicationContext(), InibirActivity.class);
		intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
		intent.putExtra("InibirActivity.ParticoesSel", activity.getParticoesSel());
		intent.putIntegerArrayListExtra("InibirActivity.ZonasInibir", activity.getZonasInibir());

		// Se o alerta de zonas abertas esta ativo, abrir filtrando as zonas abertas
		if (piscaZonasAbertas >= 0)
			intent.putExtra("InibirActivity.FiltrarZonasAbertas", true);

		// The request code lets the activity recognise this window's result when it returns.
		activity.startActivityForResult(intent, INIBIR_ZONAS_REQUEST_CODE);
	}
}
