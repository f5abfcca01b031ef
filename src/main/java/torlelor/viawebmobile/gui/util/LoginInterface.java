/*
 * Callbacks a login flow uses to report errors, toggle progress display and signal completion.
 */
package torlelor.viawebmobile.gui.util;

import torlelor.viawebmobile.gui.BaseActivity;

public interface LoginInterface {
    void errorDialog(int messageId, String errorTitle, String errorMessage);

    void mostrarProcessando(boolean val);

    BaseActivity loginConcluido();
}
