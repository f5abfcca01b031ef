/*
 * Shows which partitions are pre-selected for the installation as a summary string in ajuda1, and
 * opens SelectParticoesActivity to change that choice. The selection is read from
 * act.install.diversos as an integer bitmask in which bit i stands for partition id i+1.
 * refreshBloco turns that mask into names, and onClick passes the same mask to the selection
 * screen. The result comes back to the activity under SALVAR_PARTICOES_REQUEST_CODE.
 */
package torlelor.viawebmobile.gui.config;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ParticaoData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.configparticao.SelectParticoesActivity;

class SalvarParticoesBloco extends NomeAjudaBloco {
    public static final String ID = "SalvarParticoesBloco";

    static final int SALVAR_PARTICOES_REQUEST_CODE = 7735;

    SalvarParticoesBloco(BaseInstallActivity act) {
        super(act, 240, act.getString(R.string.Pre_selecionar_particoes));
        // Fills ajuda1 right away, since refreshBloco only writes it when the new text differs
        // from the current value.
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {
        BaseInstallActivity act = (BaseInstallActivity) weakActivity.get();
        // A cleared weak reference means the activity is gone, so there is nothing to read and
        // nothing counts as changed.
        if (act == null) {
            return false;
        } else {
            boolean modif = false;
            StringBuilder sb = new StringBuilder();
            Integer idsSel = act.install.diversos != null
                    ? act.install.diversos.getParticoesSel() : null;

            if (idsSel != null) {
                // Only bits 0 to 7 are read, so higher bits are ignored; for example a mask of 5
                // (binary 101) selects partitions 1 and 3, giving the name of partition 1, then ",
                // P3" when partition 3 has no name.
                for (int i = 0; i < 8; i++) {
                    if ((idsSel & (1 << i)) != 0) {
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }
                        ParticaoData part = act.install.particoes.getID(i + 1);
                        String pnome = part != null ? part.getNome() : null;
                        if (pnome != null) {
                            sb.append(pnome);
                        } else {
                            // A missing partition or a null name falls back to "P" plus the
                            // partition id.
                            sb.append("P");
                            sb.append(i + 1);
                        }
                    }
                }
            }
            if (sb.length() == 0) {
                sb.append(act.getString(R.string.Nenhuma_particao_pre_selecionada));
            }
            String novaAjuda = sb.toString();
            if (!novaAjuda.equals(ajuda1)) {
                ajuda1 = novaAjuda;
                modif = true;
            }
            // True only when the summary text actually changed.
            return modif;
        }
    }

    @Override
    public void onClick(View view) {
        BaseInstallActivity act = (BaseInstallActivity) weakActivity.get();
        if (act == null) {
            return;
        } else {
            act.log.write("Bloco de SalvarParticoes clicado, abrindo tela Selecionar Particoes");
            Intent it = new Intent(act.getApplicationContext(), SelectParticoesActivity.class);
            it.putExtra("BaseInstallActivity.Instalacao", act.install.user);
            Integer idsSel = act.install.diversos != null
                    ? act.install.diversos.getParticoesSel() : null;
            if (idsSel != null) {
                it.putExtra("SelectParticoesActivity.ParticoesSel", idsSel);
            }
            act.startActivityForResult(it, SALVAR_PARTICOES_REQUEST_CODE);
        }
    }

    @Override
    protected String getID() { return ID; }
}
