package torlelor.viawebmobile.config;

import android.util.SparseArray;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonArray;
import torlelor.viawebmobile.util.JsonObject;

/**
 * Keeps records keyed by ID in a SparseArray, which keeps keys in ascending order, so local
 * records with negative IDs always sit before records with IDs of zero or more.
 */
public class VersionadoArray<T extends IJsonData & IFactoryData<T>> {

    /**
     * Prototype used only to build new records through create(id).
     */
    private T dataFactory;

    private SparseArray<T> array;
    private Boolean removido;
    private Integer qtdeMaxima;

    // Próximo ID local (negativo) e limites absolutos dos IDs presentes no array
    private int proximoId;
    /**
     * minId and maxId hold absolute values of the keys, with -1 meaning no key was seen yet.
     */
    private int minId, maxId;

    // Nomes dos campos usados no JSON
    private final String versaoCampoJson;
    private final String arrayCampoJson;
    private final String removidoCampoJson;
    private final String todosCampoJson;
    private final String idCampoJson;
    private final String deParaCampoJson;

    Integer versao;


    public VersionadoArray(T dataFactory, String versaoCampoJson, String arrayCampoJson,
                           String removidoCampoJson, String todosCampoJson, String idCampoJson, String deParaCampoJson) {
        this.dataFactory = dataFactory;
        proximoId = this.minId = this.maxId = -1;
        this.versaoCampoJson = versaoCampoJson;
        this.arrayCampoJson = arrayCampoJson;
        this.removidoCampoJson = removidoCampoJson;
        this.todosCampoJson = todosCampoJson;
        this.idCampoJson = idCampoJson;
        this.deParaCampoJson = deParaCampoJson;
    }
    void setQtdeMaxima(int qtdeMaxima) {
        this.qtdeMaxima = qtdeMaxima;
    }

    /**
     * Adds to what is already in the array without clearing it; an entry whose ID already exists
     * is loaded into that record. Nothing here marks records as altered.
     */
    void loadJSON(JsonObject jsonObj, InstalacaoData instalacaoData, Log log) {
        this.versao = jsonObj.getInteger(this.versaoCampoJson);

        JsonArray jsonArray = jsonObj.getArray(this.arrayCampoJson);
        if (jsonArray != null) {
            for (int i = 0, qtde = jsonArray.length(); i < qtde; i++) {
                JsonObject jsonZonaPartConfig = jsonArray.getObjectAt(i);
                if (jsonZonaPartConfig != null) {
                    Integer id = (this.idCampoJson != null) ? jsonZonaPartConfig.getInteger(this.idCampoJson) : null;
                    // Sem ID no JSON: usar o próximo ID local
                    if (id == null) id = this.proximoId;
                    obterCriar(id).loadJSON(jsonZonaPartConfig, instalacaoData, log);
                }
            }
        }
        this.removido = jsonObj.getBoolean(this.removidoCampoJson);
    }

    /**
     * Returns false and changes nothing when the object or its version is missing. With
     * forcarTudo, records absent from the JSON are dropped; without it they are kept and only
     * matched ones are refreshed.
     */
    boolean reloadJSON(JsonObject jsonObj, InstalacaoData instalacaoData, Log log, boolean forcarTudo) {
        if (jsonObj == null) return false;

        // Sem versão no JSON, nada é recarregado
        Integer versaoJSON = jsonObj.getInteger(this.versaoCampoJson);
        if (versaoJSON == null) return false;
        this.versao = versaoJSON;

        JsonArray jsonArray = jsonObj.getArray(this.arrayCampoJson);
        if (jsonArray != null) {
            // O que vier sem correspondente local será criado novo.

            // Desmarcar tudo:
            if (this.array != null) {
                for (int indice = this.array.size() - 1; indice >= 0; indice--) {
                    (this.array.valueAt(indice)).revisado = false;
                }
            }
            // Varrer o array no JSON...
            for (int indice = jsonArray.length() - 1; indice >= 0; indice--) {
                JsonObject jsonZonaPartConfig = jsonArray.getObjectAt(indice);
                Integer id = (jsonZonaPartConfig != null && this.idCampoJson != null)
                        ? jsonZonaPartConfig.getInteger(this.idCampoJson) : null;
                // When an ID field is configured, entries without an ID are skipped entirely.
                if (jsonZonaPartConfig != null && (id != null || this.idCampoJson == null)) {
                    // Procurar o registro local pelo ID
                    T data = (id != null && this.array != null) ? this.array.get(id) : null;
                    // Under forcarTudo with an ID field the content match is skipped, so only an
                    // exact ID counts and anything else becomes a new record.
                    if (data == null && (this.array != null) && (!forcarTudo || this.idCampoJson == null)) {
                        // ^^^ Não achou pelo ID: procurar qual Data corresponde ao registro
                        for (int indiceAtual = this.array.size() - 1; indiceAtual >= 0; indiceAtual--) {
                            T dadosAtual = this.array.valueAt(indiceAtual);
                            if (dadosAtual.equalsJSON(jsonZonaPartConfig)) {
                                data = dadosAtual;
                                break;
                            }
                        }
                    }

                    if (data != null) {
                        data.reloadJSON(jsonZonaPartConfig, instalacaoData, log, forcarTudo);
                    } else {
                        data = (id != null) ? obterCriar(id) : criarNovo();
                        // ^^^ obterCriar() já adiciona ao array e mantém a numeração de ID automática em dia
                        data.loadJSON(jsonZonaPartConfig, instalacaoData, log);
                    }
                    // Sinalizar que este registro foi revisado:
                    data.revisado = true;
                }
            }

            // Remover tudo que ficou desmarcado?
            if (this.array != null && forcarTudo) {
                for (int indiceAtual = this.array.size() - 1; indiceAtual >= 0; indiceAtual--) {
                    T data = this.array.valueAt(indiceAtual);
                    if (!data.revisado) {
                        // The private remove sets neither removido nor alterado, so a deletion
                        // coming from the server is not sent back.
                        remove(data.getID());  // Este aqui não seta alterado (como é suposto)
                    }
                }
            }
        } else {
            if (forcarTudo) {
                // minId, maxId and proximoId keep their values, so later local IDs keep counting
                // down from where they were.
                this.array = null; // Zerar a lista! O JSON não trouxe nenhum registro
            }
        }

        this.removido = null;    // Reload não seta alterado
        return true;
    }


    // Este é especial, INTERNO!! Não setar alterado (desconsiderar) e só atualizar o proximoId
    void add(T data) {
        // OBS: O array carregado de JSON ou BD chama este método para adicionar cada registro no array
        // .. e por causa disso não seta alterado.
        // .. Para remover e marcar alteração, remove() deve ser chamado, que este sim seta alterado
        if (this.array == null) this.array = new SparseArray<T>();
        int key = data.getID();
        // Já existe esta referência de determinado ID? Não adiciona repetido de novo!
        if (this.array.get(key) != data) {
            // Only a different object under the key is stored, replacing whatever was there; the
            // same reference is ignored so the counters are not touched twice. Example: with
            // proximoId at -1, adding ID 5 sets it to -6; adding -3 afterwards leaves it, since 3
            // is below 6.
            this.array.put(key, data);

            // Considerar só números positivos!
            key = Math.abs(key);

            // Maior ID adicionado define o proximoId, negativo (remover() não afeta este valor)
            if (key >= -(this.proximoId)) this.proximoId = -key - 1;

            // Atualiza os valores máximo e mínimo que existem na lista
            if (this.minId == -1 || key < this.minId) this.minId = key;
            if (this.maxId == -1 || key > this.maxId) this.maxId = key;
        }
    }

    // Retorna o registro do ID informado, criando e adicionando um novo se não existir
    public T obterCriar(int id) {
        T data = (this.array != null) ? this.array.get(id) : null;
        if (data == null) {
            data = this.dataFactory.create(id);
            add(data);   // Não seta alterado
        }
        return data;
    }

    // Cria um novo registro com o próximo ID local
    public T criarNovo() {
        // Example: on an empty array this creates ID -1 and proximoId moves to -2.
        return obterCriar(this.proximoId);
    }

    // Dados públicos
    public int size() { return (this.array != null) ? this.array.size() : 0; }
    /**
     * minId is stored without its sign, so the positive key is looked up first.
     */
    public int getMinId() {
        // Retornar o ID positivo se possível
        if (this.array == null || this.array.size() == 0) return -1;
        T data = this.array.get(this.minId);
        if (data != null) return this.minId;
        return -this.minId;
    }
    public int getMaxId() {
        // Retornar o ID positivo se possível
        if (this.array == null || this.array.size() == 0) return -1;
        T data = this.array.get(this.maxId);
        if (data != null) return this.maxId;
        return -this.maxId;
    }
    public T getID(int id) { return (this.array != null) ? this.array.get(id) : null; }
    // ^^^Para este método retornar qualquer coisa, deve ser chamado com um ID existente

    // Valor na posição indicada
    public T valueAtIndex(int indice) { return (this.array != null && indice < this.array.size()) ? (this.array.valueAt(indice)) : null; }
    // Posição do registro no array
    public int indexOf(T data) { return (this.array != null && data != null) ? this.array.indexOfKey(data.getID()) : -1; }

    // Remover um item!
    public void remove(T data) {
        if (this.array == null) return;
        remove(data.getID());
        removido = true;
        data.setAlterado(true);   // Este chama alterado!
    }
    private void remove(int id) {
        if (this.array == null) return;
        this.array.remove(id);
        // Atualizar limites depois de remover **apenas se removeu o minId ou maxId**
        id = Math.abs(id);
        // The test uses absolute values, so removing -5 also triggers the rescan when 5 is a
        // bound. An emptied array leaves both at -1. proximoId is never raised, so removed local
        // IDs are not reused.
        if (this.minId == id || this.maxId == id) {
            this.minId = -1;
            this.maxId = -1;
            for (int indice = 0, total = this.array.size(); indice < total; indice++) {
                int key = Math.abs((this.array.valueAt(indice)).getID());
                // Atualiza os valores máximo e mínimo que existem na lista
                if (this.minId == -1 || key < this.minId) this.minId = key;
                if (this.maxId == -1 || key > this.maxId) this.maxId = key;
            }
        }
    }

    // Troca de ID reportada pelo servidor (De-Para)
    private void trocarID(final int idAtual, final int novoID, Log log) {
        // Unknown IDs are only logged.
        if (this.array == null) return;
        T data = this.array.get(idAtual);

        if (data != null) {
            trocarID(data, novoID);
        } else {
            log.write("Item *Data de ID %d nao existe no array para trocar ID para %d", idAtual, novoID);
        }
    }
    /**
     * The old key is dropped without marking a removal. If novoID is held by another record, add()
     * overwrites that entry; a positive novoID above any seen also pushes proximoId further down.
     */
    public void trocarID(final T data, final int novoID) {
        // Remover com o valor anterior
        remove(data.getID());
        data.setID(novoID);
        // add() atualiza proximoId, minId e maxId com o novo ID
        add(data);
    }


    // Gerar JSON (completo ou parcial)
    void gerarJSON(JsonObject jsonObj, IJsonData.SalvarPara tipo, Log log) {
        IJsonData.SalvarPara tipoGeracao = tipo;
        // Once anything was removed locally, a cloud save is promoted to FORCAR_NUVEM for every
        // record.
        if (tipo == IJsonData.SalvarPara.NUVEM && this.removido != null && this.removido) {
            tipoGeracao = IJsonData.SalvarPara.FORCAR_NUVEM;
            jsonObj.put(this.todosCampoJson, Integer.valueOf(1));    // Houve remoção: manda todos
        }

        if (this.array != null) {
            JsonArray jsonArray = new JsonArray();
            // Example: 10 records with qtdeMaxima 4 keep indices 6 to 9; as keys are ascending,
            // local negative IDs are the first left out.
            int total = this.array.size();
            // O tipo DISCO só salva as últimas X configs
            int indice = (tipo == IJsonData.SalvarPara.DISCO && this.qtdeMaxima != null && total > this.qtdeMaxima)
                    ? (total - (this.qtdeMaxima)) : 0;
            // Registros Novos (locais) são adicionados primeiro
            for (int indice1 = total - 1; indice1 >= indice; indice1--) {
                // Walking backwards emits local records from -1 downwards; indice is left
                // unchanged for the second loop.
                T data = this.array.valueAt(indice1);
                if (data.getID() < 0) {
                    JsonObject jsonRegistro = data.gerarJSON(tipoGeracao, log);
                    if (jsonRegistro != null) jsonArray.put(jsonRegistro);
                }
            }
            // Restantes (do servidor) serão enviados após
            for ( ; indice < total; indice++) {
                T data = this.array.valueAt(indice);
                if (data.getID() >= 0) {
                    JsonObject jsonRegistro = data.gerarJSON(tipoGeracao, log);
                    if (jsonRegistro != null) jsonArray.put(jsonRegistro);
                }
            }
            // The array field is omitted when no record produced JSON.
            if (jsonArray.length() > 0) jsonObj.put(this.arrayCampoJson, jsonArray);
        }

        // Only the disk copy carries version and removido, so both come back through loadJSON.
        if (tipo == IJsonData.SalvarPara.DISCO) {
            jsonObj.put(this.versaoCampoJson, this.versao);
            jsonObj.put(this.removidoCampoJson, this.removido);
        }
    }

    // Mínimo pra verificar versão
    void gerarVerificacaoConfig(JsonObject jsonObj) {
        jsonObj.put(this.versaoCampoJson, this.versao);
    }

    // Detalhes de salvarVersoesConfig():
    // ..O array inclui seu campo de versão
    // ..Além disso, a array inclui o De-Para que notifica alteração de ID local de registros
    void salvarVersoesConfig(JsonObject jsonObj, Log log) {
        // Without a version in the reply nothing is treated as saved, but the De-Para below is
        // still applied.
        Integer versaoJSON = jsonObj.getInteger(this.versaoCampoJson);
        if (versaoJSON != null) {
            this.versao = versaoJSON;
            this.removido = null;   // Removido é resetado após salvar

            if (this.array != null) {
                for (int indice = this.array.size() - 1; indice >= 0; indice--) {
                    (this.array.valueAt(indice)).setAlterado(null);   // null indica que foi salvo
                }
            }
        }

        if (this.deParaCampoJson == null) return;

        // Agora cadê o array do De-Para?
        JsonArray deParaArray = jsonObj.getArray(this.deParaCampoJson);
        if (deParaArray == null) return;

        // Agora sim, ajustar o ID para cada item
        if (this.array == null) {
            log.write("De-Para reportado, mas array de dados locais \u00e9 null! %s", this.deParaCampoJson);
            return;
        }

        // Pairs are applied in order, each moving a record from its "de" ID to its "para" ID.
        for (int i = 0, qtde = deParaArray.length(); i < qtde; i++) {
            JsonObject jsonDep = deParaArray.getObjectAt(i);
            if (jsonDep != null) {
                Integer idAtual = jsonDep.getInteger("de");
                Integer novoID = jsonDep.getInteger("para");
                if (idAtual != null && novoID != null) {
                    trocarID(idAtual, novoID, log);
                } else {
                    log.write("De-Para reportado, mas falta De ou Para! %s", jsonObj.toString());
                }
            }
        }
    }


    // Zerar tudo!
    public void removeAll() {
        // When the array is null the counters are not reset. removido and alterado are left
        // untouched, so clearing is not reported as a removal.
        if (this.array == null) return;
        this.array.clear();
        this.proximoId = this.minId = this.maxId = -1;
    }
}
