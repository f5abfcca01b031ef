/*
 * Builds a configurable Android alert dialog, optionally with a single-line text field, and
 * reports which button was pressed to a weakly held callback. Callers chain the setters before
 * show. onCreateDialog then builds the AlertDialog from those fields, or from the values
 * onSaveInstanceState stored before the fragment was recreated. A literal title or message wins
 * over its resource id. onClick copies the typed text into editTextText before calling the
 * callback, then drops the callback reference.
 */
package torlelor.viawebmobile.gui.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;

public class AlertaDialog extends DialogFragment implements DialogInterface.OnClickListener {

	//Variaveis da janela
	private String titulo, mensagem;
	/**
	 * Resource ids of 0 mean unset: the title and message are skipped and no cancel button is
	 * added, while the OK button defaults to R.string.OK.
	 */
	private int resTitulo = 0, resMensagem = 0, resBotaoOK = R.string.OK, resBotaoCancel = 0;
	private EditText editText;
	private boolean mostrarEditText = false;
	private int editTextFlags = 0;
	/**
	 * Public so the caller can read the entered text from inside its callback; onClick fills it,
	 * already trimmed to maxLength.
	 */
	public String editTextText;
	/**
	 * Null means no length limit; it is saved only when set, and on restore a missing key reads
	 * back as -1 and is turned into null again.
	 */
	private Integer maxLength;
	
	//Listener para notificar a ação
	private WeakReference<AlertaCallback> callback;
	
	/**
	 * Kept so changeMensagem and fechar can act on the live dialog after it has been created.
	 */
	private AlertDialog dialog;

	/* Setters */

	public AlertaDialog setTitulo(String titulo) {
		this.titulo = titulo;
		return this;
	}
	public AlertaDialog setTitulo(int res) {
		this.resTitulo = res;
		return this;
	}
	public AlertaDialog setMensagem(String mensagem) {
		this.mensagem = mensagem;
		return this;
	}
	public AlertaDialog setMensagem(int res) {
		this.resMensagem = res;
		return this;
	}

	/**
	 * Any of the three edit-text setters switches the text field on; flags go to setInputType, and
	 * 0 keeps the default input type.
	 */
	public AlertaDialog configureEditText(int flags) {
		this.mostrarEditText = true;
		this.editTextFlags = flags;
		return this;
	} 

	public AlertaDialog setEditTextText(String text) {
		this.mostrarEditText = true;
		this.editTextText = text;
		return this;
	}
	public AlertaDialog setMaxLength(int maxLenght) {
		this.mostrarEditText = true;
		this.maxLength = maxLenght;
		return this;
	}

	public AlertaDialog setBotaoOK(int res) {
		this.resBotaoOK = res;
		return this;
	}
	public AlertaDialog setBotaoCancel(int res) {
		this.resBotaoCancel = res;
		return this;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("AlertaDialog.titulo", titulo);
		outState.putInt("AlertaDialog.resTitulo", resTitulo);
		outState.putString("AlertaDialog.mensagem", mensagem);
		outState.putInt("AlertaDialog.resMensagem", resMensagem);
		outState.putInt("AlertaDialog.resBotaoOK", resBotaoOK);
		outState.putInt("AlertaDialog.resBotaoCancel", resBotaoCancel);
		outState.putBoolean("AlertaDialog.mostrarEditText", mostrarEditText);
		outState.putInt("AlertaDialog.editTextFlags", editTextFlags);
		// The live field text is saved rather than editTextText, so typing not yet confirmed
		// survives recreation.
		if (editText != null) outState.putString("AlertaDialog.editTextText", editText.getText().toString());
		if (maxLength != null) outState.putInt("AlertaDialog.maxLength", maxLength);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Held weakly so the dialog does not keep the callback object reachable; if it has been
	 * collected, clicks just close the dialog.
	 */
	public AlertaDialog setCallback(AlertaCallback callback) {
		this.callback = new WeakReference<AlertaCallback>(callback);		
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		//Se está restaurando estado salvo
		if (savedInstanceState != null) {
		
			titulo = savedInstanceState.getString("AlertaDialog.titulo", titulo);
			resTitulo = savedInstanceState.getInt("AlertaDialog.resTitulo", resTitulo);
			mensagem = savedInstanceState.getString("AlertaDialog.mensagem", mensagem);
			resMensagem = savedInstanceState.getInt("AlertaDialog.resMensagem", resMensagem);
			resBotaoOK = savedInstanceState.getInt("AlertaDialog.resBotaoOK", resBotaoOK);
			resBotaoCancel = savedInstanceState.getInt("AlertaDialog.resBotaoCancel", resBotaoCancel);
			mostrarEditText = savedInstanceState.getBoolean("AlertaDialog.mostrarEditText", mostrarEditText);
			editTextFlags = savedInstanceState.getInt("AlertaDialog.editTextFlags", editTextFlags);
			editTextText = savedInstanceState.getString("AlertaDialog.editTextText", editTextText);
			// -1 marks "no limit" because a Bundle int cannot hold null; e.g. with no saved key
			// and maxLength null this reads -1, and the next line turns it back into null.
			maxLength = savedInstanceState.getInt("AlertaDialog.maxLength", maxLength != null ? maxLength:-1);
			if (maxLength == -1) maxLength = null;
		
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(super.getActivity());
		
		// Set title
		if (titulo != null) builder.setTitle(titulo);
		else if (resTitulo != 0) builder.setTitle(resTitulo);
		
		// Set Dialog Message
		if (mensagem != null) builder.setMessage(mensagem);
		else if (resMensagem != 0) builder.setMessage(resMensagem);

		//Se precisa editText 
		 //Cria o edit textView para entrada de Dados
		if (mostrarEditText) {
			
			// Cria o Edit Text
			editText = new EditText(super.getActivity());
		      
			//Cria os Parametros de layout 
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);	
			editText.setLayoutParams(layoutParams); //Seta os parametros de layout
			editText.setSingleLine();
			//Configura 
			if (editTextFlags != 0) editText.setInputType(editTextFlags);
			if (editTextText != null) editText.setText(editTextText);
			// The filter limits typing to maxLength; onClick also trims the final text to the same
			// length.
			if (maxLength != null) {
				InputFilter[] filters = new InputFilter[1];
				filters[0] = new InputFilter.LengthFilter(maxLength);
				editText.setFilters(filters);
			}
			//Seta editText como parte do dialog
			builder.setView(editText);
		}
		
    	// Add the buttons
		builder.setPositiveButton(resBotaoOK, callback != null ? this : null);
		// Like the OK button, the cancel button gets this class as listener only when a callback
		// was set; otherwise a press only closes the dialog.
		if (resBotaoCancel != 0) builder.setNegativeButton(resBotaoCancel, callback != null ? this : null);
        
		
		// Create the AlertDialog object and return it
		dialog = builder.create();
		// Clearing these window flags and forcing the soft input visible makes the keyboard appear
		// for the text field as soon as the dialog shows.
		if (mostrarEditText) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			};	
		}
		return dialog;
	}
	
	/* Métodos */
	
	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			// The isAdded check keeps a second show call from adding the same fragment again.
			if (!super.isAdded()) super.show(manager, tag);
		}
		catch (IllegalStateException e) {

			// show throws IllegalStateException once the fragment manager has saved its state; the
			// error is only logged, through the BaseActivity log found from the host activity or,
			// failing that, from the callback when it is a BaseActivity.
			FragmentActivity activity = super.getActivity();
			if (activity == null && callback != null) {
				AlertaCallback callback2 = callback.get();
				if (callback2 instanceof BaseActivity) activity = (BaseActivity)callback2;
			}

			if (activity instanceof BaseActivity) {
				BaseActivity ativ = (BaseActivity)activity;
				if (ativ.log != null)
					ativ.log.write("ERRO: IllegalStateException tentando mostrar janela " + tag);

			}
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		//Se está usando o editTExt
		if (editText != null) {
		
			//Pega a string final
			editTextText = editText.getText().toString();
			
			//Se tem maxLenght
			if (maxLength != null && editTextText.length() > maxLength) {
				// Example: maxLength 4 and typed text "abcdef" leave "abcd".
				editTextText = editTextText.substring(0, maxLength);
			}
		}
		
		//Chama Callback
		AlertaCallback retorno = callback != null ? callback.get():null;
		// Any button other than the positive one reports false.
		if (retorno != null) retorno.onAlertaClick(which == DialogInterface.BUTTON_POSITIVE);
		// After the first click no callback is reached unless setCallback is called again.
		this.callback = null; 
	} 
	
	/**
	 * The field is updated too, so a recreated dialog shows the new text; the live dialog changes
	 * only if onCreateDialog has already run.
	 */
	public void changeMensagem(String novaMensagem) {
		this.mensagem = novaMensagem;
		if (dialog != null) dialog.setMessage(novaMensagem);
	}
	
	public void fechar() {
		if (dialog != null) dialog.dismiss();
	}
	
	/* Interfaces */
	
	public interface AlertaCallback {		
		public void onAlertaClick(boolean clickYes);
		
	}
}
