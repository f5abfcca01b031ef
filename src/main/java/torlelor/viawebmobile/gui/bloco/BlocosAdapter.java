package torlelor.viawebmobile.gui.bloco;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.IOrdemData;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.BaseSyncActivity;

/**
 * Keeps blocks sorted by ascending ordem, and each block's posicao should equal its index in
 * blocos. Removal, moves and notifications all rely on that.
 */
public class BlocosAdapter extends RecyclerView.Adapter<BaseBlocoViewHolder> {
    private ArrayList<IBloco> blocos = new ArrayList<>();
    private boolean emRevisao = false;
    /**
     * Index 0 is the final count, 1 added, 2 refreshed and 3 removed during a revision.
     */
    private int[] statsRevisao = new int[4];

    // listener de touch
    private BlocosTouchCallbacks blocosTouchCallbacks;
    private ItemTouchHelper itemTouchHelper;
    private HashSet<BaseBlocoViewHolder> viewHolders = new HashSet<>(); // viewHolders vinculados

    // ordenacao de blocos ------------------------------
    private Config config;
    private IOrdemData ordemData;
    /**
     * Set by drag moves and renumbering; nothing is written to disk unless it is set.
     */
    private boolean ordemAlterada = false;

    /*
     * configurarOrdemBlocos() - configura o adapter para ordenar blocos na ordem salva no
     * device (IOrdemData). opcional
     */
    public void configurarOrdemBlocos(Config config, IOrdemData ordemData) {
        this.config = config;
        this.ordemData = ordemData;
    }

    /*
     * salvarOrdemBlocos() - salva a ordem reordenada pelo drag/drop de blocos em disco
     */
    private boolean salvarOrdemBlocos(BaseActivity activity) {
        if (ordemAlterada && config != null && ordemData != null) {
            ordemData.limparOrdens(); // remove todos para regravar novamente
            for (IBloco b : blocos) {
                ordemData.salvarOrdem(b.getID(), b.ordem, config);
            }
            config.salvarEmDisco(activity.log, activity.getApplicationContext());
            ordemAlterada = false;
            return true;
        }
        return false;
    }

    // BlocosAdapter() - construtores ---------------------------------------------------
    public BlocosAdapter() {
        super();
        blocosTouchCallbacks = new BlocosTouchCallbacks(this);
        itemTouchHelper = new ItemTouchHelper(blocosTouchCallbacks);
    }

    // procurarBloco() - pesquisar bloco pelo ID
    public IBloco procurarBloco(String id) {
        // busca do fim para o inicio
        IBloco ret;
        // Searches from the end. During a revision a match is marked revisado and skipped by later
        // searches, so blocks sharing an ID are handed out one per call.
        for(int i = this.blocos.size() - 1; i >= 0; --i) {
            ret = this.blocos.get(i);
            if (!ret.revisado && ret.getID().equals(id)) {
                if (emRevisao) ret.revisado = true; // marca como revisado, para buscas seguintes
                return ret; // bloco encontrado
            }
        }
        return null; // nao encontrado
    }

    /**
     * The list must not be empty. The block becomes first visually, but that order is never saved.
     */
    public void forcaPrimeiroBloco(IBloco o) {
        moverBloco(o, blocos.get(0));
        ordemAlterada = false; // forcado, nao salva, apenas visual
    }

    // INCLUSAO E MANUTENCAO DE BLOCOS ---------------------------------------------------
    public void adicionarBloco(IBloco o) {
        // adicionarBloco() - insere um bloco na posicao conforme a ordem
        if (emRevisao) {
            o.revisado = true;
            statsRevisao[1] ++;
        }

        Integer ordem;
        if (ordemData != null && config != null &&
                (ordem = ordemData.getOrdem(o.getID(), config)) != null) {
            o.ordem = ordem;
        }

        int posicao = blocos.size();
        o.posicao = posicao;
        // Stops at the first block with a smaller ordem. For example, ordens [1,3,5] with a new 3
        // insert at index 1, ahead of the existing 3.
        while(--posicao >= 0) { // insercao ordenada, procura posicao de insercao
            if(o.ordem > blocos.get(posicao).ordem)
                break;
            o.posicao = posicao; // "recua" posicao de insercao
        }
        blocos.add(o.posicao, o); // insere o obj

        // acerta o.ordem se necessario para evitar iguais
        int ordem2 = o.ordem;
        int posicao2 = o.posicao;
        int cntb = blocos.size();
        while(++posicao2 < cntb) {
            IBloco bloco2 = blocos.get(posicao2);
            bloco2.posicao = posicao2;
            if (bloco2.ordem <= ordem2) {
                // ordem igual, incrementa para deslocar
                bloco2.ordem = ++ordem2;
                ordemAlterada = true;
            }
        }
        super.notifyItemInserted(o.posicao); // notifica o adapter
        // ordem alterada, salva sem sincronizar
        if (ordemAlterada && !emRevisao && config != null) {
            BaseActivity activity = o.weakActivity.get();
            if (activity != null) salvarOrdemBlocos(activity);
        }
    }

    public void refreshBloco(IBloco o) {
        if (emRevisao) {
            o.revisado = true;
        }
        // Counted as refreshed only when the block reports a change. revisado is set regardless,
        // so finalizar keeps it.
        if (o.refreshBloco()) {
            super.notifyItemChanged(o.posicao);
            if (emRevisao) statsRevisao[2]++;
        }
    }

    /**
     * Needs o.posicao to be its current index. Later blocks shift their posicao down by one.
     */
    public void removerBloco(IBloco o) {
        blocos.remove(o.posicao); // remove
        // acerta posicoes
        int i = blocos.size();
        while(--i >= o.posicao)
            blocos.get(i).posicao -= 1;
        super.notifyItemRemoved(o.posicao);
        if (emRevisao) statsRevisao[3] ++;
    }

    /**
     * Removing from the end means no later blocks need shifting. A null entry stops the loop.
     */
    public void removerTodosBlocos() {
        int i;
        while ((i = blocos.size()) != 0) {
            IBloco b = blocos.get(i - 1);
            if (b == null)
                break;
            removerBloco(b);
        }
    }

    // revisao (update de todos os itens) -----------------------------------------------
    public void iniciarRevisaoBlocos() {
        for (IBloco o : blocos) {
            o.revisado = false;
        }
        if (ordemData != null && config != null) {
            // reordenar
            Integer ordem2;
            int cnt = blocos.size();

            // reordena manualmente conforme ordem salva no device ----------------
            for (int i = 0; i < cnt; ++i) {
                IBloco o2 = blocos.get(i); // objeto neste indice
                if ((ordem2 = ordemData.getOrdem(o2.getID(), config)) != null) {
                    if (o2.ordem != ordem2) {
                        o2.ordem = ordem2;
                        o2.revisado = true; // marca para ordenar abaixo
                    }
                }
                if (i > 0 && o2.ordem <= blocos.get(i-1).ordem) {
                    // encaixa o obj em uma posicao anterior
                    int posicao4 = i - 1;
                    // Stops at index 0 at most. With ordens [1,4,6,3] at i=3, posicao4 becomes 1,
                    // giving [1,3,4,6].
                    for(; posicao4 > 0; --posicao4) {
                        if (o2.ordem > blocos.get(posicao4 - 1).ordem)
                            break;
                    }
                    blocos.add(posicao4, blocos.remove(i));
                }
            }

            // monta posicao e ordenacao
            int ordem0 = 0; // dados monotamente crescentes (monotonic increase)
            int posicao0 = 0;
            for (int i = 0; i < cnt; ++i) {
                IBloco o2 = blocos.get(i); // objeto neste indice

                // Only blocks whose saved ordem changed count as moved. After each notified move,
                // the old posicao of the remaining blocks in the range is shifted to match the
                // RecyclerView's new layout.
                if (o2.revisado && o2.posicao != posicao0) {
                    // este objeto mudou de posicao
                    if (o2.posicao < posicao0)
                        --posicao0;
                    super.notifyItemMoved(o2.posicao, posicao0);
                    // desloca uma posicao para baixo, ou para cima (entre
                    //   posicao0 e posicao1) os outros objetos deste "range"
                    int posicao2 = i + 1; // proximo item
                    while(posicao2 < cnt) {
                        IBloco o3 = blocos.get(posicao2);
                        if (o3.posicao >= posicao0 && o3.posicao <= o2.posicao) // objeto para baixo
                            o3.posicao += 1;
                        else if (o3.posicao >= o2.posicao && o3.posicao <= posicao0) // obj pra cima
                            o3.posicao -= 1;
                        ++posicao2;
                    }
                    ++posicao0;
                } else {
                    posicao0 = o2.posicao + 1; // posicao seguinte a ele
                }
                // define nova posicao para o objeto
                o2.posicao = i;
                o2.revisado = false;
                // Forces strictly increasing ordens, so [2,2,5] becomes [2,3,5].
                if(i > 0 && o2.ordem <= ordem0) {
                    // ordem igual ou menor, incrementa para deslocar
                    o2.ordem = ordem0 + 1;
                    ordemAlterada = true;
                }
                ordem0 = o2.ordem; // ordem final (apos incremento)
            }
        }
        // From here until finalizarRevisaoBlocos, search, add and refresh mark blocks as revisado
        // and count into statsRevisao.
        emRevisao = true;
        for (int i = 0; i < 4; ++i) statsRevisao[i] = 0;
    }

    // finalizarRevisaoBlocos() - termino da revisao (atualizacao), remocao de itens nao marcados
    public int[] finalizarRevisaoBlocos() {
        int cnt = blocos.size();
        for (int i = 0; i < cnt; ++i) {
            IBloco o = blocos.get(i);
            if (!o.revisado) {
                // remove este objeto, nao foi revisado
                blocos.remove(i);
                super.notifyItemRemoved(i);
                --i;
                --cnt;
                statsRevisao[3] ++;
            } else {
                // refaz posicoes
                o.posicao = i;
            }
            o.revisado = false; // limpa marca de revisao
        }
        emRevisao = false;
        // ordem alterada, salva sem sincronizar
        if (ordemAlterada && config != null && cnt > 0) {
            BaseActivity activity = blocos.get(0).weakActivity.get();
            if (activity != null) salvarOrdemBlocos(activity);
        }
        statsRevisao[0] = blocos.size();
        return statsRevisao;
    }

    // CRIAR E RECICLAR VIEW HOLDERS -----------------------------------------------------
    @Override
    public int getItemViewType(int position) {
        return blocos.get(position).getViewType();
    }

    @Override
    public BaseBlocoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // switch pelo tipo de celula (resources do layout)
        switch (viewType) {
            case R.layout.nome_view1:
                return NomeViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.nome_ajuda_view2:
                return NomeAjudaViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.switch_ajuda_view3:
                return SwitchAjudaViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.checkbox_ajuda_view3:
                return CheckboxAjudaViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.icone_nome_view3:
                return IconeNomeViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.spin_icone_view4:
                return SpinIconeViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.checkbox_icone_view4:
                return CheckboxIconeViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.switch_spin_view5:
                return SwitchSpinViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.controle_pgm_view5:
                return ControlePGMViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.spin_view:
                return SpinViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.quadro_view:
                return QuadroViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.icones_view:
                return IconesViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.camera_view:
                return CameraViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.section_header_view:
                return SectionHeaderViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
            case R.layout.sobre_view2:
                return SobreViewHolder.createInstance(parent, itemTouchHelper, blocosTouchCallbacks);
        }
        throw new RuntimeException("BlocosAdapter: tentando criar view type inexistente " + viewType);
    }

    @Override
    public void onBindViewHolder(BaseBlocoViewHolder viewHolder, int position) {
        viewHolder.bindBloco(blocos.get(position));
        // Tracked so onToggleCAB reaches every bound holder; dropped again on recycle.
        viewHolders.add(viewHolder);
    }

    @Override
    public void onViewRecycled(BaseBlocoViewHolder viewHolder) {
        viewHolders.remove(viewHolder);
        viewHolder.unbindBloco();
        super.onViewRecycled(viewHolder);
    }

    @Override
    public int getItemCount() {
        return blocos.size();
    }

    // TOUCH INTERACTIONS (MECANICA DE DRAG E DROP, BASICA E CONTEXTUAL) -----------------------
    public void attachTouchHelper(RecyclerView recyclerView) {
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public void habilitarContextualActionBar(int tituloDefault, int menuCab, MenuCabCallback menuCallback) {
        blocosTouchCallbacks.habilitarContextualActionBar(tituloDefault, menuCab, menuCallback);
    }

    // interface para o manipulador da CAB
    public interface MenuCabCallback {
        boolean onMenuItemClick(int itemId);
    }

    public void ativarCAB(AppCompatActivity activity) {
        blocosTouchCallbacks.ativarCAB(activity);
    }

    // CABcallback -----------------------------------------------------------------------
    // notifica os view holders vinculados para atualizar o drag handle
    void onToggleCAB() {
        for (BaseBlocoViewHolder vh : viewHolders) {
            vh.refreshDragHandle();
        }
    }

    /**
     * Runs when the CAB ends and after a drag outside it. Sync starts only if the order was
     * actually saved and the activity is a BaseSyncActivity.
     */
    void onFinishCAB() {
        // salva a ordem dos blocos e, se foi salva, inicia a sincronizacao
        if (config != null && blocos.size() > 0) {
            BaseActivity activity = blocos.get(0).weakActivity.get();
            if (activity != null && salvarOrdemBlocos(activity) &&
                    (activity instanceof BaseSyncActivity))
                ((BaseSyncActivity) activity).iniciarSincronizacao(config, false);
        }
    }

    public int getSelectedCount() {
        int cnt = 0;
        for(IBloco o : blocos)
            if (o.cabSelected) ++cnt;
        return cnt;
    }

    /**
     * True only when exactly one block is selected and it can be edited.
     */
    boolean canShowEdit() {
        int cnt = 0;
        for(IBloco o : blocos)
            if (o.cabSelected && (++cnt > 1 || !o.canEdit()))
                return false; // soh habilita quando 1 item apenas, e canEdit()
        return (cnt > 0);
    }

    public void editSelected() {
        // edita o primeiro item selecionado editavel
        for(IBloco o : blocos)
            if (o.cabSelected && o.canEdit()) {
                o.onEdit();
                break;
            }
    }

    /**
     * With nothing selected this returns true.
     */
    boolean canShowDelete() {
        for (IBloco o : blocos)
            if (o.cabSelected && !o.canDelete())
                return false;
        return true;
    }

    /**
     * Counts only blocks whose onDelete returned true; the list itself is left unchanged here.
     */
    public int deleteSelected() {
        int cnt = 0;
        for(IBloco o : blocos)
            if (o.cabSelected && o.canDelete() && o.onDelete())
                ++cnt;
        return cnt;
    }

    public void fecharContextualActionBar() {
        blocosTouchCallbacks.fecharCAB();
    }

    // FUNCOES ---------------------------------------------------------------------------
    public IBloco getBlocoAt(int position) {
        if (blocos.size() <= position)
            return null;
        return blocos.get(position);
    }

    /**
     * Moves oFrom to oTo's index. Moving down from 1 to 3 in [A,B,C,D] gives [A,C,D,B], so B ends
     * where D was. Only the range between the two indexes gets posicao rewritten. oFrom then takes
     * the previous block's ordem + 1, or the next block's ordem - 10 at the top. Following blocks
     * are renumbered only while they are not greater. For example, ordens [1,2,3,4] with index 3
     * moved to 1 give [1,2,3,4] again.
     */
    void moverBloco(IBloco oFrom, IBloco oTo) {
        int posOri = oFrom.posicao;
        int posDest = oTo.posicao;
        blocos.remove(posOri); // remove o item da sua posicao
        blocos.add(posDest, oFrom); // insere nova posicao
        // acerta posicao de todos os itens afetados
        int posicaoMax = posOri > posDest ? posOri : posDest; // qual eh o maior
        int posicao = posOri < posDest ? posOri : posDest; // posicao inicial
        while (posicao <= posicaoMax) {
            blocos.get(posicao).posicao = posicao;
            ++posicao;
        }
        super.notifyItemMoved(posOri, posDest);
        // acerta oFrom.ordem baseado na nova posicao
        if (posDest > 0) oFrom.ordem = blocos.get(posDest - 1).ordem + 1;
        else if (posDest + 1 < blocos.size()) oFrom.ordem = blocos.get(posDest + 1).ordem - 10;
        ordemAlterada = true;
        // re-numera os outros itens abaixo, se necessario
        int ordem = oFrom.ordem;
        int posicao0 = posDest + 1; // proximo item
        int cnt = blocos.size();
        while(posicao0 < cnt) {
            IBloco o3 = blocos.get(posicao0);
            if (o3.ordem > ordem) break;
            o3.ordem = ++ordem;
            ++posicao0;
        }
    }

    /**
     * Saves only in CAB mode; the ID list is written only when something is selected.
     */
    public void saveInstanceState(Bundle bundle) {
        // em cabMode salva os itens selecionados
        if (!blocosTouchCallbacks.cabMode) return;
        bundle.putBoolean(KEY_CAB_MODE, true);
        // salva os itens selecionados, para restaurar o estado
        ArrayList<String> cabSelectedIds = new ArrayList<>();
        for(IBloco o : blocos)
            if (o.cabSelected)
                cabSelectedIds.add(o.getID());
        if (cabSelectedIds.size() > 0)
            bundle.putStringArrayList(KEY_CAB_SELECTED, cabSelectedIds);
    }

    public void restoreInstanceState(Bundle savedInstanceState, AppCompatActivity activity) {
        ArrayList<String> cabSelectedIds;
        // Blocks whose ID is absent are deselected. Only blocks already loaded get their selection
        // back.
        if ((cabSelectedIds = savedInstanceState.getStringArrayList(KEY_CAB_SELECTED)) != null)
            // marca os items selecionados
            for(IBloco o : blocos)
                o.cabSelected = cabSelectedIds.contains(o.getID());
        if (savedInstanceState.getBoolean(KEY_CAB_MODE, false))
            blocosTouchCallbacks.ativarCAB(activity);
    }

    // Instance state data ---------------------------------------------------------
    private static final String KEY_CAB_MODE = "BlocosTouchCallbacks.cabMode";
    private static final String KEY_CAB_SELECTED = "BlocosAdapter.blocos.cabSelected";

}
