/*
 * Shows the model of the camera or DVR and lets the user pick it from the models known for the
 * current brand, or type one. It follows the same flow as the brand block. onClick opens a sorted
 * popup, or a text dialog when there are no models. The menu and dialog callbacks funnel into
 * salvarModelo, which updates the shared activity.cftv, clears its URL template, resets the
 * working flags of linked zones and PGMs, and then refreshes the blocks and restarts
 * synchronization.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.Collections;
import java.util.List;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

/**
 * Exibe o modelo do CFTV, recarregue o template do CFTV
 */
class CFTVModeloBloco extends NomeAjudaBloco implements PopupMenu.OnMenuItemClickListener, AlertaDialog.AlertaCallback {
    static final String ID = "CFTVModeloBloco";

    private PopupMenu popupMenu;
    /**
     * Recovered by tag in the constructor or created on first use in abrirDialogAdicionar.
     * onAlertaClick reads the typed text from it.
     */
    private AlertaDialog alertaDialog;

    CFTVModeloBloco(ConfigCFTVActivity activity) {
        super(activity, 30, activity.getString(R.string.Modelo_da_camera_IP_ou_DVR));

        // When there is no cftv or no model set, the line shows the Sem_modelo string.
        String modelo = null;
        if (activity.cftv != null) {
            modelo = activity.cftv.getModelo();
        }
        if (modelo == null) {
            modelo = activity.getString(R.string.Sem_modelo);
        }
        ajuda1 = modelo;

        // Reattaches this block as callback to a dialog the fragment manager still holds under
        // this tag. The tag must equal the one passed to show in abrirDialogAdicionar.
        alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("CFTVModeloBloco.modeloAlerta");
        if (alertaDialog != null) {
            alertaDialog.setCallback(this);
        }
    }

    @Override
    protected String getID() {
        return ID;
    }

    /**
     * Nome do modelo do CFTV
     * @return True if changed. Se ajuda1 nao mudou retorna false. Se bloco invalido retorna false.
     */
    @Override
    public boolean refreshBloco() {
        //Verifica se mudou o modelo no configData
        ConfigCFTVActivity activity = (ConfigCFTVActivity) weakActivity.get();
        // If the weakly held activity is gone, nothing is read and false is returned.
        if (activity == null) return false;

        String modelo = null;
        if (activity.cftv != null) {
            modelo = activity.cftv.getModelo();
        }
        if (modelo == null) {
            modelo = activity.getString(R.string.Sem_modelo);
        }
        // Returns true only when the shown text actually changes. For example, "Sem modelo"
        // replaced by a model name returns true.
        boolean updated = !modelo.equals(ajuda1);
        ajuda1 = modelo;
        return updated;
    }

    @Override
    public void onClick(View v) {
        ConfigCFTVActivity activity = (ConfigCFTVActivity) weakActivity.get();
        if (activity == null) return;

        String marcaAtual = activity.cftv != null ? activity.cftv.getMarca() : null;
        String modeloAtual = activity.cftv != null ? activity.cftv.getModelo() : null;
        // Models are looked up for the current brand, which may be null when no cftv or brand
        // exists.
        List<String> modelos = activity.listarCameras != null ? activity.listarCameras.getModelos(marcaAtual) : null;

        // With no known models, the text dialog opens, prefilled with the current model.
        if ((modelos == null) || (modelos.size() <= 0)) {
            activity.log.write("Bloco de CFTVModelo clicado mas nao tem modelos na lista: abrindo janela para editar modelo do CFTV");
            abrirDialogAdicionar(activity, modeloAtual);
            return;
        }
        activity.log.write("Bloco de CFTVModelo clicado, abrindo menu para escolher modelo do CFTV");

        //Cria um popup menu and add the items
        popupMenu = new PopupMenu(activity, v, 0, R.attr.actionOverflowMenuStyle, 0);
        Menu menu = popupMenu.getMenu();

        //Adiciona todos os modelos no menu, com ids a partir de 1
        Collections.sort(modelos);
        boolean mod = false;
        for (String m : modelos) {
            menu.add(1, menu.size() + 1, Menu.NONE, m);
            if (m.equals(modeloAtual)) mod = true;
        }

        //Adiciona a modelo escolhida pelo usuario, que nao estava nas modelos
        if (!mod && (modeloAtual != null)) {
            menu.add(1, 9998, Menu.NONE, modeloAtual);
        }

        //Adiciona botao "Adicionar nova modelo"
        menu.add(1, 9999, Menu.NONE, activity.getString(R.string.Adicionar_modelo));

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

        // Id 9998 is the model already in use, so there is nothing to save.
        if (item.getItemId() == 9998) {
            return true; //Nao tem nada pra fazer..., Volta pro usuario
        }
        if (item.getItemId() == 9999) {
            activity.log.write("Abrindo janela para adicionar novo modelo de CFTV");
            abrirDialogAdicionar(activity, null);
            return true;
        } else {
            //Item selecionado
            salvarModelo(activity, item.getTitle().toString());
            return true;
        }
    }

    private void abrirDialogAdicionar(ConfigCFTVActivity activity, String textoAtual) {
        //dialog select nome
        if (alertaDialog == null) {
            // Message and OK/Cancel buttons are set only when the dialog is created. Each call
            // refreshes the text, the 32-character limit and the callback.
            alertaDialog = new AlertaDialog();
            alertaDialog.setMensagem(activity.getString(R.string.Modelo_da_camera_IP_ou_DVR)).
                    setBotaoOK(R.string.OK).
                    setBotaoCancel(R.string.Cancelar);
        }
        alertaDialog.setEditTextText(textoAtual).setMaxLength(32).setCallback(this).show(activity.getSupportFragmentManager(), "CFTVModeloBloco.modeloAlerta");
    }

    @Override
    public void onAlertaClick(boolean positiveClicked) {
        // Saves only on OK with non-null text. Cancel does nothing.
        if (positiveClicked && (alertaDialog != null) && (alertaDialog.editTextText != null)) {
            //Get data
            ConfigCFTVActivity activity = (ConfigCFTVActivity) weakActivity.get();
            if (activity == null) return;
            //save name to cftv
            salvarModelo(activity, alertaDialog.editTextText);
        }
    }

    private void salvarModelo(ConfigCFTVActivity activity, String novoModelo) {
        // An empty string is turned into null, meaning no model.
        if ((novoModelo != null) && (novoModelo.equals(""))) {
            novoModelo = null;
        }
        String modeloAtual = null;
        if (activity.cftv != null) modeloAtual = activity.cftv.getModelo();
        // Saves when the values differ, treating null as a value. Example: current "A" with new
        // null saves, current null with new null does nothing.
        if (!((novoModelo == null) && (modeloAtual == null)) && ((novoModelo == null) || (!novoModelo.equals(modeloAtual)))) {
            //Alterou modelo, executar sincronizacao
            activity.log.write("Usuario alterou CFTVModelo para %s, iniciando sincronizacao", (novoModelo != null) ? novoModelo : "");
            if (activity.cftv == null) {
                // The cftv is created only once there is a real change to store.
                activity.cftv = activity.install.cftvs.criarNovo();
            }
            activity.cftv.setModelo(novoModelo);
            // Unlike the brand change, only the URL template is cleared here. The brand is kept.
            activity.cftv.urlTemplate = null;

            //Desmarcar funcionou das zonas que usam este CFTV
            for (int i=activity.install.zonas.size()-1; i >= 0; i--) {
                // Zones whose camera has the same idCFTV lose both working flags.
                ZonaData zonaData = activity.install.zonas.valueAtIndex(i);
                CFTVData cftv = zonaData.getCftv();
                if ((cftv != null) && (cftv.idCFTV == activity.cftv.idCFTV)) {
                    zonaData.setFuncionou(false);
                    zonaData.setFuncionouHD(false);
                }
            }

            //Desmarcar funcionou das pgms que usam este CFTV
            for (int i=activity.install.pgms.size()-1; i >= 0; i--) {
                // The same reset is applied to every PGM that uses this camera.
                PGMData pgmData = activity.install.pgms.valueAtIndex(i);
                CFTVData cftv = pgmData.getCftv();
                if ((cftv != null) && (cftv.idCFTV == activity.cftv.idCFTV)) {
                    pgmData.setFuncionou(false);
                    pgmData.setFuncionouHD(false);
                }
            }

            //Atualizar lista de blocos na memoria e no screen
            Config config = activity.memoryStorage.getConfig();
            // Blocks are refreshed before synchronization starts. Without a config, only the error
            // is logged.
            if (config != null) {
                activity.refreshBlocos(config);
                activity.iniciarSincronizacao(config, false);
            } else {
                activity.log.write("Trocou CFTVModelo, mas ERRO config retornado pelo memoryStorage is null!!");
            }
        }
    }
}
