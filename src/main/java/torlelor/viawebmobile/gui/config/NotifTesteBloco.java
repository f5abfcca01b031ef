package torlelor.viawebmobile.gui.config;

import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.EnviarNotificacaoTeste;
import torlelor.viawebmobile.util.ICancelavel;

/**
 * Oferece um botao para receber uma notificacao de teste do servidor.
 */
class NotifTesteBloco extends NomeAjudaBloco implements EnviarNotificacaoTeste.EnviarNotificacaoCallbacks, Runnable, ICancelavel {
	public static final String ID = "NotifTesteBloco";

	/**
	 * Seconds left in the countdown; 0 means no countdown and no help text.
	 */
	private int tempoRestante;
	private Handler timerHandler;
	private EnviarNotificacaoTeste enviarNotificacaoTeste;


	
	NotifTesteBloco(BaseInstallActivity activity) {
		super(activity, 820, activity.getString(R.string.Receber_notificacao_de_teste));
		// A null ajuda1 with tempoRestante 0 means refreshBloco has nothing to change.
		ajuda1 = null; 
		tempoRestante = 0;
	}



	/**
	 * A tela esta solicitando ao bloco dados atualizados para preencher, if needed
	 * @return boolean true se dados modificados, false se pode deixar como esta 
	 */
	@Override
	public boolean refreshBloco() {
		BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
		if (activity == null) {
			//A activity pode ja ter sido destruida
			return false;
		}

		boolean needRefresh = false; 
		// Refreshes while counting, and once more at zero to clear the text; after that it returns
		// false.
		if (tempoRestante != 0 || ajuda1 != null) {
			needRefresh = true;
			if (tempoRestante > 0) {
				Resources res = activity.getResources();
				ajuda1 = res.getQuantityString(R.plurals.A_notificacao_sera_enviada_em_X_segundos, tempoRestante, tempoRestante);
			} else {
				ajuda1 = null;
			}
		}

		return needRefresh;  
	}



	/**
	 * Inicia um procedimento de solicitar uma notificacao de teste ao servidor
	 */
	@Override
	public void onClick(View view) {
		BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
		if (activity == null) {
			//A activity pode ja ter sido destruida
			return;
		}
		activity.log.write("Bloco de NotifTeste clicado, abrindo solicitacao ao servidor");
		Config config = activity.memoryStorage.getConfig();
		if (config == null) {
			activity.log.write("Iria abrir notifTeste, mas ERRO config retornado pelo memoryStorage is null!");
			return;
		}
		
		//Contagem regressiva de 10 segundos
		tempoRestante = 10;
		// Shows "10 seconds" right away, before the server answers.
		activity.blocosAdapter.refreshBloco(this);
		
		//Permite que a activity cancele a contagem
		activity.registrarCancelavel(this);
		
		// Reused on later clicks, so each click sends through the same instance.
		if (enviarNotificacaoTeste == null) {
			enviarNotificacaoTeste = new EnviarNotificacaoTeste(activity.log, activity.getBaseContext());
		}
		enviarNotificacaoTeste.enviarNotificacaoTeste(activity.install, config, activity, this);
	}
	
	
	
	/**
	 * Erro na solicitacao, deve ser mostrado ao usuario.
	 */
	@Override
	public void onEnviarNotificacaoError(AppException ex) {
		BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
		if (activity == null) {
			return;
		}
		new AlertaDialog()
		.setTitulo(R.string.Erro_de_comunicacao_com_o_servidor)
		.setMensagem(ex.getLocalizedMessage(activity))
		.show(activity.getSupportFragmentManager(), "NotifTesteBloco.notifAlerta");
		
		//Cancela contagem regressiva
		tempoRestante = 0;
		activity.blocosAdapter.refreshBloco(this);
	}
	
	
	
	/**
	 * Iniciando aqui a fazer uma contagem regressiva
	 */
	@Override
	public void onEnviarNotificacaoSuccess() {
		BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
		if (activity == null) {
			return;
		}
		activity.log.write("Iniciando contagem regressiva para notificacao chegar");
		if (timerHandler == null) {
			// new Handler() binds to the looper of the calling thread, so later ticks run on that
			// thread.
			timerHandler = new Handler();
		}
		timerHandler.removeCallbacks(this);
		// The first tick runs at once. Example: 10 becomes 9 here, then one tick every 1000 ms
		// until 0, about 9 seconds later.
		run();
	}



	/**
	 * Faz uma contagem regressiva em quantos segundos faltam para chegar a notificação de teste
	 */
	@Override
	public void run() {
		if (tempoRestante > 0) {
			tempoRestante--; 
		}

		BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
		if (activity == null) {
			// If the activity is gone, the tick ends without rescheduling, so the countdown stops.
			return;
		}
		activity.blocosAdapter.refreshBloco(this);
		activity.log.write("Faltam %d segundos", tempoRestante);

		if (timerHandler != null) {
			if (tempoRestante > 0) {
				timerHandler.postDelayed(this, 1000);
			} else {
				timerHandler.removeCallbacks(this);
			}
		}
	}
	
	
	
	/**
	 * Cancela a contagem regressiva em andamento e descarta o handler
	 */
	@Override
	public void cancelar() {
		// The text is not refreshed here; the next refreshBloco clears it because tempoRestante is
		// 0.
		tempoRestante = 0;
		if (timerHandler != null) {
			timerHandler.removeCallbacks(this);
			// Dropping the handler stops run from posting again; a later success callback creates
			// a new one.
			timerHandler = null;
		}
	}



	@Override
	protected String getID() {
		return ID;
	}




}
