/*
 * Shows and edits the display name of the user slot tied to the activity's social data, stored in
 * install.usuarios under posicaoUsuario. onClick opens a text dialog prefilled with the stored
 * name or the first social name. onAlertaClick sets or removes the stored name, redraws the block
 * and starts a synchronisation. refreshBloco rebuilds the title and help text. Without a user
 * position, the block only explains that a position must be set first.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.UsuarioData;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.SocialData;

class UsuarioNomeBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {

	static final String ID = "UsuarioNomeBloco";
	
	private AlertaDialog alertaDialog;
	protected final SocialData social;
	
	UsuarioNomeBloco(BaseSocialActivity activity) {
		super(activity, 33, "");
		// The SocialData reference is captured once at construction, so a later change to
		// activity.social does not reach this block.
		social = activity.social; //nao pode mudar
		refreshBloco();
		alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag(ID+".nomeAlerta");
		if(alertaDialog != null) {
			alertaDialog.setCallback(this);
		}
	}

	@Override
	public void onClick(View v) {
		BaseSocialActivity activity = (BaseSocialActivity) weakActivity.get();
		if(activity == null) {
			return;
		}
		if(social != null && social.posicaoUsuario != null) {
			activity.log.write("Bloco de UsuarioNome-%d clicado, abrindo dialog para digitar novo nome", social.posicaoUsuario);
			if(alertaDialog == null) {
				alertaDialog = new AlertaDialog();
				alertaDialog.setMensagem(activity.getString(R.string.Nome_do_usuario_X, social.posicaoUsuario));
				alertaDialog.setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar);
			}
			String nome = null;
			// The prefill prefers the stored name; only when there is none does the first non-null
			// social name serve as a suggestion.
			UsuarioData usuario = activity.install.usuarios.getID(social.posicaoUsuario);
			if(usuario != null) {
				String nomeUsuario = usuario.getNome(); 
				nome = nomeUsuario;
			}
			if(nome == null && activity.social.nomeSociais != null) {
				for(String nomeSocial : activity.social.nomeSociais) {
					if(nomeSocial != null) {
						nome = nomeSocial;
						break;
					}
				}
			}
			// Input is limited to 18 characters. The tag matches the constructor lookup, so a
			// restored dialog regains its callback.
			alertaDialog.setEditTextText(nome).setMaxLength(18).setCallback(this)
				.show(activity.getSupportFragmentManager(), ID+".nomeAlerta");
		}
		else {
			// Without a position nothing can be saved, so a plain OK-only dialog under a different
			// tag is shown, with no callback.
			new AlertaDialog().setMensagem(activity.getString(R.string.E_necessario_definir_a_posicao_de_usuario_para_modificar_seu_nome))
				.setBotaoOK(R.string.OK).show(activity.getSupportFragmentManager(), ID+".posicaoAlerta");
		}
	}

	@Override
	public void onAlertaClick(boolean confirmar) {
		if(confirmar && alertaDialog != null) {
			String nome = alertaDialog.editTextText;
			if(nome == null) {
				return;
			}
			BaseSocialActivity activity = (BaseSocialActivity) weakActivity.get();
			if(activity == null) {
				return;
			}
			// An empty entry means clearing the name, so it becomes null before the comparison.
			nome = nome.equals("") ? null : nome;
			if(social != null && social.posicaoUsuario != null) {
				String nomeUsuario;
				UsuarioData usuario = activity.install.usuarios.getID(social.posicaoUsuario);
				if(usuario != null) {
					nomeUsuario = usuario.getNome();
				}
				else {
					nomeUsuario = null;
				}
				// Nothing happens when the result equals the stored name, including clearing a
				// slot that has no name.
				if((nome == null && nomeUsuario == null) || (nome != null && nome.equals(nomeUsuario))) {
					return;
				}

				activity.log.write("Usuario renomeou usuario %d para %s, iniciando sincronizacao", social.posicaoUsuario, nome != null ? nome : "");
				// Clearing removes the whole user entry. Any other change sets the name on the
				// entry that obterCriar returns for the position.
				if(usuario != null && nome == null) {
					activity.install.usuarios.remove(usuario);
				}
				else {
					activity.install.usuarios.obterCriar(social.posicaoUsuario).setNome(nome);					
				}
				// The block is redrawn before synchronising, so the new name shows at once.
				activity.blocosAdapter.refreshBloco(this);
				// Synchronisation needs the config held in memoryStorage. Without it, the name is
				// already changed in install.usuarios, but no sync starts and only a log line
				// records the problem.
				Config config = activity.memoryStorage.getConfig();
				if(config != null) {
					activity.iniciarSincronizacao(config, false);
				}
				else {
					activity.log.write("Trocou nome usuario, mas ERRO config retornado pelo memoryStorage is null!!");
				}

			}
					
		}
	}

	
	@Override
	public boolean refreshBloco() {
		BaseSocialActivity activity = (BaseSocialActivity) weakActivity.get();
		if(activity == null) {
			return false;
		}
		boolean modificado = false;
		// The title is read from resources on each refresh, since the constructor passed an empty
		// title.
		String nomeBase = activity.getString(R.string.Nome_do_usuario_visivel_para_todos);
		String nome;
		if(social == null || social.posicaoUsuario == null) {
			nome = activity.getString(R.string.E_necessario_definir_uma_posicao_de_usuario_antes);
		}
		else {
			nome = null;
			UsuarioData usuario = activity.install.usuarios.getID(social.posicaoUsuario);
			if(usuario != null) {
				nome = usuario.getNome();
			}
			if(nome == null) {
				// A position with no stored name shows a numbered default label; for example,
				// position 2 gets the Usuario_X text filled with 2.
				nome = activity.getString(R.string.Usuario_X, social.posicaoUsuario);
			}
		}
		// The title and help text are reassigned every time, but a change is reported only when
		// either one differs.
		if(nomeBase.equals(this.nome) == false
		|| nome.equals(ajuda1) == false) {
			modificado = true;
		}
		this.nome = nomeBase;
		ajuda1 = nome;
		return modificado;
	}
	
	@Override
	public boolean canMove() {
		return false;
	}
	
	@Override
	protected String getID() {
		return ID;
	}

}
