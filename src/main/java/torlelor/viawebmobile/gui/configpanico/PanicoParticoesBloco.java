/*
 * Shows which partitions are enabled for the panic event, read as a bit mask from the
 * installation's Diversos, and lets the user change them on a separate selection screen. onClick
 * sends the current mask to SelectParticoesActivity under PANICO_PARTICOES_REQUEST_CODE, and the
 * owning activity handles the reply. refreshBloco rebuilds the text from the stored mask.
 */
package torlelor.viawebmobile.gui.configpanico;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ParticaoData;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.configparticao.SelectParticoesActivity;

// Particoes habilitadas para o pânico:
// Exibe a lista das particoes selecionadas, pode alterar
class PanicoParticoesBloco extends NomeAjudaBloco
{
	public static final String ID="PanicoParticoesBloco";

	/**
	 * ConfigPanicoActivity.onActivityResult matches this code to recognise the selection screen's
	 * reply.
	 */
	static final int PANICO_PARTICOES_REQUEST_CODE=7267;

	PanicoParticoesBloco(ConfigPanicoActivity activity)
	{
		super(activity,30,activity.getString(R.string.Particoes_para_disparo));
		refreshBloco();
	}

	@Override
	protected String getID() { return ID; }

	@Override
	public void onClick(View view)
	{
		ConfigPanicoActivity activity=(ConfigPanicoActivity) weakActivity.get();
		if (activity==null) return;

		activity.log.write("Bloco de PanicoParticoes clicado, abrindo tela Selecionar Particoes");
		Intent intent=new Intent(activity.getApplicationContext(), SelectParticoesActivity.class);
		intent.putExtra("BaseInstallActivity.Instalacao",activity.install.user);

		Integer particoesSel=(activity.install.diversos!=null)?activity.install.diversos.getPanicoParticoes():null;
		// An unset value is sent as 0, the same default the result handler compares against.
		intent.putExtra("SelectParticoesActivity.ParticoesSel",particoesSel!=null?particoesSel:0);

		activity.startActivityForResult(intent,PANICO_PARTICOES_REQUEST_CODE);
	}

	@Override
	public boolean refreshBloco()
	{
		ConfigPanicoActivity activity=(ConfigPanicoActivity) weakActivity.get();
		if (activity==null) return false;
		boolean mudou=false;

		StringBuilder panicoParticoesStr=new StringBuilder();
		Integer panicoParticoes=activity.install.diversos != null ? activity.install.diversos.getPanicoParticoes() : null;
		// Null and 0 both lead to the no-partition text.
		if ((panicoParticoes!=null) && (panicoParticoes!=0))
		{
			for (int indPar=0;indPar<8;indPar++)
			{
				// Bit indPar stands for partition indPar+1. For a mask of 5 (bits 0 and 2) the
				// text lists partitions 1 and 3 by name, or "P1, P3" when they have no names. Bits
				// above the eighth are not shown.
				int opPar=1<<indPar;
				if ((panicoParticoes&opPar)!=0)
				{
					if (panicoParticoesStr.length()!=0) panicoParticoesStr.append(", ");
					ParticaoData particaoData=activity.install.particoes.getID(indPar+1);
					String particaoNome=particaoData!=null?particaoData.getNome():null;
					if (particaoNome!=null)
						panicoParticoesStr.append(particaoNome);
					else
					{
						panicoParticoesStr.append("P");
						panicoParticoesStr.append(indPar+1);
					}
				}
			}
		}
		else panicoParticoesStr.append(activity.getString(R.string.Nenhuma_particao_selecionada));

		String texto=panicoParticoesStr.toString();
		// Returns true only when the text differs from what is shown.
		if (!texto.equals(ajuda1))
		{
			ajuda1=texto;
			mudou=true;
		}
		return mudou;
	}
}
