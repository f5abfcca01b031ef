/*
 * Block that lets an administrator set a user's password position number. onClick refuses users
 * without the combined admin permission mask. It also refuses when a password is already saved for
 * the user, and otherwise opens a numeric input dialog pre-filled with the current position.
 * onAlertaClick checks the entered value, refuses a position held by another user, moves the
 * stored user name to the new position and saves it through the activity. The input dialog is
 * found again by tag after recreation, so its callback points at the current block.
 */
package torlelor.viawebmobile.gui.acesso;

import android.text.InputType;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.config.UsuarioData;
import torlelor.viawebmobile.gui.BaseAcessoActivity;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class PosSenhaBloco extends BasePosSenhaBloco implements AlertaDialog.AlertaCallback {

	private AlertaDialog alertaDialog;

    PosSenhaBloco(BaseSocialActivity act) {
        super(act);
		refreshBloco();

		// The fragment manager keeps a shown dialog across activity recreation, so the constructor
		// reattaches the callback. Without that, OK on a restored dialog would reach nobody.
		FragmentManager fm = act.getSupportFragmentManager();
		alertaDialog = (AlertaDialog)fm.findFragmentByTag("PosSenhaBloco.posAlerta");
		if(alertaDialog != null) alertaDialog.setCallback(this);
    }

    @Override
    public void onClick(View v) {
		BaseAcessoActivity act = (BaseAcessoActivity) weakActivity.get();
		if(act == null) return;

		act.log.write("PosSenhaBloco clicado, abrindo dialog para digitar posicao da Senha");

		// Four permission bits are OR-ed into one mask and checked in a single call.
		if (!act.install.getPermissao(TipoPermissao.PROPRIETARIOS.getValue()
				| TipoPermissao.BLOQUEIO_DISPS.getValue()
				| TipoPermissao.USUARIO_SOCIAL.getValue()
				| TipoPermissao.ENVIAR_CONFIG.getValue()))
		{
			act.log.write("PosSenhaBloco-%d clicado mas ERRO, usuario nao eh Administrador do alarme %s", social == null ? null : social.idUser, act.install.user);
			new AlertaDialog().setMensagem(R.string.Alteracao_restrita_aos_administradores_do_alarme).show(act.getSupportFragmentManager(), "PosSenhaBloco.numAlerta");
			return;
		}


		// A password can only be re-positioned after it is deleted. A null temSenhaSalva or
		// posicaoUsuario counts as no saved password.
		boolean temSenha = (social != null && social.posicaoUsuario != null
						&& (social.temSenhaSalva) != null && social.temSenhaSalva);

		if(temSenha){
            new AlertaDialog().setMensagem(act.getString(R.string.Apague_a_senha_antes)).setBotaoOK(R.string.OK).show(act.getSupportFragmentManager(), "PosSenhaBloco.numAlerta");
        }else{
			// The dialog is built once, as a numeric field limited to 5 characters, and reused.
			// The message and pre-filled text are reset on every open.
			if(alertaDialog == null){
				alertaDialog = new AlertaDialog();
		        alertaDialog.setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar);
				alertaDialog.configureEditText(InputType.TYPE_CLASS_NUMBER).setMaxLength(5);
			}
			alertaDialog.setMensagem(act.getString(R.string.Posicao_do_Usuario_Numero_da_Senha));
			// With no current position the field starts empty, which on OK means clearing the
			// position.
			String posicaoStr = (social != null &&  social.posicaoUsuario != null) ? social.posicaoUsuario.toString() : "";
			alertaDialog.setEditTextText(posicaoStr).setCallback(this).show(act.getSupportFragmentManager(), "PosSenhaBloco.posAlerta");
		}
    }

	@Override
	public void onAlertaClick(boolean isBotaoOK) {
		if(isBotaoOK && alertaDialog != null) {
			final String novaPosicaoStr = alertaDialog.editTextText;
			// Accepted values are empty (no position) or whole numbers from 0 to 999. Example:
			// "12" gives 12, "" gives null, and "1000" or "-3" are rejected and only logged, so
			// the old position stays.
			if(novaPosicaoStr == null) return;

			BaseSocialActivity act = (BaseSocialActivity) weakActivity.get();
			if(act == null) return;

			Integer novaPosicao;

			try {
				novaPosicao = novaPosicaoStr.equals("") ? null : Integer.parseInt(novaPosicaoStr);
				if(novaPosicao != null && (novaPosicao < 0 || novaPosicao >= 1000)) throw new NumberFormatException();
			} catch (NumberFormatException e) {
				act.log.write("Usuario alterou posicaoUsuario para %s, mas nao eh numero valido! Fique com o que tem", novaPosicaoStr);
				return;
			}

			Integer oldPosicao = (social != null && social.posicaoUsuario != null) ? social.posicaoUsuario : null;
			// Zero means no position, so "0" behaves like an empty field.
			if(novaPosicao != null && novaPosicao == 0) novaPosicao = null;//Nao salvar zero

			// Nothing is done when old and new are both null or equal. Example: old 5 and new 5
			// skips; old 5 and new null goes on and clears the position.
			if(!(oldPosicao == null && novaPosicao == null) && (oldPosicao == null || !oldPosicao.equals(novaPosicao))){

				// If another social entry already uses the target position, the owner's name (or a
				// "user X" fallback) is shown and nothing changes.
				if(novaPosicao != null && act.findInSociais(novaPosicao) != null){
					UsuarioData uData = act.install.usuarios.getID(novaPosicao);
					String usuarioNome = (uData == null) ? null : uData.getNome();
					if(usuarioNome == null) usuarioNome = act.getString(R.string.Usuario_X, novaPosicao);
					String msg = act.getString(R.string.A_senha_pertence_ao_usuario_s, usuarioNome);
					new AlertaDialog().setMensagem(msg).setBotaoOK(R.string.OK).show(act.getSupportFragmentManager(), "PosSenhaBloco.numAlerta");
				}else{

					//Copiar o nome do usuario para a nova posicao
					if(oldPosicao != null){
						UsuarioData oldUsuario = act.install.usuarios.getID(oldPosicao);
						if(novaPosicao != null && oldUsuario != null)
							act.install.usuarios.obterCriar(novaPosicao).setNome(oldUsuario.getNome());
						if(oldUsuario != null) act.install.usuarios.remove(oldUsuario);
					}

					act.salvarPosicaoUsuario(novaPosicao, true);
				}
			}

		}
	}

	@Override
	public boolean canMove() {
		return false;
	}
}
