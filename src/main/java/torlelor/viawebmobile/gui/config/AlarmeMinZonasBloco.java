package torlelor.viawebmobile.gui.config;

import android.text.InputType;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

//Exibe a quantidade minima de zonas do alarme, e permite altera-la
class AlarmeMinZonasBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback
  {
  public static final String ID = "AlarmeMinZonasBloco";
  private AlertaDialog alertaDialog;

  AlarmeMinZonasBloco(BaseConfigAlarmeActivity localActivity)
    {
    //Chama o construtor da superclasse
    super(localActivity, 420, localActivity.getString(R.string.Quantidade_minima_de_zonas));

    // The explicit zone count in diversos wins. When diversos is missing or holds no count, the
    // install's minimum is shown instead.
    Integer zonas = localActivity.install.diversos != null ? localActivity.install.diversos.getQtdeZonas() : null;
    ajuda1 = zonas != null ? zonas.toString() : String.valueOf(localActivity.install.getQtdeMinZonas());

    // Reattaches the callback to a dialog restored by the FragmentManager under the same tag used
    // in show().
    alertaDialog = (AlertaDialog) localActivity.getSupportFragmentManager().findFragmentByTag("AlarmeMinZonasBloco.minZonasAlerta");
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
    Integer newValor = localActivity.install.diversos != null ? localActivity.install.diversos.getQtdeZonas() : null;
    if(newValor == null)
      newValor = localActivity.install.getQtdeMinZonas();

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
    localActivity.log.write("Bloco de AlarmeMinZonas clicado, abrindo dialog para digitar qtde minima de zonas");

    //Cria o alerta sob demanda
    if(alertaDialog == null)
      {
      alertaDialog = new AlertaDialog();
      alertaDialog.setMensagem(R.string.Quantidade_minima_de_zonas)
                  .setBotaoOK(R.string.OK)
                  .setBotaoCancel(R.string.Cancelar);
      // Four characters are enough for 256; the range is still checked on confirm.
      alertaDialog.configureEditText(InputType.TYPE_CLASS_NUMBER)
                  .setMaxLength(4);  //Qtde de zonas varia de 1 a 256
      }

    //Complementa o alert antes de mostra-lo
    Integer zonasAtual = localActivity.install.diversos != null ? localActivity.install.diversos.getQtdeZonas() : null;
    if(zonasAtual == null)
      zonasAtual = localActivity.install.getQtdeMinZonas();

    alertaDialog.setEditTextText(zonasAtual.toString())
                .setCallback(this)
                .show(localActivity.getSupportFragmentManager(), "AlarmeMinZonasBloco.minZonasAlerta");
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
      // An empty field clears the explicit count, so the block shows the install's minimum again.
      if(newString.equals(""))
        newValor = null;
      else
        {
        newValor = Integer.parseInt(newString);
        // The accepted range is 1 to 256. "0" or "300" is logged and the stored value kept, the
        // same as non-numeric text.
        if((newValor < 1) || (newValor > 256))
          throw new NumberFormatException();
        }
      }
    catch(NumberFormatException e)
      {
      localActivity.log.write("Usuario alterou qtdeZonas para %s, mas nao eh numero valido! Fique com o que tem", newString);
      return;
      }

    //Verifica o valor atual armazenado para nao fazer nada se nao mudou nada
    Integer actualQtdeZonas = localActivity.install.diversos != null ? localActivity.install.diversos.getQtdeZonas() : null;
    // Compared with the stored count in diversos, not with the shown fallback. Confirming the
    // prefilled minimum when no count is stored writes it as an explicit count and starts a sync.
    if(      (newValor == null  && actualQtdeZonas == null)
          || (newValor != null && newValor.equals(actualQtdeZonas)) )
      return;

    //Seta a nova qtde de zonas na instalacao, refresca o bloco e manda sincronizar
    localActivity.log.write("Usuario alterou qtdeZonas para %s, iniciando sincronizacao", newString);
    // obterCriarDiversos() is used because diversos may still be null here.
    localActivity.install.obterCriarDiversos().setQtdeZonas(newValor);
    localActivity.blocosAdapter.refreshBloco(this);

    // A missing config leaves the new count stored but starts no sync.
    Config config = localActivity.memoryStorage.getConfig();
    if(config != null)
      localActivity.iniciarSincronizacao(config, false);
    else
      localActivity.log.write("Trocou qtdeZonas, mas ERRO config retornado pelo memoryStorage is null!!");
    }


  @Override
  protected String getID()
    {
    return ID;
    }
  }
