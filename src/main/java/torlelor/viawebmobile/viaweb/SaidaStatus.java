/*
 * Status of one output, with a countdown of how long it stays activated. The countdown is kept as
 * a value in seconds plus the clock time in milliseconds at which it ends.
 */
package torlelor.viawebmobile.viaweb;

public class SaidaStatus {

    public int saida;
    public boolean ativada;
    public boolean falhaSobrecarga;
    public boolean falhaSupervisao;
    public boolean supervisionada;
    private int tempoAcionamento;
    private long acionadaAte;
    public int tensao;

    /**
     * Returns the remaining seconds, rounded; for example, a value of 10 read 3.4 s later gives
     * round(6.6) = 7. Once the end time has passed, the stored value is cleared to 0. A value of 0
     * or below is returned unchanged.
     */
    public int getTempoAcionamento() {
        if (tempoAcionamento > 0) {
            long ts = System.currentTimeMillis();
            if (acionadaAte > ts)
                return (int)Math.round((acionadaAte - ts) / 1000.);
            tempoAcionamento = 0;
        }
        return tempoAcionamento;
    }

    public void setTempoAcionamento(int tempoAcionamento) {
        this.tempoAcionamento = tempoAcionamento;
        acionadaAte = System.currentTimeMillis() + tempoAcionamento * 1000;
    }

    SaidaStatus(int saida, boolean ativada, boolean falhaSobrecarga, boolean falhaSupervisao, boolean supervisionada,
                int tempoAcionamento, int tensao) {
        this.saida = saida;
        this.ativada = ativada;
        this.falhaSobrecarga = falhaSobrecarga;
        this.falhaSupervisao = falhaSupervisao;
        this.supervisionada = supervisionada;
        this.tempoAcionamento = tempoAcionamento;
        this.acionadaAte = System.currentTimeMillis() + tempoAcionamento * 1000;
        this.tensao = tensao;
    }
}
