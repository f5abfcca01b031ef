/*
 * Block that shows the PGM's control type and opens ControlesActivity to pick a new one.
 * tipoControle caches the type last shown. refreshBloco compares it with the PGM's current type
 * and rewrites the help text ajuda1 only when they differ, which is what its return value reports.
 * A missing PGM, or a PGM with no control type, is shown as SLIDE.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.configpgm.controles.ControlesActivity;

class PGMControleBloco extends NomeAjudaBloco {
    static final String ID = "PGMControleBloco";
    /**
     * Request code given to startActivityForResult, so that the result coming back from
     * ControlesActivity can be told apart from other pickers started by the same activity.
     */
    static final int PGM_CONTROLE_REQUEST_CODE = 4287;

    private PGMData.TipoControle tipoControle;

    PGMControleBloco(ConfigPGMActivity activity) {
        super(activity, 90, activity.getString(R.string.Controle_de_acionamento));
        tipoControle = activity.pgm!=null ? activity.pgm.getControle() : null;
        // The default is applied before the switch because switching on a null enum throws
        // NullPointerException.
        if (tipoControle==null) tipoControle = PGMData.TipoControle.SLIDE;
        switch (tipoControle) {
            case BUTTON:        ajuda1 = activity.getString(R.string.Botao); break;
            case SLIDE:         ajuda1 = activity.getString(R.string.Deslizar); break;
            case SLIDE_CLICK:   ajuda1 = activity.getString(R.string.Deslizar_e_confirmar); break;
            case HOLD:          ajuda1 = activity.getString(R.string.Segurar); break;
        }
    }

    @Override
    public boolean refreshBloco() {
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return false;
        PGMData.TipoControle novoTipoControle = activity.pgm!=null ? activity.pgm.getControle() : null;
        if (novoTipoControle==null) novoTipoControle = PGMData.TipoControle.SLIDE;
        boolean changed = false;
        // Reference comparison is enough because enum constants are single instances. For example,
        // cached SLIDE and a PGM now set to HOLD gives the hold text and returns true, while
        // cached SLIDE and a null type returns false.
        if (tipoControle!=novoTipoControle) {
            tipoControle = novoTipoControle;
            switch (tipoControle) {
                case BUTTON:        ajuda1 = activity.getString(R.string.Botao); break;
                case SLIDE:         ajuda1 = activity.getString(R.string.Deslizar); break;
                case SLIDE_CLICK:   ajuda1 = activity.getString(R.string.Deslizar_e_confirmar); break;
                case HOLD:          ajuda1 = activity.getString(R.string.Segurar); break;
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public void onClick(View view) {
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return;
        activity.log.write("Bloco de PGMControle clicado, abrindo menu para escolher tipo da PGM");
        Intent intent = new Intent(activity.getApplicationContext(), ControlesActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        // The PGM id and the current control go only when a PGM exists; otherwise
        // ControlesActivity receives only the installation extra.
        if (activity.pgm!=null) {
            intent.putExtra("ControlesActivity.PGM", activity.pgm.idPGM);
            intent.putExtra("ControlesActivity.ControleSelecionado", tipoControle.getValue());
        }
        activity.startActivityForResult(intent, PGM_CONTROLE_REQUEST_CODE);
    }

    @Override
    protected String getID() { return ID; }
}
