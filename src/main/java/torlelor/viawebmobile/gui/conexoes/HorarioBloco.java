/*
 * Shows the alarm's clock as phone time plus install.driftHorario and lets the user set it. While
 * temSuporteAno is null, refreshBloco asks the alarm for its time through
 * commandControl.obterHorario and spins. Once a drift is known, it formats the alarm time and
 * starts a Handler tick, run, that redraws the help text about once a second until cancelar
 * removes it. onClick sends acertarHorario and marks the block as programming.
 * verificarConclusaoProgramacao clears both busy flags so the next refresh stops the spinner.
 */
package torlelor.viawebmobile.gui.conexoes;

import android.os.Handler;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;
import torlelor.viawebmobile.util.ICancelavel;
import torlelor.viawebmobile.viaweb.CommandControl;

class HorarioBloco extends SpinIconeBloco implements Runnable, ICancelavel {

    static final String ID = "HorarioBloco";

    /**
     * True from a successful obterHorario call until verificarConclusaoProgramacao or a known
     * drift clears it; keeps the query from being sent twice.
     */
    private boolean estaConsultando;
    private boolean estaProgramando;
    /**
     * Non-null only while the per-second tick is scheduled; refreshBloco starts a new tick only
     * when this is null.
     */
    private Handler timerHandler;

    /**
     * Built once, the first time a drift is shown, and reused by every later refresh and tick.
     */
    private DateFormat dateFormat, weekdayFormat;

    HorarioBloco(BaseConexoesActivity activity) {
        super(activity, 220, activity.getString(R.string.Ajustar_horario_do_alarme));
        this.icone = R.drawable.ic_bloco_horario;
        estaConsultando = false;
        estaProgramando = false;
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {
        BaseConexoesActivity activity = (BaseConexoesActivity) weakActivity.get();
        if (activity == null) {
            return false;
        }
        String ajuda1 = null;
        boolean enabled, changed = false;
        if (activity.commandControl != null && activity.perifericoPrincipal != null) {
            // A null temSuporteAno means the alarm time has not been read yet.
            if (activity.install.temSuporteAno == null) {
                // If obterHorario returns false, the query is not in flight, so the block is
                // enabled and temSuporteAno is set to false, which sends the next refresh into the
                // drift branches.
                if (!estaConsultando && activity.commandControl.obterHorario(activity.perifericoPrincipal.endereco)) {
                    estaConsultando = true;
                }
                if (estaConsultando) {
                    enabled = false;
                    ajuda1 = activity.getString(R.string.Consultando_horario_do_alarme);
                } else {
                    enabled = true;
                    activity.install.temSuporteAno = false;
                }
            } else if (activity.install.driftHorario != null) {
                estaConsultando = false;
                // The button is enabled only when the clock is more than one minute off either
                // way; a drift of 90000 ms enables it, 30000 ms does not.
                if (activity.install.driftHorario > 60000L || activity.install.driftHorario < -60000L) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                if (dateFormat == null) {
                    String dateFormatStr;
                    // driftDiaSemana 0 means the alarm's weekday agrees with its date, so the
                    // weekday is part of the date pattern itself.
                    if (activity.install.driftDiaSemana != null && activity.install.driftDiaSemana == 0) {
                        dateFormatStr =
                                activity.getString(activity.install.temSuporteAno ?
                                        R.string._DDDD_DD_de_MMMM_de_AAAA_HHMMSS :
                                        R.string._DDDD_DD_de_MMMM_HHMMSS);
                    } else {
                        dateFormatStr =
                                activity.getString(activity.install.temSuporteAno ?
                                        R.string._DD_de_MMMM_de_AAAA_HHMMSS :
                                        R.string._DD_de_MMMM_HHMMSS);
                    }
                    dateFormat = new SimpleDateFormat(dateFormatStr);
                }
                // A nonzero driftDiaSemana needs a separate weekday prefix, computed from a
                // shifted calendar below.
                if (activity.install.driftDiaSemana == null || activity.install.driftDiaSemana == 0) {
                    weekdayFormat = null;
                } else if (weekdayFormat == null) {
                    weekdayFormat = new SimpleDateFormat("EEEE, ");
                }
                Calendar temp = GregorianCalendar.getInstance();
                temp.setTimeInMillis(System.currentTimeMillis() + activity.install.driftHorario);
                ajuda1 = dateFormat.format(temp.getTime());
                if (activity.install.driftDiaSemana != null && activity.install.driftDiaSemana != 0) {
                    // With driftDiaSemana 2 the prefix names the weekday two days after the
                    // alarm's date and is placed in front of the date text.
                    temp.add(Calendar.DAY_OF_WEEK, activity.install.driftDiaSemana);
                    ajuda1 = weekdayFormat.format(temp.getTime()) + ajuda1;
                }
                if (timerHandler == null) {
                    timerHandler = new Handler();
                    // Registering with the activity lets it call cancelar so the tick stops.
                    activity.registrarCancelavel(this);
                    // Next tick on the next whole second, skipping it if less than 250 ms away
                    long next = 1000 - temp.getTimeInMillis() % 1000;
                    if (next < 250) next += 1000;
                    timerHandler.postDelayed(this, next);
                }
            } else {
                enabled = true;
            }
        } else {
            enabled = false;
        }
        // Null-safe comparison, so a change between null and text also counts.
        if (this.ajuda1 == null && ajuda1 != null || this.ajuda1 != null && !this.ajuda1.equals(ajuda1)) {
            this.ajuda1 = ajuda1;
            changed = true;
        }
        // The spinner turns while either a query or a time setting is pending.
        if (this.spinGirando != (this.estaConsultando || this.estaProgramando)) {
            this.spinGirando = this.estaConsultando || this.estaProgramando;
            changed = true;
        }
        if (this.enabled != enabled) {
            this.enabled = enabled;
            changed = true;
        }
        return changed;
    }

    @Override
    public void run() {
        BaseConexoesActivity activity = (BaseConexoesActivity) weakActivity.get();
        if (activity != null && activity.install != null &&
                activity.install.driftHorario != null && dateFormat != null) {
            Calendar temp = GregorianCalendar.getInstance();
            temp.setTimeInMillis(System.currentTimeMillis() + activity.install.driftHorario);
            String ajuda1 = dateFormat.format(temp.getTime());
            if (activity.install.driftDiaSemana != null && activity.install.driftDiaSemana != 0 &&
                    weekdayFormat != null) {
                temp.add(Calendar.DAY_OF_WEEK, activity.install.driftDiaSemana);
                ajuda1 = weekdayFormat.format(temp.getTime()) + ajuda1;
            }
            refreshAjuda1(ajuda1);
            if (timerHandler != null) {
                long next = 1000 - temp.getTimeInMillis() % 1000;
                if (next < 250) next += 1000;
                timerHandler.postDelayed(this, next);
            }
        }
    }

    @Override
    protected String getID() {
        return ID;
    }

    @Override
    public void onClick(View v) {
        BaseConexoesActivity activity = (BaseConexoesActivity) weakActivity.get();
        CommandControl commandControl = (activity != null ? activity.commandControl : null);
        if (activity == null || commandControl == null) {
            return;
        }
        activity.log.write("Bloco de Horario clicado, ajustando horario do alarme");
        // Set before refreshBlocos so the refresh already shows the spinner.
        estaProgramando = true;
        commandControl.acertarHorario();
        Config config = activity.memoryStorage.getConfig();
        if (config != null) {
            activity.refreshBlocos(config);
        } else {
            activity.log.write("Erro: nao pode dar refresh porque config is null!");
        }
    }

    /**
     * Clears both busy flags. If the alarm never reported temSuporteAno, it is set to false so
     * refreshBloco does not query again.
     */
    void verificarConclusaoProgramacao() {
        this.estaConsultando = false;
        this.estaProgramando = false;
        BaseConexoesActivity activity = (BaseConexoesActivity) weakActivity.get();
        if (activity != null && activity.install != null && activity.install.temSuporteAno == null) {
            activity.install.temSuporteAno = false;
        }
    }

    @Override
    public void cancelar() {
        if (timerHandler != null) {
            timerHandler.removeCallbacks(this);
            timerHandler = null;
        }
    }

}
