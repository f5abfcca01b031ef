/*
 * List block for one existing channel. It adds the Plus-only notice to the base refresh and allows
 * deleting any channel except the default one, which removes it from the installation.
 */
package torlelor.viawebmobile.gui.confignotif;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ChannelData;
import torlelor.viawebmobile.gui.BaseInstallActivity;

class ConfigChannelBloco extends BaseChannelBloco
{
    ConfigChannelBloco(BaseInstallActivity activity, ChannelData channel)
    {
        super(activity, channel);
    }

    @Override
    public boolean refreshBloco()
    {
        boolean refreshTela = super.refreshBloco();

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return refreshTela;

        // The default channel never shows the Plus-only notice. For other channels the notice
        // follows the license and is changed only when it is out of step.
        boolean b1 = ajuda2 != null, b2 = isDefault || activity.install.temLicencaPlus();
        if (b1 == b2) {
            refreshTela = true;
            ajuda2 = b2 ? null : activity.getString(R.string.Exclusivo_para_assinantes_Plus);
        }
        return refreshTela;
    }

    @Override
    public boolean canDelete()
    {
        return !isDefault;
    }

    @Override
    public boolean onDelete() {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return false;

        activity.log.write("Bloco de ConfigChannel-%d clicado para apagar, marcando para excluir", channel.idChannel);
        // Removal goes through install, and returning true reports that it happened.
        activity.install.removerChannel(channel);
        return true;
    }
}
