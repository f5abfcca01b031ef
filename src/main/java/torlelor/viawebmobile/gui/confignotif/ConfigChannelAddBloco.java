/*
 * Block on the channel list that opens ConfigChannelActivity to add a channel, passing the
 * installation user. refreshBloco keeps the Plus-only notice and the enabled flag in step with the
 * license and the channel count. It returns true only when something visible changed, and the
 * block cannot be moved.
 */
package torlelor.viawebmobile.gui.confignotif;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

class ConfigChannelAddBloco extends NomeAjudaBloco {
    public static final String ID = "ConfigChannelAddBloco";

    ConfigChannelAddBloco(BaseInstallActivity activity) {

        super(activity, 100, activity.getString(R.string.Adicionar_categoria_de_notificacao));
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return false;

        boolean refreshTela = false;

        boolean b1 = ajuda2 != null, b2 = activity.install.temLicencaPlus();
        // A non-null ajuda2 means the Plus-only notice is shown. When b1 == b2 the notice
        // disagrees with the license (shown while licensed, or absent while not), so it is set or
        // cleared.
        if (b1 == b2) {
            refreshTela = true;
            ajuda2 = b2 ? null : activity.getString(R.string.Exclusivo_para_assinantes_Plus);
        }

        // Adding stays enabled only while fewer than 10 channels exist: 9 channels enable it and
        // 10 disable it.
        boolean b3 = activity.install.channels.size() < 10;
        if (enabled != b3) {
            refreshTela = true;
            enabled = b3;
        }
        return refreshTela;
    }

    @Override
    public void onClick(View v) {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return;

        activity.log.write("Bloco de ChannelAdd clicado, abrindo tela Adicionar Channel");
        Intent intent = new Intent(activity.getApplicationContext(), ConfigChannelActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }

    @Override
    public boolean canMove()
    {
        return false;
    }

    @Override
    protected String getID()
    {
        return ID;
    }
}
