/*
 * A full-screen dialog fragment that tells the user a license is needed. Its cancel button only
 * dismisses it. Its sign button dismisses it and then opens LicencasActivity for the
 * installation's user.
 */
package torlelor.viawebmobile.gui.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.licenca.LicencasActivity;

public class NecessitaLicencaDialog extends DialogFragment implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setStyle(STYLE_NORMAL, R.style.AppTheme_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.necessita_licenca_dialog, container, true);

        Button assinarButton = (Button) view.findViewById(R.id.assinarButton);
        assinarButton.setOnClickListener(this);

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancelButton) {
            super.dismiss();
        }

        if (view.getId() == R.id.assinarButton) {
            super.dismiss();

            // The cast requires the host to be a BaseInstallActivity; a null activity means the
            // fragment is detached, so nothing is opened.
            BaseInstallActivity activity = (BaseInstallActivity) getActivity();
            if (activity == null) {
                return;
            }

            activity.log.write("Quer assinar licencas clicado, abrindo tela de assinaturas");

            Intent intent = new Intent(activity.getApplicationContext(), LicencasActivity.class);
            // Passes the installation's user to the licenses screen under this key.
            intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
            activity.startActivity(intent);
        }
    }
}
