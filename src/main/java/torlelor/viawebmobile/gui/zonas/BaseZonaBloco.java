/*
 * Renders one alarm zone as a selectable list block, building its title, detail line, colour and
 * icon from the installation's zone configuration and the live zone status map. Each refreshBloco
 * pass reads that status. When the status is missing, it asks the activity's command control for
 * this single zone, and a per-block flag keeps a pending request from being resent. Editing and
 * hiding require the app-configuration permission, and editing opens the zone configuration screen
 * for this zone number.
 */
package torlelor.viawebmobile.gui.zonas;

import android.content.Intent;
import android.graphics.Color;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoConexaoIP;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.CheckboxIconeBloco;
import torlelor.viawebmobile.gui.configzona.ConfigZonaActivity;
import torlelor.viawebmobile.viaweb.ZonaStatus;

abstract class BaseZonaBloco extends CheckboxIconeBloco {

    int numZona;
    /**
     * Set when a single-zone status request is sent. solicitarStatus clears it when the status
     * arrives, when the connection is missing, or when no status map exists and nothing is
     * processing.
     */
    private boolean jaSolicitouExecucao = false;

    BaseZonaBloco(BaseInstallActivity activity, int numZona, int idRes) {
        super(activity, idRes, "");
        this.numZona = numZona;
    }

    @Override
    protected String getID() {
        return getID(numZona);
    }

    /**
     * Static so callers can locate a zone's block without an instance. For example, zone 7 gives
     * "ZonaBloco7", the same value getID returns for that block.
     */
    public static String getID(int numZona) {
        return "ZonaBloco" + numZona;
    }

    /**
     * Recomputes the title (nome), detail line (ajuda1), colour and icon, and returns true when
     * any of them changed. Returns false with nothing updated if the activity is gone.
     */
    @Override
    public boolean refreshBloco() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return false;

        String zonaNome = activity.getString(R.string.Zona_X, numZona);
        // The title uses the configured zone name, falling back to the formatted zone label when
        // there is no configuration entry or it has no name.
        String jaccessoNome = zonaNome;
        ZonaData zonaData = activity.install.zonas.getID(numZona);
        if (zonaData != null) jaccessoNome = zonaData.getNome();
        if (jaccessoNome == null) jaccessoNome = zonaNome;

        String icone = null;
        ZonaStatus zonaStatus = null;
        if (activity.install.zonasStatus != null) zonaStatus = activity.install.zonasStatus.get(numZona);
        if (zonaStatus != null) {
            // Triggered takes priority over open, so a zone that is both shows only the triggered
            // state in the title.
            jaccessoNome += " - " + activity.getString(zonaStatus.disparada ? R.string.Disparado :
                    (zonaStatus.aberta ? R.string.Aberto : R.string.Fechado));
            // Detail flags are appended to the zone label in a fixed order, separated by commas. A
            // zone that is open, inhibited and low on battery gets the open, inhibited and
            // low-battery texts in that order, and the open text is skipped when the zone is
            // triggered.
            String ajuda2 = null;
            if (zonaStatus.aberta && !zonaStatus.disparada) ajuda2 = activity.getString(R.string.Aberta);
            if (zonaStatus.inibida) {
                if (ajuda2 != null) ajuda2 += ", " + activity.getString(R.string.Inibida);
                else ajuda2 = activity.getString(R.string.Inibida);
            }
            if (zonaStatus.estaTemporizando) {
                if (ajuda2 != null) ajuda2 += ", " + activity.getString(R.string.Temporizando);
                else ajuda2 = activity.getString(R.string.Temporizando);
            }
            if (zonaStatus.falhaTamperFiacao) {
                if (ajuda2 != null) ajuda2 += ", " + activity.getString(R.string.Falha_de_tamper_ou_fiacao);
                else ajuda2 = activity.getString(R.string.Falha_de_tamper_ou_fiacao);
            }
            if (zonaStatus.bateriaBaixa) {
                if (ajuda2 != null) ajuda2 += ", " + activity.getString(R.string.Bateria_fraca);
                else ajuda2 = activity.getString(R.string.Bateria_fraca);
            }
            if (ajuda2 != null) zonaNome += ": " + ajuda2;

            // disparada: vermelho, inibida: azul, aberta: verde, demais: cor padrao
            if (zonaStatus.disparada) nomeColor = Color.argb(0xFF, 0xD8, 0x00, 0x00);
            else if (zonaStatus.inibida) nomeColor = Color.argb(0xFF, 0x47, 0x80, 0xB3);
            else if (zonaStatus.aberta) nomeColor = Color.argb(0xFF, 0x00, 0x99, 0x00);
            else nomeColor = null;
        } else {
            nomeColor = null;
        }

        // solicita o status da zona caso ainda nao o tenha recebido
        solicitarStatus(activity, zonaStatus!=null);

        // Compared before overwriting, so the result reflects whether the visible texts actually
        // changed.
        boolean modificado = !nome.equals(jaccessoNome) || !zonaNome.equals(ajuda1);
        nome = jaccessoNome;
        ajuda1 = zonaNome;
        if (super.refreshIcone((zonaData != null) ? zonaData.getIcone() : icone, activity.install))
            modificado = true;

        return modificado;
    }


    /**
     * temStatus tells whether this zone's status is already in the map. A request is possible only
     * when the connection type is neither absent nor unconfigured.
     */
    private void solicitarStatus(BaseInstallActivity activity, boolean temStatus) {
        if (activity.commandControl == null) return;

        TipoConexaoIP conexaoIP = activity.install.getTipoConexao(activity.reachability, activity.log);
        boolean temConexao = conexaoIP != TipoConexaoIP.SEM_CONEXAO &&
                conexaoIP != TipoConexaoIP.FALTA_CONFIGURAR ;

        boolean commandControl = activity.commandControl.estaProcessando();
        boolean temTodasZonas = (activity.install.zonasStatus != null);

        // se a solicitacao retornou: temos somente que desmarcar
        if (temStatus || !temConexao || (!temTodasZonas && !commandControl)) {
            jaSolicitouExecucao = false;
        }

        // se nao temos o status, isto  é, nao recebemos a resposta,
        // temos conexao, e nao ha solicitacao ANTERIOR no mesmo commandControl... solicitar
        if (!temStatus && temConexao && !jaSolicitouExecucao) {
            activity.commandControl.obterStatusZonas(numZona, numZona);
            jaSolicitouExecucao = true;
        }
    }


    /**
     * Checked on every call against the current installation, so losing the app-configuration
     * permission disables editing and hiding at once.
     */
    @Override
    public boolean canEdit() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        return ((activity != null) &&
                (activity.install != null) &&
                activity.install.getPermissao(TipoPermissao.CONFIG_APP));
    }

    @Override
    public void onEdit() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if ((activity != null) && activity.install.getPermissao(TipoPermissao.CONFIG_APP)) {
            activity.log.write("Bloco de Zona-%d clicado para editar, abrindo tela de Editar Zona", numZona);
            Intent intent = new Intent(activity.getApplicationContext(), ConfigZonaActivity.class);
            intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
            intent.putExtra("ConfigZonaActivity.Zona", numZona);
            activity.startActivity(intent);
        }
    }

    @Override
    public boolean canDelete() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        return ((activity != null) &&
                (activity.install != null) &&
                activity.install.getPermissao(TipoPermissao.CONFIG_APP));
    }
}
