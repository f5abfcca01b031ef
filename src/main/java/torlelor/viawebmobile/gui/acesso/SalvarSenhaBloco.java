/*
 * Switch block for saving the arm/disarm password for the current social user. refreshBloco caches
 * whether a password is saved and makes the switch and help text match it. Turning the switch on
 * while the activity is idle opens a numeric keypad dialog, and the entered password goes to the
 * activity for checking. Turning it off asks the activity to erase the stored password. Cancelling
 * redraws the block, which puts the switch back to the saved state.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.SwitchAjudaBloco;
import torlelor.viawebmobile.gui.util.NumKeyboardDialog;

public class SalvarSenhaBloco extends SwitchAjudaBloco implements NumKeyboardDialog.NumKeyboardCallback{

	public static final String ID = "SalvarSenhaBloco";

	@Override
	protected String getID() {
		return ID;
	}

	/**
	 * Whether a password is stored, as of the last refresh. onClick compares the switch against
	 * this value to see whether the user toggled it.
	 */
	private boolean temSenha;

	private NumKeyboardDialog numKeyboardDialog;

	public SalvarSenhaBloco(BaseSocialActivity act) {
		// The number 90 goes to the base block unchanged. The switch starts off with the "no
		// password stored" text, and refreshBloco then corrects both from the social data.
		super(act, 90, act.getString(R.string.Salvar_senha_de_arme_desarme));
		ajuda1 = act.getString(R.string.Nenhuma_senha_armazenada);
		mostrarSwitch = true;
		checked = false;
		temSenha = false;
		refreshBloco();

		FragmentManager fm = act.getSupportFragmentManager();
		numKeyboardDialog = (NumKeyboardDialog)fm.findFragmentByTag("SalvarSenhaBloco.numKeyboardDialog");
		// A keypad dialog kept from before recreation gets this block as its callback again.
		if(numKeyboardDialog != null) numKeyboardDialog.setCallback(this);
	}

	@Override
	public boolean refreshBloco() {
		BaseSocialActivity act = (BaseSocialActivity) weakActivity.get();
		if (act == null) return false;

		boolean refresh = false;

		temSenha = (act.social != null && act.social.temSenhaSalva != null && act.social.temSenhaSalva);

		if (checked != temSenha) {
			checked = temSenha;
			ajuda1 = act.getString(temSenha ? R.string.Desmarque_para_exigir_senha_ao_armar_desarmar
							: R.string.Nenhuma_senha_armazenada);

			refresh = true;
		}

		return refresh;
	}

	@Override
	public void onClick(View view) {
		if(checked == temSenha) return;//Nada mudou, nao fazer nada

		BaseSocialActivity act = (BaseSocialActivity) weakActivity.get();
		if (act == null) return;

		act.log.write("Bloco de SalvarSenha clicado, switch %s", checked ? "ligado" : "desligado");

		if (checked){
			// A new check only starts while the activity has no task running. Otherwise the redraw
			// returns the switch to the saved state.
			if(act.getCurrentTask() == BaseSocialActivity.Executando.IDLE){//Vai iniciar a verificacao da senha

				FragmentManager fm = act.getSupportFragmentManager();
				// The dialog is looked up by tag before a new one is created, so two keypads are
				// never added. A dialog that is still open is reused, with its typed digits
				// cleared.
				numKeyboardDialog = (NumKeyboardDialog)fm.findFragmentByTag("SalvarSenhaBloco.numKeyboardDialog");

                if(numKeyboardDialog == null){
					numKeyboardDialog = new NumKeyboardDialog();
                    numKeyboardDialog.configurar(R.string.Digite_a_senha_para_armar_desarmar,
                            R.string.Salvar, R.string.Cancelar, 4, 6, true,
                            null, this);
                    fm.beginTransaction().add(numKeyboardDialog, "SalvarSenhaBloco.numKeyboardDialog").commit();
                }else {
                    numKeyboardDialog.apagarString();//Apagar o que estiver digitado
                }

			} else {
				act.blocosAdapter.refreshBloco(this);//Nao deixa mudar o switch
			}
		}else{
			//Salvar esvaziando a senha salva
			act.apagarSenhaMemorizada();
            checked = true;
			act.blocosAdapter.refreshBloco(this);
		}
	}

	@Override
	public void onNumKeyboardSuccess(String str, boolean salvar) {
		BaseSocialActivity act = (BaseSocialActivity) weakActivity.get();
		if(act == null) return;
		act.log.write("Senha digitada, verificando Senha no alarme");
		// The typed password is not stored here. The activity checks it against the alarm with the
		// VERIFICANDO task, and the switch follows the result through later refreshes.
		act.verificarSenha(str, BaseSocialActivity.Executando.VERIFICANDO);
	}

	@Override
	public void onNumKeyboardCancel() {
		BaseSocialActivity act = (BaseSocialActivity) weakActivity.get();
		if(act == null) return;
		act.log.write("Cancelando tela de salvar senha");
		// temSenha has not changed, so this redraw shows the switch in its saved position again.
		act.blocosAdapter.refreshBloco(this);
	}

	@Override
	public boolean canMove() {
		return false;
	}
}
