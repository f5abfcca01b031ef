/*
 * Block showing one device access (AcessoData). refreshBloco derives the block's name, a model
 * line, a status line and an icon from the device data, and returns whether any of them changed. A
 * tap opens DispositivoActivity for the device. A rename dialog left in the fragment manager under
 * this block's tag is reconnected in the constructor, and its positive answer renames the device
 * locally and through the activity. Deleting only sets the access's excluir flag; removal is left
 * to the activity's delete-menu handling.
 */
package torlelor.viawebmobile.gui.social;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.BaseAcessoActivity;
import torlelor.viawebmobile.gui.acesso.AcessosActivity;
import torlelor.viawebmobile.gui.acesso.DispositivoActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.AcessoData;
import torlelor.viawebmobile.service.DispositivoData;

public class DispositivoBloco extends IconeNomeBloco implements AlertaDialog.AlertaCallback {
    private final AcessoData device;
    /**
     * When non-null it is sent to DispositivoActivity, and it is a precondition for the "this
     * smartphone" status text.
     */
    private final String userInstall;
    /**
     * Any non-zero value blocks deletion and the "this smartphone" text. It is always sent as the
     * Social extra.
     */
    private final int idUser;

    /**
     * Looked up once in the constructor; null when no fragment with the rename tag exists.
     */
    private final AlertaDialog alertaDialog;

    public DispositivoBloco(
            BaseAcessoActivity activity,
            int bull,
            AcessoData device,
            String userInstall,
            int idUser) {
        // The name starts empty; refreshBloco on the next line fills in the name, both text lines
        // and the icon.
        super(activity, bull, "");

        this.device = device;
        this.userInstall = userInstall;
        this.idUser = idUser;

        refreshBloco();

        // Reconnects an existing dialog with this tag to this block, so its answer reaches
        // onAlertaClick.
        alertaDialog = (AlertaDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("DispositivoBloco.nomeAlerta");
        if (alertaDialog != null)
            alertaDialog.setCallback(this);
    }

    @Override protected String getID() {
        return getID(device);
    }

    /**
     * The ID is unique per device, e.g. idDisp 42 gives "DispositivoBloco42". The activity uses it
     * to find an existing block before creating a new one.
     */
    public static String getID(AcessoData device) {
        return "DispositivoBloco" + device.dispositivo.idDisp;
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override public boolean refreshBloco() {
        // atualiza textos e retorna verdadeiro se mudou
        BaseAcessoActivity activity = (BaseAcessoActivity) weakActivity.get();
        if (activity == null)
            return false;

        boolean modificado = false;
        int nIcone = 0;

        String novoNome;
        if (!(novoNome = device.dispositivo.getNomeDescritivo(activity.getBaseContext())).equals(nome)) {
            modificado = true;
            nome = novoNome;
        }

        // Built as model, then ", system", then " version". For example, modelo "M1", sistema "S"
        // and versaoOS "9" give "M1, S 9". Without a model the line starts with the system. The
        // version is added only when a system is present.
        String modelo = device.dispositivo.modelo;
        if (device.dispositivo.sistema != null) {
            if (modelo != null) {
                modelo += ", " + device.dispositivo.sistema;
            } else
                modelo = device.dispositivo.sistema;

            if (device.dispositivo.versaoOS != null)
                modelo += " " + device.dispositivo.versaoOS;
        }
        // The comparison is null-aware, so going from text to null also counts as a change.
        if (modelo == null && ajuda1 != null
                || modelo != null && !modelo.equals(ajuda1)) {
            modificado = true;
            ajuda1 = modelo;
        }

        String novoAjuda2;
        boolean bloqueado = false;
        // First match wins: login blocked, then installation blocked, then logged out, then this
        // device. The Boolean flags count as false when null. Both blocked cases set bloqueado,
        // which picks the "nao" icons below.
        if(device.loginBloqueado != null && device.loginBloqueado) {
            novoAjuda2 = activity.getString(R.string.Usuario_bloqueado);
            bloqueado = true;
        } else if(device.instBloqueado != null && device.instBloqueado == true) {
            novoAjuda2 = activity.getString(R.string.Alarme_bloqueado);
            bloqueado = true;
        } else if(!device.logado)
            novoAjuda2 = activity.getString(R.string.Smartphone_sem_usuario);
        else if(userInstall != null && idUser == 0 && device.esteDevice)
            novoAjuda2 = activity.getString(R.string.Este_smartphone);
        else
            novoAjuda2 = null;

        if (novoAjuda2 == null && ajuda2 != null  ||
                novoAjuda2 != null && !novoAjuda2.equals(ajuda2)) {
            modificado = true;
            ajuda2 = novoAjuda2;
        }

        // ALARMENET and VW_STUDIO have their own icon sets. Any other or null app uses the mobile
        // set, the only one with a logged-out icon. DESABILITADO notifications select the icon
        // without "notif".
        if (device.dispositivo.app != null && device.dispositivo.app == DispositivoData.AppViaweb.ALARMENET) {
            // aplicacao e alarmenet
            if (bloqueado)
                nIcone = R.drawable.ic_bloco_naoalarmenet;
            else if(device.notificacao == AcessoData.NotifHab.DESABILITADO)
                nIcone = R.drawable.ic_bloco_alarmenet;
            else
                nIcone = R.drawable.ic_bloco_alarmenetnotif;

        } else if (device.dispositivo.app != null && device.dispositivo.app == DispositivoData.AppViaweb.VW_STUDIO) {
            if (bloqueado)
                nIcone = R.drawable.ic_bloco_naostudio;
            else
                nIcone = R.drawable.ic_bloco_studio;
        } else {
            // aplicacao e viaweb mobile
            if (bloqueado)
                nIcone = R.drawable.ic_bloco_naomobile;
            else if (!device.logado)
                nIcone = R.drawable.ic_bloco_deslogmobile;
            else if(device.notificacao == AcessoData.NotifHab.DESABILITADO)
                nIcone = R.drawable.ic_bloco_mobile;
            else
                nIcone = R.drawable.ic_bloco_mobilenotif;
        }
        // Drawable ids are compared as ints, so an unchanged icon does not mark the block as
        // modified.
        if (icone != nIcone) {
            modificado = true;
            icone = nIcone;
        }

        return modificado;
    }

    @Override public void onClick(View v) {
        BaseAcessoActivity activity = (BaseAcessoActivity) weakActivity.get();
        if (activity == null) return;

        activity.log.write("Bloco de Dispositivo-%d clicado, abrindo tela Dispositivo", device.dispositivo.idDisp);

        Intent intent = new Intent(activity.getApplicationContext(), DispositivoActivity.class);

        if (userInstall != null)
            intent.putExtra("DispositivoActivity.Instalacao", userInstall);

        // idUser and idDisp are always sent; the installation is sent only when known.
        intent.putExtra("DispositivoActivity.Social", this.idUser);
        intent.putExtra("DispositivoActivity.Device", this.device.dispositivo.idDisp);

        activity.startActivity(intent);
    }

    @Override
    public void onAlertaClick(boolean positivo) {
        // Proceeds only on a positive answer with a reconnected dialog, non-empty text and a name
        // that differs from the current one.
        if (!positivo || alertaDialog == null)
            return;

        // Usuario clicou no botao positivo do alerta
        String novoNome = alertaDialog.editTextText;
        if (novoNome == null || novoNome.equals(""))
            return;

        BaseAcessoActivity activity = (BaseAcessoActivity) weakActivity.get();
        if (activity == null)
            return;

        if (novoNome.equals(device.dispositivo.nome))
            return;

        activity.log.write("Usuario renomeou %d para %s, iniciando alteracao",
                device.dispositivo.idDisp, novoNome);

        /* Atualiza aqui pra agilidade */
        device.dispositivo.nome = novoNome;

        activity.alterarNomeDevice(novoNome);

        // Refreshing through the adapter makes the block recompute its texts from the renamed
        // device.
        activity.blocosAdapter.refreshBloco(this);
    }

    /**
     * This device and devices of other users are never deletable. Outside AcessosActivity every
     * other device is deletable.
     */
    @Override public boolean canDelete() {
        BaseAcessoActivity activity = (BaseAcessoActivity) weakActivity.get();
        if (activity == null || device.esteDevice || idUser != 0)
            return false;   /* nao pode excluir este device nem de outros usuarios */

        /* em AcessosActivity so se estiver logado ou com permissao de usuario social */
        return  !(activity instanceof AcessosActivity) ||
                (device.logado || activity.install.getPermissao(TipoPermissao.USUARIO_SOCIAL));
    }
    @Override public boolean onDelete() {
        BaseAcessoActivity activity = (BaseAcessoActivity) weakActivity.get();
        if (activity == null)
            return false;

        if (device.esteDevice)
            return false;

        // Returning true after only flagging excluir makes UsuarioSocialActivity skip this access
        // on its next refresh.
        activity.log.write("Bloco de Dispositivo-%d clicado para deletar, marcando acesso", device.dispositivo.idDisp);

        /* apenas marca pra excluir, vai excluir de verdade so quando chamar o menu excluir */
        device.excluir = true;

        return true;
    }
    @Override public boolean canMove() {
        return false;   /* nao pode ser arrastado */
    }
}
