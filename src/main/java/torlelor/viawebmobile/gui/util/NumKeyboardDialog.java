/*
 * A full-screen dialog that shows a numeric keypad, builds a digit string within length limits,
 * and displays it, masked with asterisks in password mode. Its result goes to a weakly held
 * callback. The caller runs configurar, and optionally setEmptyStrId and mostrarSalvarSenha,
 * before showing the dialog. onCreateView then binds the views and restores whatever
 * onSaveInstanceState stored under the "NumKeyboardDialog." keys. Each digit click goes through
 * keyClicked into numString, and every change calls formatarEntrada, which redraws the field and
 * enables the confirm buttons only when the length fits the limits. Holding backspace keeps
 * deleting through a Handler that re-runs run(): first after 500 ms, then every 50 ms.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;

public class NumKeyboardDialog extends DialogFragment
        implements View.OnClickListener, View.OnTouchListener, Runnable
{

    /**
     * Receives the result: onNumKeyboardSuccess gets the typed digits ("" if none) and whether the
     * checkbox was ticked, and onNumKeyboardCancel follows the cancel button; both are called only
     * after the dialog is dismissed.
     */
    public interface NumKeyboardCallback {
        public void onNumKeyboardSuccess(String s, boolean salvarSenha);

        public void onNumKeyboardCancel();
    }

    /**
     * Taken from a BaseActivity host in onAttach and cleared in onDetach, so every use first
     * checks for null.
     */
    private Log log;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme_Fullscreen);
    }

    private int tituloStrId;
    private TextView tituloLabel;
    private EditText entradaText;
    private CheckBox salvarSenhaCheck;
    private Button cancelarButton;
    private Button processarButton;
    private Button okButton;
    private int processarStrId;
    private int cancelarStrId;
    /**
     * Digits typed so far; null means nothing has been entered and is read as length 0 everywhere.
     * When maxSize is positive it is created with capacity maxSize.
     */
    private StringBuilder numString;
    /**
     * Inclusive bounds on the digit count; a maxSize of 0 or less means no upper limit, so minSize
     * 4 and maxSize 6 enable confirm only for 4, 5 or 6 digits.
     */
    private int minSize = 0;
    private int maxSize = 0;
    private boolean isPassword = false;
    private boolean mostrarCheckbox = false;
    /**
     * When non-null, formatarEntrada relabels the confirm buttons: with no digits they show this
     * text (OK if it is 0) and are enabled even when minSize is above zero.
     */
    private Integer emptyStrId;
    /**
     * Set on the first event of a backspace touch so that later move events in the same gesture
     * don't delete again; cleared on up, cancel or the backspace click.
     */
    private boolean backPressed = false;
    private Handler timerHandler;
    /**
     * Held weakly so the dialog doesn't keep the receiver alive; set to null on detach.
     */
    private WeakReference<NumKeyboardCallback> callback;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        if (log != null) {
            log.write("Criando tela de teclado numerico");
        }

        boolean salvarSenha = false;
        // After recreation the saved values replace the fields, and each read falls back to the
        // field's current value if its key is absent.
        if (savedInstanceState != null) {
            tituloStrId = savedInstanceState.getInt("NumKeyboardDialog.tituloStrId", tituloStrId);
            minSize = savedInstanceState.getInt("NumKeyboardDialog.minSize", minSize);
            maxSize = savedInstanceState.getInt("NumKeyboardDialog.maxSize", maxSize);
            isPassword = savedInstanceState.getBoolean("NumKeyboardDialog.isPassword", isPassword);
            mostrarCheckbox = savedInstanceState.getBoolean("NumKeyboardDialog.mostrarCheckbox", mostrarCheckbox);
            salvarSenha = savedInstanceState.getBoolean("NumKeyboardDialog.salvarSenha", false);
            String s = savedInstanceState.getString("NumKeyboardDialog.numString");
            if (s != null) {
                if (numString == null) {
                    if (maxSize <= 0) {
                        numString = new StringBuilder();
                    } else {
                        numString = new StringBuilder(maxSize);
                    }
                }
                numString.append(s);
            }
            processarStrId = savedInstanceState.getInt("NumKeyboardDialog.processarStrId", processarStrId);
            cancelarStrId = savedInstanceState.getInt("NumKeyboardDialog.cancelarStrId", cancelarStrId);
        }

        View view = inflater.inflate(R.layout.num_keyboard_dialog, container, true);

        tituloLabel = view.findViewById(R.id.tituloLabel);
        entradaText = view.findViewById(R.id.entradaText);
        salvarSenhaCheck = view.findViewById(R.id.salvarSenhaChk);
        cancelarButton = view.findViewById(R.id.cancelarButton);
        cancelarButton.setOnClickListener(this);
        processarButton = view.findViewById(R.id.processarButton);
        processarButton.setOnClickListener(this);
        okButton = view.findViewById(R.id.buttonOK);
        okButton.setOnClickListener(this);

        ImageButton backButton = view.findViewById(R.id.buttonBack);
        backButton.setOnTouchListener(this);
        backButton.setOnClickListener(this);
        view.findViewById(R.id.button0).setOnClickListener(this);
        view.findViewById(R.id.button1).setOnClickListener(this);
        view.findViewById(R.id.button2).setOnClickListener(this);
        view.findViewById(R.id.button3).setOnClickListener(this);
        view.findViewById(R.id.button4).setOnClickListener(this);
        view.findViewById(R.id.button5).setOnClickListener(this);
        view.findViewById(R.id.button6).setOnClickListener(this);
        view.findViewById(R.id.button7).setOnClickListener(this);
        view.findViewById(R.id.button8).setOnClickListener(this);
        view.findViewById(R.id.button9).setOnClickListener(this);

        // configurar may have run before the views existed, when these calls returned early, so
        // labels and text are applied again here.
        configurarLabels();
        formatarEntrada();

        // Lets onTouch intercept touches on the field so the soft keyboard stays hidden.
        if (entradaText != null)
            entradaText.setOnTouchListener(this);

        // The restored checked state is set after mostrarSalvarSenha, because that method always
        // unchecks the box.
        if (mostrarCheckbox) {
            mostrarSalvarSenha();
            if (salvarSenha && salvarSenhaCheck != null)
                salvarSenhaCheck.setChecked(true);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        log = null;
        // Once detached, confirm and cancel clicks no longer reach any callback.
        callback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreateView reads.
        outState.putInt("NumKeyboardDialog.tituloStrId", tituloStrId);
        if (numString != null)
            outState.putString("NumKeyboardDialog.numString", numString.toString());

        outState.putInt("NumKeyboardDialog.processarStrId", processarStrId);
        outState.putInt("NumKeyboardDialog.cancelarStrId", cancelarStrId);
        outState.putInt("NumKeyboardDialog.minSize", minSize);
        outState.putInt("NumKeyboardDialog.maxSize", maxSize);
        outState.putBoolean("NumKeyboardDialog.isPassword", isPassword);
        outState.putBoolean("NumKeyboardDialog.mostrarCheckbox", mostrarCheckbox);
        // Only a visible checkbox counts as checked.
        outState.putBoolean("NumKeyboardDialog.salvarSenha",
                mostrarCheckbox && salvarSenhaCheck != null && salvarSenhaCheck.isChecked());

        super.onSaveInstanceState(outState);
    }

    /**
     * Sets every parameter and the callback; a null value starts with no digits, and ids of 0 fall
     * back to default texts in configurarLabels. If the views already exist they are refreshed at
     * once.
     */
    public void configurar(
            int tituloStrId,
            int processarStrId,
            int cancelarStrId,
            int minSize,
            int maxSize,
            boolean isPassword,
            String value,
            NumKeyboardCallback theCallback
    ) {
        this.tituloStrId = tituloStrId;
        this.processarStrId = processarStrId;
        this.cancelarStrId = cancelarStrId;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.isPassword = isPassword;
        if (value != null) {
            if (maxSize <= 0) {
                numString = new StringBuilder();
            } else {
                numString = new StringBuilder(maxSize);
            }
            numString.append(value);
        } else {
            numString = null;
        }
        setCallback(theCallback);
        configurarLabels();
        formatarEntrada();
    }

    public void setEmptyStrId(Integer emptyStrId) {
        this.emptyStrId = emptyStrId;
    }

    public void apagarString() {
        numString = null;
        formatarEntrada();
    }

    /**
     * If the views don't exist yet, only the flag is set and onCreateView shows the box later;
     * otherwise the box is made visible and unchecked now.
     */
    public void mostrarSalvarSenha() {
        mostrarCheckbox = true;
        if (salvarSenhaCheck != null) {
            salvarSenhaCheck.setVisibility(View.VISIBLE);
            salvarSenhaCheck.setChecked(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only on API level 22 or lower does this overload take the log from the activity; on
        // newer levels it only calls super.
        if (Build.VERSION.SDK_INT<= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (activity instanceof BaseActivity) {
                log = ((BaseActivity)activity).log;
                log.write("NumKeyboard anexado num Activity");
            } else {
                if (log != null)
                    log.write("Erro: NumKeyboard sendo anexado numa activity que NAO extends FragmentActivity!");
                log = null;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            log = ((BaseActivity)context).log;
            log.write("NumKeyboard anexado num Context");
        } else {
            if (log != null)
                log.write("Erro: NumKeyboard sendo anexado num context que NAO extends FragmentActivity!");
            log = null;
        }
    }

    /**
     * The reference is created even for a null callback, and get() then yields null, so no result
     * is delivered.
     */
    public void setCallback(NumKeyboardCallback cb) {
        this.callback = new WeakReference<>(cb);
    }

    /**
     * An id of 0 means unset: cancel falls back to Cancelar and both confirm buttons to OK, and
     * the two confirm buttons always share one text.
     */
    private void configurarLabels() {
        if (tituloLabel != null && tituloStrId != 0)
            tituloLabel.setText(tituloStrId);
        if (cancelarButton != null)
            cancelarButton.setText(cancelarStrId != 0 ? cancelarStrId : R.string.Cancelar);
        if (processarButton != null)
            processarButton.setText(processarStrId != 0 ? processarStrId : R.string.OK);
        if (okButton != null)
            okButton.setText(processarStrId != 0 ? processarStrId : R.string.OK);
    }

    /**
     * Returns early until the views are bound. With minSize 4 and maxSize 6, three digits leave
     * confirm disabled; with emptyStrId set and no digits, confirm is enabled and shows that text.
     */
    private void formatarEntrada() {
        if (entradaText == null || processarButton == null || okButton == null) {
            return;
        }
        int s = 0;
        if (numString != null)
            s = numString.length();

        boolean enabled = s>=minSize && (maxSize<=0 || s<=maxSize);
        if (emptyStrId != null) {
            int txt = R.string.OK;
            if (s == 0) {
                if (emptyStrId != 0)
                    txt = emptyStrId;
                enabled = true;
            } else {
                if (processarStrId != 0)
                    txt = processarStrId;
            }
            if (processarButton != null) {
                processarButton.setText(txt);
            }
            if (okButton != null) {
                okButton.setText(txt);
            }
        }
        processarButton.setEnabled(enabled);
        okButton.setEnabled(enabled);
        // In password mode only the length is shown, so "1234" appears as "****".
        StringBuilder sb = new StringBuilder(s);
        if (isPassword) {
            for (int i = 0; i < s; ++i) {
                sb.append('*');
            }
        } else {
            if (numString != null)
                sb.append(numString);
        }
        entradaText.setText(sb.toString());
        // Keeps the cursor at the end, after the last digit.
        entradaText.setSelection(sb.length());
    }

    /**
     * Digits beyond maxSize are silently ignored.
     */
    private void keyClicked(char digito) {
        if (numString == null) {
            if (maxSize <= 0) {
                numString = new StringBuilder();
            } else {
                numString = new StringBuilder(maxSize);
            }
        }
        if (maxSize>0 && numString.length() >= maxSize)
            return;
        numString.append(digito);
        formatarEntrada();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the backspace button and entradaText have this listener, so any other view here is
        // backspace.
        if (v != entradaText) {
            // Eh o botao de backspace
            int action = event.getActionMasked();
            // Lifting or cancelling stops the repeat; returning false lets the click still reach
            // onClick.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (timerHandler != null)
                    timerHandler.removeCallbacks(this);
                backPressed = false;
                return false;
            }
            if (backPressed) {
                return false;
            }
            backPressed = true;

            int s = 0;
            if (numString != null)
                s = numString.length();
            if (s>0) {
                numString.deleteCharAt(s - 1);
                formatarEntrada();
            }
            // The repeat is scheduled only if at least one digit remains after this deletion.
            if (s>1) {
                if (timerHandler == null)
                    timerHandler = new Handler();
                timerHandler.postDelayed(this, 500);
            }

            return false;
        } else if (entradaText != null) {
            // Eh a area de texto
            int savedInputType = entradaText.getInputType();
            // TYPE_NULL during the touch lets the field take focus and selection without opening
            // the soft keyboard; the old type is restored afterwards and the cursor is moved back
            // to the end.
            entradaText.setInputType(InputType.TYPE_NULL);

            boolean consumed = entradaText.onTouchEvent(event);

            entradaText.setInputType(savedInputType);
            entradaText.setSelection(entradaText.getText().length());

            return consumed;
        } else {
            return false;
        }
    }

    /**
     * Deletes one digit per tick and reposts itself every 50 ms while digits remain. With 3 digits
     * held, the touch leaves 2, the first run (after 500 ms) leaves 1 and reposts, and the next
     * run leaves 0 and stops, so holding backspace empties the field.
     */
    @Override
    public void run() {
        int s = 0;
        if (numString != null)
            s = numString.length();

        if (s>0) {
            numString.deleteCharAt(s-1);
            formatarEntrada();
        }
        if (s>1 && timerHandler!=null) {
            timerHandler.postDelayed(this, 50);
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.button0) {
            keyClicked('0');
        } else if (vId == R.id.button1) {
            keyClicked('1');
        } else if (vId == R.id.button2) {
            keyClicked('2');
        } else if (vId == R.id.button3) {
            keyClicked('3');
        } else if (vId == R.id.button4) {
            keyClicked('4');
        } else if (vId == R.id.button5) {
            keyClicked('5');
        } else if (vId == R.id.button6) {
            keyClicked('6');
        } else if (vId == R.id.button7) {
            keyClicked('7');
        } else if (vId == R.id.button8) {
            keyClicked('8');
        } else if (vId == R.id.button9) {
            keyClicked('9');
        } else if (vId == R.id.buttonBack) {
            // The click arrives after ACTION_UP, and this clears the repeat again in case the
            // touch path didn't.
            if (timerHandler != null)
                timerHandler.removeCallbacks(this);
            backPressed = false;
        } else if (vId == R.id.buttonOK || vId == R.id.processarButton) {
            if (log != null)
                log.write("Botao Processar clicado, retornando valor para callback");
            // The dialog is closed before the callback runs, and the result is read from
            // numString, which dismiss() doesn't clear.
            dismiss();
            NumKeyboardCallback cb = null;
            if (callback != null)
                cb = callback.get();
            if (cb != null) {
                String s = (numString!=null) ? numString.toString() : "";
                boolean salvarSenha = false;
                if (mostrarCheckbox && salvarSenhaCheck != null && salvarSenhaCheck.isChecked())
                    salvarSenha = true;
                cb.onNumKeyboardSuccess(s, salvarSenha);
            }
        } else if (vId == R.id.cancelarButton) {
            if (log != null)
                log.write("Botao Cancelar clicado, abortando tudo");
            dismiss();
            NumKeyboardCallback cb = null;
            if (callback != null)
                cb = callback.get();
            if (cb != null)
                cb.onNumKeyboardCancel();
        }
    }
}
