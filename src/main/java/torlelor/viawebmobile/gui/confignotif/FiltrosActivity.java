package torlelor.viawebmobile.gui.confignotif;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseAppActivity;

/**
 * Lists filter options 1 to 8 and hands the chosen filter back to the caller under the extra
 * "FiltrosActivity.Filtro", the same key it reads in onCreate.
 */
public class FiltrosActivity extends BaseAppActivity
{
	/**
	 * After onCreate this is never -1. Saved state wins over the launching intent, and 255 is the
	 * last fallback. Because -1 means "absent", a stored -1 is treated as missing.
	 */
	int filtroSelecionado;
	/**
	 * Bitmask of the filters the company allows. Bit value 2^(n-1) enables block n, so 5 (binary
	 * 101) shows blocks 1 and 3. The default 255 shows all eight.
	 */
	int filtroEmpresa;
	boolean isFiltroEventos = false;

	@Override
	protected int getLayoutId()
	{
		return R.layout.filtros_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstState)
	{
		// pegamos o intent que iniciou essa activity
		Intent i = super.getIntent();

		// tentamos pegar o filtro que estava selecionado
		this.filtroSelecionado = -1;

		// se veio da estoragem, pegamos o ultimo desse storage (prioridade para o ultimo selecionado!)
		if (savedInstState != null)
			this.filtroSelecionado = savedInstState.getInt("FiltrosActivity.Filtro", -1);

		// se nao achou o filtro no storage, tentamos pegar do intent que iniciou a activity...
		if (this.filtroSelecionado == -1)
		{
			if (i != null)
				this.filtroSelecionado = i.getIntExtra("FiltrosActivity.Filtro", -1);
		}

		// se ainda nao achou nada, selecionamos a opcao de todos os filtros (255)
		if (this.filtroSelecionado == -1)
			this.filtroSelecionado = 255;

		// ok, mas quais numeros de filtros podem estar ativos?
		this.filtroEmpresa = 255;
		if (i != null)
			this.filtroEmpresa = i.getIntExtra("FiltrosActivity.FiltroEmpresa", 255);

		// ok, estamos tratando filtros de restauros ou de eventos?
		this.isFiltroEventos = false;
		if (i != null)
			this.isFiltroEventos = i.getBooleanExtra("FiltrosActivity.IsFiltroEventos", false);

		// entao agora podemos completar a construcao chamando o onCreate da superclasse
		super.onCreate(savedInstState);

		// dependendo do filtro, trocamos o titulo da janela
		super.setTitle(this.isFiltroEventos ? R.string.Filtro_de_eventos : R.string.Filtro_de_restauros);

		// completada a criacao
		log.write("Tela de Filtro de %s carregada!", this.isFiltroEventos ? "Eventos" : "Restauros");
	}

	@Override
	protected void onLoadedConfig(Config config)
	{
		super.onLoadedConfig(config);

		// cria blocos da tela de menu e completa o layout
		log.write("Cria os blocos da tela de filtros");
		refreshBlocos();
	}

	/**
	 * Every block from 1 to 8 is visited between iniciar and finalizarRevisaoBlocos, so a block
	 * whose bit was cleared is removed instead of left on screen.
	 */
	private void refreshBlocos()
	{
		// desenha a listagem principal, comeca revisao de blocos
		log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
		blocosAdapter.iniciarRevisaoBlocos();

		// mostramos codigos X foo yy ou Xfooyy ?
		int txt = (isFiltroEventos ? R.string.Eventos_codigo_X : R.string.Restauros_codigo_X);
		String txt2 = (isFiltroEventos ? "E" : "R");

		// opcoes, presentes conforme o filtro da empresa
		refreshFiltroBloco(1, super.getString(R.string.Alarmes), txt, txt2, ((filtroEmpresa & 1) != 0));
		refreshFiltroBloco(2, super.getString(R.string.Supervisao), txt, txt2, ((filtroEmpresa & 2) != 0));
		refreshFiltroBloco(3, super.getString(R.string.Falhas), txt, txt2, ((filtroEmpresa & 4) != 0));
		// Block 4 reads Desarme for event filters and Arme for restore filters.
		refreshFiltroBloco(4, (isFiltroEventos ? super.getString(R.string.Desarme) : super.getString(R.string.Arme)), txt, txt2, ((filtroEmpresa & 8) != 0));
		refreshFiltroBloco(5, super.getString(R.string.Exclusao), txt, txt2, ((filtroEmpresa & 16) != 0));
		refreshFiltroBloco(6, super.getString(R.string.Testes), txt, txt2, ((filtroEmpresa & 32) != 0));
		// Blocks 7 and 8 have no name of their own, so their code text becomes the title.
		refreshFiltroBloco(7, null, txt, txt2, ((filtroEmpresa & 64) != 0));
		refreshFiltroBloco(8, null, txt, txt2, ((filtroEmpresa & 128) != 0));

		// finaliza revisao de blocos
		int[] valores = blocosAdapter.finalizarRevisaoBlocos();
		log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", valores[0], valores[1], valores[2], valores[3]);
	}

	/**
	 * numberStr is an int. With a title, the code text becomes the subtitle; without one, it is
	 * the title. For example, restore block 3 formats "R3xx" into Restauros_codigo_X.
	 */
	private void refreshFiltroBloco(final int numberStr, String title, int numberTitleID, String modoStr, boolean displayed)
	{
		// procuramos por um bloco que esteja atualmente com esse numero
		FiltroSelectBloco bloco = (FiltroSelectBloco)blocosAdapter.procurarBloco(FiltroSelectBloco.getID(numberStr));
		if (bloco == null)
		{
			// se nao achou e nao e pra mostrar, ok
			if (!displayed)
				return;

			// bloco novo, pega titulo se tivemos um escolhido
			String number = super.getString(numberTitleID, modoStr + numberStr + "xx");

			// cria bloco
			blocosAdapter.adicionarBloco(new FiltroSelectBloco(this, numberStr, (title != null ? title : number), (title == null ? null : number)));
		}
		else
		{
			// bloco existe, removemos ou atualizamos?
			if (!displayed)
				blocosAdapter.removerBloco(bloco);
			else
				blocosAdapter.refreshBloco(bloco);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// clicou o home?
		if (item.getItemId() == android.R.id.home)
		{
			// retornamos o filtro selecionado
			returnFiltroSelecionado();
		}

		// desenrola o evento para o super
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// retornamos o filtro selecionado
		returnFiltroSelecionado();

		// desenrola o evento para o super
		super.onBackPressed();
	}

	/**
	 * This only sets the result. It runs before super.onBackPressed and the home handling so the
	 * result is already set when the screen closes.
	 */
	private void returnFiltroSelecionado()
	{
		//debug
		log.write("Retornando para tela anterior, filtro selecionado %d", filtroSelecionado);

		// retornamos o filtro selecionado
		Intent i = new Intent();
		i.putExtra("FiltrosActivity.Filtro", filtroSelecionado);
		super.setResult(RESULT_OK, i);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// gravamos o filtro selecionado
		outState.putInt("FiltrosActivity.Filtro", filtroSelecionado);

		// desenrola o evento para o super
		super.onSaveInstanceState(outState);
	}
}
