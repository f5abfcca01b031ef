/*
 * Keeps order numbers for the blocks of one screen. Its JSON object uses "tela" for the screen,
 * ignores "alterado", and treats every other key as a block name with an integer order. When a
 * block name is a key of config.alarmes and the screen is known, salvarOrdem and getOrdem go to
 * that installation's InstallOrdemData for the screen. Otherwise they use the local map.
 */
package torlelor.viawebmobile.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import torlelor.viawebmobile.util.JsonObject;

/**
 * Ordens gerais de blocos de uma tela.
 */
public class GeralOrdemData implements IOrdemData
{
    public String tela;
    private Map<String, Integer> ordemBlocos;

    GeralOrdemData(String tela)
    {
        this.tela = tela;
        ordemBlocos = new HashMap<>();
    }

    void loadJSON(JsonObject jsonGeralOrdem)
    {
        // Entries are added to the existing map without clearing it first, and keys whose value
        // does not read as an integer are skipped.
        for (Iterator<String> iterator = jsonGeralOrdem.keys(); iterator.hasNext(); )
        {
            String nomeBloco = iterator.next();
            if (nomeBloco.equals("tela"))
            {
                tela = jsonGeralOrdem.getString(nomeBloco);
            }
            else if(nomeBloco.equals("alterado"))
            {
                // não faz nada.
            }
            else
            {
                Integer ordem = jsonGeralOrdem.getInteger(nomeBloco);
                if(ordem != null)
                    ordemBlocos.put(nomeBloco, ordem);
            }
        }
    }

    /**
     * "alterado" is not written back. A reload therefore sees only "tela" and the block entries.
     */
    JsonObject gerarJSON()
    {
        JsonObject jObject = new JsonObject();
        jObject.put("tela", tela);
        for (Map.Entry<String, Integer> entry : ordemBlocos.entrySet())
            jObject.put(entry.getKey(), entry.getValue());

        return jObject;
    }

    @Override
    public void salvarOrdem(String nomeBloco, int ordem, BaseConfig config)
    {
        // For an installation block, the order is stored on the installation's order object for
        // this screen, which is created if missing. With no installation or a null tela, the order
        // stays in the local map.
        InstalacaoData instalAlarme = config.alarmes.get(nomeBloco);
        if(instalAlarme != null && tela != null)
        {
            InstallOrdemData installOrdem = instalAlarme.obterCriarInstallOrdem(tela);
            installOrdem.salvarOrdem(tela, ordem, config);
        }
        else
            ordemBlocos.put(nomeBloco, ordem);
    }

    @Override
    public Integer getOrdem(String nomeBloco, BaseConfig config)
    {
        InstalacaoData instalacao = config.alarmes.get(nomeBloco);
        if(instalacao != null && tela != null)
        {
            // obterInstallOrdem does not create an entry, so a read never adds an order object. It
            // returns null when the installation has none.
            InstallOrdemData installOrdem = instalacao.obterInstallOrdem(tela);
            return installOrdem != null ? installOrdem.getOrdem(tela, config) : null;
        }
        else
            return ordemBlocos.get(nomeBloco);
    }

    @Override
    public void limparOrdens() {
        // Clears only the local map. Orders stored on installations are not touched.
        ordemBlocos.clear();
    }
}
