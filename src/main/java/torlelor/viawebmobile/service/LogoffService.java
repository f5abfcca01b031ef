/*
 * Sends a logoff or account deletion request to the server on a new thread named "LogoffService".
 * Each entry method sets the shared fields and then starts the thread, whose run builds the JSON
 * from config, adds the FCM token and flags, and calls ComunicadorSite. An AppException ends the
 * thread silently, and success is only logged.
 */
package torlelor.viawebmobile.service;

import android.content.Context;

import androidx.annotation.NonNull;

import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public class LogoffService implements Runnable {
    private Config config;
    private Log log;
    private ComunicadorSite comunicador;
    private boolean queimar;
    private boolean deletar;

    public LogoffService(Log log, Context con) {
        comunicador = new ComunicadorSite(log, con);
        this.log = log;
    }

    public void efetuarLogoffService(boolean queimar, @NonNull Config config) {
        this.queimar = queimar;
        this.config = config;
        deletar = false;
        new Thread(this, "LogoffService").start();
    }

    public void efetuarDeleteAccount(@NonNull Config config) {
        // A deletion always sends queimar as well.
        queimar = true;
        this.config = config;
        deletar = true;
        new Thread(this, "LogoffService").start();
    }

    @Override
    public void run() {
        JsonObject json = config.gerarJSONSocial();
        json.put("token", config.tokenFCM);
        if (queimar) json.put("queimar", 1);
        log.write("Enviando logoff para o servidor!");
        if (deletar) {
            json.put("deletar", 1);
            log.write("Excluindo conta do servidor também.");
        }
        try {
            comunicador.logoffService(json);
        } catch (AppException e) {
            // The failure is swallowed, so callers get no result either way.
            return;
        }
        log.write("Logoff efetuado com sucesso no servidor");
    }
}
