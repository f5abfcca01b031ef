package torlelor.viawebmobile.gui.config;

import android.text.InputType;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

//Exibe a porta externa de acesso ao alarme, e permite altera-la
class AlarmePortaBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback
  {
  public static final String ID = "AlarmePortaBloco";
  private AlertaDialog alertaDialog;

  AlarmePortaBloco(ConfigAlarmeActivity localActivity)
    {
    //Chama o construtor da superclasse
    super(localActivity, 120, localActivity.getString(R.string.Porta_para_acesso_internet));

    //Obtem a porta atual e converte para string
    Integer actualPorta = localActivity.install.getPortaExt();
    // 1733 is shown when no external port is stored; refreshBloco(), onClick and onAlertaClick use
    // the same default.
    ajuda1 = actualPorta != null ? actualPorta.toString() : "1733";

    //Obtem a referencia para o alerta se ja foi aberto no passado
    alertaDialog = (AlertaDialog) localActivity.getSupportFragmentManager().findFragmentByTag("AlarmePortaBloco.portaAlerta");
    if(alertaDialog != null)
      {
      //Se o alerta estava aberto anteriormente, seta o listener novamente
      alertaDialog.setCallback(this);
      }
    }


  @Override
  public boolean refreshBloco()
    {
    //Obtem a ref para a activity
    ConfigAlarmeActivity localActivity = (ConfigAlarmeActivity) weakActivity.get();
    if(localActivity == null)
      return false;

    //Atualiza a ajuda principal com a nova porta
    boolean refreshed = false;
    Integer novaPorta = localActivity.install.getPortaExt();
    if(novaPorta == null)
      novaPorta = 1733;

    if(! novaPorta.toString().equals(ajuda1) )
      {
      ajuda1 = novaPorta.toString();
      refreshed = true;
      }

    return refreshed;
    }


  @Override
  public void onClick(View view)
    {
    //Obtem a ref para a activity
    ConfigAlarmeActivity localActivity = (ConfigAlarmeActivity) weakActivity.get();
    if(localActivity == null)
      return;
    localActivity.log.write("Bloco de AlarmePorta clicado, abrindo dialog para digitar novo endereco");

    //Cria o alerta sob demanda
    if(alertaDialog == null)
      {
      alertaDialog = new AlertaDialog();
      alertaDialog.setMensagem(R.string.Numero_da_porta_IPv4)
                  .setBotaoOK(R.string.OK)
                  .setBotaoCancel(R.string.Cancelar);
      // Five digits cover 65535, but values up to 99999 can still be typed, so the range is
      // checked on confirm.
      alertaDialog.configureEditText(InputType.TYPE_CLASS_NUMBER)
                  .setMaxLength(5);  //Porta fica de 0 ate 65535!
      }

    //Complementa o dialog antes de mostra-lo
    Integer porta = localActivity.install.getPortaExt();
    if(porta == null)
      porta = 1733;

    alertaDialog.setEditTextText(porta.toString())
                .setCallback(this)
                .show(localActivity.getSupportFragmentManager(), "AlarmePortaBloco.portaAlerta");
    }


  @Override
  public void onAlertaClick(boolean confirmado)
    {
    if(! confirmado)
      return;
    if(alertaDialog == null)
      return;

    //Verifica a nova porta inserida
    String newPorta = alertaDialog.editTextText;
    if(newPorta == null)
      return;

    //Obtem a ref para a activity
    ConfigAlarmeActivity localActivity = (ConfigAlarmeActivity) weakActivity.get();
    if(localActivity == null)
      return;

    //Converte a string para int, usa o padrao 1733 se a string for vazia
    int newValor;
    try
      {
      // An empty field becomes 1733, not null, so once a port is stored it can't be set back to
      // unset from this dialog.
      if(newPorta.equals(""))
        newValor = 1733;
      else
        {
        newValor = Integer.parseInt(newPorta);
        // Accepts 0 to 65535; anything else is logged and the stored port kept.
        if((newValor < 0) || (newValor > 65535))
          throw new NumberFormatException();
        }
      }
    catch(NumberFormatException e)
      {
      localActivity.log.write("Usuario alterou porta para %s, mas nao eh numero valido! Fique com o que tem", newPorta);
      return;
      }

    //Verifica a porta atual para nao fazer nada se nao mudou nada
    Integer actualPorta = localActivity.install.getPortaExt();
    // No stored port counts as 1733. Example: nothing stored, user confirms "1733" or an empty
    // field: no change, no sync. Stored 8080, user enters "8080": also no change.
    if(      (newValor == 1733 && actualPorta == null)
          || (actualPorta != null && actualPorta.equals(newValor)) )
      return;

    //Seta a nova porta na instalacao, refresca o bloco e manda sincronizar
    localActivity.log.write("Usuario alterou porta para %s, iniciando sincronizacao", newPorta);
    localActivity.install.setPortaExt(newValor);
    // The port is stored before the refresh so refreshBloco() shows the new one.
    localActivity.blocosAdapter.refreshBloco(this);

    // A missing config leaves the new port stored but starts no sync.
    Config config = localActivity.memoryStorage.getConfig();
    if(config != null)
      localActivity.iniciarSincronizacao(config, false);
    else
      localActivity.log.write("Trocou porta alarme, mas ERRO config retornado pelo memoryStorage is null!!");
    }


  @Override
  protected String getID()
    {
    return ID;
    }
  }
