/*
 * Describes one commercial equipment entry, identified by id, with a description, a model version
 * and a list of ModeloEqtoData. loadJSON rebuilds the model list from scratch. reloadJSON merges
 * the list in place: it keeps existing entries that equalsJSON matches, adds new ones and drops
 * the rest. getModeloEqto returns the first model in list order whose match accepts a given
 * peripheral.
 */
package torlelor.viawebmobile.config;

import java.util.ArrayList;

import torlelor.viawebmobile.util.JsonArray;
import torlelor.viawebmobile.util.JsonObject;
import torlelor.viawebmobile.viaweb.PerifericoData;

public class EqtoComercialData
{
    public int idEqto;
    public String descricao;
    ArrayList<ModeloEqtoData> modelosEqto;
    Integer versaoModelo;

    public EqtoComercialData(int _codEqto)
    {
        idEqto = _codEqto;
        descricao = null;
        modelosEqto = new ArrayList<>();
        versaoModelo = null;
    }

    //----------------------------------------- LOAD JSON ---------------------------------------------
    public void loadJSON(JsonObject jChild)
    {
        // The list is cleared first. Array entries that are not objects or have no "modelo" are
        // skipped, and a missing array leaves the list empty.
        descricao = jChild.getString("descricao");
        versaoModelo = jChild.getInteger("versaoModelo");

        modelosEqto.clear();
        JsonArray jExp = jChild.getArray("modelosEqto");
        if(jExp != null)
        {
            int size = jExp.length();
            for (int i = 0; i < size; i++)
            {
                JsonObject jMod = jExp.getObjectAt(i);
                if(jMod != null)
                {
                    Integer modelo = jMod.getInteger("modelo");
                    if(modelo != null)
                    {
                        ModeloEqtoData modData = new ModeloEqtoData(modelo);
                        modData.loadJSON(jMod);
                        modelosEqto.add(modData);
                    }
                }
            }
        }
    }
    //--------------------------------------- FIM LOAD JSON -------------------------------------------

    //--------------------------------------- RELOAD JSON ----------------------------------------
    public void reloadJSON(JsonObject jChild)
    {
        descricao = jChild.getString("descricao");
        versaoModelo = jChild.getInteger("versaoModelo");

        //---------------------------------- MODELOS EQTO ---------------------------------
        JsonArray jModAux = jChild.getArray("modelosEqto");
        // Unlike loadJSON, a missing "modelosEqto" array leaves the current list untouched.
        if(jModAux != null)
        {
            // All entries are unmarked first. Any entry that no incoming block matches stays
            // unmarked and is removed after the scan.
            for (int i = modelosEqto.size() - 1; i >= 0; i--)
                modelosEqto.get(i).revisado = false;     // revisado
            int size = jModAux.length();
            for (int b = 0; b < size; b++)
            {
                JsonObject jModBloco = jModAux.getObjectAt(b);
                Integer modeloEqto = (jModBloco == null ? null : jModBloco.getInteger("modelo"));
                if (jModBloco != null && modeloEqto != null)
                {
                    ModeloEqtoData modData = null;
                    for(int i = 0, sizeMod = modelosEqto.size(); i < sizeMod; i++)
                    {
                        ModeloEqtoData auxData = modelosEqto.get(i);
                        // The first existing entry accepted by equalsJSON is updated in place, and
                        // a new object is built only when none matches.
                        if(auxData.equalsJSON(jModBloco))
                        {
                            modData = auxData;
                            break;
                        }
                    }
                    if(modData != null)
                        modData.reloadJSON(jModBloco);
                    else
                    {
                        modData = new ModeloEqtoData(modeloEqto);
                        modData.loadJSON(jModBloco);
                        modelosEqto.add(modData);
                    }
                    // New entries are marked too, so the removal pass keeps them.
                    modData.revisado = true;
                }
            }
            // The scan runs backwards so that remove(i) shifts only entries already visited.
            for(int i = modelosEqto.size() - 1; i >= 0; i--)
            {
                if(!modelosEqto.get(i).revisado )
                    modelosEqto.remove(i);
            }
        }
        //-------------------------------- FIM MODELOS EQTO --------------------------------
    }
    //-------------------------------- FIM RELOAD JSON ------------------------------
    //----------------------------------- GET MODELO EQTO ------------------------------------
    public ModeloEqtoData getModeloEqto(PerifericoData periferico)
    {
        // Models are tried in list order, and the method returns null when none matches the
        // peripheral.
        for(int i = 0, size = modelosEqto.size(); i < size; i++)
        {
            ModeloEqtoData modelo = modelosEqto.get(i);
            if(modelo.match(periferico))
                return modelo;
        }
        return null;
    }
    //-------------------------- FIM GET MODELO EQTO ----------------------------
}
