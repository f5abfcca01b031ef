/*
 * Lists installation activation states and actions, each tied to a fixed integer code. rawValue
 * maps a code back to its constant.
 */
package torlelor.viawebmobile.config;

public enum InstalacaoAtivo
{
    //------------------------------------   ENUM NUVEM -------------------------------------------
    DESATIVADO(0),
    ATIVADO(1),

    ALARMENET_MIGRADO(7),

    ATIVAR_NOTIF(20),
    DESATIVAR_NOTIF(22),

    DESATIVAR(80),
    ATIVAR(81),

    EXCLUIR_TUDO(90),
    //------------------------------ FIM ENUM NUVEM ------------------------------------------
    ;

    private int value;

    private InstalacaoAtivo(int value)
    {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Does a linear search over values(). An unknown code, such as 5, returns null, so callers
     * must handle null.
     */
    public static InstalacaoAtivo rawValue(int value) {

        for ( InstalacaoAtivo Enum : InstalacaoAtivo.values()) {
            if(Enum.getValue() == value) {
                return Enum;
            }
        }
        return null;
    }

}
