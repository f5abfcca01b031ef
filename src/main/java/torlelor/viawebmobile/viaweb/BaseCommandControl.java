/*
 * Queues alarm-panel protocol commands (BaseCampoDados chains) and runs them in order on a
 * background thread, reporting progress and results to an activity through weakly held callbacks.
 * The public request methods choose commands by whether the installation speaks the new or old
 * protocol, and adicionarNaFila either merges each command into a compatible queued chain or
 * appends it. iniciarExecucao starts a thread on run(), which sends each entry through a
 * communicator (switching to fallback communicators on failure) and walks the response chain
 * alongside the command chain. A Handler timer counts the expected wait down to the callbacks once
 * per second. Threads share the queue and comunicador, guarded by lock, plus the volatile
 * cancelarTarefa flag.
 */
package torlelor.viawebmobile.viaweb;

import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import torlelor.viawebmobile.comunicacao.Reachability;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.service.ComunicadorAlarmenet;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.util.IAdotavel;

/**
 * Implements IAdotavel so an activity can register it, hand it to another activity via adotar, or
 * stop it through cancelar.
 */
public abstract class BaseCommandControl implements Runnable, IAdotavel {

    /**
     * Each group is a set of tipoServico values; adicionarNaFila may merge a new command only into
     * a queued link whose tipoServico is in the group passed with it.
     */
    private final byte grupoStatusProtocoloNovo[] = {12, (byte) 14, (byte) 32, (byte) 48, (byte) 49, (byte) 50, (byte) 52, (byte) 53};
    private final byte grupoStatusProtocoloAntigo[] = {3};
    private final byte grupoExecucao[] = {6};
    private final byte grupoProgramacao[] = {11};

    /**
     * Guards filaComandos and writes to comunicador; run() and the timer take it before touching
     * either.
     */
    private final Object lock = new Object();
    /**
     * True from iniciarExecucao until commandControlFinish, or until run() returns on a cancel; it
     * is read and written without the lock.
     */
    private boolean processando = false;
    private Handler timerHandler;
    private CommandControlTimer ccTimer;
    /**
     * Weak references let the activity and callbacks be collected while the worker thread still
     * holds the controller; every use re-reads them and tolerates null.
     */
    private WeakReference<CommandControlCallbacks> callbacks;
    WeakReference<BaseActivity> activity;

    InstalacaoData install;
    Reachability reachability;
    Config config;
    Log log;

    /**
     * Replaced by a fallback inside enviarComando, so other threads must read it fresh rather than
     * caching it.
     */
    IExecutaComando comunicador;

    /**
     * FIFO of command chains; each entry may carry further commands linked through
     * proximoCampoDados, sent together as one exchange.
     */
    private final ArrayList<BaseCampoDados> filaComandos;

    /**
     * Lets iniciarExecucao start even with an empty queue; it is reset to false on every start.
     */
    boolean forcarExecucao;
    /**
     * Volatile because cancelar sets it from the UI side while run() polls it between steps.
     */
    volatile boolean cancelarTarefa;

    BaseCommandControl(InstalacaoData install, Reachability reachability, Config config, Log log) {
        this.install = install;
        this.reachability = reachability;
        this.config = config;
        this.log = log;

        this.filaComandos = new ArrayList<BaseCampoDados>();
        this.forcarExecucao = false;
        this.cancelarTarefa = false;
    }


    /**
     * protoNovo is read before obterRecursos runs, so while the protocol is unknown both the old
     * and the new status command are queued; run() can drop the mismatched one once a response has
     * set the protocol.
     */
    public void obterStatusZonas(int zonaInicial, int zonaFinal) {
        Boolean protoNovo = install.getProtocoloNovo();
        if (protoNovo == null) {//nao descobriu se eh protocolo novo ainda?
            obterRecursos();//vamos descobrir!
        }
        if (protoNovo == null || !protoNovo) {//descobrimos que eh antigo OU nao chegou a resposta do obterRecursos
            adicionarNaFila(new GetStatusCDx03(), grupoStatusProtocoloAntigo);
        }
        if (protoNovo == null || protoNovo) {//descobrimos que eh novo OU nao chegou a resposta do obterRecursos
            // The count is inclusive: zones 5 to 12 give 12 - 5 + 1 = 8.
            adicionarNaFila(new EstadoZonasCDx30(zonaInicial, zonaFinal - zonaInicial + 1), grupoStatusProtocoloNovo);
        }
    }

    /**
     * Same pattern as obterStatusZonas, with a partition-range command on the new protocol.
     */
    public void obterStatusParticoes(int particaoInicial, int particaoFinal) {
        Boolean protoNovo = install.getProtocoloNovo();
        if (protoNovo == null) {//nao descobriu se eh protocolo novo ainda?
            obterRecursos();//vamos descobrir!
        }
        if (protoNovo == null || !protoNovo) {//descobrimos que eh antigo OU nao chegou a resposta do obterRecursos
            adicionarNaFila(new GetStatusCDx03(), grupoStatusProtocoloAntigo);
        }
        if (protoNovo == null || protoNovo) {//descobrimos que eh novo OU nao chegou a resposta do obterRecursos
            adicionarNaFila(new EstadoParticoesCDx32((byte) 1, particaoInicial, particaoFinal - particaoInicial + 1), grupoStatusProtocoloNovo);
        }
    }

    public void obterStatusSirenes(int sirenInicial, int sirenFinal) {
        Boolean protoNovo = install.getProtocoloNovo();
        if (protoNovo == null) {//nao descobriu se eh protocolo novo ainda?
            obterRecursos();//vamos descobrir!
        }
        if (protoNovo == null || !protoNovo) {//descobrimos que eh antigo OU nao chegou a resposta do obterRecursos
            adicionarNaFila(new GetStatusCDx03(), grupoStatusProtocoloAntigo);
        }
        if (protoNovo == null || protoNovo) {//descobrimos que eh novo OU nao chegou a resposta do obterRecursos
            adicionarNaFila(new EstadoSaidasCDx31((byte) 1, sirenInicial, sirenFinal - sirenInicial + 1), grupoStatusProtocoloNovo);
        }
    }

    /**
     * Unlike the other status calls, returns false and queues nothing on the old protocol; on the
     * new one it also queues discovery when the siren count is still unknown, and install is
     * passed so the command can use that count.
     */
    public boolean obterStatusPGMs(int pgmInicial, int pgmFinal) {
        Boolean protoNovo = install.getProtocoloNovo();
        if (protoNovo == null) {//nao descobriu se eh protocolo novo ainda?
            obterRecursos();//vamos descobrir!
        } else if (!protoNovo) {
            //equipamento antigo
            return false;
        } else {
            //equipamento novo
            if (install.getQtdeSirenes() == null) {
                obterRecursos();
            }
        }
        adicionarNaFila(new EstadoSaidasCDx31((byte) 1, pgmInicial, pgmFinal - pgmInicial + 1, install), grupoStatusProtocoloNovo);
        return true;
    }

    public void obterStatusFontes(int fonteInicial, int fonteFinal){
        Boolean protoNovo = install.getProtocoloNovo();
        if (protoNovo == null) {//nao descobriu se eh protocolo novo ainda?
            obterRecursos();//vamos descobrir!
        }
        if (protoNovo == null || !protoNovo) {//descobrimos que eh antigo OU nao chegou a resposta do obterRecursos
            adicionarNaFila(new GetStatusCDx03(), grupoStatusProtocoloAntigo);
        }
        if (protoNovo == null || protoNovo) {//descobrimos que eh novo OU nao chegou a resposta do obterRecursos
            adicionarNaFila(new EstadoFontesCDx34(fonteInicial, fonteFinal - fonteInicial + 1), grupoStatusProtocoloNovo);
        }
    }

    /**
     * Puts GetInformacaoCDx02 at the very front so it is sent before anything already queued, then
     * queues RecursosCDx20 normally, where it may merge into a queued status chain.
     */
    public void obterRecursos() {
        BaseCampoDados campoDados = null;
        synchronized (lock) {
            if (filaComandos.size() > 0) {
                campoDados = filaComandos.get(0);
            }//if
        }//synchronized
        // Only the head of the queue is checked, so a GetInformacaoCDx02 sitting further back does
        // not stop another from being inserted at the front.
        if ((campoDados != null && campoDados.getClass() == GetInformacaoCDx02.class)) {//se ja tivermos um comando de recursos no inicio da fila, nao ha necessidade de reenfilera-lo
            return;
        } else {
            campoDados = new GetInformacaoCDx02((byte) 1);
            synchronized (lock) {
                filaComandos.add(0, campoDados);
            }
            adicionarNaFila(new RecursosCDx20(), grupoStatusProtocoloNovo);
        }
    }

    /**
     * The panel is set to the phone's clock as read when this is called, not when the command is
     * sent.
     */
    public void acertarHorario() {
        adicionarNaFila(new ExecProgHoraCD((GregorianCalendar) GregorianCalendar.getInstance()), grupoExecucao);
    }

    /**
     * Returns false without queuing on the old protocol; while the protocol is unknown it queues
     * discovery and still queues the clock request.
     */
    public boolean obterHorario(byte controleClock) {
        Boolean protoNovo = install.getProtocoloNovo();
        if (protoNovo == null) {
            obterRecursos();
        } else if (!protoNovo) {
            //equipamento antigo
            return false;
        }

        adicionarNaFila(new CalendarioCDx35(controleClock), grupoStatusProtocoloNovo);

        return true;
    }

    /**
     * Same protocol gate as obterHorario; offset goes straight into the event-buffer command.
     */
    public boolean obterBufferEventos(int offset) {
        Boolean protoNovo = install.getProtocoloNovo();
        if (protoNovo == null) {
            obterRecursos();
        } else if (!protoNovo) {
            //equipamento antigo
            return false;
        }

        adicionarNaFila(new BufferEventosCDx0D(offset), grupoStatusProtocoloNovo);

        return true;
    }

    public boolean verificarSenha(String senha) throws AppException {
        adicionarNaFila(new ExecVerificarSenhaCD(senha), grupoExecucao);
        return true;
    }

    public boolean cadastrarSenha(int indice, String nSenha) throws AppException {
        adicionarNaFila(new CadastrarSenhaCDx0F(indice, nSenha), grupoExecucao);
        return true;
    }

    /**
     * A null protoNovo is treated as the old protocol here and no discovery is queued. On the new
     * protocol the inhibit command leads and the arm command is attached to it; e.g. zones [3, 7]
     * give ExecInibirZonasCD({3, 7}) carrying ExecArmarCD, and the method returns true. On the old
     * protocol the zones ride inside ExecArmarCD and the result is false.
     */
    public boolean armarParticoes(int particoes, String senha, ArrayList<Integer> zonasInibir) throws AppException {
        Boolean protoNovo = install.getProtocoloNovo();
        BaseCampoDados campoDados = null;
        byte zonasInibirB[] = null;
        int zonasInibirI[];
        int qtdeZonas = (zonasInibir != null) ? zonasInibir.size() : 0;

        if (protoNovo != null && protoNovo) {
            //equipamento novo
            campoDados = new ExecArmarCD((byte) particoes, senha, null);
            if (qtdeZonas > 0) {
                zonasInibirI = new int[qtdeZonas];
                for (int i = 0; i < qtdeZonas; i++) {
                    zonasInibirI[i] = zonasInibir.get(i);
                }
                ExecInibirZonasCD inibirZonas = new ExecInibirZonasCD(zonasInibirI);
                inibirZonas.anexarCampoDados(campoDados);
                campoDados = inibirZonas;
            }//if
        } else {
            //equipamento antigo: as zonas a inibir vao no proprio comando de arme
            if (qtdeZonas > 0) {
                zonasInibirB = new byte[qtdeZonas];
                for (int i = 0; i < qtdeZonas; i++) {
                    zonasInibirB[i] = (byte) zonasInibir.get(i).byteValue();
                }
            }//if
            campoDados = new ExecArmarCD((byte) particoes, senha, zonasInibirB);
        }//if

        adicionarNaFila(campoDados, grupoExecucao);

        return (protoNovo != null && protoNovo && qtdeZonas > 0);
    }

    /**
     * The partition mask and password go straight into one execution-group command; no protocol
     * check is made.
     */
    public void desarmarParticoes(int particoes, String nSenha) throws AppException {
        adicionarNaFila(new ExecDesarmarCD((byte) particoes, nSenha), grupoExecucao);
    }

    public void ativarPGM(int pgm, int duracao) {
        adicionarNaFila(new ExecAtivarPGMCD((byte) pgm, duracao), grupoExecucao);
    }

    public void desativarPGM(int pgm) {
        adicionarNaFila(new ExecDesativarPGMCD((byte) pgm), grupoExecucao);
    }

    /**
     * The hex code must decode to at least two bytes, and those first two bytes are combined with
     * ByteUtil.getInt into the event id; anything shorter throws before anything is queued.
     */
    public void enviarEvento(String codigoHex, int particao, int zona) throws AppException {
        byte zonaAjustada = 0;
        byte idTela[] = ByteUtil.fromHexString(codigoHex);
        if (idTela == null || idTela.length < 2) {
            throw new AppException("Formato invalido");
        }

        // zonaAjustada becomes the 1-based position of the lowest set bit of this byte. For 0x0C:
        // position 1 tests bit 0 (clear), 2 tests bit 1 (clear), 3 tests bit 2 (set), so the
        // result is 3. A zero byte leaves it at 0.
        byte mascaraOculta = ByteUtil.getLSB(zona);
        if (mascaraOculta != 0) {
            //posicao (a partir de 1) do primeiro bit ligado da mascara
            do {
                zonaAjustada++;
            } while ((mascaraOculta & (1 << (zonaAjustada - 1))) == 0);
        }

        adicionarNaFila(new ExecEnviarEventoCD(ByteUtil.getInt(idTela[0], idTela[1]), zonaAjustada, particao, mascaraOculta), grupoExecucao);
    }

    public void obterListaPerifericos() {
        adicionarNaFila(new ListarPerifericosCDx0E(), grupoStatusProtocoloNovo);
    }

    public void lerProgramacao(byte idPeriferico, ArrayList<FuncaoProg> listaProg) {
        LerPerifericoCDx0C lerPeriferico = new LerPerifericoCDx0C(idPeriferico);
        lerPeriferico.adicionarLeitura(listaProg);
        adicionarNaFila(lerPeriferico, grupoStatusProtocoloNovo);
    }

    /**
     * The read command, if any, is queued before the programming command, so values that a
     * function needs are read from the peripheral before the write is sent.
     */
    public void programarPeriferico(byte idPeriferico, ArrayList<FuncaoProg> listaProg) {
        ProgPerifericoCDx0B progPeriferico;
        LerPerifericoCDx0C lerPeriferico = null;

        for (FuncaoProg funcao : listaProg) { //caso haja alguma funcao que precise ser lida, faz a operacao de leitura antes do envio
            if (funcao.progPrecisaLeitura()) {
                if (lerPeriferico == null) {
                    lerPeriferico = new LerPerifericoCDx0C(idPeriferico);
                }
                lerPeriferico.adicionarLeitura(funcao);
            }
        }

        if (lerPeriferico != null) {
            adicionarNaFila(lerPeriferico, grupoStatusProtocoloNovo);
        }

        progPeriferico = new ProgPerifericoCDx0B(idPeriferico);
        progPeriferico.adicionarProgramacao(listaProg);
        adicionarNaFila(progPeriferico, grupoProgramacao);
    }

    /**
     * Scans every queued entry and every link of its chain. The first link whose tipoServico is in
     * grupo and whose anexarCampoDados accepts absorbs the new command; otherwise it is appended.
     * A merged command therefore runs with an earlier entry rather than at the end, and an empty
     * queue always appends.
     */
    private void adicionarNaFila(BaseCampoDados campoDados, byte grupo[]) {
        synchronized (lock) {
            for (BaseCampoDados campoVerificado : filaComandos) {
                BaseCampoDados campoVerificadoAux = campoVerificado;
                while (campoVerificadoAux != null) {
                    for (byte grupoComparativo : grupo) {
                        if (campoVerificadoAux.tipoServico == grupoComparativo) {
                            if (campoVerificadoAux.anexarCampoDados(campoDados)) {
                                return;
                            }//if
                        }//if
                    }//for
                    //proximo, caso haja
                    campoVerificadoAux = campoVerificadoAux.proximoCampoDados;
                }//while
            }//for
            filaComandos.add(campoDados);
        }//sync
    }

    public boolean estaProcessando() {
        return processando;
    }

    /**
     * Mirrors the start check in iniciarExecucao, so a caller can tell in advance whether a start
     * would do anything.
     */
    public boolean vaiProcessar() {
        if (forcarExecucao) { //execucao forcada: processa mesmo com a fila vazia
            return true;
        } else {
            synchronized (lock) {
                return !(filaComandos.size() <= 0);//evitar iniciar um processamento que nao faria nada
            }
        }
    }

    /**
     * Adopts the activity and callbacks before any check, so an already-running thread reports to
     * the new caller. Returns true when a run is in progress or was started, and false when the
     * queue is empty and no forced run was requested.
     */
    public boolean iniciarExecucao(BaseActivity activity, CommandControlCallbacks callbacks) {

        this.activity = new WeakReference<BaseActivity>(activity);
        this.callbacks = new WeakReference<CommandControlCallbacks>(callbacks);
        activity.registrarAdotavel(this);

        if (processando) {
            log.write("CommandControl %s ainda executando, cancelando novo mas adotando callbacks", install.user);
            //executando, saimos
            return true;
        }

        if (!forcarExecucao) {//se nao eh execucao forcada
            int fila;
            synchronized (lock) {
                fila = filaComandos.size();
            }
            if (fila <= 0) {
                log.write("Nao ha comandos na fila do CommandControl %s: cancelando novo mas adotando callbacks", install.user);
                //fila vazia, saimos
                return false;
            }
        }

        // new Handler() binds to the calling thread's Looper, so this must be called on a Looper
        // thread such as the UI thread; the timer then runs there.
        if (timerHandler == null) {
            timerHandler = new Handler();
        }

        // Set before the thread starts so a second call made right after sees the run as in
        // progress.
        processando = true;
        cancelarTarefa = false;
        forcarExecucao = false;
        Thread thread = new Thread(this, "CommandControl-" + install.user);
        thread.start();
        return true;
    }

    /**
     * Rebinds results to a new activity without starting anything, for example after the activity
     * is recreated.
     */
    public void adotar(BaseActivity activity, CommandControlCallbacks callbacks) {
        this.activity = new WeakReference<BaseActivity>(activity);
        this.callbacks = new WeakReference<CommandControlCallbacks>(callbacks);
        activity.registrarAdotavel(this);
    }

    /**
     * Only the activity currently holding the controller may cancel; a stale one that was replaced
     * through adotar is ignored. Nothing calls commandControlFinish here; run() clears processando
     * when it next sees the flag.
     */
    @Override
    public void cancelar(BaseActivity activity) {
        BaseActivity catual = (this.activity != null) ? this.activity.get() : null;
        if (catual != activity) {
            if (catual != null) {
                log.write("CommandControl %s nao sera cancelado pois ja foi adotado por outro callback", install.user);
            }
            return;
        }

        log.write("Cancelando CommandControl %s", install.user);
        cancelarTarefa = true;
        this.activity = null;
        this.callbacks = null;

        IExecutaComando cmunicador;
        synchronized (lock) {
            cmunicador = comunicador;
        }
        // Tells the current communicator to cancel so that the send in progress on the worker
        // thread can end.
        if (cmunicador != null) {
            cmunicador.cancelar();
        }
    }

    /**
     * Runs one chain per queue entry until the queue is empty, a fatal error clears it, or
     * cancelarTarefa is seen.
     */
    @Override
    public void run() {

        log.write("Iniciando CommandControl %s", install.user);

        BaseCampoDados campoDados = null;
        boolean houveSucesso;

        // The first command leaves the queue before the communicator exists; if creation fails,
        // commandControlError clears the rest and finishes with an error.
        synchronized (lock) {
            if (filaComandos.size() > 0) {
                campoDados = filaComandos.remove(0);
            }
        }

        if (campoDados != null) {
            try {
                IExecutaComando cmunicador = criarComunicador();
                synchronized (lock) {
                    comunicador = cmunicador;
                }
            } catch (AppException appEx) {
                // A cancel during creation returns without any callback, since cancelar already
                // dropped the references.
                if (cancelarTarefa) {
                    processando = false;
                    return;
                }
                commandControlError(appEx, true);
                return;
            }
        }

        while (campoDados != null) {

            BaseCampoDados campoRespostas = null;
            houveSucesso = false;

            // Read again for each entry, so a resources response processed earlier in this run
            // changes which later commands are discarded.
            final Boolean protoNovo = install.getProtocoloNovo();
            //enviar comando somente caso o equipamento não seja conhecido ou o comando seja compativel
            while (campoDados != null && campoDados.protocoloNovo != null && protoNovo != null && !campoDados.protocoloNovo.equals(protoNovo)) {
                    log.write("Comando %s descartado: comando %s vs equip %s", campoDados.toString(),
                              (campoDados.protocoloNovo) ? "novo": "antigo", (protoNovo) ? "novo" : "antigo");
                    synchronized (lock) {
                        if (filaComandos.size() > 0) {
                            campoDados = filaComandos.remove(0);
                        } else {
                            campoDados = null;
                        }
                    }
            }
            //fila acabou
            if (campoDados == null) {
                    break;
            }

            //Envia comandos e retornar
            try {
                if (cancelarTarefa) {
                    processando = false;
                    return;
                }
                log.write("Enviando comando %s", campoDados.toString());
                // Blocks until a response chain arrives or every communicator, including
                // fallbacks, has failed.
                campoRespostas = enviarComando(campoDados);
            } catch (AppException appEx) {
                if (cancelarTarefa) {
                    processando = false;
                    return;//nao mandamos mensagem de erro, pq jah foram desregistrados
                } else {

                    //caso haja falha na comunicacao com o equipamento, cancela o 'comunicador'
                    IExecutaComando cmunicador = comunicador;
                    if (cmunicador != null) {
                        cmunicador.cancelar();
                    }
                    commandControlError(appEx, true);
                    return;
                }
            }

            if (cancelarTarefa) {
                processando = false;
                return;//nao mandamos mensagem de erro, pq jah foram desregistrados
            }

            log.write("Resposta chegou! Vamos ver o que eh");

            // Responses are paired with the command chain link by link: an error from
            // processarErro is reported without ending the run; a null from processarResposta
            // defers success to one callback after the chain, true reports success at once, and
            // false reports nothing.
            while(campoRespostas != null){
                try {

                    AppException appException = campoRespostas.processarErro(campoDados, install, log);
                    if (appException != null) {
                        commandControlError(appException, false);
                    } else {

                        Boolean resultado = campoRespostas.processarResposta(campoDados, install, log);
                        if (resultado == null) {
                            houveSucesso = true;
                        } else if (resultado) {
                            commandControlSuccess();
                        }
                    }

                } catch (AppException appException) {//caso haja falha no processamento da resposta, cancela o 'comunicador'
                    // A failure while processing a response is fatal: the queue is cleared, the
                    // run finishes, and the communicator is cancelled.
                    commandControlError(appException, true);
                    IExecutaComando cmunicador = comunicador;
                    if (cmunicador != null) {
                        cmunicador.cancelar();
                    }
                    return;
                }
                if (campoDados != null) {
                    campoDados = campoDados.proximoCampoDados;
                }
                campoRespostas = campoRespostas.proximoCampoDados;
            }//while campoRespostas vs. campoDados

            if (houveSucesso) {
                commandControlSuccess();
            }

            // Commands queued while this run was going are picked up here in the same thread.
            synchronized (lock) {
                if (filaComandos.size() > 0) {
                    campoDados = filaComandos.remove(0);
                } else {
                    campoDados = null;
                }
            }//sync
        }//while campoDados

        log.write("Fila de comandos zerada, avisando usuario que a parte dele acabou");

        // The communicator is cancelled only after the whole queue is done, so one connection
        // serves all entries of a run.
        IExecutaComando cmunicador = comunicador;
        if (cmunicador != null) {
            cmunicador.cancelar();
        }
        commandControlFinish(true);

    }

    /**
     * Needs a live activity only for its Context; without one it throws, and run() turns that into
     * a fatal error.
     */
    IExecutaComando criarComunicador() throws AppException {

        Context context;
        BaseActivity catual = (activity != null) ? activity.get() : null;
        if (catual != null) {
            context = catual.getBaseContext();
        } else {
            log.write("Erro: tentando criar ComunicadorAlarmeNET mas o activity is null!");
            throw new AppException("Activity is null");
        }

        log.write("Instalacao AlarmeNET: criando ComunicadorAlarmenet");
        return new ComunicadorAlarmenet(install, false, config, log, context);
    }

    /**
     * Each attempt restarts the countdown with the communicator timeout plus the command's
     * complete timeout, e.g. 10000 + 5000 = 15000 ms. On failure it asks the current communicator
     * for a fallback and retries, until a null fallback ends the loop and the last error is
     * rethrown.
     */
    private BaseCampoDados enviarComando(BaseCampoDados campoDados) throws AppException {
        AppException appEx = null;

        while (comunicador != null) {
            // post() runs the timer on the Handler's Looper thread, not on this worker thread.
            if (timerHandler != null) {
                if (ccTimer != null) {
                    timerHandler.removeCallbacks(ccTimer);
                }
                ccTimer = new CommandControlTimer(this, comunicador.getTimeout() + campoDados.getCompleteTimeout());
                timerHandler.post(ccTimer);
            }
            try {
                return comunicador.executarComando(campoDados);
            } catch (AppException appEx2) {
                appEx = appEx2;
            }
            // Once cancelled, no fallback is tried and the last error is thrown; run() then
            // returns quietly.
            if (cancelarTarefa) {
                break;
            }

            Context context;
            BaseActivity catual = (activity != null) ? activity.get() : null;
            if (catual != null) {
                context = catual.getBaseContext();
            } else {
                log.write("Erro: tentando criar Comunicador Fallback mas o activity is null!");
                throw new AppException("Activity is null");
            }

            IExecutaComando cmunicador = comunicador.criarComunicadorFallback(context);
            synchronized (lock) {
                comunicador = cmunicador;
            }
        }

        if (appEx != null) {
            throw appEx;
        } else {
            throw new AppException("Sem comunicador!");
        }
    }

    /**
     * The error callback is posted to the UI thread. A fatal error also empties the queue, logging
     * how many entries were dropped, and finishes the run with sucesso false.
     */
    private void commandControlError(final AppException appEx, boolean fatal) {

        BaseActivity catual = (activity != null) ? activity.get() : null;
        CommandControlCallbacks ccallbacks = (callbacks != null) ? callbacks.get() : null;

        if (catual != null && ccallbacks != null) {
            if (!fatal) {
                log.write("Erro na execucao do comando, avisando quem solicitou");
            }
            final CommandControlCallbacks call = ccallbacks;
            catual.runOnUiThread(new Runnable() {
                public void run() {
                    call.onCommandControlError(appEx);
                }
            });
        } else {
            log.write("Erro: tentando retornar via onCommandControlError mas activity ou callback is null!");
        }

        if (fatal) {
            int qtde;
            synchronized (lock) {
                qtde = filaComandos.size();
                filaComandos.clear();
            }//sync

            log.write("1 comando com erro fatal, descartando mais %d comandos da fila", qtde);

            commandControlFinish(false);
        }
    }

    /**
     * Posts onCommandControlSuccess to the UI thread; with no activity or callbacks left it only
     * logs.
     */
    private void commandControlSuccess() {

        BaseActivity catual = (activity != null) ? activity.get() : null;
        CommandControlCallbacks ccallbacks = (callbacks != null) ? callbacks.get() : null;
        if (catual != null && ccallbacks != null) {
            log.write("Comando executado com sucesso, avisando quem solicitou");
            final CommandControlCallbacks call = ccallbacks;
            catual.runOnUiThread(new Runnable() {
                public void run() {
                    call.onCommandControlSuccess();
                }
            });
        } else {
            log.write("Erro: tentando retornar via onCommandControlSuccess mas activity ou callback is null!");
        }

    }

    /**
     * Package-private so subclasses can end a run. The timer and Handler are released only when a
     * timer exists; the controller then unregisters from its activity, and the finish callback is
     * posted to the UI thread.
     */
    void commandControlFinish(boolean sucesso) {

        processando = false;
        if (timerHandler != null && ccTimer != null) {
            timerHandler.removeCallbacks(ccTimer);
            ccTimer = null;
            timerHandler = null;
        }

        BaseActivity catual = (activity != null) ? activity.get() : null;
        if (catual != null) {
            catual.desregistrarAdotavel(this);
        }

        CommandControlCallbacks ccallbacks = (callbacks != null) ? callbacks.get() : null;
        if (catual != null && ccallbacks != null) {
            log.write("ComandControl finalizado com %s, avisando quem solicitou", (sucesso) ? "sucesso" : "erro");
            final CommandControlCallbacks call = ccallbacks;
            catual.runOnUiThread(new Runnable() {
                public void run() {
                    call.onCommandControlFinish();
                }
            });
        } else {
            log.write("Erro: tentando retornar via onCommandControlFinish mas activity ou callback is null!");
        }
    }

    /**
     * Reposts itself every second with 1000 ms less. From 15000 it reports 15, 14, down to 2, then
     * at 1000 reports 1 and stops. It also stops once a cancel, missing callbacks or activity, or
     * a null communicator is seen.
     */
    private static class CommandControlTimer implements Runnable {

        private WeakReference<BaseCommandControl> cc;
        private int tempoRestante;

        CommandControlTimer(BaseCommandControl cc, int tempoRestante) {
            this.cc = new WeakReference<BaseCommandControl>(cc);
            this.tempoRestante = tempoRestante;
        }

        @Override
        public void run() {
            BaseCommandControl ccValor = cc.get();
            if (ccValor == null){
                return;
            }

            CommandControlCallbacks ccallbacks = (ccValor.callbacks != null) ? ccValor.callbacks.get() : null;
            BaseActivity catual = (ccValor.activity != null) ? ccValor.activity.get() : null;
            IExecutaComando cmunicador;
            synchronized (ccValor.lock) {
                cmunicador = ccValor.comunicador;
            }
            if (ccValor.cancelarTarefa || ccallbacks == null || catual == null || cmunicador == null) {
                if (ccValor.timerHandler != null) {
                    ccValor.timerHandler.removeCallbacks(this);
                }
                cc = null;
            } else {

                String nomeEquip = cmunicador.identifique_se(catual.getBaseContext(), false);
                String nomeEquipLong = cmunicador.identifique_se(catual.getBaseContext(), true);

                // tempoRestante is in milliseconds, so 1499 rounds to 1 and ends the countdown at
                // once.
                int segundos = Math.round(tempoRestante / 1000f);
                if (segundos > 1) {
                    tempoRestante -= 1000;
                    if (ccValor.timerHandler != null) {
                        ccValor.timerHandler.postDelayed(this, 1000); //chama daqui 1 segundo
                    }
                } else {
                    if (ccValor.timerHandler != null) {
                        ccValor.timerHandler.removeCallbacks(this);
                        cc = null;
                    }
                }

                // Called directly on the Handler's thread rather than through runOnUiThread,
                // unlike the other callbacks.
                ccallbacks.onCommandControlAguarde(nomeEquip, nomeEquipLong, segundos);
            }
        }
    }

    /**
     * Success, error and finish are posted through runOnUiThread; onCommandControlAguarde comes
     * from the countdown timer on the Handler's thread.
     */
    public interface CommandControlCallbacks {
        void onCommandControlSuccess();

        void onCommandControlError(AppException appEx);

        void onCommandControlAguarde(String nomeEquip, String nomeEquipLong, int segundos);

        void onCommandControlFinish();
    }

}
