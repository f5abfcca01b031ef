package torlelor.viawebmobile.gui.config;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

/**
 * Shows the alarm name and lets the user rename it; editing needs the CONFIG_APP permission.
 */
class AlarmeNomeBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback
  {
  public static final String ID = "AlarmeNomeBloco";
  private AlertaDialog alertaDialog;

  AlarmeNomeBloco(BaseConfigAlarmeActivity localActivity)
    {
    //Chama o construtor da superclasse
    super(localActivity, 10, localActivity.getString(R.string.Nome_do_alarme_X, localActivity.install.user));
    ajuda1 = localActivity.install.getNomeAlarme();
    // enabled follows CONFIG_APP, and refreshBloco() updates it when the permission changes.
    enabled = localActivity.install.getPermissao(TipoPermissao.CONFIG_APP);

    alertaDialog = (AlertaDialog) localActivity.getSupportFragmentManager().findFragmentByTag("AlarmeNomeBloco.nomeAlerta");
    if(alertaDialog != null)
      alertaDialog.setCallback(this);
    }


  @Override
  public boolean refreshBloco()
    {
    //Obtem a ref para a activity
    boolean refreshed = false;
    BaseConfigAlarmeActivity localActivity = (BaseConfigAlarmeActivity) weakActivity.get();
    if(localActivity == null)
      return false;

    //Atualiza a ajuda principal com o novo nome do alarme
    String novoNome = localActivity.install.getNomeAlarme();
    if(! novoNome.equals(ajuda1))
      {
      ajuda1 = novoNome;
      refreshed = true;
      }

    //Se mudou a permissao de config, atualiza tambem
    if(enabled != localActivity.install.getPermissao(TipoPermissao.CONFIG_APP))
      {
      enabled = localActivity.install.getPermissao(TipoPermissao.CONFIG_APP);
      refreshed = true;
      }

    return refreshed;
    }


  @Override
  public void onClick(View view)
    {
    //Obtem a ref para a activity
    boolean permissao;
    BaseConfigAlarmeActivity localActivity = (BaseConfigAlarmeActivity) weakActivity.get();
    if(localActivity == null)
      return;

    // The permission is read again at click time, so a click after the permission was revoked
    // opens nothing.
    permissao = localActivity.install.getPermissao(TipoPermissao.CONFIG_APP);
    if(! permissao)
      return;
    localActivity.log.write("Bloco de AlarmeNome clicado, abrindo dialog para digitar novo nome");

    //Cria o alerta sob demanda
    if(alertaDialog == null)
      {
      alertaDialog = new AlertaDialog();
      alertaDialog.setMensagem(localActivity.getString(R.string.Nome_do_alarme_X, localActivity.install.user) )
                  .setBotaoOK(R.string.OK)
                  .setBotaoCancel(R.string.Cancelar);
      }

    //Complementa o dialog antes de mostra-lo
    String nomeAlarme = localActivity.install.getNomeAlarme();
    // Prefilled with the current name each time; input is limited with setMaxLength(45).
    alertaDialog.setEditTextText(nomeAlarme)
                .setMaxLength(45)
                .setCallback(this)
                .show(localActivity.getSupportFragmentManager(), "AlarmeNomeBloco.nomeAlerta");
    }


  @Override
  public void onAlertaClick(boolean confirmado)
    {
    if(! confirmado)
      return;
    if(alertaDialog == null)
      return;

    //Verifica o novo nome inserido
    String newName = alertaDialog.editTextText;
    if(newName == null)
      return;

    //Obtem a ref para a activity
    BaseConfigAlarmeActivity localActivity = (BaseConfigAlarmeActivity) weakActivity.get();
    if(localActivity == null)
      return;

    //Converte a string vazia para null
    if(newName.equals(""))
      newName = null;

    //Verifica o nome novo para nao fazer nada se nao mudou nada
    String actualName = localActivity.install.diversos != null ? localActivity.install.diversos.getNome() : null;
    // Compared with the name stored in diversos, not with getNomeAlarme() used to fill the field.
    // When diversos holds no name, confirming the prefilled text stores it and syncs.
    if(      (newName == null   && actualName == null)
          || (newName != null && newName.equals(actualName)) )
      return;

    //Seta o novo nome na instalacao, refresca o bloco e manda sincronizar
    localActivity.log.write("Usuario renomeou para %s, iniciando sincronizacao", (newName != null ? newName : ""));
    // An empty field stores null, clearing the name in diversos; obterCriarDiversos() covers
    // diversos still being null.
    localActivity.install.obterCriarDiversos().setNome(newName);
    localActivity.blocosAdapter.refreshBloco(this);

    // Without a config the new name stays stored but no sync starts.
    Config config = localActivity.memoryStorage.getConfig();
    if(config != null)
      localActivity.iniciarSincronizacao(config, false);
    else
      localActivity.log.write("Trocou nome alarme, mas ERRO config retornado pelo memoryStorage is null!!");
    }


  @Override
  protected String getID()
    {
    return ID;
    }
  }
