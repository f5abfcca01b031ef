/*
 * Dashboard panic button block driven by a hold-style control instead of a plain click. Holding
 * the button reads the panic event code, user and partitions from the installation's diversos
 * settings. It then queues the event on commandControl, starts execution and records a silent
 * panic in memoryStorage. refreshBloco later stops the spinner once commandControl has finished
 * processing. An invalid event code raises AppException, which is shown to the user as an alert
 * dialog.
 */
package torlelor.viawebmobile.gui.alarme;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.DiversosData;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.ControlePGMBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class BasePanicoBloco extends ControlePGMBloco implements ControlePGMBloco.PGMButtonCallback
{
  /**
   * Must equal the "PanicoBloco" key that BaseAlarmeActivity.refreshPanicoBloco searches for, or a
   * fresh block would be added on every refresh.
   */
  public static final String ID = "PanicoBloco";

  BasePanicoBloco(BaseInstallActivity activity)
  {
    super(activity, 40, activity.getString(R.string.Panico));
    this.icone = R.drawable.ic_bloco_panico;
    // HOLD means the event fires only after the button is held, which is why the label below asks
    // the user to hold it.
    super.controlePGM = PGMData.TipoControle.HOLD;

    super.holdRailBackground = R.drawable.panic_railbutton;
    super.holdButtonBackground = R.drawable.panic_button;

    super.nomeLigarPGM = activity.getString(R.string.Segure_para_enviar);
    super.aguarde = null;

    this.refreshBloco();
  }

  @Override
  protected String getID()
  {
    return ID;
  }

  @Override
  public void onClick(View v)
  {
    //nao faz nada aqui, eh um CustomUI implementado pelo ControlePGMBloco
  }

  @Override
  public boolean refreshBloco()
  {
    // Returns true only when the spinner state actually changed, so the adapter redraws the block
    // only then.
    boolean refresh = false;
    BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();

    //quando o CommandControl termina de processar vamos parar o spin e remover o aguarde
    if (activity != null && activity.commandControl != null && spinGirando && !activity.commandControl.estaProcessando())
    {
      spinGirando = false;
      aguarde = null;
      refresh = true;
    }

    return refresh;
  }

  @Override
  public void onPGMButtonClick(boolean isOn)
  {
    BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();

    //dashboard alarme panico entra nesse callback
    DiversosData diversos = null;
    if (activity != null) diversos = activity.install.diversos;

    String eventoPanico = null;
    if (diversos != null) eventoPanico = diversos.getPanicoEvento();

    // If the activity, the diversos settings, the event code or commandControl is missing, the
    // hold is ignored with no log or alert.
    if (activity != null && diversos != null && eventoPanico != null && activity.commandControl != null)
    {
      Integer panicoUser = diversos.getPanicoUsuario();
      // A missing user or partition value is sent as 0 rather than aborting the event.
      if (panicoUser == null) panicoUser = 0;

      Integer panicoParticoes = diversos.getPanicoParticoes();
      if (panicoParticoes == null) panicoParticoes = 0;

      activity.log.write("Botao de Panico acionado! Enviando evento %s %d %d", eventoPanico, panicoUser, panicoParticoes);

      // Order matters: the event is queued before iniciarExecucao flushes the queue, and the
      // silent panic is recorded last, so an AppException from enviarEvento skips both later
      // steps.
      try
      {
        //enviar o evento de panico
        activity.commandControl.enviarEvento(eventoPanico, panicoUser, panicoParticoes);

        //mandar o CommandControl enviar qualquer comando na fila
        activity.commandControl.iniciarExecucao(activity, activity);

        //registrar o evento de panico silencioso
        activity.memoryStorage.addPanicoSilencioso(activity.install.user, eventoPanico);
      }
      catch (AppException ex)
      {
        // Reached when enviarEvento rejects the configured event code; nothing has been sent or
        // recorded at this point.
        activity.log.write("ERRO: botao de Panico acionado, mas evento eh invalido!");
        AlertaDialog alert = new AlertaDialog().setMensagem(R.string.Codigo_de_evento_invalido);
        alert.show(activity.getSupportFragmentManager(), "PanicoBloco.eventoAlerta");
      }
    }
  }

}//of class BasePanicoBloco extends ControlePGMBloco implements PGMButtonCallback
