/*
 * Lets the user pick a set of partitions 1 to 8, kept in particoesSel as a bitmask where bit n-1
 * stands for partition n. The mask comes from saved state, or from the launching intent's extra
 * under the same key. Each SelectParticaoBloco reads the mask when built and flips its bit when
 * clicked. Leaving through back or the top home button hands the mask back as the activity result.
 */
package torlelor.viawebmobile.gui.configparticao;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseInstallActivity;

public class SelectParticoesActivity extends BaseInstallActivity {

    /**
     * For example, partitions 1 and 3 selected gives 0b101 = 5; the field is null until onCreate
     * fills it.
     */
    public Integer particoesSel;

    protected @Override int getLayoutId() {
        return R.layout.select_particoes_activity;
    }

    protected @Override void onCreate(Bundle savedInstanceState) {
        Intent intent = super.getIntent();

        // Preencher particoesSel
        this.particoesSel = savedInstanceState != null ? savedInstanceState.getInt("SelectParticoesActivity.ParticoesSel", 0) : null;

        // A saved value of 0 counts as nothing saved. For example, a restored 0 with an intent
        // extra of 6 ends up as 6.
        if( (this.particoesSel == null || particoesSel == 0) && intent != null)
            this.particoesSel = intent.getIntExtra("SelectParticoesActivity.ParticoesSel", 0);


        // Criar/Atualizar ambiente grafico
        super.onCreate(savedInstanceState);

        // Conferir se deve cancelar a acitivy por algum motivo!
        if( cancelarActivity )
            return;

        super.setTitle(R.string.Selecionar_particoes);
        log.write("Tela de SelectParticoes %s carregada!", userInstall);
    }

    protected @Override void refreshBlocos(Config config) {
        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        blocosAdapter.iniciarRevisaoBlocos();

        for(int num=1; num<=8; num++) {
            String id = SelectParticaoBloco.getID(num);

            // Blocks that already exist are left untouched; their checkbox state comes from
            // construction and later clicks.
            if( blocosAdapter.procurarBloco(id) == null )
                blocosAdapter.adicionarBloco( new SelectParticaoBloco(this, num) );
        }

        int revisados[] = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)",
                revisados[0], revisados[1], revisados[2], revisados[3]);
    }

    public @Override boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // There is no break, so after the result is set, control still reaches the superclass
            // handler.
            case android.R.id.home: { // X do topo
                returnParticoesSel();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public @Override void onBackPressed() {
        // The result must be set before super.onBackPressed closes the screen.
        returnParticoesSel();
        super.onBackPressed();
    }

    private void returnParticoesSel() {
        // Retornar a partição selecionada pelo usuário para a activity anterior
        int selecionadas = particoesSel != null ? particoesSel : 0;

        log.write("Retornando para tela anterior, particoes selecionadas %d", selecionadas);

        Intent intent = new Intent();
        // Uses the same key that onCreate reads, and null is sent as 0, meaning no partitions.
        intent.putExtra("SelectParticoesActivity.ParticoesSel", selecionadas);
        super.setResult(RESULT_OK, intent);
    }

    protected @Override void onSaveInstanceState(Bundle outState) {
        // Stores 0 when no mask exists, which onCreate then treats as nothing saved.
        outState.putInt("SelectParticoesActivity.ParticoesSel",
                (particoesSel != null ? particoesSel : 0));

        super.onSaveInstanceState(outState);
    }
}
