/*
 * Shows the PGM type (pulse, on/off or dual) and lets the user change it from a popup menu. The
 * constructor and refreshBloco read the type from the activity's pgm, using on/off when there is
 * none, and set the help text from it. onClick builds the menu with the TipoPGM values as item
 * ids. onMenuItemClick maps the id back, adjusts the second PGM or the time to suit the new type,
 * refreshes every block and starts a sync.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.PGMData.TipoPGM;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

class PGMTipoBloco extends NomeAjudaBloco implements PopupMenu.OnMenuItemClickListener {
    static final String ID = "PGMTipoBloco";

    /**
     * Cached so refreshBloco reports a change only when the pgm's type differs from what is shown.
     */
    private TipoPGM tipoPGM;

    private PopupMenu popupMenu;

    PGMTipoBloco(ConfigPGMActivity activity) {
        super(activity, 30, activity.getString(R.string.Tipo_da_PGM));

        this.tipoPGM = activity.pgm != null ? activity.pgm.getTipoPGM() : TipoPGM.NIVEL;

        ajuda1 = activity.getString(tipoPGM==TipoPGM.DUPLA ? R.string.Duas_PGMs : (tipoPGM==TipoPGM.PULSO ? R.string.Ativacao_por_pulso : R.string.Liga_e_desliga));
    }

    @Override
    public boolean refreshBloco() {
        final ConfigPGMActivity activity = (ConfigPGMActivity) weakActivity.get();
        if (activity == null) return false;

        boolean mudou = false;

        TipoPGM novoTipoPGM = activity.pgm != null ? activity.pgm.getTipoPGM() : TipoPGM.NIVEL;
        if (tipoPGM != novoTipoPGM) {
            tipoPGM = novoTipoPGM;

            ajuda1 = activity.getString(tipoPGM==TipoPGM.DUPLA ? R.string.Duas_PGMs : (tipoPGM==TipoPGM.PULSO ? R.string.Ativacao_por_pulso : R.string.Liga_e_desliga));
            mudou = true;
        }
        return mudou;
    }

    @Override
    public void onClick(View v) {
        final ConfigPGMActivity activity = (ConfigPGMActivity) weakActivity.get();
        if (activity == null) return;

        activity.log.write("Bloco de PGMTipo clicado, abrindo menu para escolher tipo da PGM");

        // A new popup is built on each click and kept so onMenuItemClick can dismiss it.
        popupMenu = new PopupMenu(activity, v, 0, R.attr.actionOverflowMenuStyle, 0);

        Menu menu = popupMenu.getMenu();
        // Each item id is the type's raw value, so TipoPGM.rawValue turns the clicked id back into
        // the type.
        menu.add(1, TipoPGM.PULSO.getValue(), 0, R.string.Ativacao_por_pulso);
        menu.add(1, TipoPGM.NIVEL.getValue(), 0, R.string.Liga_e_desliga);
        menu.add(1, TipoPGM.DUPLA.getValue(), 0, R.string.Duas_PGMs);

        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        final ConfigPGMActivity activity = (ConfigPGMActivity) weakActivity.get();
        if (activity == null) return false;

        // Choosing a type on a screen with no pgm creates one in the install.
        if (activity.pgm == null) activity.pgm = activity.install.pgms.criarNovo();

        TipoPGM tipoPGM = activity.pgm.getTipoPGM();

        TipoPGM novoTipoPGM = TipoPGM.rawValue(item.getItemId());
        // An id with no matching type, or the type already set, changes nothing, but the click is
        // still reported as handled.
        if (novoTipoPGM != null && tipoPGM != novoTipoPGM) {
            activity.log.write("Usuario alterou tipoPGM para %s, iniciando sincronizacao", novoTipoPGM == TipoPGM.DUPLA ? "dupla" : (novoTipoPGM == TipoPGM.PULSO ? "pulso" : "liga/desliga"));

            // Dual puts the second PGM next to the first: pgm 1 gives 2, pgm 4 gives 3, and a
            // missing pgm counts as 1 and gives 2.
            if (novoTipoPGM == TipoPGM.DUPLA) {
                Integer pgm = activity.pgm.getPgm();
                if (pgm == null) pgm = 1;
                activity.pgm.setPgm2(pgm > 1 ? pgm-1 : pgm+1);
            } else
                if (activity.pgm.getPgm2() == null)
                    activity.pgm.setTempoPGM(novoTipoPGM == TipoPGM.PULSO ? 1 : 0);
                else
                    activity.pgm.setPgm2(null);

            Config config = activity.memoryStorage.getConfig();
            if (config != null) {
                activity.refreshBlocos(config);
                activity.iniciarSincronizacao(config, false);
            } else
                activity.log.write("Trocou tipoPGM, mas ERRO config retornado pelo memoryStorage is null!!");

        }

        // Returning true tells the popup the click was handled.
        return true;
    }

    @Override
    protected String getID() {
        return ID;
    }

}
