/*
 * Shows the current event's description, or a default text when it has none, and lets the user
 * edit it in a text dialog of up to 140 characters. A tap chooses the dialog message by looking up
 * the event code, without its first character, in a sorted list of codes. The confirmed text comes
 * back through onAlertaClick, which stores it, refreshes the block and starts a synchronization.
 * The constructor reattaches the callback of a dialog restored under the same tag.
 */
package torlelor.viawebmobile.gui.configevento;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class EventoDescBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {

    static final String ID = "EventoDescBloco";

    /**
     * Shared by onClick, which fills and shows it, and onAlertaClick, which reads the typed text
     * back from it.
     */
    private AlertaDialog alertaDialog = null;

    EventoDescBloco(ConfigEventoActivity activity) {
        super(activity, 20, activity.getString(R.string.Descricao_do_evento));
        // Fills ajuda1 from the event at once, so the block has its text before it is first shown.
        refreshBloco();

        this.alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag(ID + ".descAlerta");
        if (this.alertaDialog != null) {
            this.alertaDialog.setCallback(this);
        }
    }

    @Override
    protected String getID() {
        return ID;
    }

    @Override
    public boolean refreshBloco() {
        boolean hasChanged = false;
        final ConfigEventoActivity activity = (ConfigEventoActivity) weakActivity.get();
        if (activity == null) {
            return hasChanged;
        }

        String ajuda = activity.evento != null ? activity.evento.getDescricao() : null;
        if (ajuda == null) {
            // A null description shows the default text, so a description equal to that text looks
            // the same as having none.
            ajuda = activity.getString(R.string.Descricao_gerada_automaticamente);
        }
        if (!ajuda.equals(this.ajuda1)) {
            hasChanged = true;
            this.ajuda1 = ajuda;
        }

        return hasChanged;
    }

    @Override
    public void onClick(View view) {
        final ConfigEventoActivity activity = (ConfigEventoActivity) this.weakActivity.get();
        if (activity == null) {
            return;
        }

        activity.log.write("Bloco de EventoDesc clicado, abrindo dialog para digitar nova descricao");

        // The dialog is built once and reused; message, text, length and callback are set
        // again on every tap.
        {

            String codEvento = activity.evento != null ? activity.evento.getCodEvento() : null;
            // Stays true when there is no event code or the code is not in the list, which selects
            // the zone message; a match selects the user message.
            boolean codEventoInvalido = true;
            if (codEvento != null) {
                // Drops the first character, e.g. "1401" is looked up as "401".
                codEvento = codEvento.substring(1);

                // Lista ordenada dos codigos cuja descricao usa Z como usuario
                final String codigos[] =
                        {"101", "121", "124", "125", "313", "400", "401", "402", "403", "404", "405", "406", "407", "408", "409"};
                // Binary search with String.compareTo, which needs the array kept in ascending
                // order. For "401": position 7 "402" is greater so fim becomes 6, position 3 "125"
                // is less so ini becomes 4, position 5 "400" is less so ini becomes 6, and
                // position 6 matches.
                int ini = 0;
                int fim = codigos.length - 1;

                while (fim >= ini) {
                    final int posicao = (fim + ini) / 2;
                    final int valor = codigos[posicao].compareTo(codEvento);
                    if (valor == 0) {
                        codEventoInvalido = false;
                        break;
                    }
                    if (valor < 0) {
                        ini = posicao + 1;
                    } else {
                        fim = posicao - 1;
                    }
                }
            }

            if (this.alertaDialog == null) {
                this.alertaDialog = new AlertaDialog();
            }
            this.alertaDialog.setMensagem(
                    codEventoInvalido ?
                            activity.getString(R.string.Descricao_do_evento_Utilize_P_particao_Z_zona) :
                            activity.getString(R.string.Descricao_do_evento_Utilize_P_particao_Z_usuario))
                    .setBotaoOK(R.string.OK)
                    .setBotaoCancel(R.string.Cancelar);
        }

        // Prefilled with the current description, or null when the event has none.
        final String text = activity.evento != null ? activity.evento.getDescricao() : null;
        this.alertaDialog.setEditTextText(text);
        this.alertaDialog.setMaxLength(140);
        this.alertaDialog.setCallback(this);
        // Same tag the constructor searches for when the activity is recreated.
        this.alertaDialog.show(activity.getSupportFragmentManager(), ID + ".descAlerta");
    }

    @Override
    public void onAlertaClick(boolean confirmClicked) {
        // Cancel does nothing, as does a confirm with no typed text.
        if (confirmClicked && this.alertaDialog != null) {
            final ConfigEventoActivity activity = (ConfigEventoActivity) this.weakActivity.get();
            final String newDesc = this.alertaDialog.editTextText;
            if (activity != null && newDesc != null) {
                activity.log.write("Usuario alterou descricao para %s, iniciando sincronizacao", newDesc);

                if (activity.evento != null) {
                    // Empty text is stored as null so that refreshBloco falls back to the default
                    // description.
                    activity.evento.setDescricao(newDesc.equals("") ? null : newDesc);
                }
                activity.blocosAdapter.refreshBloco(this);

                final Config config = activity.memoryStorage.getConfig();
                if (config != null) {
                    boolean somenteRecarregarDadosTela = false;
                    activity.iniciarSincronizacao(config, somenteRecarregarDadosTela);
                } else {
                    activity.log.write("Trocou descricao evento, mas ERRO config retornado pelo memoryStorage is null!!");
                }
            }
        }
    }
}
