/*
 * Home-screen block for one alarm installation that adds a licence-dependent icon and a second
 * help line to the base installation block. Both values are computed in the constructor and
 * recomputed by refreshBloco from the current config, which reports whether anything changed.
 * Computing the help line also sets renovarLicencaClick. onClick reads that flag to open the
 * licence screen for this installation instead of running the base click.
 */
package torlelor.viawebmobile.gui.inicio;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ConfigSync;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.LicencaData;
import torlelor.viawebmobile.config.TipoLicenca;
import torlelor.viawebmobile.gui.licenca.LicencasActivity;

class InstalacaoBloco extends BaseInstalacaoBloco
{
	/**
	 * Set by obterNomeLicenca when the text asks for renewal, meaning an expired licence or one
	 * ending within about 90 days; read by onClick.
	 */
	private boolean renovarLicencaClick;

	InstalacaoBloco(BaseInicioActivity activity, InstalacaoData alarme, ConfigSync configSync)
	{
		super(activity, alarme, configSync);
		icone = obterIconeAlarme(alarme);
		ajuda2 = obterNomeLicenca(activity.getApplicationContext(), alarme);
	}

	private int obterIconeAlarme(InstalacaoData alarme)
	{
		TipoLicenca tipoLic;
		LicencaData licencaValida = alarme.getLicencaValida();
		if (licencaValida != null)
			tipoLic = licencaValida.getTipo();
		else
			tipoLic = null;

		// No valid licence is treated like DEMO, so it gets the generic alarm icon; only
		// CONDOMINIO and PLUS get their own icons.
		switch (tipoLic != null ? tipoLic : TipoLicenca.DEMO)
		{
			case CONDOMINIO: return R.drawable.ic_bloco_condo;
			case PLUS: return R.drawable.ic_bloco_plus;
			default: return R.drawable.ic_bloco_alarme;
		}
	}

	private String obterNomeLicenca(Context context, InstalacaoData alarme)
	{
		String txtLicenca;

		// Reset first so every return path leaves it false unless a renewal case sets it.
		renovarLicencaClick = false;

		TipoLicenca tipoLic;
		LicencaData licencaValida = alarme.getLicencaValida();
		if (licencaValida != null)
			tipoLic = licencaValida.getTipo();
		else
			tipoLic = null;

		// With no valid licence there is no line (null) if a demo can still be requested;
		// otherwise an expired-licence prompt is shown and the renewal tap is enabled.
		if (tipoLic == null)
		{
			if (alarme.podeSolicitarDemo())
				return null;

			renovarLicencaClick = true;
			return context.getString(R.string.Licenca_expirou_Toque_para_renovar);
		}

		switch (tipoLic)
		{
			case CONDOMINIO: txtLicenca = context.getString(R.string.Condominio); break;
			case PLUS: txtLicenca = context.getString(R.string.Plus); break;
			case DIRECT: txtLicenca = context.getString(R.string.Viaweb_Direct); break;
			case DEMO: txtLicenca = context.getString(R.string.Demonstracao); break;
			// Any other licence type shows no help line.
			default: return null;
		}

		// Validity is compared in seconds, hence the /1000 and *1000 conversions against
		// milliseconds.
		Long validade = licencaValida.getValidade();
		if (validade != null)
		{
			Calendar now = GregorianCalendar.getInstance();
			// Midnight today plus 90 days; GregorianCalendar rolls the overflowing day forward, so
			// day 10 + 90 = 100 becomes a date about three months ahead.
			GregorianCalendar dentro3Meses = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE) + 90);
			// A licence ending at or before that moment, including one already past, shows its end
			// date and makes the line tappable for renewal.
			if (validade <= dentro3Meses.getTimeInMillis()/1000)
			{
				renovarLicencaClick = true;
				java.text.DateFormat df = DateFormat.getDateFormat(context);
				String txtVenc = df.format(new Date(validade*1000));
				txtLicenca = context.getString(R.string.X_valida_ate_X, txtLicenca, txtVenc);
			}
		}

		return txtLicenca;
	}

	@Override
	public boolean refreshBloco()
	{
		BaseInicioActivity activity = (BaseInicioActivity)weakActivity.get();
		Config config = activity != null ? activity.memoryStorage.getConfig() : null;
		// installUser is the key into config.alarmes; if the activity, the config or the alarm is
		// gone, the block reports no change.
		InstalacaoData alarme = config != null ? config.alarmes.get(installUser) : null;
		if (alarme == null)
			return false;

		boolean alterou = super.refreshBloco();

		int iconAlarme = obterIconeAlarme(alarme);
		if (icone != iconAlarme)
		{
			icone = iconAlarme;
			alterou = true;
		}

		String ajuda2 = obterNomeLicenca(activity.getApplicationContext(), alarme);
		// Null-aware comparison of old and new help text; a null new text replacing a non-null one
		// also counts as a change.
		if (this.ajuda2 == null && ajuda2 != null ||
		    this.ajuda2 != null && !this.ajuda2.equals(ajuda2))
		{
			this.ajuda2 = ajuda2;
			alterou = true;
		}

		return alterou;
	}

	@Override
	public void onClick(View v)
	{
		BaseInicioActivity activity = (BaseInicioActivity)weakActivity.get();
		if (activity == null)
			return;

		// Only a tap on the second help line while renewal is flagged opens the licence screen;
		// any other tap uses the base handling.
		if (renovarLicencaClick && v.getId() == R.id.ajuda2TextView)
		{
			activity.log.write("Precisa renovar licença, abrindo tela de assinaturas direto");

			Intent intent = new Intent(activity.getApplicationContext(), LicencasActivity.class);
			// The installation key is passed under this extra name for the licence screen to read.
			intent.putExtra("BaseInstallActivity.Instalacao", installUser);
			activity.startActivity(intent);
		}
		else
		{
			super.onClick(v);
		}
	}
}
