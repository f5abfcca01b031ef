/*
 * Builds the subscriptions-and-licences block and opens the licence screen when it is tapped. The
 * constructor keeps the default title from the superclass unless the licence state calls for a red
 * warning. It shows "licence expired" when no demo can be requested and none is held. It shows
 * "licence will expire", with the expiry date, when the valid licence ends within 90 days.
 */
package torlelor.viawebmobile.gui.alarme;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.LicencaData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.licenca.LicencasActivity;

class LicencasBloco extends IconeNomeBloco {

    static final String ID = "LicencasBloco";

    LicencasBloco(BaseInstallActivity activity) {

        super(activity, 150, activity.getString(R.string.Assinaturas_e_licencas));

        this.icone = R.drawable.ic_bloco_licenca;

        // The loop body runs once; each break skips the remaining checks and keeps whatever name
        // and colour have been set so far.
        while (true) {

            if (!activity.install.podeSolicitarDemo() && !activity.install.temLicencaDemo()) {
                this.nome = activity.getString(R.string.Licenca_expirou);
                this.nomeColor = Color.RED;
                break;
            }

            LicencaData licencaData = activity.install.getLicencaValida();
            if (licencaData == null)
                break;

            Long validade = licencaData.getValidade();
            if (validade == null)
                break;

            Calendar now = Calendar.getInstance();

            // Midnight 90 days ahead; the lenient calendar rolls an overflowing day into later
            // months, so day 20 plus 90 gives a date about three months later.
            Calendar later = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) + 90);

            // validade is in seconds, matching millis divided by 1000; an expiry more than 90 days
            // away keeps the default look.
            if (validade > (later.getTimeInMillis() / 1000))
                break;

            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);
            this.nome = activity.getString(R.string.Licenca_vai_expirar);
            // validade is converted back to milliseconds and formatted with the device's locale
            // date format.
            this.ajuda2 = activity.getString(R.string.valida_ate_X, dateFormat.format(new java.util.Date(validade * 1000)));
            this.nomeColor = Color.RED;
            break;
        }
    }

    @Override
    public void onClick(View v) {

        // The activity is held weakly and may already be gone, in which case the click does
        // nothing.
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get(); if (activity == null) return;

        activity.log.write("Bloco de Licencas clicado, abrindo tela de assinaturas");

        Intent intent = new Intent(activity.getApplicationContext(), LicencasActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }

    @Override
    protected String getID() {
        return ID;
    }
}
