/*
 * Shows one social user of an alarm as a list block whose name, icon and two help lines come from
 * a SocialData record. The constructor stores the record and runs refreshBloco, which compares
 * each derived text and the icon with the current field and reports whether anything changed.
 * updateSocialData only swaps the record, so a later refreshBloco is needed to show the new
 * values. A click opens SocialActivity for that user, and a delete only flags the record.
 * Subclasses supply the text for a permission level through getDescricao.
 */
package torlelor.viawebmobile.gui.acesso;

import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.AcessoData;
import torlelor.viawebmobile.service.LoginSocialManager;
import torlelor.viawebmobile.service.SocialData;

abstract class BaseSocialBloco extends IconeNomeBloco {

    private SocialData social;

    BaseSocialBloco(BaseAcessosActivity activity, int posicao, SocialData social) {
        super(activity, posicao, "");

        this.social = social;
        // Default icon before the first refresh; refreshBloco swaps it to the notification icon
        // when any device of the user has notifications enabled.
        this.icone = R.drawable.ic_bloco_social;

        refreshBloco();
    }

    @Override
    protected String getID() {
        return getID(social);
    }

    /**
     * Static so callers can build the same key from a SocialData without a block; idUser 7 gives
     * "SocialBloco7", and two records with the same idUser share one key.
     */
    static public String getID(SocialData social) {
        return "SocialBloco" + social.idUser;
    }

    public void updateSocialData(SocialData social) {
        this.social = social;
    }

    @Override
    public boolean refreshBloco() {
        boolean requireUpdate = false;

        // The activity is held weakly; once it is gone there is nothing to resolve strings
        // against, so the block reports no change.
        BaseAcessosActivity activity = (BaseAcessosActivity)weakActivity.get();
        if(activity == null) {
            return false;
        }

        String nome = this.social.getNome(activity.getBaseContext());
        if(!nome.equals(this.nome)) {
            this.nome = nome;
            requireUpdate = true;
        }

        SparseArray<AcessoData> devices = this.social.devices;
        boolean notifAtivada = false;
        int numDevices = devices.size();
        // Stops at the first device with notifications enabled; an empty device list leaves the
        // plain social icon.
        for(int indice=0; indice < numDevices; indice++) {
            AcessoData device = devices.valueAt(indice);
            if(device.notificacao == AcessoData.NotifHab.HABILITADO) {
                notifAtivada = true;
                break;
            }
        }

        if(notifAtivada) {
            if(this.icone != R.drawable.ic_bloco_socialnotif) {
                this.icone = R.drawable.ic_bloco_socialnotif;
                requireUpdate = true;
            }
        } else {
            if(this.icone != R.drawable.ic_bloco_social) {
                this.icone = R.drawable.ic_bloco_social;
                requireUpdate = true;
            }
        }

        String ajuda1 = this.social.getEmailERedeSocial();
        // A missing email becomes an empty string so the equals check below works on a non-null
        // value.
        if(ajuda1 == null) {
            ajuda1 = "";
        }
        if(!ajuda1.equals(this.ajuda1)) {
            this.ajuda1 = ajuda1;
            requireUpdate = true;
        }

        int permissoes;
        // A record without permissions is shown with the text for the USUARIO level.
        if(social.permissoes != null) {
            permissoes = social.permissoes;
        } else {
            permissoes = TipoPermissao.USUARIO.getValue();
        }
        ajuda1 = getDescricao(permissoes, activity);
        // The variable ajuda1 is reused here for the second help line; ajuda2 may still be null on
        // the first refresh, hence the null check.
        if(this.ajuda2 == null || !this.ajuda2.equals(ajuda1)) {
            this.ajuda2 = ajuda1;
            requireUpdate = true;
        }

        return requireUpdate;
    }


    abstract String getDescricao(int permissoes, BaseActivity activity);

    @Override
    public void onClick(View view) {
        BaseAcessosActivity activity = (BaseAcessosActivity)weakActivity.get();
        if(activity == null) {
            return;
        }

        // The user with idUser 0 skips this check; every other user needs the PROPRIETARIOS,
        // BLOQUEIO_DISPS, USUARIO_SOCIAL and ENVIAR_CONFIG bits ORed into one mask on the current
        // installation.
        if(social.idUser != 0) {
            if (!activity.install.getPermissao(TipoPermissao.PROPRIETARIOS.getValue() | TipoPermissao.BLOQUEIO_DISPS.getValue() | TipoPermissao.USUARIO_SOCIAL.getValue() | TipoPermissao.ENVIAR_CONFIG.getValue())) {
                activity.log.write("Bloco de Social-%d clicado mas ERRO, usuario nao eh Administrador do alarme %s", social.idUser, activity.install.user);
                AlertaDialog alerta = new AlertaDialog().setMensagem(R.string.Alteracao_restrita_aos_administradores_do_alarme);
                alerta.show(activity.getSupportFragmentManager(), "SocialBloco.socialAlerta");
                return;
            }
        }

        // Even when the permission check passes, the screen opens only with a loaded config and a
        // social login; otherwise a warning is shown instead.
        if(activity.memoryStorage.getConfig() != null && LoginSocialManager.idSocial != null) {
            activity.log.write("Bloco de Social-%d clicado, abrindo tela Social", social.idUser);

            Intent intent = new Intent(activity.getApplicationContext(), SocialActivity.class);
            // SocialActivity receives the installation user and the social idUser as extras.
            intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
            intent.putExtra("SocialActivity.Social", this.social.idUser);
            activity.startActivity(intent);

        } else {
            activity.log.write("Bloco de Social-%d clicado mas ERRO, usuario ainda nao logou!", this.social.idUser);
            AlertaDialog alerta = new AlertaDialog().setMensagem(R.string.Faca_um_login_para_poder_modificar_os_acessos);
            alerta.show(activity.getSupportFragmentManager(), "SocialBloco.socialAlerta");
        }

    }

    @Override
    public boolean canDelete() {
        BaseAcessosActivity activity = (BaseAcessosActivity)weakActivity.get();
        if(activity == null) {
            return false;
        }

        // bloqueia exclusao do usuario com idUser 0
        if(social.idUser == 0) {
            return false;
        }

        // Deleting needs the USUARIO_SOCIAL permission on the current installation.
        if(activity.install.getPermissao(TipoPermissao.USUARIO_SOCIAL)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onDelete() {
        BaseAcessosActivity activity = (BaseAcessosActivity)weakActivity.get();
        if(activity == null) {
            return false;
        }

        if(activity.install.getPermissao(TipoPermissao.USUARIO_SOCIAL)) {
            activity.log.write("Bloco de Social-%d clicado para deletar, marcando acesso", social.idUser);
            // Only flags the record for exclusion, then returns true to accept the delete.
            social.excluir = true;
            return true;
        }

        return false;
    }

    @Override
    public boolean canMove() {
        return false;
    }
}
