package torlelor.viawebmobile.gui.confignotif;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseAppActivity;

/**
 * Lists the sounds and hands the chosen one back to the caller under the extra
 * "SomNotifActivity.Som", the same key it reads in onCreate.
 */
public abstract class BaseSomNotifActivity extends BaseAppActivity
{
	/** Som selecionado na tela, nunca nulo apos o onCreate */
	String somSelecionado;

	/** Toca o som clicado; existe apenas enquanto a tela esta visivel */
	SomPlayer somPlayer;

	@Override
	protected int getLayoutId()
	{
		return R.layout.som_notif_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstState)
	{
		// pegamos o intent que iniciou essa activity
		Intent i = super.getIntent();

		// se veio da estoragem, pegamos o ultimo desse storage (prioridade para o ultimo selecionado!)
		this.somSelecionado = null;
		if (savedInstState != null)
			this.somSelecionado = savedInstState.getString("SomNotifActivity.Som", null);

		// se nao achou o som no storage, tentamos pegar do intent que iniciou a activity...
		if (this.somSelecionado == null && i != null)
			this.somSelecionado = i.getStringExtra("SomNotifActivity.Som");

		// se ainda nao achou nada, o som do app
		if (this.somSelecionado == null)
			this.somSelecionado = "viaweb";

		// entao agora podemos completar a construcao chamando o onCreate da superclasse
		super.onCreate(savedInstState);
		super.setTitle(R.string.Som_da_notificacao);

		log.write("Tela de SomNotif carregada, som %s!", this.somSelecionado);
	}

	@Override
	protected void onLoadedConfig(Config config)
	{
		super.onLoadedConfig(config);

		// cria blocos da tela de sons e completa o layout
		log.write("Cria os blocos da tela de sons");
		refreshBlocos();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		somPlayer = new SomPlayer();
	}

	@Override
	protected void onStop()
	{
		// nenhum som continua tocando depois que a tela sai
		somPlayer.parar();
		somPlayer = null;
		super.onStop();
	}

	/** Sons gratuitos ficam antes da posicao 100; os da subclasse vem depois */
	void refreshBlocos()
	{
		log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
		blocosAdapter.iniciarRevisaoBlocos();

		refreshSomBloco("default", 1);
		refreshSomBloco("not_sound", 2);
		refreshSomBloco("viaweb", 3);
		refreshSomBloco("air_horn", 4);
		refreshSomBloco("car_alarm", 5);
		refreshSomBloco("computer_magic", 6);
		refreshSomBloco("cop_car_siren", 7);
		refreshSomBloco("radio_interruption", 8);
		refreshSomBloco("strange_noise", 9);
		refreshSomBloco("ting", 10);
		refreshSomBloco("woop_woop", 11);
		refreshSomBloco("zen_temple_bell", 12);
		refreshAppBlocos();

		int[] valores = blocosAdapter.finalizarRevisaoBlocos();
		log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", valores[0], valores[1], valores[2], valores[3]);
	}

	abstract void refreshAppBlocos();

	void refreshSomBloco(String som, int posicao)
	{
		SomSelectBloco bloco = (SomSelectBloco)blocosAdapter.procurarBloco(SomSelectBloco.getID(som));
		if (bloco != null)
			blocosAdapter.refreshBloco(bloco);
		else
			blocosAdapter.adicionarBloco(new SomSelectBloco(this, posicao, som));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// clicou o home? retornamos o som selecionado
		if (item.getItemId() == android.R.id.home)
			returnSomSelecionado();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// setResult must run before super finishes the activity.
		returnSomSelecionado();
		super.onBackPressed();
	}

	private void returnSomSelecionado()
	{
		log.write("Retornando para tela anterior, som selecionado %s", somSelecionado);

		Intent i = new Intent();
		i.putExtra("SomNotifActivity.Som", somSelecionado);
		super.setResult(RESULT_OK, i);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// gravamos o som selecionado
		outState.putString("SomNotifActivity.Som", somSelecionado);
		super.onSaveInstanceState(outState);
	}
}
