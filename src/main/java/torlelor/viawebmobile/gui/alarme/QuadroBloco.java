/*
 * Shows one alarm panel as a row of up to eight partitions, each with an icon, an optional status
 * text and a label. refreshBloco reads the panel's partition bitmask, the partition names and the
 * install's partition statuses. It chooses whether names and statuses fit the screen width and
 * fills the three parallel arrays. When some selected partition has no status, it asks
 * CommandControl for statuses and keeps a spinner running. refreshAguarde updates the waiting text
 * while the spinner runs. Edit and delete require CONFIG_APP.
 */
package torlelor.viawebmobile.gui.alarme;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ParticaoData;
import torlelor.viawebmobile.config.QuadroData;
import torlelor.viawebmobile.config.TipoConexaoIP;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.BaseBloco;
import torlelor.viawebmobile.gui.bloco.QuadroViewHolder;
import torlelor.viawebmobile.gui.configparticao.SelectParticoesActivity;
import torlelor.viawebmobile.gui.particoes.ParticoesActivity;
import torlelor.viawebmobile.viaweb.CommandControl;
import torlelor.viawebmobile.viaweb.ParticaoStatus;

public class QuadroBloco extends BaseBloco {

    /**
     * Base request code; onEdit adds the panel's list index, so each panel returns with its own
     * code.
     */
    static final int EDIT_QUADRO_REQUEST_CODE = 37;

    private QuadroData            quadro;
    private CommandControl        commandControl;
    /**
     * Set once a status request has been sent, so repeated refreshes do not resend it until
     * solicitarStatus resets the flag.
     */
    private boolean               jaSolicitouExecucao;

    /**
     * Slot i belongs to partition id i+1 (bit i of the mask); unselected slots hold 0 or null.
     */
    public int[] icones;
    public String[] status;
    public String[] particoes;

    /**
     * spinGirando is true while partition statuses are awaited; aguarde is the text shown with the
     * spinner.
     */
    public boolean spinGirando;
    public String  aguarde;

    //region [ Init ]

    QuadroBloco(BaseInstallActivity activity, QuadroData quadroData, CommandControl commandControl) {
        super(activity, 30);

        this.quadro             = quadroData;
        this.commandControl     = commandControl;
        this.jaSolicitouExecucao= false;

        this.icones             = new int[8];
        this.status             = new String[8];
        this.particoes          = new String[8];

        this.spinGirando        = false;
        this.aguarde            = null;

        // Fills the arrays right away; the change flag returned here is not needed.
        refreshBloco();
    }

    @Override
    protected String getID() {
        return getID(quadro);
    }

    public static String getID(QuadroData quadroData) {
        // The panel id is part of the ID, so blocks for different panels stay distinct.
        return "QuadroBloco" + quadroData.idQuadro;
    }

    //endregion

    //region [ Atualizar dados ]

    @Override
    public boolean refreshBloco() {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get(); if (activity == null) return false;

        // The partition set is a bitmask; null or 0 becomes 255, meaning all eight, and is written
        // back to the panel.
        Integer particoesId = quadro.getParticoes();
        if (particoesId == null)
            particoesId = 0;

        if (particoesId == 0) {
            particoesId = 255;
            quadro.setParticoes(particoesId);
        }

        String str1 = activity.getString(R.string.Armado);
        String str2 = activity.getString(R.string.Desarmado);
        String str3 = activity.getString(R.string.Disparado);
        String str4 = activity.getString(R.string.Offline);

        // Width estimate: statuses use the average length of the four status strings, and names
        // use their length, counting 2 for an unnamed partition.
        int numNomes=0, numStatus=0, tamStatus=0, tamMedStatus = (str1.length() + str2.length() + str3.length() + str4.length())/4;

        for (int i = 0; i < 8; i++) {
            if (((1 << i) & particoesId) == 0)
                continue;

            numStatus++;
            ParticaoData particaoData = activity.install.particoes.getID(i + 1);
            String nome = (particaoData != null) ? particaoData.getNome() : null;
            numNomes += (nome != null) ? nome.length() : 2;
            tamStatus += tamMedStatus;
        }

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Screen width in scaled pixels, comparable to character counts.
        float mLarguraScal = displayMetrics.widthPixels / displayMetrics.scaledDensity;

        float mQuaIconesEntre;
        float mTamSelecao = 36.0f;

        // Example: 360 sp across names totalling 24 characters gives 15, which is above 12, so the
        // names are shown.
        mQuaIconesEntre = mLarguraScal / numNomes;

        boolean mostrarParticoes = (mQuaIconesEntre > 12);

        float mQuaIconesNaTela;

        // Example: four partitions with an average status length of 9 give tamStatus 36; (360 -
        // 4*36)/36 = 6, which is not above 16, so the status texts are hidden.
        mQuaIconesNaTela = (mLarguraScal - numStatus*mTamSelecao) / tamStatus;

        boolean mostrarStatusParticoes = (mQuaIconesNaTela > 16);

        activity.log.write("Desenhando quadro de %d particoes: %s status (Qs=%f), %s particoes (Qp=%f)",
                numStatus, (mostrarStatusParticoes ? "com" : "sem"), mQuaIconesNaTela, (mostrarParticoes ? "com" : "sem"), mQuaIconesEntre);

        boolean houveMudanca = false;
        int primeiraParticaoIndefinida = -1;
        int ultimaParticaoIndefinida = -1;

        for (int i = 0; i < 8; i++) {

            if ((particoesId & (1 << i)) != 0) {

                int id = i + 1;

                ParticaoData particaoData = activity.install.particoes.getID(id);
                String nomeParticao = (particaoData != null) ? particaoData.getNome() : null;

                int idIconeNovo;
                String statusNovo;

                // With no status map at all, every selected partition is treated as undefined.
                ParticaoStatus particaoStatus = null;
                if (activity.install.particoesStatus != null)
                    particaoStatus = activity.install.particoesStatus.get(id);

                if (particaoStatus != null) {

                    // A triggered partition shows as triggered even when it is armed; otherwise it
                    // shows as armed or disarmed.
                    idIconeNovo = particaoStatus.disparada ? R.drawable.ic_botao_disparado :
                            (particaoStatus.armada ? R.drawable.ic_botao_armado : R.drawable.ic_botao_desarmado);

                    statusNovo = !mostrarStatusParticoes ? null :
                            (particaoStatus.disparada ? str3 : (particaoStatus.armada ? str1 : str2));

                } else {

                    // The first and last undefined ids bound the request range, which also covers
                    // partitions in between that already have a status.
                    if (primeiraParticaoIndefinida == -1)
                        primeiraParticaoIndefinida = id;

                    ultimaParticaoIndefinida = id;
                    statusNovo = !mostrarStatusParticoes ? null : str4;

                    idIconeNovo = R.drawable.ic_botao_indeterminado;
                }

                // Falls back to "P" plus the id when names do not fit or the partition has no
                // name.
                String nomeNovo = (!mostrarParticoes || (nomeParticao == null)) ? "P" + id : nomeParticao;

                // Two null statuses count as equal; any difference in icon, status or label marks
                // a change.
                houveMudanca = houveMudanca ||
                               (this.icones[i] != idIconeNovo) ||
                               ((this.status[i] != null || statusNovo != null) && (this.status[i] == null || !this.status[i].equals(statusNovo))) ||
                               (!nomeNovo.equals(this.particoes[i]));

                this.icones[i] = idIconeNovo;
                this.status[i] = statusNovo;
                this.particoes[i] = nomeNovo;

            } else {

                houveMudanca = houveMudanca ||
                               (this.icones[i] != 0) ||
                               (this.status[i] != null) ||
                               (this.particoes[i] != null);

                this.icones[i] = 0;
                this.status[i] = null;
                this.particoes[i] = null;
            }
        }

        boolean quadroExpandiu = false;

        // Called on every refresh, even with nothing undefined, so it can reset the sent flag.
        boolean selecionouParticoesQuePrecisamDeStatus = solicitarStatus(activity, primeiraParticaoIndefinida, ultimaParticaoIndefinida);

        // With nothing pending, it returns true if the content changed or a running spinner stops
        // now. While waiting, it returns true only on the refresh that starts the spinner, which
        // also clears aguarde.
        if ((primeiraParticaoIndefinida == -1) || !selecionouParticoesQuePrecisamDeStatus) {

            quadroExpandiu = houveMudanca || spinGirando;

            spinGirando = false;
            aguarde = null;

        } else {

            quadroExpandiu = !spinGirando;
            spinGirando = true;

            if (quadroExpandiu)
                aguarde = null;
        }

        return quadroExpandiu;
    }

    private boolean solicitarStatus(BaseInstallActivity activity, int primeiraParticaoIndefinida, int ultimaParticaoIndefinida) {

        TipoConexaoIP tipoConexao = activity.install.getTipoConexao(activity.reachability, activity.log);
        // Any connection type other than SEM_CONEXAO or FALTA_CONFIGURAR counts as connected.
        boolean conectado = (tipoConexao != TipoConexaoIP.SEM_CONEXAO) && (tipoConexao != TipoConexaoIP.FALTA_CONFIGURAR);

        boolean estaProcessando = commandControl.estaProcessando();

        boolean selecionouParticoesQuePrecisamDeStatus = (primeiraParticaoIndefinida != -1);
        boolean temStatusParticao = activity.install.particoesStatus != null;

        // Resets the sent flag when nothing needs a status, when offline, or when no status exists
        // and no command is running, so a request that ended without a result can be sent again.
        if (!selecionouParticoesQuePrecisamDeStatus || !conectado || (!temStatusParticao && !estaProcessando))
            this.jaSolicitouExecucao = false;

        // If no request should go out, it reports whether a command is still processing; otherwise
        // it requests the id range and reports true.
        if (!selecionouParticoesQuePrecisamDeStatus || !conectado || this.jaSolicitouExecucao)
            return estaProcessando;

        commandControl.obterStatusParticoes(primeiraParticaoIndefinida, ultimaParticaoIndefinida);
        this.jaSolicitouExecucao = true;

        return true;
    }

    //endregion

    //region [ Atualizar View ]

    void refreshAguarde(String aguardeTxt) {

        // Text is ignored while no spinner runs, and repeated identical text causes no redraw;
        // aguardeTxt must not be null.
        if (!spinGirando)
            return;

        if (aguardeTxt.equals(this.aguarde))
            return;

        // aguarde is stored even without a holder, so the next bind shows it.
        this.aguarde = aguardeTxt;
        QuadroViewHolder holder = (weakViewHolder != null) ? ((QuadroViewHolder) weakViewHolder.get()) : null; if (holder == null) return;

        holder.aguardeSetText(this.aguarde);
    }

    //endregion

    //region [ Ação ]

    @Override
    public void onClick(View v) {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get(); if (activity == null) return;

        activity.log.write("Bloco de Quadro de Particoes clicado, abrindo tela Particoes");

        Intent intent = new Intent(activity.getApplicationContext(), ParticoesActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        // The panel id tells the partitions screen which panel to show.
        intent.putExtra("ParticoesActivity.QuadroID", quadro.idQuadro);
        activity.startActivity(intent);
    }

    //endregion

    //region [ Edição ]

    @Override
    public boolean canEdit() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        return activity != null && activity.install != null && activity.install.getPermissao(TipoPermissao.CONFIG_APP);
    }

    @Override
    public void onEdit() {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get(); if (activity == null) return;

        if (activity.install.getPermissao(TipoPermissao.CONFIG_APP)) {

            activity.log.write("Bloco de Quadro de Particoes clicado para editar, abrindo tela Selecionar Particoes");

            Intent intent = new Intent(activity.getApplicationContext(), SelectParticoesActivity.class);
            intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
            Integer particoes = quadro.getParticoes();
            // An unset partition set is sent as 255, so the selection screen starts with all eight
            // selected.
            intent.putExtra("SelectParticoesActivity.ParticoesSel", (particoes != null) ? particoes : Integer.valueOf(255));
            // Example: the panel at index 2 uses request code 39.
            activity.startActivityForResult(intent, activity.install.quadros.indexOf(quadro) + EDIT_QUADRO_REQUEST_CODE);
        }
    }

    //endregion

    //region [ Exclusão ]

    @Override
    public boolean canDelete() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        return activity != null && activity.install != null && activity.install.getPermissao(TipoPermissao.CONFIG_APP);
    }

    @Override
    public boolean onDelete() {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get(); if (activity == null) return false;

        if (activity.install.getPermissao(TipoPermissao.CONFIG_APP)) {

            activity.log.write("Bloco de Quadro de Particoes clicado para apagar, marcando para excluir");
            // Removes the panel from the install's list; true reports the removal.
            activity.install.quadros.remove(quadro);
            return true;
        }

        return false;
    }

    @Override
    protected int getViewType() {
        // The layout resource id also serves as the view type.
        return R.layout.quadro_view;
    }

    //endregion
}
