/*
 * Block that shows the automation's icon and launches IconesActivity to choose one. The
 * constructor seeds the motor drawable as both the default and the current icon. refreshBloco then
 * asks IconeNomeBloco.refreshIcone about the PGM's icon. Only when that reports a change are its
 * iconeRes and faltaLicenca results copied into the displayed icon and help texts.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.configicone.IconesActivity;

class PGMIconeBloco extends IconeNomeBloco {
    static final String ID = "PGMIconeBloco";
    /**
     * Request code that identifies the result of IconesActivity when it returns to the activity.
     */
    static final int PGM_ICONE_REQUEST_CODE = 4426;


    PGMIconeBloco(ConfigPGMActivity activity) {
        super(activity, 20, activity.getString(R.string.Icone_para_a_automacao));
        iconeDefault = R.drawable.ic_bloco_motor;
        icone = R.drawable.ic_bloco_motor;
        ajuda1 = activity.getString(R.string.Exibido_no_atalho_para_a_automacao);
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return false;

        boolean ret = super.refreshIcone( (activity.pgm!=null) ? activity.pgm.getIcone() : null, activity.install);
        if (ret) {
            // An iconeRes of 0 falls back to iconeDefault. With faltaLicenca set, the first help
            // line is blanked and the second shows the subscriber-only notice; otherwise the
            // second line is cleared.
            icone = (iconeRes!=0) ? iconeRes : iconeDefault;
            ajuda1 = (faltaLicenca) ? "" :
                     activity.getString(R.string.Exibido_no_atalho_para_a_automacao);
            ajuda2 = (faltaLicenca) ? activity.getString(R.string.Icone_exclusivo_para_assinantes_Plus) : null;
        }
        return ret;
    }

    @Override
    public void onClick(View view) {
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return;
        activity.log.write("Bloco de PGMIcone clicado, abrindo tela para escolher um icone");
        Intent intent = new Intent(activity.getApplicationContext(), IconesActivity.class);
        intent.putExtra("IconesActivity.Titulo", R.string.Icone_para_a_automacao);
        // The current-icon extra is added only when a PGM exists, so without one it is absent.
        if (activity.pgm!=null) intent.putExtra("IconesActivity.Icone", activity.pgm.getIcone());//coloca icone atual
        activity.startActivityForResult(intent, PGM_ICONE_REQUEST_CODE);
    }

    @Override
    protected String getID() { return ID; }
}
