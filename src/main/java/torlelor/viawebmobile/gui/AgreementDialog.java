/*
 * Dialog that takes the user through two consents in turn: first the terms of use, then the
 * privacy policy. Each text is read from a raw HTML resource into a WebView. The button stays
 * disabled until the checkbox is ticked, and ticking is required again for each step. The first
 * press switches to the privacy step; the second press dismisses the dialog and calls onAgreement
 * on the host BaseActivity, which onAttach records through a weak reference together with the
 * host's log. Cancelling the dialog while the host has no Config finishes the host.
 */
package torlelor.viawebmobile.gui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.debug.Log;

public class AgreementDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Held weakly so the dialog does not keep the host reachable. It can be null or cleared, so
     * every use checks both.
     */
    WeakReference<BaseActivity> activity;
    Log log;
    Button agreeBt;
    CheckBox agreeSwitch;
    private WebView agreementTextView;
    ScrollView agreeScrollView;
    /**
     * False during the terms step and true during the privacy step. onClick reads it to decide
     * whether a press advances to the next step or finishes.
     */
    boolean jaConcordouComTermos = false;

    public AgreementDialog() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Passo 3 - styles
        super.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // log stays null when the host is not a BaseActivity, so every use is guarded.
        if(log!=null){
            log.write("Criando tela de agreement");
        }
        View v = inflater.inflate(R.layout.agreement_dialog,container,false);

        agreeBt = (Button) v.findViewById(R.id.agreeBt);
        agreeBt.setOnClickListener(this);
        agreeSwitch = (CheckBox) v.findViewById(R.id.agreeSwitch);
        agreeSwitch.setOnCheckedChangeListener(this);

        agreementTextView = (WebView) v.findViewById(R.id.agreementTextView);
        agreeScrollView = (ScrollView) v.findViewById(R.id.agreeScrollView);

        // Recreating the view always restarts at the terms step.
        jaConcordouComTermos = false;

        if(log!=null){
            log.write("Abrindo tela de agreement");
        }

        //Passo 1 - Mostra a mensagem de termo de uso
        agreeSwitch.setText(getString(R.string.Eu_concordo_com_os_termos_de_uso));
        agreeBt.setText(getString(R.string.Proximo));
        // The button starts disabled and dimmed; onCheckedChanged enables it once the box is
        // ticked.
        agreeBt.setEnabled(false);
        agreeSwitch.setChecked(false);
        agreeBt.setAlpha(0.5f);

        try {
            InputStream ins;
            ins = getResources().openRawResource(R.raw.agreement);
            // The buffer is sized from available() and filled by a single read call.
            int size = ins.available();

            byte[] buffer = new byte[size];
            ins.read(buffer);
            ins.close();
            String stTermos = new String(buffer);
            agreementTextView.loadDataWithBaseURL( null, stTermos, "text/html", "UTF-8", null);
        } catch(IOException e){
            if (log!=null){
                log.write(e.getMessage());
            }
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 22 and below this overload also records the host's log and reference; on newer
        // versions it only calls super.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (activity instanceof BaseActivity) {
                BaseActivity controller = (BaseActivity) activity;
                log = controller.log;
                log.write("AgreementDialog anexado num Activity");
                this.activity = new WeakReference<BaseActivity>((BaseActivity) activity);
            } else {
                if (log != null) {
                    log.write("Erro: AgreementDialog sendo anexado numa activity que NAO extends FragmentActivity!!");
                }
                log = null;
                this.activity = null;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a BaseActivity clears both log and reference, so onAgreement can
        // never be called.
        if(context instanceof BaseActivity) {
            BaseActivity controller = (BaseActivity) context;
            log = controller.log;
            log.write("AgreementDialog anexado num Context");
            activity = new WeakReference<BaseActivity>((BaseActivity) context);
        }else{
            if (log != null) {
                log.write("Erro: AgreementDialog sendo anexado num context que NAO extends FragmentActivity!!");
            }
            log = null;
            activity = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (log!=null){
            log.write("pressionado");
        }
        // Both the terms and the privacy policy have now been accepted.
        if(jaConcordouComTermos){
            BaseActivity activity = null;
            if (log!=null){
                log.write("Fechando tela de agreement");
            }
            if(this.activity!=null) {
                activity = this.activity.get();
            }
            if (log!=null){
                log.write("Fechando tela de login");
            }
            // Dismissing with state loss allowed lets the dialog close even after the host has
            // saved its state. onAgreement runs only after the dismissal.
            super.dismissAllowingStateLoss();
            if(activity!=null) {
                activity.onAgreement();
            }else{
                log.write("Erro: tentando avisar viewController de que usuario concordou com os termos, mas o listener is null!");
            }
        }else{
            //Passo 2 - Mostra a mensagem de privacidade
            jaConcordouComTermos = true;
            if(agreeSwitch!=null) {
                agreeSwitch.setText(getString(R.string.Eu_concordo_com_a_politica_de_privacidade));
            }
            if(agreeBt!=null)
            {
                agreeBt.setText(getString(R.string.Concordar));
            }
            agreeBt.setText(getString(R.string.Concordar));
            // The privacy step resets the checkbox and disables the button again, so the user has
            // to tick a second time.
            agreeBt.setEnabled(false);
            agreeSwitch.setChecked(false);
            agreeBt.setAlpha(0.5f);

            try {
                InputStream ins;
                ins = getResources().openRawResource(R.raw.privacy);
                int size = ins.available();

                byte[] buffer = new byte[size];
                ins.read(buffer);
                ins.close();
                String stTermos = new String(buffer);
                agreementTextView.loadDataWithBaseURL( null, stTermos, "text/html", "UTF-8", null);
            } catch(IOException e){
                if (log!=null){
                    log.write(e.getMessage());
                }
            }

            // Scrolls back to the top so the new text starts at its beginning.
            agreeScrollView.scrollTo(0, 0);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The button's enabled state and its opacity (1.0 or 0.5) follow the checkbox.
        if(agreeBt!=null) {
            if (isChecked) {
                agreeBt.setEnabled(true);
                agreeBt.setAlpha(1.0f);
            } else {
                agreeBt.setEnabled(false);
                agreeBt.setAlpha(0.5f);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        BaseActivity activity = null;
        if(this.activity!=null) {
            activity = this.activity.get();
        }
        // When no host can be reached, cancelling does nothing.
        if(activity!=null) {
            Config config = activity.memoryStorage.getConfig();
            //Se voltar e der cancelar no agreement e tiver config null, deve finalizar os activities.
            if (config == null) {
                activity.finish();
            }
        }
    }
}
