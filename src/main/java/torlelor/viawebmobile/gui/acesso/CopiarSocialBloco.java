/*
 * A spinner-icon block on the accesses screen that lets the logged-in user copy configurations to
 * another social user. onClick builds a popup menu from the activity's sociais list, and
 * onMenuItemClick hands the chosen entry to activity.copiarConfigsSocial. refreshBloco keeps the
 * enabled state and the spinner in step with that list and with the manager's processing flag. The
 * processando field links these steps: a started copy sets it, and a later refresh clears it once
 * the manager stops processing.
 */
package torlelor.viawebmobile.gui.acesso;

import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.LoginSocialManager;
import torlelor.viawebmobile.service.SocialData;

class CopiarSocialBloco extends SpinIconeBloco implements PopupMenu.OnMenuItemClickListener
{
    static final String ID = "CopiarSocialBloco";
    /**
     * Becomes true only after copiarConfigsSocial reports a started copy; refreshBloco clears it
     * once getGerenciarAcessos() is no longer processing.
     */
    private boolean processando = false;
    /**
     * Kept so that onMenuItemClick can dismiss the menu it came from and drop the reference.
     */
    private PopupMenu popupMenu;

    CopiarSocialBloco(BaseAcessosActivity activity)
    {
        super(activity, 410, activity.getString(R.string.Enviar_configuracoes_para_outro_usuario));
        refreshBloco();
    }

    @Override
    protected String getID()
    {
        return ID;
    }

    /**
     * Returns true when enabled or spinGirando changed, so the caller knows to redraw. The block
     * is enabled only while at least one social user exists; e.g. going from 0 to 2 entries flips
     * enabled to true and returns true.
     */
    @Override
    public boolean refreshBloco()
    {
        BaseAcessosActivity activity = (BaseAcessosActivity) weakActivity.get();
        if (activity == null)
            return false;
        boolean algoMudou = false;
        SparseArray<SocialData> sociais = activity.getGerenciarAcessos().sociais;
        boolean temSocial = sociais != null && sociais.size() > 0;
        if (enabled != temSocial)
        {
            enabled = temSocial;
            algoMudou = true;
        }
        // The manager is polled only while a copy started here is pending, so other manager
        // activity never starts this spinner.
        if (processando)
            processando = activity.getGerenciarAcessos().estaProcessando();
        if (spinGirando != processando)
        {
            spinGirando = processando;
            algoMudou = true;
        }
        return algoMudou;
    }

    @Override
    public void onClick(View view)
    {
        BaseAcessosActivity activity = (BaseAcessosActivity) weakActivity.get();
        Config config = activity != null ? activity.memoryStorage.getConfig() : null;
        if (activity == null || config == null)
            return;
        SparseArray<SocialData> sociais = activity.getGerenciarAcessos().sociais;
        if (sociais == null || sociais.size() == 0)
        {
            activity.log.write("Bloco de CopiarInstall clicado, mas ERRO nao havia usuarios para copiar para");
            return;
        }
        // Copying needs a logged-in social identity; without one the user gets an alert instead of
        // the menu.
        if (LoginSocialManager.idSocial == null)
        {
            activity.log.write("Bloco de CopiarInstall clicado mas ERRO, usuario ainda nao logou!");
            new AlertaDialog()
                    .setMensagem(R.string.Faca_um_login_para_poder_modificar_os_acessos)
                    .show(activity.getSupportFragmentManager(), "CopiarSocialBloco.ownerAlerta");
            return;
        }
        activity.log.write("Bloco de CopiarInstall clicado, abrindo menu para escolher o alarme para copiar");
        popupMenu = new PopupMenu(activity, view, Gravity.NO_GRAVITY,
                R.attr.actionOverflowMenuStyle, 0);
        Menu menu = popupMenu.getMenu();
        for (int i = 0; i < sociais.size(); i++)
        {
            SocialData social = sociais.valueAt(i);
            // Each item's id is the target's idUser, and onMenuItemClick uses it as the key back
            // into sociais.
            menu.add(1, social.idUser, Menu.NONE, social.getNome(activity.getBaseContext()));
        }
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if (popupMenu != null)
        {
            popupMenu.dismiss();
            popupMenu = null;
        }
        BaseAcessosActivity activity = (BaseAcessosActivity) weakActivity.get();
        SparseArray<SocialData> sociais = activity != null ? activity.getGerenciarAcessos().sociais : null;
        if (activity == null || sociais == null)
            return false;
        // If the list changed after the menu was built and the id is no longer a key, get returns
        // null and the click is ignored.
        SocialData social = sociais.get(item.getItemId());
        if (social == null)
            return false;
        activity.log.write("Usuario copiando configs para %d, iniciando", social.idUser);
        // The spinner starts only when the copy actually started; on false the block stays idle,
        // but the click is still consumed.
        if (activity.copiarConfigsSocial(social))
        {
            processando = true;
            activity.blocosAdapter.refreshBloco(this);
        }
        return true;
    }

    @Override
    public boolean canMove()
    {
        return false;
    }
}
