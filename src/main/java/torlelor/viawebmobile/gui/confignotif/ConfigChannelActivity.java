/*
 * Screen for editing one notification channel. refreshAppBlocos shows the name block, the event,
 * restore and partition filter blocks, and the on/off block, looking each up by ID in
 * blocosAdapter and adding it only when it is missing. The partition block opens a selection
 * screen, and its answer comes back through onActivityResult. That method stores the new mask on
 * the channel, creating the channel on the first real change, and then starts a sync. When the
 * user leaves by back or home, the channel's id is handed back to the caller as the result.
 */
package torlelor.viawebmobile.gui.confignotif;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;

public class ConfigChannelActivity extends BaseChannelActivity {

    @Override
    void refreshAppBlocos(Config config) {
        // Only non-default channels get a name block.
        if (!isDefault) refreshNomeBloco();
        super.refreshFiltroEventosBloco(true);
        super.refreshFiltroRestaurosBloco(true);
        refreshParticoesBloco();
        refreshNotifOnOffBloco();
    }

	private void refreshNomeBloco() {
        ChannelNomeBloco b = (ChannelNomeBloco) blocosAdapter.procurarBloco("ChannelNomeBloco");
        if (b != null) blocosAdapter.refreshBloco(b);
        else blocosAdapter.adicionarBloco(new ChannelNomeBloco(this));
	}

    private void refreshParticoesBloco() {
        FiltroParticoesBloco b = (FiltroParticoesBloco) blocosAdapter.procurarBloco(FiltroParticoesBloco.ID);
        if (b != null) blocosAdapter.refreshBloco(b);
        else blocosAdapter.adicionarBloco(new FiltroParticoesBloco(this));
    }

    private void refreshNotifOnOffBloco() {
        NotifOnOffBloco b = (NotifOnOffBloco) blocosAdapter.procurarBloco("NotifOnOffBloco");
        if (b != null) blocosAdapter.refreshBloco(b);
        else blocosAdapter.adicionarBloco(new NotifOnOffBloco(this));
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The result is set before super handles home, so it is already in place when the screen
		// closes.
		if (id == android.R.id.home) returnChannelSelecionado();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
        // setResult has to run before super.onBackPressed finishes the activity, or the caller
        // would not receive the channel id.
        returnChannelSelecionado();
		super.onBackPressed();
	}

    private void returnChannelSelecionado()
	{
        // With no channel no result is set, so the caller gets Android's default RESULT_CANCELED.
        if (channel == null) log.write("Retornando para tela anterior, nenhum channel cadastrado");
		else {
            String s = channel.getNome(); if (s == null) s = "Padrao";
			log.write("Retornando para tela anterior, channel cadastrado %s", s);
			Intent intent = new Intent();
			intent.putExtra("ConfigChannelActivity.Channel", channel.idChannel);
			setResult(Activity.RESULT_OK, intent);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean iniciarSync = false;
        if ((requestCode == FiltroParticoesBloco.CHANNEL_FILTRO_PARTICOES_REQUEST_CODE) && resultCode == Activity.RESULT_OK)
        {
            // Both masks are normalized so that null or 0 means all partitions (0xff). For
            // example, a stored null and a returned 0 both become 0xff, compare equal, and no sync
            // starts.
            Integer p1 = null; if (channel != null) p1 = channel.getParticoesFiltro(); if (p1 == null) p1 = 0xff;
            // 0 (nenhuma selecao) equivale a todas as particoes
            int p2 = data.getIntExtra("SelectParticoesActivity.ParticoesSel", 0); if (p2 == 0) p2 = 0xff;
            if (p1 != p2) {
                log.write("Usuario alterou FiltroParticao para %d, iniciando sincronizacao", p2);
                iniciarSync = true;
                // The channel is created only on the first real change, and a non-default one gets
                // the Sem_nome placeholder name.
                if (channel == null) {
                    channel = install.channels.criarNovo();
                    if (!isDefault) channel.setNome(super.getString(R.string.Sem_nome));
                }
                channel.setParticoesFiltro(p2);
            }
        }

        if (iniciarSync)
        {
            Config config = memoryStorage.getConfig();
            // Without a config the new mask stays on the channel, but no sync is started.
            if (config == null) {
                log.write("Trocou valores do Channel, mas ERRO config retornado pelo memoryStorage is null!!");
                return;
            }
            super.iniciarSincronizacao(config, false);
        }
    }
}
