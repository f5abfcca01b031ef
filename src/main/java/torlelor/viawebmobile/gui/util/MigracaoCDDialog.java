/*
 * A full-screen dialog fragment that shows two names from Config: the installation migrated to and
 * the one migrated from. After a delay, it animates the first name down and the second up while
 * fading it out. The config can arrive through configurar either before or after the view exists.
 * configurarLabels runs at both points, so the labels are filled by whichever happens last. The
 * process button clears both names and closes the dialog.
 */
package torlelor.viawebmobile.gui.util;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;

public class MigracaoCDDialog extends DialogFragment implements View.OnClickListener {
    private TextView nome1Label;
    private TextView nome2Label;
    private Config config;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setStyle(STYLE_NORMAL, R.style.AppTheme_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.migracao_cd_dialog, container, true);

        ImageView icone1ImageView = (ImageView) view.findViewById(R.id.icone1ImageView);
        nome1Label = (TextView) view.findViewById(R.id.nome1TextView);

        ImageView icone2ImageView = (ImageView) view.findViewById(R.id.icone2ImageView);
        nome2Label = (TextView) view.findViewById(R.id.nome2TextView);

        Button processarButton = (Button) view.findViewById(R.id.processarButton);
        processarButton.setOnClickListener(this);

        // Fills the labels if configurar already ran before the view was created.
        configurarLabels();

        // Animação: o primeiro nome desce e o segundo sobe desaparecendo
        DisplayMetrics metrics = inflater.getContext().getResources().getDisplayMetrics();
        // The offset is 27 in scaled pixels, e.g. 27 × 3.0 = 81 px, so the two rows swap places by
        // that distance.
        float val = 27 * metrics.scaledDensity;

        if (icone1ImageView != null) {
            icone1ImageView.animate().setStartDelay(1000).setDuration(3000).translationYBy(val).start();
        }

        if (nome1Label != null) {
            nome1Label.animate().setStartDelay(1000).setDuration(3000).translationYBy(val).start();
        }

        if (icone2ImageView != null) {
            // The second row moves up by the same distance the first moves down and fades to
            // invisible as it goes.
            icone2ImageView.animate().setStartDelay(1000).setDuration(3000).translationYBy(-val).alpha(0).start();
        }

        if (nome2Label != null) {
            nome2Label.animate().setStartDelay(1000).setDuration(3000).translationYBy(-val).alpha(0).start();
        }
        // Fim animação

        return view;
    }

    public void configurar(Config config) {
        this.config = config;

        // When the view is not created yet, the labels are null and onCreateView fills them later.
        configurarLabels();
    }

    private void configurarLabels() {
        if (config == null) return;

        if (nome1Label != null && config.installMigradoPara != null) {
            nome1Label.setText(config.installMigradoPara);
        }

        if (nome2Label != null && config.installMigradoDe != null) {
            nome2Label.setText(config.installMigradoDe);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.processarButton) {
            if (config != null) {
                // Clears the migration names on the shared Config object; nothing here saves that
                // change.
                config.installMigradoDe = null;
                config.installMigradoPara = null;
            }

            super.dismiss();
        }
    }
}
