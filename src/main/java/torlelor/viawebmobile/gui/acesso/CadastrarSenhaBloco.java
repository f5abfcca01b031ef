/*
 * Fixed block that starts password registration on the alarm for the social user of a
 * BaseSocialActivity; its name and help text are set once in the constructor.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.service.SocialData;

public class CadastrarSenhaBloco extends NomeAjudaBloco {
    public static final String ID = "CadastrarSenhaBloco";
    protected final SocialData social;

    CadastrarSenhaBloco(BaseSocialActivity activity) {
        super(activity, 70, activity.getString(R.string.Cadastrar_senha_no_alarme));

        this.ajuda1 = activity.getString(R.string.Cadastra_descadastra_ou_altera);

        social = activity.social;
    }

    @Override
    protected String getID() {
        return ID;
    }

    @Override
    public boolean refreshBloco() {
        // didnt change
        return false;
    }

    @Override
    public void onClick(View view) {

        BaseSocialActivity activity = (BaseSocialActivity)weakActivity.get();
        if(activity == null || activity.social == null || activity.install == null) {
            return;
        }

        activity.log.write("Bloco CadastrarSenhaBloco clicado");

        // Reached only while the activity still has a social user and an installation; the
        // registration flow itself runs in the activity.
        activity.iniciarCadastroSenha();
    }

    @Override
    public boolean canMove() {
        return false;
    }

}
