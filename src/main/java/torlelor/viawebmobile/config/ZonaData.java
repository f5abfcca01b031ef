/*
 * Holds one zone's settings (nome, oculta, inibir, atalho, icone) on top of BaseCameraData, keyed
 * by the zone number, which also serves as the record ID inside VersionadoArray. The array's
 * factory calls create to build new records sharing the same syncPendente, and loadJSON then fills
 * them without flagging changes. Later reloads go through the setters, which call
 * setAlterado(true) only when a value really differs, so only real changes mark the record.
 * gerarJSON always writes every zone field, but only when the base class produced an object.
 */
package torlelor.viawebmobile.config;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public class ZonaData extends BaseCameraData implements IFactoryData<ZonaData> {
    public int zona;
    private String nome;
    private Boolean oculta;
    private Boolean inibir;
    private Boolean atalho;
    private String icone;

    public String getNome() {
        return this.nome;
    }
    public void setNome(String valor) {
        // This is a null-safe comparison: null to null, or equal values, leave the field untouched
        // and flag nothing. For example, "A" to "A" does nothing, while "A" to null stores null
        // and flags a change.
        if ((this.nome == null && valor != null) // passando de vazio para com valor
                || (this.nome != null && !(this.nome.equals(valor)))) { // Mudou o valor
            this.nome = valor;
            super.setAlterado(true);
        }
    }
    public Boolean getOculta() {
        return this.oculta;
    }
    public void setOculta(Boolean valor) {
        if ((this.oculta == null && valor != null) // passando de vazio para com valor
                || (this.oculta != null && !(this.oculta.equals(valor)))) { // Mudou o valor
            this.oculta = valor;
            super.setAlterado(true);
        }
    }
    public Boolean getInibir() {
        return this.inibir;
    }
    public void setInibir(Boolean valor) {
        if ((this.inibir == null && valor != null) // passando de vazio para com valor
                || (this.inibir != null && !(this.inibir.equals(valor)))) { // Mudou o valor
            this.inibir = valor;
            super.setAlterado(true);
        }
    }
    public Boolean getAtalho() {
        return this.atalho;
    }
    public void setAtalho(Boolean valor) {
        if ((this.atalho == null && valor != null) // passando de vazio para com valor
                || (this.atalho != null && !(this.atalho.equals(valor)))) { // Mudou o valor
            this.atalho = valor;
            super.setAlterado(true);
        }
    }
    public String getIcone() {
        return this.icone;
    }
    public void setIcone(String valor) {
        if ((this.icone == null && valor != null) // passando de vazio para com valor
                || (this.icone != null && !(this.icone.equals(valor)))) { // Mudou o valor
            this.icone = valor;
            super.setAlterado(true);
        }
    }

    // Interface com VersionadoArray<ZonaData>
    public ZonaData(int zona, SyncPendente syncPendente) {
        super(syncPendente);
        this.zona = zona;
    }
    @Override
    public ZonaData create(int id) {
        // New records share this instance's syncPendente. The ID passed in by VersionadoArray
        // becomes the zone number, and it may be negative for local records.
        return new ZonaData(id, this.syncPendente);
    }
    @Override
    int getID() { return this.zona; }
    @Override
    void setID(int id) { this.zona = id; }

    @Override
    void loadJSON(JsonObject jsonObj, InstalacaoData instalacao, Log log) {

        // Fields are assigned directly instead of through the setters, so a first load never marks
        // the record as altered.
        this.nome = jsonObj.getString("nome");
        this.oculta = jsonObj.getBoolean("oculta");
        this.inibir = jsonObj.getBoolean("inibir");
        this.atalho = jsonObj.getBoolean("atalho");
        this.icone = jsonObj.getString("icone");
        super.loadJSON(jsonObj, instalacao, log);
    }

    @Override
    boolean equalsJSON(JsonObject jsonObj) {
        // VersionadoArray uses this to match records when lookup by ID fails. JSON without a
        // "zona" value never matches.
        Integer id = jsonObj.getInteger("zona");
        // Compara pelo número da zona
        return id != null && id == this.zona;
    }

    @Override
    void reloadJSON(JsonObject jsonObj, InstalacaoData instalacao, Log log, boolean forcarTudo) {

        // Recarregar os campos de um registro já criado
        String valor = (jsonObj == null) ? null : jsonObj.getString("nome");
        // Without forcarTudo, a field missing from the JSON keeps its current value. With
        // forcarTudo it is set to null, which flags a change if it previously had a value.
        if (forcarTudo || valor != null) setNome(valor);
        Boolean boolValor = (jsonObj == null) ? null : jsonObj.getBoolean("oculta");
        if (forcarTudo || boolValor != null) setOculta(boolValor);
        boolValor = (jsonObj == null) ? null : jsonObj.getBoolean("inibir");
        if (forcarTudo || boolValor != null) setInibir(boolValor);
        boolValor = (jsonObj == null) ? null : jsonObj.getBoolean("atalho");
        if (forcarTudo || boolValor != null) setAtalho(boolValor);
        valor = (jsonObj == null) ? null : jsonObj.getString("icone");
        if (forcarTudo || valor != null) setIcone(valor);
        super.reloadJSON(jsonObj, instalacao, log, forcarTudo);
    }

    // ATENÇÃO: Todos os campos são gerados, independente de terem alterado ou não!!
    @Override
    JsonObject gerarJSON(IJsonData.SalvarPara tipo, Log log) {

        JsonObject jsonObj = super.gerarJSON(tipo, log);
        // A null from the base class means no record is emitted, and VersionadoArray skips nulls
        // when building its array.
        if (jsonObj == null) return null;

        // Campos exclusivos da ZONA!
        jsonObj.put("zona", Integer.valueOf(this.zona));
        jsonObj.put("nome", this.nome);
        jsonObj.put("oculta", this.oculta);
        jsonObj.put("inibir", this.inibir);
        jsonObj.put("atalho", this.atalho);
        jsonObj.put("icone", this.icone);
        return jsonObj;
    }
}
