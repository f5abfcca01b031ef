/*
 * Builds a settings screen for the installation's panic event out of three blocks (event code,
 * panic user and enabled partitions), and starts a sync when a setting changes. refreshBlocos runs
 * the three per-block refreshes between the adapter's start and finish review calls, so each block
 * is refreshed in place or added if it is not yet there. The partition block opens the selection
 * screen with PANICO_PARTICOES_REQUEST_CODE. onActivityResult compares the returned mask with the
 * stored one before writing it and syncing. The refresh menu item starts a sync directly.
 */
package torlelor.viawebmobile.gui.configpanico;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseInstallActivity;

public class ConfigPanicoActivity extends BaseInstallActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Returns early when cancelarActivity is set, leaving the title unset and nothing logged.
		if (cancelarActivity) return;

		super.setTitle(getString(R.string.Evento_de_panico));
		log.write("Tela de ConfigPanico %s carregada!",userInstall);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.config_panico_activity;
	}

	@Override
	protected int getMenuId()
	{
		return R.menu.menu_refresh;
	}

	// Blocos desta activity: evento de panico, usuario do panico e particoes habilitadas para o panico
	@Override
	public void refreshBlocos(Config config)
	{
		log.write("Iniciando revisao dos %d blocos da tela",blocosAdapter.getItemCount());
		blocosAdapter.iniciarRevisaoBlocos();

		refreshEventoBloco();
		refreshUsuarioBloco();
		refreshParticoesBloco();

		// As the log line below reads it, index 0 holds the number of blocks reviewed and indexes
		// 1 to 3 the new, modified and removed counts.
		int[] refreshCounts=blocosAdapter.finalizarRevisaoBlocos();
		log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)",refreshCounts[0],refreshCounts[1],refreshCounts[2],refreshCounts[3]);
	}

	private void refreshEventoBloco()
	{
		// Looking the block up by its ID lets a repeated refresh reuse the existing instance
		// instead of adding a second copy; the other two blocks follow the same pattern.
		PanicoEventoBloco bloco=(PanicoEventoBloco) blocosAdapter.procurarBloco(PanicoEventoBloco.ID);
		if (bloco!=null)
			blocosAdapter.refreshBloco(bloco);
		else
			blocosAdapter.adicionarBloco(new PanicoEventoBloco(this));
	}

	private void refreshUsuarioBloco()
	{
		PanicoUsuarioBloco bloco=(PanicoUsuarioBloco) blocosAdapter.procurarBloco(PanicoUsuarioBloco.ID);
		if (bloco!=null)
			blocosAdapter.refreshBloco(bloco);
		else
			blocosAdapter.adicionarBloco(new PanicoUsuarioBloco(this));
	}

	private void refreshParticoesBloco()
	{
		PanicoParticoesBloco bloco=(PanicoParticoesBloco) blocosAdapter.procurarBloco(PanicoParticoesBloco.ID);
		if (bloco!=null)
			blocosAdapter.refreshBloco(bloco);
		else
			blocosAdapter.adicionarBloco(new PanicoParticoesBloco(this));
	}

	// Clicou botao refresh: dispara uma sincronizacao
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id=item.getItemId();
		if (id==R.id.item_refresh)
		{
			Config config=memoryStorage.getConfig();
			if (config!=null)
				super.iniciarSincronizacao(config,true);
			// The item counts as handled even when no Config is in memory, in which case no sync
			// starts.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);

		// Retorno das particoes habilitadas para o panico?
		boolean abortarSincronizacao=false;
		if ((requestCode==PanicoParticoesBloco.PANICO_PARTICOES_REQUEST_CODE) && (resultCode==RESULT_OK))
		{
			// A missing extra reads as 0, and a missing Diversos or unset value on the stored side
			// also counts as 0, so picking no partitions when none were set writes nothing.
			int novoValor=data.getIntExtra("SelectParticoesActivity.ParticoesSel",0);
			int panicoParticoes=((install.diversos!=null) && (install.diversos.getPanicoParticoes()!=null))?install.diversos.getPanicoParticoes():0;

			if (panicoParticoes!=novoValor)
			{
				log.write("Usuario alterou PanicoParticoes para %d, iniciando sincronizacao",novoValor);
				// diversos may be null here, as the check above allows, so the write goes through
				// obterCriarDiversos rather than the field.
				install.obterCriarDiversos().setPanicoParticoes(novoValor);
				abortarSincronizacao=true;
			}
		}

		// A sync starts only after a changed mask was stored; cancelled or unchanged results end
		// here.
		if (abortarSincronizacao)
		{
			Config config=memoryStorage.getConfig();
			if (config!=null)
				super.iniciarSincronizacao(config,false);
			else log.write("Trocou valores do Panico, mas ERRO config retornado pelo memoryStorage is null!!");
		}
	}
}
