/*
 * Copies this alarm's configuration to another alarm chosen from a popup menu. refreshBloco
 * enables the block only when the loaded config holds some other active alarm on which the user
 * has CONFIG_APP permission, and a click lists exactly those alarms. The menu id of each entry is
 * its position in config.alarmes, and onMenuItemClick walks the same map to find it, so both walks
 * rely on the same iteration order. An accepted copy starts a spinner and marks the config for
 * synchronization.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;

class CopiarInstallBloco extends SpinIconeBloco implements PopupMenu.OnMenuItemClickListener {
    static final String ID = "CopiarInstallBloco";
    private boolean processando = false;
    private PopupMenu popupMenu;

    CopiarInstallBloco(BaseAcessosActivity activity) {
        super(activity, 110, activity.getString(R.string.Enviar_configuracoes_para_outro_alarme));
        refreshBloco();
    }

    @Override
    protected String getID() {
        return ID;
    }

    @Override
    public boolean refreshBloco() {
        boolean requireUpdate = false;

        BaseAcessosActivity activity = (BaseAcessosActivity)weakActivity.get();
        if(activity == null) {
            return false;
        }

        Config config = activity.memoryStorage.getConfig();

        // Without a config the enabled state is left as it was.
        if(config != null) {
            boolean enabled = false;
            for(InstalacaoData inst : config.alarmes.values()) {
                // The current alarm is excluded by identity, so it is never a copy target.
                if(inst.getAtivo() == InstalacaoAtivo.ATIVADO && inst != activity.install && inst.getPermissao(TipoPermissao.CONFIG_APP)) {
                    enabled = true;
                    break;
                }
            }
            if(this.enabled != enabled) {
                this.enabled = enabled;
                // The help text explaining why copying is unavailable is written only when the
                // block turns disabled.
                if(!this.enabled) {
                    this.ajuda1 = activity.getString(R.string.Adicione_outro_alarme_para_poder_copiar);
                }
                requireUpdate = true;
            }
        }

        if(processando) {
            processando = activity.getGerenciarAcessos().estaProcessando();
        }
        if(this.spinGirando != processando) {
            this.spinGirando = processando;
            requireUpdate = true;
        }

        return requireUpdate;
    }

    @Override
    public void onClick(View view) {
        BaseAcessosActivity activity = (BaseAcessosActivity)weakActivity.get();

        Config config = null;
        if(activity != null) {
            config = activity.memoryStorage.getConfig();
        }
        if(activity == null || config == null) {
            return;
        }

        activity.log.write("Bloco de CopiarInstall clicado, abrindo menu para escolher o alarme para copiar");

        popupMenu = new PopupMenu(activity, view, 0, R.attr.actionOverflowMenuStyle, 0);
        Menu menu = popupMenu.getMenu();
        // Ids start at 1 and advance for every alarm, listed or not; with alarms A (skipped) and B
        // (listed), B gets id 2.
        int itemId = 1;
        for(InstalacaoData installTmp : config.alarmes.values()) {

            if (installTmp.getAtivo() == InstalacaoAtivo.ATIVADO && installTmp != activity.install && installTmp.getPermissao(TipoPermissao.CONFIG_APP)) {

                String nomeAlarme = installTmp.getNomeAlarme() + " (" + installTmp.user + ")";
                menu.add(1, itemId, 0, nomeAlarme);
            }

            itemId++;
        }
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        BaseAcessosActivity activity = (BaseAcessosActivity)weakActivity.get();
        Config config = null;
        if(activity != null) {
            config = activity.memoryStorage.getConfig();
        }
        if(activity == null || config == null) {
            return false;
        }

        int itemId = item.getItemId();
        InstalacaoData alarmeEscolhido = null;
        for(InstalacaoData install : config.alarmes.values()) {
            // Counts down once per alarm, so id 2 stops on the second alarm: A leaves 1, B leaves
            // 0 and is chosen.
            if(--itemId <= 0) {
                alarmeEscolhido = install;
                break;
            }
        }
        // An id larger than the number of alarms selects nothing.
        if(alarmeEscolhido == null) {
            return false;
        }

        activity.log.write("Usuario copiando configs para %s, iniciando", alarmeEscolhido.user);

        if(activity.copiarConfigsAlarme(alarmeEscolhido)) {
            processando = true;
            activity.blocosAdapter.refreshBloco(this);
            // Marked pending only when the activity accepted the copy.
            config.marcarSincronizacaoPendente();
        }

        return true;
    }

    @Override
    public boolean canMove() {
        return false;
    }
}
