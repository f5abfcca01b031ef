/*
 * Builds the connections screen for the installation's main peripheral, with a DIRECT section and
 * a CLOUD section of blocks. On each block refresh it first asks commandControl to read the
 * connection programming: functions 1-3 (sequences), 26-28 (server ports), 29-31 (server domains)
 * and 570 (key). Once at least 9 functions are present it evaluates them. The evaluation
 * classifies servers and sequences, corrects the install's direct-events flag and key, syncs or
 * saves the config, and erases duplicate cloud sequences. The flags progSolicitada and
 * progAvaliada keep request-then-evaluate in order, and refazerTestes and onConsultarEqtosSuccess
 * clear them. The results, temChaveDirect and sequenciaCloud, decide which blocks are added,
 * refreshed or removed.
 */
package torlelor.viawebmobile.gui.conexoes;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.TipoConexaoIP;
import torlelor.viawebmobile.direct.EquipamentoData;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.viaweb.FuncaoHexaProg;
import torlelor.viawebmobile.viaweb.FuncaoProg;
import torlelor.viawebmobile.viaweb.FuncaoStringProg;
import torlelor.viawebmobile.viaweb.PerifericoData;

public class ConexoesActivity extends BaseConexoesActivity {
    //===== Constantes/Enumeracoes

    private enum PROG_STATUS {
        /**
         * LIVRE marks a server with a null or empty domain, or an empty sequence. The PROVAVEL_
         * states come from the domain and port alone, and become CLOUD or OCUPADO only when some
         * sequence actually references that server.
         */
        LIVRE,
        CLOUD,
        OCUPADO,
        PROVAVEL_CLOUD,
        PROVAVEL_OCUPADO
    }

    //===== Atributos

    private static final String KEY_estagioModoMae = "ConexoesActivity.EstagioModoMae";

    /**
     * Restored from the saved bundle first, else from the launching intent's extra under the same
     * key; it stays null only when there is no bundle value and no intent.
     */
    Integer estagioModoMae;
    /**
     * True once the programming read was requested or found already done; it gates
     * avaliarProgConexoes in refreshAppBlocos.
     */
    private boolean progSolicitada = false;
    /**
     * Set only after a full evaluation; while false, every refresh retries the evaluation.
     */
    boolean progAvaliada = false;
    /**
     * Decides whether the AtivarDirectBloco is shown; it is recomputed on each evaluation and
     * cleared by refazerTestes.
     */
    boolean temChaveDirect = false;

    /**
     * Sequence and server fields hold 1-based numbers from 1 to 3, with 0 meaning none was found.
     */
    int sequenciaDirect = 0;
    int sequenciaCloud = 0;
    int servidorCloud = 0;
    int sequenciaLivre = 0;
    int servidorLivre = 0;

    //===== Metodos de ciclo de vida

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // obtem o estagioModoMae a partir do SavedInstanceState / Intent
        //-----------------------------------------------------------------

        Intent intent = super.getIntent();

        if (savedInstanceState != null) {
            // -1 is the default for a bundle without the key, so it can be told apart from a
            // stored 0.
            estagioModoMae = savedInstanceState.getInt(KEY_estagioModoMae, -1);
        } else {
            estagioModoMae = null;
        }

        // Falls back to the intent when there is no bundle or the key was missing; the intent
        // default is 0.
        if ((estagioModoMae == null) || (estagioModoMae == -1)) {
            estagioModoMae = (intent != null) ?
                intent.getIntExtra(KEY_estagioModoMae, 0) : null;
        }

        // chama super
        //--------------

        super.onCreate(savedInstanceState);
    }

    /**
     * The DIRECT discovery flag is set before super.onStart runs, so the base start already sees
     * it.
     */
    @Override
    protected void onStart() {
        super.marcarDirectDiscoveryPendente(); // tentar encontrar conexao DIRECT
        super.onStart();
    }

    //==== Metodos de super

    @Override
    boolean isPerifericoPrincipal(PerifericoData periferico) {
        // The main peripheral is the one whose serial number is a prefix of install.user; a null
        // serial never matches.
        return (periferico.numSerie != null) && install.user.startsWith(periferico.numSerie);
    }

    /**
     * Leaves progSolicitada false when commandControl or the main peripheral is still missing, so
     * the next refresh tries again.
     */
    private void solicitarProgConexoes() {
        if ((commandControl == null) || (perifericoPrincipal == null)) {
            log.write("Ainda nao pode ler programacoes, endereco do periferico desconhecido");
            return;
        }

        int num_funcoes =
            ((perifericoPrincipal.funcoes != null) ? perifericoPrincipal.funcoes.size() : 0);

        // The threshold of 9 matches the check in avaliarProgConexoes; with 9 or more functions
        // already present the read is skipped and the existing values are reused.
        if (num_funcoes < 9) {
            ArrayList<FuncaoProg> funcoes = new ArrayList<FuncaoProg>();

            // avaliarProgConexoes looks these entries up by the same numbers: 1-3, 26-28, 29-31
            // and 570.
            funcoes.add(new FuncaoHexaProg(1, null, 32, false)); //sequencia 1
            funcoes.add(new FuncaoHexaProg(2, null, 32, false)); //sequencia 2
            funcoes.add(new FuncaoHexaProg(3, null, 32, false)); //sequencia 3

            funcoes.add(new FuncaoHexaProg(26, null, 5, true)); //porta servidor 1
            funcoes.add(new FuncaoHexaProg(27, null, 5, true)); //porta servidor 2
            funcoes.add(new FuncaoHexaProg(28, null, 5, true)); //porta servidor 3

            funcoes.add(new FuncaoStringProg(29)); //dominio servidor 1
            funcoes.add(new FuncaoStringProg(30)); //dominio servidor 2
            funcoes.add(new FuncaoStringProg(31)); //dominio servidor 3

            funcoes.add(new FuncaoHexaProg(570, null, 32, null)); //chave

            // The address is masked with 0xFF so it is logged as an unsigned value from 0 to 255.
            log.write("Solicitando leitura de programacao das conexoes para periferico %d",
                      (perifericoPrincipal.endereco & 0xFF));
            commandControl.lerProgramacao(perifericoPrincipal.endereco, funcoes);
        } else {
            log.write("Usando %d funcoes ja lidas do periferico %d",
                      num_funcoes, (perifericoPrincipal.endereco & 0xFF));
        }

        // Also set in the reuse branch, so the same refresh call can go straight on to evaluation.
        progSolicitada = true;
    }

    /**
     * Each early return below leaves progAvaliada false, so evaluation is retried on the next
     * refreshAppBlocos.
     */
    private void avaliarProgConexoes(Config config) {
        if (perifericoPrincipal == null) {
            log.write("Ainda nao pode avaliar programacao: periferico desconhecido");
            return;
        }

        if ((perifericoPrincipal.funcoes == null) || (perifericoPrincipal.funcoes.size() < 9)) {
            log.write("Ainda nao pode avaliar programacao: funcoes nao lidas");
            return;
        }

        if (modeloEqtoPrincipal == null) {
            log.write("Ainda nao pode avaliar programacao: modelo de equipamento desconhecido");
            return;
        }

        // Index i stands for server i+1, and every server starts as LIVRE.
        PROG_STATUS[] servidores = new PROG_STATUS[] {
            PROG_STATUS.LIVRE, PROG_STATUS.LIVRE, PROG_STATUS.LIVRE
        };

        // avalia status dos servidores
        //------------------------------

        for (int i = 0; i < 3; i++) {
            FuncaoStringProg fdominio = (FuncaoStringProg) perifericoPrincipal.funcoes.get(29 + i);
            String dominio = ((fdominio != null) ? fdominio.valor : null);

            FuncaoHexaProg ffporta = (FuncaoHexaProg) perifericoPrincipal.funcoes.get(26 + i);
            String porta = ((ffporta != null) ? ffporta.valor : null);

            // Example: domain "x.alarmcloud.example" with port "8080" becomes PROVAVEL_CLOUD. The
            // same domain on port "80" stays LIVRE. Any other non-empty domain becomes
            // PROVAVEL_OCUPADO.
            if (dominio != null) { // periferico configurado com servidor
                if (dominio.equals("alarmcloud.example")      ||
                    dominio.equals("alarmcloud-br.example")   ||
                    dominio.endsWith(".alarmcloud.example")   ||
                    dominio.endsWith(".alarmcloud-br.example")) { // servidor da nuvem
                    if ((porta != null) && (porta.equals("1733") || porta.equals("8080"))) {
                        servidores[i] = PROG_STATUS.PROVAVEL_CLOUD;
                    }
                } else if (!dominio.equals("")) {
                    servidores[i] = PROG_STATUS.PROVAVEL_OCUPADO;
                }
            }

            // " NAO" is printed for every status except PROVAVEL_CLOUD.
            log.write("Servidor %d, cloud%s encontrado - %s:%s",
                      (1 + i),
                      ((servidores[i] != PROG_STATUS.PROVAVEL_CLOUD) ? " NAO" : ""),
                      ((dominio != null) ? dominio : "NULL"),
                      ((porta != null) ? porta : "NULL"));
        }

        PROG_STATUS[] sequencias =  new PROG_STATUS[] {
            PROG_STATUS.LIVRE, PROG_STATUS.LIVRE, PROG_STATUS.LIVRE
        };

        // These model capabilities decide which sequence bytes count as server references, and
        // whether the DIRECT sequence can be detected.
        boolean temGPRS = modeloEqtoPrincipal.temGPRS();
        boolean temEthernet = modeloEqtoPrincipal.temEthernet();
        boolean temDirect = modeloEqtoPrincipal.temDirect();

        // avalia status das sequencias
        //------------------------------

        sequenciaDirect = 0;

        // Each sequence is decoded from hex into bytes. A non-zero first byte marks it OCUPADO,
        // and the bytes up to the first zero are scanned for server references.
        for (int i = 0; i < 3; i++) {
            FuncaoHexaProg fhexa = (FuncaoHexaProg) perifericoPrincipal.funcoes.get(1 + i);
            String seqHexa = ((fhexa != null) ? fhexa.valor : null);

            byte[] sequencia = (seqHexa != null) ? ByteUtil.fromHexString(seqHexa) : null;
            if ((sequencia != null) && (sequencia.length > 0) && (sequencia[0] != 0)) {
                sequencias[i] = PROG_STATUS.OCUPADO;

                for (int j = 0; j < sequencia.length; j++) {
                    // A zero byte ends the sequence; later bytes are ignored.
                    if (sequencia[j] == 0) break;

                    // Bytes 1-3 (GPRS) and 81-83 (Ethernet) both map to a server through their low
                    // nibble. For example, 82 is 0x52, 0x52 & 0x0F gives 2, and k = 1, which is
                    // server 2.
                    if (((temGPRS) && ((sequencia[j] >= 1) && (sequencia[j] <= 3))) ||
                        ((temEthernet) && ((sequencia[j] >= 81) && (sequencia[j] <= 83)))) {
                        int k = (sequencia[j] & 0x0F) - 1;

                        // A reference from a sequence confirms a probable server status and turns
                        // it into the definite one.
                        if (servidores[k] == PROG_STATUS.PROVAVEL_OCUPADO) {
                            servidores[k] = PROG_STATUS.OCUPADO;
                        } else if (servidores[k] == PROG_STATUS.PROVAVEL_CLOUD) {
                            servidores[k] = PROG_STATUS.CLOUD;
                        }

                        // A sequence counts as CLOUD only when its first entry (j == 0) points to
                        // a cloud server. Later entries only confirm server statuses.
                        if ((servidores[k] == PROG_STATUS.CLOUD) && (j == 0)) {
                            sequencias[i] = PROG_STATUS.CLOUD;
                        }
                    }
                }

                // A sequence starting with byte 0x81 is taken as the DIRECT one. If several match,
                // the last one (highest i) wins.
                if (temDirect && (sequencia[0] == (byte) 0x81)) sequenciaDirect = 1 + i;
            }

            // The label precedence is cloud, then direct, then occupied, then free.
            log.write("Sequencia %d %s - %s",
                      (1 + i),
                      ((sequencias[i] == PROG_STATUS.CLOUD) ? "com cloud" :
                       (sequenciaDirect == (1 + i)) ? "com direct" :
                       (sequencias[i] == PROG_STATUS.OCUPADO) ? "ocupada" : "livre"),
                      ((seqHexa != null) ? seqHexa : "NULL"));
        }

        // Collects whether install changed, so sync or save happens once after both checks below.
        boolean atualizarEquipamento = false;

        // tratamento de install.eventos_direct, caso inconsistente com periferico
        //-------------------------------------------------------------------------

        Boolean ieventos_direct = install.getEventosDirect();

        // The install claims DIRECT events, but no DIRECT sequence exists on the peripheral, so
        // the flag is cleared.
        if ((ieventos_direct != null) && ieventos_direct && (sequenciaDirect == 0)) {
            install.setEventosDirect(false);
            atualizarEquipamento = true;
        }

        // obter chave criptografica / verificar se tem acesso direct
        //-----------------------------------------------------------

        FuncaoHexaProg fchave = (FuncaoHexaProg) perifericoPrincipal.funcoes.get(570);
        // Value of function 570, used below as the DIRECT key.
        String schave = ((fchave != null) ? fchave.valor : null);

        // The DIRECT key counts only when the model supports DIRECT, the user has no "@", and the
        // key is present and not all F's.
        temChaveDirect =
            (temDirect &&
             !install.user.contains("@") &&
             (schave != null) &&
             !schave.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"));

        // eventualmente atualizar chave criptografica de install
        //-------------------------------------------------------

        if (temChaveDirect) {
            byte[] nave = ByteUtil.fromHexString(schave);

            // The comparison is on decoded bytes, so hex case differences do not trigger an
            // update.
            if (!Arrays.equals(install.getChave(), nave)) {
                log.write("Nova chave criptografica obtida via cloud: vamos atualizar na nuvem");
                install.setChave(ByteUtil.fromHexString(schave));
                // A new key also enables the initial merge, alongside the sync below.
                install.permitirMergeInicial = true;

                atualizarEquipamento = true;
            }
        }

        // eventualmente atualizar install na nuvem
        //-------------------------------------------

        if (atualizarEquipamento) {
            // When the sync is not started, the config is at least persisted to disk locally.
            if (!iniciarSincronizacao(config, false)) {
                config.salvarEmDisco(log, getBaseContext());
            }
        }

        // localizar cloud / apagar sequencias cloud duplicadas
        //------------------------------------------------------

        sequenciaCloud = 0;
        // All results are reset before the scan, so stale numbers from a previous evaluation
        // cannot survive.
        sequenciaLivre = 0;
        servidorCloud = 0;
        servidorLivre = 0;

        int servidorProvavelCloud = 0;
        int servidorProvavelOcupado = 0;

        // Created lazily, only when a duplicate cloud sequence needs erasing.
        ArrayList<FuncaoProg> funcoes = null;

        for (int i = 0; i < 3; i++) {
            // Visits indices 2, 0, 1 (numbers 3, 1, 2), and later hits overwrite earlier ones. So
            // when several qualify, 2 beats 1 and 1 beats 3. For example, with all servers free,
            // servidorLivre ends as 2.
            int k = ((i == 0) ? 2 : i - 1);

            if (servidores[k] == PROG_STATUS.LIVRE) {
                servidorLivre = 1 + k;
            } else if (servidores[k] == PROG_STATUS.CLOUD) {
                servidorCloud = 1 + k;
            } else if (servidores[k] == PROG_STATUS.PROVAVEL_CLOUD) {
                servidorProvavelCloud = 1 + k;
            } else if (servidores[k] == PROG_STATUS.PROVAVEL_OCUPADO) {
                servidorProvavelOcupado = 1 + k;
            }

            if (sequencias[k] == PROG_STATUS.LIVRE) {
                sequenciaLivre = 1 + k;
            } else if (sequencias[k] == PROG_STATUS.CLOUD) {
                // Example: sequences 1 and 2 are both CLOUD. At k=0 sequenciaCloud becomes 1; at
                // k=1 a "00" write for sequence 1 is queued and sequence 2 is kept.
                if (sequenciaCloud != 0) {
                    log.write("Cloud programado nas sequencias %d e %d, vamos apagar a %d",
                              (1 + k), sequenciaCloud, sequenciaCloud);
                    if (funcoes == null) funcoes = new ArrayList<FuncaoProg>();
                    funcoes.add(new FuncaoHexaProg(sequenciaCloud, "00", 32, false));
                }

                sequenciaCloud = 1 + k;
            }
        }

        // Probable statuses are used only when no confirmed server of that kind was found.
        if (servidorCloud == 0) servidorCloud = servidorProvavelCloud;
        // With no free server, a probably occupied (unreferenced) server is offered as the free
        // one.
        if (servidorLivre == 0) servidorLivre = servidorProvavelOcupado;

        // Without commandControl the queued erasures are dropped for this evaluation.
        if ((funcoes != null) && (commandControl != null)) {
            commandControl.programarPeriferico(perifericoPrincipal.endereco, funcoes);
        }

        // Marks the evaluation done, which stops re-evaluation until refazerTestes or
        // onConsultarEqtosSuccess reset the flag.
        progAvaliada = true;
    }

    /**
     * Runs the request and the evaluation before building blocks, so the blocks below see this
     * call's temChaveDirect and sequenciaCloud. Each section appears if either the install or the
     * model supports it.
     */
    @Override
    void refreshAppBlocos(Config config) {
        if (install == null) return;

        if (!progSolicitada) solicitarProgConexoes();
        if (progSolicitada && !progAvaliada) avaliarProgConexoes(config);

        int blocosTitulosAdicionados = 0;

        // ativar DIRECT e/ou CLOUD
        //---------------------------

        if (install.temDirect() || ((modeloEqtoPrincipal != null) && modeloEqtoPrincipal.temDirect())) {
            // criar blocoTituloDirect

            criarHeaderBloco(R.string.Acesso_Viaweb_Direct, 0);
            // Counts section headers; only when both DIRECT and CLOUD headers exist is the events
            // block shown.
            blocosTitulosAdicionados++;

            // criar blocoAtivarDirect se nao tem acesso DIRECT

            refreshAtivarDirectBloco();

            // criar blocoStatusDirect

            refreshStatusDirectBloco();

            // criar blocoEnderecoIP

            refreshEnderecoIPBloco();

            // criar blocoComandoDirect e blocoTestarInternet (se tiver direct)

            if (install.temDirect()) {
                // Command and internet-test blocks require DIRECT on the install itself; support
                // in the model alone is not enough.
                refreshComandoDirectBloco();
                refreshTestarInternetBloco();
            }
        }

        // The CLOUD header gets 100 as its second argument, where the DIRECT header got 0.
        if (install.temCloud() || ((modeloEqtoPrincipal != null) && modeloEqtoPrincipal.temCloud())) {
            // criar blocoTituloCloud

            criarHeaderBloco(R.string.Acesso_Viaweb_Cloud, 100);
            // Second possible header; it makes the count 2 when the DIRECT section was also built.
            blocosTitulosAdicionados++;

            // criar blocoAtivarCloud (se equipamento nao tem acesso CLOUD)

            refreshAtivarCloudBloco();

            // criar blocoStatusCloud

            refreshStatusCloudBloco();

            // criar blocoComandoCloud (se equipamento tem acesso CLOUD)

            if (install.temCloud()) {
                // The cloud command block requires cloud on the install itself, the same rule as
                // the DIRECT command block.
                refreshComandoCloudBloco();
            }
        }

        // criar blocoEventosDirect

        refreshEventosDirectBloco(blocosTitulosAdicionados == 2);
    }

    //===== Metodos: ativar DIRECT / CLOUD

    private void refreshAtivarDirectBloco() {
        // The activation block stays until a valid DIRECT key is found on the peripheral, and is
        // then removed.
        boolean isVisible = !temChaveDirect;
        AtivarDirectBloco bloco = (AtivarDirectBloco)
            blocosAdapter.procurarBloco("AtivarDirectBloco");

        if (bloco != null) {
            if (!isVisible) {
                // remover bloco, pois ja tem acesso DIRECT
                blocosAdapter.removerBloco(bloco);
            } else {
                // refresh do bloco
                blocosAdapter.refreshBloco(bloco);
            }
        } else if (isVisible) {
            // adicionar bloco de ativacao porque periferico nao tem direct
            blocosAdapter.adicionarBloco(new AtivarDirectBloco(this));
        }
    }

    /**
     * Always present in the DIRECT section: refreshed if it exists, added otherwise.
     */
    private void refreshStatusDirectBloco() {
        StatusDirectBloco bloco = (StatusDirectBloco)
            blocosAdapter.procurarBloco("StatusDirectBloco");

        if (bloco != null) {
            // refresh do bloco
            blocosAdapter.refreshBloco(bloco);
        } else {
            // add blocoStatusDirect
            blocosAdapter.adicionarBloco(new StatusDirectBloco(this));
        }
    }

    /**
     * Same refresh-or-add pattern, reached only when the install has DIRECT.
     */
    private void refreshComandoDirectBloco() {
        ComandoDirectBloco bloco = (ComandoDirectBloco)
            blocosAdapter.procurarBloco("ComandoDirectBloco");

        if (bloco != null) {
            // fazer refresh do bloco
            blocosAdapter.refreshBloco(bloco);
        } else {
            // criar bloco
            blocosAdapter.adicionarBloco(new ComandoDirectBloco(this));
        }
    }

    /**
     * Shown only while the connection type is internal; otherwise any existing block is removed.
     */
    private void refreshEnderecoIPBloco() {
        TipoConexaoIP tipo = install.getTipoConexao(reachability, log);
        boolean isVisible = (tipo == TipoConexaoIP.CONEXAO_INTERNA);

        EnderecoIPBloco bloco = (EnderecoIPBloco)
            blocosAdapter.procurarBloco(EnderecoIPBloco.ID);

        if (bloco != null) {
            if (!isVisible) {
                // remover bloco, pois nao esta em conexao interna
                blocosAdapter.removerBloco(bloco);
            } else {
                // refresh do bloco
                blocosAdapter.refreshBloco(bloco);
            }
        } else if (isVisible) {
            // criar bloco EnderecoIP
            blocosAdapter.adicionarBloco(new EnderecoIPBloco(this));
        }
    }

    /**
     * Same refresh-or-add pattern as the command block.
     */
    private void refreshTestarInternetBloco() {
        TestarInternetBloco bloco = (TestarInternetBloco)
            blocosAdapter.procurarBloco("TestarInternetBloco");

        if (bloco != null) {
            // refresh do bloco
            blocosAdapter.refreshBloco(bloco);
        } else {
            // criar bloco
            blocosAdapter.adicionarBloco(new TestarInternetBloco(this));
        }
    }

    /**
     * Offered only while no cloud sequence was found (sequenciaCloud == 0).
     */
    private void refreshAtivarCloudBloco() {
        boolean isVisible = (sequenciaCloud == 0);
        AtivarCloudBloco bloco = (AtivarCloudBloco)
            blocosAdapter.procurarBloco("AtivarCloudBloco");

        if (bloco != null) {
            if (!isVisible) {
                // remover bloco, pois ja tem sequencia CLOUD
                blocosAdapter.removerBloco(bloco);
            } else {
                // refresh do bloco
                blocosAdapter.refreshBloco(bloco);
            }
        } else if (isVisible) {
            // adicionar bloco
            blocosAdapter.adicionarBloco(new AtivarCloudBloco(this));
        }
    }

    /**
     * Refresh-or-add, looked up under the id "BaseStatusAlarmenetBloco".
     */
    private void refreshStatusCloudBloco() {
        StatusCloudBloco bloco = (StatusCloudBloco)
            blocosAdapter.procurarBloco("BaseStatusAlarmenetBloco");

        if (bloco != null) {
            // refresh de texto
            blocosAdapter.refreshBloco(bloco);
        } else {
            // criar bloco
            blocosAdapter.adicionarBloco(new StatusCloudBloco(this));
        }
    }

    /**
     * Refresh-or-add, looked up under the id "BaseComandoAlarmenetBloco".
     */
    private void refreshComandoCloudBloco() {
        ComandoCloudBloco bloco = (ComandoCloudBloco)
            blocosAdapter.procurarBloco("BaseComandoAlarmenetBloco");

        if (bloco != null) {
            // fazer refresh do bloco
            blocosAdapter.refreshBloco(bloco);
        } else {
            // criar bloco
            blocosAdapter.adicionarBloco(new ComandoCloudBloco(this));
        }
    }

    /**
     * The argument is true only when both the DIRECT and CLOUD headers were added in this refresh.
     */
    private void refreshEventosDirectBloco(boolean temTitulos) {
        boolean isVisible = temTitulos;

        EventosDirectBloco bloco = (EventosDirectBloco)
            blocosAdapter.procurarBloco("EventosDirectBloco");

        if (bloco != null) {
            if (!isVisible) {
                // remover bloco, se nao tem direct e cloud
                blocosAdapter.removerBloco(bloco);
            } else {
                // refresh widgets do bloco
                blocosAdapter.refreshBloco(bloco);
            }
        } else if (isVisible) {
            // criar bloco de eventos DIRECT
            blocosAdapter.adicionarBloco(new EventosDirectBloco(this));
        }
    }

    //===== Outros metodos de super

    @Override
    void refazerTestes(boolean isFundoVoltou) {
        // Clearing these flags makes the next refresh request and evaluate the programming again
        // from scratch.
        progSolicitada = false;
        progAvaliada = false;
        temChaveDirect = false;
        sequenciaCloud = 0;

        if (perifericoPrincipal != null) {
            // Dropping the read functions forces the count below 9, so solicitarProgConexoes
            // issues a fresh read instead of reusing old values.
            perifericoPrincipal.funcoes = null;
        }

        super.refazerTestes(isFundoVoltou);
    }

    //===== Callbacks de consulta de equipamentos

    @Override
    public void onConsultarEqtosSuccess() {
        // New equipment data only needs a re-evaluation; the functions already read are kept.
        progAvaliada = false;
        super.onConsultarEqtosSuccess();
    }

    //===== Callbacks de CommandControl

    @Override
    public void onCommandControlAguarde(String tipo_proc, String msg, int tentativa) {
        super.onCommandControlAguarde(tipo_proc, msg, tentativa);

        // From the second attempt on, the attempt number is appended, for example "msg 2".
        if (tentativa > 1) msg = msg + " " + tentativa;

        AtivarDirectBloco blocoAtivarDirect = (AtivarDirectBloco)
            blocosAdapter.procurarBloco("AtivarDirectBloco");

        if (blocoAtivarDirect != null) {
            blocoAtivarDirect.refreshAguarde(msg);
        }

        AtivarCloudBloco blocoAtivarCloud = (AtivarCloudBloco)
            blocosAdapter.procurarBloco("AtivarCloudBloco");

        if (blocoAtivarCloud != null) {
            blocoAtivarCloud.refreshAguarde(msg);
        }
    }

    /**
     * The activation blocks are told of success (true) before the base class handles it.
     */
    @Override
    public void onCommandControlSuccess() {
        AtivarDirectBloco blocoAtivarDirect = (AtivarDirectBloco)
            blocosAdapter.procurarBloco("AtivarDirectBloco");

        if (blocoAtivarDirect != null) {
            blocoAtivarDirect.verificarConclusaoProgramacao(true);
        }

        AtivarCloudBloco blocoAtivarCloud = (AtivarCloudBloco)
            blocosAdapter.procurarBloco("AtivarCloudBloco");

        if (blocoAtivarCloud != null) {
            blocoAtivarCloud.verificarConclusaoProgramacao(true);
        }

        super.onCommandControlSuccess();
    }

    /**
     * On finish the blocks are called with false; this runs separately from the success callback.
     */
    @Override
    public void onCommandControlFinish() {
        AtivarDirectBloco blocoAtivarDirect = (AtivarDirectBloco)
            blocosAdapter.procurarBloco("AtivarDirectBloco");

        if (blocoAtivarDirect != null) {
            blocoAtivarDirect.verificarConclusaoProgramacao(false);
        }

        AtivarCloudBloco blocoAtivarCloud = (AtivarCloudBloco)
            blocosAdapter.procurarBloco("AtivarCloudBloco");

        if (blocoAtivarCloud != null) {
            blocoAtivarCloud.verificarConclusaoProgramacao(false);
        }

        super.onCommandControlFinish();
    }

    //===== Callbacks de discovery

    @Override
    public void onDiscoveryFind(EquipamentoData equipamento) {
        // The base class handles the find first; blocks are refreshed only when the serial equals
        // install.user exactly, which is stricter than the prefix match in isPerifericoPrincipal.
        super.onDiscoveryFind(equipamento);

        // refresh blocos se o equipamento encontrado e o da instalacao
        //---------------------------------------------------------------

        if ((install != null) && equipamento.numSerie.equals(install.user)) {
            Config config = memoryStorage.getConfig();
            // Without a config in memory, no refresh happens.
            if (config != null) refreshBlocos(config);
        }
    }

    //===== Metodos de instancia (para save do estagioModoMae)

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Bundle.putInt takes a primitive int, so a null value is replaced with 0 before unboxing.
        if (estagioModoMae == null) estagioModoMae = 0;
        outState.putInt(KEY_estagioModoMae, estagioModoMae);
        super.onSaveInstanceState(outState);
    }
}
