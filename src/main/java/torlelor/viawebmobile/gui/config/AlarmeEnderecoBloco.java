package torlelor.viawebmobile.gui.config;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

//Exibe o endereco externo de acesso ao alarme, e permite altera-lo
class AlarmeEnderecoBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback
  {
  public static final String ID = "AlarmeEnderecoBloco";
  private AlertaDialog alertaDialog;

  AlarmeEnderecoBloco(ConfigAlarmeActivity localActivity)
    {
    //Chama o construtor da superclasse
    super(localActivity, 110, localActivity.getString(R.string.Endereco_para_acesso_internet));

    String endExt = localActivity.install.getEnderecoExt();
    // When no external address is stored, the block shows the "no address configured" text instead
    // of null.
    ajuda1 = endExt != null ? endExt : localActivity.getString(R.string.Nenhum_endereco_configurado);

    // Reattaches the callback to a dialog the FragmentManager restored after the activity was
    // recreated. The tag must match the one passed to show() in onClick.
    alertaDialog = (AlertaDialog) localActivity.getSupportFragmentManager().findFragmentByTag("AlarmeEnderecoBloco.enderecoAlerta");
    if(alertaDialog != null)
      alertaDialog.setCallback(this);
    }


  @Override
  public boolean refreshBloco()
    {
    //Obtem a ref para a activity
    ConfigAlarmeActivity localActivity = (ConfigAlarmeActivity) weakActivity.get();
    if(localActivity == null)
      return false;

    //Atualiza a ajuda principal com o novo endereco, converte para string
    boolean refreshed = false;
    String endExt = localActivity.install.getEnderecoExt();
    if(endExt == null)
      endExt = localActivity.getString(R.string.Nenhum_endereco_configurado);

    // Returns true only when the shown text actually changed.
    if(! endExt.equals(ajuda1) )
      {
      ajuda1 = endExt;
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
    localActivity.log.write("Bloco de AlarmeEndereco clicado, abrindo dialog para digitar novo endereco");

    //Cria o alerta sob demanda
    if(alertaDialog == null)
      {
      alertaDialog = new AlertaDialog();
      alertaDialog.setMensagem(R.string.Endereco_IP_ou_DNS)
                  .setBotaoOK(R.string.OK)
                  .setBotaoCancel(R.string.Cancelar);
      }

    //Complementa o dialog antes de mostra-lo
    String end = localActivity.install.getEnderecoExt();
    // The field is refilled from the stored address on every show, so text left from an earlier
    // cancelled edit is replaced.
    alertaDialog.setEditTextText(end)
                .setMaxLength(80)
                .setCallback(this)
                .show(localActivity.getSupportFragmentManager(), "AlarmeEnderecoBloco.enderecoAlerta");
    }


  @Override
  public void onAlertaClick(boolean confirmado)
    {
    if(! confirmado)
      return;
    if(alertaDialog == null)
      return;

    //Verifica o novo endereco inserido
    String newEndereco = alertaDialog.editTextText;
    if(newEndereco == null)
      return;

    //Obtem a ref para a activity
    ConfigAlarmeActivity localActivity = (ConfigAlarmeActivity) weakActivity.get();
    if(localActivity == null)
      return;

    //Converte a string vazia para null
    if(newEndereco.equals(""))
      newEndereco = null;

    //Verifica o endereco para nao fazer nada se nao mudou nada
    String actualEndereco = localActivity.install.getEnderecoExt();
    // Empty input was turned into null above, so clearing the field removes the address. Both
    // null, or the same text, means nothing changed and no sync is started.
    if(      (newEndereco == null   && actualEndereco == null)
          || (newEndereco != null && newEndereco.equals(actualEndereco)) )
      return;

    //Seta o novo endereco na instalacao, refresca o bloco e manda sincronizar
    localActivity.log.write("Usuario alterou endereco para %s, iniciando sincronizacao", (newEndereco != null ? newEndereco : ""));
    localActivity.install.setEnderecoExt(newEndereco);
    // The address is stored before the refresh so refreshBloco() reads the new one.
    localActivity.blocosAdapter.refreshBloco(this);

    // Without a config the new address stays stored but no sync is started; the failure is only
    // logged.
    Config config = localActivity.memoryStorage.getConfig();
    if(config != null)
      localActivity.iniciarSincronizacao(config, false);
    else
      localActivity.log.write("Trocou endereco alarme, mas ERRO config retornado pelo memoryStorage is null!!");
    }


  @Override
  protected String getID()
    {
    return ID;
    }
  }
