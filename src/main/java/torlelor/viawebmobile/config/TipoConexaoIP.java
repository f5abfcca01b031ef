/*
 * Five connection states with no numeric code attached.
 */
package torlelor.viawebmobile.config;

public enum TipoConexaoIP {
    SEM_CONEXAO,
    CONEXAO_INTERNA,
    CONEXAO_EXTERNA,
    VIA_ALARMENET,
    FALTA_CONFIGURAR
}
