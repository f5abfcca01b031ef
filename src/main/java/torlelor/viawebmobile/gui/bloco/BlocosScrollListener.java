package torlelor.viawebmobile.gui.bloco;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.gui.BaseActivity;

// este scroll chama o loadMoreData da activity quando faltam 5 itens
// ou menos para chegar no fim da lista visivel

public class BlocosScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Weak so the listener does not keep the activity alive; scrolling after it is gone does
     * nothing.
     */
    private WeakReference<BaseActivity> activity;

    public BlocosScrollListener(BaseActivity activity) {
        super();
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        BaseActivity activity = this.activity.get();
        if (activity == null) {
            return;
        }

        int lastItem = activity.blocosAdapter.getItemCount();
        // The cast needs a LinearLayoutManager or a subclass of it.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        // acessa o LayoutManager para comparar o valor do ultimo item visivel na tela
        // com o valor ultimo item do adaptador
        if (layoutManager != null) {
            int position = layoutManager.findLastVisibleItemPosition();

            // carregar mais resultados quando o usuario estiver a 5 itens ou menos
            // do fim da lista.
            if (position >= lastItem - 5) {
                // funcao que carrega mais dados no adaptador, implementar em cada activity
                activity.loadMoreData();
            }
        }
    }
}
