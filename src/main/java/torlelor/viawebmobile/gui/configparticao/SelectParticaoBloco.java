package torlelor.viawebmobile.gui.configparticao;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ParticaoData;
import torlelor.viawebmobile.gui.bloco.CheckboxAjudaBloco;

/**
 * Checkbox block for one partition in the selection screen. Its state is kept as one bit of
 * activity.particoesSel.
 */
class SelectParticaoBloco extends CheckboxAjudaBloco {

    private int numParticao;

    SelectParticaoBloco(SelectParticoesActivity activity, int numParticao) {
        super(activity, numParticao, "");
        this.numParticao = numParticao;

        // Refresh bloco
        ajuda1 = activity.getString(R.string.Particao_X, numParticao);

        ParticaoData particao = activity.install.particoes.getID(numParticao);
        String nome = particao != null ? particao.getNome() : ajuda1;

        if( nome == null)
            nome = ajuda1;

        this.nome = nome;

        this.mostrarCheckbox = true;

        // Marcar checkbox se particao esta selecionada
        int particoesSel = activity.particoesSel != null ? activity.particoesSel : 0;
        // Partition 1 maps to bit 0, so partition 3 gives 1 << 2 = 4. Selecting partitions 1 and 3
        // gives a mask of 5.
        int binParticao = 1 << (numParticao - 1); // transformar num de particao em binario (001, 010, 100, 1000..)
        this.checked = (particoesSel & binParticao) != 0; // marcar checkbox, se particao selecionada
    }

    @Override protected String getID() {
        return getID(numParticao);
    }

    public static String getID(int numParticao) {
        return "SelectParticaoBloco" + numParticao;
    }

    public @Override void onClick(View v) {
        SelectParticoesActivity activity = (SelectParticoesActivity) weakActivity.get();
        if( activity == null )
            return;

        // Uma particao foi clicada
        activity.log.write("Bloco de SelectParticao-%d clicado, switch %s",
                numParticao, checked ? "ligado" : "desligado");

        /* Ligando checkbox nesta particao, ou desligando-o (checked indica o novo estado do checkbox) */
        final int binParticaoChecada = 1 << (numParticao-1);
        // A null selection is treated as nothing selected.
        if( activity.particoesSel == null )
            activity.particoesSel = 0; // Nenhuma particao selecionada

        if( checked ) { // ligar essa particao na lista de selecionadas, manter as que já estavam ligadas
            activity.particoesSel = binParticaoChecada | activity.particoesSel;
        } else { // desligar particao, manter as demais como estavam
            // Only this partition's bit is cleared. For example, a mask of 5 with partition 1
            // unchecked becomes 4.
            activity.particoesSel = ~binParticaoChecada & activity.particoesSel;
        }
    }
}
