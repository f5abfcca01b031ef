/*
 * Shows which notification channel the current evento uses, and lets the user change it from a
 * popup menu. The menu lists the installation's channels, an automatic choice and an entry for
 * creating a channel. Picking a channel writes it into ConfigEventoActivity.evento, refreshes this
 * bloco and starts a synchronization. Creating a channel opens ConfigChannelActivity for a result,
 * which ConfigEventoActivity.onActivityResult handles under EVENTO_CHANNEL_REQUEST_CODE.
 */
package torlelor.viawebmobile.gui.configevento;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ChannelData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.confignotif.ConfigChannelActivity;

class EventoChannelBloco extends NomeAjudaBloco implements PopupMenu.OnMenuItemClickListener
{
    /**
     * Shared with ConfigEventoActivity.onActivityResult, which uses it to tell this channel
     * creation apart from other results.
     */
    static final int EVENTO_CHANNEL_REQUEST_CODE = 3824;
    public static final String ID = "EventoChannelBloco";

    /**
     * Kept so onMenuItemClick can dismiss and forget the menu that is open.
     */
    private PopupMenu popupMenu;
    
    EventoChannelBloco(ConfigEventoActivity activity)
    {
        super(activity, 30, activity.getString(R.string.Categoria_de_notificacao));
        refreshBloco();
    }

    @Override
    protected String getID()
    { return ID; }

    @Override
    public boolean refreshBloco()
    {
        boolean mudou = false;
        ConfigEventoActivity activity = (ConfigEventoActivity)weakActivity.get();
        if (activity == null)
            return mudou;

        ChannelData channel = null;

        if (activity.evento != null)
            channel = activity.evento.getChannel();

        String newAjuda1;
        String nomeChannel;

        // With no channel, the bloco shows the text for the automatic choice.
        if (channel != null)
            nomeChannel = channel.getNome();
        else
            nomeChannel = activity.getString(R.string.Categoria_escolhida_automaticamente);

        // A channel with no name, or one whose absolute id equals channels.getMinId(), is shown as
        // the default notification. For example, with getMinId() of 1, a channel with id -1 counts
        // as default.
        if (nomeChannel == null
                || (channel!=null && Math.abs(channel.idChannel) == activity.install.channels.getMinId()))
            newAjuda1 = activity.getString(R.string.Notificacao_padrao);
        else
            newAjuda1 = nomeChannel;

        if (!newAjuda1.equals(this.ajuda1))
        {
            this.ajuda1 = newAjuda1;
            mudou = true;
        }

        return mudou;
    }
    
    @Override
    public void onClick(View v)
    {
        ConfigEventoActivity activity = (ConfigEventoActivity)weakActivity.get();
        if (activity==null)
            return;

        activity.log.write("Bloco de EventoChannel clicado, abrindo menu para escolher qual channel");

        this.popupMenu = new PopupMenu(activity, v,0,
                R.attr.actionOverflowMenuStyle,0);
        Menu menu = popupMenu.getMenu();
        int groupID = 1;
        int order = 0;
        // Each menu item id is the channel's idChannel, so onMenuItemClick can resolve the choice
        // directly with channels.getID.
        for (int j=0, size = activity.install.channels.size(),
             minId = activity.install.channels.getMinId();
             j<size; j++)
        {
            ChannelData channel = activity.install.channels.valueAtIndex(j);
            String nome = channel.getNome();
            if (nome == null || Math.abs(channel.idChannel) == minId)
                nome = activity.getString(R.string.Notificacao_padrao);
            menu.add(groupID, channel.idChannel, order, nome);
        }
        // 9998 and 9999 are reserved item ids, told apart from real channels only by their value.
        menu.add(groupID, 9998, order,
                activity.getString(R.string.Categoria_escolhida_automaticamente));
        menu.add(groupID, 9999, order,
                activity.getString(R.string.Adicionar_categoria_de_notificacao));
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // The menu is dismissed and dropped before anything else, so a stale reference is not
        // kept.
        if (this.popupMenu != null)
        {
            this.popupMenu.dismiss();
            this.popupMenu = null;
        }

        ConfigEventoActivity activity = (ConfigEventoActivity)weakActivity.get();

        Config config = null;
        if (activity != null)
            config = activity.memoryStorage.getConfig();

        // Without an activity or a loaded config, no choice is applied and false is returned.
        if (activity==null || config==null)
            return false;

        int id = item.getItemId();

        if (id == 9999)
        {
            activity.log.write("Usuario deseja criar channel, abrindo tela Adicionar Channel");

            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, ConfigChannelActivity.class);

            intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);

            // The result goes to ConfigEventoActivity.onActivityResult, which assigns the new
            // channel and synchronizes there. Nothing is changed here yet.
            activity.startActivityForResult(intent, EVENTO_CHANNEL_REQUEST_CODE);

            return true;
        }

        ChannelData channel = null;
        // 9998 leaves channel null, which stores the automatic choice. An id that getID does not
        // find ends the same way.
        if (id != 9998)
            channel = activity.install.channels.getID(id);

        String nomeChannel = "auto";

        if (channel != null)
            nomeChannel = channel.getNome();

        activity.log.write("Usuario alterou EventoChannel para %s, iniciando sincronizacao", nomeChannel == null ? "Padrao" : nomeChannel);

        if (activity.evento != null)
            activity.evento.setChannel(channel);

        // The bloco is refreshed right away so its text shows the new channel before the
        // synchronization.
        activity.blocosAdapter.refreshBloco(this);

        activity.iniciarSincronizacao(config, false);

        return true;
    }

}
