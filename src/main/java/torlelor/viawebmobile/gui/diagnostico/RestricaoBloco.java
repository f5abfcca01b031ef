/*
 * Shows whether Android's app standby bucket may delay this app's notifications. refreshBloco
 * reads the current bucket from UsageStatsManager and scans this app's own STANDBY_BUCKET_CHANGED
 * events from the last 24 hours. While scanning it logs each change and tracks the highest (most
 * restricted) and lowest bucket seen. The title follows the highest bucket, the help names both,
 * and tapping the block scans again.
 */
package torlelor.viawebmobile.gui.diagnostico;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;

import java.util.Date;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;

class RestricaoBloco extends IconeNomeBloco {
    public static final String ID = "RestricaoBloco";

    RestricaoBloco(BaseInstallActivity pActivity) {
        // 310 comes after the 300 given to the background-state header; the empty name is filled
        // by refreshBloco below.
        super(pActivity, 310, ""/*Dummy*/);
        icone = R.drawable.ic_bloco_ajuda;

        refreshBloco();
    }//RestricaoBloco()

    //========================================
    @Override
    public boolean refreshBloco() {
        boolean refresh = false;
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if(activity == null) return refresh;

        //----------
        String novoNome = activity.getString(R.string.Sem_informacao);
        String novaAjuda;

        //----------
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            UsageStatsManager usageStatsManager = (UsageStatsManager)activity.getBaseContext().
                    getSystemService(Context.USAGE_STATS_SERVICE);

            if(usageStatsManager != null) {
                StringBuilder builderTodos = new StringBuilder();
                int bucketVigente = usageStatsManager.getAppStandbyBucket();
                // Both extremes start at the current bucket, so with no events in the window they
                // equal it.
                int governador = bucketVigente;
                int rotulador = bucketVigente;
                activity.log.write("getAppStandbyBucket():" + bucketVigente);

                //Mudancas de bucket nas ultimas 24 horas
                long agora = System.currentTimeMillis();
                UsageEvents.Event event = new UsageEvents.Event();
                // 86400000 ms is 24 hours. The single Event object is refilled by getNextEvent on
                // each loop.
                UsageEvents uEvents = usageStatsManager.queryEventsForSelf((agora - 86400000), agora);

                while(uEvents.hasNextEvent()) {
                    uEvents.getNextEvent(event);
                    if (event.getEventType() == UsageEvents.Event.STANDBY_BUCKET_CHANGED) {
                        int bucketUsado = event.getAppStandbyBucket();

                        builderTodos.append(new Date(event.getTimeStamp()));
                        builderTodos.append(": Bucket Change: ");
                        builderTodos.append(bucketToString(bucketUsado, activity));
                        builderTodos.append("\n");

                        // Larger bucket values are more restrictive, so governador keeps the worst
                        // bucket in the window and rotulador the best.
                        if (bucketUsado > governador) governador = bucketUsado;
                        if (bucketUsado < rotulador) rotulador = bucketUsado;
                    }
                }

                // Any bucket above WORKING_SET in the window marks notifications as possibly
                // delayed, even if the app is ACTIVE now. An hour spent in FREQUENT is enough.
                if(governador > UsageStatsManager.STANDBY_BUCKET_WORKING_SET) {
                    novoNome = activity.getString(R.string.Notificacao_pode_atrasar);
                } else {
                    novoNome = activity.getString(R.string.Notificacao_prioridade_ok);
                }

                activity.log.write(builderTodos.toString());
                novaAjuda = activity.getString(R.string.Houve_variacao_de_Bucket,
                        bucketToString(governador, activity),
                        bucketToString(rotulador, activity));
            } else novaAjuda = "";
        } else {
            novaAjuda = "Android inferior a vers\u00e3o P";
        }

        //----------
        if(! nome.equals(novoNome) || ajuda1 == null || ! ajuda1.equals(novaAjuda)) {
            refresh = true;
        }

        nome = novoNome;
        ajuda1 = novaAjuda;
        return refresh;
    }//refreshBloco()

    //========================================
    @RequiresApi(api = Build.VERSION_CODES.P)
    private String bucketToString(int pBucket, BaseInstallActivity pActivity) {
        String bucketStr;

        // Buckets are matched by upper bound, so a value between constants takes the next name up.
        // For example 15 is above ACTIVE (10) and not above WORKING_SET (20), which gives
        // Grupo_de_trabalho. Anything above RARE is Restrito. The raw value is always appended.
        if(pBucket <= UsageStatsManager.STANDBY_BUCKET_ACTIVE) {
            bucketStr = pActivity.getString(R.string.Ativo);
        } else if(pBucket <= UsageStatsManager.STANDBY_BUCKET_WORKING_SET) {
            bucketStr = pActivity.getString(R.string.Grupo_de_trabalho);
        } else if(pBucket <= UsageStatsManager.STANDBY_BUCKET_FREQUENT) {
            bucketStr = pActivity.getString(R.string.Frequente);
        } else if(pBucket <= UsageStatsManager.STANDBY_BUCKET_RARE) {
            bucketStr = pActivity.getString(R.string.Raro);
        } else {
            bucketStr = pActivity.getString(R.string.Restrito);
        }

        bucketStr += " (" + pBucket + ")";
        return bucketStr;
    }//bucketToString()

    //========================================
    @Override
    public void onClick(View view) { refreshBloco(); }//onClick()

    @Override
    protected String getID() { return ID; }
}//class
