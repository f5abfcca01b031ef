/*
 * Adds a fixed block that opens the single-entry editor with no camera id extra. That screen then
 * reads id 0 and treats it as a new entry.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeBloco;

public class ConfigCFTVAddBloco extends NomeBloco
{

    public static final String ID = "ConfigCFTVAddBloco";
    @Override
    protected String getID() { return ID; }

    ConfigCFTVAddBloco(BaseInstallActivity inst)
    {
        super(inst, 100, inst.getString( R.string.Adicionar_DVR_camera_IP ) );
    }

    /**
     * Only the install user is passed, so the editor starts with id 0.
     */
    @Override
    public void onClick(View v)
    {
        BaseInstallActivity inst = (BaseInstallActivity) this.weakActivity.get();
        // The activity is held weakly; if it is already gone, the click does nothing.
        if( inst == null ) return;
        inst.log.write("Bloco de CFTVAdd clicado, abrindo tela Adicionar CFTV");

        Intent intent = new Intent(inst.getApplicationContext(), ConfigCFTVActivity.class);
        intent.putExtra( "BaseInstallActivity.Instalacao", inst.install.user );
        inst.startActivity( intent );
    }
}
