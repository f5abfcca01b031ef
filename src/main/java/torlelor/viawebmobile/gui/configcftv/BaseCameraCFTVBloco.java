/*
 * Base block for choosing which CFTV (DVR or IP camera) a camera entry uses, with a subclass
 * supplying the BaseCameraData. ajuda1 holds the chosen CFTV's descriptive name or a no-camera
 * message. onClick lists every CFTV of the installation in a popup, together with a no-camera item
 * and an add item. The onMenuItemClick helper turns the picked item into the CFTV the caller
 * should keep, or opens ConfigCFTVActivity to add a new one.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.BaseCameraData;
import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

public abstract class BaseCameraCFTVBloco extends NomeAjudaBloco
        implements PopupMenu.OnMenuItemClickListener {
    public static final String ID = "CameraCFTVBloco";

    public static final int CAM_CFTV_REQUEST_CODE = 2238;

    /**
     * Kept so the menu helper can dismiss it after a pick.
     */
    private PopupMenu popupMenu;

    protected BaseCameraCFTVBloco(BaseInstallActivity act, BaseCameraData cdata) {
        super(act, 110, act.getString(R.string.Camera_DVR));

        CFTVData cftv = cdata != null ? cdata.getCftv() : null;

        ajuda1 = cftv != null ? cftv.getNomeDescritivo(act) :
                act.getString(R.string.Nenhuma_camera_selecionada);
    }

    protected boolean refreshBloco(BaseInstallActivity act, BaseCameraData cdata) {
        boolean modif = false;
        CFTVData cftv = cdata != null ? cdata.getCftv() : null;

        String novaAjuda = cftv != null ? cftv.getNomeDescritivo(act) :
                act.getString(R.string.Nenhuma_camera_selecionada);
        if (!novaAjuda.equals(ajuda1)) {
            ajuda1 = novaAjuda;
            modif = true;
        }
        return modif;
    }

    @Override
    public void onClick(View view) {
        BaseInstallActivity act = (BaseInstallActivity) weakActivity.get();
        if (act == null) {
            return;
        } else {
            act.log.write("Bloco de CameraCFTV clicado, abrindo menu para escolher um CFTV");
            popupMenu = new PopupMenu(act, view, Gravity.NO_GRAVITY,
                    R.attr.actionOverflowMenuStyle, 0);
            Menu menu = popupMenu.getMenu();
            // Starts at 0, so only negative CFTV ids lower it.
            int minID = 0;
            for (int i = 0, n = act.install.cftvs.size(); i < n; ++i) {
                CFTVData cftv = act.install.cftvs.valueAtIndex(i);
                String nome = cftv.getNomeDescritivo(act);

                menu.add(1, cftv.idCFTV, 0, nome);
                if (cftv.idCFTV < minID) {
                    minID = cftv.idCFTV;
                }
            }
            // "Nenhuma camera" recebe um id abaixo de todos os CFTVs existentes
            minID -= 100;
            // For example with CFTV ids 3 and 5, minID stays 0 and this item gets -100; with an id
            // of -20 it gets -120.
            menu.add(1, minID, 0,
                    act.getString(R.string.Nenhuma_camera));
            // Id 0 marks the add item, which onMenuItemClick checks for.
            menu.add(1, 0, 0,
                    act.getString(R.string.Adicionar_DVR_camera_IP));

            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        }
    }

    protected CFTVData onMenuItemClick(MenuItem menuItem, BaseInstallActivity act,
            BaseCameraData cdata) {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        int menuIdCFTV = menuItem.getItemId();
        if (menuIdCFTV == 0) {
            act.log.write("Abrindo tela Adicionar CFTV");
            Intent it = new Intent(act.getApplicationContext(), ConfigCFTVActivity.class);
            it.putExtra("BaseInstallActivity.Instalacao", act.install.user);
            act.startActivityForResult(it, CAM_CFTV_REQUEST_CODE);
            // While the add screen is open, the camera keeps its current CFTV.
            return cdata != null ? cdata.getCftv() : null;
        } else {
            // The no-camera item's id lies below every CFTV id, so it matches none of them here.
            CFTVData cftv = act.install.cftvs.getID(menuIdCFTV);
            return cftv;
        }
    }

    @Override
    protected String getID() { return ID; }
}
