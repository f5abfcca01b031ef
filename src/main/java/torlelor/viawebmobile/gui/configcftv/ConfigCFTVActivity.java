/*
 * Edits one camera/DVR entry chosen by an integer id, where id 0 means a new entry. The id is
 * taken from saved state first and from the launching intent second, and later replaced by the
 * loaded CFTVData's own id once verificarAlarmeConfig finds it in install.cftvs. refreshBlocos
 * rebuilds a fixed, ordered list of field blocks and a camera test section, reusing blocks already
 * in the adapter. A separate camera model list check raises the extra refresh indicator, and
 * either ListarCameras callback lowers it. On back or home the chosen id is returned to the caller
 * through setResult.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.ListarCameras;

public class ConfigCFTVActivity extends BaseInstallActivity
        implements ListarCameras.ListarCamerasCallbacks
{

    /**
     * Id of the entry being edited, 0 while no stored entry is known; kept in step with cftv by
     * verificarAlarmeConfig.
     */
    private int idCFTV;
    public CFTVData cftv;
    public    ListarCameras listarCameras;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        Intent intent = getIntent();

        int idCftv = 0;
        // A recreated screen keeps the id it had, even if that differs from the original intent
        // extra.
        if( savedInstanceState != null )
        {
            idCftv = savedInstanceState.getInt( "ConfigCFTVActivity.CFTV", 0 );
        }
        this.idCFTV = idCftv;

        // The intent is only read when saved state gave 0, for example a fresh launch, or a
        // recreated screen that still had no entry.
        if( idCFTV == 0 && intent != null )
        {
            idCftv = intent.getIntExtra("ConfigCFTVActivity.CFTV", 0 );
            this.idCFTV = idCftv;
        }

        // The id is stored before super.onCreate, so overrides such as verificarAlarmeConfig see
        // it if the base class calls them during creation.
        super.onCreate(savedInstanceState);
        // The base class can flag the screen as cancelled, and nothing below should run then.
        if( this.cancelarActivity ) return;

        this.listarCameras = ListarCameras.getInstance( log, getApplicationContext() );
        // False asks for a check without forcing it, unlike the refresh menu item, which passes
        // true; a true result means a query is pending and one of the ListarCameras callbacks will
        // clear the indicator.
        if( this.listarCameras.verificarListaCameras( false, this, this ) )
        {
            super.setExtraRefresh( true );
        }

        log.write( "Tela de ConfigCFTV-%d %s carregada!", idCFTV, userInstall );
    }

    /**
     * Resolves cftv from the config and sets the title, but only when the base class asks for a
     * block refresh and the config is non-null; otherwise it just passes the base result through.
     */
    @Override
    protected boolean verificarAlarmeConfig(Config config)
    {
        boolean refreshBlocos = super.verificarAlarmeConfig(config);
        if( refreshBlocos && config != null )
        {
            // A loaded entry's own id wins over the field, so a stored entry keeps being found by
            // that id.
            if( this.cftv != null )
            {
                this.idCFTV = this.cftv.idCFTV;
            }
            if( this.idCFTV != 0 )
            {
                // Looked up again on every refresh, so cftv always points at the instance held by
                // the current install.
                this.cftv = install.cftvs.getID(this.idCFTV);
                if( this.cftv != null )
                {
                    String nome = this.cftv.getNome();
                    if( nome != null )
                    {
                        // With a name, the title is the Editar_X format filled with that name;
                        // without one, a generic edit title is used.
                        super.setTitle( super.getString( R.string.Editar_X, nome ) );
                    }
                    else
                    {
                        super.setTitle( R.string.Editar_camera_DVR );
                    }
                }
                else
                {
                    // A non-zero id missing from the config makes the screen unusable: it
                    // finishes, sets cancelarActivity, and returns false so no blocks are rebuilt.
                    log.write( "ERRO: tela aberta, mas CFTV nao existe no config! Fechando tudo" );
                    super.finish();
                    cancelarActivity = true;
                    return false;
                }
            }
            else
            {
                // Id 0 means a new entry, so no lookup is done.
                super.setTitle(R.string.Nova_camera_DVR);
            }
        }
        return refreshBlocos;
    }

    /**
     * The adapter's revision pass must enclose all block lookups: blocks not touched between
     * iniciarRevisaoBlocos and finalizarRevisaoBlocos are counted as removed.
     */
    @Override
    protected void refreshBlocos( Config config )
    {
        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount() );
        blocosAdapter.iniciarRevisaoBlocos();

        refreshNomeBloco();
        refreshMarcaBloco();
        refreshModeloBloco();
        refreshEnderecoExtBloco();
        refreshPortaExtBloco();
        refreshEnderecoIntBloco();
        refreshPortaIntBloco();
        refreshUsuarioBloco();
        refreshSenhaBloco();

        // The call order here is the display order: nine field blocks, then a header, then the
        // three test blocks.
        super.criarHeaderBloco( R.string.Teste_da_camera, 100 );

        refreshCanalBloco();
        refreshUrlBloco();
        refreshCameraBloco();

        // The four counts are, as the log line shows, total, new, modified and removed.
        int[] revisao = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", revisao[0], revisao[1], revisao[2], revisao[3]);
    }

    /**
     * Each refresh helper below follows one pattern: find the block by its string id, refresh it
     * if present, otherwise create it bound to this activity and add it.
     */
    private void refreshNomeBloco()
    {
        CFTVNomeBloco nomeBloco = (CFTVNomeBloco) blocosAdapter.procurarBloco("CFTVNomeBloco");
        if (nomeBloco != null)
        {
            blocosAdapter.refreshBloco( nomeBloco );
        }
        else
        {
            nomeBloco = new CFTVNomeBloco(this);
            blocosAdapter.adicionarBloco( nomeBloco );
        }
    }

    private void refreshMarcaBloco()
    {
        CFTVMarcaBloco bloco = (CFTVMarcaBloco) blocosAdapter.procurarBloco("CFTVMarcaBloco");
        if (bloco != null)
        {
            blocosAdapter.refreshBloco( bloco );
        }
        else
        {
            bloco = new CFTVMarcaBloco(this);
            blocosAdapter.adicionarBloco( bloco );
        }
    }

    private void refreshModeloBloco()
    {
        CFTVModeloBloco bloco = (CFTVModeloBloco) blocosAdapter.procurarBloco("CFTVModeloBloco");
        if (bloco != null)
        {
            blocosAdapter.refreshBloco( bloco );
        }
        else
        {
            bloco = new CFTVModeloBloco(this);
            blocosAdapter.adicionarBloco( bloco );
        }
    }

    private void refreshEnderecoExtBloco()
    {
        CFTVEnderecoExtBloco bloco = (CFTVEnderecoExtBloco) blocosAdapter.procurarBloco("CFTVEnderecoExtBloco");
        if (bloco != null)
        {
            blocosAdapter.refreshBloco( bloco );
        }
        else
        {
            bloco = new CFTVEnderecoExtBloco(this);
            blocosAdapter.adicionarBloco( bloco );
        }
    }

    private void refreshPortaExtBloco()
    {
        CFTVPortaExtBloco bloco = (CFTVPortaExtBloco) blocosAdapter.procurarBloco("CFTVPortaExtBloco");
        if (bloco != null)
        {
            blocosAdapter.refreshBloco( bloco );
        }
        else
        {
            bloco = new CFTVPortaExtBloco(this);
            blocosAdapter.adicionarBloco( bloco );
        }
    }

    private void refreshEnderecoIntBloco()
    {
        CFTVEnderecoIntBloco bloco = (CFTVEnderecoIntBloco) blocosAdapter.procurarBloco("CFTVEnderecoIntBloco");
        if (bloco != null)
        {
            blocosAdapter.refreshBloco( bloco );
        }
        else
        {
            bloco = new CFTVEnderecoIntBloco(this);
            blocosAdapter.adicionarBloco( bloco );
        }
    }

    private void refreshPortaIntBloco()
    {
        CFTVPortaIntBloco bloco = (CFTVPortaIntBloco) blocosAdapter.procurarBloco("CFTVPortaIntBloco");
        if (bloco != null)
        {
            blocosAdapter.refreshBloco( bloco );
        }
        else
        {
            bloco = new CFTVPortaIntBloco(this);
            blocosAdapter.adicionarBloco( bloco );
        }
    }

    private void refreshUsuarioBloco()
    {
        CFTVUsuarioBloco bloco = (CFTVUsuarioBloco) blocosAdapter.procurarBloco("CFTVUsuarioBloco");
        if (bloco != null)
        {
            blocosAdapter.refreshBloco( bloco );
        }
        else
        {
            bloco = new CFTVUsuarioBloco(this);
            blocosAdapter.adicionarBloco( bloco );
        }
    }

    private void refreshSenhaBloco()
    {
        CFTVSenhaBloco bloco = (CFTVSenhaBloco) blocosAdapter.procurarBloco("CFTVSenhaBloco");
        if (bloco != null)
        {
            blocosAdapter.refreshBloco( bloco );
        }
        else
        {
            bloco = new CFTVSenhaBloco(this);
            blocosAdapter.adicionarBloco( bloco );
        }
    }

    private void refreshCanalBloco()
    {
        // The id looked up here is the literal CameraCanalBloco, while the block created below is
        // a CFTVCanalBloco.
        CFTVCanalBloco bloco = (CFTVCanalBloco) blocosAdapter.procurarBloco("CameraCanalBloco");
        if (bloco != null)
        {
            blocosAdapter.refreshBloco( bloco );
        }
        else
        {
            bloco = new CFTVCanalBloco(this);
            blocosAdapter.adicionarBloco( bloco );
        }
    }

    private void refreshUrlBloco()
    {
        CFTVURLBloco bloco = (CFTVURLBloco) blocosAdapter.procurarBloco("CFTVURLBloco");
        if (bloco != null)
        {
            blocosAdapter.refreshBloco( bloco );
        }
        else
        {
            bloco = new CFTVURLBloco(this);
            blocosAdapter.adicionarBloco( bloco );
        }
    }

    private void refreshCameraBloco()
    {
        CFTVCamTesteBloco bloco = (CFTVCamTesteBloco) blocosAdapter.procurarBloco("CFTVCamTesteBloco");
        if (bloco != null)
        {
            blocosAdapter.refreshBloco( bloco );
        }
        else
        {
            bloco = new CFTVCamTesteBloco(this);
            blocosAdapter.adicionarBloco( bloco );
        }
    }

    /**
     * A Wi-Fi change only refreshes the camera test block; the other fields are left as they are.
     */
    @Override
    public void onWifiConnectionChanged( boolean conectado )
    {
        super.onWifiConnectionChanged(conectado);
        this.refreshCameraBloco();
    }

    @Override
    public void onListarCamerasError(AppException e)
    {
        AlertaDialog alerta = new AlertaDialog();
        alerta.setTitulo( R.string.Erro_ao_consultar_modelos_de_cameras_e_DVRs );
        alerta.setMensagem( e.getLocalizedMessage( this ) );
        alerta.show( getSupportFragmentManager(), "ConfigCFTVActivity.consultaAlerta");
        // An error still lowers the extra refresh indicator, so it does not stay on after a failed
        // query.
        super.setExtraRefresh( false );
    }

    @Override
    public void onListarCamerasSuccess()
    {
        super.setExtraRefresh( false );
    }

    /**
     * Ignora o valor recebido e repassa sempre false para a superclasse
     * @param agendarAlarme valor ignorado
     */
    @Override
    public void onConfigSyncSuccess(boolean agendarAlarme)
    {
        super.onConfigSyncSuccess(false);
    }

    /**
     * Blocks are rebuilt only when a sync really ran, a config is in memory and an install is
     * loaded; the base handler runs first in every case.
     */
    @Override
    public void onConfigSyncFinish(boolean fezSync)
    {
        super.onConfigSyncFinish(fezSync);

        Config config = memoryStorage.getConfig();
        if( config == null || !fezSync || install == null ) return;
        this.refreshBlocos(config);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int itemId = item.getItemId();
        if( itemId == R.id.item_refresh )
        {
            // Refresh starts a config sync when a config is present, and always forces a new
            // camera list check.
            Config config = memoryStorage.getConfig();
            if( config != null )
            {
                super.iniciarSincronizacao( config, true );
            }
            if( this.listarCameras == null )
            {
                this.listarCameras = ListarCameras.getInstance( log, getApplicationContext() );
            }
            if( this.listarCameras.verificarListaCameras( true, this, this ) )
            {
                super.setExtraRefresh( true );
            }
            // Refresh is fully handled here, so the base class never sees it.
            return true;
        }
        else if( itemId == android.R.id.home )
        {
            // Home records the result first, then still falls through to the base handler.
            this.returnCFTVSelecionado();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        this.returnCFTVSelecionado();
        super.onBackPressed();
    }

    /**
     * Sets RESULT_OK with the entry id only when an entry is loaded; otherwise the activity result
     * is left unchanged.
     */
    private void returnCFTVSelecionado()
    {
        if( this.cftv == null )
        {
            log.write("Retornando para tela anterior, nenhum CFTV cadastrado");
        }
        else
        {
            log.write("Retornando para tela anterior, cftv cadastrado %s",cftv.getNomeDescritivo(this));
            Intent data = new Intent();
            data.putExtra("ConfigCFTVActivity.CFTV", cftv.idCFTV);
            super.setResult( RESULT_OK, data );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The loaded entry's id wins over the field, and it is saved under the same key onCreate
        // reads from saved state.
        int idCftv = 0;
        if( this.cftv != null )
        {
            idCftv = this.cftv.idCFTV;
        }
        else
        {
            idCftv = this.idCFTV;
        }
        savedInstanceState.putInt( "ConfigCFTVActivity.CFTV", idCftv );
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    protected int getLayoutId()
    {
        return R.layout.config_cftv_activity;
    }

    @Override
    protected int getMenuId()
    {
        return R.menu.menu_refresh;
    }




}
