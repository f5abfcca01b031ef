/*
 * Stores and reads a block's order by block name, with the configuration given as context, and
 * clears the stored orders.
 */
package torlelor.viawebmobile.config;

public interface IOrdemData
{
    void salvarOrdem(String nomeBloco, int ordem, BaseConfig config);
    Integer getOrdem(String nomeBloco, BaseConfig config);
    void limparOrdens();
}
