package torlelor.viawebmobile.direct;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.comunicacao.ComunicadorUDP;
import torlelor.viawebmobile.comunicacao.HTTPStatusException;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.util.ICancelavel;
import torlelor.viawebmobile.util.IpUtil;
import torlelor.viawebmobile.viaweb.FuncaoByteProg;
import torlelor.viawebmobile.viaweb.FuncaoHexaProg;
import torlelor.viawebmobile.viaweb.LerPerifericoCDx0C;
import torlelor.viawebmobile.viaweb.ProgPerifericoCDx0B;

/**
 * Implementacao do processo para obter, gravar ou verificar chave
 * criptografica.
 * <p>
 * As operacoes basicas, suportadas por esta classe, sao
 * <ul>
 * <li>obtencao: a partir de uma senha DDNS, envia uma mensagem UDP ao modulo
 * e recebe a chave criptografica atual na resposta;
 * <li>gravacao: a partir de uma chave e de uma senha DDNS, envia via UDP a
 * nova chave ao modulo;
 * <li>verificacao: a partir de uma chave fornecida de fora, tenta comunicar com
 * o modulo via UDP e validar a conexao;
 * <li>programacao: a partir de uma senha de programacao, faz login direto no
 * modulo via HTTP, programa o modulo e le o valor usado como senha DDNS, e
 * entao segue com o procedimento via UDP.
 * </ul>
 */
public class DirectChaveAdmin implements Runnable, ICancelavel {

    /** Interface para callbacks de resultado do processo */
    public interface ChaveAdminCallbacks {
        /**
         * Every callback runs on the UI thread, and each run of the task reports through at most
         * one of them.
         */
        public void onChaveAdminSuccess(byte[] chaveCriptografica, AuthNumData authNumData);

        /**
         * This is called only on HTTP status 401 during the programming step.
         */
        public void onChaveAdminSenhaProgIncorreta();

        /**
         * This is called when a CHAVE_DDNS reply has resultado 1.
         */
        public void onChaveAdminSenhaDDNSIncorreta();

        /**
         * This is called when no address produced a matching reply before timing out.
         */
        public void onChaveAdminInvalida();

        public void onChaveAdminError(AppException appEx);

        /**
         * This is called when the module's web pages return a PaginaWebException during
         * programming.
         */
        public void onChaveAdminFalhaProg(AppException appEx);
    }

    /**
     * Weak references keep the task from holding the activity and callbacks alive. If either has
     * been collected, the result is only logged.
     */
    private WeakReference<BaseActivity> activity;
    private WeakReference<ChaveAdminCallbacks> callbacks;
    /**
     * volatile because cancelar sets it from another thread while run reads it on the worker
     * thread.
     */
    private volatile boolean cancelarTarefa;
    private Log log;

    private byte[] chave;
    private String senhaDDNS;
    private EquipamentoData equipamento;
    private ComunicadorUDP comunicadorUDP;

    private String senhaProgramacao;
    private ComunicadorPaginaWeb comunicadorPaginaWeb;

    /**
     * Cria tarefa de administracao da chave criptografica. A operacao e
     * definida pelo metodo iniciar* chamado depois.
     */
    public DirectChaveAdmin(Log log) {
        this.comunicadorUDP = new ComunicadorUDP(log);
        this.log = log;
        cancelarTarefa = false;
    }

    /**
     * Inicia processo de programacao da chave criptografica via HTTP, a
     * partir da senha de programacao (basic auth) do modulo. Executado em
     * segundo plano.
     *
     * @param equipamento
     *        Informacoes de acesso ao modulo
     * @param senhaProgramacao
     *        Senha de programacao (basic auth) do modulo
     * @param activity
     *        activity sendo mostrada pra ajuste de cancelamentos
     * @param callbacks
     *        implementacao dos callbacks de resultado
     */
    public void iniciarProgramacaoHTTP(EquipamentoData equipamento, String senhaProgramacao,
            BaseActivity activity, ChaveAdminCallbacks callbacks) {
        // This must exist before iniciar, because run tests it to decide on the HTTP step.
        comunicadorPaginaWeb = new ComunicadorPaginaWeb(equipamento, log);
        iniciar(equipamento, senhaProgramacao, null, null, activity, callbacks);
    }

    /**
     * Inicia processo de programacao via HTTP com uma chave criptografica
     * fornecida, a partir da senha de programacao (basic auth) do modulo.
     * Executado em segundo plano.
     *
     * @param equipamento
     *        Informacoes de acesso ao modulo
     * @param senhaProgramacao
     *        Senha de programacao (basic auth) do modulo
     * @param chave
     *        Chave criptografica para gravar no modulo
     * @param activity
     *        activity sendo mostrada pra ajuste de cancelamentos
     * @param callbacks
     *        implementacao dos callbacks de resultado
     */
    public void iniciarProgramacaoChaveHTTP(EquipamentoData equipamento, String senhaProgramacao,
            byte[] chave, BaseActivity activity, ChaveAdminCallbacks callbacks) {
        comunicadorPaginaWeb = new ComunicadorPaginaWeb(equipamento, log);
        iniciar(equipamento, senhaProgramacao, null, chave, activity, callbacks);
    }

    /**
     * Inicia processo de verificar se uma chave criptografica eh valida no modulo,
     * utilizando comandos UDP. Executado em segundo plano.
     *
     * @param equipamento
     *        Informacoes de acesso UDP ao modulo
     * @param chave
     *        Chave criptografica a ser verificada
     * @param activity
     *        activity sendo mostrada pra ajuste de cancelamentos
     * @param callbacks
     *        implementacao dos callbacks de resultado
     */
    public void iniciarVerificacaoChave(EquipamentoData equipamento, byte[] chave,
            BaseActivity activity, ChaveAdminCallbacks callbacks) {
        iniciar(equipamento, null, null, chave, activity, callbacks);
    }

    /**
     * Inicia processo de obtencao da chave criptografica do modulo, utilizando
     * comandos UDP. Executado em segundo plano.
     *
     * @param equipamento
     *        Informacoes de acesso UDP ao modulo
     * @param senhaDDNS
     *        Senha DDNS do modulo
     * @param activity
     *        activity sendo mostrada pra ajuste de cancelamentos
     * @param callbacks
     *        implementacao dos callbacks de resultado
     */
    public void iniciarObtencaoChave(EquipamentoData equipamento, String senhaDDNS,
            BaseActivity activity, ChaveAdminCallbacks callbacks) {
        iniciar(equipamento, null, senhaDDNS, null, activity, callbacks);
    }

    /**
     * Inicia processo de gravar uma chave criptografica no modulo, utilizando
     * comandos UDP. Executado em segundo plano.
     *
     * @param equipamento
     *        Informacoes de acesso UDP ao modulo
     * @param senhaDDNS
     *        Senha DDNS do modulo
     * @param chave
     *        Chave criptografica para gravar no modulo
     * @param activity
     *        activity sendo mostrada pra ajuste de cancelamentos
     * @param callbacks
     *        implementacao dos callbacks de resultado
     */
    public void iniciarGravacaoChave(EquipamentoData equipamento, String senhaDDNS, byte[] chave,
            BaseActivity activity, ChaveAdminCallbacks callbacks) {
        iniciar(equipamento, null, senhaDDNS, chave, activity, callbacks);
    }

    private void iniciar(EquipamentoData equipamento, String senhaProgramacao, String senhaDDNS,
            byte[] chave, BaseActivity activity, ChaveAdminCallbacks callbacks) {

        this.equipamento = equipamento;
        this.senhaProgramacao = senhaProgramacao;
        this.senhaDDNS = senhaDDNS;
        this.chave = chave;
        this.activity = new WeakReference<>(activity);
        this.callbacks = new WeakReference<>(callbacks);
        // activity must not be null. It is registered so it can cancel this task, and each result
        // helper unregisters it.
        activity.registrarCancelavel(this);
        // This is reset here because cancelar leaves it true.
        cancelarTarefa = false;

        (new Thread(this, "DirectChaveAdmin-" + equipamento.numSerie)).start();
    }

    /**
     * Cancelar processo. Cancela os comunicadores e elimina as referencias
     * para a activity e os callbacks. O valor de cancelarTarefa sera verificado
     * em alguns pontos ao longo do processo, para evitar callbacks desnecessarios.
     */
    @Override
    public void cancelar() {
        // equipamento is null if cancelar runs before any iniciar call.
        if (equipamento != null)
            log.write("Cancelando validacao da chave criptografica do modulo %s", equipamento.numSerie);
        cancelarTarefa = true;
        activity               = null;
        callbacks              = null;
        if (comunicadorPaginaWeb != null)
            comunicadorPaginaWeb.cancelar();
        // comunicadorUDP is created in the constructor, so it is never null here.
        comunicadorUDP.cancelar();
    }

    /**
     * Executa tarefa em segundo plano. Com senhaProgramacao a tarefa comeca
     * pela programacao via HTTP. Depois, com senhaDDNS envia um pacote
     * CHAVE_DDNS (obtencao ou gravacao), senao um pacote AUTH_NUM com a chave
     * (validacao).
     * <p>
     * Os comandos UDP sao enviados primeiro ao IPv6 do modulo, se houver; se
     * nao responder e tivermos tambem enderecoIPv4, tentamos via IPv4.
     */
    @Override
    public void run() {
        // The label follows the order of the checks. HTTP programming without a key logs as
        // "obtencao", and only programming with a key logs as "programacao".
        log.write("Iniciando %s da chave criptografica do modulo %s",
                chave == null ? "obtencao"
                : senhaDDNS != null ? "gravacao"
                : senhaProgramacao != null ? "programacao"
                : "validacao",
                equipamento.numSerie);

        // se for requisicao via HTTP / configuracao direta paginas web do modulo...
        if (senhaProgramacao != null && comunicadorPaginaWeb != null) {

            try {
                // configuramos senha de programacao para basic auth do http
                comunicadorPaginaWeb.configurarBasicAuth("", senhaProgramacao);

                // programa a funcao 571 do modulo
                ProgPerifericoCDx0B progCmd = new ProgPerifericoCDx0B();
                // Function 571 is written before 583 is read. A failure in either aborts the task
                // before any UDP traffic.
                progCmd.adicionarProgramacao(new FuncaoByteProg(571, Byte.valueOf((byte)1), null));
                comunicadorPaginaWeb.executarComando(progCmd);

                // le a funcao 583, usada como senha DDNS
                LerPerifericoCDx0C lerCmd = new LerPerifericoCDx0C();
                lerCmd.adicionarLeitura(new FuncaoHexaProg(583));
                // senhaDDNS is overwritten with the value read from the module. From here the UDP
                // step follows the DDNS path: gravacao if a key was given, obtencao otherwise.
                senhaDDNS = comunicadorPaginaWeb.lerValor(lerCmd);

            } catch (PaginaWebException ex) {
                log.write("Erro: modulo %s retornou %s", equipamento.numSerie, ex.getMessage());
                if (!cancelarTarefa)
                    chaveAdminFalhaProg(new AppException(ex));
                return;
            } catch (HTTPStatusException ex) {
                // se for 401 eh senha de programacao incorreta, outros status
                // sao problemas de comunicacao HTTP com o modulo
                int status = ex.getCodigo();
                log.write("ERRO: HTTP retornou status %s, cancelando tudo", status);
                if (!cancelarTarefa) {
                    // Status 401 means a wrong programming password; any other status is reported
                    // as a generic error.
                    if (status == 401) {
                        chaveAdminSenhaProgIncorreta();
                    } else {
                        chaveAdminError(new AppException(ex));
                    }
                }
                return;
            } catch (AppException ex) {
                if (!cancelarTarefa)
                    chaveAdminError(ex);
                return;
            }
        }

        BasePacoteUDP pacoteRequisicao;
        // Requisicao de obtencao, gravacao ou validacao
        if (chave != null && senhaDDNS != null) {
            pacoteRequisicao = new ChaveDdnsUDP(equipamento.numSerie, this.chave, senhaDDNS);

        } else if (senhaDDNS != null) {
            pacoteRequisicao = new ChaveDdnsUDP(equipamento.numSerie, senhaDDNS);

        } else if (chave != null) {
            pacoteRequisicao = new AuthNumUDP(equipamento.numSerie, this.chave);

        } else {
            // caso absurdo, avisa e cancela
            log.write("ERRO: Chave e senhaDDNS sao null! Nao tem o que fazer aqui");
            if (!cancelarTarefa)
                chaveAdminError(new AppException("Preciso da chave ou da senha DDNS!"));
            return;
        }

        byte[] requisicao = pacoteRequisicao.toByteArray();
        // A null array means the packet could not be built, reported as an internal crypto library
        // error.
        if (requisicao == null) {
            if (!cancelarTarefa)
                chaveAdminError(new AppException(R.string.Erro_interno_na_biblioteca_de_criptografia));
            return;
        }

        // Se o equipamento possui IPv6 cadastrado, tentamos primeiro por ele;
        // o IPv4 fica como alternativa.
        InetAddress enderecoDestinoAtual;
        if (equipamento.enderecoIPv6 != null)
            enderecoDestinoAtual = equipamento.enderecoIPv6;
        else if (equipamento.enderecoIPv4 != null)
            enderecoDestinoAtual = equipamento.enderecoIPv4;
        else {
            // This path reports without checking cancelarTarefa. After cancelar the references are
            // null, so the helper only logs.
            log.write("Erro: Equipamento %s nao tem endereco IPv4 nem IPv6!", equipamento.numSerie);
            comunicadorUDP.cancelar();
            chaveAdminError(new AppException("Equipamento nao tem endereco IP!"));
            return;
        }

        // Existe endereco para tentar. Continuar enquanto houver.
        while (enderecoDestinoAtual != null) {

            AppException error = null;
            try {
                // envia pacote para o endereco atual
                log.write("Enviando pacote de request %s para %s", senhaDDNS != null ? "CHAVE_DDNS" : "AUTH_NUM", enderecoDestinoAtual.getHostAddress());
                // The request bytes are built once and reused for each address.
                comunicadorUDP.enviar(requisicao, enderecoDestinoAtual, equipamento.porta, false, 1000);

                if (cancelarTarefa) // foi cancelado durante o envio
                    return;

                // aguarda resposta do pacote
                DatagramPacket datagram = comunicadorUDP.receber();
                if (cancelarTarefa) // foi cancelado durante o receive
                    return;

                // recebeu algo, vamos ver se eh a resposta
                while (datagram != null) {

                    // recebeu resposta, o que eh?
                    log.write("Dados recebidos, vamos ver o que eh");
                    BasePacoteUDP pacoteResposta = null;

                    // The reply is parsed according to the request mode. Any exception discards
                    // just this datagram and keeps listening, so stray or malformed packets never
                    // end the attempt.
                    try {

                        if (senhaDDNS != null) {
                            pacoteResposta = new ChaveDdnsUDP(datagram.getData(), datagram.getOffset(), datagram.getLength());
                        } else if (chave != null) {
                            // The reply is decoded with the key under test, and a reply that
                            // decodes and matches the serial number counts as success.
                            pacoteResposta = new AuthNumUDP(datagram.getData(), datagram.getOffset(), datagram.getLength(), this.chave);
                        } else {
                            log.write("ERRO: Chave e senhaDDNS sao null! Nao tem o que fazer aqui");
                        }

                    } catch (Exception ex) {
                        // qualquer tipo de excecao: ignora e joga fora este pacote
                        log.write("Pacote invalido! Descarta e continua: %s",
                                ByteUtil.toHexString(datagram.getData(), datagram.getOffset(), datagram.getLength()));
                    }

                    if (pacoteResposta != null) {

                        // recebeu algo do mesmo equipamento?
                        if (pacoteResposta.equalsNumSerie(pacoteRequisicao)) {

                            // resposta do equipamento certo: cancela o comunicador
                            // para nao receber mais nada
                            comunicadorUDP.cancelar();

                            if (pacoteResposta instanceof ChaveDdnsUDP) {
                                byte resultado = ((ChaveDdnsUDP) pacoteResposta).resultado;
                                if (resultado == 1) {
                                    log.write("Erro: modulo retornou senha incorreta!");
                                    chaveAdminSenhaDDNSIncorreta();
                                    return;
                                } else if (resultado != 0) {
                                    log.write("Erro: modulo retornou erro desconhecido! %d", resultado);
                                    // This exception lands in the outer catch below and is handled
                                    // like a send or receive failure. From IPv6 it is retried over
                                    // IPv4 if that address exists; otherwise it is reported
                                    // through onChaveAdminError.
                                    throw new AppException(R.string.Erro_desconhecido, Byte.toString(resultado));
                                } else {
                                    // Any ChaveDdnsUDP reply with resultado 0 replaces chave with
                                    // the key carried in the reply, so success reports the
                                    // module's key in both obtencao and gravacao.
                                    chave = ((ChaveDdnsUDP) pacoteResposta).chaveCriptografica;
                                }
                            }

                            log.write("Modulo %s respondeu OK, avisando interface", equipamento.numSerie);

                            // respondeu via IPv4: descarta o IPv6 do equipamento
                            if (IpUtil.isIPv4(enderecoDestinoAtual) && equipamento.enderecoIPv6 != null) {
                                equipamento.enderecoIPv6 = null;
                            }
                            // authNum comes from the reply packet.
                            chaveAdminSuccess(chave, pacoteResposta.authNum);
                            return;
                        }

                        else {
                            log.write("Numero de serie que foi %s nao eh igual ao que veio %s, ignorando",
                                    pacoteRequisicao.getNumSerie(),
                                    pacoteResposta.getNumSerie());
                        }
                    }

                    // recebe proximo pacote, anterior nao tinha nada interessante
                    datagram = comunicadorUDP.receber();
                    if (cancelarTarefa)
                        return;
                }

            }

            catch (AppException ex) {
                // Guarda erro do endereco atual; so eh repassado se nao houver
                // outro endereco a tentar
                error = ex;
            }

            // This check covers a cancel that arrived during a failed or timed-out attempt before
            // moving on.
            if (cancelarTarefa)
                return;

            // Timeout ou erro no IPv6: tenta IPv4, se houver
            if (IpUtil.isIPv6(enderecoDestinoAtual) && equipamento.enderecoIPv4 != null) {
                log.write("Timeout ou erro: tentamos com IPv4");
                enderecoDestinoAtual = equipamento.enderecoIPv4;
                continue;
            }

            // Sem outro endereco a tentar e houve erro: repassa o erro
            if (error != null) {
                chaveAdminError(error);
                return;
            }

            // Sem erro e sem outro endereco: acabou por timeout
            enderecoDestinoAtual = null;
        }

        // Nenhum endereco respondeu: a chave deve ser invalida
        log.write("Timeout na comunicacao com modulo, a chave deve ser invalida");
        comunicadorUDP.cancelar();
        if (!cancelarTarefa)
            chaveAdminInvalida();
    }

    /**
     * Desregistra activity e callback emite evento onChaveAdminError e finaliza.
     * @param appEx {@code AppException} com detalhes do erro
     */
    private void chaveAdminError(AppException appEx) {
        // Each field is copied to a local before use because cancelar may null it from another
        // thread between the check and the get.
        BaseActivity activity = null;
        WeakReference<BaseActivity> activityRef = this.activity;
        if (activityRef != null)
            activity = activityRef.get();
        if (activity != null)
            activity.desregistrarCancelavel(this);

        ChaveAdminCallbacks call = null;
        WeakReference<ChaveAdminCallbacks> callbacksRef = callbacks;
        if (callbacksRef != null)
            call = callbacksRef.get();

        // The callback is posted to the UI thread only when both the activity and the callbacks
        // are still reachable; otherwise the result is only logged.
        if (activity != null && call != null) {
            final ChaveAdminCallbacks call2 = call;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    call2.onChaveAdminError(appEx);
                }
            });
        } else {
            log.write("Erro: tentando retornar via onChaveAdminError mas activity ou callback is null!");
        }
    }

    /**
     * Desregistra activity e callback emite evento onChaveAdminSenhaProgIncorreta e finaliza.
     */
    private void chaveAdminSenhaProgIncorreta() {
        BaseActivity activity = null;
        WeakReference<BaseActivity> activityRef = this.activity;
        if (activityRef != null)
            activity = activityRef.get();
        if (activity != null)
            activity.desregistrarCancelavel(this);

        ChaveAdminCallbacks call = null;
        WeakReference<ChaveAdminCallbacks> callbacksRef = callbacks;
        if (callbacksRef != null)
            call = callbacksRef.get();

        if (activity != null && call != null) {
            final ChaveAdminCallbacks call2 = call;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    call2.onChaveAdminSenhaProgIncorreta();
                }
            });
        } else {
            log.write("Erro: tentando retornar via onChaveAdminSenhaProgIncorreta mas activity ou callback is null!");
        }
    }

    /**
     * Desregistra activity e callback emite evento onChaveAdminFalhaProg e finaliza.
     * @param appEx {@code AppException} com detalhes do erro
     */
    private void chaveAdminFalhaProg(AppException appEx) {
        BaseActivity activity = null;
        WeakReference<BaseActivity> activityRef = this.activity;
        if (activityRef != null)
            activity = activityRef.get();
        if (activity != null)
            activity.desregistrarCancelavel(this);

        ChaveAdminCallbacks call = null;
        WeakReference<ChaveAdminCallbacks> callbacksRef = callbacks;
        if (callbacksRef != null)
            call = callbacksRef.get();

        if (activity != null && call != null) {
            final ChaveAdminCallbacks call2 = call;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    call2.onChaveAdminFalhaProg(appEx);
                }
            });
        } else {
            log.write("Erro: tentando retornar via onChaveAdminFalhaProg mas activity ou callback is null!");
        }
    }

    /**
     * Desregistra activity e callback emite evento onChaveAdminSenhaDDNSIncorreta e finaliza.
     */
    private void chaveAdminSenhaDDNSIncorreta() {
        BaseActivity activity = null;
        WeakReference<BaseActivity> activityRef = this.activity;
        if (activityRef != null)
            activity = activityRef.get();
        if (activity != null)
            activity.desregistrarCancelavel(this);

        ChaveAdminCallbacks call = null;
        WeakReference<ChaveAdminCallbacks> callbacksRef = callbacks;
        if (callbacksRef != null)
            call = callbacksRef.get();

        if (activity != null && call != null) {
            final ChaveAdminCallbacks call2 = call;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    call2.onChaveAdminSenhaDDNSIncorreta();
                }
            });
        } else {
            log.write("Erro: tentando retornar via onChaveAdminSenhaDDNSIncorreta mas activity ou callback is null!");
        }
    }

    /**
     * Desregistra activity e callback emite evento onChaveAdminInvalida e
     * finaliza.
     */
    private void chaveAdminInvalida() {
        BaseActivity activity = null;
        WeakReference<BaseActivity> activityRef = this.activity;
        if (activityRef != null)
            activity = activityRef.get();
        if (activity != null)
            activity.desregistrarCancelavel(this);

        ChaveAdminCallbacks call = null;
        WeakReference<ChaveAdminCallbacks> callbacksRef = callbacks;
        if (callbacksRef != null)
            call = callbacksRef.get();

        if (activity != null && call != null) {
            final ChaveAdminCallbacks call2 = call;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    call2.onChaveAdminInvalida();
                }
            });
        } else {
            log.write("Erro: tentando retornar via onChaveAdminInvalida mas activity ou callback is null!");
        }
    }

    /**
     * Desregistra activity e callback emite evento onChaveAdminSuccess e
     * finaliza.
     *
     * @param chave
     *        passando a chave para facilitar se for obtencao
     * @param authNum
     *        {@code AuthNumData} do modulo ao fim da operacao
     */
    private void chaveAdminSuccess(byte[] chave, AuthNumData authNum) {
        BaseActivity activity = null;
        WeakReference<BaseActivity> activityRef = this.activity;
        if (activityRef != null)
            activity = activityRef.get();
        if (activity != null)
            activity.desregistrarCancelavel(this);

        ChaveAdminCallbacks call = null;
        WeakReference<ChaveAdminCallbacks> callbacksRef = callbacks;
        if (callbacksRef != null)
            call = callbacksRef.get();

        if (activity != null && call != null) {
            final ChaveAdminCallbacks call2 = call;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // chave is the reply's key for CHAVE_DDNS operations and the supplied key for
                    // verification.
                    call2.onChaveAdminSuccess(chave, authNum);
                }
            });
        } else {
            log.write("Erro: tentando retornar via onChaveAdminSuccess mas activity ou callback is null!");
        }
    }

}
