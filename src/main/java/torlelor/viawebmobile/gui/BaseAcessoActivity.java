/*
 * Abstract activity layer that hands every access-management action (devices, invitations, access
 * levels, notifications, blocking, copying configurations) to a GerenciarAcessos instance obtained
 * lazily. It also receives that instance's callbacks. Each action that returns true sets the base
 * class's extra-refresh flag, and both the success and the error callback clear it; the error
 * callback also shows an alert. The two query methods skip the call when results were already
 * fetched, unless forced. onAppFinish clears that marker so the next query runs again.
 */
package torlelor.viawebmobile.gui;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.AcessoData;
import torlelor.viawebmobile.service.GerenciarAcessos;
import torlelor.viawebmobile.service.SocialData;

public abstract class BaseAcessoActivity extends BaseInstallActivity implements GerenciarAcessos.GerenciarAcessosCallbacks {
    /**
     * Null until the first getGerenciarAcessos call. Callers use the getter; only onAppFinish
     * reads the field directly and checks for null.
     */
    protected GerenciarAcessos gerenciarAcessos;

    public GerenciarAcessos getGerenciarAcessos() {
        if(gerenciarAcessos == null) {
            // Obtained once with the application context and cached for this activity.
            gerenciarAcessos = GerenciarAcessos.getInstance(this.log, this.getApplicationContext());
        }
        return gerenciarAcessos;
    }

    public void verificarAcessosAlarme(InstalacaoData instalacao, Config config) {
        // This activity fills two argument positions; it implements GerenciarAcessosCallbacks and
        // so receives the success and error calls.
        getGerenciarAcessos().adotar(instalacao, config, this, this);
    }

    public void consultarMeusDevices(boolean forcarConsulta) {
        GerenciarAcessos gerenciarAcessos = getGerenciarAcessos();
        // jaConsultado lives on the GerenciarAcessos instance. When it is set and the query is not
        // forced, the method only logs and reuses the earlier data.
        if (!forcarConsulta && gerenciarAcessos.jaConsultado)
            log.write("Nao precisa executar consulta a GerenciarAcessos, dados reaproveitados");
        else {
            // The refresh flag is set only when the query returns true; false leaves it unchanged.
            if(gerenciarAcessos.consultarMeusDevices()) {
                super.setExtraRefresh(true);
            }
        }
    }

    public void consultarAcessos(boolean forcarConsulta) {
        GerenciarAcessos gerenciarAcessos = getGerenciarAcessos();
        if (!forcarConsulta && gerenciarAcessos.jaConsultado)
            log.write("Nao precisa executar consulta a GerenciarAcessos, dados reaproveitados");
        else {
            if(gerenciarAcessos.consultarAcessos()) {
                super.setExtraRefresh(true);
            }
        }
    }

    public void alterarNomeDevice(String nomeDevice) {
        // The name is written into the in-memory Config before the remote change and stays there
        // even if that change returns false.
        Config config = memoryStorage.getConfig();
        if (config!=null) {
            config.nomeDevice = nomeDevice;
        }
        if(getGerenciarAcessos().alterarNomeDevice(nomeDevice)) {
            super.setExtraRefresh(true);
        }
    }

    public boolean habilitarNotificacao(boolean habilitar, int indiceNotificacao, AcessoData aData) {
        if (getGerenciarAcessos().habilitarNotificacao(habilitar, indiceNotificacao, aData)) {
            super.setExtraRefresh(true);
            return true;
        }
        return false;
    }

    public boolean bloquearLogin(boolean bloquear, AcessoData aData) {
        if (getGerenciarAcessos().bloquearLogin(bloquear, aData)) {
            super.setExtraRefresh(true);
            return true;
        }
        return false;
    }

    public boolean excluirDevices() {
        if(getGerenciarAcessos().excluirDevices()) {
            super.setExtraRefresh(true);
            return true;
        }
        return false;
    }
    public boolean adicionarConviteAcesso(String email) {
        // A null SocialData makes this a new invitation; alterarConviteAcesso passes an existing
        // entry to the same call.
        if(getGerenciarAcessos().emailConviteAcesso(email, null)) {
            super.setExtraRefresh(true);
            return true;
        }
        return  false;
    }

    public boolean alterarConviteAcesso(String email, SocialData uData) {
        if(getGerenciarAcessos().emailConviteAcesso(email, uData)) {
            super.setExtraRefresh(true);
            return true;
        }
        return false;
    }

    public boolean setNivelAcesso(int acesso, SocialData uData) {
        if(getGerenciarAcessos().setNivelAcesso(acesso, uData)) {
            super.setExtraRefresh(true);
            return true;
        }
        return false;
    }

    public boolean copiarConfigsSocial(SocialData data) {
        if (getGerenciarAcessos().copiarConfigsSocial(data)) {
            super.setExtraRefresh(true);
            return true;
        }
        return false;
    }

    public boolean copiarConfigsAlarme(InstalacaoData instalacao) {
        if (getGerenciarAcessos().copiarConfigsAlarme(instalacao)) {
            super.setExtraRefresh(true);
            return true;
        }
        return false;
    }

    public boolean bloquearAcessoDevice(boolean bloquear, int id, AcessoData aData) {
        if (getGerenciarAcessos().bloquearAcessoDevice(bloquear, id, aData)) {
            super.setExtraRefresh(true);
            return true;
        }
        return false;
    }

    public boolean excluirAcessos() {
        if(getGerenciarAcessos().excluirAcessos()) {
            super.setExtraRefresh(true);
            return true;
        }
        return false;
    }

    @Override
    protected void onAppFinish() {
        super.onAppFinish();
        if (gerenciarAcessos!=null) {
            // Clearing the marker makes the next query run even when it is not forced.
            gerenciarAcessos.jaConsultado = false;
        }
    }

    @Override
    public void onGerenciarAcessosError(AppException ex) {
        // The alert shows the exception's message localized for this activity.
        new AlertaDialog()
                .setTitulo(R.string.Erro_ao_consultar_smartphones)
                .setMensagem(ex.getLocalizedMessage(this))
                .show(super.getSupportFragmentManager(), "UsuarioSocialActivity.accAlerta");
        // Clears the refresh flag set when the failed action started.
        super.setExtraRefresh(false);
    }

    @Override
    public void onGerenciarAcessosSuccess() {
        // Success clears the same flag that the action methods set.
        super.setExtraRefresh(false);
    }
}
