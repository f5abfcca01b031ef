/*
 * Plain holder for one zone's number and status flags (open, triggered, inhibited, timing, tamper
 * or wiring fault, low battery), all set by the package-private constructor.
 */
package torlelor.viawebmobile.viaweb;

public class ZonaStatus {

    public int zona;
    public boolean aberta;
    public boolean disparada;
    public boolean inibida;
    public boolean estaTemporizando;
    public boolean falhaTamperFiacao;
    public boolean bateriaBaixa;

    ZonaStatus(int zona, boolean aberta, boolean disparada, boolean inibida,
               boolean estaTemporizando, boolean falhaTamperFiacao, boolean bateriaBaixa) {
        this.zona = zona;
        this.aberta = aberta;
        this.disparada = disparada;
        this.inibida = inibida;
        this.estaTemporizando = estaTemporizando;
        this.falhaTamperFiacao = falhaTamperFiacao;
        this.bateriaBaixa = bateriaBaixa;
    }
}
