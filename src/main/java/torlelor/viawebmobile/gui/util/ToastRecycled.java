package torlelor.viawebmobile.gui.util;

import android.app.Activity;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/***
 * Um Toast que reutiliza a mesma instância para exibir mensagens,
 * em vez de criar um novo objeto Toast para cada mensagem.
 *
 */
public class ToastRecycled implements Runnable {
    
    private WeakReference<Activity> activity;
    private String msg;
    /**
     * One Toast per instance, so a new message replaces the text of the one showing instead of
     * queueing another.
     */
    private Toast ultimoToast;
    
    /***
     * Mostra uma mensagem Toast na tela
     *
     * @param activity Activity que deve mostrar o Toast
     * @param msg      Mensagem a exibir
     */
    public void mostrarToast(Activity activity, String msg) {
        // evite usar esta classe se a tela já foi encerrada (ou está sendo)
        if (activity.isFinishing()) return;
        if (activity.isDestroyed()) return;
        // prossiga com a exibição de mensagens
        this.activity = new WeakReference<>(activity);
        this.msg = msg;
        // run repeats the checks because the activity can finish before the posted task executes.
        // msg is overwritten per call, so a late run shows the latest message.
        activity.runOnUiThread(this);
    }
    
    @Override
    public void run() {
        Activity a = activity != null ? activity.get() : null;
        if (a != null && !a.isFinishing()) {
            if (a.isDestroyed()) return;    // não execute se a activity já foi destruída
            // reaproveite a instância do Toast em vez de inicializar uma nova
            if (ultimoToast == null) ultimoToast = Toast.makeText(a.getBaseContext(), msg, Toast.LENGTH_SHORT);
            else ultimoToast.setText(msg);
            if (ultimoToast != null) ultimoToast.show();
        }
    }
    
}
