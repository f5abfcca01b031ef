/*
 * Block that shows which partitions the channel's notifications are filtered to and opens
 * SelectParticoesActivity to change them. The answer comes back to
 * ConfigChannelActivity.onActivityResult under CHANNEL_FILTRO_PARTICOES_REQUEST_CODE. The filter
 * is an 8-bit mask in which bit i stands for partition i+1. Without the Plus license only the
 * Plus-only notice is shown, and the partition list is not built.
 */
package torlelor.viawebmobile.gui.confignotif;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ParticaoData;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.configparticao.SelectParticoesActivity;

class FiltroParticoesBloco extends NomeAjudaBloco
{
	static final int CHANNEL_FILTRO_PARTICOES_REQUEST_CODE = 2372;
	public static final String ID = "FiltroParticoesBloco";

	FiltroParticoesBloco(ConfigChannelActivity activity) {

        super(activity, 60, activity.getString(R.string.Filtro_de_particoes));
        refreshBloco();
	}	

	@Override
	public boolean refreshBloco() {

        ConfigChannelActivity activity = (ConfigChannelActivity) weakActivity.get();
        if (activity == null) return false;

        boolean refreshTela = false;

        // When the notice disagrees with the license it is corrected and ajuda1 is cleared. The
        // list is then rebuilt below, or stays empty while the install is unlicensed.
        boolean b1 = ajuda2 != null, b2 = activity.install.temLicencaPlus();
        if (b1 == b2) {
            refreshTela = true;
            ajuda1 = null;
            ajuda2 = b2 ? null : activity.getString(R.string.Exclusivo_para_assinantes_Plus);
        }

        if (b2)
        {
            StringBuilder sb = new StringBuilder();
            Integer p = null;
            // A missing channel or mask counts as all partitions (0xff).
            if (activity.channel != null) p = activity.channel.getParticoesFiltro(); if  (p == null) p = 0xff;
            for (int i=0; i<8; i++) {
                if ((p & (1 << i)) != 0) {
                    if (sb.length() != 0) sb.append(", ");

                    int nParticao = i + 1;
                    String nomeParticao = null;
                    // Each selected partition is shown by its stored name, or by P plus its number
                    // when it has no name. For example, mask 0x05 with no names gives "P1, P3".
                    ParticaoData pd = activity.install.particoes.getID(nParticao);
                    if (pd != null) nomeParticao = pd.getNome();
                    if (nomeParticao != null) sb.append(nomeParticao);
                    else {
                        sb.append('P');
                        sb.append(nParticao);
                    }
                }
            }
            // An empty list means no partition bit was set.
            String s = sb.toString(); if  (s.equals("")) s = activity.getString(R.string.Nenhuma_particao_selecionada);
            // refreshTela becomes true only when the text actually changed.
            if (!s.equals(ajuda1))
            {
                refreshTela = true;
                ajuda1 = s;
            }
        }
        return refreshTela;
	}

	@Override
	public void onClick(View v) {

        ConfigChannelActivity activity = (ConfigChannelActivity) weakActivity.get();
        if (activity == null) return;

		activity.log.write("Bloco de FiltroParticoes clicado, abrindo tela Selecionar Particoes");
		Intent intent = new Intent(activity.getApplicationContext(), SelectParticoesActivity.class);
		intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
		Integer p = null;
		if (activity.channel != null) p = activity.channel.getParticoesFiltro();
		intent.putExtra("SelectParticoesActivity.ParticoesSel", p != null ? p : Integer.valueOf(0xff));
        activity.startActivityForResult(intent, CHANNEL_FILTRO_PARTICOES_REQUEST_CODE);
	}

    @Override
    protected String getID()
    {
        return ID;
    }
}
