/*
 * Base block for picking the DVR channel of a camera, either for a stored camera (BaseCameraData)
 * or, through the package-private constructor, for testing a CFTV directly. The CFTV's
 * getCanaisLimite decides the mode. Null means a single channel and disables the block, and a
 * first value of -1 means the channel is typed in an AlertaDialog. Otherwise a popup lists every
 * channel from the first to the second value. Dialog and menu results come back through
 * onAlertaSuccess and onMenuCFTVClick, which return the chosen channel or null.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.BaseCameraData;
import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

public abstract class BaseCameraCanalBloco extends NomeAjudaBloco
        implements PopupMenu.OnMenuItemClickListener, AlertaDialog.AlertaCallback {
    private PopupMenu popupMenu;
    private AlertaDialog alertaDialog;

    public static final String ID = "CameraCanalBloco";

    protected BaseCameraCanalBloco(BaseInstallActivity act, BaseCameraData cdata) {
        super(act, 120, act.getString(R.string.Canal_do_DVR));

        refreshBloco(act, cdata);

        FragmentManager fm = act.getSupportFragmentManager();
        // After the activity is recreated, a dialog still shown under this tag is found here and
        // gets this block as its callback again.
        alertaDialog = (AlertaDialog)fm.findFragmentByTag("BaseCameraCanalBloco.canalAlerta");
        if (alertaDialog != null) {
            alertaDialog.setCallback(this);
        }
    }

    BaseCameraCanalBloco(BaseInstallActivity act, CFTVData cftv, boolean paraTeste) {
        super(act, 120, act.getString(R.string.Canal_do_DVR_para_teste));

        // With no camera data, the channel comes from the CFTV's test channel.
        refreshBloco(act, (BaseCameraData)null, cftv);

        FragmentManager fm = act.getSupportFragmentManager();
        alertaDialog = (AlertaDialog)fm.findFragmentByTag("BaseCameraCanalBloco.canalAlerta");
        if (alertaDialog != null) {
            alertaDialog.setCallback(this);
        }
    }

    protected boolean refreshBloco(BaseInstallActivity act, BaseCameraData cdata) {
        CFTVData cftv = cdata != null ? cdata.getCftv() : null;
        return refreshBloco(act, cdata, cftv);
    }

    boolean refreshBloco(BaseInstallActivity act, BaseCameraData cdata, CFTVData cftv) {
        Integer canal = null;
        int[] limite = cftv != null ? cftv.getCanaisLimite() : null;
        // A non-null limit implies cftv is non-null, so the cftv.getCanalTeste call below is
        // reached only with a CFTV.
        boolean suportaMultiplosCanais = (limite != null);
        String novaAjuda;
        if (suportaMultiplosCanais) {
            canal = cdata != null ? cdata.getCanal() : cftv.getCanalTeste();
            // For example with limits {1, 16} and no channel set, the text is "1"; with channel 7
            // it is "7".
            novaAjuda = canal != null ? canal.toString() : String.valueOf(limite[0] != -1 ?
                    limite[0] : 1);
        } else {
            novaAjuda = cftv != null ?
                    act.getString(R.string.Esta_camera_nao_suporta_multiplos_canais) :
                    act.getString(R.string.Nenhuma_camera_selecionada);
        }
        boolean modif = false;
        if (!novaAjuda.equals(ajuda1)) {
            ajuda1 = novaAjuda;
            modif = true;
        }
        // The block is enabled only while the CFTV supports multiple channels; a change here also
        // counts as modified.
        if (enabled != suportaMultiplosCanais) {
            enabled = suportaMultiplosCanais;
            modif = true;
        }
        return modif;
    }

    protected void onClick(View view, BaseInstallActivity act, BaseCameraData cdata) {
        CFTVData cftv = cdata != null ? cdata.getCftv() : null;
        onClick(view, act, cdata, cftv);
    }

    void onClick(View view, BaseInstallActivity act, BaseCameraData cdata, CFTVData cftv) {
        int[] limite = cftv != null ? cftv.getCanaisLimite() : null;
        boolean suportaMultiplosCanais = (limite != null);
        if (!suportaMultiplosCanais) {
            return;
        } else {
            // limite[0] == -1 indica canal livre, digitado pelo usuario
            if (limite[0] == -1) {
                act.log.write("Bloco de CameraCanal clicado, abrindo dialog para digitar novo" +
                        " canal");

                // Built once and reused, taking numeric input of at most 4 characters, so typed
                // channels stay below 10000.
                if (alertaDialog == null) {
                    alertaDialog = new AlertaDialog();
                    alertaDialog.setMensagem(nome)
                            .setBotaoOK(R.string.OK)
                            .setBotaoCancel(R.string.Cancelar);

                    alertaDialog.configureEditText(InputType.TYPE_CLASS_NUMBER)
                            .setMaxLength(4);
                }

                // Prefills the field with the current channel, or "1" when none is set.
                Integer canal = cdata != null ? cdata.getCanal() : cftv.getCanalTeste();
                String nomeTxt = canal != null ? canal.toString() : String.valueOf(
                        limite[0] != -1 ? limite[0] : 1);

                alertaDialog.setEditTextText(nomeTxt)
                        .setCallback(this)
                        .show(act.getSupportFragmentManager(),
                                "BaseCameraCanalBloco.canalAlerta");

            } else {
                act.log.write("Bloco de CameraCanal clicado, abrindo menu para escolher um canal");
                popupMenu = new PopupMenu(act, view, 8,
                        R.attr.actionOverflowMenuStyle, 0);
                Menu menu = popupMenu.getMenu();
                // One item per channel, with the channel number as its item id; for example limits
                // {1, 4} give items 1, 2, 3 and 4.
                for (int c = limite[0]; c <= limite[1]; ++c) {
                    menu.add(1, c, 0, String.valueOf(
                            c));
                }
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();
            }
        }
    }

    protected Integer onAlertaSuccess(BaseInstallActivity act) {
        String s = alertaDialog != null ? alertaDialog.editTextText : null;
        // Empty text, a missing dialog or text that is not a number all yield null; the parsed
        // number is not checked against the limits here.
        if (s != null && !s.equals("")) {
            try {
                int canal = Integer.parseInt(s);
                return canal;
            } catch (NumberFormatException nfe) {
                act.log.write("Usuario alterou canal para %s, mas nao eh numero valido! Fique" +
                        " com o que tem", s);
                return null;
            }
        }
        return null;
    }

    protected Integer onMenuItemClick(MenuItem menuItem, BaseCameraData cdata) {
        return onMenuCFTVClick(menuItem, cdata != null ? cdata.getCftv() : null);
    }

    Integer onMenuCFTVClick(MenuItem menuItem, CFTVData cftv) {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        int[] limite = cftv != null ? cftv.getCanaisLimite() : null;
        if (limite != null) {
            int menuIdCanal = menuItem.getItemId();
            // Only ids within the CFTV's current limits are accepted; any other id, or a CFTV
            // without limits, gives null.
            if (menuIdCanal >= limite[0] && menuIdCanal <= limite[1]) {
                return menuIdCanal;
            }
        }
        return null;
    }

    @Override
    protected String getID() { return ID; }
}
