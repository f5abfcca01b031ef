/*
 * Presents the login screen as a full-screen dialog with three provider buttons and a progress
 * spinner, and hands the sign-in work to a LoginSocialManager that it also serves as
 * LoginInterface. On attach to a BaseActivity, it borrows that activity's log, keeps the activity
 * only through a weak reference and connects the social APIs; on detach it drops both. On start it
 * either retries a pending logout or asks the manager whether a user can log in automatically. A
 * button click shows the spinner, records the provider and starts the login 200 ms later through
 * run(). loginConcluido closes the dialog and tells the activity, and backing out with no config
 * loaded finishes the activity.
 */
package torlelor.viawebmobile.gui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.gui.util.LoginInterface;
import torlelor.viawebmobile.service.LoginSocialManager;

abstract class BaseLoginDialog extends DialogFragment implements View.OnClickListener, Runnable, DialogInterface.OnCancelListener, LoginInterface {

    /**
     * Pending-logout flag read by onStart; it stays true until LoginSocialManager.logout reports
     * success.
     */
    private boolean doLogout = false;

    Log log;
    /**
     * Held weakly so an open dialog does not keep a destroyed activity alive; every reader treats
     * a null field or a cleared reference as having no activity.
     */
    WeakReference<BaseActivity> activity;
    protected LoginSocialManager loginSocialManager;

    ProgressBar spinIndicator;
    ImageButton googleButton;
    ImageButton cloudButton;
    ImageButton appleButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setStyle(0, R.style.AppTheme_NoActionBar);
        // onAttach runs before onCreate and may already have built the manager, so it is created
        // here only when still missing; conectarAPIsSociais and logout use the same guard.
        if (loginSocialManager == null) {
            loginSocialManager = new LoginSocialManager(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (log != null) {
            log.write("Criando tela de login");
        }

        View loginView = inflater.inflate(R.layout.login_dialog, container, false);

        googleButton = (ImageButton)loginView.findViewById(R.id.googleButton);
        googleButton.setOnClickListener(this);

        cloudButton = (ImageButton)loginView.findViewById(R.id.cloudButton);
        cloudButton.setOnClickListener(this);

        appleButton = (ImageButton)loginView.findViewById(R.id.appleButton);
        appleButton.setOnClickListener(this);

        spinIndicator = (ProgressBar)loginView.findViewById(R.id.indicator);

        // The dialog opens with the spinner showing and all buttons hidden. In this class they
        // reappear only when a logout succeeds and calls mostrarProcessando(false).
        mostrarProcessando(true);

        return loginView;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // This older overload does its setup only on API 22 and below; on newer releases the
        // Context overload below does it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (context instanceof BaseActivity) {
                BaseActivity base =  (BaseActivity)context;
                this.log = base.log;
                this.log.write("LoginDialog anexado num Activity");
                this.activity = new WeakReference<>(base);
                conectarAPIsSociais(context.getBaseContext());
            } else {
                if (this.log != null) {
                    this.log.write("Erro: LoginDialog sendo anexado numa activity que NAO extends FragmentActivity! Nao pode conectar apis sociais!");
                }
                // A host that is not a BaseActivity leaves no log or activity, so later guarded
                // log writes and activity callbacks are skipped.
                this.log = null;
                this.activity = null;
            }
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            BaseActivity base = (BaseActivity) context;
            this.log = base.log;
            this.log.write("LoginDialog anexado num Context");
            this.activity = new WeakReference<>(base);
            conectarAPIsSociais(context);
        } else {
            if (this.log != null) {
                this.log.write("Erro: LoginDialog sendo anexado num context que NAO extends FragmentActivity! Nao pode conectar apis sociais!");
            }
            this.log = null;
            this.activity = null;
        }
    }
    private void conectarAPIsSociais(Context context) {
        if (loginSocialManager == null) {
            loginSocialManager = new LoginSocialManager(this);
        }
        // The log is handed over on each attach, because onDetach clears it while the manager
        // object is kept across a detach.
        loginSocialManager.setLog(this.log);
        loginSocialManager.conectarAPIsSociais(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (doLogout) {
            logout();
        }
        else {
            if (log != null) log.write("Verificando se algum usuario pode logar automaticamente");
            // baseActivity may be null here and is passed on as is.
            BaseActivity baseActivity = (activity != null)? activity.get() : null;
            loginSocialManager.verificarSeTemLogados(baseActivity);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The manager is kept for a later attach; only the activity and log references are
        // dropped.
        loginSocialManager.onDetach();
        this.activity = null;
        this.log = null;
    }

    @Override
    public void onClick(View v) {
        // Each button logs its click and starts a manual login with its provider name, "Google",
        // "Cloud" or "Apple"; any other id is ignored.
        switch (v.getId()) {
            case R.id.googleButton: {
                if (log != null) {
                    log.write("Botao do Google clicado, iniciando login");
                }
                onInicioLoginManual("Google");
                break;
            }
            case R.id.cloudButton: {
                if (log != null) {
                    log.write("Botao de Login com Senha clicado, iniciando login");
                }
                onInicioLoginManual("Cloud");
                break;
            }
            case R.id.appleButton: {
                if (log != null) {
                    log.write("Botao da Apple clicado, iniciando login");
                }
                onInicioLoginManual("Apple");
                break;
            }
        }
    }


    void onInicioLoginManual(String social) {
        // The spinner replaces the buttons at once, which also stops a second click during the 200
        // ms wait before run().
        mostrarProcessando(true);

        // The provider is set before the delayed run(), so startLoginProcess starts with it in
        // place.
        loginSocialManager.setSocial(social);
        // O login em si comeca em run(), um pouco depois
        new Handler().postDelayed(this, 200);
    }

    @Override
    public void run() {
        // Runs from the Handler posted in onInicioLoginManual, on the thread that posted it.
        loginSocialManager.startLoginProcess(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the manager can complete any flow it started for a result from
        // this fragment.
        loginSocialManager.onActivityResult(requestCode, resultCode, data);
    }

    void logout() {
        BaseActivity baseActivity = (activity != null)? activity.get() : null;

        if (loginSocialManager == null) {
            loginSocialManager = new LoginSocialManager(this);
        }
        // With no attached activity, baseActivity is null and is still passed to the manager,
        // whose return value decides whether a retry is needed.
        if (!loginSocialManager.logout(baseActivity)) {
            doLogout = true; // Tenta novamente no proximo onStart()
        }
        else {
            doLogout = false;
            // After a successful logout the buttons reappear so another user can sign in.
            mostrarProcessando(false);
        }
    }

    @Override
    public void mostrarProcessando(boolean enabled) {
        // The spinner and the buttons are always shown in opposite states. Each view is null
        // before onCreateView, so each one is checked.
        if (spinIndicator != null) {
            spinIndicator.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (googleButton != null) {
            googleButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (cloudButton != null) {
            cloudButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (appleButton != null) {
            appleButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void errorDialog(int idString, String errorMessage, String errorParam) {
        // No alert appears when getFragmentManager returns null. The title is the idString
        // resource formatted with errorParam, and the message is errorMessage as given.
        FragmentManager fragmentManager = super.getFragmentManager();
        if (fragmentManager != null) {
            new AlertaDialog()
                    .setTitulo(getString(idString, errorParam))
                    .setMensagem(errorMessage)
                    .show(fragmentManager, "BaseLoginDialog.loginAlerta");
        }
    }

    @Override
    public BaseActivity loginConcluido() {
        // The activity is read before dismissing so it can still be notified after the dialog
        // closes; a null reference skips onLoggedIn and is returned as null.
        BaseActivity baseActivity = (activity != null)? activity.get() : null;
        if (log != null) {
            log.write("Fechando tela de login");
        }
        super.dismissAllowingStateLoss(); // dismiss() doesn't check for activity state
        if (baseActivity != null) {
            baseActivity.onLoggedIn();
        }
        return baseActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        BaseActivity baseActivity = (activity != null)? activity.get() : null;
        if (baseActivity != null) {
            // This happens only when no config is loaded; with a config, cancelling just closes
            // the dialog and the screen below stays.
            if (baseActivity.memoryStorage.getConfig() == null) {
                // Quando usuario aciona backButton na tela de login, o back nao pode voltar para a tela do
                // alarme! Tem que fechar tudo na verdade.
                baseActivity.finish();
            }
        }
    }
}
