/*
 * Shows and edits the settings of one evento, chosen by its code from the Intent or from the saved
 * state, as a screen of blocos for its code, its description and its notification channel. Blocos
 * update through the adapter's revision cycle: start, refresh or add each one, then finish. A
 * channel picked in the channel bloco, or created in ConfigChannelActivity and returned through
 * onActivityResult, is written into the evento and followed by a synchronization. If the code is
 * not found in install.eventos, the screen finishes itself and sets cancelarActivity.
 */
package torlelor.viawebmobile.gui.configevento;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ChannelData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.EventoData;
import torlelor.viawebmobile.gui.BaseInstallActivity;

public class ConfigEventoActivity extends BaseInstallActivity
{
    /**
     * Always kept as the evento's code, including while evento is still null, so the lookup and
     * onSaveInstanceState have a key.
     */
    String codEvento;   // indicado pela activity anterior pelo Intent, ou pelo estado salvo
    /**
     * Bound by verificarAlarmeConfig to the matching entry of install.eventos; the blocos and
     * onActivityResult read and change it in place.
     */
    EventoData evento;

    @Override
    protected int getLayoutId()
    { return R.layout.config_evento_activity; }

    @Override
    protected int getMenuId()
    { return R.menu.menu_refresh; }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The saved state wins over the Intent, so after recreation the screen reopens on the same
        // evento even if the code changed while it was open.
        String eventoString = null;
        Intent intent = super.getIntent();

        if (savedInstanceState!=null)
            eventoString = savedInstanceState.getString("ConfigEventoActivity.Evento", null);

        codEvento = eventoString;

        //Evento indicado pela intent, caso nao venha do estado salvo
        if (codEvento==null)
            if (intent!=null)
                codEvento = intent.getStringExtra("ConfigEventoActivity.Evento");

        // codEvento is resolved before super.onCreate, so overrides that read it, such as
        // verificarAlarmeConfig, already see it if the base class calls them during creation.
        super.onCreate(savedInstanceState);

        if (cancelarActivity)
            return;

        log.write("Tela de ConfigEvento %s carregada!", userInstall);
    }

    @Override
    protected boolean verificarAlarmeConfig(Config config)
    {
        // Stops early when the base check fails or there is no config, and returns its result
        // unchanged.
        boolean ok = super.verificarAlarmeConfig(config);
        if ( !ok || config == null)
            return ok;

        // The evento's current code is taken over, so a later config is searched by that code and
        // not by the one first passed in.
        if (evento!=null)
            codEvento = evento.getCodEvento();

        boolean eventoOK = false;

        // Linear search by code, so a config with new EventoData objects rebinds this.evento on
        // each check. For example, codEvento "1A3F" selects the entry whose getCodEvento() is
        // "1A3F".
        for (int i=0, size=install.eventos.size(); i<size; i++)
        {
            EventoData evento = install.eventos.valueAtIndex(i);
            if (codEvento.equals(evento.getCodEvento()))
            {
                this.evento = evento;
                eventoOK = true;
                break;
            }
        }

        // The evento has gone from the config, for example after it was deleted. Finishing and
        // setting cancelarActivity stops onCreate and the caller from going on with a screen that
        // has nothing to show.
        if (!eventoOK)
        {
            log.write("ERRO: tela aberta, mas evento nao existe no config! Fechando tudo");
            super.finish();
            cancelarActivity = true;
            return false;
        }

        String title = super.getString(R.string.Evento_codigo_X, codEvento);
        super.setTitle(title);

        return ok;
    }

    @Override
    protected void refreshBlocos(Config config)
    {
        if (install == null)
            return;

        // Every bloco on this screen is fixed, so each refresh either updates the existing bloco
        // or adds it once.
        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        blocosAdapter.iniciarRevisaoBlocos();

        //Adicionar/refresh blocos "constantes" do layout, que sempre aparecem nessa Activity
        this.refreshCodigoBloco();
        this.refreshDescricaoBloco();
        this.refreshChannelBloco();

        // The four counts are logged as total, new, modified and removed, in that order.
        int[] revisionResult = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)",
                revisionResult[0], revisionResult[1], revisionResult[2], revisionResult[3]);
    }

    private void refreshCodigoBloco()
    {
        // The lookup uses a literal id. It has to equal the id EventoCodigoBloco reports, or a new
        // bloco would be added on every refresh.
        EventoCodigoBloco existingBloco = (EventoCodigoBloco)blocosAdapter.procurarBloco("EventoCodigoBloco");

        if (existingBloco != null)
        {
            blocosAdapter.refreshBloco(existingBloco);
            return;
        }

        EventoCodigoBloco bloco = new EventoCodigoBloco(this);
        blocosAdapter.adicionarBloco(bloco);
    }

    private void refreshDescricaoBloco()
    {
        EventoDescBloco existingBloco = (EventoDescBloco) blocosAdapter.procurarBloco("EventoDescBloco");

        if (existingBloco != null)
        {
            blocosAdapter.refreshBloco(existingBloco);
            return;
        }

        EventoDescBloco bloco = new EventoDescBloco(this);
        blocosAdapter.adicionarBloco(bloco);
    }

    private void refreshChannelBloco()
    {
        EventoChannelBloco existingBloco;

        existingBloco =  (EventoChannelBloco)blocosAdapter.procurarBloco(EventoChannelBloco.ID);

        if (existingBloco != null)
        {
            blocosAdapter.refreshBloco(existingBloco);
            return;
        }

        EventoChannelBloco bloco = new EventoChannelBloco(this);
        blocosAdapter.adicionarBloco(bloco);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.item_refresh:
                // Refresh does nothing when memoryStorage has no config loaded, but the item still
                // counts as handled.
                Config config = memoryStorage.getConfig();
                if (config!=null)
                    super.iniciarSincronizacao(config, true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        boolean precisaSincronizar = false;
        // Only answers the channel creation started by EventoChannelBloco, and only when it was
        // confirmed.
        if (requestCode == EventoChannelBloco.EVENTO_CHANNEL_REQUEST_CODE
                && resultCode == RESULT_OK)
        {
            ChannelData channelOriginal = null;

            if (this.evento != null)
                channelOriginal = this.evento.getChannel();

            // An extra of 0, or a missing one, means no channel, so channelNovo stays null, which
            // is the same as the automatic choice.
            int idChannel = data.getIntExtra("ConfigChannelActivity.Channel", 0);

            ChannelData channelNovo = null;
            if (idChannel != 0)
                channelNovo = install.channels.getID(idChannel);

            // No change when both channels are empty, or when the original already has the
            // returned id. For example, original id 5 and returned 5 skips, while 5 and 7 stores
            // the new channel and synchronizes.
            if ((channelOriginal == null && channelNovo == null)
                    || (channelOriginal != null && channelOriginal.idChannel == idChannel))
            {
                // Nada mudou
            }
            else
            {
                precisaSincronizar = true;
                String nomeChannel = "auto";
                if (channelNovo != null)
                    nomeChannel = channelNovo.getNome();

                // "auto" is logged for the automatic choice, and "Padrao" for a channel with no
                // name.
                log.write("Usuario alterou EventoChannel para %s, iniciando sincronizacao", nomeChannel == null ? "Padrao" : nomeChannel);

                if (this.evento != null)
                    this.evento.setChannel(channelNovo);
            }
        }

        if (precisaSincronizar)
        {
            // Synchronization runs after the whole result is handled and only when something
            // changed. A missing config is logged, and the in-memory change is kept.
            Config config = memoryStorage.getConfig();
            if (config!=null)
                super.iniciarSincronizacao(config, false);
            else
                log.write("Trocou valores do Evento, mas ERRO config retornado pelo memoryStorage is null!!");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the evento's live code when it is resolved, or else the pending codEvento, under
        // the same key onCreate reads.
        savedInstanceState.putString("ConfigEventoActivity.Evento",
                (this.evento != null ? this.evento.getCodEvento() : this.codEvento));
        super.onSaveInstanceState(savedInstanceState);
    }
}
