/*
 * Lets the user pick zones to inhibit, keeps the arm button on this screen, and returns the chosen
 * list to ParticoesActivity. The list is restored in order from saved state, then the intent, then
 * the install's stored list. Arming runs in two command rounds: verificarSenha checks the typed
 * password and sets myCurrentTask. The success or error callback then decides whether to save the
 * password and user position. Finally, executarOqTinhaEmMente sends the arm command with
 * zonasInibir. myCurrentTask links these asynchronous callbacks and is reset to IDLE after each
 * one.
 */
package torlelor.viawebmobile.gui.zonas;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.ArrayList;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.UsuarioData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.particoes.ArmarButton;
import torlelor.viawebmobile.gui.particoes.ParticoesActivity;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.SocialData;
import torlelor.viawebmobile.viaweb.ZonaStatus;

public class InibirActivity extends BaseZonasActivity implements ArmarButton.IArmavel, AlertaDialog.AlertaCallback {

    private ArmarButton armarButton;
    private FiltroButton filtroButton;
    /**
     * Holds null when there was no intent; getParticoesSel turns that into 0, and 0 disables the
     * arm button.
     */
    private Integer particoesSel;
    /**
     * Zone indexes chosen for inhibition, with no repeats; null means nothing has been loaded or
     * chosen yet.
     */
    private ArrayList<Integer> zonasInibir;
    private String senhaDigitada;
    boolean filtrarZonasAbertas = false;
    /**
     * Set by onRestart and consumed by the next onResume, so password windows left open are closed
     * when the user comes back to this screen.
     */
    private boolean fecharTelasSenha;


    @Override
    public int getParticoesSel() {
        return particoesSel != null ? particoesSel : 0;
    }

    @Override
    public ArrayList<Integer> getZonasInibir() {
        return zonasInibir;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = super.getIntent();

        // These values are read before super.onCreate, so verificarAlarmeConfig only falls back to
        // the install's list when neither saved state nor the intent supplied one.
        particoesSel = intent != null ? intent.getIntExtra("InibirActivity.ParticoesSel", 0) : null;
        zonasInibir = savedInstanceState != null ? savedInstanceState.getIntegerArrayList("InibirActivity.ZonasInibir") : null;
        if (zonasInibir == null && intent != null) zonasInibir = intent.getIntegerArrayListExtra("InibirActivity.ZonasInibir");
        // A saved value keeps the filter state. Without one, the intent extra is used.
        if (savedInstanceState != null && savedInstanceState.containsKey("InibirActivity.FiltrarZonasAbertas")) filtrarZonasAbertas = savedInstanceState.getBoolean("InibirActivity.FiltrarZonasAbertas");
        else if (intent != null) filtrarZonasAbertas = intent.getBooleanExtra("InibirActivity.FiltrarZonasAbertas", false);

        armarButton = new ArmarButton(this);
        filtroButton = new FiltroButton(this);
        // Starts false so the first onResume after creation does not close password screens.
        fecharTelasSenha = false;

        super.onCreate(savedInstanceState);
        // The base class may cancel the screen during its own onCreate; nothing below should run
        // then.
        if (cancelarActivity) return;

        refreshTitulo();

        // The orientation-change flag tells the arm button whether a password window it had open
        // should be shown again.
        boolean checkTelaSenha = memoryStorage.isOrientationChanged(getApplicationContext());
        armarButton.loadIdRes(checkTelaSenha);
        armarButton.refreshTitulo();
        if (getParticoesSel() == 0) {
            armarButton.setEnabled(false);
        }
        filtroButton.loadIdRes();
        senhaDigitada = null;
        myCurrentTask = Executando.IDLE;

        log.write("Tela de InibirZonas %s carregada!", userInstall);

    }

    private void refreshTitulo() {

        // The title counts the selected zones, for example 3 zones uses Inibir_zonas_X with 3; an
        // empty or null list shows the plain title.
        int zonas = zonasInibir != null ? zonasInibir.size() : 0;

        if (zonas > 0) {

            String text = getString(R.string.Inibir_zonas_X, zonas);
            super.setTitle(text);

        } else {

            super.setTitle(R.string.Inibir_zonas);

        }

    }

    @Override
    protected boolean verificarAlarmeConfig(Config config) {

        boolean ok = super.verificarAlarmeConfig(config);

        if (ok && config != null) {

            // With no arm password stored yet, the base access check runs as well.
            String senha = install.diversos != null ? install.diversos.getSenhaArme() : null;
            if (senha == null) super.verificarAcessosAlarme(install, config);

            // Only fills the list when saved state and the intent left it null, so the user's
            // current choices are never overwritten.
            if (zonasInibir == null) {
                zonasInibir = super.install.getZonasInibir();
                if (zonasInibir != null) refreshTitulo();
            }

        }

        return ok;

    }

    @Override
    protected void onRestart() {

        fecharTelasSenha = true;
        super.onRestart();

    }

    @Override
    protected void onResume() {

        super.onResume();

        if (fecharTelasSenha) {
            log.write("Retornando para a tela de Inibir, nao deixe as janelas de senha abertas!");
            armarButton.fecharTelaSenha();
            fecharTelasSenha = false;
        }

    }

    @Override
    void refreshZonaBloco(int index) {

        ZonaStatus status = install.zonasStatus != null ? install.zonasStatus.get(index) : null;

        // With the open-zone filter on, a zone is listed only if it is open or fired, or its
        // status is unknown. For example, a closed, non-fired zone with a known status has its
        // block removed.
        boolean adicionar = !filtrarZonasAbertas || status == null || status.aberta || status.disparada;

        InibirBloco bloco = (InibirBloco) blocosAdapter.procurarBloco(InibirBloco.getID(index));
        if (bloco != null) {
            if (!adicionar) {
                blocosAdapter.removerBloco(bloco);
            } else {
                blocosAdapter.refreshBloco(bloco);
            }
        } else if (adicionar) {
            bloco = new InibirBloco(this, index);
            blocosAdapter.adicionarBloco(bloco);
        }

    }

    public boolean isInibida(int index) {
        return zonasInibir != null && zonasInibir.contains(index);
    }

    public void inibirZona(int index, boolean checked) {

        if (zonasInibir == null) zonasInibir = new ArrayList<Integer>();

        // Adding is skipped when the index is already present, which keeps the list free of
        // duplicates.
        if (checked && !zonasInibir.contains(index))
            zonasInibir.add(index);
        else if (!checked)
            zonasInibir.remove((Integer)index);

        refreshTitulo();

    }

    @Override
    public void verificarSenha(String senha, boolean armar) {

        try {

            // With no command control, nothing is sent and no state is changed.
            if (commandControl != null) {

                commandControl.verificarSenha(senha);
                setExtraRefresh(true);
                // The password and intended action are stored before execution starts, because the
                // success and error callbacks read them.
                senhaDigitada = senha;
                myCurrentTask = armar ? Executando.VERIF_ARMAR : Executando.VERIF_DESARMAR;
                commandControl.iniciarExecucao(this, this);

            }

        } catch (AppException e) {

            log.write("ERRO: senha com caracteres invalidos!");
            String texto = e.getLocalizedMessage(this);
            new AlertaDialog().setTitulo(R.string.Erro_interno).setMensagem(texto)
                    .show(getSupportFragmentManager(), "BaseSocialActivity.verificarSenha");

        }

    }

    /**
     * Scans every social entry by key and returns the first one whose user position equals
     * posicao, or null if none matches.
     */
    public SocialData findInSociais(int posicao) {

        if (gerenciarAcessos != null && gerenciarAcessos.sociais != null)
            for (int i = 0; i < gerenciarAcessos.sociais.size(); i++) {
                int key = gerenciarAcessos.sociais.keyAt(i);
                SocialData social = gerenciarAcessos.sociais.get(key);
                if (social != null && social.posicaoUsuario != null) {
                    if (social.posicaoUsuario == posicao) return social;
                }
            }

        return null;

    }

    private void salvarSenha(String senha) {

        // obterCriarDiversos creates the settings holder if it is missing, so the password is
        // always stored.
        install.obterCriarDiversos().setSenhaArme(senha);

        Config config = memoryStorage.getConfig();
        if (config != null) {
            boolean refresh = false;
            iniciarSincronizacao(config, refresh);
        }

    }

    /**
     * Stores the user position. If that user has no name, it copies the config's user name. Only
     * when salvar is true does it sync and rebuild the blocks.
     */
    public void salvarPosicaoUsuario(Integer posicao, boolean salvar) {

        install.obterCriarDiversos().setPosicaoUsuario(posicao);

        if (posicao != null) {

            UsuarioData usuario = install.usuarios.getID(posicao);
            String nome = usuario != null ? usuario.getNome() : null;

            if (nome == null) {

                Config config = memoryStorage.getConfig();
                if (config != null && config.nomeUser != null) {
                    install.usuarios.obterCriar(posicao).setNome(config.nomeUser);
                }

            }

        }

        if (salvar) {

            Config config = memoryStorage.getConfig();
            if (config != null) {
                boolean refresh = false;
                iniciarSincronizacao(config, refresh);
                refreshBlocos(config);
            }

        }

    }

    enum Executando {IDLE, VERIF_ARMAR, VERIF_DESARMAR}

    Executando myCurrentTask;

    @Override
    public void salvarPartsArmarComInibir(boolean comandoCriado) {
        // The inhibit command changes the zones' status: ask again when it finishes.
        if (comandoCriado) install.zonasStatus = null;
    }

    @Override
    public void onCommandControlError(AppException e) {

        if (myCurrentTask != Executando.IDLE) {

            // The verification round counts as passed when the command is unsupported, or when the
            // install's last error is 1 (as a number or a character) and a password was typed.
            // Then the password is saved and arming goes ahead.
            if (e.idString != null && e.idString == R.string._string_CmdNaoSuportado ||
                    (super.install.lastError != null &&
                            (super.install.lastError == 1 || super.install.lastError == '1') &&
                            senhaDigitada != null)) {

                salvarSenha(senhaDigitada);

                executarOqTinhaEmMente();

            } else {
                super.onCommandControlError(e);
            }

        } else {

            super.onCommandControlError(e);

        }

        // The task is reset after the callback, so a later error from the arm command itself goes
        // straight to the base handler.
        myCurrentTask = Executando.IDLE;

    }

    @Override
    public void onCommandControlAguarde(String tipo, String texto, int posicao) {
        // The position is appended only above 1: "texto" with posicao 3 becomes "texto 3", while 0
        // or 1 leave the text alone.
        String aguarde = posicao > 1 ? texto + " " + posicao : texto;
        armarButton.setAguarde(aguarde);
        super.onCommandControlAguarde(tipo, texto, posicao);
    }

    @Override
    public void onCommandControlSuccess() {

        if (myCurrentTask != Executando.IDLE) {

            // A verified position of 0 means the panel matched no user, so the password is
            // rejected and arming does not run.
            if (super.install.ultimaSenhaVerificada == 0) {

                AlertaDialog dialogFragment = new AlertaDialog().setTitulo(R.string.Aviso)
                        .setMensagem(R.string.Senha_de_arme_desarme_invalida);
                dialogFragment.show(getSupportFragmentManager(), "InibirActivity.verificarSenha");

            } else {

                if (install.diversos != null) {

                    Integer posUsuario = install.diversos.getPosicaoUsuario();
                    int posicao = posUsuario != null ? posUsuario : 0;
                    // The password is saved silently when it belongs to the stored user. It is
                    // also saved when no user is stored yet and the position is not tied to any
                    // social entry. Otherwise the user is asked, and onAlertaClick saves it on OK.
                    if (install.ultimaSenhaVerificada == posicao) {

                        salvarSenha(senhaDigitada);

                    } else if (posicao == 0 && findInSociais(install.ultimaSenhaVerificada) == null) {

                        // Senha de nenhum social: salva a posicao verificada e a senha como padrao
                        salvarPosicaoUsuario(install.ultimaSenhaVerificada, false);
                        salvarSenha(senhaDigitada);

                    } else {

                        UsuarioData usuario = install.usuarios.getID(install.ultimaSenhaVerificada);
                        String nome = usuario != null ? usuario.getNome() : null;
                        if (nome == null) nome = getString(R.string.Usuario_X, install.ultimaSenhaVerificada);

                        String texto = getString(R.string.A_senha_pertence_ao_usuario_s_salvar_mesmo_assim, nome);
                        AlertaDialog dialogFragment = new AlertaDialog().setMensagem(texto)
                                .setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar);
                        dialogFragment.setCallback(this);
                        dialogFragment.show(getSupportFragmentManager(), "BaseSocialActivity.verificarSenha");

                    }

                }

                // Runs while myCurrentTask still holds VERIF_ARMAR, which it checks. Arming goes
                // ahead even while the confirmation dialog is open.
                executarOqTinhaEmMente();

            }

            myCurrentTask = Executando.IDLE;

        }

        super.onCommandControlSuccess();

    }

    /**
     * Sends the arm command for the selected partitions with the typed password and inhibited
     * zones. It only does this after an arm verification; VERIF_DESARMAR does nothing here.
     */
    private void executarOqTinhaEmMente() {

        if (commandControl != null && myCurrentTask == Executando.VERIF_ARMAR) {

            try {

                if (senhaDigitada != null) {
                    int parts = getParticoesSel();
                    boolean armou = commandControl.armarParticoes(parts, senhaDigitada, zonasInibir);
                    salvarPartsArmarComInibir(armou);
                    commandControl.iniciarExecucao(this, this);
                }

            } catch (AppException e) {

                log.write("ERRO: senha com caracteres invalidos!");
                String texto = e.getLocalizedMessage(this);
                new AlertaDialog().setTitulo(R.string.Erro_interno).setMensagem(texto)
                        .show(getSupportFragmentManager(), "ArmarButton.commAlerta");

            }

        }

    }

    @Override
    public void onCommandControlFinish() {

        // Every command run ends by stopping the spinner and syncing without a forced refresh.
        armarButton.mostrarSpinGirando(false);

        Config config = memoryStorage.getConfig();
        if (config != null) super.iniciarSincronizacao(config, false);

        super.onCommandControlFinish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The result is set here, but the event is still handed to the base class, which
            // handles the navigation.
            returnZonasInibidas();
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onAlertaClick(boolean positive) {
        if (positive) {
            salvarSenha(senhaDigitada);
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the screen, or the caller
        // would not receive it.
        returnZonasInibidas();
        super.onBackPressed();
    }

    private void returnZonasInibidas() {

        int zonas = zonasInibir != null ? zonasInibir.size() : 0;
        log.write("Retornando para tela anterior, %d zonas selecionadas para inibir", zonas);

        Intent intent = new Intent(super.getApplicationContext(), ParticoesActivity.class);
        // Uses the same extra key that onCreate reads, so the list can be passed back in when this
        // screen is opened again.
        intent.putIntegerArrayListExtra("InibirActivity.ZonasInibir", zonasInibir);
        super.setResult(RESULT_OK, intent);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read in onCreate, so the selection and filter survive
        // recreation.
        outState.putIntegerArrayList("InibirActivity.ZonasInibir", zonasInibir);
        outState.putBoolean("InibirActivity.FiltrarZonasAbertas", filtrarZonasAbertas);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.inibir_activity;
    }

}
