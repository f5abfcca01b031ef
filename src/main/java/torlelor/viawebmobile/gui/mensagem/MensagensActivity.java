package torlelor.viawebmobile.gui.mensagem;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ChannelData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.EventoData;
import torlelor.viawebmobile.config.MensagemData;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.config.VersionadoArray;
import torlelor.viawebmobile.database.CodMsgDataBaseSyncCloud;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.conexoes.BaseCargaPerifActivity;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.ListarMensagensNaNuvem;

/**
 * Activity de exibicao das mensagens do alarme.
 */

public class MensagensActivity extends BaseCargaPerifActivity
        implements ListarMensagensNaNuvem.ListarMensagensCallbacks,
        MenuItem.OnActionExpandListener,
        SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener,
        AlertaDialog.AlertaCallback {

    /**
     * Objetos para consulta da sequencia de mensagens na nuvem e montar
     * os blocos conforme o retorno
     */
    private ListarMensagensNaNuvem listarMensagensNaNuvem;

    /**
     * Controle para nao requisitar nova consulta de mensagens enquanto
     * outra esta em andamento, ou bloquear novas consultas quando nao
     * chegam mensagens novas.
     */
    private Integer primeiraMensagem;
    private boolean consultandoMensagensAntigas = false;
    private boolean consultandoMensagensLocais = false;
    private boolean bloquearNovasConsultas = false;

    /**
     * Controle dos botoes na activity
     */
    private CloudEventButton cloudEventButton;
    private EqtoEventButton eqtoEventButton;
    private FiltroEventButton filtroEventButton;
    private EditEventButton editEventButton;
    private SaveEventButton saveEventButton;

    /**
     * Controle se exibir mensagens do eQTO ou da nuvem
     */
    private Boolean visualizarEqto = null;

    /**
     * Controle para aplicar filtro de mensagens dos canais
     */
    private boolean filtrar = true;

    /**
     * Controle para personalizar eventos
     */
    private Integer rowSelecionada = null;
    private EventoData eventoAdd;
    private AlertaDialog alertaDialog;

    /**
     * Controle do swipe-to-refresh
     */
    private SwipeRefreshLayout swipeLayout;

    /**
     * Controle para exibir campo de busca na ActionBar
     */
    private boolean searchAtivo;
    private MenuItem searchMenuItem;

    /**
     * Controle de texto para procurar
     */
    private String filtroEvento;

    @Override
    protected int getLayoutId() {
        return R.layout.mensagens_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.cloudEventButton = new CloudEventButton(this, false);
        this.editEventButton = new EditEventButton(this);
        this.eqtoEventButton = new EqtoEventButton(this);
        this.filtroEventButton = new FiltroEventButton(this);
        this.saveEventButton = new SaveEventButton(this);

        if (savedInstanceState != null && savedInstanceState.containsKey("MensagensActivity.VisualizarEqto")) {
            // With no saved state, visualizarEqto stays null until verificarAlarmeConfig picks the
            // view on the first Install load.
            this.visualizarEqto = savedInstanceState.getBoolean("MensagensActivity.VisualizarEqto", true);
        }

        if (savedInstanceState != null) {
            this.filtrar = savedInstanceState.getBoolean("MensagensActivity.filtrar", true);
        }

        this.consultandoMensagensLocais =
                (savedInstanceState != null) &&
                        savedInstanceState.getBoolean("MensagensActivity.consultandoMensagensLocais", false);

        // Without saved state this stays null, the "no query yet" value compared in refreshBlocos.
        // With saved state a missing key restores 0.
        this.primeiraMensagem =
                (savedInstanceState != null)
                        ? savedInstanceState.getInt("MensagensActivity.primeiraMensagem", 0)
                        : null;

        // Fields and buttons are prepared before super.onCreate. loadIdRes runs only after it
        // returns.
        super.onCreate(savedInstanceState);
        if (this.cancelarActivity)
            return;

        // Personaliza visual
        super.setTitle(R.string.Log_de_eventos);

        // Inicia o swipe-to-refresh
        this.swipeLayout = (SwipeRefreshLayout) super.findViewById(R.id.swipeLayout);
        this.swipeLayout.setOnRefreshListener(this);

        // Loads buttons
        this.cloudEventButton.loadIdRes();
        this.editEventButton.loadIdRes();
        this.eqtoEventButton.loadIdRes();
        this.filtroEventButton.loadIdRes();
        this.saveEventButton.loadIdRes();

        // Define estado
        this.filtroEventButton.setCheck(this.filtrar);

        // Log
        this.log.write("Tela de Eventos %s carregada!", super.userInstall);
    }

    @Override
    protected boolean verificarAlarmeConfig(Config newconfig) {
        boolean bRefresh = super.verificarAlarmeConfig(newconfig);
        if (bRefresh && newconfig != null && !super.install.getPermissao(TipoPermissao.CONFIG_APP)) {
            this.filtroEventButton.hide();
            this.editEventButton.hide();
        }

        // Primeiro carregamento do Install
        if (this.visualizarEqto == null && super.install != null) {
            // A demo license opens the cloud view. Otherwise the eQTO view is chosen and its first
            // local query starts at once.
            this.visualizarEqto = !super.install.temLicencaDemo();
            this.cloudEventButton.setCheck(!this.visualizarEqto);
            this.eqtoEventButton.setCheck( this.visualizarEqto);
            if (this.visualizarEqto) {
                this.loadMoreData();
            }
        }

        return bRefresh;
    }

    /**
     * Atualiza os blocos e deixa o componente visual preparado para atualizar
     * @param newconfig
     */
    @Override
    protected void refreshBlocos(Config newconfig) {
        this.refreshBlocos();
    }
    protected void refreshBlocos() {
        // Valida
        if (super.install == null || this.visualizarEqto == null)
            return;

        // Seleciona a lista de mensagens
        VersionadoArray<MensagemData> list = (this.visualizarEqto)
                ? super.install.mensagensLocais
                : super.install.mensagens;
        if (list == null) {
            this.blocosAdapter.removerTodosBlocos();
            return;
        }

        if (super.install.codMsgDataBase == null)
            super.install.codMsgDataBase = new CodMsgDataBaseSyncCloud(this.getBaseContext());

        // Compara listas e monta blocos se for preciso
        int numBlocosAntes = this.blocosAdapter.getItemCount();
        this.log.write("Iniciando revisao dos %d blocos da tela", numBlocosAntes);
        // Additions and removals up to finalizarRevisaoBlocos are collected as one revision, which
        // is then reported to the adapter.
        this.blocosAdapter.iniciarRevisaoBlocos();
        int numBlocosAdd = 0;
        boolean scrollToTop = false;
        final int MAX_PART = 8;
        // One 8-bit mask per partition, combined over all unblocked channels. Bit n set means
        // event code n+1 is shown for that partition. When every channel is blocked or there are
        // none, the masks stay 0, and with filtrar on every code 1..7 message is hidden.
        int[] filtroEvento = new int[MAX_PART];
        int[] filtroRestauro = new int[MAX_PART];
        int qdeCanais = super.install.channels.size();
        for (int i = 0; i < qdeCanais; i++) {
            ChannelData channel = super.install.channels.valueAtIndex(i);
            if (channel.getBloqueado() != null && channel.getBloqueado())
                continue;
            // Definir bit de particoes que o canal pertence
            int canalPart = 0xFF;
            // With no partition filter the channel covers all 8 partitions (0xFF).
            if (channel.getParticoesFiltro() != null)
                canalPart = channel.getParticoesFiltro();
            for (int n = 0; n < MAX_PART; n++) {
                // Each partition bit that is set ORs this channel's filters into that partition. A
                // null filter counts as 0xFF, which lets all seven codes through. Example:
                // particoesFiltro 0x05 sets bits 0 and 2, so the channel's filters go to
                // partitions 1 and 3 only.
                if (((canalPart >> n) & 0x01) != 0) {
                    filtroEvento[n] |= channel.getFiltroEvento() != null ? channel.getFiltroEvento() : 0xFF;
                    filtroRestauro[n] |= channel.getFiltroRestauro() != null ? channel.getFiltroRestauro() : 0xFF;
                }
            }
        }
        for (int i = 0, qdeBlocos = list.size(); i < qdeBlocos; i++) {
            MensagemData msgData = list.valueAtIndex(i);
            MensagemBloco ref = (MensagemBloco) this.blocosAdapter.procurarBloco(MensagemBloco.getID(msgData.idMensagem));

            // Filtra pelos canais se for preciso
            boolean remover = false;
            if (this.filtrar) {
                // Somente codigos de 1 a 7 passam pelo filtro dos canais
                int codEvento = msgData.evento[0] & 0x0F;
                // The low nibble of evento[0] is the event code. Only codes 1..7 are tested, as
                // bits 0..6 of the mask. Partition 1..8 maps to index 0..7, and partition 0 also
                // uses index 0. A high nibble of 3 checks the restore mask. Example: evento[0] =
                // 0x32 with particao 2 tests bit 1 of filtroRestauro[1].
                if (codEvento < 8 && codEvento != 0) {
                    // Le particao
                    codEvento--;
                    int part = msgData.particao;
                    if (part != 0)
                        part--;
                    // Validacao de filtros dos canais por particao
                    if (msgData.evento[0] >> 4 == 3) {
                        // Restauro
                        if (((filtroRestauro[part] >> codEvento) & 0x01) == 0)
                            remover = true;
                    } else {
                        // Evento
                        if (((filtroEvento[part] >> codEvento) & 0x01) == 0)
                            remover = true;
                    }
                }
            }

            // Filtra pelo texto procurado
            if (!remover && this.filtroEvento != null) {
                String[] arr = msgData.getMessageParts(this.getBaseContext(), super.install);
                StringBuilder sb = new StringBuilder();
                if (arr != null) {
                    sb.append(arr[0]);
                    sb.append(arr[1]);
                    sb.append(arr[2]);
                }
                // Case-insensitive match on the first three message parts joined together.
                // filtroEvento is never empty here, because an empty query is turned into null. So
                // a message whose parts are null is always removed while searching.
                if (!sb.toString().toLowerCase().contains(this.filtroEvento.toLowerCase()))
                    remover = true;
            }

            // Remove o bloco filtrado ou cria um bloco se nao tiver
            if (remover) {
                if (ref != null)
                    this.blocosAdapter.removerBloco(ref);
            } else {
                if (ref == null) {
                    this.blocosAdapter.adicionarBloco(new MensagemBloco(this, msgData));
                    // Index 0 is the first entry of the list. Scroll to the top only when that
                    // entry gains a new block.
                    if (i == 0)
                        scrollToTop = true;
                    numBlocosAdd++;
                }
            }
        }

        // Bloqueia novas consultas se nao chegaram mensagens novas
        int codMax = list.getMaxId();
        // primeiraMensagem holds the max id from when the last query started. If the list's max id
        // has not moved since then, the query brought nothing new, and further automatic queries
        // stop until a reload or a view switch.
        if (this.primeiraMensagem != null && this.primeiraMensagem == codMax)
            this.bloquearNovasConsultas = true;

        // Adiciona bloco de refresh se for preciso
        RefreshBloco ref = (RefreshBloco) this.blocosAdapter.procurarBloco("RefreshBloco");
        // The refresh block is kept only while more queries are allowed and no text search is
        // active. This matches the conditions under which loadMoreData actually queries.
        if (ref != null) {
            if (this.bloquearNovasConsultas || this.filtroEvento != null)
                this.blocosAdapter.removerBloco(ref);
        } else {
            if (!this.bloquearNovasConsultas && this.filtroEvento == null)
                this.blocosAdapter.adicionarBloco(new RefreshBloco(this));
        }

        // Aciona refresh para preencher tela de eventos
        if (!this.bloquearNovasConsultas && this.filtroEvento == null &&
                numBlocosAdd < 5)
            this.loadMoreData();

        // Informa mudancas ao adapter
        int[] contagem = this.blocosAdapter.finalizarRevisaoBlocos();
        // Fewer than 5 new blocks triggers another query, so the screen fills up. The chain ends
        // once bloquearNovasConsultas is set. The counts are printed as total, new, modified and
        // removed.
        this.log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)",
                contagem[0], contagem[1], contagem[2], contagem[3]);

        // Rola para cima se o primeiro bloco for novo
        if (scrollToTop && this.recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
            if (layoutManager != null)
                layoutManager.scrollToPosition(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu
        boolean ret = super.onCreateOptionsMenu(menu);

        // Find Item
        this.searchMenuItem = menu.findItem(R.id.item_search);
        // The menu from getMenuId must contain item_search, because the item is used here without
        // a null check.
        this.searchMenuItem.setOnActionExpandListener(this);

        SearchView searchView = (SearchView) this.searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);

        // Exibe agora..
        this.searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|
                                            MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return ret;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Agora esta na busca
        this.log.write("Mostrando eventos contendo %s", (this.filtroEvento == null) ? "NULL" : this.filtroEvento);

        // Busca foi ativada manualmente -> Sincroniza componente de busca
        if (this.searchMenuItem != null) {
            // Reopening the search shows the text that is still filtering. Passing false sets the
            // query without submitting it.
            SearchView searchView = (SearchView) this.searchMenuItem.getActionView();
            searchView.onActionViewExpanded();
            searchView.setQuery(this.filtroEvento, false);
        }

        // Atualiza flag
        this.searchAtivo = true;

        // Permite a visualizacao da ActionBarView
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Detecta se o componente nao esta mais aberto
        if (this.searchMenuItem == null)
            return false;

        // Detecta se o texto tem dados
        if (newText != null && newText.equals(""))
            newText = null;

        // Aplica alteracao
        if (this.searchAtivo) {
            // Text changes apply only while the search view is open. An empty query becomes null,
            // so clearing the field removes the filter and restores the plain title.
            boolean refresh = false;
            if ((this.filtroEvento == null && newText != null) ||
                (this.filtroEvento != null && !this.filtroEvento.equals(newText))) {
                this.filtroEvento = newText;
                refresh = true;
            }

            // Se houve alteracao refaz os blocos
            if (refresh) {
                this.log.write("Filtrando eventos com %s...", (newText != null) ? newText : "NULL");
                this.refreshBlocos();

                // Coloca titulo da pesquisa personalizado
                if (newText != null)
                    super.setTitle(super.getString(R.string.Eventos_com_X, newText));
                else
                    super.setTitle(R.string.Log_de_eventos);
            }
        }

        return true;
    }

    /**
     * searchAtivo is cleared before the view is collapsed. Collapsing a SearchView clears its
     * text, and the resulting onQueryTextChange must not drop the filter that was just submitted.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        // Tecla ENTER foi clicada
        this.searchAtivo = false;

        // Fecha o componente de busca mas ele continua filtrando pelo texto
        if (this.searchMenuItem != null)
            this.searchMenuItem.collapseActionView();

        // Log
        this.log.write("Concluindo procura por %s", (this.filtroEvento == null) ? "NULL" : this.filtroEvento);
        return true;
    }

    public void ativarFiltro(boolean bFiltrar) {
        this.filtrar = bFiltrar;

        // Desmarca o item selecionado manualmente
        if (this.rowSelecionada != null) {
            MensagemBloco bloco = (MensagemBloco) this.blocosAdapter.getBlocoAt(this.rowSelecionada);
            if (bloco != null) {
                bloco.setSelected(false);
                this.blocosAdapter.refreshBloco(bloco);
            }
        }
        // A refresh can move or remove blocks, so the stored row index would point at the wrong
        // block. The selection is dropped first.
        this.rowSelecionada = null;
        this.editEventButton.setEnabled(false);

        // Faz refresh dos blocos de acordo com o filtro
        this.refreshBlocos();
    }

    public void SelecioneEventos(boolean bOffline) {

        // Verifica se o eQTO tem protocolo para suportar
        Boolean bProtoNovo = super.install.getProtocoloNovo();
        // An eQTO without the new protocol cannot supply local events. The eQTO button is disabled
        // and the cloud view is forced.
        if (bProtoNovo != null && !bProtoNovo) {
            this.eqtoEventButton.setEnabled(false);
            bOffline = false;
        }

        // Blocos em branco
        if (this.visualizarEqto != bOffline) {
            // Registra opcao editada pelo usuario
            this.visualizarEqto = bOffline;
            // The lock belonged to the other list, so it is reset when the view changes. Selection
            // is cleared because row indexes refer to the old blocks.
            this.bloquearNovasConsultas = false;

            // Atualiza interface visual
            if (this.visualizarEqto) {
                this.cloudEventButton.setCheck(false);
                this.eqtoEventButton.setCheck(true);
            } else {
                this.cloudEventButton.setCheck(true);
                this.eqtoEventButton.setCheck(false);
            }

            // Desmarca o item selecionado manualmente
            this.rowSelecionada = null;
            this.editEventButton.setEnabled(false);

            // Chama o refresh novamente
            this.refreshBlocos();
        }
    }

    private boolean requestMensagensLocais(int ultimoId) {
        // Bloqueia segunda consulta
        if (this.consultandoMensagensLocais)
            return true;
        if (this.commandControl == null)
            return true;

        // Envia comando para ler o buffer ordenado
        boolean bExecucao = false;
        // The flag is set only when the command actually starts. onCommandControlFinish clears it.
        if (this.commandControl.obterBufferEventos(ultimoId))
            bExecucao = this.commandControl.iniciarExecucao(this, this);
        this.consultandoMensagensLocais = bExecucao;
        return bExecucao;
    }

    /**
     * Clears the blocks, the selection and the selected list, and resets the lock, so the next
     * query starts again from id 0.
     */
    private void reloadMessages() {
        // Reconstroi
        this.bloquearNovasConsultas = false;
        this.blocosAdapter.removerTodosBlocos();
        this.rowSelecionada = null;
        this.editEventButton.setEnabled(false);

        // Deixe limpa a lista, para deixar a tela sem dados
        if (this.visualizarEqto) {
            if (super.install.mensagensLocais != null)
                super.install.mensagensLocais.removeAll();
        } else
            super.install.mensagens.removeAll();

        // Inicia a consulta
        this.loadMoreData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_refresh) {
            this.reloadMessages();
            return true;
        }

        // Chama o evento pai se nao tiver tratado
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tratamento para quando usuario desliza a tela
     */
    @Override
    public void onRefresh() {
        this.log.write("Swipe-to-refresh: consulta eventos novamente");
        this.reloadMessages();
        this.swipeLayout.setRefreshing(false);
    }

    /**
     * Requisita mais mensagens ao eQTO ou a nuvem
     */
    @Override
    public void loadMoreData() {
        super.loadMoreData();

        // Nao requisitar novos eventos se bloqueado ou se usuario esta em modo PESQUISA
        if (this.bloquearNovasConsultas || this.filtroEvento != null)
            return;

        // The local query asks for ids after the current maximum. An empty or cleared list uses
        // -1, so the request starts at id 0.
        if (this.visualizarEqto) {
            // Requisita o buffer de mensagens locais novamente
            if (this.consultandoMensagensLocais)
                return;

            // Seta flag
            if (super.install.mensagensLocais != null)
                this.primeiraMensagem = super.install.mensagensLocais.getMaxId();
            else
                this.primeiraMensagem = -1;

            // Chama o metodo
            if (this.requestMensagensLocais(this.primeiraMensagem + 1)) {
                super.setExtraRefresh(true);

                // Adiciona bloco de refresh se for preciso
                RefreshBloco ref = (RefreshBloco) this.blocosAdapter.procurarBloco("RefreshBloco");
                if (ref == null)
                    this.blocosAdapter.adicionarBloco(new RefreshBloco(this));
            }
        } else {
            // Nao continua se ja tem consulta
            if (this.consultandoMensagensAntigas)
                return;

            // Nao tem dados da app ainda
            Config config = super.memoryStorage.getConfig();
            if (config == null)
                return;

            // Seta flag
            if (super.install.mensagens.size() != 0)
                this.primeiraMensagem = super.install.mensagens.getMaxId();
            else
                this.primeiraMensagem = -1;

            // Chama o metodo
            if (this.listarMensagensNaNuvem == null)
                this.listarMensagensNaNuvem = new ListarMensagensNaNuvem(this.log, super.getBaseContext());
            // The cloud query starts from the current max id, or -1 when there are no messages.
            // consultandoMensagensAntigas stays set until the success or error callback clears it.
            this.listarMensagensNaNuvem.listarMensagensEventos(super.install, this.primeiraMensagem, config,this,this);

            // Indica que esta consultando novas mensagens
            this.consultandoMensagensAntigas = true;
            super.setExtraRefresh(true);
        }
    }

    @Override
    public void onListarMensagensSuccess() {
        // Mensagens novas foram adicionadas, recarrega blocos
        this.log.write("Consulta retornou mensagens novas, recarregando blocos!");
        this.consultandoMensagensAntigas = false;
        this.refreshBlocos();
        super.setExtraRefresh(false);
    }

    @Override
    public void onListarMensagensError(AppException e) {
        new AlertaDialog().setTitulo(R.string.Erro_ao_consultar_eventos_antigos)
                .setMensagem(e.getLocalizedMessage(this))
                .show(super.getSupportFragmentManager(), "MensagensActivity.consultaAlerta");
        // After an error, automatic queries stop so the failing query is not repeated. A reload or
        // a view switch resets this.
        this.bloquearNovasConsultas = true;
        this.consultandoMensagensAntigas = false;
        this.refreshBlocos();
        super.setExtraRefresh(false);
    }

    @Override
    public void onCommandControlSuccess() {
    }

    @Override
    public void onCommandControlFinish() {
        // Comando de mensagens locais... acabou!
        this.consultandoMensagensLocais = false;
        super.setExtraRefresh(false);
        super.onCommandControlFinish();
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_search_refresh;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (this.visualizarEqto != null)
            outState.putBoolean("MensagensActivity.VisualizarEqto", this.visualizarEqto);
        outState.putBoolean("MensagensActivity.filtrar", this.filtrar);
        outState.putBoolean("MensagensActivity.consultandoMensagensLocais", this.consultandoMensagensLocais);
        // Saved only when set. On restore the missing key becomes 0.
        if (this.primeiraMensagem != null)
            outState.putInt("MensagensActivity.primeiraMensagem", this.primeiraMensagem);

        super.onSaveInstanceState(outState);
    }

    // PDF Creater
    private void createPDF(String fpath) {
        PdfDocument pdfDocument = null;
        String currentMessage = null;
        FileOutputStream outStream = null;
        PdfDocument.Page page = null;

        // The file is opened in append mode, so the caller deletes any previous file first.
        try {
            outStream = new FileOutputStream(fpath,true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {
            if( super.install == null) return;
            // Seleciona a lista de mensagens
            VersionadoArray<MensagemData> list = ( this.visualizarEqto ) ? super.install.mensagensLocais : super.install.mensagens;
            if( list == null) return;
            pdfDocument = new PdfDocument();

            Paint paint = new Paint();

            int counter = 0;
            // The page is 594 x 846 points with 14 rows of 52 points starting at y = 90. On the
            // last row (index 13) the title line is at 13*52+90 = 766 and the divider at 13*52+120
            // = 796, above the page number at 836.
            int lineHeight = 52;

            // Percorre as mensagens exibidas na tela
            for (int i = 0, qdeBlocos = list.size(); i < qdeBlocos; i++) {
                MensagemData msgData = list.valueAtIndex(i);
                MensagemBloco ref = (MensagemBloco) this.blocosAdapter.procurarBloco(MensagemBloco.getID(msgData.idMensagem));

                // Somente mensagens com bloco na tela
                if (ref != null) {
                    /*
                     * Pdf share has 14 sentences per page!
                     * */
                    if (counter % 14 == 0) {
                        // Only messages that currently have a block are printed, so the channel
                        // and text filters apply to the PDF too. A page starts every 14 printed
                        // messages.
                        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(594, 846, (counter / 14) + 1).create();
                        page = pdfDocument.startPage(pageInfo);
                        paint.setColor(Color.BLACK);
                        paint.setTextSize(20);

                        // Title
                        String docTitle = super.getString(R.string.Eventos_de_X, super.install.getNomeAlarme());
                        if( this.filtroEvento != null )
                            docTitle += " ("+super.getString(R.string.Eventos_com_X, this.filtroEvento)+")";
                        page.getCanvas().drawText(docTitle, 20, 30, paint);

                        // Divider Line
                        page.getCanvas().drawLine(0f, 40f, 594f, 40f, paint);
                        page.getCanvas().drawLine(0f, 44f, 594f, 44f, paint);
                    }

                    // Event Id Part
                    String[] messageDetails = new String[3];
                    currentMessage = msgData.getCurrentMessage();

                    // split with limit 3 keeps any further line breaks inside the third part. A
                    // shorter message leaves the missing parts null, and those parts are skipped.
                    if (currentMessage != null)
                        messageDetails = currentMessage.split("\n", 3);
                    else
                        messageDetails[0] = "ERRO";

                    // Event ID
                    if (messageDetails[0] != null) {
                        paint.setColor(Color.BLACK);
                        paint.setTextSize(18);
                        page.getCanvas().drawText(messageDetails[0], 40, (counter % 14) * lineHeight + 90, paint);
                    }

                    // Event Sub-Description
                    if (messageDetails[1] != null) {
                        paint.setColor(Color.GRAY);
                        paint.setTextSize(12);
                        page.getCanvas().drawText(messageDetails[1], 40, (counter % 14) * lineHeight + 110, paint);
                    }

                    // Event Date
                    if (messageDetails[2] != null) {
                        paint.setColor(Color.RED);
                        paint.setTextSize(10);
                        page.getCanvas().drawText(messageDetails[2], 420, (counter % 14) * lineHeight + 110, paint);
                    }

                    // Divider Line
                    paint.setColor(Color.BLACK);
                    page.getCanvas().drawLine(0f, (counter % 14) * lineHeight + 120, 594f, (counter % 14) * lineHeight + 120, paint);

                    // Page numbers are 1-based. After the 14th row counter is 14, so the full page
                    // is numbered 14/14 = 1.
                    counter++;

                    // When page ends
                    if (counter % 14 == 0) {
                        // page number
                        paint.setTextSize(16);
                        page.getCanvas().drawText(Integer.toString(counter / 14), 554, 836, paint);
                        pdfDocument.finishPage(page);
                    }
                }
            }

            // Finishes the last page if it is not full
            if ((counter % 14) != 0) {
                // page number
                paint.setTextSize(16);
                page.getCanvas().drawText(Integer.toString((counter / 14) + 1), 554, 836, paint);
                // A partial last page gets (counter/14)+1. Example: 20 rows gives page 2. With no
                // rows, no page is started and none is finished.
                pdfDocument.finishPage(page);
            }

            // Create PDF
            pdfDocument.writeTo(outStream);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (pdfDocument != null)
                pdfDocument.close();
            try {
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Share Action
    public void ShareEvents() {

        // Licensa PLUS requerida
        if( !super.install.temLicencaPlus() ) {
            // Sharing requires a PLUS license.
            super.oferecerLicencaParaLiberarRecurso();
            return;
        }

        // Prepare share intent and file path
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, super.getString(R.string.Eventos_de_X, super.install.getNomeAlarme()));
        // The PDF is written under the cache directory, in share/. The FileProvider authority
        // below must match the app's provider, and this path must be one it exposes. Otherwise
        // getUriForFile throws, the failure is logged, and nothing is shared.
        String sharePath = super.getCacheDir().getAbsolutePath()+ File.separator+"share/";
        final String clientName = super.install.getNomeAlarme();

        // Make sure files will be created at this path
        new File(sharePath).mkdir();

        // Creates the pdf file and calls createPdf() to inner sentences
        String docName = sharePath+super.getString(R.string.Eventos_de_X, clientName)+".pdf";

        // Delete existing pdf and create the pdf
        new File(docName).delete();
        // The old file is deleted first because createPDF appends to an existing file.
        this.createPDF(docName);

        // Share document file with friend app
        File file = new File(docName);

        // Creates a content uri through the FileProvider
        Uri fileUri = null;
        try {
            fileUri = FileProvider.getUriForFile(
                    this.getBaseContext(),
                    "com.torlelor.viawebmobile.gui.mensagem.MensagensActivity",
                    file);
        }
        catch ( IllegalArgumentException e) {
            this.log.write("The selected file can't be shared: " + file.toString());
        }

        if (fileUri != null) {
            // Grant temporary read permission for share
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(fileUri,super.getContentResolver().getType(fileUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        }
    }

    /***
     * Handle Edit Click Action
     */
    public void clickEdit() {
        // Pega o bloco selecionado
        if( this.rowSelecionada == null) {
            this.editEventButton.setEnabled(false);
            return;
        }

        MensagemBloco bloco = (MensagemBloco) this.blocosAdapter.getBlocoAt(this.rowSelecionada);
        if( bloco == null) {
            this.editEventButton.setEnabled(false);
            return; // Bloco nao foi encontrado
        }

        // Seleciona a lista de mensagens
        VersionadoArray<MensagemData> list = ( this.visualizarEqto )
                ? super.install.mensagensLocais
                : super.install.mensagens;
        if( list == null) {
            this.editEventButton.setEnabled(false);
            return;
        }

        // Pega dados da mensagem
        MensagemData msg = list.getID(bloco.idMensagem);
        if( msg == null) {
            this.editEventButton.setEnabled(false);
            return; // Item nao encontrado
        }

        // Verifica se deve abrir evento padrao ou criar novo evento
        String codEvento = String.format("%02X",msg.evento[0])+
                           String.format("%02X",msg.evento[1]);
        // codEvento is the two event bytes as four hex digits. Example: {0x32, 0x05} gives "3205".
        // Only events with a nonzero high nibble can be customized.
        if ((msg.evento[0] & 0xF0) != 0) {
            // Procura codEvento na lista apontada pelo Install
            this.eventoAdd = null;
            for (int i = 0, cont = super.install.eventos.size(); i < cont; i++) {
                EventoData evento = super.install.eventos.valueAtIndex(i);
                String codigoEvento = evento.getCodEvento();
                if (codigoEvento != null) {
                    // Verifica se o codEvento contem o codigo completo
                    if (codEvento.contains(codigoEvento)) {
                        // The first custom event whose code is contained in codEvento wins, so a
                        // shorter code such as "32" matches "3205". The order of install.eventos
                        // decides which one is used.
                        this.eventoAdd = evento;
                        break;
                    }
                }
            }
            // Pergunta se deve criar este evento codEvento
            if (this.eventoAdd != null) {
                // Mostra configuracao existente
                this.log.write("Evento %s já é personalizado, abrindo tela para evento existente", codEvento);
                this.abrirConfigEvento(false);
                return;
            }
            // Evento novo (prepara mensagem sobre nao existencia)
            this.log.write("Evento %s é padrão, perguntar se quer criar evento e abrir tela", codEvento);
            // This placeholder only carries the code until the dialog answer.
            // abrirConfigEvento(true) replaces it with a new event from install.eventos.
            this.eventoAdd = new EventoData(0, null);
            this.eventoAdd.setCodEvento(codEvento);
            this.eventoAdd.setDescricao(null);
            this.alertaDialog = new AlertaDialog();
            this.alertaDialog .setMensagem(super.getString(R.string.Deseja_personalizar_o_evento_X, codEvento))
                    .setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar);
            this.alertaDialog.setCallback(this).show(super.getSupportFragmentManager(), "BaseInstalacaoBloco.clickEdit");
            return;
        }

        // Evento nao pode ser personalizado
        new AlertaDialog().setMensagem(super.getString(R.string.Nao_e_possivel_personalizar_o_evento_X, codEvento))
                .show(super.getSupportFragmentManager(), "MensagensActivity.clickEdit");
    }

    @Override
    public void onAlertaClick(boolean bOK) {
        if( bOK ) {
            // Abre tela com evento novo para personalizar
            this.abrirConfigEvento(true);
        }
    }

    /* Tratadores de eventos da Tela */
    void abrirConfigEvento(boolean bCriarNovo) {
        // Abre a tela de configuracao do evento
        if( this.eventoAdd != null ) {

            // Cria o evento novo com o mesmo codigo
            if( bCriarNovo ) {
                // The code is read before eventoAdd is replaced by the newly created event.
                String codigoEvento = this.eventoAdd.getCodEvento();
                this.eventoAdd = super.install.eventos.criarNovo();
                this.eventoAdd.setCodEvento(codigoEvento);

                // Consulta descricao
                if (super.install.codMsgDataBase != null)
                    this.eventoAdd.setDescricao(super.install.codMsgDataBase.getStringMensagem(codigoEvento));
            }
            super.abrirConfigEvento(super.install, this.eventoAdd.getCodEvento());
        }
    }

    /**
     * Selection works only with CONFIG_APP permission. Clicking the selected row again toggles it
     * off. Any other selected row is cleared first, so at most one row is selected.
     */
    void didSelecRowAt(int row) {
        // Pega o bloco selecionado
        MensagemBloco bloco = (MensagemBloco) this.blocosAdapter.getBlocoAt(row);
        if( bloco == null)
            return; // Bloco nao foi encontrado

        // Verifica permissao
        if( super.install.getPermissao(TipoPermissao.CONFIG_APP) ) {

            // Desmarca a linha selecionada e marca a nova linha clicada
            if( this.rowSelecionada != null && this.rowSelecionada != row ) {
                MensagemBloco ref = (MensagemBloco) this.blocosAdapter.getBlocoAt(this.rowSelecionada);
                if( ref != null ) {
                    ref.setSelected(false);
                    this.blocosAdapter.refreshBloco(ref);
                }
            }

            // Ativa toggle do botao e habilita botao correspondente
            bloco.setSelected(!bloco.getSelected());
            this.blocosAdapter.refreshBloco(bloco);

            // Guarda o index da ultima selecionada
            this.rowSelecionada = row;
            // The edit button follows the new selection state. rowSelecionada keeps the row even
            // when it was just deselected.
            this.editEventButton.setEnabled(bloco.getSelected());

        }
    }
}
