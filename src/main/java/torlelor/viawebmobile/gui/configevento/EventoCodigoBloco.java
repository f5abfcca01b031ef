/*
 * Shows the current event's code as the help text of a fixed block and lets the user replace it
 * through a hex keyboard dialog. A tap opens the dialog under a fixed tag, and the constructor
 * uses that tag to find a restored dialog and route its callback to the new block. On success the
 * typed code must parse as hex and must not match the code of any other event in the installation.
 * An accepted code is stored on the activity's current event, the block is refreshed and a
 * synchronization is started with the loaded config.
 */
package torlelor.viawebmobile.gui.configevento;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.EventoData;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.gui.util.HexaKeyboardDialog;
import torlelor.viawebmobile.util.ByteUtil;

class EventoCodigoBloco extends NomeAjudaBloco implements HexaKeyboardDialog.HexaKeyboardCallback {

    public static final String ID = "EventoCodigoBloco";

    /**
     * Dialog found or created under the tag ID + ".hexaKeyboard"; null until one exists.
     */
    private HexaKeyboardDialog hexaKeyboardDialog = null;

    EventoCodigoBloco(ConfigEventoActivity activity) {
        super(activity, 10, activity.getString(R.string.Codigo_do_evento));
        ajuda1 = activity.evento != null ? activity.evento.getCodEvento() : "";
        // A dialog restored with the activity still points at the old block, so its callback is
        // set again to this instance.
        hexaKeyboardDialog = (HexaKeyboardDialog) activity.getSupportFragmentManager().findFragmentByTag(ID + ".hexaKeyboard");
        if (hexaKeyboardDialog != null) {
            hexaKeyboardDialog.setCallback(this);
        }
    }

    @Override
    protected String getID() {
        return ID;
    }

    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public boolean refreshBloco() {
        boolean hasChanged = false;
        final ConfigEventoActivity activity = (ConfigEventoActivity) weakActivity.get();
        if (activity == null) {
            return hasChanged;
        }

        // A null event and a null code both become "", so the two never count as a change; the
        // result is true only when the shown text differs, e.g. "1234" becoming "1235".
        String ajuda = activity.evento != null ? activity.evento.getCodEvento() : null;
        if (ajuda == null) {
            ajuda = "";
        }
        if (!ajuda.equals(this.ajuda1)) {
            hasChanged = true;
            this.ajuda1 = ajuda;
        }

        return hasChanged;
    }

    @Override
    public void onClick(View v) {
        final ConfigEventoActivity activity = (ConfigEventoActivity) this.weakActivity.get();
        if (activity == null) {
            return;
        }

        activity.log.write("Bloco de EventoCodigo clicado, solicitando novo codigo de evento para o usuario");

        final FragmentManager fgmManager = activity.getSupportFragmentManager();
        // Looking the tag up first keeps repeated taps from adding a second dialog while one is
        // still attached.
        hexaKeyboardDialog = (HexaKeyboardDialog) fgmManager.findFragmentByTag(ID + ".hexaKeyboard");
        if (hexaKeyboardDialog == null) {
            hexaKeyboardDialog = new HexaKeyboardDialog();
            final String codEvento = activity.evento != null ? activity.evento.getCodEvento() : null;
            // The keyboard opens prefilled with the current code, which may be null, and reports
            // back to this block.
            hexaKeyboardDialog.configurar(R.string.Codigo_do_evento, R.string.OK, R.string.Cancelar, 4, 4, codEvento, this);
            fgmManager.beginTransaction().add(hexaKeyboardDialog, ID + ".hexaKeyboard").commit();
        }
    }

    @Override
    public void onHexaKeyboardSuccess(String hex) {
        final ConfigEventoActivity activity = (ConfigEventoActivity) this.weakActivity.get();
        // Returns when the activity or event is gone or the code is unchanged; hex must be
        // non-null, since equals is called on it.
        if (activity == null || activity.evento == null || hex.equals(activity.evento.getCodEvento()) ) {
            return;
        }

        // A null parse result is treated as non-hex input, which is only logged and dropped
        // without telling the user.
        if (ByteUtil.fromHexString(hex) == null) {
            activity.log.write("ERRO: evento %s digitado pelo usuario nao eh hexa", hex);
            return;
        }

        boolean existeCodigoEvento = false;
        // Events are compared by reference so that the event being edited is skipped and only
        // other events can clash.
        for (int i = 0, size = activity.install.eventos.size(); i < size; ++i) {
            EventoData evento = activity.install.eventos.valueAtIndex(i);
            if (evento != activity.evento && hex.equals(evento.getCodEvento())) {
                existeCodigoEvento = true;
                break;
            }
        }
        if (existeCodigoEvento) {
            activity.log.write("ERRO: evento %s digitado pelo usuario ja existe", hex);
            new AlertaDialog()
                    .setMensagem(R.string.Codigo_de_evento_existente_digite_outro_ou_apague_um_deles)
                    .show(activity.getSupportFragmentManager(), ID + ".codigoAlerta");
            return;
        }

        activity.log.write("Evento %s digitado pelo usuario, modificando evento existente", hex);
        // The code is set before the refresh and the sync, so both see the new value.
        activity.evento.setCodEvento(hex);

        // Cria um evento novo e o remove em seguida
        activity.install.eventos.remove(activity.install.eventos.criarNovo());

        activity.blocosAdapter.refreshBloco(this);

        final Config config = activity.memoryStorage.getConfig();
        if (config != null) {
            boolean somenteRecarregarDadosTela = false;
            activity.iniciarSincronizacao(config, somenteRecarregarDadosTela);
        } else {
            // Without a loaded config the event keeps the new code but no synchronization starts.
            activity.log.write("Alterou codEvento, mas ERRO config retornado pelo memoryStorage is null!");
        }
    }

    @Override
    public void onHexaKeyboardCancel() {
        final ConfigEventoActivity activity = (ConfigEventoActivity) this.weakActivity.get();
        if (activity == null) {
            return;
        }

        // Cancelling only logs; the event is left as it was.
        activity.log.write("Cancelando tela de teclado hexa");
    }
}
