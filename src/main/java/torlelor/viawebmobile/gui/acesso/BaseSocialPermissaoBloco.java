/*
 * Shows and changes the access level of the social user held by a BaseSocialActivity. refreshBloco
 * reads the user's permissions, rewrites the help line only when the level changes, and keeps a
 * spinner running while a requested change is still being processed. A click builds a popup menu
 * that subclasses fill in prepararMenu. The chosen item's id is passed straight to setNivelAcesso
 * as the new level.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;

abstract class BaseSocialPermissaoBloco extends SpinIconeBloco implements PopupMenu.OnMenuItemClickListener {

    public static final String ID = "SocialPermissaoBloco";
    /**
     * Starts at -1, no level, so the first refresh writes ajuda1.
     */
    int permissoes = -1;
    /**
     * Set only after setNivelAcesso accepts a change; each refresh clears it once the access
     * manager stops processing, and it then stays false until the next choice.
     */
    private boolean processando = false;
    PopupMenu popupMenu;

    BaseSocialPermissaoBloco(BaseSocialActivity activity) {
        super(activity, 40, activity.getString(R.string.Nivel_de_acesso));
        refreshBloco();
    }

    @Override
    protected String getID() {
        return ID;
    }

    @Override
    public boolean refreshBloco() {
        boolean requireUpdate = false;

        BaseSocialActivity activity = (BaseSocialActivity)weakActivity.get();
        if(activity == null || activity.social == null) {
            return false;
        }

        int permissoes;
        if(activity.social.permissoes != null) {
            permissoes = activity.social.permissoes;
        } else {
            // A record without permissions counts as the USUARIO level, so null and an explicit
            // USUARIO value show the same text.
            permissoes = TipoPermissao.USUARIO.getValue();
        }

        if(this.permissoes != permissoes) {
            this.permissoes = permissoes;
            this.ajuda1 = getDescricao(permissoes, activity);
            requireUpdate = true;
        }

        if(processando) {
            processando = activity.getGerenciarAcessos().estaProcessando();
        }
        if(this.spinGirando != processando) {
            this.spinGirando = processando;
            requireUpdate = true;
        }

        return requireUpdate;
    }

    abstract void prepararMenu();
    abstract String getDescricao(int permissao, BaseActivity activity);

    @Override
    public void onClick(View view) {

        BaseSocialActivity activity = (BaseSocialActivity)weakActivity.get();
        if(activity == null || activity.social == null) {
            return;
        }

        activity.log.write("Bloco SocialPermissao clicado, abrindo menu para escolher um outro nivel de acesso");

        // The menu is created before prepararMenu runs so subclasses can add their items to
        // popupMenu.
        popupMenu = new PopupMenu(activity, view, 0, R.attr.actionOverflowMenuStyle, 0);
        prepararMenu();
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (popupMenu != null) {
            // Dismissed and cleared before the activity check, so the menu is released even when
            // the click is then ignored.
            popupMenu.dismiss();
            popupMenu = null;
        }

        BaseSocialActivity activity = (BaseSocialActivity)weakActivity.get();
        if(activity == null || activity.social == null) {
            return false;
        }

        // Menu item ids double as permission values, so prepararMenu must add items whose ids are
        // the levels to apply.
        int nivelAcesso = item.getItemId();

        String nivelAcessoDesc = getDescricao(nivelAcesso, activity);

        activity.log.write("Menu de SocialPermissao clicado, adicionando permissao %s a %s", nivelAcessoDesc, activity.social.getNome(activity));
        if(activity.setNivelAcesso(nivelAcesso, activity.social)) {
            processando = true;
            // Refreshing right away starts the spinner.
            activity.blocosAdapter.refreshBloco(this);
        }

        return true;
    }

    @Override
    public boolean canMove() {
        return false;
    }
}
