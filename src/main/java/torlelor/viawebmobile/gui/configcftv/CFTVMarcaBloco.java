/*
 * Shows the camera or DVR brand (marca) as a block line and lets the user pick or type a new one.
 * A tap goes to onClick, which opens a sorted popup of known brands, or a text dialog when the
 * activity has no brand list. Choosing a menu entry reaches onMenuItemClick, and confirming the
 * dialog reaches onAlertaClick. Both end in salvarMarca, which writes the shared activity.cftv,
 * clears its model and URL template, resets the working flags of linked zones and PGMs, then
 * refreshes all blocks and restarts synchronization.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

/**
 * Exibe a marca do CFTV, recarregue o template do CFTV
 */
class CFTVMarcaBloco extends NomeAjudaBloco implements PopupMenu.OnMenuItemClickListener, AlertaDialog.AlertaCallback {
    static final String ID = "CFTVMarcaBloco";

    private PopupMenu popupMenu;
    /**
     * Either recovered by tag in the constructor or created lazily in abrirDialogAdicionar. It is
     * kept as a field so that onAlertaClick can read the text the user typed.
     */
    private AlertaDialog alertaDialog;

    CFTVMarcaBloco(ConfigCFTVActivity activity) {
        super(activity, 20, activity.getString(R.string.Marca_da_camera_IP_ou_DVR));

        // With no cftv yet, or a cftv without a brand, the line shows the Sem_marca string
        // instead.
        String marca = null;
        if (activity.cftv != null) {
            marca = activity.cftv.getMarca();
        }
        if (marca == null) {
            marca = activity.getString(R.string.Sem_marca);
        }
        this.ajuda1 = marca;
        // A dialog still registered under this tag in the fragment manager gets this new block as
        // its callback, so confirming it still saves the brand. The tag must match the one used in
        // abrirDialogAdicionar.
        alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("CFTVMarcaBloco.marcaAlerta");
        if (alertaDialog != null) {
            alertaDialog.setCallback(this);
        }
    }

    @Override
    protected String getID() {
        return ID;
    }

    /**
     * Nome do fabricante do CFTV
     * @return True if changed. Se ajuda1 nao mudou retorna false. Se bloco invalido retorna false.
     */
    @Override
    public boolean refreshBloco() {
        //Verifica se mudou a marca no configData
        ConfigCFTVActivity activity = (ConfigCFTVActivity) weakActivity.get();
        // The activity is held through a weak reference. If it has been collected, the block
        // reports no change.
        if (activity == null) return false;

        String marca = null;
        if (activity.cftv != null) {
            marca = activity.cftv.getMarca();
        }
        if (marca == null) {
            marca = activity.getString(R.string.Sem_marca);
        }
        // Compares with the text shown before, so a brand of "X" replacing a shown "X" returns
        // false and needs no redraw.
        boolean updated = !marca.equals(ajuda1);
        ajuda1 = marca;
        return updated;
    }

    @Override
    public void onClick(View v) {
        ConfigCFTVActivity activity = (ConfigCFTVActivity) weakActivity.get();
        if (activity == null) return;

        String marcaAtual = activity.cftv != null ? activity.cftv.getMarca() : null;
        Set<String> marcas = activity.listarCameras != null ? activity.listarCameras.getMarcas() : null;
        // A null or empty brand list skips the popup and opens the text dialog, prefilled with the
        // current brand (null when none is set).
        if ((marcas == null) || (marcas.size() <= 0)) {
            activity.log.write("Bloco de CFTVMarca clicado mas nao tem marcas na lista: abrindo janela para editar marca do CFTV");
            abrirDialogAdicionar(activity, marcaAtual);
            return;
        }
        activity.log.write("Bloco de CFTVMarca clicado, abrindo menu para escolher marca do CFTV");

        //Cria um popup menu and add the items
        popupMenu = new PopupMenu(activity, v, 0, R.attr.actionOverflowMenuStyle, 0);
        Menu menu = popupMenu.getMenu();

        //Adiciona todas as marcas no menu, com ids a partir de 1
        List<String> marcasList = new ArrayList<>(marcas);
        Collections.sort(marcasList);
        boolean flagMarcaExiste = false;
        for (String m : marcasList) {
            menu.add(1, menu.size() + 1, Menu.NONE, m);
            if (m.equals(marcaAtual)) flagMarcaExiste = true;
        }

        //Adiciona a marca escolhida pelo usuario, que nao estava nas marcas
        if (!flagMarcaExiste && marcaAtual != null) {
           menu.add(1, 9998, Menu.NONE, marcaAtual);
        }

        //Adiciona botao "Adicionar nova marca"
        menu.add(1, 9999, Menu.NONE, activity.getString(R.string.Adicionar_marca));

        //Registra listener
        popupMenu.setOnMenuItemClickListener(this);
        //Exibe menu
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        //Close popupMenu
        if (popupMenu != null ) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        //Get data
        ConfigCFTVActivity activity = (ConfigCFTVActivity) weakActivity.get();
        if (activity == null) return false;

        // Id 9998 is the brand already in use, so selecting it changes nothing.
        if (item.getItemId() == 9998) {
            return true; //Nao tem nada pra fazer..., Volta pro usuario
        }
        if (item.getItemId() == 9999) {
            activity.log.write("Abrindo janela para adicionar nova marca de CFTV");
            abrirDialogAdicionar(activity, null);
            return true;
        } else {
            //Item selecionado
            salvarMarca(activity, item.getTitle().toString());
            return true;
        }
    }

    private void abrirDialogAdicionar(ConfigCFTVActivity activity, String textoAtual) {
        //dialog select nome
        if (alertaDialog == null) {
            // Message and buttons are set only when the dialog is first built. Text, the
            // 32-character limit and the callback are applied on every opening.
            alertaDialog = new AlertaDialog();
            alertaDialog.setMensagem(activity.getString(R.string.Marca_da_camera_IP_ou_DVR)).
                    setBotaoOK(R.string.OK).
                    setBotaoCancel(R.string.Cancelar);
        }
        alertaDialog.setEditTextText(textoAtual).setMaxLength(32).setCallback(this).show(activity.getSupportFragmentManager(), "CFTVMarcaBloco.marcaAlerta");
    }

    @Override
    public void onAlertaClick(boolean positiveClicked) {
        // Acts only on OK and only when the dialog holds text. Cancel leaves the brand as it is.
        if (positiveClicked && (alertaDialog != null) && (alertaDialog.editTextText != null)) {
            //Get data
            ConfigCFTVActivity activity = (ConfigCFTVActivity) weakActivity.get();
            if (activity == null) return;
            //save name to cftv
            salvarMarca(activity, alertaDialog.editTextText);
        }
    }

    private void salvarMarca(ConfigCFTVActivity activity, String novaMarca) {
        // An empty entry counts as "no brand", so clearing the field removes the brand.
        if ((novaMarca != null) && (novaMarca.equals(""))) {
            novaMarca = null;
        }
        String marcaAtual = null;
        if (activity.cftv != null) marcaAtual = activity.cftv.getMarca();
        // Saves when exactly one side is null or both differ. Examples: new null with current "X"
        // saves, "Y" over "X" saves, "X" over "X" does nothing, null over null does nothing.
        if (!((novaMarca == null) && (marcaAtual == null)) && ((novaMarca == null) || (!novaMarca.equals(marcaAtual)))) {
            //Alterou Marca, executar sincronizacao
            activity.log.write("Usuario alterou CFTVMarca para %s, iniciando sincronizacao", (novaMarca != null) ? novaMarca : "");
            if (activity.cftv == null) {
                // The cftv record is created in the install only when the first real change is
                // made.
                activity.cftv = activity.install.cftvs.criarNovo();
            }
            activity.cftv.setMarca(novaMarca);
            // A model and URL template belong to the old brand, so both are cleared along with it.
            activity.cftv.setModelo(null);
            activity.cftv.urlTemplate = null;

            //Desmarcar funcionou das zonas que usam este CFTV
            for (int i=activity.install.zonas.size()-1; i >= 0; i--) {
                // Each zone linked to this camera by idCFTV has both its normal and HD working
                // flags cleared.
                ZonaData zonaData = activity.install.zonas.valueAtIndex(i);
                CFTVData cftv = zonaData.getCftv();
                if ((cftv != null) && (cftv.idCFTV == activity.cftv.idCFTV)) {
                    zonaData.setFuncionou(false);
                    zonaData.setFuncionouHD(false);
                }
            }

            //Desmarcar funcionou das pgms que usam este CFTV
            for (int i=activity.install.pgms.size()-1; i >= 0; i--) {
                // The same reset is applied to every PGM linked to this camera.
                PGMData pgmData = activity.install.pgms.valueAtIndex(i);
                CFTVData cftv = pgmData.getCftv();
                if ((cftv != null) && (cftv.idCFTV == activity.cftv.idCFTV)) {
                    pgmData.setFuncionou(false);
                    pgmData.setFuncionouHD(false);
                }
            }

            //Atualizar lista de blocos na memoria e no screen
            Config config = activity.memoryStorage.getConfig();
            // Without a config there is nothing to refresh or sync, so the change is only logged.
            // The cftv fields set above stay changed.
            if (config != null) {
                activity.refreshBlocos(config);
                activity.iniciarSincronizacao(config, false);
            } else {
                activity.log.write("Trocou CFTVMarca, mas ERRO config retornado pelo memoryStorage is null!!");
            }
        }
    }
}
