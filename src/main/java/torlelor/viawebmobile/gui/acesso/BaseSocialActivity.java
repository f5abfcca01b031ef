/*
 * Drives the Android screen for one social user, picked by the int extra "SocialActivity.Social",
 * and builds its list of blocks through blocosAdapter in a revision pass after each data or config
 * change. The same screen runs a password state machine held in myCurrentTask. Keyboard dialogs,
 * command results from commandControl and alert answers each move it to the next step. One flow
 * registers or erases a password on the alarm after the user is authorized. The other verifies a
 * typed password and then stores it on the phone through salvarSenha. Both flows share
 * senhaDigitada between their steps.
 */
package torlelor.viawebmobile.gui.acesso;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.config.UsuarioData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseAcessoActivity;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;
import torlelor.viawebmobile.gui.social.DispositivoBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.gui.util.NumKeyboardDialog;
import torlelor.viawebmobile.service.AcessoData;
import torlelor.viawebmobile.service.SocialData;

/**
 * Receives callbacks from three sources: contextual action bar menu clicks, answers to
 * confirmation alerts, and results from the numeric keyboard. Each callback branches on
 * myCurrentTask, so answers that arrive in an unexpected state are ignored.
 */
public class BaseSocialActivity extends BaseAcessoActivity
        implements BlocosAdapter.MenuCabCallback, AlertaDialog.AlertaCallback, NumKeyboardDialog.NumKeyboardCallback {

    /**
     * Steps of the password state machine. IDLE means no flow is running. VERIFICANDO checks a
     * password before storing it. AUTORIZANDO checks the current or master password before
     * registering a new one. DIGITANDO waits for the new password and CADASTRANDO for its
     * repetition. EXECUTANDO waits for the alarm to register or erase the password.
     */
    public enum Executando { IDLE, VERIFICANDO, AUTORIZANDO, DIGITANDO, CADASTRANDO, EXECUTANDO }

    /**
     * Identifier read from the intent extra; 0 when there is no intent or the extra is absent, and
     * 0 also selects the install-level storage in salvarSenha and salvarPosicaoUsuario.
     */
    protected int idUser;
    /**
     * Resolved in verificarAlarmeConfig from gerenciarAcessos. It stays null until then, so every
     * use here checks it first.
     */
    public SocialData social;

    /**
     * Current step of the password flow; each branch that ends a flow sets it back to IDLE.
     */
    Executando myCurrentTask;
    private NumKeyboardDialog numKeyboardDialog;
    /**
     * Last password typed in the running flow. An empty string is stored as null, so handing it to
     * salvarSenha after an erase clears the saved password.
     */
    private String senhaDigitada;

    /**
     * The edit menu, which lets the user select smartphones to delete, is offered only when the
     * loaded social has idUser 0; otherwise, including while social is still null, only refresh is
     * offered.
     */
    @Override
    protected int getMenuId() {
        return social != null && social.idUser == 0 ? R.menu.menu_edit_refresh : R.menu.menu_refresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Fields are reset before super.onCreate because the base class may call back into
        // verificarAlarmeConfig or refreshBlocos during it, which read these values.
        social = null;
        cancelarActivity = false;
        myCurrentTask = Executando.IDLE;
        senhaDigitada = null;

        // idUser must be known before super.onCreate, since resolving the social inside it looks
        // this id up.
        Intent intent = super.getIntent();
        idUser = intent != null ? intent.getIntExtra("SocialActivity.Social", 0) : 0;

        super.onCreate(savedInstanceState);
        // cancelarActivity is cleared above and can be set during super.onCreate; when it is, the
        // adapter is not configured and nothing else is set up.
        if (cancelarActivity) return;
        numKeyboardDialog = null;

        // Enables the multi-select action bar used by the edit menu; its delete item comes back
        // through onMenuItemClick.
        blocosAdapter.habilitarContextualActionBar(R.string.Selecionar_smartphones, R.menu.cab_excluir_x, this);

        log.write("Tela de Social %s/%d carregada!", userInstall, idUser);
    }

    /**
     * Looks the user up first in gerenciarAcessos.sociais by idUser, then falls back to
     * socialCurrentUser when its idUser matches. It returns true and sets the window title only
     * when one of them is found, and false when the base check fails or nothing matches.
     */
    @Override
    protected boolean verificarAlarmeConfig(Config config) {
        if (super.verificarAlarmeConfig(config)) {

            if (config != null) super.verificarAcessosAlarme(install, config);
            // Any null link in gerenciarAcessos leaves social null instead of throwing.
            social = gerenciarAcessos != null && gerenciarAcessos.sociais != null ? gerenciarAcessos.sociais.get(idUser) : null;
            if (social == null && gerenciarAcessos != null && gerenciarAcessos.socialCurrentUser != null &&
                    idUser == gerenciarAcessos.socialCurrentUser.idUser)
                social = gerenciarAcessos.socialCurrentUser;

            if (social != null) {
                super.setTitle(social.getNome(super.getBaseContext()));
                return true;
            }
            log.write("ERRO: tela carregada mas social nao existe na lista de acessos! Fechando tudo");
        }
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * The config argument is not used; the rebuild reads its state from fields.
     */
    @Override
    protected void refreshBlocos(Config config) {
        refreshBlocos();
    }

    /**
     * Rebuilds the whole block list in a fixed order inside one adapter revision: profile blocks,
     * a user settings header in section 31, then one block per logged-in device. The four counters
     * returned by finalizarRevisaoBlocos are logged as total, new, modified and removed.
     */
    private void refreshBlocos() {

        final int[] contadores;
        int tamanho;
        SparseArray<AcessoData> devices;

        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        blocosAdapter.iniciarRevisaoBlocos();
        refreshNomeBloco();
        refreshEmailBloco();
        // The invite block exists only while the social has a validadeConvite, and is removed once
        // it is gone.
        refreshConviteBloco(social != null && social.validadeConvite != null);
        super.criarHeaderBloco(R.string.Configuracoes_de_usuario, 31);
        // The permission block follows the install's PROPRIETARIOS permission and is added,
        // refreshed or removed to match.
        refreshPermissaoBloco(install.getPermissao(TipoPermissao.PROPRIETARIOS));
        refreshPosSenhaBloco();
        refreshUsuarioNomeBloco();
        refreshCadastrarSenhaBloco();
        refreshSalvarSenhaBloco();

        // The devices header goes in section 100 and the devices take 101 upward by index; with
        // three devices they get sections 101, 102 and 103.
        devices = social != null ? social.devices : null;
        tamanho = devices != null ? devices.size() : 0;
        if (tamanho > 0 && social != null)
            super.criarHeaderBloco(super.getString(R.string.Smartphones_de_X,
                    social.getNome(super.getBaseContext())), 100);
        for (int i = 0; i < tamanho; i++)
            refreshDevice(devices.valueAt(i), i + 101);

        // Must run after every block has been refreshed or added above, since it closes the
        // revision that iniciarRevisaoBlocos opened.
        contadores = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", contadores[0], contadores[1], contadores[2], contadores[3]);
        // After the rebuild the accesses are queried again with false; the refresh menu makes the
        // same call with true.
        super.consultarAcessos(false);
    }

    /**
     * Like the other single-block helpers here, finds the block by its string id, then refreshes
     * it if present or adds a new one.
     */
    private void refreshNomeBloco() {
        SocialNomeBloco nomeBloco = (SocialNomeBloco) blocosAdapter.procurarBloco("SocialNomeBloco");
        if (nomeBloco != null)
            blocosAdapter.refreshBloco(nomeBloco);
        else
            blocosAdapter.adicionarBloco(new SocialNomeBloco(this));
    }

    private void refreshEmailBloco() {
        SocialEmailBloco emailBloco = (SocialEmailBloco) blocosAdapter.procurarBloco("SocialEmailBloco");
        if (emailBloco != null)
            blocosAdapter.refreshBloco(emailBloco);
        else
            blocosAdapter.adicionarBloco(new SocialEmailBloco(this));
    }

    /**
     * Adds, refreshes or removes the invite block to match the flag; with no block and a false
     * flag it does nothing.
     */
    private void refreshConviteBloco(boolean convite) {
        SocialConviteBloco conviteBloco = (SocialConviteBloco) blocosAdapter.procurarBloco("SocialConviteBloco");
        if (conviteBloco != null) {
            if (!convite)
                blocosAdapter.removerBloco(conviteBloco);
            else
                blocosAdapter.refreshBloco(conviteBloco);
        }
        else if (convite)
            blocosAdapter.adicionarBloco(new SocialConviteBloco(this));
    }

    /**
     * Same add, refresh or remove pattern as the invite block, keyed on the permission flag.
     */
    protected void refreshPermissaoBloco(boolean permissao) {
        SocialPermissaoBloco permissaoBloco = (SocialPermissaoBloco) blocosAdapter.procurarBloco("SocialPermissaoBloco");
        if (permissaoBloco != null) {
            if (!permissao)
                blocosAdapter.removerBloco(permissaoBloco);
            else
                blocosAdapter.refreshBloco(permissaoBloco);
        }
        else if (permissao)
            blocosAdapter.adicionarBloco(new SocialPermissaoBloco(this));
    }

    private void refreshCadastrarSenhaBloco() {
        CadastrarSenhaBloco cadastrarBloco = (CadastrarSenhaBloco) blocosAdapter.procurarBloco("CadastrarSenhaBloco");
        if (cadastrarBloco != null)
            blocosAdapter.refreshBloco(cadastrarBloco);
        else
            blocosAdapter.adicionarBloco(new CadastrarSenhaBloco(this));
    }

    private void refreshSalvarSenhaBloco() {
        SalvarSenhaBloco salvarBloco = (SalvarSenhaBloco) blocosAdapter.procurarBloco("SalvarSenhaBloco");
        if (salvarBloco != null)
            blocosAdapter.refreshBloco(salvarBloco);
        else
            blocosAdapter.adicionarBloco(new SalvarSenhaBloco(this));
    }

    private void refreshPosSenhaBloco() {
        PosSenhaBloco posBloco = (PosSenhaBloco) blocosAdapter.procurarBloco("PosSenhaBloco");
        if (posBloco != null)
            blocosAdapter.refreshBloco(posBloco);
        else
            blocosAdapter.adicionarBloco(new PosSenhaBloco(this));
    }

    private void refreshUsuarioNomeBloco() {
        UsuarioNomeBloco nomeBloco = (UsuarioNomeBloco) blocosAdapter.procurarBloco("UsuarioNomeBloco");
        if (nomeBloco != null)
            blocosAdapter.refreshBloco(nomeBloco);
        else
            blocosAdapter.adicionarBloco(new UsuarioNomeBloco(this));
    }

    /**
     * Devices that are not logged in get no block at all. They are found by the id from
     * DispositivoBloco.getID, so each access keeps its existing block across rebuilds.
     */
    private void refreshDevice(AcessoData acesso, final int secao) {
        DispositivoBloco bloco;

        if (!acesso.logado)
            return;
        bloco = (DispositivoBloco) blocosAdapter.procurarBloco(DispositivoBloco.getID(acesso));
        if (bloco != null)
            blocosAdapter.refreshBloco(bloco);
        else
            blocosAdapter.adicionarBloco(new DispositivoBloco(this, secao, acesso, userInstall, idUser));
    }

    /**
     * A failed access query still rebuilds the list from whatever social is currently held.
     */
    public void onGerenciarAcessosError(AppException e) {
        super.onGerenciarAcessosError(e);
        refreshBlocos();
    }

    /**
     * The list is rebuilt only when a config is in memory and the social can still be resolved
     * from the fresh accesses.
     */
    public void onGerenciarAcessosSuccess() {
        super.onGerenciarAcessosSuccess();

        Config config = memoryStorage.getConfig();
        if (config != null && verificarAlarmeConfig(config))
            refreshBlocos();
    }

    /**
     * A config sync changes only the permission flag, so only that block is updated rather than
     * the whole list.
     */
    public void onConfigSyncFinish(boolean sucesso) {
        super.onConfigSyncFinish(sucesso);
        refreshPermissaoBloco(install.getPermissao(TipoPermissao.PROPRIETARIOS));
    }

    /**
     * Refresh starts a config sync and an access query together, but only when a config is loaded;
     * the item is consumed either way.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.item_refresh) {
            Config config = memoryStorage.getConfig();
            if (config != null) {
                super.iniciarSincronizacao(config, true);
                super.consultarAcessos(true);
            }
            return true;
        }
        else if (id == R.id.item_edit) {
            // Edit puts the adapter into selection mode; deletion happens later through
            // onMenuItemClick.
            blocosAdapter.ativarCAB(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the selected blocks from the adapter, then the matching accesses. The list is
     * rebuilt only when excluirAcessos returns true and a config is loaded. With nothing selected
     * it only logs.
     */
    @Override
    public boolean onMenuItemClick(int id) {
        if (id == R.id.item_excluir_x) {
            int deletedCount = blocosAdapter.deleteSelected();
            if (deletedCount > 0) {
                log.write("%d blocos selecionados para excluir", deletedCount);
                if (super.excluirAcessos() && memoryStorage.getConfig() != null)
                    refreshBlocos();
            }
            else
                log.write("Nenhum bloco selecionado para excluir!");
            return true;
        }
        else return false;
    }

    public Executando getCurrentTask() {
        return myCurrentTask;
    }

    /**
     * Starts the register flow only from IDLE, otherwise the call is ignored. A user position is
     * required because cadastrarSenha sends it to the alarm. The first keyboard asks for the
     * current or master password, and its answer comes back to onNumKeyboardSuccess while still
     * IDLE.
     */
    public void iniciarCadastroSenha() {
        FragmentManager fragmentManager;

        if (myCurrentTask == Executando.IDLE) {
            if (social == null || social.posicaoUsuario == null) {
                new AlertaDialog()
                        .setMensagem(getString(R.string.E_necessario_definir_a_posicao_de_usuario_para_cadastrar_senha))
                        .setBotaoOK(R.string.OK)
                        .show(getSupportFragmentManager(), "UsuarioNomeBloco.nomeAlerta");
                return;
            }

            fragmentManager = getSupportFragmentManager();
            // Any keyboard already shown under this tag is dismissed first, so the screen never
            // holds two of them.
            numKeyboardDialog = (NumKeyboardDialog) fragmentManager.findFragmentByTag("CadastrarSenhaBloco.numKeyboardDialog");
            if (numKeyboardDialog != null)
                numKeyboardDialog.dismiss();
            numKeyboardDialog = new NumKeyboardDialog();
            numKeyboardDialog.configurar(R.string.Senha_atual_ou_senha_mestre, R.string.Verificar, R.string.Cancelar,
                    4, 6, true, null, this);
            fragmentManager.beginTransaction()
                    .add(numKeyboardDialog, "CadastrarSenhaBloco.numKeyboardDialog")
                    .commit();
        }
    }

    /**
     * commandControl.verificarSenha can throw AppException before any state changes, so on invalid
     * characters myCurrentTask and senhaDigitada keep their old values and only an error alert is
     * shown. On success the given task is recorded before execution starts, so the command
     * callbacks can branch on it.
     */
    public void verificarSenha(@NonNull String senhaStr, Executando task) {
        try {
            if (commandControl != null) {
                commandControl.verificarSenha(senhaStr);
                setExtraRefresh(true);
                this.myCurrentTask = task;
                senhaDigitada = senhaStr.equals("") ? null : senhaStr;
                commandControl.iniciarExecucao(this, this);
            }
            else log.write("verificarSenha chamado com commandcontrol igual a null.");
        }
        catch (AppException e) {
            log.write("ERRO: senha com caracteres invalidos!");
            new AlertaDialog().setTitulo(R.string.Erro_interno).setMensagem(e.getLocalizedMessage(this))
                    .show(getSupportFragmentManager(), "BaseSocialActivity.verificarSenha");
        }
    }

    /**
     * Same ordering as verificarSenha. Position 0 is sent when the social has no position, and an
     * empty senhaStr asks the alarm to erase the password.
     */
    public void cadastrarSenha(@NonNull String senhaStr, Executando task) {
        int posicao;
        try {
            if (commandControl != null) {
                posicao = social != null && social.posicaoUsuario != null ? social.posicaoUsuario : 0;
                commandControl.cadastrarSenha(posicao, senhaStr);
                setExtraRefresh(true);
                this.myCurrentTask = task;
                senhaDigitada = senhaStr.equals("") ? null : senhaStr;
                commandControl.iniciarExecucao(this, this);
            }
            else log.write("cadastrarSenha chamado com commandcontrol igual a null.");
        }
        catch (AppException e) {
            log.write("ERRO: senha com caracteres invalidos!");
            new AlertaDialog().setTitulo(R.string.Erro_interno).setMensagem(e.getLocalizedMessage(this))
                    .show(getSupportFragmentManager(), "BaseSocialActivity.verificarSenha");
        }
    }

    /**
     * Passing null clears temSenhaSalva and the stored password.
     */
    public void apagarSenhaMemorizada() {
        salvarSenha(null);
    }

    /**
     * Finds which social owns a user position. The install's own stored position maps to the
     * social on this screen, and the other socials are then scanned one by one. Returns null when
     * none match, which in the verify flow means the position is free.
     */
    public SocialData findInSociais(final int posicao) {
        SocialData item;
        Integer temp;

        if (install.diversos != null) {
            temp = install.diversos.getPosicaoUsuario();
            if (temp != null && temp == posicao)
                return social;
        }
        if (gerenciarAcessos != null && gerenciarAcessos.sociais != null) {
            for (int i = 0; i < gerenciarAcessos.sociais.size(); i++) {
                item = gerenciarAcessos.sociais.get(gerenciarAcessos.sociais.keyAt(i));
                if (item != null && item.posicaoUsuario != null
                        && item.posicaoUsuario == posicao)
                    return item;
            }
        }
        return null;
    }

    /**
     * temSenhaSalva is set even when storing fails. With idUser 0 the password goes into the
     * install's diversos and a non-forced sync is started. For other users it goes through
     * gerenciarAcessos, and an extra refresh is requested only when that call reports true.
     */
    private void salvarSenha(@Nullable String senha) {
        if (social != null) {
            social.temSenhaSalva = senha != null;

            if (idUser == 0) {
                install.obterCriarDiversos().setSenhaArme(senha);
                Config config = memoryStorage.getConfig();
                if (config != null)
                    iniciarSincronizacao(config, false);
            } else if (getGerenciarAcessos().setSenhaSocial(senha, social))
                setExtraRefresh(true);
        }
    }

    /**
     * Stores a position for the social, or clears it with null. When the install has no name for
     * that position, the first non-null name in nomeSociais is copied into a created user entry.
     * With sinc false nothing is sent or synced; this is how the verify flow assigns a position.
     * The list is always rebuilt at the end.
     */
    public void salvarPosicaoUsuario(@Nullable Integer posicao, boolean sinc) {
        UsuarioData usuarioData;
        String nome = null;

        if (social != null) {
            social.posicaoUsuario = posicao;

            // A null position skips the name lookup entirely.
            if (social.posicaoUsuario != null) {
                usuarioData = install.usuarios.getID(social.posicaoUsuario);
                if (usuarioData != null)
                    nome = usuarioData.getNome();
                if (nome == null && social.nomeSociais != null) {
                    for (String s : social.nomeSociais) {
                        if (s != null) {
                            nome = s;
                            break;
                        }
                    }
                    if (nome != null)
                        install.usuarios.obterCriar(social.posicaoUsuario).setNome(nome);
                }
            }

            // Install-level user: the position is kept in diversos and synced only when sinc is
            // true.
            if (idUser == 0) {
                install.obterCriarDiversos().setPosicaoUsuario(posicao);
                if (sinc) {
                    Config config = memoryStorage.getConfig();
                    if (config != null)
                        iniciarSincronizacao(config, false);
                }
            }
            else {
                social.posicaoUsuario = posicao;
                if (sinc && getGerenciarAcessos().setPosicaoSenhaSocial(social))
                    setExtraRefresh(true);
            }
            refreshBlocos();
        }
    }

    /**
     * Only the verify flow treats some errors as success: a not-supported command, or
     * install.lastError equal to 1 or 0x31 while a password was typed. Both store the password
     * without the alarm's confirmation. The not-supported case does not check senhaDigitada. Every
     * other error goes to the base handler, and the flow always ends in IDLE.
     */
    @Override
    public void onCommandControlError(AppException e) {

        if (myCurrentTask == Executando.VERIFICANDO) {
            if (e.idString != null && e.idString == R.string._string_CmdNaoSuportado ||
                    (install.lastError != null && (install.lastError == 1 || install.lastError == 0x31) &&
                            senhaDigitada != null))
                salvarSenha(senhaDigitada);
            else
                super.onCommandControlError(e);
        }
        else
            super.onCommandControlError(e);
        myCurrentTask = Executando.IDLE;
    }

    /**
     * Runs after the base handling of a successful command, then advances whichever flow is in
     * progress using install.ultimaSenhaVerificada, where 0 means the password matched no user.
     */
    @Override
    public void onCommandControlSuccess() {
        int posicao;

        super.onCommandControlSuccess();

        if (myCurrentTask == Executando.AUTORIZANDO) {
            posicao = social != null && social.posicaoUsuario != null ? social.posicaoUsuario : 0;
            // Authorization is refused when no user matched, or when the matching user is above
            // position 2 and is not this social. For example, a match on user 5 is allowed for a
            // social at position 5 but refused at position 7. Matches on users 1 and 2 are always
            // allowed.
            if (install.ultimaSenhaVerificada == 0) {
                new AlertaDialog().setTitulo(R.string.Aviso).setMensagem(R.string.Senha_de_arme_desarme_invalida)
                        .show(getSupportFragmentManager(), "BaseSocialActivity.verificarSenha");
                myCurrentTask = BaseSocialActivity.Executando.IDLE;
            }
            else if (install.ultimaSenhaVerificada > 2 && install.ultimaSenhaVerificada != posicao) {
                new AlertaDialog().setTitulo(R.string.Aviso).setMensagem(R.string.Sem_permissao_para_alterar_a_senha)
                        .show(getSupportFragmentManager(), "BaseSocialActivity.verificarSenha");
                myCurrentTask = BaseSocialActivity.Executando.IDLE;
            }
            else {
                log.write("Autorizado troca de senha por usuário %d", install.ultimaSenhaVerificada);
                // The next keyboard offers an empty answer labeled Apagar, which leads to the
                // erase confirmation.
                myCurrentTask = Executando.DIGITANDO;
                FragmentManager fragmentManager = getSupportFragmentManager();
                numKeyboardDialog = (NumKeyboardDialog) fragmentManager.findFragmentByTag("CadastrarSenhaBloco.numKeyboardDialog");
                if (numKeyboardDialog != null)
                    numKeyboardDialog.dismiss();
                numKeyboardDialog = new NumKeyboardDialog();
                numKeyboardDialog.configurar(R.string.Digite_a_nova_senha, R.string.Proximo, R.string.Cancelar, 4, 6, true, null, this);
                numKeyboardDialog.setEmptyStrId(R.string.Apagar);
                fragmentManager.beginTransaction()
                        .add(numKeyboardDialog, "CadastrarSenhaBloco.numKeyboardDialog")
                        .commit();
            }
        }
        else if (myCurrentTask == Executando.EXECUTANDO) {
            // The register or erase finished; the typed password, or null after an erase, becomes
            // the saved one.
            myCurrentTask = Executando.IDLE;
            salvarSenha(senhaDigitada);
            refreshSalvarSenhaBloco();
        }
        else if (myCurrentTask == Executando.VERIFICANDO) {
            if (install.ultimaSenhaVerificada == 0) {
                new AlertaDialog().setTitulo(R.string.Aviso).setMensagem(R.string.Senha_de_arme_desarme_invalida)
                        .show(getSupportFragmentManager(), "BaseSocialActivity.verificarSenha");
                myCurrentTask = BaseSocialActivity.Executando.IDLE;
            }
            else {
                // A match on this social's own position is saved directly. A social without a
                // position takes the matched position when no other social owns it. Any other
                // match asks for confirmation and leaves the state at VERIFICANDO until
                // onAlertaClick.
                posicao = social != null && social.posicaoUsuario != null ? social.posicaoUsuario : 0;
                if (install.ultimaSenhaVerificada == posicao) {
                    salvarSenha(senhaDigitada);
                    myCurrentTask = Executando.IDLE;
                }
                else if (posicao == 0 && findInSociais(install.ultimaSenhaVerificada) == null) {
                        salvarPosicaoUsuario(install.ultimaSenhaVerificada, false);
                        salvarSenha(senhaDigitada);
                        myCurrentTask = Executando.IDLE;
                }
                else {
                    // The alert names the owning user, or a numbered label when the install has no
                    // name for that position.
                    UsuarioData usuarioData = install.usuarios.getID(install.ultimaSenhaVerificada);
                    String nome = usuarioData != null ? usuarioData.getNome() : null;
                    String mensagem = getString(R.string.A_senha_pertence_ao_usuario_s_salvar_mesmo_assim,
                            nome != null ? nome : getString(R.string.Usuario_X, install.ultimaSenhaVerificada));
                    new AlertaDialog().setMensagem(mensagem).setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar)
                            .setCallback(this)
                            .show(getSupportFragmentManager(), "BaseSocialActivity.verificarSenha");
                }
            }
        }
    }

    @Override
    public void onCommandControlFinish() {

        super.onCommandControlFinish();

    }

    /**
     * Handles answers to the two confirmations that set this callback. VERIFICANDO saves the
     * password despite it belonging to another user. CADASTRANDO erases the alarm password, which
     * is refused for positions 2 or lower. A cancel or refusal ends in IDLE, and the erase path
     * waits for the command result in EXECUTANDO.
     */
    @Override
    public void onAlertaClick(boolean sim) {
        if (myCurrentTask == Executando.VERIFICANDO) {
            if (sim) {
                salvarSenha(senhaDigitada);
                refreshSalvarSenhaBloco();
            }
            myCurrentTask = Executando.IDLE;
        } else if (myCurrentTask == Executando.CADASTRANDO) {
            if (sim) {
                // A social without a position counts as position 0 and so cannot erase.
                if ((social != null && social.posicaoUsuario != null ? social.posicaoUsuario : 0) <= 2) {
                    new AlertaDialog().setMensagem(R.string.Nao_e_possivel_apagar_uma_senha_mestre).setBotaoOK(R.string.OK)
                            .show(getSupportFragmentManager(), "BaseSocialActivity.verificarSenha");
                    myCurrentTask = Executando.IDLE;
                }
                else {
                    log.write("Vai apagar a senha");
                    cadastrarSenha("", Executando.EXECUTANDO);
                }
            } else
                myCurrentTask = Executando.IDLE;
        }
    }

    /**
     * Routes each keyboard answer by state. From IDLE the text is the authorizing password. In
     * DIGITANDO it is the new password. In CADASTRANDO it is the repetition, which must equal the
     * stored one before registering.
     */
    @Override
    public void onNumKeyboardSuccess(String texto, boolean emptyString) {
        FragmentManager fragmentManager;

        if (myCurrentTask == Executando.IDLE) {
            log.write("Senha digitada, verificando Senha no alarme");
            verificarSenha(texto, Executando.AUTORIZANDO);
        }
        else if (myCurrentTask == Executando.DIGITANDO) {
            myCurrentTask = Executando.CADASTRANDO;
            // Kept as null when empty so the later erase saves null through salvarSenha.
            senhaDigitada = texto.equals("") ? null : texto;

            if (texto.equals("")) {
                new AlertaDialog().setMensagem(R.string.Deseja_apagar_a_senha_no_sistema).setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar)
                        .setCallback(this)
                        .show(getSupportFragmentManager(), "BaseSocialActivity.verificarSenha");
            }
            else {
                fragmentManager = getSupportFragmentManager();
                numKeyboardDialog = (NumKeyboardDialog) fragmentManager.findFragmentByTag("CadastrarSenhaBloco.numKeyboardDialog");
                if (numKeyboardDialog != null)
                    numKeyboardDialog.dismiss();
                numKeyboardDialog = new NumKeyboardDialog();
                numKeyboardDialog.configurar(R.string.Repita_novamente_a_senha, R.string.Cadastrar, R.string.Cancelar,
                        4, 6, true, null, this);
                fragmentManager.beginTransaction()
                        .add(numKeyboardDialog, "CadastrarSenhaBloco.numKeyboardDialog")
                        .commit();
            }
        }
        else if (myCurrentTask == Executando.CADASTRANDO) {
            // A mismatch ends the flow, so the user has to start again from iniciarCadastroSenha.
            if (texto.equals(senhaDigitada)) {
                cadastrarSenha(senhaDigitada, Executando.EXECUTANDO);
            }
            else {
                new AlertaDialog().setMensagem(R.string.Erro_As_senhas_nao_conferem).setBotaoOK(R.string.OK)
                        .show(getSupportFragmentManager(), "BaseSocialActivity.verificarSenha");
                myCurrentTask = Executando.IDLE;
            }
        }
    }

    @Override
    public void onNumKeyboardCancel() {
        log.write("Cancelando tela de salvar senha");
        myCurrentTask = Executando.IDLE;
    }

    /**
     * Layout inflated by the base activity for this screen.
     */
    protected int getLayoutId() { return R.layout.social_activity; }

}
