/*
 * Shows one zone as a row, either in the zone list or as a shortcut on an alarm screen. When the
 * zone has a camera, the row shows a camera hint and a click opens ZonaActivity. Deleting hides
 * the zone in the list, and removes the shortcut elsewhere.
 */
package torlelor.viawebmobile.gui.zonas;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.alarme.BaseAlarmeActivity;

public class ZonaBloco extends BaseZonaBloco {

    ZonaBloco(ZonasActivity activity, int index) {
        super(activity, index, index);
        refreshBloco();
    }

    public ZonaBloco(BaseAlarmeActivity activity, int index) {
        // On alarm screens the block uses the fixed value 70 instead of the zone index, along with
        // the default zone icon.
        super(activity, index, 70);
        iconeDefault = R.drawable.ic_bloco_zona;
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {

        boolean refresh = super.refreshBloco();

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();

        ZonaData zona = activity != null ? activity.install.zonas.getID(numZona) : null;
        boolean temCFTV = zona != null && zona.getCftv() != null;
        // The hint text is only rewritten when camera presence changes, so refreshBloco reports
        // true only on a real change.
        if ((temCFTV && ajuda2 == null) || (!temCFTV && ajuda2 != null)) {
            // activity cannot be null here when temCFTV is true, because zona is only looked up
            // through activity.
            ajuda2 = temCFTV ? activity.getString(R.string.Ver_camera) : null;
            refresh = true;
        }

        return refresh;

    }

    @Override
    public void onClick(View itemView) {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();

        ZonaData zona = activity != null ? activity.install.zonas.getID(numZona) : null;
        boolean temCFTV = zona != null && zona.getCftv() != null;
        // Zones without a camera have no detail screen, so the click does nothing.
        if (activity == null || !temCFTV) return;

        activity.log.write("Bloco de Zona-%d clicado, abrindo tela de Zona", numZona);

        Intent intent = new Intent(activity.getApplicationContext(), ZonaActivity.class);
        // These extras are the keys ZonaActivity and its base class read to pick the install and
        // the zone.
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        intent.putExtra("ZonaActivity.Zona", numZona);
        activity.startActivity(intent);

    }

    @Override
    public boolean onDelete() {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null || !activity.install.getPermissao(TipoPermissao.CONFIG_APP)) return false;

        // Deleting in the zone list hides the zone. On any other screen it only turns off the
        // shortcut, and the zone stays visible in the list.
        if (activity instanceof ZonasActivity) {

            activity.log.write("Bloco de Zona-%d clicado para ocultar: marcando e salvando", numZona);

            activity.install.zonas.obterCriar(numZona).setOculta(true);

        } else {

            activity.log.write("Bloco de Zona-%d clicado para remover: marcando e salvando", numZona);

            activity.install.zonas.obterCriar(numZona).setAtalho(false);

        }

        return true;

    }

}
