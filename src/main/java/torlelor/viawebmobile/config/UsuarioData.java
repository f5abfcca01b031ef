/*
 * Holds a user's nome, keyed by the usuario number, and reads and writes it as JsonObject through
 * the shared load, reload and generate protocol. setNome flags setAlterado(true) only when the
 * name actually changes.
 */
package torlelor.viawebmobile.config;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public class UsuarioData extends BaseData implements IFactoryData<UsuarioData> {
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

    public int usuario;
    UsuarioData(int usuario, SyncPendente sync) {
        super(sync);
        this.usuario = usuario;
    }

    @Override
    public UsuarioData create(int id) {
        // The created instance shares this object's syncPendente.
        return new UsuarioData(id, this.syncPendente);
    }

    @Override
    int getID() {
        return this.usuario;
    }

    @Override
    void setID(int id) {
        this.usuario = id;
    }

    @Override
    void loadJSON(JsonObject json, InstalacaoData instalacao, Log log) {
        // Assigned directly, so loading does not raise the changed flag.
        nome = json.getString("nome");
        super.loadJSON(json, instalacao, log);
    }

    @Override
    boolean equalsJSON(JsonObject json) {
        Integer id = json.getInteger("usuario");
        // Matches on the "usuario" key; JSON without it never matches.
        return id != null && id == this.usuario;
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
        // If the base JSON is null, null is returned without adding usuario or nome.
        JsonObject json = super.gerarJSON(para, log);
        if (json == null)
            return null;
        json.put("usuario", usuario);
        json.put("nome", nome);
        return json;
    }


}
