/*
 * Carries a volatile pending-sync flag that starts true and is set or cleared explicitly.
 */
package torlelor.viawebmobile.config;

public class SyncPendente {
    private volatile boolean temPendencias = true;

    SyncPendente() {}

    void marcarSincronizacaoPendente() {
        this.temPendencias = true;
    }

    void sincronizacaoRealizada() {
        this.temPendencias = false;
    }

    boolean precisaSincronizar() {
        return this.temPendencias;
    }
}
