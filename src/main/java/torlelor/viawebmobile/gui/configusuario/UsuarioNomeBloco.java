/*
 * Shows one user slot's name, with the `Usuario_X` text for that number as help and as the
 * fallback name. A tap first checks the owner permissions and then opens an edit dialog limited to
 * 18 characters. On OK, an empty entry removes the user and any other text stores the new name;
 * the block is then redrawn and a sync starts. The constructor reattaches a dialog the fragment
 * manager restored under this block's tag, so its OK still reaches this block.
 */
package torlelor.viawebmobile.gui.configusuario;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.config.UsuarioData;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class UsuarioNomeBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {
    /**
     * A 1-based slot number shared by the ID, the default text and the user lookup.
     */
    private final int numUsuario;

    /**
     * Built once and reused across taps. `onAlertaClick` reads the typed text from it.
     */
    private AlertaDialog alertaDialog;

    UsuarioNomeBloco(ConfigUsuariosActivity activity, int numUsuario) {
        // The name starts empty and `refreshBloco` fills it right after.
        super(activity, numUsuario, "");
        this.numUsuario = numUsuario;

        refreshBloco();

        // A dialog the fragment manager restored under this tag would otherwise have no callback.
        alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag(UsuarioNomeBloco.class.getSimpleName() + ".nomeAlerta");
        if (alertaDialog != null) {
            alertaDialog.setCallback(this);
        }
    }

    @Override
    protected String getID() {
        return getID(numUsuario);
    }

    public static String getID(int numUsuario) {
        return UsuarioNomeBloco.class.getSimpleName() + numUsuario;
    }

    @Override
    public boolean refreshBloco() {
        ConfigUsuariosActivity activity = (ConfigUsuariosActivity) weakActivity.get();
        if (activity == null) {
            return false;
        }

        // Pega os textos a serem mostrados no Bloco baseados na configuracao do usuario
        // Texto default eh Usuario X
        String textoAjudaDefault = activity.getString(R.string.Usuario_X, numUsuario);
        // When slot 4 has no user data, both the name and the help show the default text for 4.
        UsuarioData usuario = activity.install.usuarios.getID(numUsuario);
        String nomeUsuario = usuario != null ? usuario.getNome() : null;
        if (nomeUsuario == null) {
            nomeUsuario = textoAjudaDefault;
        }

        boolean alterado = false;
        // Reports a change when either text differs, so the adapter knows to redraw.
        if (!super.nome.equals(nomeUsuario) || !textoAjudaDefault.equals(super.ajuda1)) {
            alterado = true;
        }

        super.nome = nomeUsuario;
        super.ajuda1 = textoAjudaDefault;

        return alterado;
    }

    @Override
    public void onClick(View v) {
        ConfigUsuariosActivity activity = (ConfigUsuariosActivity) weakActivity.get();
        if (activity == null) {
            return;
        }

        activity.log.write("Bloco de UsuarioNome-%d clicado, abrindo dialog para digitar novo nome", numUsuario);

        // Verifica as permissoes de dono do alarme
        if (!activity.install.getPermissao(TipoPermissao.PROPRIETARIOS.getValue() | TipoPermissao.BLOQUEIO_DISPS.getValue() |
                TipoPermissao.USUARIO_SOCIAL.getValue() | TipoPermissao.ENVIAR_CONFIG.getValue())) {
            // The four permission values are passed OR-ed into one mask.
            activity.log.write("UsuarioNomeBloco-%d clicado mas ERRO, usuario nao eh Administrador do alarme %s", numUsuario, activity.install.user);
            new AlertaDialog().setMensagem(R.string.Alteracao_restrita_aos_administradores_do_alarme)
                    .show(activity.getSupportFragmentManager(), "PosSenhaBloco.numAlerta");
            return;
        }

        // Abre um dialog com o nome do usuario para que seja alterado
        if (alertaDialog == null) {
            alertaDialog = new AlertaDialog();
            alertaDialog.setMensagem(activity.getString(R.string.Nome_do_usuario_X, numUsuario))
                    .setBotaoOK(R.string.OK)
                    .setBotaoCancel(R.string.Cancelar);
        }

        UsuarioData usuario = activity.install.usuarios.getID(numUsuario);
        String nomeUsuario = usuario != null ? usuario.getNome() : null;
        // When no user exists, null is passed as the initial text.
        alertaDialog.setEditTextText(nomeUsuario)
                .setMaxLength(18)
                .setCallback(this)
                .show(activity.getSupportFragmentManager(), UsuarioNomeBloco.class.getSimpleName() + ".nomeAlerta");
    }

    @Override
    public void onAlertaClick(boolean ehOK) {
        // Cancel, a missing dialog or missing text ends without changes.
        if (!ehOK || this.alertaDialog == null || this.alertaDialog.editTextText == null) {
            return;
        }

        ConfigUsuariosActivity activity = (ConfigUsuariosActivity) weakActivity.get();
        if (activity == null) {
            return;
        }

        // Empty input becomes null, which below means "remove this user".
        String nome = this.alertaDialog.editTextText.equals("") ? null : this.alertaDialog.editTextText;

        UsuarioData usuario = activity.install.usuarios.getID(numUsuario);
        String nomeAnterior = usuario != null ? usuario.getNome() : null;

        // Se os nomes sao iguais nao tem motivo para reconfigurar a central
        if ((nome == null && nomeAnterior == null) || (nome != null && nome.equals(nomeAnterior))) {
            return;
        }

        activity.log.write("Usuario renomeou usuario %d para %s, iniciando sincronizacao", numUsuario, nome != null ? nome : "");

        // Nome vazio remove o usuario, caso contrario grava o novo nome
        if (usuario != null && nome == null) {
            activity.install.usuarios.remove(usuario);
        } else {
            usuario = activity.install.usuarios.obterCriar(numUsuario);
            usuario.setNome(nome);
        }

        // Atualiza na tela direto
        activity.blocosAdapter.refreshBloco(this);

        Config config = activity.memoryStorage.getConfig();
        if (config != null) {
            // Unlike the menu refresh in `ConfigUsuariosActivity`, this passes false.
            activity.iniciarSincronizacao(config, false);
        } else {
            activity.log.write("Trocou nome usuario, mas ERRO config retornado pelo memoryStorage is null!!");
        }
    }
}
