/*
 * Block that tests whether the alarm can be reached from the internet and shows the outcome. The
 * result is taken from two install timestamps in seconds, and only for an attempt made in the last
 * 300 seconds. The constructor either starts a test (estagioModoMae 1) or attaches to one already
 * running through adotarTeste20. onTeste20Finish clears the testing flag, handles the stage-1
 * flow, which shows a success dialog or moves estagioModoMae to 2, and refreshes the blocks.
 */
package torlelor.viawebmobile.gui.conexoes;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.viaweb.CommandControl;

class TestarInternetBloco extends SpinIconeBloco implements CommandControl.Teste20Callbacks {

    static final String ID = "TestarInternetBloco";

    /**
     * True from starting a test until onTeste20Finish; drives the spinner and hides the result
     * meanwhile.
     */
    private boolean testando;
    /**
     * Last result shown: null means no recent result, true means the port is open, false means it
     * is closed.
     */
    private Boolean resultado;

    TestarInternetBloco(ConexoesActivity activity) {
        super(activity, 50, activity.getString(R.string.Testar_conexao_pela_internet));
        this.icone = R.drawable.ic_bloco_modem;
        this.testando = false;
        this.resultado = null;
        if (activity.commandControl != null) {
            // Stage 1 starts the test at once; otherwise this block only becomes the callback
            // target of a test that may already be running.
            if (activity.estagioModoMae != null && activity.estagioModoMae == 1) {
                activity.commandControl.realizarTesteExterno(this);
                testando = true;
            } else {
                activity.commandControl.adotarTeste20(this);
            }
        }
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {
        ConexoesActivity activity = (ConexoesActivity) weakActivity.get();
        if (activity == null) {
            return false;
        }
        Boolean resultado;
        // With now at 10000 s, an attempt at 9800 s counts and one at 9600 s gives null.
        if (!testando && activity.install.dataUltimaTentativaExterno != null &&
                activity.install.dataUltimaTentativaExterno >= System.currentTimeMillis() / 1000 - 300) {
            // Success means an external command arrived at or after the attempt time.
            resultado = (activity.install.dataUltimoComandoExterno != null &&
                    activity.install.dataUltimaTentativaExterno <= activity.install.dataUltimoComandoExterno);
        } else {
            resultado = null;
        }
        boolean changed = false;
        // A null ajuda1 forces the first render; after that the text changes only when the result
        // changes.
        if (ajuda1 != null ? ((this.resultado == null && resultado != null) ||
                (this.resultado != null && !this.resultado.equals(resultado))) : true) {
            this.resultado = resultado;
            this.ajuda1 = activity.getString((resultado == null) ? R.string.O_teste_verifica_a_porta_do_seu_modem :
                    (resultado ? R.string.Funcionando_porta_do_modem_aberta : R.string.Nao_funcionando_porta_do_modem_fechada));
            changed = true;
        }
        if (this.spinGirando != testando) {
            this.spinGirando = testando;
            changed = true;
        }
        return changed;
    }

    @Override
    protected String getID() {
        return ID;
    }

    @Override
    public void onClick(View v) {
        ConexoesActivity activity = (ConexoesActivity) weakActivity.get();
        Config config = (activity != null ? activity.memoryStorage.getConfig() : null);
        if (activity == null || activity.commandControl == null || config == null) {
            return;
        }
        activity.log.write("Bloco de TestarInternet clicado, iniciando teste de acesso externo");
        // Set before refreshBlocos so the refresh hides the old result and starts the spinner.
        testando = true;
        activity.commandControl.realizarTesteExterno(this);

        activity.refreshBlocos(config);
    }

    @Override
    public void onTeste20Finish() {
        // The blocks are refreshed only if this block was testing or the stage-1 flow below found
        // a recent attempt.
        boolean finish = testando;
        testando = false;
        ConexoesActivity activity = (ConexoesActivity) weakActivity.get();
        Config config = (activity != null ? activity.memoryStorage.getConfig() : null);
        if (activity != null && config != null) {
            if (activity.estagioModoMae != null && activity.estagioModoMae == 1) {
                // Stage 1 is left as soon as a result arrives; it becomes 2 only when the recent
                // attempt failed.
                activity.estagioModoMae = 0;
                if (activity.install.dataUltimaTentativaExterno != null &&
                        activity.install.dataUltimaTentativaExterno >= System.currentTimeMillis() / 1000 - 300) {
                    if (activity.install.dataUltimoComandoExterno != null &&
                            activity.install.dataUltimaTentativaExterno <= activity.install.dataUltimoComandoExterno) {
                        new AlertaDialog()
                                .setMensagem(R.string.Viaweb_Mobile_pode_acessar_seu_alarme_pela_internet)
                                .setBotaoOK(R.string.OK)
                                .show(activity.getSupportFragmentManager(), "TestarInternetBloco.testeAlerta");
                    } else {
                        activity.log.write("Armando ConexoesActivity para programar o cloud automaticamente se possivel");
                        // Stage 2 marks ConexoesActivity to try programming the cloud
                        // automatically.
                        activity.estagioModoMae = 2;
                    }
                    finish = true;
                }
            }
            if (finish) {
                activity.refreshBlocos(config);
            }
        }
    }

}
