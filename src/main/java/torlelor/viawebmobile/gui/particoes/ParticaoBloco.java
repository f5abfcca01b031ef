/*
 * A list block for one partition, with a checkbox that sets or clears its bit in the activity's
 * particoesSel mask. refreshBloco builds the label from the stored name (or "Partition N") plus a
 * status word. It picks a colour and starts a red blink when a pending arm or disarm in
 * particoesTentandoArmar disagrees with the reported status. run carries the blink on a 500 ms
 * Handler and is stopped by cancelar. With CONFIG_APP permission the block can be renamed through
 * a text dialog, which triggers a config sync, or hidden.
 */
package torlelor.viawebmobile.gui.particoes;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ParticaoData;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.bloco.CheckboxAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.util.ICancelavel;
import torlelor.viawebmobile.viaweb.ParticaoStatus;

class ParticaoBloco
extends CheckboxAjudaBloco
implements Runnable,
           ICancelavel,
           AlertaDialog.AlertaCallback
{
	private int numParticao;
	/**
	 * -1 means no failure alert, 0 means the alert is suppressed or finished, and a positive value
	 * counts the blink steps left.
	 */
	private int piscaFalha;
	private Handler timerHandler;
	private AlertaDialog alertaDialog;

	//---------------------------------------------------------------------------------------------
	ParticaoBloco(ParticoesActivity activity, int particao)
	{
		super(activity, particao, "");
		super.mostrarCheckbox = true;
		super.checked = false;
		this.numParticao = particao;
		// Starting at 0 during a pending attempt keeps refreshBloco from starting a blink.
		// Blinking can start only after a matching status or a missing status resets the value to
		// -1.
		this.piscaFalha = activity.particoesTentandoArmar != null ? 0 : -1;
		activity.registrarCancelavel(this);

		this.refreshBloco();

		// A dialog restored by the fragment manager under this tag gets its callback reattached to
		// this block.
		AlertaDialog dialog = (AlertaDialog)activity.getSupportFragmentManager().findFragmentByTag("ParticaoBloco.nomeAlerta");
		alertaDialog = dialog;
		if (dialog != null)
			alertaDialog.setCallback(this);
	}

	//---------------------------------------------------------------------------------------------
	protected
	String getID()
	{
		return getID(numParticao);
	}

	//---------------------------------------------------------------------------------------------
	public static
	String getID(int particao)
	{
		return "ParticaoBloco" + particao;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public
	boolean refreshBloco()
	{
		ParticoesActivity activity = (ParticoesActivity)weakActivity.get();
		if (activity == null)
			return false;

		String ajuda = activity.getString(R.string.Particao_X, numParticao);
		ParticaoData particoh = activity.install.particoes.getID(numParticao);
		String nome = particoh != null ? particoh.getNome() : null;
		Boolean armando = null;
		boolean chkSwitch;
		Integer cor = null;
		if (nome == null)
			nome = ajuda;
		// Partitions are numbered from 1. Partition 1 maps to 0x1 and partition 3 to 0x4.
		int particoesBits = (1 << (numParticao - 1));

		// Se esta particao esta sendo armada/desarmada, armando indica se e para armar (bit 0x800 indica desarmar)
		if (activity.particoesTentandoArmar != null && (activity.particoesTentandoArmar & particoesBits) != 0)
		{
			// If bit 0x800 is clear, the attempt is to arm; if set, it is to disarm.
			armando = (activity.particoesTentandoArmar & 0x800) == 0 ? true : false;
		}

		ParticaoStatus status = activity.install.particoesStatus != null ? activity.install.particoesStatus.get(numParticao) : null;
		if (status != null)
		{
			// Status word: Disparado if triggered. If armed, Nao_desarmou when a disarm was
			// attempted, otherwise Armado. If disarmed, Nao_armou when an arm was attempted,
			// otherwise Desarmado.
			nome = nome + " - " + activity.getString(status.disparada ? R.string.Disparado : (status.armada ? (armando != null && !armando) ? R.string.Nao_desarmou : R.string.Armado : ((armando != null && armando) ? R.string.Nao_armou : R.string.Desarmado)));
			if (armando != null && (armando.booleanValue() != status.armada || status.disparada))
			{
				// The attempt failed if the target differs from status.armada or the partition is
				// triggered. A blink of 6 steps is scheduled only from -1.
				if (piscaFalha == -1)
				{
					piscaFalha = 6;
					if (timerHandler == null)
						timerHandler = new Handler();
					timerHandler.postDelayed(this, 500);
				}
			}
			else
				piscaFalha = -1;

			if (!status.disparada)
			{
				// At 6 the blink has just begun, so the colour starts red. While the blink runs,
				// the current colour is kept so run controls it. Otherwise a disarmed partition is
				// green and an armed one uses the default colour (null).
				if (piscaFalha == 6)
					cor = Color.argb(255, 216, 0, 0);
				else if (piscaFalha > 0)
					cor = nomeColor;
				else
					cor = !status.armada ? Color.argb(255, 0, 0x99, 0) : null; // Desarmada em VERDE para ajudar o usuario
			}
			else
				cor = Color.argb(255, 216, 0, 0);
		}
		else
		{
			piscaFalha = -1;
		}

		chkSwitch = activity.particoesSel != null && (activity.particoesSel & particoesBits) != 0 ? true : false;
		// True if the checkbox, name, help text or colour differ from the last refresh, including
		// a change between null and a colour. The adapter uses this to redraw.
		boolean dataSetChanged =  super.checked != chkSwitch ||
		                          !this.nome.equals(nome)    ||
		                          !ajuda.equals(ajuda1)      ||
		                          (cor == null && nomeColor != null) ||
		                          (cor != null && !cor.equals(nomeColor));

		this.nome = nome;
		nomeColor = cor;
		ajuda1 = ajuda;
		super.checked = chkSwitch;
		return dataSetChanged;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public
	void run()
	{
		// Piscar a particao em VERMELHO para alertar o usuario da falha
		if (piscaFalha > 0)
		{
			// Starting at 6, even steps are faint and odd steps full red, so the colour alternates
			// with the red set in refreshBloco.
			if ((piscaFalha % 2) != 0)
				super.refreshNomeColor(Color.argb(255, 216, 0, 0));
			else
				super.refreshNomeColor(Color.argb(50, 216, 0, 0));
		}
		else
		{
			ParticoesActivity activity = (ParticoesActivity)weakActivity.get();
			// At 0 the steady status colour returns: green when disarmed and not triggered, red
			// when triggered, and black otherwise or without a status.
			ParticaoStatus particao = activity != null && activity.install.particoesStatus != null ? activity.install.particoesStatus.get(numParticao) : null;

			super.refreshNomeColor(particao != null ? (!particao.armada && !particao.disparada) ?
			                        Color.argb(255, 0, 0x99, 0) : // Desarmada em VERDE para ajudar o usuario
			                        particao.disparada ? Color.argb(255, 216, 0, 0) : Color.BLACK : Color.BLACK);
		}

		if (piscaFalha > 0)
		{
			if (timerHandler == null)
				timerHandler = new Handler();
			timerHandler.postDelayed(this, 500);
			--piscaFalha;
		}
		else
		{
			if (timerHandler != null)
			{
				timerHandler.removeCallbacks(this);
				timerHandler = null;
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	public
	void cancelar()
	{
		if (timerHandler != null)
			timerHandler.removeCallbacks(this);
		timerHandler = null;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public
	void onClick(View view)
	{
		ParticoesActivity activity = (ParticoesActivity)weakActivity.get();
		if (activity == null)
			return;

		activity.log.write("Bloco de Particao-%d clicado, switch %s", numParticao, checked ? "ligado" : "desligado");
		int particoesBit = (1 << (numParticao - 1));
		if (activity.particoesSel == null)
			activity.particoesSel = 0;
		// The checked value is copied into this partition's bit. A null mask counts as 0.
		if (checked)
			activity.particoesSel = activity.particoesSel | particoesBit;
		else
			activity.particoesSel = activity.particoesSel & ~particoesBit;

		activity.habilitarDesabilitarBotoes();
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public
	boolean canEdit()
	{
		ParticoesActivity activity = (ParticoesActivity)weakActivity.get();
		return (activity != null && activity.install != null && activity.install.getPermissao(TipoPermissao.CONFIG_APP));
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public
	void onEdit()
	{
		ParticoesActivity activity = (ParticoesActivity)weakActivity.get();
		if (activity == null || activity.install.getPermissao(TipoPermissao.CONFIG_APP) == false)
			return;

		activity.log.write("Bloco de Particao-%d clicado para editar, abrindo dialog para digitar novo nome", numParticao);

		// One dialog is reused for later edits. Its text and callback are reset on each show.
		if (alertaDialog == null)
		{
			alertaDialog = new AlertaDialog();
			alertaDialog.setMensagem(activity.getString(R.string.Nome_da_particao_X, numParticao))
			            .setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar);
		}
		
		ParticaoData particoh = activity.install.particoes.getID(numParticao);
		String        nome    = particoh != null ? particoh.getNome() : null;
		alertaDialog.setEditTextText(nome)
		            .setMaxLength(18)
		            .setCallback(this)
		            .show(activity.getSupportFragmentManager(), "ParticaoBloco.nomeAlerta");
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public
	void onAlertaClick(boolean ok)
	{
		if (ok == true && alertaDialog != null && alertaDialog.editTextText != null)
		{
			ParticoesActivity activity = (ParticoesActivity)weakActivity.get();
			if (activity == null)
				return;

			// An empty text clears the name (null), so the block falls back to "Partition N".
			String nomeNovo        = alertaDialog.editTextText.equals("")        ? null : alertaDialog.editTextText;
			ParticaoData particoh = activity.install.particoes.getID(numParticao);
			String           nomeAntigo  = particoh != null ? particoh.getNome() : null;
			// Nothing is saved or synced if the name did not change, including when both names are
			// null.
			if (nomeNovo == null && nomeAntigo == null ||
			    nomeNovo != null && nomeNovo.equals(nomeAntigo))
				return;

			activity.log.write("Usuario renomeou particao %d para %s, iniciando sincronizacao", numParticao, nomeNovo != null ? nomeNovo : "");
			// The partition entry is created if it did not exist, so a first rename can be stored.
			particoh = activity.install.particoes.obterCriar(numParticao);
			particoh.setNome(nomeNovo);
			activity.blocosAdapter.refreshBloco(this);

			// Sincronizar a configuracao com o novo nome
			Config config = activity.memoryStorage.getConfig();
			if (config != null)
				activity.iniciarSincronizacao(config, false);
			else
				activity.log.write("Trocou nome particao, mas ERRO config retornado pelo memoryStorage is null!!");
		}
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public
	boolean canDelete()
	{
		ParticoesActivity activity = (ParticoesActivity)weakActivity.get();
		return (activity != null && activity.install != null && activity.install.getPermissao(TipoPermissao.CONFIG_APP));
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public
	boolean onDelete()
	{
		ParticoesActivity activity = (ParticoesActivity)weakActivity.get();
		if (activity == null || activity.install.getPermissao(TipoPermissao.CONFIG_APP) == false)
			return false;

		activity.log.write("Bloco de Particao-%d clicado para ocultar, marcando e salvando", numParticao);
		// Returns true once the activity has removed the partition.
		activity.removerParticao(numParticao);

		return true;
	}
}
