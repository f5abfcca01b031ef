/*
 * Shows one PGM entry of the installation config as a list of blocks, either editing an existing
 * PGM or creating a new one. The PGM id comes from saved state or the intent.
 * verificarAlarmeConfig resolves that id to a PGMData in install.pgms, or treats id 0 as a new
 * entry whose pgm stays null. The public pgm field is shared with the blocks, which read it, and
 * PGMCFTVBloco also writes it. Changes returned by picker screens or the CFTV block are written
 * into pgm, which is created on the first real change, and then a sync is started; a confirmed
 * sync rebuilds the blocks.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.gui.BaseInstallActivity;

public class ConfigPGMActivity extends BaseInstallActivity
{
    public ConfigPGMActivity() { super(); }


    /**
     * Layout and menu resource ids that this screen hands to BaseInstallActivity through these
     * overrides.
     */
    @Override
    protected int getLayoutId()
    {
        return R.layout.config_pgm_activity;
    }


    @Override
    protected int getMenuId()
    {
        return R.menu.menu_refresh;
    }


    // --------------------------------------------------------------------------------------------
    // onCreate()


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Read before super.onCreate because the id must already be set when the base class sets
        // up the screen.
        Intent intent = super.getIntent();

        // Obtem o ID do PGM do bundle de memoria (se houver)
        if (savedInstanceState != null)
        {
            // Saved state wins over the intent: the intent extra is only read below while idPGM is
            // still 0, so a recreated screen keeps the PGM it was showing.
            this.idPGM = savedInstanceState.getInt("ConfigPGMActivity.PGM", 0);
        }

        // O ID da PGM pode ser enviado por argumento
        if (this.idPGM == 0 && intent != null)
        {
            this.idPGM = intent.getIntExtra("ConfigPGMActivity.PGM", 0);
        }

        // O this.idPGM precisa estar definido antes do super.onCreate()
        super.onCreate(savedInstanceState);
        // Stop here when cancellation was flagged, for example by verificarAlarmeConfig finding no
        // matching PGM.
        if (this.cancelarActivity) return;

        this.log.write("Tela de ConfigPGM-%d %s carregada!", this.idPGM, this.userInstall);
    }


    @Override
    protected boolean verificarAlarmeConfig(Config config)
    {
        // When the base check fails or config is null, return the base result unchanged and touch
        // neither the title nor pgm.
        boolean res = super.verificarAlarmeConfig(config);
        if (!res || config == null) return res;

        // pgm ja definido? Usa-o para setar o this.idPGM
        if (this.pgm != null) this.idPGM = this.pgm.idPGM;

        // this.idPGM == 0? Entao eh a tela de criar nova
        if (this.idPGM == 0)
        {
            // Atualiza o titulo
            super.setTitle(R.string.Nova_automacao);
        }

        // Editando PGM,  precisa obter a referencia dela do config (se possivel)
        else
        {
            // Re-resolve the reference on each check so pgm points into the current install.pgms
            // rather than an older object.
            this.pgm = super.install.pgms.getID(this.idPGM);
            if (this.pgm == null)
            {
                // A missing id means there is nothing to edit: finish the screen, flag
                // cancellation for onCreate, and return false.
                this.log.write("ERRO: tela aberta, mas PGM nao existe no config! Fechando tudo");
                super.finish();
                this.cancelarActivity = true;
                return false;
            }

            // Atualiza o titulo da janela
            String nome = this.pgm.getNome();
            // Example: a PGM named "Gate" gets the Editar_X title with "Gate"; an unnamed PGM
            // falls back to the generic edit title.
            if (nome != null) super.setTitle(super.getString(R.string.Editar_X, nome));
            else super.setTitle(R.string.Editar_automacao);
        }

        // Retorna true: titulo atualizado
        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        int idPGM = 0;
        // Prefer the live pgm's id so that a PGM created during this screen is reopened after
        // recreation. Otherwise the saved value is idPGM, which is 0 for a new entry, so the
        // screen is restored in creation mode.
        if (this.pgm != null) idPGM = this.pgm.idPGM;
        else if (this.idPGM != 0) idPGM = this.idPGM;
        outState.putInt("ConfigPGMActivity.PGM", idPGM);

        super.onSaveInstanceState(outState);
    }


    // --------------------------------------------------------------------------------------------
    // Activity member variables


    private int idPGM;
    /**
     * Null while creating a new entry, until a change calls criarNovo. The blocks read and write
     * it through the activity.
     */
    public PGMData pgm;


    // --------------------------------------------------------------------------------------------
    // refreshBlocos


    @Override
    public void refreshBlocos(Config config)
    {
        // Every refresh call between iniciarRevisaoBlocos and finalizarRevisaoBlocos either
        // refreshes an existing block found by its ID string or adds a new one. The call order
        // here is the order in which missing blocks are added.
        this.log.write("Iniciando revisao dos %d blocos da tela", this.blocosAdapter.getItemCount());
        this.blocosAdapter.iniciarRevisaoBlocos();

        this.refreshNomeBloco();
        this.refreshIconeBloco();
        this.refreshTipoBloco();
        this.refreshNumBloco();
        this.refreshNum2Bloco();
        this.refreshTempoBloco();
        this.refreshTempo2Bloco();
        this.refreshLigarBloco();
        this.refreshDesligarBloco();
        this.refreshMsgAtivacaoBloco();
        this.refreshMsgAtivacao2Bloco();
        this.refreshControleBloco();
        // Header for the camera image group. It is created between the control block and the CFTV
        // block.
        super.criarHeaderBloco(R.string.Imagem_de_camera, 100);
        this.refreshCFTVBloco();
        this.refreshCanalBloco();
        this.refreshUrlBloco();
        this.refreshUrlHDBloco();
        this.refreshCameraBloco();

        int[] res = this.blocosAdapter.finalizarRevisaoBlocos();
        // The four counts returned by finalizarRevisaoBlocos are logged as total, new, modified
        // and removed.
        this.log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", res[0], res[1], res[2], res[3]);
    }


    private void refreshNomeBloco()
    {
        // Procura pelo bloco de nome na lista de blocos
        PGMNomeBloco blocoNome = (PGMNomeBloco)this.blocosAdapter.procurarBloco("PGMNomeBloco");

        // Info ja foi exibida anteriormente, atualiza-a
        if (blocoNome != null) this.blocosAdapter.refreshBloco(blocoNome);

        // A info ainda NAO foi exibida, adiciona um novo bloco
        else this.blocosAdapter.adicionarBloco(new PGMNomeBloco(this));
    }


    /**
     * Same find-or-add pattern as the name block: refresh the existing block, or add it on the
     * first pass.
     */
    private void refreshIconeBloco()
    {
        PGMIconeBloco blocoIcone = (PGMIconeBloco)this.blocosAdapter.procurarBloco("PGMIconeBloco");

        if (blocoIcone != null) this.blocosAdapter.refreshBloco(blocoIcone);
        else this.blocosAdapter.adicionarBloco(new PGMIconeBloco(this));
    }


    private void refreshTipoBloco()
    {
        PGMTipoBloco blocoTipo = (PGMTipoBloco)this.blocosAdapter.procurarBloco("PGMTipoBloco");

        if (blocoTipo != null) this.blocosAdapter.refreshBloco(blocoTipo);
        else this.blocosAdapter.adicionarBloco(new PGMTipoBloco(this));
    }


    private void refreshNumBloco()
    {
        PGMNumBloco blocoNum = (PGMNumBloco)this.blocosAdapter.procurarBloco("PGMNumBloco");

        if (blocoNum != null) this.blocosAdapter.refreshBloco(blocoNum);
        else this.blocosAdapter.adicionarBloco(new PGMNumBloco(this));
    }


    /**
     * Shown only when the PGM has a second output. With pgm2 set the block is added or refreshed;
     * once pgm2 is cleared, an existing block is removed. A null pgm never shows it.
     */
    private void refreshNum2Bloco()
    {
        PGMData pgm = this.pgm;
        boolean showBlocoNum2 = pgm != null && pgm.getPgm2() != null;
        PGMNum2Bloco blocoNum2 = (PGMNum2Bloco)this.blocosAdapter.procurarBloco("PGMNum2Bloco");

        if (blocoNum2 != null)
        {
            if (showBlocoNum2) this.blocosAdapter.refreshBloco(blocoNum2);
            else this.blocosAdapter.removerBloco(blocoNum2);
        }
        else if (showBlocoNum2) this.blocosAdapter.adicionarBloco(new PGMNum2Bloco(this));
    }


    private void refreshTempoBloco()
    {
        PGMTempoBloco blocoTempo = (PGMTempoBloco)this.blocosAdapter.procurarBloco("PGMTempoBloco");

        if (blocoTempo != null) this.blocosAdapter.refreshBloco(blocoTempo);
        else this.blocosAdapter.adicionarBloco(new PGMTempoBloco(this));
    }


    /**
     * Same show rule as the second number block: present only while pgm2 is set.
     */
    private void refreshTempo2Bloco()
    {
        PGMData pgm = this.pgm;
        boolean showBlocoTempo2 = pgm != null && pgm.getPgm2() != null;
        PGMTempo2Bloco blocoTempo2 = (PGMTempo2Bloco)this.blocosAdapter.procurarBloco("PGMTempo2Bloco");

        if (blocoTempo2 != null)
        {
            if (showBlocoTempo2) this.blocosAdapter.refreshBloco(blocoTempo2);
            else this.blocosAdapter.removerBloco(blocoTempo2);
        }
        else if (showBlocoTempo2) this.blocosAdapter.adicionarBloco(new PGMTempo2Bloco(this));
    }


    private void refreshLigarBloco()
    {
        PGMNomeLigarBloco blocoNomeLigar = (PGMNomeLigarBloco)this.blocosAdapter.procurarBloco("PGMNomeLigarBloco");

        if (blocoNomeLigar != null) this.blocosAdapter.refreshBloco(blocoNomeLigar);
        else this.blocosAdapter.adicionarBloco(new PGMNomeLigarBloco(this));
    }


    private void refreshDesligarBloco()
    {
        // Esconde o bloco de desligar somente para PGM simples (sem PGM2) com tempo definido
        PGMData pgm = this.pgm;
        Integer tempoPGM = null;
        if (pgm != null) tempoPGM = pgm.getTempoPGM();
        // Example: a PGM with no pgm2 and tempoPGM 5 hides the block. With tempoPGM 0 or null,
        // with pgm2 set, or with no pgm at all, the block is shown.
        boolean showBlocoNomeDesligar = !(this.pgm != null && this.pgm.getPgm2() == null
                && tempoPGM != null && tempoPGM != 0);

        PGMNomeDesligarBloco blocoNomeDesligar = (PGMNomeDesligarBloco)this.blocosAdapter.procurarBloco("PGMNomeDesligarBloco");

        if (blocoNomeDesligar != null)
        {
            if (showBlocoNomeDesligar) this.blocosAdapter.refreshBloco(blocoNomeDesligar);
            else this.blocosAdapter.removerBloco(blocoNomeDesligar);
        }
        else if (showBlocoNomeDesligar) this.blocosAdapter.adicionarBloco(new PGMNomeDesligarBloco(this));
    }


    private void refreshMsgAtivacaoBloco()
    {
        PGMMsgAtivacaoBloco blocoMsgAtivacao = (PGMMsgAtivacaoBloco)this.blocosAdapter.procurarBloco("PGMMsgAtivacaoBloco");

        if (blocoMsgAtivacao != null) this.blocosAdapter.refreshBloco(blocoMsgAtivacao);
        else this.blocosAdapter.adicionarBloco(new PGMMsgAtivacaoBloco(this));
    }


    /**
     * Second activation message block, kept only while pgm2 is set, following the same
     * add/refresh/remove rule.
     */
    private void refreshMsgAtivacao2Bloco()
    {
        PGMData pgm = this.pgm;
        boolean showBlocoMsgAtivacao2 = pgm != null && pgm.getPgm2() != null;
        PGMMsgAtivacao2Bloco blocoMsgAtivacao2 = (PGMMsgAtivacao2Bloco)this.blocosAdapter.procurarBloco("PGMMsgAtivacao2Bloco");

        if (blocoMsgAtivacao2 != null)
        {
            if (showBlocoMsgAtivacao2) this.blocosAdapter.refreshBloco(blocoMsgAtivacao2);
            else this.blocosAdapter.removerBloco(blocoMsgAtivacao2);
        }
        else if (showBlocoMsgAtivacao2) this.blocosAdapter.adicionarBloco(new PGMMsgAtivacao2Bloco(this));
    }


    private void refreshControleBloco()
    {
        PGMControleBloco blocoControle = (PGMControleBloco)this.blocosAdapter.procurarBloco("PGMControleBloco");

        if (blocoControle != null) this.blocosAdapter.refreshBloco(blocoControle);
        else this.blocosAdapter.adicionarBloco(new PGMControleBloco(this));
    }


    private void refreshCFTVBloco()
    {
        // The lookup uses the ID string "CameraCFTVBloco", not the class name, and the canal block
        // does the same with "CameraCanalBloco".
        PGMCFTVBloco blocoCftv = (PGMCFTVBloco)this.blocosAdapter.procurarBloco("CameraCFTVBloco");

        if (blocoCftv != null) this.blocosAdapter.refreshBloco(blocoCftv);
        else this.blocosAdapter.adicionarBloco(new PGMCFTVBloco(this));
    }


    private void refreshCanalBloco()
    {
        PGMCanalBloco blocoCanal = (PGMCanalBloco)this.blocosAdapter.procurarBloco("CameraCanalBloco");

        if (blocoCanal != null) this.blocosAdapter.refreshBloco(blocoCanal);
        else this.blocosAdapter.adicionarBloco(new PGMCanalBloco(this));
    }


    private void refreshUrlBloco()
    {
        PGMURLBloco blocoURL = (PGMURLBloco)this.blocosAdapter.procurarBloco("PGMURLBloco");

        if (blocoURL != null) this.blocosAdapter.refreshBloco(blocoURL);
        else this.blocosAdapter.adicionarBloco(new PGMURLBloco(this));
    }


    private void refreshUrlHDBloco()
    {
        PGMURLHDBloco blocoURLHD = (PGMURLHDBloco)this.blocosAdapter.procurarBloco("PGMURLHDBloco");

        if (blocoURLHD != null) this.blocosAdapter.refreshBloco(blocoURLHD);
        else this.blocosAdapter.adicionarBloco(new PGMURLHDBloco(this));
    }


    private void refreshCameraBloco()
    {
        PGMCamTesteBloco blocoCamera = (PGMCamTesteBloco)this.blocosAdapter.procurarBloco("PGMCamTesteBloco");

        if (blocoCamera != null) this.blocosAdapter.refreshBloco(blocoCamera);
        else this.blocosAdapter.adicionarBloco(new PGMCamTesteBloco(this));
    }


    @Override
    public void onWifiConnectionChanged(boolean isConnected)
    {
        // Only the camera test block is refreshed on a Wi-Fi change; the other blocks keep their
        // current state.
        super.onWifiConnectionChanged(isConnected);

        // Conexao wifi mudou, atualiza o bloco de teste da camera
        this.refreshCameraBloco();
    }


    @Override
    public void onConfigSyncSuccess(boolean configRecebida)
    {
        // Passes false to the base class whatever configRecebida holds.
        super.onConfigSyncSuccess(false);
    }


    @Override
    public void onConfigSyncFinish(boolean confirmado)
    {
        super.onConfigSyncFinish(confirmado);

        // Obtem somente a referencia do config
        Config config = this.memoryStorage.getConfig();

        // Blocks are rebuilt only after a confirmed sync while install is loaded, so an
        // unconfirmed sync leaves the list as it was.
        if (config != null && confirmado && this.install != null)
        {
            // Atualiza os blocos para atualizar a lista com os dados novos do config atualizado apos a sincronizacao
            this.refreshBlocos(config);
        }
    }


    // --------------------------------------------------------------------------------------------
    // onOptionsItemSelected


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.item_refresh)
        {
            // Usuario clicou para atualizar, inicia a sincronizacao
            Config config = this.memoryStorage.getConfig();
            // The event is consumed (true) even when no config is available and no sync starts.
            if (config != null) super.iniciarSincronizacao(config, true);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        boolean trocouValor = false;
        // resultCode -1 is Activity.RESULT_OK, so a cancelled picker changes nothing. Examples:
        // current null and new "x" counts as a change; "a" to null counts as a change; "a" to "a"
        // does not.
        if (requestCode == 4426 && resultCode == -1)
        {
            // Obtem o icone anterior (caso estiver alterando), o novo icone escolhido e compara se o usuario trocou
            String iconeAtual, novoIcone;
            iconeAtual = (this.pgm != null ? this.pgm.getIcone() : null);
            novoIcone = data.getStringExtra("IconesActivity.Icone");
            if ((iconeAtual == null && novoIcone != null) || (iconeAtual != null && !iconeAtual.equals(novoIcone)))
            {
                this.log.write("Usuario alterou iconePGM para %s, iniciando sincronizacao", novoIcone != null ? novoIcone : "null");

                // Seta o novo icone no config
                if (this.pgm == null) this.pgm = super.install.pgms.criarNovo();
                this.pgm.setIcone(novoIcone);

                trocouValor = true;
            }
        }

        else if (requestCode == 4287 && resultCode == -1)
        {
            // Obtem o controle anterior, seja no pgmData (caso estiver editando uma PGM existente) ou sera nulo
            PGMData.TipoControle controlePGM, novoControle;
            controlePGM = (this.pgm != null ? this.pgm.getControle() : null);
            // A missing extra gives -1, which rawValue may map to null; the comparison below
            // treats a null new value as a change away from a set controle.
            novoControle = PGMData.TipoControle.rawValue(data.getIntExtra("ControlesActivity.Controle", -1));
            if ((controlePGM == null && novoControle != null) || (controlePGM != null && controlePGM != novoControle))
            {
                this.log.write("Usuario alterou controlePGM para %d, iniciando sincronizacao", novoControle != null ? novoControle.getValue() : -1);

                // Altera o controlePGM para o novo selecionado
                if (this.pgm == null) this.pgm = super.install.pgms.criarNovo();
                this.pgm.setControle(novoControle);

                trocouValor = true;
            }
        }

        else if (requestCode == 2238 && resultCode == -1)
        {
            int idCFTV = data.getIntExtra("ConfigCFTVActivity.CFTV", 0);
            // An id of 0 means no CFTV came back, and the result is ignored. A nonzero id that is
            // not in install.cftvs yields a null cftv, which is still stored.
            if (idCFTV != 0)
            {
                // Altera o idCFTV para o novo selecionado (e reseta os valores de testes)
                CFTVData cftv = super.install.cftvs.getID(idCFTV);
                this.log.write("Usuario alterou PgmCFTV para %s, iniciando sincronizacao", cftv != null ? cftv.getNomeDescritivo(this) : "null");

                if (this.pgm == null) this.pgm = super.install.pgms.criarNovo();
                this.pgm.setCftv(cftv);
                // Both test flags are cleared because any earlier camera test belonged to the
                // previous CFTV.
                this.pgm.setFuncionou(false);
                this.pgm.setFuncionouHD(false);

                trocouValor = true;
            }
        }

        // Obtem o config e se teve alterado os valores, reexibe as views mandando sincronizar as alteracoes
        if (trocouValor)
        {
            // One sync covers whichever of the three branches changed a value.
            Config config = this.memoryStorage.getConfig();
            if (config != null) super.iniciarSincronizacao(config, false);
            else this.log.write("Trocou valores da PGM, mas ERRO config retornado pelo memoryStorage is null!!");
        }
    }
}
