/*
 * Holds the configuration and live status of one alarm installation, keyed by its user, and moves
 * it between memory, the disk and the cloud as JSON. loadJSON restores a saved copy, and
 * reloadJSON merges a server response while reporting whether anything changed. gerarJSON writes a
 * copy for disk or cloud, gerarVerificacaoConfig sends the local versions to be checked, and
 * salvarVersoesConfig stores the versions that come back. Each VersionadoArray handles its own
 * keys in each of these passes, in the same fixed order. The scalar setters mark the object as
 * changed only when the value really differs, which is how edits reach the next sync.
 */
package torlelor.viawebmobile.config;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;

import torlelor.viawebmobile.comunicacao.Reachability;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonArray;
import torlelor.viawebmobile.util.JsonObject;
import torlelor.viawebmobile.viaweb.FonteStatus;
import torlelor.viawebmobile.viaweb.ParticaoStatus;
import torlelor.viawebmobile.viaweb.PerifericoData;
import torlelor.viawebmobile.viaweb.SaidaStatus;
import torlelor.viawebmobile.viaweb.ZonaStatus;

public abstract class BaseInstalacaoData extends BaseIPData   {

    /**
     * Blocked state of the device, stored in JSON as its integer value.
     */
    public enum DispBloqueado {
        NAO(0), BLOQUEADO(1), SEM_NOTIFICACAO(2);

        private final int value;

        DispBloqueado(int val) {
            value = val;
        }
        public int getValue() {
            return value;
        }

        /**
         * Looks up a constant by its stored integer with a linear scan; an unknown value such as 5
         * returns null instead of throwing, so callers must accept a null state.
         */
        public static DispBloqueado rawValue(int raw) {
            for (DispBloqueado e : DispBloqueado.values()) {
                if (e.getValue() == raw)
                    return e;
            }
            return null;
        }

    }

    /*****************/
    /* Propriedades  */
    /*****************/

    public String user;
    /**
     * True only when a loaded copy carried the permitirMergeInicial key. When true, reloadJSON
     * merges server data instead of overwriting it.
     */
    public boolean permitirMergeInicial;

    public Integer driftDiaSemana;
    public Long    driftHorario;

    /**
     * Null means ATIVADO. The constructor never stores ATIVADO, and getAtivo maps null back to it,
     * so disk JSON omits the key for the common case.
     */
    private InstalacaoAtivo ativo;
    public InstalacaoAtivo getAtivo() {
        return ativo == null ? InstalacaoAtivo.ATIVADO : ativo;
    }

    /**
     * Activation change requested locally and not yet confirmed. reloadJSON clears it after every
     * server answer.
     */
    private InstalacaoAtivo changeAtivo;
    public InstalacaoAtivo getChangeAtivo() {
        return changeAtivo;
    }
    /**
     * Only a real change is stored. Setting a non-null value also flags a pending sync, but
     * clearing it to null does not, because there is nothing to send.
     */
    public void setChangeAtivo(InstalacaoAtivo value) {
        final InstalacaoAtivo curr = changeAtivo;
        if ((curr == null && value != null) || (curr != null && !curr.equals(value))) {
            changeAtivo = value;
            if (value != null && syncPendente != null)
                syncPendente.marcarSincronizacaoPendente();
        }
    }

    public DispBloqueado dispBloqueado;

    private String nomeEqto;

    public String getNomeEqto() {
        return nomeEqto;
    }
    /**
     * The null-safe comparison means that setting the same name twice, or null over null, does not
     * call setAlterado, so no needless sync is scheduled. The other quantity setters below follow
     * the same pattern.
     */
    public void setNomeEqto(String value) {
        final String curr = nomeEqto;
        if ((curr == null && value != null) || (curr != null && !curr.equals(value))) {
            nomeEqto = value;
            setAlterado(true);
        }
    }

    private Boolean protocoloNovo;
    public Boolean getProtocoloNovo() {
        return protocoloNovo;
    }
    public void setProtocoloNovo(Boolean value) {
        final Boolean curr = protocoloNovo;
        if ((curr == null && value != null) || (curr != null && !curr.equals(value))) {
            protocoloNovo = value;
            setAlterado(true);
        }
    }

    private Integer qtdeUsuarios;
    public Integer getQtdeUsuarios() {
        return qtdeUsuarios;
    }
    public void setQtdeUsuarios(Integer value) {
        final Integer curr = qtdeUsuarios;
        if ((curr == null && value != null) || (curr != null && !curr.equals(value))) {
            qtdeUsuarios = value;
            setAlterado(true);
        }
    }

    private Integer qtdeZonas;
    public Integer getQtdeZonas() {
        return qtdeZonas;
    }
    public void setQtdeZonas(Integer value) {
        final Integer curr = qtdeZonas;
        if ((curr == null && value != null) || (curr != null && !curr.equals(value))) {
            qtdeZonas = value;
            setAlterado(true);
        }
    }

    private Integer qtdePGMs;
    public Integer getQtdePGMs() {
        return qtdePGMs;
    }
    public void setQtdePGMs(Integer value) {
        final Integer curr = qtdePGMs;
        if ((curr == null && value != null) || (curr != null && !curr.equals(value))) {
            qtdePGMs = value;
            setAlterado(true);
        }
    }

    private Integer qtdeSirenes;
    public Integer getQtdeSirenes() {
        return qtdeSirenes;
    }
    public void setQtdeSirenes(Integer value) {
        final Integer curr = qtdeSirenes;
        if ((curr == null && value != null) || (curr != null && !curr.equals(value))) {
            qtdeSirenes = value;
            setAlterado(true);
        }
    }

    public Integer qtdeParticoes;
    /**
     * Server versions of the installation block and of the diversos block. They are sent back in
     * gerarVerificacaoConfig so the server can tell what is out of date.
     */
    Integer versaoInstalacao, versaoDiversos;
    public VersionadoArray<UsuarioData> usuarios;
    public VersionadoArray<ParticaoData> particoes;
    public VersionadoArray<QuadroData> quadros;
    public VersionadoArray<InstallOrdemData> ordens;
    public VersionadoArray<ZonaData> zonas;
    public VersionadoArray<PGMData> pgms;
    public VersionadoArray<CFTVData> cftvs;
    public VersionadoArray<EventoData> eventos;
    public VersionadoArray<ChannelData> channels;
    public VersionadoArray<MensagemData> mensagens;
    public VersionadoArray<MensagemData> mensagensLocais;
    public Integer proximaMensagem;
    public DiversosData diversos;

    /**
     * Starts at 0 for a new object. No method shown here changes it.
     */
    public int ultimaSenhaVerificada = 0;

    public SparseArray<PerifericoData> perifericos;
    public Long dataUltimaCargaPerifericos;        //indica a data da última consulta em perifericos
    public Long dataUltimoComandoAlarmenet;

    public SparseArray<ZonaStatus> zonasStatus;
    public SparseArray<ParticaoStatus> particoesStatus;
    public Boolean alarmenetOnline;
    public Long alarmenetData;
    public SparseArray<FonteStatus> fontesStatus;
    public SparseArray<SaidaStatus> saidasStatus;

    public Byte lastError;
    public Boolean temSuporteAno;
    public AppException syncError;

    /**
     * Makes sure a new installation has at least one quadro, created with one partition. An
     * installation that already has quadros is left unchanged.
     */
    public void configurarPadroes(Context ctx) {
        if (quadros.size() == 0)
            quadros.criarNovo().setParticoes(1);

    }

    /*******************/
    /*   Construtor    */
    /*******************/
    BaseInstalacaoData(String user, InstalacaoAtivo ativo, SyncPendente syncPendente) {
        // Passes false to the base class along with the shared SyncPendente, which the setters use
        // to flag pending syncs.
        super(false, syncPendente);

        this.user = user;
        // Stores only states other than ATIVADO, keeping the rule that a null ativo means ATIVADO.
        if (ativo != InstalacaoAtivo.ATIVADO)
            this.ativo = ativo;

        permitirMergeInicial = false;

        // Each array gets a template item with id 0, plus the JSON key names it uses for its
        // version, its items, its removed ids, its full-list flag and its id fields. Arrays with
        // null id keys, such as ordens and eventos, have no id field under those names.
        usuarios = new VersionadoArray<>(new UsuarioData(0, syncPendente), "versaoUsuario", "usuarios", "removidoUsuarios", "todosUsuarios", "usuario", null);
        particoes = new VersionadoArray<>(new ParticaoData(0, syncPendente), "versaoParticao", "particoes", "removidoParticoes", "todasParticoes", "particao", null);
        quadros = new VersionadoArray<>(new QuadroData(0, syncPendente), "versaoQuadro", "quadros", "removidoQuadros", "todosQuadros", "idQuadro", "idsQuadro");
        ordens = new VersionadoArray<>(new InstallOrdemData(0, syncPendente), "versaoOrdem", "ordens", "removidoOrdens", "todosOrdem", null, null);
        zonas = new VersionadoArray<>(new ZonaData(0, syncPendente), "versaoZona", "zonas", "removidoZonas", "todasZonas", "zona", null);
        pgms = new VersionadoArray<>(new PGMData(0, syncPendente), "versaoPGM", "pgms", "removidoPGMs", "todasPGMs", "idPGM", "idsPGM");
        cftvs = new VersionadoArray<>(new CFTVData(0, syncPendente), "versaoCFTV", "cftvs", "removidoCFTVs", "todosCFTVs", "idCFTV", "idsCFTV");
        eventos = new VersionadoArray<>(new EventoData(0, syncPendente), "versaoEvento", "eventos", "removidoEventos", "todosEventos", null, null);
        channels = new VersionadoArray<>(new ChannelData(0, syncPendente), "versaoChannel", "channels", "removidoChannels", "todosChannels", "idChannel", "idsChannel");
        mensagens = new VersionadoArray<>(new MensagemData(0, syncPendente), "versaoMensagem", "mensagens", "removidoMensagens", "todasMensagens", "idMensagem", null);
        // Limits mensagens to 30 entries. mensagens is not loaded or written with the other
        // arrays; it only takes part in gerarVerificacaoConfig.
        mensagens.setQtdeMaxima(30);
    }

    @Override
    public int hashCode() {
        // Based only on user, matching equalsJSON, which also identifies an installation by its
        // user. A null user would throw here.
        return user.hashCode();
    }

    @Override
    void loadJSON(JsonObject objJson, InstalacaoData instalacao, Log log) {
        JsonObject obj;
        Boolean owner = null;
        Integer valInt;

        valInt = objJson.getInteger("ativo");
        if (valInt != null)
            ativo = InstalacaoAtivo.rawValue(valInt);
        valInt = objJson.getInteger("changeAtivo");
        if (valInt != null)
            changeAtivo = InstalacaoAtivo.rawValue(valInt);

        valInt = objJson.getInteger("dispBloqueado");
        if (valInt != null)
            dispBloqueado = DispBloqueado.rawValue(valInt);

        // Becomes true whenever the key holds any boolean value. gerarJSON writes it only when it
        // is true, so saving and loading keep the same state.
        permitirMergeInicial = (objJson.getBoolean("permitirMergeInicial") != null);

        alarmenetOnline = objJson.getBoolean("alarmenetOnline");
        alarmenetData = objJson.getLong("alarmenetData");
        versaoInstalacao = objJson.getInteger("versaoInstalacao");
        obj = objJson.getObject("instalacao");
        if (obj != null) {
            nomeEqto = obj.getString("nomeEqto");
            protocoloNovo = obj.getBoolean("protocolo");
            qtdeUsuarios = obj.getInteger("qtdeUsuarios");
            qtdeZonas = obj.getInteger("qtdeZonas");
            qtdeParticoes = obj.getInteger("qtdeParticoes");
            qtdePGMs = obj.getInteger("qtdePGMs");
            qtdeSirenes = obj.getInteger("qtdeSirenes");

            // Remembered until the diversos block has been handled, so the ownership rule below
            // overrides any permissions stored in diversos.
            owner = obj.getBoolean("owner");
            dataUltimoComandoAlarmenet = obj.getLong("dataUltimoComandoAlarmenet");
            dataUltimaCargaPerifericos = obj.getLong("dataUltimaCargaPerifericos");

            // The IP settings saved by the base class live inside the same instalacao block, so
            // they are loaded only when that block exists.
            super.loadJSON(obj, instalacao, log);
        }

        versaoDiversos = objJson.getInteger("versaoDiversos");
        obj = objJson.getObject("diversos");
        if (obj != null)
            obterCriarDiversos().loadJSON(obj, instalacao, log);

        if (owner != null)
            obterCriarDiversos().setPermissoes(owner ? TipoPermissao.PROPRIETARIO_SERVICE : TipoPermissao.USUARIO_AVANCADO);

        usuarios.loadJSON(objJson, instalacao, log);
        particoes.loadJSON(objJson, instalacao, log);
        quadros.loadJSON(objJson, instalacao, log);
        ordens.loadJSON(objJson, instalacao, log);
        zonas.loadJSON(objJson, instalacao, log);
        pgms.loadJSON(objJson, instalacao, log);
        cftvs.loadJSON(objJson, instalacao, log);
        eventos.loadJSON(objJson, instalacao, log);
        channels.loadJSON(objJson, instalacao, log);
    }

    @Override
    boolean equalsJSON(JsonObject objJson) {
        final String currUser = objJson.getString("user");
        return currUser != null && currUser.equals(this.user);
    }

    /**
     * Applies a server response and returns true if anything visible may have changed. A null
     * objJson is accepted: ativo, dispBloqueado, the error and the alarmenet fields are then
     * cleared, and the versioned blocks are skipped.
     */
    boolean reloadJSON(JsonObject objJson, InstalacaoData instalacao, Log log) {
        JsonObject obj;
        boolean ret = false;
        // With merging allowed, scalar fields that already have a value are kept and the arrays
        // merge instead of being replaced.
        boolean overwriteArrays = !permitirMergeInicial;

        Integer valInt;
        valInt = (objJson == null ? null : objJson.getInteger("ativo"));
        if (valInt != null) {
            // For example, a local ATIVADO (stored as null) and a server value equal to ATIVADO's
            // integer still count as a change, because ativo is null. After this, ativo holds that
            // constant explicitly.
            ret = (ativo == null || ativo.getValue() != valInt.intValue());
            ativo = InstalacaoAtivo.rawValue(valInt);
        } else {
            ret = (ativo != null);
            ativo = null;
        }

        valInt = (objJson == null ? null : objJson.getInteger("dispBloqueado"));
        if (valInt != null) {
            if (dispBloqueado == null || dispBloqueado.getValue() != valInt.intValue())
                ret = true;
            dispBloqueado = DispBloqueado.rawValue(valInt);
        } else {
            if (dispBloqueado != null)
                ret = true;
            dispBloqueado = null;
        }

        // Every server answer ends any pending activation request, whether it succeeded or not.
        changeAtivo = null;

        obj = (objJson == null ? null : objJson.getObject("erro"));
        if (obj != null) {
            // A server error is kept for the UI and counts as a change. Without an erro object,
            // any earlier error is cleared.
            syncError = new AppException(obj);
            log.write("Ao recarregar instalacao %s veio um erro: %s", user, obj.getString("resposta"));
            ret = true;
        } else
            syncError = null;

        alarmenetOnline = (objJson == null ? null : objJson.getBoolean("alarmenetOnline"));
        alarmenetData = (objJson == null ? null : objJson.getLong("alarmenetData"));

        //---------------------------------------------------
        //Através destes "sets", ele notifica que a instalacao foi alterada
        Integer vrsInstalacao = (objJson == null ? null : objJson.getInteger("versaoInstalacao"));
        // The instalacao block is applied only when the server sends a new version. Without
        // versaoInstalacao, the local fields stay as they are even if an instalacao object is
        // present.
        if (vrsInstalacao != null) {
            versaoInstalacao = vrsInstalacao;
            obj = (objJson == null ? null : objJson.getObject("instalacao"));

            final String newEqto = (obj == null ? null : obj.getString("nomeEqto"));
            if (overwriteArrays || nomeEqto == null)
                setNomeEqto(newEqto);  //Usar a propriedade, já que estamos comparando objetos

            final Boolean protocolo = (obj == null ? null : obj.getBoolean("protocolo"));
            if (overwriteArrays || protocoloNovo == null)
                setProtocoloNovo(protocolo);

            final Integer newQtde = (obj == null ? null : obj.getInteger("qtdeUsuarios"));
            if (overwriteArrays || qtdeUsuarios == null)
                setQtdeUsuarios(newQtde);
            final Integer newQtde1 = (obj == null ? null : obj.getInteger("qtdeZonas"));
            if (overwriteArrays || qtdeZonas == null)
                setQtdeZonas(newQtde1);

            final Integer newQtde2 = (obj == null ? null : obj.getInteger("qtdePGMs"));
            if (overwriteArrays || qtdePGMs == null)
                setQtdePGMs(newQtde2);

            final Integer newQtde3 = (obj == null ? null : obj.getInteger("qtdeSirenes"));
            if (overwriteArrays || qtdeSirenes == null)
                setQtdeSirenes(newQtde3);

            // When merging, the base class gets the same flag, so its IP fields follow the same
            // rule.
            super.reloadJSON(obj, instalacao, log, overwriteArrays);
            // A new version always reports a change, even if every field ended up equal.
            ret = true;
        }

        //---------------------------------------
        vrsInstalacao = (objJson == null ? null : objJson.getInteger("versaoDiversos"));
        if (vrsInstalacao != null) {
            versaoDiversos = vrsInstalacao;
            obj = (objJson == null ? null : objJson.getObject("diversos"));
            if (obj != null)
                obterCriarDiversos().reloadJSON(obj, instalacao, log, overwriteArrays);
            else if (overwriteArrays)
                diversos = null;
            ret = true;
        }


        // Each array runs even when an earlier one already changed ret, so all of them are
        // updated; the flag only collects whether any changed.
        if (usuarios.reloadJSON(objJson, instalacao, log, overwriteArrays))
            ret = true;
        if (particoes.reloadJSON(objJson, instalacao, log, overwriteArrays))
            ret = true;
        if (quadros.reloadJSON(objJson, instalacao, log, overwriteArrays))
            ret = true;
        if (ordens.reloadJSON(objJson, instalacao, log, overwriteArrays))
            ret = true;
        if (zonas.reloadJSON(objJson, instalacao, log, overwriteArrays))
            ret = true;
        if (pgms.reloadJSON(objJson, instalacao, log, overwriteArrays))
            ret = true;
        if (cftvs.reloadJSON(objJson, instalacao, log, overwriteArrays))
            ret = true;
        if (eventos.reloadJSON(objJson, instalacao, log, overwriteArrays))
            ret = true;
        if (channels.reloadJSON(objJson, instalacao, log, overwriteArrays))
            ret = true;

        return ret;
    }

    @Override
    JsonObject gerarJSON(IJsonData.SalvarPara salvarPara, Log log) {
        if (salvarPara != IJsonData.SalvarPara.DISCO && this.ativo == InstalacaoAtivo.DESATIVADO)
            return null;

        JsonObject objJson = new JsonObject();

        // The base class builds the instalacao block. If it returns null, the installation fields
        // below are skipped too.
        JsonObject obj = super.gerarJSON(salvarPara, log);
        if (obj != null) {
            obj.put("nomeEqto", nomeEqto);
            obj.put("protocolo", protocoloNovo);
            obj.put("qtdeUsuarios", qtdeUsuarios);
            obj.put("qtdeZonas", qtdeZonas);
            obj.put("qtdePGMs", qtdePGMs);
            obj.put("qtdeSirenes", qtdeSirenes);

            // These fields are kept only in the local copy and never sent out.
            if (salvarPara == IJsonData.SalvarPara.DISCO) {
                obj.put("dataUltimoComandoAlarmenet", dataUltimoComandoAlarmenet);
                obj.put("dataUltimaCargaPerifericos", dataUltimaCargaPerifericos);
                obj.put("qtdeParticoes", qtdeParticoes);
            }
            objJson.put("instalacao", obj);
        }

        if (diversos != null)
            objJson.put("diversos", diversos.gerarJSON(salvarPara, log));

        gerarJSONArrays(objJson, salvarPara, log);
        // This check runs before user is added at the end. That way a cloud payload made up only
        // of the user key counts as empty and is not sent.
        if (salvarPara == IJsonData.SalvarPara.NUVEM && objJson.length() == 0)
            return null;

        if (salvarPara == IJsonData.SalvarPara.DISCO) {
            InstalacaoAtivo _ativo = getAtivo();
            // ATIVADO is left out on purpose, because a missing key loads back as null, which
            // means ATIVADO.
            if (_ativo != InstalacaoAtivo.ATIVADO)
                objJson.put("ativo", _ativo.getValue());
            if (changeAtivo != null)
                objJson.put("changeAtivo", changeAtivo.getValue());

            if (dispBloqueado != null)
                objJson.put("dispBloqueado", dispBloqueado.getValue());

            if (permitirMergeInicial)
                objJson.put("permitirMergeInicial", true);

            objJson.put("versaoInstalacao", versaoInstalacao);
            objJson.put("versaoDiversos", versaoDiversos);
        }
        objJson.put("user", user);
        return objJson;
    }

    /**
     * Writes each array's keys straight into objJson, in the same order used by loading and
     * reloading.
     */
    void gerarJSONArrays(JsonObject objJson, IJsonData.SalvarPara salvarPara, Log log) {
        //mensagens não é incluído aqui
        usuarios.gerarJSON(objJson, salvarPara, log);
        particoes.gerarJSON(objJson, salvarPara, log);
        quadros.gerarJSON(objJson, salvarPara, log);
        ordens.gerarJSON(objJson, salvarPara, log);
        zonas.gerarJSON(objJson, salvarPara, log);
        pgms.gerarJSON(objJson, salvarPara, log);
        cftvs.gerarJSON(objJson, salvarPara, log);
        eventos.gerarJSON(objJson, salvarPara, log);
        channels.gerarJSON(objJson, salvarPara, log);
    }


    /**
     * Builds the request that checks versions with the server. A pending changeAtivo is sent in
     * place of the current state, so for example a pending DESATIVADO sends only user and ativo,
     * with no versions.
     */
    JsonObject gerarVerificacaoConfig() {
        JsonObject objJson = new JsonObject();
        objJson.put("user", user);

        InstalacaoAtivo _changeAtivo = changeAtivo;
        if (_changeAtivo == null)
            _changeAtivo = getAtivo();
        if (_changeAtivo != InstalacaoAtivo.ATIVADO)
            objJson.put("ativo", _changeAtivo.getValue());

        // The versions of the blocks and arrays are sent only while the installation stays active,
        // and here mensagens is included.
        if (_changeAtivo != InstalacaoAtivo.DESATIVADO) {
            objJson.put("versaoInstalacao", versaoInstalacao);
            objJson.put("versaoDiversos", versaoDiversos);

            usuarios.gerarVerificacaoConfig(objJson);
            particoes.gerarVerificacaoConfig(objJson);
            quadros.gerarVerificacaoConfig(objJson);
            ordens.gerarVerificacaoConfig(objJson);
            zonas.gerarVerificacaoConfig(objJson);
            pgms.gerarVerificacaoConfig(objJson);
            cftvs.gerarVerificacaoConfig(objJson);
            eventos.gerarVerificacaoConfig(objJson);
            channels.gerarVerificacaoConfig(objJson);
            mensagens.gerarVerificacaoConfig(objJson);
        }
        return objJson;
    }

    /**
     * Stores the versions the server confirmed after a check. Its return value only shows whether
     * a CFTV URL template changed; new versions by themselves return false.
     */
    boolean salvarVersoesConfig(JsonObject verificacaoJson, Log log) {
        boolean alterou = false;
        JsonArray array;
        Integer valInt = verificacaoJson.getInteger("dispBloqueado");
        // Always overwritten: if the key is missing, the blocked state is cleared to null.
        dispBloqueado = (valInt != null ? DispBloqueado.rawValue(valInt.intValue()) : null);

        valInt = verificacaoJson.getInteger("versaoInstalacao");
        if (valInt != null) {
            versaoInstalacao = valInt.intValue();
            // Runs only when the server confirmed a new installation version. The same happens for
            // diversos below, but only if diversos exists.
            setAlterado(null);
        }

        valInt = verificacaoJson.getInteger("versaoDiversos");
        if (valInt != null) {
            versaoDiversos = valInt.intValue();
            if (diversos != null)
                diversos.setAlterado(null);
        }

        usuarios.salvarVersoesConfig(verificacaoJson, log);
        particoes.salvarVersoesConfig(verificacaoJson, log);
        quadros.salvarVersoesConfig(verificacaoJson, log);
        ordens.salvarVersoesConfig(verificacaoJson, log);
        zonas.salvarVersoesConfig(verificacaoJson, log);
        pgms.salvarVersoesConfig(verificacaoJson, log);
        cftvs.salvarVersoesConfig(verificacaoJson, log);
        eventos.salvarVersoesConfig(verificacaoJson, log);
        channels.salvarVersoesConfig(verificacaoJson, log);

        //Tratamento para as URLs, que vêm separados
        array = verificacaoJson.getArray("cftvs");
        if (array != null) {
            int count = array.length();
            for (int i = 0; i < count; i++) {
                JsonObject obj = array.getObjectAt(i);
                if (obj != null) {
                    CFTVData entity = null;
                    Integer _id = obj.getInteger("idCFTV");
                    if (_id != null)
                        entity = cftvs.getID(_id);
                    if (entity != null) {
                        entity.urlTemplate = obj.getString("urlTemplate");
                        alterou = true;
                    }

                }
            }
        }

        return alterou;
    }

    /**
     * Refuses deletion only while a pending activation request (ATIVAR) is waiting to be
     * confirmed.
     */
    boolean podeExcluir(Log log) {
        return changeAtivo == null || changeAtivo != InstalacaoAtivo.ATIVAR;
    }

    /*****************/
    /**   Metodos   **/
    /*****************/
    public DiversosData obterCriarDiversos() {
        if (diversos == null)
            diversos = new DiversosData(syncPendente);
        return diversos;
    }

    /**
     * Always null here, so getEnderecoExt never builds an address from a serial number unless a
     * subclass overrides this method.
     */
    public String getNumSerie() {
        return null;
    }

    public String getNomeAlarme() {
        return (diversos != null ? diversos.getNome() : null);
    }

    /**
     * Treats the permissions as a bit mask and returns true if any bit of flag is set. Without
     * diversos or stored permissions, the APP_MOBILE value is used as the mask.
     */
    public boolean getPermissao(int flag) {
        Integer val = (diversos != null ? diversos.getPermissoes() : null);
        if (val == null)
            val = TipoPermissao.APP_MOBILE.getValue();

        return ((flag & val) != 0);
    }

    public boolean getPermissao(TipoPermissao flag) {
        return getPermissao(flag.getValue());
    }

    /**
     * Linear search through ordens; returns null when no entry matches.
     */
    InstallOrdemData obterInstallOrdem(String nomeTela) {
        int count = ordens.size();
        for (int i = 0; i < count; i++) {
            final InstallOrdemData data = ordens.valueAtIndex(i);
            if (data.equalsTela(nomeTela))
                return data;
        }
        return null;
    }

    public InstallOrdemData obterCriarInstallOrdem(String nomeTela) {
        return obterCriarInstallOrdem(nomeTela, null);
    }

    public InstallOrdemData obterCriarInstallOrdem(String nomeTela, QuadroData quadro) {
        // With a quadro, the lookup key is the screen name followed by the quadro id, so "x" with
        // quadro 3 is looked up as "x3". A new entry stores the name and the quadro separately.
        String key = (quadro != null ? nomeTela + quadro.idQuadro : nomeTela);
        InstallOrdemData data = obterInstallOrdem(key);
        if (data == null) {
            data = ordens.criarNovo();
            data.tela = nomeTela;
            data.quadro = quadro;
        }
        return data;
    }

    //Maior valor entre a qtde da instalação e a de diversos, com padrão quando ambos são nulos
    public int getQtdeMinUsuarios() {
        // For example, instalação 50 and diversos 80 give 80; instalação 50 with no diversos value
        // gives 50; both null gives the default 200.
        Integer _val = this.getQtdeUsuarios();
        Integer obterDiversos = (diversos != null ? diversos.getQtdeUsuarios() : null);
        int maximum = 200;
        if (_val != null)
            maximum = (obterDiversos != null ? (_val <= obterDiversos ? obterDiversos : _val) : _val);
        else if (obterDiversos != null)
            maximum = obterDiversos;
        return maximum;
    }

    /**
     * Same rule as getQtdeMinUsuarios, but the default when both values are null is 32.
     */
    public int getQtdeMinZonas() {
        Integer _val = this.getQtdeZonas();
        Integer obterDiversos = (diversos != null ? diversos.getQtdeZonas() : null);
        int maximum = 32;
        if (_val != null)
            maximum = (obterDiversos != null ? (_val <= obterDiversos ? obterDiversos : _val) : _val);
        else if (obterDiversos != null)
            maximum = obterDiversos;
        return maximum;
    }

    /**
     * Returns the numbers of the zones marked to be bypassed; a null flag counts as not marked.
     */
    public ArrayList<Integer> getZonasInibir() {
        int count = zonas.size();
        ArrayList<Integer> retorno = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ZonaData zona = zonas.valueAtIndex(i);
            final Boolean val1 = zona.getInibir();
            if (val1 != null && ((boolean) val1)) {
                retorno.add(zona.zona);
            }
        }
        // Returns null instead of an empty list when no zone is marked.
        return (retorno.size() == 0 ? null : retorno);
    }

    /***************/
    /**  Premium  **/
    /***************/
    public boolean podeSolicitarDemo() {
        return false;
    }
    public boolean temLicencaDemo() {
        return true;
    }
    public boolean temLicencaPlus() {
        return false;
    }

    /***************/
    /**   CFTV    **/
    /***************/
    public void removerCFTV(CFTVData cftv) {
        // After removing the camera, any zone or PGM that still points to it is unlinked. Matching
        // uses idCFTV, so copies of the camera object with the same id are unlinked too.
        cftvs.remove(cftv);

        for (int i = zonas.size() - 1; i >= 0; i--) {
            ZonaData zona = zonas.valueAtIndex(i);
            CFTVData vdcftv = zona.getCftv();
            if (vdcftv != null && vdcftv.idCFTV == cftv.idCFTV)
                zona.setCftv(null);
        }

        for (int i = pgms.size() - 1; i >= 0; i--) {
            PGMData pgm = pgms.valueAtIndex(i);
            CFTVData vdcftv = pgm.getCftv();
            if (vdcftv != null && vdcftv.idCFTV == cftv.idCFTV)
                pgm.setCftv(null);
        }
    }

    /***************/
    /**  Eventos  **/
    /***************/
    public void removerChannel(ChannelData channel) {
        // After removing the channel, any event that still points to it is unlinked, matching by
        // idChannel.
        channels.remove(channel);

        for (int i = eventos.size() - 1; i >= 0; i--) {
            EventoData evento = eventos.valueAtIndex(i);
            ChannelData vdChannel = evento.getChannel();
            if (vdChannel != null && vdChannel.idChannel == channel.idChannel)
                evento.setChannel(null);
        }
    }

    /***************/
    /**   Wifi    **/
    /***************/
    //Sem endereço externo configurado, deriva um a partir do número de série
    @Override
    public String getEnderecoExt() {
        // An address set in the base class always wins. The fallback builds a host name from the
        // prefix "n", the serial number and a fixed domain suffix.
        String addr = super.getEnderecoExt();
        if (addr == null) {
            final String serie = getNumSerie();
            if (serie != null)
                addr = "n" + serie + ".dispositivos.example";
        }
        return addr;
    }

    public TipoConexaoIP getTipoConexao(Reachability rb, Log logProvider) {
        // Passes null as the middle argument of the base method, keeping only the reachability and
        // the log.
        return super.getTipoConexao(rb, null, logProvider);
    }
}
