/*
 * Shows one partition's name in a list block, with the default numbered label as help text. A
 * click opens an AlertaDialog where the user types a new name. A confirmed result is written into
 * the install's partitions, and synchronization then starts. The activity is held weakly, so each
 * entry point returns early if it is gone.
 */
package torlelor.viawebmobile.gui.configparticao;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ParticaoData;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class ParticaoNomeBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {

    private int numParticao;
    private AlertaDialog alertaDialog;

    ParticaoNomeBloco(ConfigParticoesActivity activity, int numParticao) {
        super(activity, numParticao, "");
        this.numParticao = numParticao;
        // Fills nome and ajuda1 from the install data as soon as the block is built.
        refreshBloco();

        // Looks up a dialog that is still attached under the same tag used by show() in onClick,
        // and points its callback back at this block.
        this.alertaDialog = (AlertaDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("ParticaoNomeBloco.nomeAlerta");
        if( this.alertaDialog != null )
            this.alertaDialog.setCallback(this);
    }

    @Override protected String getID() {
        return getID(numParticao);
    }

    public static String getID(int numParticao) {
        return "ParticaoNomeBloco" + numParticao;
    }

    /**
     * Returns true when the shown name or help text changed. For example, a partition with no
     * entry, or with a null name, shows the default label for its number in both fields.
     */
    public @Override boolean refreshBloco() {
        ConfigParticoesActivity activity = (ConfigParticoesActivity) weakActivity.get();
        if( activity == null )
            return false;

        // Atualizar nome bloco, informando se mudou em relacao ao anterior
        String padrao = activity.getString(R.string.Particao_X, numParticao);
        ParticaoData particao = activity.install.particoes.getID(numParticao);
        String nome = particao != null ? particao.getNome() : padrao;

        if( nome == null )
            nome = padrao;

        // The help text is compared as well, so a change in the default label also counts as a
        // refresh.
        boolean refreshed = !this.nome.equals(nome);
        refreshed = refreshed || !padrao.equals(this.ajuda1);
        this.nome = nome;
        this.ajuda1 = padrao;
        return refreshed;
    }

    public @Override void onClick(View v) {
        ConfigParticoesActivity activity = (ConfigParticoesActivity) weakActivity.get();
        if( activity == null )
            return;

        // Iniciar dialog de renomear partição
        activity.log.write("Bloco de ParticaoNome-%d clicado, abrindo dialog para digitar novo nome", numParticao);

        // The dialog is built once and then reused, so its message and buttons are set only here;
        // the text, length limit and callback are reset on every click.
        if( alertaDialog == null) {
            alertaDialog = new AlertaDialog();
            alertaDialog.setMensagem(activity.getString(R.string.Nome_da_particao_X, numParticao))
                    .setBotaoOK(R.string.OK)
                    .setBotaoCancel(R.string.Cancelar);
        }

        ParticaoData particao = activity.install.particoes.getID(numParticao);
        String nome = particao != null ? particao.getNome() : null;

        // Pre-fills the current stored name, or nothing if the partition has none, and limits
        // input to 18 characters.
        alertaDialog.setEditTextText(nome)
            .setMaxLength(18)
            .setCallback(this)
            .show(activity.getSupportFragmentManager(), "ParticaoNomeBloco.nomeAlerta");
    }

    public @Override void onAlertaClick(boolean confirmado) {
        if( !confirmado )
            return;

        if( alertaDialog == null || alertaDialog.editTextText == null)
            return;

        ConfigParticoesActivity activity = (ConfigParticoesActivity) weakActivity.get();
        if( activity == null )
            return;

        // Verificar qual o nome a ser salvo
        String nome = alertaDialog.editTextText; // Novo nome

        // Empty text means the user wants the partition removed.
        if( nome.equals("") )
            nome = null; // Apagar particao

        ParticaoData particao = activity.install.particoes.getID(numParticao);
        String nomeParticao = particao != null ? particao.getNome() : null; // Nome antigo

        // Nothing is saved or synced when the name is unchanged: both null, or equal text. For
        // example, an old name "Sala" with "Sala" typed returns here.
        if( nome == null && nomeParticao == null || // Nome sem alterar
            (nome != null && nome.equals(nomeParticao)) )
            return;


        // Salvar novo nome e iniciar sincronização
        activity.log.write("Usuario renomeou particao %d para %s, iniciando sincronizacao",
                numParticao, nome != null ? nome : "");

        // Removal happens only when an entry exists with a non-null name, because the other null
        // cases already returned above; so the else branch always receives a non-null name.
        if( nome == null && particao != null ) { // Apagar particao
            activity.install.particoes.remove(particao);
        } else { // Salvar nova nome na particao
            activity.install.particoes.obterCriar(numParticao)
                                            .setNome(nome);
        }

        // Redraws this block so the new name shows before the sync finishes.
        activity.blocosAdapter.refreshBloco(this); // Atualizar nome deste bloco

        Config config = activity.memoryStorage.getConfig();
        if( config != null ) {
            activity.iniciarSincronizacao(config, false);
        } else {
            activity.log.write("Trocou nome particao, mas ERRO config retornado pelo memoryStorage is null!!");
        }
    }
}
