/*
 * Lets the user pick one icon from a fixed list, laid out in rows of blocks, and hands the chosen
 * name back to the caller as the activity result. onCreate reads the launch extras, restores or
 * locates the selected index and sizes the rows from the screen width; a subclass must set
 * qtdeIcones before it runs. refreshBlocos builds or refreshes the rows after the config loads and
 * after each tap, starting a separate header section at index 8. The result is set only when
 * leaving through back or the home button.
 */
package torlelor.viawebmobile.gui.configicone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseAppActivity;

public abstract class BaseIconesActivity extends BaseAppActivity {

    /**
     * When true, index 0, the entry without an icon, is shown and can be preselected; otherwise
     * rows start at index 1.
     */
    private boolean habilitarSemIcone;

    /**
     * Index into iconesRes and iconesStr of the chosen icon, or null when none; IconesBloco reads
     * it and writes it on a tap.
     */
    public Integer itemSelecionado;
    public int iconesPorBloco;
    /**
     * Kept parallel to iconesStr: the same position in both arrays names the same icon, and
     * position 0 is the entry without an icon.
     */
    public int[] iconesRes = {
            R.drawable.ic_bloco_semicone,
            R.drawable.ic_bloco_interruptor,
            R.drawable.ic_bloco_lampada,
            R.drawable.ic_bloco_ligadesliga,
            R.drawable.ic_bloco_motor,
            R.drawable.ic_bloco_portao,
            R.drawable.ic_bloco_camera,
            R.drawable.ic_bloco_zona,
            R.drawable.ic_bloco_alarme,
            R.drawable.ic_bloco_predio,
            R.drawable.ic_bloco_infrared,
            R.drawable.ic_bloco_motor2,
            R.drawable.ic_bloco_carro,
            R.drawable.ic_bloco_garagem,
            R.drawable.ic_bloco_jardim,
            R.drawable.ic_bloco_escada,
            R.drawable.ic_bloco_porta,
            R.drawable.ic_bloco_quarto,
            R.drawable.ic_bloco_janela,
            R.drawable.ic_bloco_cortina,
            R.drawable.ic_bloco_smokedet,
            R.drawable.ic_bloco_fire,
            R.drawable.ic_bloco_firealarm,
            R.drawable.ic_bloco_disparado,
            R.drawable.ic_bloco_panico,
            R.drawable.ic_bloco_aquecedor,
            R.drawable.ic_bloco_ventilador,
            R.drawable.ic_bloco_condicionado,
            R.drawable.ic_bloco_tempac,
            R.drawable.ic_bloco_tv,
            R.drawable.ic_bloco_musica,
            R.drawable.ic_bloco_speaker,
            R.drawable.ic_bloco_office,
            R.drawable.ic_bloco_horario,
            R.drawable.ic_bloco_server,
            R.drawable.ic_bloco_modem,
            R.drawable.ic_bloco_internet,
            R.drawable.ic_bloco_gerador,
            R.drawable.ic_bloco_solar,
            R.drawable.ic_bloco_fonte,
            R.drawable.ic_bloco_bateria75,
            R.drawable.ic_bloco_bateria50,
            R.drawable.ic_bloco_bateria25,
            R.drawable.ic_bloco_bateria00,
            R.drawable.ic_bloco_lavabo,
            R.drawable.ic_bloco_casal1,
            R.drawable.ic_bloco_casal2,
            R.drawable.ic_bloco_casal3,
            R.drawable.ic_bloco_homem,
            R.drawable.ic_bloco_mulher,
            R.drawable.ic_bloco_jantar,
            R.drawable.ic_bloco_cozinha,
            R.drawable.ic_bloco_servico,
            R.drawable.ic_bloco_churrasqueira,
            R.drawable.ic_bloco_piscina,
            R.drawable.ic_bloco_nivelalto,
            R.drawable.ic_bloco_nivelbaixo,
            R.drawable.ic_bloco_pressure,
            R.drawable.ic_bloco_co2,
            R.drawable.ic_bloco_ch4
    };
    /**
     * Number of leading entries in use; while it is 0, no rows are built and no passed icon is
     * matched.
     */
    int qtdeIcones;
    /**
     * Entry 0 is null, so choosing the no-icon entry returns a null name with RESULT_OK.
     */
    private String iconesStr[] = {null, "interruptor","lampada","ligadesliga","motor","portao","camera","zona","alarme","predio","infrared","motor2","carro","garagem","jardim","escada","porta","quarto","janela","cortina","smokedet","fire","firealarm","disparado","panico","aquecedor","ventilador","condicionado","tempac","tv","musica","speaker","office","horario","server","modem","internet","gerador","solar","fonte","bateria75","bateria50","bateria25","bateria00","lavabo","casal1","casal2","casal3","homem","mulher","jantar","cozinha","servico","churrasqueira","piscina","nivelalto","nivelbaixo","pressure","co2","ch4"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        final Intent intent = super.getIntent();
        habilitarSemIcone = intent != null && intent.getBooleanExtra("IconesActivity.HabilitarSemIcone", false);

        // -1 means nothing was saved, because onSaveInstanceState writes the key only when a
        // selection exists.
        this.itemSelecionado = savedInstanceState != null ?
                savedInstanceState.getInt("IconesActivity.ItemSelecionado", -1) :
                null;

        if (this.itemSelecionado == null || this.itemSelecionado == -1) {
            this.itemSelecionado = null;

            // Soh tenta localizar o item selecionado na inicializacao da tela
            String icone = intent != null ? intent.getStringExtra("IconesActivity.Icone") : null;
            if (icone != null) {
                // Searches down to index 1 only, so the null entry is never matched; an unknown
                // name leaves the selection null.
                for (int index = qtdeIcones - 1; index >= 1; --index) {
                    if (icone.equals(this.iconesStr[index])) {
                        this.itemSelecionado = index;
                        break;
                    }
                }
            } else {
                // No icon passed in and the no-icon entry allowed, so that entry starts selected.
                if (habilitarSemIcone) {
                    itemSelecionado = 0;
                }
            }
        }

        final DisplayMetrics display = super.getResources().getDisplayMetrics();
        // scaledDensity includes the font scale, so larger text gives fewer icons per row. Each
        // icon takes 58 units after a 16-unit margin: a 360-unit width gives (360 - 16) / 58 =
        // 5.93, truncated to 5; the result is capped at 8.
        final float logicalWidth = display.widthPixels / display.scaledDensity;
        iconesPorBloco = (int) ((logicalWidth - 16.0f) / 58.0);
        if (iconesPorBloco > 8) {
            iconesPorBloco = 8;
        }

        super.onCreate(savedInstanceState);

        final int title = intent != null ?
                intent.getIntExtra("IconesActivity.Titulo", 0) :
                0;
        // A title of 0 keeps the default title.
        if (title != 0) {
            super.setTitle(title);
        }

        log.write("Tela de Icones carregada!");
    }

    @Override
    protected void onLoadedConfig(final Config config) {
        super.onLoadedConfig(config);
        // Rows are built only once the config has loaded.
        refreshBlocos();
    }

    public void refreshBlocos() {
        log.write("Iniciando revisao dos %d blocos da tela", this.blocosAdapter.getItemCount());

        // Paired with finalizarRevisaoBlocos below, whose four counts are logged as total, new,
        // modified and removed.
        this.blocosAdapter.iniciarRevisaoBlocos();

        IconesBloco bloco;

        // Each pass covers ini_i..fim_i and the next starts at fim_i + 1. With 5 per row, no
        // no-icon entry and 60 icons the rows are 1-5, 6-7, 8-12, 13-17 and so on up to 58-59.
        for (int final_i = habilitarSemIcone ? 0 : 1, ini_i, fim_i, i = final_i; i < qtdeIcones; i = fim_i + 1) {
            ini_i = i;
            fim_i = (i + iconesPorBloco - 1);
            if (fim_i >= qtdeIcones) {
                fim_i = (qtdeIcones - 1);
            }
            // Cutting the row at 7 keeps indices below 8 and from 8 up in separate rows, so a row
            // always starts exactly at 8 when there are more than 8 icons and the header lands on
            // a row boundary.
            if (ini_i < 8 && fim_i >= 8) {
                fim_i = 7; // O bloco vai terminar no ultimo item gratis
            }

            if (ini_i == 8) {
                super.criarHeaderBloco(R.string.Icones_exclusivos_para_assinantes_Plus, 8);
            }

            // A row's ID depends only on its first index, so a row that already exists is
            // refreshed in place instead of being added again.
            bloco = (IconesBloco) this.blocosAdapter.procurarBloco(IconesBloco.getID(ini_i));
            if (bloco != null) {
                this.blocosAdapter.refreshBloco(bloco);
            } else {
                this.blocosAdapter.adicionarBloco(new IconesBloco(this, ini_i, fim_i, ini_i >= 8));
            }
        }

        int[] retorno = this.blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", retorno[0], retorno[1], retorno[2], retorno[3]);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The result is set here, then the base class handles the navigation.
                returnIconeSelecionado();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Called before super.onBackPressed so the result is set before the activity finishes.
        returnIconeSelecionado();
        super.onBackPressed();
    }

    private void returnIconeSelecionado() {
        // With no selection setResult is not called, so the caller receives whatever result was
        // set before, RESULT_CANCELED by default.
        if (itemSelecionado == null) {
            log.write("Retornando para tela anterior, nenhum icone selecionado");
        } else {
            final String icone = this.iconesStr[this.itemSelecionado];
            log.write("Retornando para tela anterior, icone selecionado %s", icone);

            final Intent returnIntent = new Intent();
            returnIntent.putExtra("IconesActivity.Icone", icone);
            super.setResult(Activity.RESULT_OK, returnIntent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a real selection is saved; a missing key is restored as -1 and then treated as
        // none.
        if (this.itemSelecionado != null) {
            outState.putInt("IconesActivity.ItemSelecionado", this.itemSelecionado);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.icones_activity;
    }
}
