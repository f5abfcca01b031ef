/*
 * Connection kinds whose package-private codes run from 0 to 3.
 */
package torlelor.viawebmobile.config;

public enum TipoConexaoDirect {
    INTERNA_IPv6(0),
    INTERNA_IPv4(1),
    EXTERNA_UDP(2),
    BRIDGE(3);

    private int value;
    TipoConexaoDirect(int value) { this.value = value; }
    int getValue() { return this.value; }
}
