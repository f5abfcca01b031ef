/*
 * One block per peripheral, keyed by the peripheral's address. refreshBloco reads that address's
 * PerifericoData from install.perifericos and shows its commercial name, its address and serial
 * number, and a message for its error code. The name is looked up again while it is unknown or
 * while activity.consultarModelosNuvem is set. The spinner turns only while the name is unknown
 * and consultarEqtosComerciais is processing.
 */
package torlelor.viawebmobile.gui.conexoes;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;
import torlelor.viawebmobile.viaweb.PerifericoData;

class PerifericoBloco extends SpinIconeBloco {

    /**
     * Starts true so the first refresh always looks up the name.
     */
    private boolean eqtoDesconhecido;
    /**
     * Stored as a signed byte; every use masks it with 0xff so addresses above 127 show as 128 to
     * 255.
     */
    private byte endereco;
    private byte erro;

    PerifericoBloco(BaseCargaPerifActivity activity, PerifericoData perif) {
        // Address 0x85 gives 310 + 133 = 443.
        super(activity, 310 + (0xff & perif.endereco), "");
        this.eqtoDesconhecido = true;
        this.endereco = perif.endereco;
        this.erro = 0;
        this.nomeColor = Color.GRAY;
        refreshBloco();
    }

    @Override
    protected String getID() {
        return getID(endereco);

    }

    public static String getID(byte endereco) {
        return "PerifericoBloco" + (0xff & endereco);
    }

    @Override
    public boolean refreshBloco() {
        BaseCargaPerifActivity activity = (BaseCargaPerifActivity) weakActivity.get();
        if (activity == null || activity.install.perifericos == null) {
            return false;
        }
        PerifericoData perif = activity.install.perifericos.get(endereco);
        boolean estaProcessando = (activity.consultarEqtosComerciais != null && activity.consultarEqtosComerciais.estaProcessando());
        boolean changed = false;
        String nome;
        if (eqtoDesconhecido || activity.consultarModelosNuvem) {
            nome = activity.getNomeComercial(perif);
            // The name stays unknown only while a lookup can still supply it: a cloud model query
            // or a running commercial-equipment query.
            eqtoDesconhecido = (nome == null && (activity.consultarModelosNuvem || estaProcessando));
            if (nome == null) {
                nome = activity.getString(R.string.Periferico_desconhecido);
            }
            // this.nome starts as "" from the constructor, so the first resolved or fallback name
            // always counts as a change.
            if (!this.nome.equals(nome)) {
                this.nome = nome;
                changed = true;
            }
        }
        if (spinGirando != (eqtoDesconhecido && estaProcessando)) {
            spinGirando = (eqtoDesconhecido && estaProcessando);
            changed = true;
        }
        String ajuda1;
        if (perif.numSerie != null) {
            ajuda1 = activity.getString(R.string.Endereco_X_numero_de_serie_X, (0xff & perif.endereco), perif.numSerie);
        } else {
            ajuda1 = activity.getString(R.string.Endereco_X_numero_de_serie_desconhecido, (0xff & perif.endereco));
        }
        if (!ajuda1.equals(this.ajuda1)) {
            this.ajuda1 = ajuda1;
            changed = true;
        }
        // erro starts at 0, so code 0 shows no text. Codes 1, 2 and 3 map to messages, and any
        // other code clears ajuda2.
        if (this.erro != perif.erro) {
            this.erro = perif.erro;
            switch (perif.erro) {
                case 1:
                    this.ajuda2 = activity.getString(R.string.Periferico_nao_suportado);
                    break;
                case 2:
                    this.ajuda2 = activity.getString(R.string.Periferico_nao_responde);
                    break;
                case 3:
                    this.ajuda2 = activity.getString(R.string.Periferico_adicionado);
                    break;
                default:
                    this.ajuda2 = null;
                    break;
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public void onClick(View v) {
    }

}
