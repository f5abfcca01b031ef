/*
 * Concrete login dialog that adds a wallpaper to the base dialog's layout and decides whether a
 * login is needed at all. usuarioPrecisaLogar returns false when the app-private file
 * "alarmes.xml" can be opened, and otherwise defers to LoginSocialManager.
 */
package torlelor.viawebmobile.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.FileInputStream;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.util.Wallpaper;
import torlelor.viawebmobile.service.LoginSocialManager;

public class LoginDialog extends BaseLoginDialog {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public LoginDialog() {
    }

    static boolean usuarioPrecisaLogar(BaseActivity activity) {
        try {
            // Only whether the file opens matters; any exception, such as the file not existing,
            // falls through to the social login check.
            FileInputStream fis = activity.openFileInput("alarmes.xml");
            fis.close();
            return false;
        }
        catch (Exception e) {
            return LoginSocialManager.usuarioPrecisaLogar(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The wallpaper is applied only when the base class returned a view.
        if (view != null) {
            LinearLayout lay = (LinearLayout) view.findViewById(R.id.loginRootView);
            Wallpaper.configurarWallpaper(lay, -1903621);
        }
        return view;
    }
}
