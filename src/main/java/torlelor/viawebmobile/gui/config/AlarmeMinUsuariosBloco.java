package torlelor.viawebmobile.gui.config;

import android.text.InputType;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

//Exibe a quantidade minima de usuarios do alarme, e permite altera-la
class AlarmeMinUsuariosBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback
  {
  public static final String ID = "AlarmeMinUsuariosBloco";
  private AlertaDialog alertaDialog;

  AlarmeMinUsuariosBloco(BaseConfigAlarmeActivity localActivity)
    {
    //Chama o construtor da superclasse
    super(localActivity, 610, localActivity.getString(R.string.Quantidade_minima_de_usuarios));

    // The explicit count in diversos wins. When diversos is missing or holds no count, the
    // install's minimum is shown instead.
    Integer users = localActivity.install.diversos != null ? localActivity.install.diversos.getQtdeUsuarios() : null;
    ajuda1 = users != null ? users.toString() : String.valueOf(localActivity.install.getQtdeMinUsuarios());

    // Reattaches the callback to a dialog restored by the FragmentManager under the same tag used
    // in show().
    alertaDialog = (AlertaDialog) localActivity.getSupportFragmentManager().findFragmentByTag("AlarmeMinUsuariosBloco.minUsuariosAlerta");
    if(alertaDialog != null)
      alertaDialog.setCallback(this);
    }


  @Override
  public boolean refreshBloco()
    {
    //Obtem a ref para a activity
    BaseConfigAlarmeActivity localActivity = (BaseConfigAlarmeActivity) weakActivity.get();
    if(localActivity == null)
      return false;

    //Atualiza a ajuda principal com o newValor, converte para string
    boolean refreshed = false;
    Integer newValor = localActivity.install.diversos != null ? localActivity.install.diversos.getQtdeUsuarios() : null;
    if(newValor == null)
      newValor = localActivity.install.getQtdeMinUsuarios();

    if(! newValor.toString().equals(ajuda1) )
      {
      ajuda1 = newValor.toString();
      refreshed = true;
      }

    return refreshed;
    }


  @Override
  public void onClick(View view)
    {
    //Obtem a ref para a activity
    BaseConfigAlarmeActivity localActivity = (BaseConfigAlarmeActivity) weakActivity.get();
    if(localActivity == null)
      return;
    localActivity.log.write("Bloco de AlarmeMinUsuarios clicado, abrindo dialog para digitar qtde minima de usuarios");

    //Cria o alerta sob demanda
    if(alertaDialog == null)
      {
      alertaDialog = new AlertaDialog();
      alertaDialog.setMensagem(R.string.Quantidade_minima_de_usuarios)
                  .setBotaoOK(R.string.OK)
                  .setBotaoCancel(R.string.Cancelar);
      // Numeric input and setMaxLength(4); the value itself is still checked in onAlertaClick.
      alertaDialog.configureEditText(InputType.TYPE_CLASS_NUMBER)
                  .setMaxLength(4);
      }

    //Complementa o alert antes de mostra-lo
    Integer valorAtual = localActivity.install.diversos != null ? localActivity.install.diversos.getQtdeUsuarios() : null;
    if(valorAtual == null)
      valorAtual = localActivity.install.getQtdeMinUsuarios();

    alertaDialog.setEditTextText(valorAtual.toString())
                .setCallback(this)
                .show(localActivity.getSupportFragmentManager(), "AlarmeMinUsuariosBloco.minUsuariosAlerta");
    }


  @Override
  public void onAlertaClick(boolean confirmado)
    {
    if(! confirmado)
      return;
    if(alertaDialog == null)
      return;

    //Verifica o newValor inserido
    String newString = alertaDialog.editTextText;
    if(newString == null)
      return;

    //Obtem a ref para a activity
    BaseConfigAlarmeActivity localActivity = (BaseConfigAlarmeActivity) weakActivity.get();
    if(localActivity == null)
      return;

    //Converte para Integer, isso deve ser o newValor para trocar
    Integer newValor;
    try
      {
      // An empty field clears the explicit count, so the display falls back to the install's
      // minimum.
      if(newString.equals(""))
        newValor = null;
      else
        {
        newValor = Integer.parseInt(newString);
        // Zero and negatives take the same path as non-numeric text: logged, and the stored value
        // kept. Only the lower bound is checked.
        if(newValor < 1)
          throw new NumberFormatException();
        }
      }
    catch(NumberFormatException e)
      {
      localActivity.log.write("Usuario alterou qtdeUsuarios para %s, mas nao eh numero valido! Fique com o que tem", newString);
      return;
      }

    //Verifica o valor atual armazenado para nao fazer nada se nao mudou nada
    Integer actualQtdeUsuarios = localActivity.install.diversos != null ? localActivity.install.diversos.getQtdeUsuarios() : null;
    // Compared with the count in diversos, not with the shown fallback. Example: no count stored,
    // minimum 8, user confirms "8": 8 is stored as an explicit count and a sync starts.
    if(      (newValor == null  && actualQtdeUsuarios == null)
          || (newValor != null && newValor.equals(actualQtdeUsuarios)) )
      return;

    //Seta a nova qtde de usuarios na instalacao, refresca o bloco e manda sincronizar
    localActivity.log.write("Usuario alterou qtdeUsuarios para %s, iniciando sincronizacao", newString);
    // obterCriarDiversos() is used because diversos may still be null at this point.
    localActivity.install.obterCriarDiversos().setQtdeUsuarios(newValor);
    localActivity.blocosAdapter.refreshBloco(this);

    // If the config is missing, the new count stays stored but no sync is started.
    Config config = localActivity.memoryStorage.getConfig();
    if(config != null)
      localActivity.iniciarSincronizacao(config, false);
    else
      localActivity.log.write("Trocou qtdeUsuarios, mas ERRO config retornado pelo memoryStorage is null!!");
    }


  @Override
  protected String getID()
    {
    return ID;
    }
  }
