package torlelor.viawebmobile.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.comunicacao.Reachability;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.MemoryStorage;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;
import torlelor.viawebmobile.gui.bloco.BlocosScrollListener;
import torlelor.viawebmobile.gui.bloco.SectionHeaderBloco;
import torlelor.viawebmobile.notificacao.NotificacaoService;
import torlelor.viawebmobile.service.LoginSocialManager;
import torlelor.viawebmobile.util.IAdotavel;
import torlelor.viawebmobile.util.ICancelavel;

/**
 * Activities herdam desta classe para funcionalides necessarias em qualquer tela:
 * * acessar o config (MemoryStorage)
 * * fazer o login (LoginDialog)
 * * concordar com os termos de uso (AgreementDialog)
 * * cancelar processos pendentes ao sair da tela
 * * checar a existencia de internet / wifi
 * @see Reachability
 * @see MemoryStorage
 * @see Config
 */
public abstract class BaseActivity extends AppCompatActivity implements Reachability.ReachabilityCallbacks, OnCompleteListener<String> {

    // resto do app
    public Log log;
    public MemoryStorage memoryStorage;
    public Reachability reachability;
    public BlocosAdapter blocosAdapter;
    protected RecyclerView recyclerView;
    // login
    private boolean doLogout = false;
    private LoginDialog loginDialog;
    // privacy agreement
    private AgreementDialog agreementDialog;
    // processos asyncronos de background
    private HashSet<ICancelavel> processosBackground;
    private HashSet<IAdotavel> processosAdotaveis;
    private final Object lock = new Object();
    private volatile boolean processosCancelando = false;

    abstract protected int getLayoutId(); // devolve o id do layout (R.layout.xxx) a ser usado para esta activity

    @Override
    protected void onCreate(Bundle savedInstancedState) {
        // inicia objetos
        memoryStorage = MemoryStorage.getInstance(this);
        log = memoryStorage.getLog(this);
        super.onCreate(savedInstancedState);
        // coloca o layout definido nas classes filhas
        super.setContentView(getLayoutId());
        // tratamento do Intent
        Intent intent = super.getIntent();
        if(intent != null) {
            log.write("Nova tela aberta! Params: %s", intent.toUri(0));
            if(Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uri = intent.getData();
                if(uri != null) {
                    String credentials = uri.getQueryParameter("id");
                    String loginName = uri.getQueryParameter("name");
                    if (loginName == null || loginName.equals("Apple")) {
                        // sem nome ou com nome Apple, o token recebido e' do login Apple
                        log.write("Token Apple Recebido");
                        LoginSocialManager.saveAppleToken(credentials, super.getBaseContext());
                    } else if (loginName.equals("Cloud")) {
                        LoginSocialManager.saveCloudToken(credentials, super.getBaseContext());
                    }
                }
            }
        } else {
            log.write("Nova tela aberta!");
        }
        // obtem referencia para o monitor de conexao
        reachability = Reachability.getInstance(super.getApplicationContext(), log);
        // botao para voltar sempre em cima, a nao ser que a tela tenha redefinido configureBackButton( ) para fazer nada!
        configureBackButton( );
        // remove o botao de menu permanente dos aparelhos Android mais antigos
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        }
        catch (Exception ex) {
            // Ignore
        }
        // prepara a lista de blocos definidas nas telas
        recyclerView = super.findViewById(R.id.activityRecyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        blocosAdapter = new BlocosAdapter();
        recyclerView.setAdapter(blocosAdapter);
        blocosAdapter.attachTouchHelper(recyclerView);
        recyclerView.addOnScrollListener(new BlocosScrollListener(this));
        // usa o config em memoria; sem ele, mostra o agreement, o login ou carrega o config
        Config config = memoryStorage.getConfig();
        if(config != null) {
            // o app ja esta rodando normalmente, aproveita o config ja aberto em memoria
            log.write("Usando config carregado ainda em memoria");
            onLoadedConfig(config); // prepara a tela para ser usada, sem mostrar o Login
        } else {
            // pede um token valido do Firebase
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(this);
            log.write("Ops, nao temos config: sera que precisa logar?");

            if(precisaConcordarComOsTermosDeUso()) {
                abrirJanelaAgreement(false);
            } else if(LoginDialog.usuarioPrecisaLogar(this)) {
                log.write("Sim, usuario precisa logar");
                abrirJanelaLogin(false);
            } else {
                log.write("Usuario automaticamente logado");
                // nao precisa mostrar o login: apenas carrega o config
                carregarConfig();
            }
        }
    }

    /**
     * @return true se o usuario deve ver a tela de privacy agreement antes de prosseguir
     * @see BaseActivity#abrirJanelaAgreement(boolean)
     */
    public boolean precisaConcordarComOsTermosDeUso() {
        try {
            log.write("Abrindo arquivo %s", "privacy_agreement.txt");
            BufferedReader in = new BufferedReader(new InputStreamReader(super.getBaseContext().openFileInput("privacy_agreement.txt"), StandardCharsets.UTF_8));
            String line;
            StringBuilder content = new StringBuilder();
            while((line = in.readLine()) != null) {
                content.append(line);
            }
            in.close();
            log.write("Arquivo %s lido: %d bytes", "privacy_agreement.txt", content.length());
            return !content.toString().equals("1");
        } catch(Exception e) {
            log.write("Erro lendo arquivo %s: %s", "privacy_agreement.txt", AppException.toDebugString(e));
        }
        // ocorreu alguma falha para abrir o arquivo, entao melhor pedir para o usuario concordar novamente
        return true;
    }

    /**
     * Abre a tela de agreement. Com doLogout, faz o logout antes e guarda a intencao
     * para continuar o logout depois do usuario concordar com os termos de uso.
     * @see BaseActivity#onAgreement( )
     */
    public void abrirJanelaAgreement(boolean doLogout) {
        if(doLogout) {
            // guarda a intencao para tratar o logout ao abrir a tela de login depois do agreement
            this.doLogout = true;

            // realiza o logout
            memoryStorage.unloadConfig( );
            LoginSocialManager loginSocialManager = new LoginSocialManager(null);
            loginSocialManager.logout(this);
        }

        // agreement
        // o dialogFragment e o dialog serao mantidos em memoria pela activity mesmo que o usuario troque a orientacao do aparelho
        FragmentManager fm = super.getSupportFragmentManager();
        agreementDialog = (AgreementDialog)fm.findFragmentByTag("BaseActivity.agreementDialogFragment");
        if(agreementDialog == null) {
            agreementDialog = new AgreementDialog();
            fm.beginTransaction().add(agreementDialog, "BaseActivity.agreementDialogFragment").commitAllowingStateLoss();
        }

        log.write("Tela de agreement criada");
    }

    /**
     * Abre a tela de login; com doLogOut (ou um logout pendente do agreement) tira o usuario da conta antes.
     * @see BaseActivity#onLoggedIn( )
     */
    public void abrirJanelaLogin(boolean doLogOut) {
        // login
        // o dialogFragment e o dialog serao mantidos em memoria pela activity mesmo que o usuario troque a orientacao do aparelho
        FragmentManager fm = super.getSupportFragmentManager();
        loginDialog = (LoginDialog)fm.findFragmentByTag("BaseActivity.loginDialogFragment");
        if(loginDialog == null) {
            loginDialog = new LoginDialog();
            fm.beginTransaction().add(loginDialog, "BaseActivity.loginDialogFragment").commitAllowingStateLoss();
        }
        if(doLogOut || this.doLogout) {
            this.doLogout = false; // o logout pendente e' tratado aqui
            // tira o usuario da conta e limpa a lista de blocos
            memoryStorage.unloadConfig( );
            blocosAdapter.iniciarRevisaoBlocos( );
            blocosAdapter.finalizarRevisaoBlocos( );
            loginDialog.logout( );
        }

        log.write("Tela de login criada");
    }

    /**
     * Chamado quando o login foi concluido: carrega o config
     */
    void onLoggedIn( ) {
        loginDialog = null;
        carregarConfig( );
    }

    /**
     * Chamado quando o usuario concordou com os termos de uso: grava a concordancia em arquivo
     * e abre a tela de login, fazendo o logout pendente se houver.
     * @see BaseActivity#onCreate(Bundle)
     */
    void onAgreement( ) {
        try {
            log.write("Escrevendo no arquivo %s", "privacy_agreement.txt");
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(super.getFilesDir( ), "privacy_agreement.txt")));
            writer.write("1");
            writer.close( );
            log.write("Valor escrito no arquivo %s: 1", "privacy_agreement.txt");
        } catch(Exception e) {
            log.write("Erro escrevendo no arquivo %s: %s", "privacy_agreement.txt", AppException.toDebugString(e));
        }

        // agora abre a tela de login
        abrirJanelaLogin(doLogout);
    }

    private void carregarConfig() {
        Config config = memoryStorage.loadConfig(log, super.getApplicationContext( ));
        onLoadedConfig(config);
    }

    /**
     * Chamado com o config carregado; activities filhas redefinem para preparar a tela
     */
    protected void onLoadedConfig(Config config) {
        adotarComprasService( );
    }

    /**
     * Recebe o token FCM obtido do Firebase e o salva para as notificacoes
     */
    @Override
    public void onComplete(Task<String> task) {
        if (task.isSuccessful()) {
            String token = task.getResult( );
            if (token != null) {
                log.write("Token FCM obtido do Firebase: %s", token);
                NotificacaoService.salvarToken(token, super.getBaseContext( ));
            }
        }
        else {
            Exception exception = task.getException( );
            if(exception != null) {
                log.write("ERRO obtendo token FCM: %s", exception.getMessage( ));
            }
        }
    }

    /**
     * Faz esta activity adotar o ComprasService para receber as suas callbacks
     */
    protected void adotarComprasService( ) {
        memoryStorage.getComprasService(this).adotar(null, this, null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        memoryStorage = MemoryStorage.getInstance(this);
        log = memoryStorage.getLog(this);
        adotarComprasService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // avisamos o sistema para nos avisar quando perdermos o wifi ou internet
        reachability.addCallback(super.getApplicationContext( ), this);
    }

    /**
     * Cria um bloco de cabecalho de secao, caso ainda nao exista um com este texto
     * @param idTextoBloco um R.string.xxx definido no app
     * @param idValorBloco id passado para o SectionHeaderBloco
     */
    protected void criarHeaderBloco(int idTextoBloco, int idValorBloco) {
        criarHeaderBloco(super.getString(idTextoBloco), idValorBloco);
    }

    /**
     * @see BaseActivity#criarHeaderBloco(int, int)
     */
    protected void criarHeaderBloco(String data, int idValorBloco) {
        // procura o bloco pelo texto para nao duplicar o cabecalho
        if(blocosAdapter.procurarBloco(data) == null) {
            SectionHeaderBloco header = new SectionHeaderBloco(this, idValorBloco, data);
            blocosAdapter.adicionarBloco(header);
        }
    }

    public void loadMoreData() {
        // redefinido pelas telas que carregam mais dados ao rolar a lista
    }

    /**
     * Ao sair da tela, cancela os processos pendentes; se nao for apenas uma troca de orientacao,
     * cancela tambem os processos adotaveis e, sendo a activity principal, termina o app.
     */
    @Override
    protected void onStop() {
        super.onStop();
        log.write("Tela %s desaparecendo, vamos cancelar os processos pendentes", super.getTitle());
        reachability.removeCallback(super.getApplicationContext( ), this);

        processosCancelando = true;

        synchronized (lock) {
            if(processosBackground != null) {
                for (ICancelavel processo: processosBackground) {
                    processo.cancelar();
                }
                processosBackground.clear();
            }
        }

        if(super.isChangingConfigurations()) {
            // usuario esta trocando a orientacao da tela
            log.write("Usuario girando o device, nao precisa cancelar os processos adotaveis");
            processosCancelando = false;
        } else {
            // os processos adotaveis sao cancelados definitivamente

            synchronized (lock) {
                if (processosAdotaveis != null) {
                    for (IAdotavel processo : processosAdotaveis) {
                        processo.cancelar(this);
                    }
                    processosAdotaveis.clear();
                }
            }

            processosCancelando = false;

            // apenas a activity registrada no MemoryStorage termina o app
            boolean shouldFinishTheApp = memoryStorage.getActivity() == this;
            if(shouldFinishTheApp) {
                onAppFinish();
            }
        }
    }

    /**
     * Ao fechar o app, salva o config em disco se precisar sincronizar e cancela o ComprasService
     * @see MemoryStorage#clearOrientationChanged()
     */
    protected void onAppFinish() {
        log.write("App terminando: verifica se deve salvar config em disco");
        Config config = memoryStorage.getConfig();
        if(config != null && config.precisaSincronizar()) config.salvarEmDisco(log, super.getApplicationContext());
        memoryStorage.getComprasService(this).cancelar();
        memoryStorage.clearOrientationChanged();
    }

    /**
     * Registra um processo asyncrono que deve ser cancelado logo que o usuario troque de tela.
     */
    public void registrarCancelavel(ICancelavel processo) {
        // ignora os processos quando ja esta para fechar
        if(processosCancelando) {
            return;
        }
        synchronized (lock) {
            if(processosBackground == null) {
                processosBackground = new HashSet<ICancelavel>();
            }
            processosBackground.add(processo);
        }
    }

    public void desregistrarCancelavel(ICancelavel processo) {
        // nao mexe na lista enquanto onStop a esta limpando
        if(processosCancelando) {
            return;
        }

        synchronized (lock) {
            if (processosBackground != null) {
                processosBackground.remove(processo);
            }
        }
    }

    /**
     * Registra um processo adotavel, que e' cancelado ao sair da tela, mas nao ao girar o device.
     */
    public void registrarAdotavel(IAdotavel processo) {
        // ignora os processos quando ja esta para fechar
        if(processosCancelando) {
            return;
        }
        synchronized (lock) {
            if(processosAdotaveis == null) {
                processosAdotaveis = new HashSet<IAdotavel>();
            }
            processosAdotaveis.add(processo);
        }
    }

    public void desregistrarAdotavel(IAdotavel processo) {
        // nao mexe na lista enquanto onStop a esta limpando
        if(processosCancelando) {
            return;
        }

        synchronized (lock) {
            if (processosAdotaveis != null) {
                processosAdotaveis.remove(processo);
            }
        }
    }

    @Override
    public void onWifiConnectionChanged(boolean connected) {
        String message = connected ? "Wifi mudou: ja temos conexao!" : "Wifi mudou: perdemos a conexao";
        log.write(message);
    }

    @Override
    public void onInternetConnectionChanged(boolean connected) {
        String message = connected ? "Internet mudou: ja temos conexao!" : "Internet mudou: perdemos a conexao";
        log.write(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // o botao voltar da action bar fecha a tela
        int id = item.getItemId();
        if (id == android.R.id.home) {
            super.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void configureBackButton( ) {
        ActionBar actionBar = super.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        blocosAdapter.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Recupera os blocos exibidos antes do usuario virar a tela
     */
    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        blocosAdapter.restoreInstanceState(outState, this);
    }

    protected int getMenuId( ) {
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuId = getMenuId();
        if(menuId != 0) {
            getMenuInflater( ).inflate(menuId, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }
}
