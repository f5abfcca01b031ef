package torlelor.viawebmobile.gui.addalarme;

import android.os.Handler;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ConfigSync;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

/**
 * Block for a deactivated installation in the add-alarm list. A tap marks it to be activated and a
 * delete marks it to be removed for good. Once the installation becomes active, the block removes
 * itself from the list through run().
 */
class InstalacaoDesativadaBloco extends SpinIconeBloco implements Runnable, AlertaDialog.AlertaCallback
{
    private ConfigSync configSync;
    private String installUser;
    private InstalacaoAtivo statusInstall;
    private boolean desativarClick;
    private String nomeAlarmeStr;
    private String adicionadoStr, adicionandoStr, removendoStr;
    private AlertaDialog alertaDialog;

    InstalacaoDesativadaBloco(BaseAddAlarmeActivity activity, InstalacaoData install, ConfigSync config)
    {
        super(activity, 10, install.getNomeAlarme());
        this.icone = R.drawable.ic_bloco_naoalarme;   //define icone do bloco
        this.installUser = install.user;
        if(install.diversos!=null && install.diversos.getNome()!=null)   //se configuracao possui nome do alarme definido
        {
            this.ajuda1 = install.user;    //define linha 1 do bloco, usada como um breve texto de ajuda
        }
        // Starts as DESATIVADO so refreshBloco only rewrites the name when the stored state
        // differs. For a plain deactivated installation, the name is left as is.
        this.statusInstall = InstalacaoAtivo.DESATIVADO;
        this.configSync = config;
        this.desativarClick = false;   //indica que o bloco ja foi agendado para sair da lista
        // Keeps the original alarm name, because refreshBloco overwrites nome with the progress
        // texts and its default case restores this value.
        this.nomeAlarmeStr = this.nome;
        this.adicionadoStr = activity.getString(R.string.Adicionado);
        this.adicionandoStr = activity.getString(R.string.Adicionando_X, nomeAlarmeStr);
        this.removendoStr = activity.getString(R.string.Removendo_X, nomeAlarmeStr);
        this.spinGirando = false;    //deixa de girar o spin

        // Must run after the strings above are set, since it assigns them to nome.
        refreshBloco();   //define nome e spin conforme estado atual da instalacao

        // When the screen is recreated, the fragment manager restores the confirmation dialog but
        // not its callback, so it is reattached here. The tag must match the one used in onDelete.
        this.alertaDialog = (AlertaDialog)activity.getSupportFragmentManager().findFragmentByTag("InstalacaoDesativadaBloco.excluirAlerta");
        if(alertaDialog!=null)
        {
            alertaDialog.setCallback(this);    //listener do alerta de confirmacao de exclusao
        }
    }

    @Override
    protected String getID()
    {
        return installUser;
    }

    @Override
    public boolean refreshBloco()    //atualizar nome exibido do bloco
    {
        boolean changed = false;
        BaseAddAlarmeActivity activity = (BaseAddAlarmeActivity)this.weakActivity.get();
        Config config = (activity!=null)? activity.memoryStorage.getConfig(): null;
        InstalacaoData install = (config!=null)? config.alarmes.get(installUser): null;
        if(install==null)    //configuracao sumiu?
        {
            return false;
        }

        //ajustar apresentacao do spin se estiver ativando ou excluindo instalacao

        InstalacaoAtivo changeAtivo = install.getChangeAtivo();
        // A pending change takes precedence over the current state of the installation.
        InstalacaoAtivo statusAtivo = (changeAtivo!=null)? changeAtivo: install.getAtivo();
        // Spins only while a sync is running and the pending operation is activate or delete.
        boolean spinGirando = (this.configSync.estaSincronizando() && (statusAtivo==InstalacaoAtivo.ATIVAR || statusAtivo==InstalacaoAtivo.EXCLUIR_TUDO));   //spin deve girar?
        if(this.spinGirando!=spinGirando)    //mudar status do spin?
        {
            this.spinGirando = spinGirando;
            changed = true;
        }

        if(this.statusInstall!=statusAtivo)
        {
            switch(statusAtivo)
            {
                case ATIVAR:    //marcado para ativar
                    this.nome = adicionandoStr;
                    break;
                case EXCLUIR_TUDO:   //marcado para excluir em definitivo
                    this.nome = removendoStr;
                    break;
                case ATIVADO:
                    this.nome = adicionadoStr;
                    this.icone = R.drawable.ic_bloco_alarme;    //instalacao ativa troca icone
                    // Schedules the removal only once, even if the state later leaves ATIVADO and
                    // returns.
                    if(!this.desativarClick)   //evita agendar a remocao mais de uma vez
                    {
                        // Handler() binds to the looper of the calling thread, so run() executes
                        // on that same thread.
                        new Handler().postDelayed(this, 1000);    //aguarda 1 segundo e remove o bloco da lista
                        this.desativarClick = true;
                    }
                    break;
                default:
                    this.nome = nomeAlarmeStr;
                    break;
            }
            this.statusInstall = statusAtivo;
            changed = true;    //redesenhar bloco
        }

        return changed;
    }

    @Override
    public void onClick(View view)
    {
        BaseAddAlarmeActivity activity = (BaseAddAlarmeActivity)this.weakActivity.get();
        Config config = (activity!=null)? activity.memoryStorage.getConfig(): null;
        InstalacaoData install = (config!=null)? config.alarmes.get(installUser): null;
        // A non-null install also implies the activity and config are present.
        if(install!=null && !this.desativarClick)   //ignora toque se o bloco ja vai sair da lista
        {
            if(this.spinGirando)    //ainda fazendo uma operacao?
            {
                activity.log.write("Bloco da instalacao %s clicado, mas ainda processando", this.installUser);
                return;
            }

            //o usuario clicou na instalacao desativada, marca a configuracao para ativar
            //e inicia a sincronizacao dos dados com o servidor

            activity.log.write("Bloco da instalacao %s clicado, marcando para ativar", this.installUser);
            install.setChangeAtivo(InstalacaoAtivo.ATIVAR);
            // Blocks are refreshed only if the sync actually started.
            if(activity.iniciarSincronizacao(config, true))    //tentar enviar atualizacao ao servidor, exibir spin durante processamento
            {
                activity.refreshBlocos(config);    //atualiza os blocos
            }
        }
    }

    @Override
    public boolean canDelete()
    {
        // Once removal is scheduled, swipe-delete is refused.
        return !desativarClick;    //bloco ja vai sair da lista?
    }

    @Override
    public boolean onDelete()
    {
        BaseAddAlarmeActivity activity = (BaseAddAlarmeActivity)this.weakActivity.get();
        Config config = (activity!=null)? activity.memoryStorage.getConfig(): null;
        InstalacaoData install = (config!=null)? config.alarmes.get(installUser): null;
        if(install==null || this.desativarClick)
        {
            return false;    //bloco nao deve ser apagado da lista
        }

        // An owner whose installation has a Plus license must confirm first. The block stays until
        // then, and the confirmation goes through onAlertaClick.
        if(install.getPermissao(TipoPermissao.PROPRIETARIOS) && install.temLicencaPlus())   //usuario proprietario possui assinatura?
        {
            activity.log.write("Bloco da instalacao %s clicado para apagar mas ainda possui licencas, usuario confirma?", this.installUser);
            this.alertaDialog = new AlertaDialog();    //solicita ao usuario confirmacao para excluir instalacao com assinaturas
            this.alertaDialog.setMensagem(activity.getString(R.string.O_alarme_X_possui_assinaturas_deseja_excluir, this.installUser)).setBotaoOK(R.string.Excluir).setBotaoCancel(R.string.Cancelar).setCallback(this).show(activity.getSupportFragmentManager(), "InstalacaoDesativadaBloco.excluirAlerta");
            return false;    //bloco permanece ate a confirmacao do usuario
        }

        // Without licenses, the installation is only marked here and no sync is started (remover
        // is false). Returning true lets the list drop the block right away.
        efetivarExclusao(activity, config, install, false);
        return true;    //bloco pode ser apagado da lista

    }

    @Override
    public void onAlertaClick(boolean confirmado)
    {
        BaseAddAlarmeActivity activity = (BaseAddAlarmeActivity)this.weakActivity.get();
        Config config = (activity!=null)? activity.memoryStorage.getConfig(): null;
        InstalacaoData install = (config!=null)? config.alarmes.get(installUser): null;
        // The screen may have closed while the dialog was open. A cancel does nothing.
        if(confirmado && activity!=null && config!=null && install!=null)
        {
            efetivarExclusao(activity, config, install, true);
        }
    }

    private void efetivarExclusao(BaseAddAlarmeActivity activity, Config config, InstalacaoData install, boolean remover)
    {
        activity.log.write("Bloco da instalacao %s clicado para apagar, marcando para excluir em definitivo", install.user);
        install.setChangeAtivo(InstalacaoAtivo.EXCLUIR_TUDO);   //marca instalacao para excluir em definitivo
        // Drops any control command stored for this installation.
        activity.memoryStorage.putCommandControl(this.installUser, null);    //limpa comando de controle da instalacao
        if(remover)
        {
            activity.iniciarSincronizacao(config, true);    //apos confirmacao do usuario, inicia sincronizacao
        }
    }

    @Override
    public void run()    //executado apos a instalacao ser ativada
    {
        BaseAddAlarmeActivity activity = (BaseAddAlarmeActivity)this.weakActivity.get();
        if(activity!=null)    //tela em execucao?
        {
            activity.blocosAdapter.removerBloco(this);   //remove bloco da lista
        }
    }
}
