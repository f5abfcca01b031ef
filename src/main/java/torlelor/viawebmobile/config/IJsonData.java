/*
 * Base contract for configuration items that are kept as JSON. Each item has an id, an altered
 * flag, a full load, an identity check against a JSON block, an in-place reload and JSON
 * generation for a chosen target. The revisado flag is used by reload merges to find entries that
 * no incoming block matched.
 */
package torlelor.viawebmobile.config;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public abstract class IJsonData
{
    // marca os itens encontrados durante o reload
    boolean revisado = true;

    IJsonData() {}

    //------------------------------------------ IJSONDATA --------------------------------------------------
    abstract int getID();
    abstract void setID(int value);

    abstract Boolean getAlterado();

    abstract void setAlterado(Boolean value);

    abstract void loadJSON(JsonObject jsonObject, InstalacaoData parent, Log log);

    abstract boolean equalsJSON(JsonObject jsonObject);

    abstract void reloadJSON(JsonObject jsonObject, InstalacaoData parent, Log log, boolean ignID);

    abstract JsonObject gerarJSON(SalvarPara salvarPara, Log log);

    /**
     * Target passed to gerarJSON. Implementations may return null for a target they do not write.
     */
    public enum SalvarPara
    {
        DISCO,
        NUVEM,
        FORCAR_NUVEM
    }
    //----------------------------------- FIM IJSONDATA --------------------------------------------------
}
