/*
 * Lets an operation be cancelled, given the BaseActivity it runs in.
 */
package torlelor.viawebmobile.util;

import torlelor.viawebmobile.gui.BaseActivity;

public interface IAdotavel {

    void cancelar(BaseActivity activity);

}
