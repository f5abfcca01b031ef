/*
 * Lists the alarm's partitions as blocks, keeps which of them are selected as a bit mask, and
 * sends status queries, password checks and arm or disarm commands through commandControl. When
 * the base class verifies the config, verificarAlarmeConfig resolves the quadro and seeds the
 * selection and the zones to inhibit. refreshBlocos then rebuilds the rows and queues status
 * requests. A button press goes to verificarSenha, which records the password and sets
 * myCurrentTask. The success and error callbacks read myCurrentTask to decide whether to save the
 * password, then executarOqTinhaEmMente sends the pending arm or disarm and the task is reset to
 * IDLE.
 */
package torlelor.viawebmobile.gui.particoes;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.QuadroData;
import torlelor.viawebmobile.config.UsuarioData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseAcessoActivity;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.SocialData;
import torlelor.viawebmobile.viaweb.ZonaStatus;

/**
 * Arms and disarms the selected partitions of an alarm. The rows shown are the partitions of the
 * quadro (extra QuadroID) or, without a quadro, the ones pre-selected in diversos (all when none).
 */
public class ParticoesActivity extends BaseAcessoActivity
        implements ArmarButton.IArmavel, BlocosAdapter.MenuCabCallback, AlertaDialog.AlertaCallback,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * The buttons are built in onCreate and kept current by habilitarDesabilitarBotoes and
     * refresh. They read the selection and the zones to inhibit through the overridden getters
     * below.
     */
    private ArmarButton armarButton;
    private DesarmarButton desarmarButton;
    private InibirButton inibirButton;
    /**
     * Taken from R.id.swipeLayout, or from the root view when the layout has no view with that id.
     */
    private SwipeRefreshLayout swipeLayout;

    // bit n-1 = particao n
    Integer particoesSel;
    // particoes sendo armadas/desarmadas (bit 0x800 = desarmar), null = nenhuma
    Integer particoesTentandoArmar;
    /**
     * Zone numbers to inhibit when arming. They come from InibirActivity, the saved state or
     * install, and are passed to armarParticoes. Null means none.
     */
    private ArrayList<Integer> zonasInibir;
    /**
     * Null when the screen was opened without the QuadroID extra.
     */
    private Integer idQuadro;
    private QuadroData quadro;
    /**
     * Set by the first status request in refreshBlocos. After that, status is asked again only
     * once it has been dropped.
     */
    private boolean statusSolicitado;
    /**
     * Password from the last verificarSenha. After the check it is used to send the command and is
     * what salvarSenha stores.
     */
    private String senhaDigitada;
    /**
     * Set in onRestart and cleared in onResume, so the password screens close only when returning
     * from another activity.
     */
    private boolean fecharTelasSenha;


    @Override
    public int getParticoesSel() {
        // A selection not seeded yet reads as 0, which keeps both buttons disabled.
        return particoesSel != null ? particoesSel : 0;
    }

    @Override
    public ArrayList<Integer> getZonasInibir() {
        return zonasInibir;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = super.getIntent();

        // The saved state keeps the selection and the pending arm across recreation. Without it,
        // verificarAlarmeConfig fills them from the quadro or diversos.
        particoesSel = savedInstanceState != null && savedInstanceState.containsKey("ParticoesActivity.ParticoesSel") ?
                savedInstanceState.getInt("ParticoesActivity.ParticoesSel") : null;
        // Read only when the key exists, because getInt would give 0 for a missing key, and a mask
        // of 0 is not the same as null.
        particoesTentandoArmar = savedInstanceState != null && savedInstanceState.containsKey("ParticoesActivity.ParticoesTentandoArmar") ?
                savedInstanceState.getInt("ParticoesActivity.ParticoesTentandoArmar") : null;
        // Null when no state was saved, which leaves verificarAlarmeConfig to take the list from
        // install.
        zonasInibir = savedInstanceState != null ? savedInstanceState.getIntegerArrayList("ParticoesActivity.ZonasInibir") : null;
        // The 0 default is never used because hasExtra is checked first. Null means no quadro.
        idQuadro = intent != null && intent.hasExtra("ParticoesActivity.QuadroID") ? intent.getIntExtra("ParticoesActivity.QuadroID", 0) : null;
        // Resolved later from idQuadro in verificarAlarmeConfig.
        quadro = null;
        statusSolicitado = false;

        // Built before super.onCreate, which may already call refreshBlocos.
        armarButton = new ArmarButton(this);
        desarmarButton = new DesarmarButton(this);
        inibirButton = new InibirButton(this);
        fecharTelasSenha = false;

        super.onCreate(savedInstanceState);
        // Everything below is skipped when the base class cancels, so the views and buttons are
        // never loaded.
        if (cancelarActivity) return;

        super.setTitle(R.string.Particoes);

        swipeLayout = super.findViewById(R.id.swipeLayout);
        if (swipeLayout == null) swipeLayout = super.findViewById(R.id.activityRootView);
        swipeLayout.setOnRefreshListener(this);

        // edit e ocultar
        blocosAdapter.habilitarContextualActionBar(R.string.Selecionar_particoes, R.menu.cab_edit_ocultar, this);

        // The arm and disarm buttons get this orientation flag. The inhibit button instead gets
        // whether open zones remain.
        boolean checkTelaSenha = memoryStorage.isOrientationChanged(getApplicationContext());
        armarButton.loadIdRes(checkTelaSenha);
        desarmarButton.loadIdRes(checkTelaSenha);
        inibirButton.loadIdRes(temZonasAbertas());
        habilitarDesabilitarBotoes();
        // Cleared so that no password check left over from an earlier instance can go on to send a
        // command.
        senhaDigitada = null;
        myCurrentTask = Executando.IDLE;

        log.write("Tela de Particoes %s carregada!", userInstall);

        // Only on the first creation, so a rotation does not send the command again.
        if (savedInstanceState == null && intent != null) {
            if (intent.getBooleanExtra("ParticoesActivity.ModoArmar", false))
                armarButton.armarAutomatico();
            else if (intent.getBooleanExtra("ParticoesActivity.ModoDesarmar", false))
                desarmarButton.desarmarAutomatico();
        }

    }

    @Override
    protected boolean verificarAlarmeConfig(Config config) {

        // Seeding happens only when the base check passes and install exists. The result is
        // returned unchanged.
        boolean ok = super.verificarAlarmeConfig(config);

        if (ok && config != null && install != null) {

            String senha = install.diversos != null ? install.diversos.getSenhaArme() : null;
            // With no stored arm password, the base class's access check runs with this install
            // and config.
            if (senha == null) super.verificarAcessosAlarme(install, config);

            // A quadro id that install does not know leaves quadro null, so the screen behaves as
            // if it had no quadro.
            quadro = idQuadro != null ? install.quadros.getID(idQuadro) : null;

            // The user's current selection is never overwritten. A quadro selects all its
            // partitions; otherwise the diversos pre-selection, none when it is not set.
            if (particoesSel == null) {
                Integer preSel = install.diversos != null ? install.diversos.getParticoesSel() : null;
                // Example with 4 partitions: a quadro masked 0b101 selects 5, and a diversos
                // pre-selection of 0b010 selects 2. With no quadro and a pre-selection of null or
                // 0, the selection is 0, although all four rows are still listed.
                particoesSel = quadro != null || (preSel != null && preSel != 0) ? getParticoesMostradas() : 0;
            }
            // Takes install's list only when neither the saved state nor InibirActivity gave one.
            if (zonasInibir == null) zonasInibir = install.getZonasInibir();

        }

        return ok;

    }

    /**
     * Partition count of the alarm, 8 while unknown. The masks hold at most 8 partitions.
     */
    private int getQtdeParticoes() {
        Integer qtde = install.qtdeParticoes;
        // Example: qtde 4 gives 4. Null, 0, 8 or more all give 8 through the fallback.
        return qtde != null && qtde > 0 && qtde < 8 ? qtde : 8;
    }

    /**
     * Mask of the partitions listed: the quadro's or the diversos pre-selection. Null or 0 means
     * all, as in QuadroBloco.
     */
    private int getParticoesMostradas() {
        Integer mascara = quadro != null ? quadro.getParticoes() :
                (install.diversos != null ? install.diversos.getParticoesSel() : null);
        // Example: 4 partitions gives (1 << 4) - 1 = 15, which is bits 0 to 3.
        int todas = (1 << getQtdeParticoes()) - 1;
        // Example with 4 partitions: a mask of 0b110010 gives 0b0010 = 2, because bits above the
        // partition count are dropped.
        return mascara == null || mascara == 0 ? todas : mascara & todas;
    }

    @Override
    protected void refreshBlocos(Config config) {

        if (install == null) return;
        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        // The block order is stored per install under "Particoes" and keyed by the quadro, which
        // may be null.
        blocosAdapter.configurarOrdemBlocos(config, install.obterCriarInstallOrdem("Particoes", quadro));
        // Blocks are refreshed or added between this call and finalizarRevisaoBlocos. The log
        // reads its four counters as revised, new, modified and removed.
        blocosAdapter.iniciarRevisaoBlocos();

        int mostradas = getParticoesMostradas();
        // These track the lowest and highest partition shown. Example: shown mask 0b0110 gives
        // primeira 2 and ultima 3. Zero means no partition is shown.
        int primeira = 0, ultima = 0;
        for (int num = 1; num <= getQtdeParticoes(); num++) {
            // Partitions whose bit is clear get no block in this pass.
            if ((mostradas & (1 << (num - 1))) == 0) continue;

            ParticaoBloco bloco = (ParticaoBloco) blocosAdapter.procurarBloco(ParticaoBloco.getID(num));
            if (bloco != null)
                blocosAdapter.refreshBloco(bloco);
            else
                blocosAdapter.adicionarBloco(new ParticaoBloco(this, num));

            if (primeira == 0) primeira = num;
            ultima = num;
        }

        int[] contadores = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos): iniciando CommandControl",
                contadores[0], contadores[1], contadores[2], contadores[3]);

        habilitarDesabilitarBotoes();
        inibirButton.refresh(temZonasAbertas());

        // Without commandControl nothing is queued and the extra refresh flag is left as it is.
        if (commandControl == null) return;

        // Status is asked once when the screen opens and again whenever it was dropped (after a
        // command or a refresh). The empty array marks it as requested, so a failure does not
        // make every refresh ask again.
        if (!commandControl.estaProcessando()) {
            // A primeira of 0 means no rows are shown, so no partition status is asked for. The
            // range covers primeira to ultima, including any hidden partition between them.
            if (primeira != 0 && (!statusSolicitado || install.particoesStatus == null)) {
                commandControl.obterStatusParticoes(primeira, ultima);
                if (install.particoesStatus == null) install.particoesStatus = new SparseArray<>();
            }
            int qtdeZonas = install.getQtdeMinZonas();
            // When getQtdeMinZonas is 0, no zone status is asked for.
            if (qtdeZonas > 0 && (!statusSolicitado || install.zonasStatus == null)) {
                commandControl.obterStatusZonas(1, qtdeZonas);
                if (install.zonasStatus == null) install.zonasStatus = new SparseArray<>();
            }
            statusSolicitado = true;
        }

        // Whether iniciarExecucao started anything is handed to setExtraRefresh.
        super.setExtraRefresh(commandControl.iniciarExecucao(this, this));

    }

    /**
     * Open zones that are neither inhibited on the alarm nor chosen to be inhibited.
     */
    private boolean temZonasAbertas() {

        // While zone status is unknown the answer is false, so the inhibit button is refreshed as
        // if no zone were open.
        if (install == null || install.zonasStatus == null) return false;

        for (int i = 0; i < install.zonasStatus.size(); i++) {
            ZonaStatus status = install.zonasStatus.valueAt(i);
            // Example: zone 3 is open and not inhibited, but zonasInibir holds 3, so it is not
            // counted.
            if (status != null && status.aberta && !status.inibida &&
                    (zonasInibir == null || !zonasInibir.contains(status.zona)))
                return true;
        }

        return false;

    }

    void habilitarDesabilitarBotoes() {

        // Both buttons are enabled only while at least one partition bit is selected.
        boolean temSelecao = getParticoesSel() != 0;
        armarButton.refreshTitulo();
        armarButton.setEnabled(temSelecao);
        desarmarButton.setEnabled(temSelecao);

    }

    /**
     * Hides the partition: its bit is cleared in the mask of the listed partitions (the quadro's
     * or the diversos pre-selection) and in the current selection. The caller syncs.
     */
    void removerParticao(int numParticao) {

        int bit = 1 << (numParticao - 1);
        // Example: numParticao 2 gives bit 0b010. A shown mask of 0b111 becomes 0b101.
        int mascara = getParticoesMostradas() & ~bit;
        // 0 is stored as null, as the other screens do.
        Integer nova = mascara != 0 ? mascara : null;

        // The hidden mask is written where getParticoesMostradas reads it: the quadro when there
        // is one, otherwise diversos, which is created if needed.
        if (quadro != null)
            quadro.setParticoes(nova);
        else
            install.obterCriarDiversos().setParticoesSel(nova);

        // A selection that is still null stays null, and verificarAlarmeConfig seeds it later.
        if (particoesSel != null) particoesSel = particoesSel & ~bit;
        habilitarDesabilitarBotoes();

    }

    @Override
    public void salvarPartsArmarComInibir(boolean comandoCriado) {

        // The arm record is the plain selection. The disarm record adds 0x800.
        particoesTentandoArmar = getParticoesSel();
        int zonas = zonasInibir != null ? zonasInibir.size() : 0;
        log.write("Armando particoes %d, inibindo %d zonas", particoesTentandoArmar, zonas);

        // A separate inhibit command changes the zones' status: ask again when it finishes.
        if (comandoCriado) install.zonasStatus = null;

    }

    void salvarPartsDesarmar() {

        // Example: selection 0b0011 gives 0x803.
        particoesTentandoArmar = getParticoesSel() | 0x800;
        log.write("Desarmando particoes %d", getParticoesSel());
        // A disarm clears the panel's bypasses: ask for the zones' status again.
        install.zonasStatus = null;

    }

    @Override
    protected void onRestart() {

        // onResume uses this flag once to close password dialogs that were left open.
        fecharTelasSenha = true;
        super.onRestart();

    }

    @Override
    protected void onResume() {

        super.onResume();

        if (fecharTelasSenha) {
            log.write("Retornando para a tela de Particoes, nao deixe as janelas de senha abertas!");
            armarButton.fecharTelaSenha();
            desarmarButton.fecharTelaSenha();
            fecharTelasSenha = false;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result that carries data replaces the list. A cancel keeps the earlier
        // choice, and a missing extra gives null, which counts as no zones.
        if (requestCode == InibirButton.INIBIR_ZONAS_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            zonasInibir = data.getIntegerArrayListExtra("InibirActivity.ZonasInibir");
            int zonas = zonasInibir != null ? zonasInibir.size() : 0;
            log.write("Tela InibirActivity retornou %d zonas para inibir", zonas);
            inibirButton.refresh(temZonasAbertas());
        }

    }

    //____ Senha ____

    enum Executando {IDLE, VERIF_ARMAR, VERIF_DESARMAR}

    /**
     * IDLE unless a password check is pending. VERIF_ARMAR or VERIF_DESARMAR chooses the command
     * that executarOqTinhaEmMente sends after the check. The success and error callbacks reset it.
     */
    private Executando myCurrentTask = Executando.IDLE;

    @Override
    public void verificarSenha(String senha, boolean armar) {

        try {

            // Without commandControl the press does nothing and no task is recorded.
            if (commandControl != null) {

                // Called first, so if it throws, senhaDigitada and myCurrentTask keep their
                // earlier values and no execution starts.
                commandControl.verificarSenha(senha);
                setExtraRefresh(true);
                senhaDigitada = senha;
                myCurrentTask = armar ? Executando.VERIF_ARMAR : Executando.VERIF_DESARMAR;
                commandControl.iniciarExecucao(this, this);

            }

        } catch (AppException e) {

            log.write("ERRO: senha com caracteres invalidos!");
            String texto = e.getLocalizedMessage(this);
            new AlertaDialog().setTitulo(R.string.Erro_interno).setMensagem(texto)
                    .show(getSupportFragmentManager(), "ParticoesActivity.verificarSenha");

        }

    }

    private SocialData findInSociais(int posicao) {

        // Returns the first social entry whose posicaoUsuario equals posicao, or null when there
        // is no list or no match.
        if (gerenciarAcessos != null && gerenciarAcessos.sociais != null)
            for (int i = 0; i < gerenciarAcessos.sociais.size(); i++) {
                SocialData social = gerenciarAcessos.sociais.valueAt(i);
                if (social != null && social.posicaoUsuario != null && social.posicaoUsuario == posicao)
                    return social;
            }

        return null;

    }

    private void salvarSenha(String senha) {

        // The password is kept in memory even when there is no config to sync.
        install.obterCriarDiversos().setSenhaArme(senha);

        Config config = memoryStorage.getConfig();
        if (config != null) iniciarSincronizacao(config, false);

    }

    /**
     * When the user at posicao has no name, the name from config is used. Only memory is changed;
     * salvarSenha syncs.
     */
    private void salvarPosicaoUsuario(int posicao) {

        install.obterCriarDiversos().setPosicaoUsuario(posicao);

        UsuarioData usuario = install.usuarios.getID(posicao);
        if (usuario == null || usuario.getNome() == null) {
            Config config = memoryStorage.getConfig();
            if (config != null && config.nomeUser != null)
                install.usuarios.obterCriar(posicao).setNome(config.nomeUser);
        }

    }

    @Override
    public void onCommandControlError(AppException e) {

        // Errors that come with no pending check go straight to the base handling.
        if (myCurrentTask != Executando.IDLE) {

            // An alarm that does not support the check (or answers error 1) keeps the typed
            // password and the pending command goes on.
            if (e.idString != null && e.idString == R.string._string_CmdNaoSuportado ||
                    (install.lastError != null &&
                            (install.lastError == 1 || install.lastError == '1') &&
                            senhaDigitada != null)) {

                // Example: a lastError of 49 is the character '1', which counts the same as 1.
                salvarSenha(senhaDigitada);
                executarOqTinhaEmMente();

            } else {
                super.onCommandControlError(e);
            }

        } else {

            super.onCommandControlError(e);

        }

        // Reset after every error, so a later error without a new check goes to the base class.
        myCurrentTask = Executando.IDLE;

    }

    @Override
    public void onCommandControlAguarde(String tipo, String texto, int posicao) {
        // Example: posicao 3 shows the text followed by " 3". Values of 0 or 1 show the text
        // alone.
        String aguarde = posicao > 1 ? texto + " " + posicao : texto;
        armarButton.setAguarde(aguarde);
        desarmarButton.setAguarde(aguarde);
        super.onCommandControlAguarde(tipo, texto, posicao);
    }

    @Override
    public void onCommandControlSuccess() {

        if (myCurrentTask != Executando.IDLE) {

            // A value of 0 means the password matched no user: only a warning is shown and no
            // command is sent.
            if (install.ultimaSenhaVerificada == 0) {

                new AlertaDialog().setTitulo(R.string.Aviso).setMensagem(R.string.Senha_de_arme_desarme_invalida)
                        .show(getSupportFragmentManager(), "ParticoesActivity.verificarSenha");

            } else {

                Integer posUsuario = install.diversos != null ? install.diversos.getPosicaoUsuario() : null;
                // With no stored user, posicao is 0, which matches no verified user, since 0 is
                // handled above.
                int posicao = posUsuario != null ? posUsuario : 0;
                // The password of the stored user is saved. With no stored user and no social
                // entry for the matched one, that user is adopted. Otherwise ask first; OK saves
                // it through onAlertaClick.
                if (install.ultimaSenhaVerificada == posicao) {

                    salvarSenha(senhaDigitada);

                } else if (posicao == 0 && findInSociais(install.ultimaSenhaVerificada) == null) {

                    // Example: no stored user, the password matches user 5, and no social entry
                    // holds position 5, so user 5 becomes the stored user and the password is
                    // saved.
                    salvarPosicaoUsuario(install.ultimaSenhaVerificada);
                    salvarSenha(senhaDigitada);

                } else {

                    UsuarioData usuario = install.usuarios.getID(install.ultimaSenhaVerificada);
                    String nome = usuario != null ? usuario.getNome() : null;
                    // A user without a stored name is shown by number.
                    if (nome == null) nome = getString(R.string.Usuario_X, install.ultimaSenhaVerificada);

                    String texto = getString(R.string.A_senha_pertence_ao_usuario_s_salvar_mesmo_assim, nome);
                    AlertaDialog dialogFragment = new AlertaDialog().setMensagem(texto)
                            .setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar);
                    dialogFragment.setCallback(this);
                    dialogFragment.show(getSupportFragmentManager(), "ParticoesActivity.salvarSenha");

                }

                // The command goes on even while the confirmation dialog is still open.
                executarOqTinhaEmMente();

            }

            // Reset only after a check, so a success with no pending check leaves the task alone.
            myCurrentTask = Executando.IDLE;

        }

        // The base class's success handling runs in every case.
        super.onCommandControlSuccess();

    }

    /**
     * Arms or disarms the selected partitions with the verified password.
     */
    private void executarOqTinhaEmMente() {

        // Nothing is sent when commandControl is gone or no password has been typed.
        if (commandControl == null || senhaDigitada == null) return;

        try {

            if (myCurrentTask == Executando.VERIF_ARMAR) {
                // The result tells whether a separate inhibit command was queued, and it is passed
                // on so zone status is asked for again.
                boolean comandoCriado = commandControl.armarParticoes(getParticoesSel(), senhaDigitada, zonasInibir);
                // The pending state is recorded after the command is queued and before execution
                // starts.
                salvarPartsArmarComInibir(comandoCriado);
                commandControl.iniciarExecucao(this, this);
            } else if (myCurrentTask == Executando.VERIF_DESARMAR) {
                commandControl.desarmarParticoes(getParticoesSel(), senhaDigitada);
                salvarPartsDesarmar();
                commandControl.iniciarExecucao(this, this);
            }

        } catch (AppException e) {

            log.write("ERRO: senha com caracteres invalidos!");
            new AlertaDialog().setTitulo(R.string.Erro_interno).setMensagem(e.getLocalizedMessage(this))
                    .show(getSupportFragmentManager(), "ParticoesActivity.commAlerta");

        }

    }

    @Override
    public void onCommandControlFinish() {

        // Every finished run stops both spinners and syncs when a config is available.
        armarButton.mostrarSpinGirando(false);
        desarmarButton.mostrarSpinGirando(false);

        Config config = memoryStorage.getConfig();
        if (config != null) super.iniciarSincronizacao(config, false);

        super.onCommandControlFinish();

    }

    @Override
    public void onAlertaClick(boolean positive) {
        // Only the "ParticoesActivity.salvarSenha" dialog sets this activity as its callback. OK
        // stores senhaDigitada, and Cancel keeps the stored password.
        if (positive) {
            salvarSenha(senhaDigitada);
        }
    }

    //____ Menus ____

    /**
     * Drops the partition and zone status, so refreshBlocos asks for it again.
     */
    private void recarregarStatus() {
        // With no install there is nothing to drop.
        if (install != null) {
            install.particoesStatus = null;
            install.zonasStatus = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Edit opens the contextual action bar, whose items arrive in onMenuItemClick.
        if (itemId == R.id.item_edit) {
            blocosAdapter.ativarCAB(this);
            return true;

        } else if (itemId == R.id.item_refresh) {
            Config config = memoryStorage.getConfig();
            if (config != null) {
                // Status is dropped before refreshBlocos so that the refresh queues new requests.
                // The sync then runs with true, where local edits use false.
                recarregarStatus();
                refreshBlocos(config);
                super.iniciarSincronizacao(config, true);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onRefresh() {

        Config config = memoryStorage.getConfig();
        if (config == null) {
            log.write("Swipe-to-refresh, mas ERRO config retornado pelo memoryStorage is null!!");
        } else {
            log.write("Swipe-to-refresh: zera o status das particoes e reenvia os comandos");
            recarregarStatus();
            refreshBlocos(config);
            super.iniciarSincronizacao(config, true);
        }

        // The refresh spinner is turned off even when there was no config.
        swipeLayout.setRefreshing(false);

    }

    @Override
    public boolean onMenuItemClick(int menuId) {

        if (menuId == R.id.item_edit) {
            blocosAdapter.editSelected();
            return true;

        } else if (menuId == R.id.item_ocultar) {
            Config config = memoryStorage.getConfig();
            if (config == null) {
                log.write("Menu CAB clicado, mas ERRO config retornado pelo memoryStorage is null!!");
                return false;
            }

            // The count of hidden blocks decides whether to sync. The sync runs before the rows
            // are rebuilt.
            int blocosOcultos = blocosAdapter.deleteSelected();
            if (blocosOcultos > 0) {
                log.write("%d particoes selecionadas para ocultar", blocosOcultos);
                super.iniciarSincronizacao(config, false);
                refreshBlocos(config);
            } else {
                log.write("Nenhuma particao selecionada para ocultar!");
            }

            return true;
        }

        // Other menu ids are not handled here.
        return false;

    }

    @Override
    public void onWifiConnectionChanged(boolean connected) {
        super.onWifiConnectionChanged(connected);
        Config config = memoryStorage.getConfig();
        // Rebuilding the rows after a connection change may also queue status requests, if status
        // was dropped.
        if (config != null) refreshBlocos(config);
    }

    @Override
    public void onInternetConnectionChanged(boolean connected) {
        super.onInternetConnectionChanged(connected);
        Config config = memoryStorage.getConfig();
        if (config != null) refreshBlocos(config);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null fields are not written, so onCreate finds no key and restores them as null.
        if (particoesSel != null) outState.putInt("ParticoesActivity.ParticoesSel", particoesSel);
        if (particoesTentandoArmar != null) outState.putInt("ParticoesActivity.ParticoesTentandoArmar", particoesTentandoArmar);
        // A null list is stored as it is, and onCreate reads it back as null.
        outState.putIntegerArrayList("ParticoesActivity.ZonasInibir", zonasInibir);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.particoes_activity;
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_edit_refresh;
    }

}
