/*
 * Holds a partition's nome, keyed by the particao number, and reads and writes it as JsonObject.
 * It follows the same load, reload and generate protocol as the other IFactoryData types. setNome
 * flags setAlterado(true) only on a real change.
 */
package torlelor.viawebmobile.config;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public class ParticaoData extends BaseData implements IFactoryData<ParticaoData> {
    private String nome;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        if (this.nome == null && nome != null || this.nome != null && !this.nome.equals(nome)) {
            this.nome = nome;
            super.setAlterado(true);
        }
    }

    public int particao;
    ParticaoData(int particao, SyncPendente sync) {
        super(sync);
        this.particao = particao;
    }

    @Override
    public ParticaoData create(int id) {
        // The created instance shares this object's syncPendente.
        return new ParticaoData(id, this.syncPendente);
    }

    @Override
    int getID() {
        return this.particao;
    }

    @Override
    void setID(int id) {
        this.particao = id;
    }

    @Override
    void loadJSON(JsonObject json, InstalacaoData instalacao, Log log) {
        nome = json.getString("nome");
        super.loadJSON(json, instalacao, log);
    }

    @Override
    boolean equalsJSON(JsonObject json) {
        Integer id = json.getInteger("particao");
        // Matches only on the "particao" key; a missing key never matches.
        return id != null && id == this.particao;
    }

    @Override
    void reloadJSON(JsonObject json, InstalacaoData instalacao, Log log, boolean full) {
        // With full set, a missing "nome" clears the name; otherwise only a present, non-null name
        // is applied.
        String nome = json == null ? null : json.getString("nome");
        if (full || nome != null)
            setNome(nome);
        super.reloadJSON(json, instalacao, log, full);
    }

    @Override
    JsonObject gerarJSON(IJsonData.SalvarPara para, Log log) {
        // If the base JSON is null, null is returned without adding particao or nome.
        JsonObject json = super.gerarJSON(para, log);
        if (json == null)
            return null;
        json.put("particao", particao);
        json.put("nome", nome);
        return json;
    }
}
