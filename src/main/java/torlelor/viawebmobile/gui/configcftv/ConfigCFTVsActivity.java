/*
 * Lists every camera/DVR entry of the loaded install as editable blocks, followed by one block for
 * adding a new entry. Block order comes from an install order record named ConfigCFTVs, applied
 * before each revision pass. The edit menu turns on a contextual action bar for multi-selection.
 * Its delete item removes the chosen entries, starts a config sync, and rebuilds the list when the
 * sync call returns true. As in the single-entry editor, a camera model list check raises the
 * extra refresh indicator until a ListarCameras callback lowers it.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.ListarCameras;

/**
 * Tela de Configuracao de CFTVs - para configurar todas as cameras e DVRs
 */

public class ConfigCFTVsActivity extends BaseInstallActivity
        implements ListarCameras.ListarCamerasCallbacks, BlocosAdapter.MenuCabCallback
{

    private   ListarCameras listarCameras;


    /**
     * Chamada quando a tela eh criada
     * @param savedInstanceState se a Activity eh recriada, eh o estado armazenado
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if( this.cancelarActivity ) return;

        this.listarCameras = ListarCameras.getInstance( log, getApplicationContext() );
        if( this.listarCameras.verificarListaCameras( false, this, this ) )
        {
            super.setExtraRefresh( true );
        }

        super.setTitle( R.string.Editar_cameras_e_DVRs);
        // This activity receives the contextual bar's menu clicks through onMenuItemClick.
        super.blocosAdapter.habilitarContextualActionBar( R.string.Selecionar_cameras, R.menu.cab_excluir_x, this );

        log.write( "Tela de ConfigCFTVs %s carregada!", userInstall );
    }


    @Override
    protected void refreshBlocos( Config config )
    {
        // Without a loaded install there is nothing to list, and the adapter is left as it was.
        if( this.install == null ) return;
        log.write("Iniciando revisao dos %d blocos da tela", super.blocosAdapter.getItemCount() );
        // The order must be set before the revision pass, so both new and reused blocks are placed
        // by the stored order.
        super.blocosAdapter.configurarOrdemBlocos( config, this.install.obterCriarInstallOrdem( "ConfigCFTVs" ));
        super.blocosAdapter.iniciarRevisaoBlocos();

        int tamCftvs = this.install.cftvs.size();
        for( int i = 0; i < tamCftvs; i++ )
        {
            CFTVData cftv = this.install.cftvs.valueAtIndex( i );
            // Blocks are matched by entry id; an entry no longer in install.cftvs gets no lookup
            // here and is counted as removed when the pass ends.
            ConfigCFTVBloco bloco = (ConfigCFTVBloco) super.blocosAdapter.procurarBloco( ConfigCFTVBloco.getID( cftv ) );
            if( bloco != null )
            {
                super.blocosAdapter.refreshBloco( bloco );
            }
            else
            {
                bloco = new ConfigCFTVBloco( this, cftv );
                super.blocosAdapter.adicionarBloco( bloco );
            }
        }

        // The add block is only created once and is never refreshed; finding it during the pass
        // keeps it from being counted as removed.
        ConfigCFTVAddBloco addBloco = (ConfigCFTVAddBloco) super.blocosAdapter.procurarBloco( ConfigCFTVAddBloco.ID );
        if( addBloco == null )
        {
            addBloco = new ConfigCFTVAddBloco( this );
            super.blocosAdapter.adicionarBloco( addBloco );
        }

        int[] revisao = super.blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", revisao[0], revisao[1], revisao[2], revisao[3]);

    }

    @Override
    public void onListarCamerasError(AppException e)
    {
        AlertaDialog alerta = new AlertaDialog();
        alerta.setTitulo( R.string.Erro_ao_consultar_modelos_de_cameras_e_DVRs );
        alerta.setMensagem( e.getLocalizedMessage( this ) );
        // The dialog tag is the same string the single-entry editor uses.
        alerta.show( getSupportFragmentManager(), "ConfigCFTVActivity.consultaAlerta");
        super.setExtraRefresh( false );
    }

    @Override
    public void onListarCamerasSuccess()
    {
        super.setExtraRefresh( false );
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.config_cftvs_activity;
    }

    @Override
    protected int getMenuId()
    {
        return R.menu.menu_edit_refresh;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int itemId = item.getItemId();
        if( itemId == R.id.item_edit )
        {
            super.blocosAdapter.ativarCAB( this );
            return true;
        }
        else if( itemId == R.id.item_refresh )
        {
            Config config = memoryStorage.getConfig();
            if( config != null )
            {
                super.iniciarSincronizacao(config, true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(int id)
    {
        if( id == R.id.item_excluir_x )
        {
            Config config = super.memoryStorage.getConfig();
            if( config == null )
            {
                log.write( "Menu CAB clicado, mas ERRO config retornado pelo memoryStorage is null!!" );
                return false;
            }
            // The number of selected blocks deleted, each through its own onDelete, which for
            // entry blocks removes the CFTV from the install.
            int selecionados = blocosAdapter.deleteSelected();
            if( selecionados > 0 )
            {
                log.write("%d blocos selecionados para excluir, excluindo", selecionados);
                // False is passed where the refresh menu passes true, and the list is rebuilt at
                // once only when this call returns true.
                if( super.iniciarSincronizacao( config, false ) )
                {
                    this.refreshBlocos( config );
                }
            }
            else
            {
                log.write("Nenhum bloco selecionado para excluir!");
            }
            // True is returned even when nothing was selected, since the click was handled.
            return true;
        }
        return false;
    }
}
