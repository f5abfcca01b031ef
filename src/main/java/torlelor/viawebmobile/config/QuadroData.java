/*
 * Holds a quadro's particoes value, keyed by idQuadro, and reads and writes it as JsonObject using
 * the shared load, reload and generate protocol. Its equalsJSON also lets an entry whose id is not
 * positive match JSON by particoes.
 */
package torlelor.viawebmobile.config;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public class QuadroData extends BaseData implements IFactoryData<QuadroData> {
    /**
     * Null is treated as 0xFF when equalsJSON compares particoes.
     */
    private Integer particoes;

    public Integer getParticoes() {
        return particoes;
    }

    public void setParticoes(Integer particoes) {
        if (this.particoes == null && particoes != null || this.particoes != null && !this.particoes.equals(particoes)) {
            this.particoes = particoes;
            super.setAlterado(true);
        }
    }

    public int idQuadro;
    QuadroData(int idQuadro, SyncPendente sync) {
        super(sync);
        this.idQuadro = idQuadro;
    }

    @Override
    public QuadroData create(int id) {
        return new QuadroData(id, this.syncPendente);
    }

    @Override
    int getID() {
        return this.idQuadro;
    }

    @Override
    void setID(int id) {
        this.idQuadro = id;
    }

    @Override
    void loadJSON(JsonObject json, InstalacaoData instalacao, Log log) {
        particoes = json.getInteger("particoes");
        super.loadJSON(json, instalacao, log);
    }

    @Override
    boolean equalsJSON(JsonObject json) {
        Integer id = json.getInteger("idQuadro");
        if (id == null)
            return false;
        // An exact id match wins. A positive local id that differs never matches. A zero or
        // negative local id falls through to the particoes comparison.
        if (this.idQuadro == id)
            return true;
        else if (this.idQuadro > 0)
            return false;
        // Null on either side counts as 0xFF. For example, a local id of 0 with particoes null
        // matches {"idQuadro":7}, because both sides become 0xFF.
        Integer particoes = json.getInteger("particoes");
        if (particoes == null)
            particoes = 0xFF;
        return particoes.equals(this.particoes == null ? 0xFF : this.particoes);
    }

    @Override
    void reloadJSON(JsonObject json, InstalacaoData instalacao, Log log, boolean full) {
        // With full set, a missing key clears particoes; otherwise only a present value is
        // applied.
        Integer particoes = json == null ? null : json.getInteger("particoes");
        if (full || particoes != null)
            setParticoes(particoes);
        super.reloadJSON(json, instalacao, log, full);
    }

    @Override
    JsonObject gerarJSON(IJsonData.SalvarPara para, Log log) {
        JsonObject json = super.gerarJSON(para, log);
        if (json == null)
            return null;
        json.put("idQuadro", idQuadro);
        json.put("particoes", particoes);
        return json;
    }

}
