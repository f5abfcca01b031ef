/*
 * Home-screen block for one alarm installation, keyed by the installation user, which reads the
 * current InstalacaoData from the loaded config on every action rather than keeping it.
 * refreshBloco updates the name, the connection address and the spinner and reports whether any of
 * them changed. Renaming goes through a text dialog and then starts a sync. Deleting only marks
 * the installation to be deactivated. While the spinner turns, clicks are ignored.
 */
package torlelor.viawebmobile.gui.inicio;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ConfigSync;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.alarme.AlarmeActivity;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

/**
 * Classe base para criacao de blocos de alarmes para serem gerenciados pela tela Inicio
 * 
 */

abstract class BaseInstalacaoBloco extends SpinIconeBloco implements AlertaDialog.AlertaCallback {
  
  /**
   * Serves as the block ID and as the key into config.alarmes.
   */
  String installUser;
  
  private ConfigSync configSync;
  
  /**
   * Shared by onEdit and onAlertaClick; found under the tag used when showing it.
   */
  @Nullable private AlertaDialog alertaDialog;
  
  
  BaseInstalacaoBloco(@NonNull final BaseInicioActivity activity, @NonNull final InstalacaoData alarme, final ConfigSync configSync) {
    super(activity, 20, alarme.getNomeAlarme());

    this.icone = R.drawable.ic_bloco_alarme;
    this.installUser = alarme.user;
    this.configSync = configSync;
    this.ajuda1 = getEnderecoConexao(activity, alarme);
    // Turns only while a sync runs and this installation has a pending activation change.
    this.spinGirando = estaModificando(alarme);
    
    // Rebinds a dialog the fragment manager already holds under this tag, so its OK button still
    // reaches onAlertaClick.
    this.alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("BaseInstalacaoBloco.nomeAlerta");
    if(alertaDialog != null)
      alertaDialog.setCallback(this);
  }

  
  private boolean estaModificando(final InstalacaoData alarme) {
    return configSync.estaSincronizando() && alarme.getChangeAtivo() != null;
  }

  
  private String getEnderecoConexao(final BaseInicioActivity activity, final InstalacaoData alarme) {
    final String enderecoStr = alarme.getEnderecoStr(alarme.getTipoConexao(activity.reachability, activity.log));
    
    // Falls back to the no-connection text, so ajuda1 is never null and the equals check in
    // refreshBloco is safe.
    return (enderecoStr != null ? enderecoStr : activity.getString(R.string.Sem_conexao));
  }
  
  
  @Override
  protected String getID() {
    return installUser;
  }
  

  @Override
  public boolean refreshBloco() {
    final BaseInicioActivity activity = (BaseInicioActivity) weakActivity.get();
    final Config config = activity != null ? activity.memoryStorage.getConfig() : null;
    // When the activity, the config or the entry is gone, nothing is refreshed and false is
    // returned.
    final InstalacaoData alarme = (config != null ? config.alarmes.get(installUser) : null);
    
    if(alarme == null)
      return false;
    
    boolean houveMudanca = false;
    
    // possivel mudanca de nome da instalacao
    final String nome = alarme.getNomeAlarme();
    if(!this.nome.equals(nome)) {
      this.nome = nome;
      houveMudanca = true;
    }
    
    // possivel mudanca do endereco de conexao
    final String enderecoNovo = getEnderecoConexao(activity, alarme);
    if(!enderecoNovo.equals(ajuda1)) {
      this.ajuda1 = enderecoNovo;
      houveMudanca = true;
    }
    
    final boolean estaModificando = estaModificando(alarme);
    // Catches both starting and stopping, for example a sync that finishes makes estaModificando
    // false and the spinner stops.
    if(spinGirando != estaModificando) {
      spinGirando = estaModificando;
      houveMudanca = true;
    }
    
    return houveMudanca;
  }

  
  @Override
  public void onClick(@NonNull final View bloco) {
    final BaseInicioActivity activity = (BaseInicioActivity) weakActivity.get();
    if(activity == null)
      return;
    
    // Ignored while a change for this installation is still being synced.
    if(spinGirando) {
      activity.log.write("Bloco da instalacao %s clicado, mas ainda processando", installUser);
      return;
    }

    // abre a tela do alarme
    activity.log.write("Bloco da instalacao %s clicado, abrindo tela do alarme", installUser);
    final Intent activation = new Intent(activity.getApplicationContext(), AlarmeActivity.class);
    activation.putExtra("BaseInstallActivity.Instalacao", installUser);
    activity.startActivity(activation);
  }
  
  
  @Override
  public boolean canEdit() {
    final BaseInicioActivity activity = (BaseInicioActivity) weakActivity.get();
    final Config config = activity != null ? activity.memoryStorage.getConfig() : null;
    final InstalacaoData alarme = (config != null ? config.alarmes.get(installUser) : null);
    
    // Only installations with the CONFIG_APP permission can be renamed.
    return alarme != null && alarme.getPermissao(TipoPermissao.CONFIG_APP);
  }
  

  @Override
  public void onEdit() {
    final BaseInicioActivity activity = (BaseInicioActivity) weakActivity.get();
    final Config config = activity != null ? activity.memoryStorage.getConfig() : null;
    final InstalacaoData alarme = (config != null ? config.alarmes.get(installUser) : null);
    if(alarme == null || !alarme.getPermissao(TipoPermissao.CONFIG_APP))
      return;

    activity.log.write("Bloco da instalacao %s clicado para editar, abrindo dialog para digitar novo nome", installUser);
    
    // The message with installUser is set once, because one block always shows the same
    // installation.
    if(alertaDialog == null) {
      alertaDialog = new AlertaDialog();
      alertaDialog.setMensagem(activity.getString(R.string.Nome_do_alarme_X, installUser))
      .setBotaoOK(R.string.OK)
      .setBotaoCancel(R.string.Cancelar);
    }
    
    // The text is reset to the current name and the length capped at 45 on every show, so an
    // earlier edit is discarded.
    alertaDialog.setEditTextText(alarme.getNomeAlarme())
    .setMaxLength(45)
    .setCallback(this)
    .show(activity.getSupportFragmentManager(), "BaseInstalacaoBloco.nomeAlerta");
  }
  

  @Override
  public void onAlertaClick(final boolean clicouOK) {
    if(clicouOK && alertaDialog != null) {
      String novoNome = alertaDialog.editTextText;
      if(novoNome == null)
        return;
      
      final BaseInicioActivity activity = (BaseInicioActivity) weakActivity.get();
      final Config config = activity != null ? activity.memoryStorage.getConfig() : null;
      final InstalacaoData alarme = (config != null ? config.alarmes.get(installUser) : null);
      // Bails out if the installation disappeared while the dialog was open.
      if(alarme == null)
        return;

      // string vazia fica nulo
      if(novoNome.equals(""))
        novoNome = null;

      // compara com o nome da instalacao antes de iniciar a sincronizacao
      final String nomeAtual = ((alarme.diversos != null) ? alarme.diversos.getNome() : null);

      // nao mudou de nome
      if((novoNome == null && nomeAtual == null) 
          || (novoNome != null && novoNome.equals(nomeAtual)))
        return;
      
      // mudando o nome da instalacao
      activity.log.write("Usuario renomeou para %s, iniciando sincronizacao", (novoNome != null ? novoNome : ""));

      // contabilizando esta mudanca para mandar aplicar via sincronizador
      alarme.obterCriarDiversos().setNome(novoNome);        
      // Reached only after a real change: the new name, or null, is stored in the config first and
      // the sync sends it; on success every block is refreshed.
      if(activity.iniciarSincronizacao(config, false)) {
        // aproveita o refresh que pode vir da sincronizacao e troca o nome do bloco imediatamente
        activity.refreshBlocos(config);
      }
      else {
        // If no sync started, only this block is refreshed so it still shows the name stored in
        // the config.
        activity.blocosAdapter.refreshBloco(BaseInstalacaoBloco.this);
        activity.log.write("Trocou nome alarme, mas ERRO nao iniciou sincronizacao");
      }
      
    }
  }
  
  
  @Override
  public boolean canDelete() {
    // Every installation block can be selected for deactivation.
    return true;
  }
  

  
  @Override
  public boolean onDelete() {
    final BaseInicioActivity activity = (BaseInicioActivity) weakActivity.get();
    final Config config = activity != null ? activity.memoryStorage.getConfig() : null;
    final InstalacaoData alarme = (config != null ? config.alarmes.get(installUser) : null);
    if(alarme == null)
      return false;
    
    activity.log.write("Bloco da instalacao %s clicado para apagar, marcando para desativar", installUser);

    // contabilizando esta mudanca para mandar aplicar via sincronizador
    alarme.setChangeAtivo(InstalacaoAtivo.DESATIVAR);
    // Only the config is marked; the home screen's deactivate action starts the sync once
    // deleteSelected reports a count above zero.
    return true;
  }

}
