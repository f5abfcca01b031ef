/*
 * Shows a full-screen keypad for entering a string of hexadecimal digits 0-9 and A-F within length
 * limits, and returns the result to a weakly held callback. configurar sets the labels, limits,
 * initial text and callback. onCreateView inflates the layout, restores saved state and wires
 * every key to onClick. Key presses append to hexaString through keyClicked. Every change goes
 * through formatarEntrada, which enables the confirm buttons only while the length fits minSize
 * and maxSize, and redraws the text in groups of four. The back key deletes one digit when touched
 * and keeps deleting through run, posted on a Handler, while it is held.
 */
package torlelor.viawebmobile.gui.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;

public class HexaKeyboardDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener, Runnable {

	//Variaveis do teclado
	private int tituloStrId;
	private TextView tituloLabel;
	private EditText entradaText;
	private Button cancelarButton, processarButton, okButton;
	/**
	 * Digits typed so far; null is treated everywhere as empty, and when maxSize is positive the
	 * builder is presized to it.
	 */
	private StringBuilder hexaString;
	private int processarStrId, cancelarStrId;
	/**
	 * A maxSize of 0 or less means no upper limit; minSize only gates the confirm buttons.
	 */
	private int minSize = 0, maxSize = 0;
	/**
	 * Set on the first touch event of a back-key press so that later move events do not each
	 * delete a digit; cleared on release, cancel or click.
	 */
	private boolean backPressed = false;
	private android.os.Handler timerHandler;
	private Log log;

	//Callback
	private WeakReference<HexaKeyboardCallback> callback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the full-screen theme to the dialog window.
		super.setStyle(DialogFragment.STYLE_NORMAL,R.style.AppTheme_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (log != null) log.write("Criando tela de teclado hexa");

		if (savedInstanceState != null) {

			tituloStrId = savedInstanceState.getInt("HexaKeyboardDialog.tituloStrId", tituloStrId);
			minSize = savedInstanceState.getInt("HexaKeyboardDialog.minSize", minSize);
			maxSize = savedInstanceState.getInt("HexaKeyboardDialog.maxSize", maxSize);
			String temp = savedInstanceState.getString("HexaKeyboardDialog.hexaString");
			if (temp != null) {
				// Restored digits are appended to any existing builder, and a builder sized by
				// maxSize is created if there is none.
				if (hexaString == null) hexaString = maxSize <= 0 ? new StringBuilder() : new StringBuilder(maxSize);
				hexaString.append(temp);
			}
			processarStrId = savedInstanceState.getInt("HexaKeyboardDialog.processarStrId", processarStrId);
			cancelarStrId = savedInstanceState.getInt("HexaKeyboardDialog.cancelarStrId", cancelarStrId);

		}


		View layout = inflater.inflate(R.layout.hexa_keyboard_dialog, container, true);

		//Cria labels
		tituloLabel = (TextView)layout.findViewById(R.id.tituloLabel);
		entradaText = (EditText)layout.findViewById(R.id.entradaText);

		//Cria Botões
		cancelarButton = (Button)layout.findViewById(R.id.cancelarButton);
		cancelarButton.setOnClickListener(this);
		processarButton = (Button)layout.findViewById(R.id.processarButton);
		processarButton.setOnClickListener(this);
		okButton = (Button)layout.findViewById(R.id.buttonOK);
		okButton.setOnClickListener(this);
		// The back key gets a touch listener, which does the deleting, and a click listener, which
		// stops the repeat.
		ImageButton backButton = (ImageButton)layout.findViewById(R.id.buttonBack);
		backButton.setOnTouchListener(this);
		backButton.setOnClickListener(this);

		//Pega Botões
		layout.findViewById(R.id.button0).setOnClickListener(this);
		layout.findViewById(R.id.button1).setOnClickListener(this);
		layout.findViewById(R.id.button2).setOnClickListener(this);
		layout.findViewById(R.id.button3).setOnClickListener(this);
		layout.findViewById(R.id.button4).setOnClickListener(this);
		layout.findViewById(R.id.button5).setOnClickListener(this);
		layout.findViewById(R.id.button6).setOnClickListener(this);
		layout.findViewById(R.id.button7).setOnClickListener(this);
		layout.findViewById(R.id.button8).setOnClickListener(this);
		layout.findViewById(R.id.button9).setOnClickListener(this);
		layout.findViewById(R.id.buttonA).setOnClickListener(this);
		layout.findViewById(R.id.buttonB).setOnClickListener(this);
		layout.findViewById(R.id.buttonC).setOnClickListener(this);
		layout.findViewById(R.id.buttonD).setOnClickListener(this);
		layout.findViewById(R.id.buttonE).setOnClickListener(this);
		layout.findViewById(R.id.buttonF).setOnClickListener(this);

		//Configura label e entrada
		configurarLabels();
		formatarEntrada();
		// Touches on the entry field go through onTouch, which lets the field be selected without
		// bringing up the soft keyboard.
		if (entradaText != null) entradaText.setOnTouchListener(this);
		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The version check limits this overload to API 22 and older; onAttach(Context) below sets
		// log the same way.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (activity instanceof BaseActivity) {
				log = ((BaseActivity)activity).log;
				log.write("HexaKeyboard anexado num Activity");
			}
			else {
				if (log != null) log.write("Erro: HexaKeyboard sendo anexado numa activity que NAO extends FragmentActivity!");
				log = null;
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof BaseActivity) {
			log = ((BaseActivity)context).log;
			log.write("HexaKeyboard anexado num Context");
		}
		else {
			if (log != null) log.write("Erro: HexaKeyboard sendo anexado num context que NAO extends FragmentActivity!");
			log = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With the callback cleared on detach, a recreated dialog reports nothing until
		// setCallback is called again.
		log = null;
		callback = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("HexaKeyboardDialog.tituloStrId", tituloStrId);
		if (hexaString != null) outState.putString("HexaKeyboardDialog.hexaString", hexaString.toString());
		outState.putInt("HexaKeyboardDialog.processarStrId", processarStrId);
		outState.putInt("HexaKeyboardDialog.cancelarStrId", cancelarStrId);
		outState.putInt("HexaKeyboardDialog.minSize", minSize);
		outState.putInt("HexaKeyboardDialog.maxSize", maxSize);
		super.onSaveInstanceState(outState);
	}

	/* Métodos publicos */

	public void configurar(int tituloStrId, int processarStrId, int cancelarStrId, int minSize, int maxSize, String stringInicial,
			HexaKeyboardCallback callback) {
		
		//Configura campos
		this.tituloStrId = tituloStrId;
		this.processarStrId = processarStrId;
		this.cancelarStrId = cancelarStrId;
		this.minSize = minSize;
		this.maxSize = maxSize;
		if (stringInicial != null) {
			// A null initial string leaves hexaString null, which the rest of the class treats as
			// empty.
			hexaString = maxSize <= 0 ? new StringBuilder() : new StringBuilder(maxSize);
			hexaString.append(stringInicial);
		}
		else hexaString = null;
		setCallback(callback);
		
		//Formata tela
		configurarLabels();
		formatarEntrada();
		
	}

	public void apagarString() {
		hexaString = null;
		formatarEntrada();
	}

	public void setCallback(HexaKeyboardCallback novoCallback) {
		callback = new WeakReference<HexaKeyboardDialog.HexaKeyboardCallback>(novoCallback);
	}

	/* Métodos privados */

	private void configurarLabels() {
		if (tituloLabel != null && tituloStrId != 0) tituloLabel.setText(tituloStrId);
		// A zero id falls back to R.string.Cancelar; the OK and process buttons share
		// processarStrId and fall back to R.string.OK.
		if (cancelarButton != null) cancelarButton.setText(cancelarStrId == 0 ? R.string.Cancelar:cancelarStrId);
		if (processarButton != null) processarButton.setText(processarStrId == 0 ? R.string.OK:processarStrId);
		if (okButton != null) okButton.setText(processarStrId == 0 ? R.string.OK:processarStrId);
	}

	private void formatarEntrada() {
		//Se possui todos que devem estar buildados
		if (entradaText != null && processarButton != null && okButton != null) {
			//Primeiro formata a entrada
			int length = hexaString != null ? hexaString.length():0;

			// Example: minSize 4 and maxSize 8 give true for length 6 and false for length 3; a
			// maxSize of 0 removes the upper bound.
			boolean enabledButton = length >= minSize && (maxSize <= 0 || length <= maxSize);
			processarButton.setEnabled(enabledButton); //Só habilita se entrada é válida
			okButton.setEnabled(enabledButton); //Só habilita se entrada é válida

			//Formata entrada
			StringBuilder retorno = new StringBuilder(length + (length / 4));
			// Groups of four are joined by spaces, with a line break after the fourth group only,
			// and the last group, full or partial, gets no separator; e.g. "0123456789ABCDEF01"
			// becomes "0123 4567 89AB CDEF\n01".
			for (int i = 0; i < length; i = i + 4) {
				if (i < (length - 4)) {
					retorno.append(hexaString.substring(i, i+4));
					if (i == 12) retorno.append('\n'); //Quebra linha após 16 caracteres
					else retorno.append(' ');
				} else {
					retorno.append(hexaString.substring(i));
				}
			}
			entradaText.setText(retorno.toString());
			// Moves the cursor to the end so the latest digit stays in view.
			entradaText.setSelection(retorno.length());
		}
	}

	private void keyClicked(char c) {
		// Creates the buffer on the first key; when maxSize is positive, digits beyond it are
		// dropped without any feedback.
		if (hexaString == null) hexaString = maxSize <= 0 ? new StringBuilder() : new StringBuilder(maxSize);
		//Se maxSize é válido
		if (maxSize > 0) {
			//Se a String atual é menor que o tamanho máximo
			if (hexaString.length() < maxSize) {
				hexaString.append(c);
				formatarEntrada();
			}
		}
		else {
			//maxSize não é válido, apenas concatena
			hexaString.append(c);
			formatarEntrada();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//Se está de dedo em cima do edittest
		if (v == entradaText) {
			//Apenas permite que o edittext seja selecionado
			if (entradaText != null) {
				// The input type is TYPE_NULL only while the field handles the event, so it can
				// take focus and selection without opening the soft keyboard; afterwards the type
				// is restored and the cursor is pushed back to the end.
				int inputType = entradaText.getInputType();
				entradaText.setInputType(InputType.TYPE_NULL);
				boolean retorno = entradaText.onTouchEvent(event);
				entradaText.setInputType(inputType);
				entradaText.setSelection(entradaText.getText().length());
				return retorno;
			}
			return false;
		}
		else {

			//Se o toque terminou ou foi cancelado, para a rotina de apagar
			int action = event.getActionMasked();
			// Only the entry field and the back key register this touch listener, so here v is the
			// back key; lifting or cancelling the touch stops the repeat.
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				if (timerHandler != null) timerHandler.removeCallbacks(this);
				backPressed = false;
				// Returning false leaves the touch unconsumed, so the back key's click listener
				// still runs.
				return false;
			}

			//Se o backButton não estiver apertado
			if (!backPressed) {

				//Apaga ultimo digito
				backPressed = true;
				int length = hexaString != null ? hexaString.length():0;
				if (length > 0) {
					hexaString.deleteCharAt(length - 1);
					formatarEntrada();
				}

				//Verifica se precisa agendar proxima apagada
				if (length > 1) {
					// The repeat starts only if digits remain after this deletion: first after 500
					// ms, then every 50 ms through run.
					if (timerHandler == null) timerHandler = new Handler();
					timerHandler.postDelayed(this, 500);
				}

			}
			return false;
		}
	}

	@Override
	public void run() { //Rotina de apagar ao manter apertado botão back
		int length = hexaString != null ? hexaString.length():0;
		if (length > 0) {
			hexaString.deleteCharAt(length - 1);
			formatarEntrada();
		}
		// Reschedules itself only while at least one digit remains after this deletion, so the
		// repeat stops by itself once the string is empty.
		if (length > 1 && timerHandler != null) timerHandler.postDelayed(this, 50);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button0:
			keyClicked('0');
			break;
		case R.id.button1:
			keyClicked('1');
			break;
		case R.id.button2:
			keyClicked('2');
			break;
		case R.id.button3:
			keyClicked('3');
			break;
		case R.id.button4:
			keyClicked('4');
			break;
		case R.id.button5:
			keyClicked('5');
			break;
		case R.id.button6:
			keyClicked('6');
			break;
		case R.id.button7:
			keyClicked('7');
			break;
		case R.id.button8:
			keyClicked('8');
			break;
		case R.id.button9:
			keyClicked('9');
			break;
		case R.id.buttonA:
			keyClicked('A');
			break;
		case R.id.buttonB:
			keyClicked('B');
			break;
		case R.id.buttonC:
			keyClicked('C');
			break;
		case R.id.buttonD:
			keyClicked('D');
			break;
		case R.id.buttonE:
			keyClicked('E');
			break;
		case R.id.buttonF:
			keyClicked('F');
			break;
		case R.id.buttonBack:
			//Cancelar rotina de apagar e voltar o backButton para o default
			if (timerHandler != null) timerHandler.removeCallbacks(this);
			// Also stops any pending repeat and readies the key for its next press.
			backPressed = false;
			break;
		case R.id.buttonOK:
		case R.id.processarButton: //Processar entrada
			//Avisa que processou e retorna
			if (log != null) log.write("Botao Processar clicado, retornando valor para callback");
			// The dialog is dismissed before the callback runs; an empty string is returned when
			// nothing was typed.
			dismiss();
			HexaKeyboardCallback retorno = callback != null ? callback.get():null;
			if (retorno != null) retorno.onHexaKeyboardSuccess(hexaString != null ? hexaString.toString():"");
			break;
		case R.id.cancelarButton: //Cancelar processamento
			//Avisa que cancelou e retorna
			if (log != null) log.write("Botao Cancelar clicado, abortando tudo");
			dismiss();
			HexaKeyboardCallback retorno2 = callback != null ? callback.get():null;
			// Cancel passes no text to the callback, so the typed digits are not reported.
			if (retorno2 != null) retorno2.onHexaKeyboardCancel();
			break;
		}
	}

	/* Interfaces */

	public interface HexaKeyboardCallback {

		public void onHexaKeyboardSuccess(String text);
		public void onHexaKeyboardCancel();
	}
}
