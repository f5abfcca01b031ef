/*
 * Tracks which of four social logins (Facebook, Google, Apple, Cloud) the user chose and keeps
 * each one's token in a static array indexed like loginSocialNames, so this state is shared by
 * every instance. Google sign-in goes through the Play Services client, and both interactive and
 * silent results arrive in onComplete. Facebook, Apple and Cloud open a browser page instead,
 * while Apple and Cloud tokens enter through saveAppleToken and saveCloudToken.
 * conectarAPIsSociais builds the Google client, which verificarSeTemLogados and startLoginProcess
 * need. Successful logins end in loggedIn, which records the token and saves the user id and
 * provider flags to the "BaseActivity" preferences.
 */
package torlelor.viawebmobile.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.List;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.util.LoginInterface;

public class LoginSocialManager implements OnCompleteListener<GoogleSignInAccount>, Runnable {
    private GoogleSignInClient googleSignInClient;
    /**
     * One slot per provider, in the same order as loginSocialNames; it is created lazily by the
     * constructor or by any writer, so reads must handle null.
     */
    private static String []tokensSociais;
    /**
     * Must equal the size of loginSocialNames, because indexOf results are used directly as array
     * indexes.
     */
    private static final int qtdLogins = 4;
    public static final List<String> loginSocialNames = Arrays.asList("Facebook", "Google", "Apple", "Cloud");
    public static String idSocial = null;
    /**
     * -1 means no provider is selected; any other value is an index into loginSocialNames.
     */
    private static int socialIndex = -1;
    Log log;
    private SignInWithApple signInWithApple;
    private String appleToken;
    /**
     * Carries Apple validation results from the worker thread back to the main thread.
     */
    final Handler mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());
    /**
     * These two flags are set by logout so that verifyCloudLogin and verifyAppleLogin skip
     * restoring a stored token, and they are cleared again by saveCloudToken and saveAppleToken.
     */
    private static Boolean cloudDeslogado = false;
    private static Boolean appleDeslogado = false;
    private final torlelor.viawebmobile.gui.util.LoginInterface loginInterface;
    private static String cloudToken;

    public LoginSocialManager(torlelor.viawebmobile.gui.util.LoginInterface loginInterface) {
        if (tokensSociais == null) tokensSociais = new String[qtdLogins];
        this.loginInterface = loginInterface;
    }

    public static boolean isThereSocialTokens() {
        if (tokensSociais == null) return false;
        for (String social : tokensSociais)
            if (social != null) return true;
        return false;
    }

    public static int getSocialIndex() {return socialIndex;}

    /**
     * Indexes at or above qtdLogins give null, but a negative index such as the -1 from
     * getSocialIndex throws.
     */
    public static String getSocialTokenAt(int index) {
        if (index >= qtdLogins) return null;
        if (tokensSociais == null) return null;
        return tokensSociais[index];
    }

    public static void clearSocialTokens() {
        if (tokensSociais == null) return;
        for (int i = 0; i < qtdLogins; i++)
            tokensSociais[i] = null;
    }

    public void setSocial(String social) {
        // An unrecognised name yields -1, which makes startLoginProcess do nothing.
        socialIndex = loginSocialNames.indexOf(social);
    }

    public static String getSocialName() {if (socialIndex != -1) return loginSocialNames.get(socialIndex); else return "";}
    /**
     * Returns only the first character, and an empty name throws.
     */
    public static String getShortName(String name) {return String.valueOf(name.charAt(0));}

    public void setLog(Log log) {this.log = log;}
    public void conectarAPIsSociais(Context context) {
        // The client is built once and requests the email and an ID token for the configured web
        // client id.
        if (googleSignInClient == null) googleSignInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(context.getString(R.string.google_webclient_id)).build());
        verifyAppleLogin(context);
        verifyCloudLogin(context);
    }

    /**
     * Uses the cached Google account if its token is still valid. An expired account triggers a
     * silent sign-in whose result reaches onComplete later. When there is neither a valid account
     * nor a pending silent sign-in, the processing indicator is hidden.
     */
    public void verificarSeTemLogados(BaseActivity baseActivity) {
        boolean buscandoGoogle = false;
        GoogleSignInAccount googleAccount = null;
        if (baseActivity != null) {
            googleAccount = GoogleSignIn.getLastSignedInAccount(baseActivity);
            if (googleAccount != null) {
                if (log != null) log.write("Usuario Google automaticamente logado, token %s",googleAccount.isExpired() ? "expirado" : "valido");
                if (googleAccount.isExpired()) {
                    googleAccount = null;
                    if (log != null) log.write("Iniciando provavel login silencioso do Google");
                    if (googleSignInClient != null) {
                        googleSignInClient.silentSignIn().addOnCompleteListener(this);
                        buscandoGoogle = true;
                    }
                }
            }
        }
        if (googleAccount != null) googleLoginEfetuado(googleAccount, null);
        else if (!buscandoGoogle && loginInterface != null) loginInterface.mostrarProcessando(false);
    }

    public void onDetach() {
        // After this, Google calls here are skipped until conectarAPIsSociais builds the client
        // again.
        if (googleSignInClient != null) googleSignInClient = null;
    }

    public void startLoginProcess(DialogFragment fragment) {
        switch (socialIndex) {
            case 0:
                // Facebook does not sign in here; the user is only sent to a web page in the
                // browser.
                String facebookUrl = fragment.getString(R.string.facebook_migration_url);
                if (log != null) log.write("Login Facebook clicado, abrindo pagina web %s", facebookUrl);
                try {
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
                } catch (ActivityNotFoundException e) {
                    if (log != null) log.write("ERRO: smarphone sem browser!");
                }
                break;
            case 1:
                // The request code 9913 must match the check in onActivityResult, or the result is
                // ignored.
                if (googleSignInClient != null)
                    fragment.startActivityForResult(googleSignInClient.getSignInIntent(), 9913);
                break;
            case 2:
                // The app scheme is sent as the state query parameter.
                String appleUrl = fragment.getString(R.string.apple_redirect_url) + "?state=" + fragment.getString(R.string.app_scheme);
                if (log != null) log.write("Login Apple clicado, abrindo pagina web %s", appleUrl);
                try {
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appleUrl)));
                } catch (ActivityNotFoundException e) {
                    if (log != null) log.write("ERRO: smarphone sem browser!");
                }
                break;
            case 3:
                String cloudUrl = fragment.getString(R.string.cloud_redirect_url) + "?state=" + fragment.getString(R.string.app_scheme);
                if (log != null) log.write("Login Cloud clicado, abrindo pagina web %s", cloudUrl);
                try {
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cloudUrl)));
                } catch (ActivityNotFoundException e) {
                    if (log != null) log.write("ERRO: smarphone sem browser!");
                }
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9913) {
            onComplete(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    /**
     * Prefers a fresh account. A bare googleId is a cached id kept after a network or internal
     * error, so no token is stored. With neither, the indicator is hidden only if no user is
     * already known.
     */
    private void googleLoginEfetuado(GoogleSignInAccount googleAccount, String googleId) {
        if (googleAccount != null) loggedIn(googleAccount.getId(), googleAccount.getIdToken(), "Google");
        else if (googleId != null) loggedIn(googleId, null, "Google");
        else if (idSocial == null && loginInterface != null) loginInterface.mostrarProcessando(false);
    }
    @Override
    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
        String googleId = null;
        GoogleSignInAccount googleAccount = null;
        try {
            googleAccount = task.getResult(ApiException.class);
            if (log != null) log.write("Usuario Google logado");
        } catch (ApiException apiException) {
            boolean conectadoAntes = false;
            int googleCode = apiException.getStatusCode();
            if (log != null) {
                if (googleCode == CommonStatusCodes.SIGN_IN_REQUIRED) log.write("Erro no login do Google (%d): sign in required (falha no login silencioso)", googleCode);
                else if (googleCode == CommonStatusCodes.NETWORK_ERROR) log.write("Erro no login do Google (%d): rede indisponivel", googleCode);
                else if (googleCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) log.write("Erro no login do Google (%d): login cancelado", googleCode);
                else if (googleCode == CommonStatusCodes.INTERNAL_ERROR) log.write("Erro no login do Google (%d): erro interno do Google", googleCode);
                else log.write("Erro no login do Google (%d): %s", googleCode, apiException.getMessage());
            }
            // Network and internal errors keep the cached id so the user stays logged in with the
            // stored identity. Any other failure while Google is the selected provider calls
            // logout(null), which clears tokens and signs out without touching preferences.
            if (googleCode == CommonStatusCodes.NETWORK_ERROR || googleCode == CommonStatusCodes.INTERNAL_ERROR)
                conectadoAntes = true;
            if (socialIndex == loginSocialNames.indexOf("Google")) {
                if (conectadoAntes) googleId = idSocial;
                else logout(null);
            }
        }
        googleLoginEfetuado(googleAccount, googleId);
    }

    /**
     * Restores idSocial and the first provider whose "is" flag is true from preferences. Returns
     * false only when a cached user exists and there is no internet connection, e.g. a cached id
     * while offline gives false, and no cached id gives true.
     */
    public static boolean usuarioPrecisaLogar(BaseActivity activity) {
        boolean podeContinuar = false;
        SharedPreferences pref = activity.getSharedPreferences("BaseActivity", 0);
        idSocial = pref.getString("idSocial", null);
        for (String social : loginSocialNames) {
            if (pref.getBoolean("is" + social, false)) {
                socialIndex = loginSocialNames.indexOf(social);
                break;
            }
        }
        if (idSocial != null) {
            activity.log.write("Usuario %s carregado do cache", idSocial);
        }
        if ((idSocial == null) || activity.reachability.temConexaoInternet()) podeContinuar = true;
        return podeContinuar;
    }

    /**
     * An unknown provider name leaves socialIndex at -1 and changes nothing else.
     */
    void loggedIn(@NonNull String idSocial, String socialKey, @NonNull String social) {
        socialIndex = loginSocialNames.indexOf(social);
        if (socialIndex == -1) {
            if (log != null) log.write("Logou em uma rede que não existe: %s", social);
            return;
        }
        if (tokensSociais == null) tokensSociais = new String[qtdLogins];
        tokensSociais[socialIndex] = socialKey;
        // idSocial is static, so this assigns the shared field despite the this qualifier.
        this.idSocial = idSocial;
        // The activity returned by loginConcluido is the one used to save the login.
        if (loginInterface != null) SaveLoginInfo(loginInterface.loginConcluido());
    }

    /**
     * Writes the id (an empty string when null) and at most one true is<Provider> flag, for the
     * current index, and only when an id exists. For example, Google at index 1 stores isGoogle
     * true and the other three false.
     */
    public void SaveLoginInfo(BaseActivity act) {
        if (act != null) {
            if (log != null) log.write("Salvando usuario %s para login offline", idSocial == null ? "" : idSocial);
            SharedPreferences.Editor ed = act.getSharedPreferences("BaseActivity", 0).edit();
            ed.putString("idSocial", idSocial != null ? idSocial : "");
            for (String social : loginSocialNames)
                ed.putBoolean("is" + social, ((socialIndex == loginSocialNames.indexOf(social)) && (idSocial != null)));
            ed.apply();
        } else {if (log != null) log.write("Erro: tentando salvar info sobre o do login efetuado, act is null!");}
    }

    /**
     * Returns true only when a Google client existed and signOut was requested. With a non-null
     * activity, every entry in the BaseActivity preferences is removed.
     */
    public boolean logout(BaseActivity activity) {
        boolean loginAtual = false;
        if (activity != null) {
            SharedPreferences.Editor ed = activity.getSharedPreferences("BaseActivity", 0).edit();
            ed.clear();
            ed.apply();
            idSocial = null;
            ed.putString("cloudToken", "");
        }
        // Blocks automatic Apple and Cloud restoration until a new token is saved.
        cloudDeslogado = appleDeslogado = true;
        clearSocialTokens();
        if (googleSignInClient != null) {
            googleSignInClient.signOut();
            loginAtual = true;
        }
        socialIndex = -1;
        idSocial = null;
        return loginAtual;
    }

    /**
     * Saves the token (an empty string for null), puts it in the Apple slot and re-enables
     * automatic Apple restoration.
     */
    public static void saveAppleToken(String token, Context context) {
        SharedPreferences.Editor ed = context.getSharedPreferences("BaseActivity", 0).edit();
        ed.putString("appleToken", token != null ? token : "");
        ed.apply();
        int index = loginSocialNames.indexOf("Apple");
        if (index != -1) {
            if (tokensSociais == null) tokensSociais = new String[qtdLogins];
            tokensSociais[index] = token;
            appleDeslogado = false;
        }
    }

    /**
     * Same steps as saveAppleToken, for the Cloud slot and preference key.
     */
    public static void saveCloudToken(String token, Context context) {
        SharedPreferences.Editor ed = context.getSharedPreferences("BaseActivity", 0).edit();
        ed.putString("cloudToken", token != null ? token : "");
        ed.apply();
        int index = loginSocialNames.indexOf("Cloud");
        if (index != -1) {
            if (tokensSociais == null) tokensSociais = new String[qtdLogins];
            tokensSociais[index] = token;
            cloudDeslogado = false;
        }
    }

    private void verifyAppleLogin(Context context) {
        if (appleDeslogado) return;
        // A stored token is checked on a new thread that runs run(), away from the main thread.
        if (signInWithApple == null) signInWithApple = new SignInWithApple(context);
        appleToken = context.getSharedPreferences("BaseActivity", 0).getString("appleToken", null);
        if (appleToken != null) {
            new Thread(this).start();
        }
    }

    private void verifyCloudLogin(Context context) {
        if (cloudDeslogado) return;
        cloudToken = context.getSharedPreferences("BaseActivity", 0).getString("cloudToken", null);
        // The Cloud token serves as both the user id and the key, and an empty stored value counts
        // as no login.
        if (cloudToken != null && !cloudToken.equals("")) loggedIn(cloudToken, cloudToken, "Cloud");
    }

    @Override
    public void run() {
        // Copies the field into a local so the posted callback uses exactly the token that was
        // validated.
        final String appleToken = this.appleToken;
        final String appleId = (signInWithApple != null) ? signInWithApple.validateJWT(appleToken) : null;
        // loggedIn and appleLoginError change shared state and call the UI interface, so they run
        // on the main thread.
        mainThreadHandler.post(() -> {
            if (appleId != null) {
                loggedIn(appleId, appleToken, "Apple");
            } else {
                appleLoginError();
            }
        });
    }

    /**
     * Resets the selection only when Apple is the current provider, so a failed Apple check does
     * not undo another login.
     */
    public void appleLoginError() {
        if (getSocialName().equals("Apple")) {
            socialIndex = -1;
            idSocial = null;
            if (loginInterface != null) loginInterface.mostrarProcessando(false);
        }
    }
}
