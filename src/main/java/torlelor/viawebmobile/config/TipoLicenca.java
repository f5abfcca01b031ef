/*
 * License tiers whose codes are spaced by ten; rawValue returns null for any other code, for
 * example 5.
 */
package torlelor.viawebmobile.config;

public enum TipoLicenca {
    DEMO(0),
    DIRECT(10),
    PLUS(20),
    CONDOMINIO(30);

    private int value;
    TipoLicenca(int value) { this.value = value; }
    public int getValue() { return this.value; }

    public static TipoLicenca rawValue(int value) {
        for (TipoLicenca tipo : TipoLicenca.values())
            if (tipo.getValue() == value)
                return tipo;
        return null;
    }
}
