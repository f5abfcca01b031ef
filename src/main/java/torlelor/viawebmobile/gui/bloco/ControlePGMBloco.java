/*
 * Keeps the state behind a PGM control block: which of its two buttons is active, the labels the
 * view shows for each button, the status message, and an optional timer that clears the active
 * state after the output's programmed time. A subclass calls processarAtivacaoPGM on a press to
 * move the state, refreshNomesBotoesPGM to recompute labels (its result tells whether a redraw is
 * needed), and verificarTemporizacaoPulso to arm the timer for the new state. When the timer
 * fires, AtivacaoTimer resets the state and asks the activity's adapter to redraw the block;
 * cancelar stops it.
 */
package torlelor.viawebmobile.gui.bloco;

import android.os.Handler;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.util.ICancelavel;
import torlelor.viawebmobile.viaweb.SaidaStatus;

public abstract class ControlePGMBloco extends SpinIconeBloco implements ICancelavel {
    /**
     * Implemented by subclasses that act on a press; the view holder calls it with true for the
     * first button and false for the second, after showing the spinner.
     */
    public interface PGMButtonCallback {
        void onPGMButtonClick(boolean isLigar);
    }

    /**
     * Read by the view holder to show the checkbox; checked mirrors its state and is written back
     * on each user change.
     */
    protected boolean mostrarCheckbox = false;
    protected boolean checked = false;

    /**
     * When null the view holder shows only the plain name label and no control.
     */
    protected PGMData.TipoControle controlePGM;
    protected String nomeLigarPGM;
    protected String nomeDesligarPGM;
    String msgAtivacao;

    /**
     * Drawable resource ids for the hold buttons; 0 means none and reaches the view as a null
     * drawable.
     */
    protected int holdRailBackground = 0;
    protected int holdButtonBackground = 0;

    /**
     * 0 when no button is active, 1 after the first button, 2 after the second
     * (processarAtivacaoPGM sets 2 only for DUPLA); it picks which label turns into Cancelar and
     * which message and timer apply.
     */
    protected int pgmAtivada = 0;

    /**
     * Created on the first timed activation and dropped again by cancelar.
     */
    private Handler timerHandler;
    private AtivacaoTimer ativacaoTimer;

    /**
     * Set by the view holder while a hold button is held; canMove returns false then, so the row
     * cannot be dragged.
     */
    boolean longClicking;

    protected ControlePGMBloco(BaseInstallActivity activity, int ordem, String panelName) {
        super(activity, ordem, panelName);
        // The view holder hides every control while spinGirando is true, so the block starts with
        // its controls visible.
        spinGirando = false;
    }

    /**
     * With limpar true both button labels become null; otherwise each comes from pgmData or a
     * default for the type, and turns into Cancelar for the active button when the type is not
     * NIVEL. A null pgmData counts as NIVEL. Returns true if a label or the message differs from
     * the stored one.
     */
    protected boolean refreshNomesBotoesPGM(BaseInstallActivity activity, PGMData pgmData, boolean limpar) {
        PGMData.TipoPGM tipoPGM = pgmData != null ? pgmData.getTipoPGM() : PGMData.TipoPGM.NIVEL;
        String nomeLigarPGM;
        String nomeDesligarPGM;
        String msgAtivacao;
        boolean refresh = false;

        // Example: PULSO at state 1 gives Cancelar here, and the second label stays null because
        // PULSO has no off button, so the view shows a single control.
        boolean pgmAtivada = tipoPGM != PGMData.TipoPGM.NIVEL && this.pgmAtivada == 1;
        nomeLigarPGM = !limpar ? (pgmAtivada ? activity.getString(R.string.Cancelar) : pgmData != null ? pgmData.getNomeLigar() : null) : null;
        if (nomeLigarPGM == null && !limpar)
            nomeLigarPGM = activity.getString(tipoPGM == PGMData.TipoPGM.DUPLA ? R.string.Abrir : tipoPGM == PGMData.TipoPGM.PULSO ? R.string.Ativar : R.string.Ligar);
        // A change to or from null, or a different text, counts as a change.
        if (nomeLigarPGM == null && this.nomeLigarPGM != null || nomeLigarPGM != null && !nomeLigarPGM.equals(this.nomeLigarPGM)) {
            this.nomeLigarPGM = nomeLigarPGM;
            refresh = true;
        }

        pgmAtivada = tipoPGM != PGMData.TipoPGM.NIVEL && this.pgmAtivada == 2;
        nomeDesligarPGM = !limpar ? (pgmAtivada ? activity.getString(R.string.Cancelar) : pgmData != null && tipoPGM != PGMData.TipoPGM.PULSO ? pgmData.getNomeDesligar() : null) : null;
        if (nomeDesligarPGM == null && tipoPGM != PGMData.TipoPGM.PULSO && !limpar)
            nomeDesligarPGM = activity.getString(tipoPGM == PGMData.TipoPGM.DUPLA ? R.string.Fechar : R.string.Desligar);
        if (nomeDesligarPGM == null && this.nomeDesligarPGM != null || nomeDesligarPGM != null && !nomeDesligarPGM.equals(this.nomeDesligarPGM)) {
            this.nomeDesligarPGM = nomeDesligarPGM;
            refresh = true;
        }

        // The message ignores limpar; state 0 gives null, so the view shows the name alone.
        msgAtivacao = this.pgmAtivada == 1 ? (pgmData != null ? pgmData.getMsgAtivacao() : null) : (this.pgmAtivada == 2 ? (pgmData != null ? pgmData.getMsgAtivacao2() : null) : null);
        if (msgAtivacao == null)
            msgAtivacao = this.pgmAtivada == 1 ? activity.getString(tipoPGM == PGMData.TipoPGM.DUPLA ? R.string.Abrindo : tipoPGM == PGMData.TipoPGM.PULSO ? R.string.Ativado : R.string.Ligado) :
                    (this.pgmAtivada == 2 ? activity.getString(R.string.Fechando) : null);
        if (msgAtivacao == null && this.msgAtivacao != null || msgAtivacao != null && !msgAtivacao.equals(this.msgAtivacao)) {
            this.msgAtivacao = msgAtivacao;
            refresh = true;
        }

        return refresh;
    }

    /**
     * Example: DUPLA at state 0 with ativar false gives 2, and pressing that button again gives 0
     * because it now reads Cancelar. NIVEL at state 1 with ativar true stays 1; ativar false on
     * NIVEL or PULSO gives 0.
     */
    protected int processarAtivacaoPGM(boolean ativar, PGMData pgmData) {
        PGMData.TipoPGM tipoPGM = pgmData != null ? pgmData.getTipoPGM() : PGMData.TipoPGM.NIVEL;
        int pgmAtivada = ((tipoPGM != PGMData.TipoPGM.NIVEL && ativar && this.pgmAtivada == 1) || (!ativar && this.pgmAtivada == 2)) ? 0 : (ativar ? 1 : (tipoPGM == PGMData.TipoPGM.DUPLA ? 2 : 0));
        this.pgmAtivada = pgmAtivada;
        // Any pending auto-off is dropped; the caller re-arms it for the new state with
        // verificarTemporizacaoPulso.
        if (timerHandler != null && ativacaoTimer != null)
            timerHandler.removeCallbacks(ativacaoTimer);
        ativacaoTimer = null;

        return pgmAtivada;
    }

    protected void verificarTemporizacaoPulso(BaseInstallActivity activity, PGMData pgmData, InstalacaoData instalacaoData) {
        if (timerHandler != null && ativacaoTimer != null)
            timerHandler.removeCallbacks(ativacaoTimer);
        ativacaoTimer = null;
        // Only states 1 and 2 arm a timer; state 0 just leaves the old one cancelled.
        if (this.pgmAtivada >= 1 && this.pgmAtivada <= 2) {
            Integer qtdeSirenes = instalacaoData != null ? instalacaoData.getQtdeSirenes() : null;
            Integer pgm = pgmData != null ? (this.pgmAtivada == 1 ? pgmData.getPgm() : pgmData.getPgm2()) : null;
            // Without a configured output number, the state itself (1 or 2) is used as the number.
            if (pgm == null) pgm = this.pgmAtivada;
            // Status entries are offset by the siren count: PGM 2 with 3 sirens reads entry 5.
            SaidaStatus saidaStatus = instalacaoData != null && instalacaoData.saidasStatus != null && qtdeSirenes != null ? instalacaoData.saidasStatus.get(pgm + qtdeSirenes) : null;
            // When a status entry is found its time is used and the pgmData times are not
            // consulted.
            Integer tempo = saidaStatus != null ? (Integer) saidaStatus.getTempoAcionamento() : pgmData != null ? (this.pgmAtivada == 1 ? pgmData.getTempoPGM() : pgmData.getTempoPGM2()) : null;
            if (tempo != null && tempo > 0) {
                // The handler is made lazily, and only then does the block register with the
                // activity as cancelable; after cancelar nulls it, the next timed activation
                // registers again.
                if (timerHandler == null) {
                    timerHandler = new Handler();
                    activity.registrarCancelavel(this);
                }
                ativacaoTimer = new AtivacaoTimer(this, saidaStatus);
                // Seconds to milliseconds: a time of 5 posts the reset 5000 ms later.
                timerHandler.postDelayed(ativacaoTimer, tempo * 1000);
                activity.log.write("PGM-%d programada para desligar botao %d em %d segundos", pgmData != null ? pgmData.idPGM : -1, this.pgmAtivada, tempo);
            } else
                activity.log.write("PGM-%d botao %d nao tem temporizacao, nao precisa desligar automaticamente", pgmData != null ? pgmData.idPGM : -1, this.pgmAtivada);
        }
    }

    /**
     * Holds the block weakly so a pending post does not keep it alive after it leaves the list.
     */
    private static class AtivacaoTimer implements Runnable {
        private WeakReference<ControlePGMBloco> weakPgmBloco;
        private SaidaStatus saidaStatus;

        AtivacaoTimer(ControlePGMBloco pgmBloco, SaidaStatus saidaStatus)
        {
            this.weakPgmBloco = new WeakReference<>(pgmBloco);
            this.saidaStatus = saidaStatus;
        }


        @Override
        public void run() {
            // The output status is marked off even when the block is already gone.
            if (saidaStatus != null)
                saidaStatus.ativada = false;
            ControlePGMBloco pgmBloco = weakPgmBloco.get();
            if (pgmBloco != null) {
                // Resets the state directly, then asks the adapter to redraw the block if the
                // activity still exists.
                pgmBloco.pgmAtivada = 0;
                if (pgmBloco.timerHandler != null)
                    pgmBloco.timerHandler.removeCallbacks(this);
                pgmBloco.ativacaoTimer = null;
                BaseInstallActivity activity = (BaseInstallActivity)pgmBloco.weakActivity.get();
                if (activity != null) {
                    activity.log.write("Desligando PGM");
                    activity.blocosAdapter.refreshBloco(pgmBloco);
                }
            }
        }
    }

    @Override
    public void cancelar() {
        if (timerHandler != null && ativacaoTimer != null)
            timerHandler.removeCallbacks(ativacaoTimer);
        // With the handler nulled, the next timed activation creates a new one and registers
        // again.
        timerHandler = null;
        ativacaoTimer = null;
    }

    /**
     * A row cannot be dragged while one of its hold buttons is held.
     */
    @Override
    public boolean canMove() { return !longClicking; }

    /**
     * The same layout that ControlePGMViewHolder.createInstance inflates.
     */
    @Override
    public int getViewType() {
        return R.layout.controle_pgm_view5;
    }
}
