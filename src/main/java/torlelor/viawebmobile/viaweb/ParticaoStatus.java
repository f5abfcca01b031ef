/*
 * Holds one partition's number with its armed and triggered flags, as filled from status replies.
 */
package torlelor.viawebmobile.viaweb;

public class ParticaoStatus {
    public int particao;
    public boolean armada;
    public boolean disparada;

    ParticaoStatus(int particao, boolean armada, boolean disparada) {
        this.particao = particao;
        this.armada = armada;
        this.disparada = disparada;
    }
}
