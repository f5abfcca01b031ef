/*
 * Permission bit flags and combinations of them. PROPRIETARIO_SERVICE is 127, TECNICO_ALARMENET is
 * 111 (no 16), PROPRIETARIO_ALARMENET is 63 (no 64), and USUARIO_AVANCADO is 5.
 */
package torlelor.viawebmobile.config;

public enum TipoPermissao {
    APP_MOBILE(1),
    ENVIAR_CONFIG(2),
    CONFIG_APP(4),
    USUARIO_SOCIAL(8),
    BLOQUEIO_DISPS(16),
    PROPRIETARIOS(32),
    PROG_STUDIO(64),
    PROPRIETARIO_SERVICE(1 + 2 + 4 + 8 + 16 + 32 + 64),
    TECNICO_ALARMENET(1 + 2 + 4 + 8 + 32 + 64),
    PROPRIETARIO_ALARMENET(1 + 2 + 4 + 8 + 16 + 32),
    USUARIO_AVANCADO(APP_MOBILE.value | CONFIG_APP.value),
    USUARIO(1);

    private int value;
    TipoPermissao(int value) { this.value = value; }
    public int getValue() { return this.value; }

    public static TipoPermissao rawValue(int value) {
        // USUARIO shares code 1 with APP_MOBILE, and the search returns the first declared match,
        // so rawValue(1) gives APP_MOBILE.
        for (TipoPermissao tipo : TipoPermissao.values())
            if (tipo.getValue() == value)
                return tipo;
        return null;
    }
}
