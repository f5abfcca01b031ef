/*
 * Checked exception that carries only a message string and adds no fields or behaviour of its own.
 */
package torlelor.viawebmobile.direct;

class PaginaWebException extends Exception {
    PaginaWebException(String mensagem) {
        super(mensagem);
    }
}
