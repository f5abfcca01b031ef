/*
 * Adds edit and delete to the panic block, both gated on the CONFIG_APP permission. Editing opens
 * the panic configuration screen for the installation's user. Deleting clears the stored panic
 * event.
 */
package torlelor.viawebmobile.gui.alarme;

import android.content.Intent;

import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.configpanico.ConfigPanicoActivity;

class PanicoBloco extends BasePanicoBloco {

    PanicoBloco(BaseInstallActivity activity) {
        super(activity);
    }

    @Override
    public boolean canEdit() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        // Both the activity and the install must exist before the permission is read.
        return activity != null && activity.install != null && activity.install.getPermissao(TipoPermissao.CONFIG_APP);
    }

    @Override
    public void onEdit() {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get(); if (activity == null) return;

        // The permission is checked again at action time, so a revoked permission blocks editing
        // even if canEdit returned true earlier.
        if (activity.install.getPermissao(TipoPermissao.CONFIG_APP)) {

            activity.log.write("Bloco de Panico clicado para editar, abrindo tela de Configurar Panico");

            Intent intent = new Intent(activity.getApplicationContext(), ConfigPanicoActivity.class);
            intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
            activity.startActivity(intent);
        }
    }

    @Override
    public boolean canDelete() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        return activity != null && activity.install != null && activity.install.getPermissao(TipoPermissao.CONFIG_APP);
    }

    @Override
    public boolean onDelete() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get(); if (activity == null) return false;

        if (activity.install.getPermissao(TipoPermissao.CONFIG_APP)) {
            activity.log.write("Bloco de Panico clicado para excluir, excluindo e salvando");
            // Clearing the panic event to null removes it; returning true reports that the
            // deletion took place.
            activity.install.obterCriarDiversos().setPanicoEvento(null);
            return true;
        }

        return false;
    }
}
