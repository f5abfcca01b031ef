/*
 * List block for one stored camera/DVR entry on the camera list screen. Its string id comes from
 * the entry id, which lets that screen find and reuse it across refreshes. The title shows the
 * entry name, falling back to brand and model, with brand and model as help text. Click and edit
 * open the single-entry editor for this id, and delete removes the entry from the install.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;

class ConfigCFTVBloco
        extends IconeNomeBloco
{
    private CFTVData cftv;

    ConfigCFTVBloco( ConfigCFTVsActivity activity, CFTVData cftv )
    {
        // The base class gets the negated absolute id, so the value is never positive: id 7 gives
        // -7. The empty name is replaced at once by refreshBloco.
        super(activity, -Math.abs(cftv.idCFTV), "");
        super.icone = R.drawable.ic_bloco_camera;
        this.cftv = cftv;
        this.refreshBloco();
    }

    @Override
    protected String getID()
    {
        return getID( this.cftv );
    }

    /**
     * Static so ConfigCFTVsActivity can look a block up by entry before one exists; id 12 gives
     * ConfigCFTVBloco12.
     */
    public static String getID( CFTVData cftv )
    {
        return "ConfigCFTVBloco" + cftv.idCFTV;
    }


    /**
     * Returns true when the shown name or the help text changed, so the adapter can count the
     * block as modified; returns false if the activity is gone.
     */
    @Override
    public boolean refreshBloco()
    {
        boolean modificado = false;
        ConfigCFTVsActivity activity = (ConfigCFTVsActivity) this.weakActivity.get();
        if( activity == null ) return false;

        String marcaModelo = this.cftv.getMarcaModelo( activity );
        String nome = this.cftv.getNome();
        // An unnamed entry shows its brand and model as the name, so both lines hold the same
        // text.
        if( nome == null ) nome = marcaModelo;

        if( !this.nome.equals(nome) || !marcaModelo.equals(this.ajuda1) ) modificado = true;
        this.nome = nome;
        this.ajuda1 = marcaModelo;

        return modificado;
    }

    @Override
    public boolean canEdit()
    {
        return true;
    }

    @Override
    public boolean canDelete()
    {
        return true;
    }

    @Override
    public void onClick( View v )
    {
        this.onEdit();
    }

    @Override
    public void onEdit()
    {
        ConfigCFTVsActivity activity = (ConfigCFTVsActivity) this.weakActivity.get();
        if( activity == null ) return;

        activity.log.write( "Bloco de ConfigCFTV-%d clicado, abrindo tela de Editar CFTV", this.cftv.idCFTV );
        Intent intent = new Intent(activity.getApplicationContext(), ConfigCFTVActivity.class);
        intent.putExtra( "BaseInstallActivity.Instalacao", activity.install.user );
        intent.putExtra( "ConfigCFTVActivity.CFTV",  this.cftv.idCFTV );
        activity.startActivity( intent );
    }

    @Override
    public boolean onDelete()
    {
        ConfigCFTVsActivity inst = (ConfigCFTVsActivity) this.weakActivity.get();
        if( inst == null ) return false;
        inst.log.write( "Bloco de ConfigCFTV-%d clicado para apagar, marcando para excluir", this.cftv.idCFTV );

        // Only the install is changed here; ConfigCFTVsActivity then syncs the config and rebuilds
        // the blocks.
        inst.install.removerCFTV( cftv );
        return true;
    }
}
