/*
 * Keeps a changed flag for a record and ties it to a SyncPendente, so marking a record changed
 * also requests a sync. gerarJSON decides by target. For the cloud, only changed records produce
 * JSON. The disk copy also carries the flag, so it survives a reload through loadJSON.
 */
package torlelor.viawebmobile.config;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public abstract class BaseData extends IJsonData
{
    SyncPendente syncPendente;
    private Boolean alterado;
    @Override
    Boolean getAlterado()
    {
        return alterado;
    }
    @Override
    public void setAlterado(Boolean novoAlterado)
    {
        // Only a true value requests a sync; false or null are just stored. A null SyncPendente is
        // allowed.
        alterado = novoAlterado;
        if (alterado != null && alterado){
            if (syncPendente != null) { syncPendente.marcarSincronizacaoPendente(); }
        }
    }

    BaseData(SyncPendente syncPendente)
    {
        this.syncPendente = syncPendente;
    }

    @Override
    int getID()
    {
        return 0;
    }
    @Override
    void setID(int id)
    {
    }

    @Override
    void loadJSON(JsonObject json, InstalacaoData installation, Log log)
    {
        setAlterado(json.getBoolean("alterado"));
    }
    @Override
    void reloadJSON(JsonObject json, InstalacaoData data, Log log, boolean full)
    {
        // A full reload resets the flag directly to null, bypassing setAlterado, so no sync is
        // requested.
        if (full)
        {
            this.alterado = null;
        }
    }
    @Override
    JsonObject gerarJSON(IJsonData.SalvarPara objetivo, Log log)
    {
        if (objetivo == IJsonData.SalvarPara.NUVEM)
        {
            if (alterado == null || !alterado)
            { return null; }
        }
        JsonObject json = new JsonObject();
        if (objetivo == IJsonData.SalvarPara.DISCO)
        {
            json.put("alterado", alterado);
        }
        return json;
    }

    @Override
    boolean equalsJSON(JsonObject json)
    {
        return true;
    }
}
