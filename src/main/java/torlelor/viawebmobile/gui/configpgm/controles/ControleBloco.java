/*
 * Shows one selectable block per PGM control type on the controls screen. Each block shows an
 * icon, the PGM button names and a checkbox that is ticked only while its type equals the
 * activity's `controleSelecionado`. Tapping the block makes its type the selection and rebuilds
 * every block. Pressing a PGM button also selects the type, and one second later `run()` clears
 * the checkbox and spinner, checks pulse timing and rebuilds again. The activity is held through a
 * weak reference, so each entry point returns when the activity is gone.
 */
package torlelor.viawebmobile.gui.configpgm.controles;

import android.os.Handler;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.gui.bloco.ControlePGMBloco;

class ControleBloco extends ControlePGMBloco implements ControlePGMBloco.PGMButtonCallback, Runnable {
    ControleBloco(ControlesActivity activity, PGMData.TipoControle controlePGM, String textoBotao) {
        super(activity, controlePGM.getValue(), textoBotao);
        this.iconeDefault = R.drawable.ic_bloco_motor;
        super.mostrarCheckbox = true;
        this.controlePGM = controlePGM;

        // Filling the icon and checked state here means a new block is already current when the
        // activity adds it to the adapter.
        refreshBloco();
    }

    @Override
    protected String getID() {
        return getID(controlePGM);
    }

    /**
     * Static so the activity can find an existing block before it builds one. For a type whose
     * value is 2 the ID is "ControleBloco2".
     */
    public static String getID(PGMData.TipoControle controlePGM) {
        return ControleBloco.class.getSimpleName() + controlePGM.getValue();
    }

    @Override
    public boolean refreshBloco() {
        ControlesActivity activity = (ControlesActivity) weakActivity.get();
        if (activity == null) {
            return false;
        }

        // When no PGM is loaded, null is passed as the icon.
        boolean mudou = super.refreshIcone(activity.pgm != null ? activity.pgm.getIcone() : null, activity.install);
        if (mudou) {
            // An `iconeRes` of 0 means no icon was resolved, so the default motor icon is shown
            // instead.
            icone = iconeRes != 0 ? iconeRes : iconeDefault;
        }

        // This is an identity comparison of enum constants. While nothing is selected, every block
        // is unchecked.
        boolean checked = this.controlePGM == activity.controleSelecionado;
        if (super.checked != checked) {
            super.checked = checked;
            mudou = true;
        }

        // The super call comes before `||` so it runs even when `mudou` is already true. The
        // reverse order would short-circuit and skip refreshing the names.
        mudou = super.refreshNomesBotoesPGM(activity, activity.pgm, false) || mudou;

        return mudou;
    }

    @Override
    public void onClick(View v) {
        ControlesActivity activity =  (ControlesActivity) weakActivity.get();
        if (activity == null || controlePGM == null )  {
            return;
        }

        activity.log.write("Bloco de Controle-%d selecionado", controlePGM.getValue());
        activity.controleSelecionado = controlePGM;
        Config config = activity.memoryStorage.getConfig();
        if (config != null) {
            activity.refreshBlocos(config);
        }
    }

    @Override
    public void onPGMButtonClick(boolean usaBotaoDireito) {
        ControlesActivity activity =  (ControlesActivity) weakActivity.get();
        if (activity == null || controlePGM == null) {
            return;
        }

        // The log reads `comando` as 0 = cancel, 1 = on, anything else = off.
        int comando = super.processarAtivacaoPGM(usaBotaoDireito, activity.pgm);
        activity.log.write("Bloco de Controle-%d acionado, botao %s",
                controlePGM.getValue(), comando == 0 ? "cancelar" : comando == 1 ? "ligar" : "desligar");

        /* Chama run em 1s */
        activity.controleSelecionado = controlePGM;
        // The no-argument `Handler` posts this block's `run()` to the current thread's looper
        // after 1000 ms.
        new Handler().postDelayed(this, 1000);
    }

    @Override
    public void run() {
        ControlesActivity activity = (ControlesActivity) weakActivity.get();
        Config config = activity != null ? activity.memoryStorage.getConfig() : null;
        if (activity != null && config != null) {
            // Sets the selection again, because another block may have been chosen during the
            // delay.
            activity.controleSelecionado = controlePGM;
            checked = false;
            spinGirando = false;
            super.verificarTemporizacaoPulso(activity, activity.pgm, null);
            activity.refreshBlocos(config);
        }
    }
}
