/*
 * Screen that shows one device's details, opened by an intent carrying the device id, the owning
 * social user id and optionally an alarm install key. verificarAlarmeConfig resolves the install
 * and the AcessoData device from the loaded config and the accesses manager, sets the title, and
 * returns to the start screen on any inconsistency. refreshBlocos then updates the block list
 * inside a revision pass and queries the server again for accesses or for this user's devices.
 * Restart, config load, sync and query results, and the refresh menu all lead into this
 * check-then-refresh path.
 */
package torlelor.viawebmobile.gui.acesso;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseAcessoActivity;
import torlelor.viawebmobile.gui.inicio.InicioActivity;
import torlelor.viawebmobile.service.AcessoData;
import torlelor.viawebmobile.service.SocialData;

public class DispositivoActivity extends BaseAcessoActivity
{
    /**
     * Key of the alarm install in config.alarmes; null means the screen works on the user's own
     * devices instead of an alarm's accesses.
     */
    private String userInstall;
    /**
     * Zero means the device comes from the manager's own devices list rather than from a social
     * user's devices.
     */
    int idUser;
    /**
     * Zero means no device was passed, and the screen is then closed.
     */
    private int idDisp;
    /**
     * Resolved by verificarAlarmeConfig; it is null until then and stays null while the manager
     * has no data.
     */
    AcessoData device;

    @Override
    protected int getLayoutId()
    {
        return R.layout.dispositivo_activity;
    }

    @Override
    protected int getMenuId()
    {
        return R.menu.menu_refresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Fields are reset and the extras read before super.onCreate, so they are already set if
        // the base class calls an overridden method during it. cancelarActivity is checked
        // afterwards because verificarAlarmeConfig sets it when it closes the screen.
        install = null;
        device = null;
        cancelarActivity = false;
        Intent myIntent = super.getIntent();
        userInstall = myIntent != null ? myIntent.getStringExtra("DispositivoActivity.Instalacao") : null;
        idUser = myIntent != null ? myIntent.getIntExtra("DispositivoActivity.Social", 0) : 0;
        idDisp = myIntent != null ? myIntent.getIntExtra("DispositivoActivity.Device", 0) : 0;
        super.onCreate(savedInstanceState);
        if (cancelarActivity)
            return;
        // With a null config this only checks that a device id came in.
        if (verificarAlarmeConfig(null))
            log.write("Tela de Dispositivo %s/%d carregada!", userInstall != null ? userInstall : "", idDisp);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        Config config = memoryStorage.getConfig();
        if (config != null)
        {
            if (verificarAlarmeConfig(config))
                refreshBlocos();
        }
        else
            log.write("Erro: nao pode dar refresh porque config is null!");
    }

    @Override
    protected void onLoadedConfig(Config config)
    {
        // Validation runs first, so an invalid screen is closed before the base class handles the
        // config.
        if (!verificarAlarmeConfig(config))
            return;
        super.onLoadedConfig(config);
        refreshBlocos();
    }

    /**
     * Returns true when the screen may stay open. With no config yet, any non-zero idDisp passes.
     * Otherwise the install must exist and be ATIVADO, and the device must be found: under
     * sociais.get(idUser) when idUser is non-zero, else in the manager's devices. If the manager
     * has no data these checks are skipped and the title falls back to Este_smartphone. Every
     * failure logs the cause, starts InicioActivity, finishes this screen and sets
     * cancelarActivity.
     */
    @Override
    protected boolean verificarAlarmeConfig(Config config)
    {
        if (idDisp != 0)
        {
            if (config != null)
            {
                install = userInstall != null ? config.alarmes.get(userInstall) : null;
                if (userInstall != null && install == null)
                    log.write("ERRO: tela carregada mas alarme nao existe no config! Fechando tudo");
                else if (install != null && install.getAtivo() != InstalacaoAtivo.ATIVADO)
                    log.write("ERRO: tela carregada mas alarme esta desativado! Fechando tudo");
                else
                {
                    // The branch above has ruled out a userInstall with no install, so exactly one
                    // of these calls runs: verificarAcessosAlarme gets the install, or null for
                    // the user's own devices.
                    if (userInstall != null && install != null)
                        super.verificarAcessosAlarme(install, config);
                    else if (userInstall == null)
                        super.verificarAcessosAlarme(null, config);
                    SocialData social = null;
                    if (gerenciarAcessos != null && gerenciarAcessos.sociais != null && idUser != 0)
                        social = gerenciarAcessos.sociais.get(idUser);
                    // device is cleared first, so a device removed since the last check is not
                    // kept as a stale value.
                    device = null;
                    if (idUser != 0 && social != null)
                        device = social.devices.get(idDisp);
                    else if (idUser == 0 && gerenciarAcessos != null && gerenciarAcessos.devices != null)
                        device = gerenciarAcessos.devices.get(idDisp);
                    if (gerenciarAcessos != null && idUser != 0 && social == null)
                        log.write("ERRO: tela carregada mas social nao existe na lista de acessos! Fechando tudo");
                    else if (gerenciarAcessos != null && device == null)
                        log.write("ERRO: tela carregada mas device nao existe na lista de acessos! Fechando tudo");
                    else
                    {
                        super.setTitle(device != null
                                ? device.dispositivo.getNomeDescritivo(super.getBaseContext())
                                : super.getString(R.string.Este_smartphone));
                        return true;
                    }
                }
            }
            else
                return true;
        }
        else
            log.write("ERRO: tela aberta, mas nao veio qual device abrir! Retornando para Inicio");
        // NEW_TASK with CLEAR_TOP brings back the start screen and drops screens above it; finish
        // then closes this one.
        Intent myIntent = new Intent(super.getApplicationContext(), InicioActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        super.startActivity(myIntent);
        super.finish();
        cancelarActivity = true;
        return false;
    }

    /**
     * The config argument is not needed, because the blocks read the install and device already
     * set by verificarAlarmeConfig.
     */
    @Override
    protected void refreshBlocos(Config config)
    {
        refreshBlocos();
    }

    private void refreshBlocos()
    {
        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        // The refreshes run between iniciarRevisaoBlocos and finalizarRevisaoBlocos, whose
        // returned counts are logged as revised, new, modified and removed blocks.
        blocosAdapter.iniciarRevisaoBlocos();
        refreshNomeBloco();
        refreshModeloBloco();
        refreshAppBloco();
        refreshDataBloco();
        refreshAcessoBloco();
        // The notification block applies only within an alarm install.
        if (install != null)
            refreshNotifHabilitarBloco();
        // The blocking blocks are considered only for other devices, never for this phone.
        if (device != null && !device.esteDevice)
        {
            refreshBloqInstallBloco();
            refreshBloqLoginBloco();
        }
        int[] counts = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)",
                counts[0], counts[1], counts[2], counts[3]);
        // Each refresh also asks the server again, without forcing (false), for the alarm's
        // accesses or for the user's own devices.
        if (userInstall != null && install != null)
            super.consultarAcessos(false);
        else if (userInstall == null)
            super.consultarMeusDevices(false);
    }
    
    private void refreshNotifHabilitarBloco()
    {
        NotifAHabilitarBloco bloco = (NotifAHabilitarBloco) blocosAdapter.procurarBloco("NotifAHabilitarBloco");
        if (bloco != null)
            blocosAdapter.refreshBloco(bloco);
        else
            blocosAdapter.adicionarBloco(new NotifAHabilitarBloco(this));
    }

    /**
     * The name, model, app and install-date blocks are always present: an existing one is
     * refreshed, otherwise a new one is added.
     */
    private void refreshNomeBloco()
    {
        DispNomeBloco bloco = (DispNomeBloco) blocosAdapter.procurarBloco(DispNomeBloco.ID);
        if (bloco != null)
            blocosAdapter.refreshBloco(bloco);
        else
            blocosAdapter.adicionarBloco(new DispNomeBloco(this));
    }

    private void refreshModeloBloco()
    {
        DispModeloBloco bloco = (DispModeloBloco) blocosAdapter.procurarBloco(DispModeloBloco.ID);
        if (bloco != null)
            blocosAdapter.refreshBloco(bloco);
        else
            blocosAdapter.adicionarBloco(new DispModeloBloco(this));
    }

    private void refreshAppBloco()
    {
        DispAppBloco bloco = (DispAppBloco) blocosAdapter.procurarBloco(DispAppBloco.ID);
        if (bloco != null)
            blocosAdapter.refreshBloco(bloco);
        else
            blocosAdapter.adicionarBloco(new DispAppBloco(this));
    }

    private void refreshDataBloco()
    {
        DispDataBloco bloco = (DispDataBloco) blocosAdapter.procurarBloco(DispDataBloco.ID);
        if (bloco != null)
            blocosAdapter.refreshBloco(bloco);
        else
            blocosAdapter.adicionarBloco(new DispDataBloco(this));
    }

    private void refreshAcessoBloco()
    {
        // Shown only while a last-access time is known; an existing block is removed once that
        // time is gone.
        boolean mostrar = device != null && device.ultimoAcesso != null;
        DispAcessoBloco bloco = (DispAcessoBloco) blocosAdapter.procurarBloco(DispAcessoBloco.ID);
        if (bloco != null)
        {
            if (!mostrar)
                blocosAdapter.removerBloco(bloco);
            else
                blocosAdapter.refreshBloco(bloco);
        }
        else if (mostrar)
        {
            bloco = new DispAcessoBloco(this);
            blocosAdapter.adicionarBloco(bloco);
        }
    }

    private void refreshBloqInstallBloco()
    {
        // With an install and a device: idUser 0 and device.logado show the block even without the
        // BLOQUEIO_DISPS permission, while a social user's device needs that permission.
        boolean mostrar = install != null && device != null &&
                (idUser == 0 && device.logado || install.getPermissao(TipoPermissao.BLOQUEIO_DISPS));
        BloqInstallBloco bloco = (BloqInstallBloco) blocosAdapter.procurarBloco("BloqInstallBloco");
        if (bloco != null)
        {
            if (!mostrar)
                blocosAdapter.removerBloco(bloco);
            else
                blocosAdapter.refreshBloco(bloco);
        }
        else if (mostrar)
        {
            bloco = new BloqInstallBloco(this);
            blocosAdapter.adicionarBloco(bloco);
        }
    }

    private void refreshBloqLoginBloco()
    {
        // Shown when there is no install, or for a logged-in device from the user's own list
        // (idUser 0); this runs only for devices other than this phone.
        boolean mostrar = install == null || device != null && device.logado && idUser == 0;
        BloqLoginBloco bloco = (BloqLoginBloco) blocosAdapter.procurarBloco("BloqLoginBloco");
        if (bloco != null)
        {
            if (!mostrar)
                blocosAdapter.removerBloco(bloco);
            else
                blocosAdapter.refreshBloco(bloco);
        }
        else if (mostrar)
        {
            bloco = new BloqLoginBloco(this);
            blocosAdapter.adicionarBloco(bloco);
        }
    }

    @Override
    public void onGerenciarAcessosError(final AppException exception)
    {
        // Blocks are refreshed even on error, without revalidating the config.
        super.onGerenciarAcessosError(exception);
        refreshBlocos();
    }

    @Override
    public void onGerenciarAcessosSuccess()
    {
        super.onGerenciarAcessosSuccess();
        Config config = memoryStorage.getConfig();
        // New access data may no longer contain the device, so the screen is revalidated before
        // the refresh.
        if (config != null && verificarAlarmeConfig(config))
            refreshBlocos();
    }

    @Override
    public void onConfigSyncSuccess(final boolean alterou)
    {
        super.onConfigSyncSuccess(alterou);
        Config config = memoryStorage.getConfig();
        // verificarAlarmeConfig runs before alterou is tested, so even an unchanged sync
        // revalidates and may close the screen; blocks are rebuilt only when something changed.
        if (config != null && verificarAlarmeConfig(config) && alterou)
            refreshBlocos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.item_refresh)
        {
            Config config = memoryStorage.getConfig();
            if (config != null)
            {
                // A manual refresh forces both the config sync and the accesses query (true);
                // refreshBlocos then also issues its own non-forced query.
                super.iniciarSincronizacao(config, true);
                if (userInstall != null && install != null)
                    super.consultarAcessos(true);
                else if (userInstall == null)
                    super.consultarMeusDevices(true);
                refreshBlocos();
            }
            // The item is consumed even when no config is loaded yet.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
