package torlelor.viawebmobile.util;

/**
 * interface para cancelar uma operacao.
 */

public
interface ICancelavel {

    void cancelar();

}
