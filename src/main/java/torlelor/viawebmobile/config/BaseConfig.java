/*
 * Keeps the app's device-level settings and its map of alarm installations, saving them as a JSON
 * file in app-private storage and syncing them with a server. The constructor reads the file named
 * after the current social login id, and loadJSON rebuilds installations, screen orders and device
 * fields, then runs pre-upgrade steps chosen by the stored build number. For upload, gerarJSON or
 * gerarVerificacaoConfig build a root object through gerarJSONRaiz, which keeps it in
 * ultimoJSONRaiz. When the server answers, processarNovasConfigs or processarSalvarConfig call
 * salvarJSONRaiz to commit those kept device fields, then apply installation data and write
 * everything back to disk. One SyncPendente instance is handed to every installation and is reset
 * after a successful sync.
 */
package torlelor.viawebmobile.config;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.service.LoginSocialManager;
import torlelor.viawebmobile.util.JsonArray;
import torlelor.viawebmobile.util.JsonObject;

/**
 * Abstract, so only subclasses are created; the package-private constructor loads state from disk
 * as soon as an instance is built.
 */
public abstract class BaseConfig {
    /**
     * Can be set to a generated placeholder in gerarJSONRaiz when no token exists, and is replaced
     * by a committed "novoToken" in salvarJSONRaiz.
     */
    public String tokenFCM;             //Token FCM ja informado para a nuvem
    /**
     * Read again from the SharedPreferences file "RegistroFCM", key "registration_id", on every
     * gerarJSONRaiz call, and may be null.
     */
    private String novoTokenFCM;        //Token recuperado do SharedPreferences, que pode ainda nao ter sido enviado para a nuvem
    public String nomeDevice;
    private String modelo;
    public String linguagem;
    /**
     * Stays 0 when the saved file has no "versaoEventoDesc".
     */
    public int versaoEventoDesc = 0;
    private String versaoOS;
    private String versaoAPP;
    /**
     * Build number of the app that last wrote the file; null or 0 counts as a fresh file, so no
     * upgrade step runs. salvarJSONRaiz sets it to the current build before the next save.
     */
    private Integer versaoBuild;
    private String tokenUser;
    public String nomeUser;
    public String emailSocial;          //e-mail do login social
    public Boolean rtspTcp;

    /**
     * Reset through sincronizacaoRealizada after a confirmed sync, or when a cloud upload turns
     * out to have nothing to send.
     */
    SyncPendente syncPendente = new SyncPendente();  //compartilhado com as instalacoes

    /**
     * Keyed by each installation's "user" string; if the file repeats a user, the later entry
     * replaces the earlier one.
     */
    public Map<String, InstalacaoData> alarmes = new HashMap<>();
    /**
     * Keyed by screen name; only written to disk, never sent in cloud roots.
     */
    private Map<String, GeralOrdemData> ordens = new HashMap<>();
    public LoginSocialManager loginSocialManager = new LoginSocialManager(null);
    /**
     * Cleared by salvarJSONRaiz whether it was set or not, so each server reply commits at most
     * the latest generated root.
     */
    private JsonObject ultimoJSONRaiz;  //ultimo JSON enviado à nuvem - guardamos caso o retorno do servidor seja OK
    /**
     * Turned back to false only by salvarJSONRaiz, and set to true again by social tokens or a
     * changed FCM token.
     */
    private boolean informarTudo = true;    //quando informarTudo for true: informamos os dados do device sem verificar se mudou

    /**
     * A missing or unreadable file leaves every field at its default. A parse or load error is
     * logged together with the raw text instead of being thrown.
     */
    BaseConfig(Log log, Context context) {
        //lê o arquivo JSON salvo em disco
        String json = lerConfigJson(LoginSocialManager.idSocial, log, context);

        //agora converte este JSON em objetos fortemente tipados
        if (json == null) return;

        // If loadJSON throws partway, whatever it loaded before the exception stays in place.
        try {
            JsonObject raiz = new JsonObject(json);
            loadJSON(raiz, log, context);
        } catch (Exception e) {
            log.write("Erro convertendo configuracoes em JSON: %s - %s", AppException.toDebugString(e), json);
        }
    }

    /**
     * Rebuilds installations, general screen orders and device fields from a parsed root, then
     * runs the version upgrades that depend on the stored build number.
     */
    void loadJSON(JsonObject raiz, Log log, Context context) {
        JsonArray instalacoes = raiz.getArray("instalacoes");
        // A missing "instalacoes" array gives a count of 0, so no installations are loaded.
        int cont = instalacoes != null ? instalacoes.length() : 0;
        if (cont > 0) {
            log.write("Carregando %d alarme(s)...", cont);
            for (int i = 0; i < cont; i++) {
                JsonObject jsonAlarme = instalacoes.getObjectAt(i);
                // An entry without a "user" string is logged and skipped, because that string is
                // the map key.
                String user = jsonAlarme == null ? null : jsonAlarme.getString("user");
                if (jsonAlarme != null && user != null) {
                    // Every installation loaded from disk starts as ATIVADO and shares this
                    // object's syncPendente.
                    InstalacaoData data = new InstalacaoData(user, InstalacaoAtivo.ATIVADO, syncPendente);
                    data.loadJSON(jsonAlarme, data, log);
                    alarmes.put(user, data);
                } else {
                    log.write("Erro: alarme nao possui usuario nem numero de serie: %s", jsonAlarme != null ? jsonAlarme.toString() : "");
                }
            }
        }

        //ordens das telas gerais, no array "ordens" do json raiz
        JsonArray telas = raiz.getArray("ordens");
        cont = telas != null ? telas.length() : 0;
        if (cont > 0) {
            log.write("Carregando ordens de %d telas(s)...", cont);
            for (int i = 0; i < cont; i++) {
                JsonObject ordem = telas.getObjectAt(i);
                // Each order entry needs a "tela" name, which becomes its map key.
                String nomeTela = ordem == null ? null : ordem.getString("tela");
                if (ordem != null && nomeTela != null) {
                    GeralOrdemData tela = new GeralOrdemData(nomeTela);
                    tela.loadJSON(ordem);
                    ordens.put(nomeTela, tela);
                } else {
                    log.write("Erro: tela nao possui nome: %s", ordem != null ? ordem.toString() : "");
                }
            }
        }

        //atributos gerais da conta, como token, nome do app
        tokenFCM = raiz.getString("tokenFCM");
        nomeDevice = raiz.getString("nome");
        modelo = raiz.getString("modelo");
        linguagem = raiz.getString("linguagem");
        Integer tmpInt = raiz.getInteger("versaoEventoDesc");
        // getInteger can return null, and null becomes 0 here.
        versaoEventoDesc = tmpInt != null ? tmpInt : 0;
        versaoOS = raiz.getString("versaoOS");
        versaoAPP = raiz.getString("versaoAPP");
        versaoBuild = raiz.getInteger("versaoBuild");
        rtspTcp = raiz.getBoolean("rtspTcp");
        tokenUser = raiz.getString("tokenUser");
        nomeUser = raiz.getString("nomeUser");
        emailSocial = raiz.getString("emailSocial");

        //atualizacoes de versao que dependem de algum campo do arquivo de configuracao
        int versaoJSON = versaoBuild != null ? versaoBuild : 0;
        // The steps run in ascending order and add up; for example, from version 50 an
        // installation version first drops by 1 here and then by 100 in preUpgradePara63.
        if (versaoJSON > 0 && versaoJSON < 57) preUpgradePara57(log);
        if (versaoJSON > 0 && versaoJSON < 63) preUpgradePara63(raiz, log, context);
        if (versaoJSON > 0 && versaoJSON < 67) preUpgradePara67(log, versaoJSON < 63);
        if (versaoJSON > 0 && versaoJSON < 70) preUpgradePara70(log);
        if (versaoJSON > 0 && versaoJSON < 74) preUpgradePara74(log);
    }

    /**
     * As the log line says, lowering the stored installation version by one forces the
     * installation data to be fetched again; null versions are left alone.
     */
    private void preUpgradePara57(Log log) {
        log.write("Atualizando de versao <57, forcando obter informacoes da instalacao");
        for (InstalacaoData instalacao : alarmes.values()) {
            if (instalacao.versaoInstalacao != null) instalacao.versaoInstalacao--;
        }
    }

    private void preUpgradePara63(JsonObject raiz, Log log, Context context) {
        log.write("Atualizando de versao <63, forcando obter informacoes da instalacao");
        // Logging is switched off here; salvarJSONRaiz later sets it again from the server's
        // "ativarLog" value.
        log.setEnabled(false, context); //desabilitar log para atualizacoes
        for (InstalacaoData data : alarmes.values()) {
            if (data.getAtivo() == InstalacaoAtivo.ATIVADO) data.permitirMergeInicial = true;

            //forca nova verificacao de versao
            if (data.versaoInstalacao != null) data.versaoInstalacao -= 100;
            // These versions drop by 100 instead of 1, so they differ from whatever the server
            // holds.
            if (data.versaoDiversos != null) data.versaoDiversos -= 100;

            //marca todos os quadros como alterados
            for (int i = data.quadros.size() - 1; i >= 0; i--) data.quadros.valueAtIndex(i).setAlterado(true);
        }

        //converte o array antigo de telas em ordens sincronizaveis
        JsonArray telas = raiz.getArray("telas");
        // Converts the older "telas" array from the same root. Entries named "Inicio" or
        // "AddAlarme" become general orders; any other name is matched to an installation.
        int cont = telas != null ? telas.length() : 0;
        if (cont > 0) {
            log.write("Atualizando de versao <63, convertendo ordem de %d telas em objeto sincronizavel", cont);
            for (int i = 0; i < cont; i++) {
                JsonObject jsonTela = telas.getObjectAt(i);
                String nomeTela = jsonTela == null ? null : jsonTela.getString("nome");
                if (jsonTela == null || nomeTela == null) continue; //tela sem nome, ignora

                // General screens keep only their "ordemBlocos" map; each key is a block name and
                // its integer value is that block's position.
                if (nomeTela.equals("Inicio") || nomeTela.equals("AddAlarme")) {
                    JsonObject jsonOrdem = jsonTela.getObject("ordemBlocos");
                    if (jsonOrdem != null) {
                        for (Iterator<String> keys = jsonOrdem.keys(); keys.hasNext(); ) {
                            String bloco = keys.next();
                            Integer ordem = jsonOrdem.getInteger(bloco);
                            // Blocks whose value is not an integer are skipped.
                            if (ordem == null) continue;

                            // Creates the general order object on first use, in the same way as
                            // obterCriarGeralOrdem.
                            GeralOrdemData geralOrdem = ordens.get(nomeTela);
                            if (geralOrdem == null) {
                                geralOrdem = new GeralOrdemData(nomeTela);
                                ordens.put(nomeTela, geralOrdem);
                            }
                            geralOrdem.salvarOrdem(bloco, ordem, this);
                        }
                    }
                } else {
                    for (InstalacaoData instalacao : alarmes.values()) {
                        // Older screen names are a prefix followed by the installation's user.
                        // Example: "Armar" plus user "abc" gives "Armarabc", and cutting off "abc"
                        // leaves "Armar". HashMap iteration order decides which installation is
                        // tried first.
                        if (nomeTela.endsWith(instalacao.user)) {
                            String uniqueNomeTela = nomeTela.substring(0, nomeTela.length() - instalacao.user.length());
                            // Only the "Alarme", "Armar" and "Desarmar" prefixes carry settings;
                            // any other prefix still gets its block order converted below.
                            switch (uniqueNomeTela) {
                                case "Alarme":
                                    // Each flag is copied only when present, and
                                    // obterCriarDiversos creates the settings object on demand.
                                    Boolean bTmp = jsonTela.getBoolean("mostrarArmar");
                                    if (bTmp != null) instalacao.obterCriarDiversos().setMostrarArmar(bTmp);
                                    bTmp = jsonTela.getBoolean("mostrarDesarmar");
                                    if (bTmp != null) instalacao.obterCriarDiversos().setMostrarDesarmar(bTmp);
                                    bTmp = jsonTela.getBoolean("mostrarDiag");
                                    if (bTmp != null) instalacao.obterCriarDiversos().setMostrarDiagnostico(bTmp);
                                    bTmp = jsonTela.getBoolean("mostrarZonas");
                                    if (bTmp != null) instalacao.obterCriarDiversos().setMostrarZonas(bTmp);
                                    break;
                                case "Armar":
                                    Integer iTmp = jsonTela.getInteger("particoes");
                                    if (iTmp != null) instalacao.obterCriarDiversos().setParticoesArmar(iTmp);
                                    break;
                                case "Desarmar":
                                    iTmp = jsonTela.getInteger("particoes");
                                    if (iTmp != null) instalacao.obterCriarDiversos().setParticoesDesarmar(iTmp);
                                    break;
                            } //switch

                            // Block order for an installation screen is kept in a per-installation
                            // order object named by the prefix alone, created if needed and filled
                            // through reloadJSON.
                            if (jsonTela.getObject("ordemBlocos") != null)
                                instalacao.obterCriarInstallOrdem(uniqueNomeTela).reloadJSON(jsonTela, instalacao, log, false);

                            break; //achou instalacao correta, nao precisa continuar
                        }
                    }
                }
            }
        }
    }

    /**
     * apagarMsgs is true only when coming from a version below 63.
     */
    private void preUpgradePara67(Log log, boolean apagarMsgs) {
        log.write("Atualizando de versao <67, forcando obter informacoes diversas");
        for (InstalacaoData instalacao : alarmes.values()) {
            if (instalacao.versaoDiversos != null) instalacao.versaoDiversos--;
            if (apagarMsgs) {
                // Clearing the messages version and the next-message value makes messages be
                // treated as never fetched.
                instalacao.mensagens.versao = null;
                instalacao.proximaMensagem = null;
            }
        }
    }

    /**
     * Lowers the "diversos" version by one again, as in preUpgradePara67, for files older than 70.
     */
    private void preUpgradePara70(Log log) {
        log.write("Atualizando de versao <70, forcando obter informacoes diversas");
        for (InstalacaoData instalacao : alarmes.values()) {
            if (instalacao.versaoDiversos != null) instalacao.versaoDiversos--;
        }
    }

    /**
     * Installations that already have a siren count are marked for initial merge and as changed,
     * and every PGM list version drops by one.
     */
    private void preUpgradePara74(Log log) {
        log.write("Atualizando de versao <74, forcando obter informacoes da PGM2");
        for (InstalacaoData instalacao : alarmes.values()) {
            if (instalacao.getQtdeSirenes() != null) {
                instalacao.permitirMergeInicial = true;
                instalacao.setAlterado(true);
            }
            if (instalacao.pgms.versao != null) instalacao.pgms.versao--;
        }
    }

    //*****************************************************

    String lerConfigJson(String socialToken, Log log, Context context) {
        // The file name is "config" plus the social id plus ".json"; a null id gives
        // "config.json". Example: id "g1" gives "configg1.json". salvarConfigJson and
        // apagarConfigJson build the same name.
        String filename = "config" + (socialToken == null ? "" : socialToken) + ".json";
        String json = null;
        try {
            log.write("Abrindo arquivo %s", filename);
            // openFileInput reads from app-private storage; a missing file throws, which is caught
            // below and returns null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            String linha;
            while ((linha = reader.readLine()) != null) sb.append(linha);
            reader.close();
            // readLine drops line breaks, which is harmless for JSON because outside strings they
            // are only whitespace.
            json = sb.toString();
            log.write("Arquivo %s lido: %d bytes", filename, json.length());
        } catch (Exception e) {
            log.write("Erro lendo arquivo %s: %s", filename, AppException.toDebugString(e));
        }
        // null on any read failure, which the constructor treats as having no saved config.
        return json;
    }

    /**
     * Writes the full disk snapshot, including ordens and device fields, to the file for the
     * current social login id.
     */
    public void salvarEmDisco(Log log, Context context) {
        JsonObject raiz = gerarJSON(IJsonData.SalvarPara.DISCO, log, context);
        if (raiz == null) return;
        salvarConfigJson(LoginSocialManager.idSocial, raiz.toString().getBytes(), log, context);    // salva o arquivo com o nome especifico do login social
    }

    /**
     * MODE_PRIVATE replaces any existing file. Write errors are only logged, so callers cannot
     * tell that the save failed.
     */
    void salvarConfigJson(String socialToken, byte[] bytes, Log log, Context context) {
        String filename = "config" + (socialToken == null ? "" : socialToken) + ".json";
        try {
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(bytes);
            fos.close();
            log.write("Arquivo %s salvo em disco, %d bytes", filename, bytes.length);
        } catch (Exception e) {
            log.write("Erro ao gravar arquivo %s: %s", filename, AppException.toDebugString(e));
        }
    }

    /**
     * Uses the same naming rule as the reader and writer; the boolean result of deleteFile is
     * ignored.
     */
    public void apagarConfigJson(String socialToken, Context context) {
        String filename = "config" + (socialToken == null ? "" : socialToken) + ".json";
        context.deleteFile(filename);
    }

    /**
     * Each installation decides in its own gerarJSON whether it contributes for the given target;
     * a null result leaves it out.
     */
    JsonObject gerarJSON(IJsonData.SalvarPara para, Log log, Context context) {
        log.write("Gerando JSON de %d alarme(s) para %s...", alarmes.size(), para == IJsonData.SalvarPara.DISCO ? "disco" : para == IJsonData.SalvarPara.NUVEM ? "nuvem" : "forceNuvem");
        JsonArray instalacoes = new JsonArray();
        for (InstalacaoData instalacao : alarmes.values()) {
            JsonObject jsonAlarme = instalacao.gerarJSON(para, log);
            if (jsonAlarme != null) instalacoes.put(jsonAlarme);
        }
        // With a cloud target and nothing changed, the sync flag is reset and null tells the
        // caller not to send anything. gerarJSONRaiz is not called, so ultimoJSONRaiz is left as
        // it was.
        if (para == IJsonData.SalvarPara.NUVEM && instalacoes.length() == 0) {
            log.write("Nada foi alterado, nao precisa salvar na nuvem");
            syncPendente.sincronizacaoRealizada(); //acertar o sync pendente para nao ficar reportando isso
            return null;  //volta vazio para nao enviar na nuvem
        }

        // Disk mode starts from an empty object and writes the stored fields. Every other mode
        // builds the root through gerarJSONRaiz(false), which also stores it in ultimoJSONRaiz for
        // the reply to commit.
        JsonObject raiz = para == IJsonData.SalvarPara.DISCO ? new JsonObject() : gerarJSONRaiz(false, log, context);
        if (para == IJsonData.SalvarPara.DISCO) {
            raiz.put("tokenFCM", tokenFCM);
            raiz.put("nome",nomeDevice);
            raiz.put("modelo", modelo);
            raiz.put("linguagem", linguagem);
            raiz.put("versaoEventoDesc", versaoEventoDesc);
            raiz.put("versaoOS", versaoOS);
            raiz.put("versaoAPP", versaoAPP);
            raiz.put("versaoBuild", versaoBuild);
            raiz.put("rtspTcp", rtspTcp);
            raiz.put("tokenUser", tokenUser);
            raiz.put("nomeUser", nomeUser);
            raiz.put("emailSocial", emailSocial);

            if (ordens.size() > 0) {
                JsonArray telas = new JsonArray();
                for (GeralOrdemData ordem : ordens.values()) {
                    telas.put(ordem.gerarJSON());
                }
                raiz.put("ordens", telas);
            }
        }
        // Always present, even as an empty array, in disk mode and in the third mode.
        raiz.put("instalacoes", instalacoes);
        return raiz;
    }

    //gera o conteúdo do JSON nodo raiz, que vai ficar acima do nodo "instalacoes" e tem atributos gerais do device
    //se verificarAlteracao eh true, informa tambem o novo token FCM caso seja diferente do atual
    private JsonObject gerarJSONRaiz(boolean verificarAlteracao, Log log, Context context) {

        // recuperarNovoToken must run before the token checks below so that novoTokenFCM is
        // current.
        JsonObject raiz = gerarJSONSocial();
        recuperarNovoToken(log, context);
        // The stored token is kept when present; otherwise the token from preferences is taken,
        // and a placeholder is made only if both are missing.
        if (tokenFCM == null) {
            if (novoTokenFCM != null)
                tokenFCM = novoTokenFCM;
            else {  //sem token novo nem velho: gera um fake
                Random rnd = new Random();
                // Made of "ffffffff", the app version with its dots removed ("352"), a random
                // number from 0 to 999, "aa" and the current milliseconds. Example: random 42 at
                // 123456 ms gives "ffffffff35242aa123456". It is saved with tokenFCM, so it is
                // reused afterwards.
                tokenFCM = "ffffffff" + "3.5.2".replaceAll("\\.","") + rnd.nextInt(1000) + "aa" + System.currentTimeMillis();
                log.write("Nao tem token novo nem velho, vamos criar um fake: %s", tokenFCM);
            }
        }
        raiz.put("token", tokenFCM);  //SEMPRE TEM QUE TER TOKEN

        // Once true, it stays true across calls until salvarJSONRaiz resets it.
        informarTudo = informarTudo || LoginSocialManager.isThereSocialTokens();
        if (verificarAlteracao) {
            // Only the verification root (verificarAlteracao true) reports a changed token.
            // Setting informarTudo then makes every device field go out with it.
            if (novoTokenFCM != null && !novoTokenFCM.equals(tokenFCM)) {
                raiz.put("novoToken", novoTokenFCM);
                informarTudo = true;
            }
        }

        //monta o nome do aparelho: concatena fabricante, se nao já for parte do modelo
        String modelo2 = Build.MODEL;
        // Compared without regard to case. Example: manufacturer "Acme" with model "X1" gives
        // "Acme X1", while model "acme X1" stays as it is.
        if (!Build.MODEL.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase()))
            modelo2 = Build.MANUFACTURER + " " + Build.MODEL;

        //primeira letra maiuscula e no maximo 45 caracteres
        int tamModelo = modelo2.length();
        // Length is measured before capitalizing; names shorter than 2 characters become
        // "Android", and longer ones are cut to 45 characters.
        if (tamModelo < 2) {
            modelo2 = "Android";
        } else {
            modelo2 = Character.toUpperCase(modelo2.charAt(0)) + modelo2.substring(1);
            if (tamModelo > 45) modelo2 = modelo2.substring(0, 45);
        }

        // The name is sent only when everything is reported; a stored device name wins over the
        // derived model. The other fields are sent when changed from the last value the server
        // confirmed.
        if (informarTudo) raiz.put("nome", nomeDevice == null ? modelo2 : nomeDevice);
        if (informarTudo || !modelo2.equals(modelo)) raiz.put("modelo", modelo2);

        // On API 24 and later the first entry of the locale list is used, on older versions the
        // single locale; only the language code is kept.
        String linguagem2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getResources().getConfiguration().getLocales().get(0).getLanguage() : context.getResources().getConfiguration().locale.getLanguage();
        if (informarTudo || !linguagem2.equals(linguagem)) raiz.put("linguagem", linguagem2);

        String versaoOS2 = Build.VERSION.RELEASE;
        if (informarTudo || !versaoOS2.equals(versaoOS)) raiz.put("versaoOS", versaoOS2);

        // The app version literal is compared with the last version the server confirmed.
        if (informarTudo || !"3.5.2".equals(versaoAPP))  raiz.put("versaoAPP", "3.5.2");

        // Overwritten on every call, so the reply commits whichever root was generated last.
        ultimoJSONRaiz = raiz;  //guarda só em memoria o ultimo JSONRaiz
        return raiz;
    }

    //tokens dos logins sociais
    public JsonObject gerarJSONSocial() {
        // Adds one "token" plus name key per social login name, from LoginSocialManager's static
        // lists. Example: the name "X" gives the key "tokenX". It also adds the system name and
        // tokenUser.
        JsonObject raiz = new JsonObject();
        raiz.put("sistema", "Android");
        for (int i = 0; i < LoginSocialManager.loginSocialNames.size(); i++) {
            raiz.put("token" + LoginSocialManager.loginSocialNames.get(i), LoginSocialManager.getSocialTokenAt(i));
        }
        raiz.put("tokenUser", tokenUser);
        return raiz;
    }

    /**
     * Overwrites novoTokenFCM on every call, with null too when nothing has been stored yet.
     */
    private void recuperarNovoToken(Log log, Context context) { //recupera o token FCM guardado no SharedPreferences
        SharedPreferences sharedPrefs = context.getSharedPreferences("RegistroFCM", Context.MODE_PRIVATE);
        novoTokenFCM = sharedPrefs.getString("registration_id", null);
        if (novoTokenFCM != null) {
            log.write("Token FCM recuperado com sucesso do SharedPreferences: %s", novoTokenFCM);
        } else {
            log.write("Erro obtendo token no FCM, ou FCM nao devolveu novo token ainda.");
        }
    }

    //gera o JSON para verificar a sincronizacao das configs de todos os alarmes
    JsonObject gerarVerificacaoConfig(Log log, Context context) {
        // Unlike gerarJSON, every installation goes in, and the root is built with
        // verificarAlteracao true, so a changed FCM token can be reported.
        log.write("Gerando JSON para verificar sincronizacao de configs de %d alarme(s)...", alarmes.size());
        JsonArray instalacoes = new JsonArray();
        for (InstalacaoData instalacao : alarmes.values()) {
            JsonObject jsonAlarme = instalacao.gerarVerificacaoConfig();
            instalacoes.put(jsonAlarme);
        }
        JsonObject raiz = gerarJSONRaiz(true, log, context);
        raiz.put("instalacoes", instalacoes);
        return raiz;
    }

    //processa as configs retornadas pelo servidor e salva em disco
    boolean processarNovasConfigs(JsonObject raiz, Log log, Context context) {
        // Must run first: it commits the device fields sent earlier and returns the previous build
        // number before versaoBuild is overwritten.
        int versaoBuildAtual = salvarJSONRaiz(raiz, log, context);

        // Mark-and-sweep: installations the server returns are marked below, and unmarked ones are
        // candidates for removal.
        for (InstalacaoData instalacao : alarmes.values()) instalacao.revisado = false;

        boolean alterou = false;
        JsonArray instalacoes = raiz.getArray("instalacoes");
        if (instalacoes != null) {
            for (int i = instalacoes.length() - 1; i >= 0; i--) {
                JsonObject jsonAlarme = instalacoes.getObjectAt(i);
                String user = jsonAlarme == null ? null : jsonAlarme.getString("user");
                // Entries without a user mark nothing.
                if (user == null) continue;

                InstalacaoData instalacao = alarmes.get(user);
                if (instalacao != null) {
                    log.write("Recarregando informacoes da instalacao %s...", user);
                    // Only a true result from reloadJSON counts as a change.
                    boolean ok = instalacao.reloadJSON(jsonAlarme, log);
                    if (ok) alterou = true;
                } else {
                    log.write("Criando nova instalacao %s...", user);
                    instalacao = new InstalacaoData(user, InstalacaoAtivo.ATIVADO, syncPendente);
                    instalacao.loadJSON(jsonAlarme, instalacao, log);
                    // New installations get default settings from the context before being added
                    // to the map.
                    instalacao.configurarPadroes(context);
                    alarmes.put(user, instalacao);
                    alterou = true;
                }
                instalacao.revisado = true;
            }
        }

        //remove do app as instalacoes que não foram revisadas, ou seja, que o servidor não retornou
        for (Iterator<Map.Entry<String, InstalacaoData>> iterator = alarmes.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, InstalacaoData> item = iterator.next();
            InstalacaoData instalacaoData = item.getValue();
            // An installation the server did not return is removed only when podeExcluir agrees.
            // Its notification channels are removed first, and iterator.remove keeps the loop
            // valid while the map changes.
            if (!instalacaoData.revisado) {
                if (instalacaoData.podeExcluir(log)) {
                    log.write("Instalacao %s nao foi reportada: removendo do app", instalacaoData.user);
                    removerChannelsAndroid8(instalacaoData, log, context);
                    iterator.remove();
                    alterou = true;
                }
            }
        }

        // Runs only when the previous build was from 1 to 56, and before channels are created; its
        // result is added to alterou.
        if (versaoBuildAtual > 0 && versaoBuildAtual < 57 && upgradePara57(log, context))
            alterou = true;

        // Runs on every processing. Creating a channel with an id that already exists only updates
        // its name and description on Android, so repeating the call is allowed.
        criarChannelsAndroid8(log, context);

        // Runs after channel creation, for previous builds from 1 to 69.
        if (versaoBuildAtual > 0 && versaoBuildAtual < 70) upgradePara70(log);

        // Saving last writes the new build number set in salvarJSONRaiz, so the upgrades above run
        // only once.
        salvarEmDisco(log, context);
        return alterou;
    }

    /**
     * Needs API 26. Each active installation becomes a group whose id is its user, and one channel
     * is created for it if it has none, so each active group has at least one channel.
     */
    private void criarChannelsAndroid8(Log log, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        ArrayList<NotificationChannelGroup> groups = new ArrayList<>();
        ArrayList<NotificationChannel> channels = new ArrayList<>();
        for (InstalacaoData instalacao : alarmes.values()) {
            if (instalacao.getAtivo() != InstalacaoAtivo.ATIVADO) continue;

            //se nao tem channel, cria um
            groups.add(new NotificationChannelGroup(instalacao.user, instalacao.getNomeAlarme()));
            int qtdeChannels = instalacao.channels.size();
            if (qtdeChannels == 0) {
                instalacao.channels.criarNovo();
                qtdeChannels = 1;
            }
            for (int i = 0; i < qtdeChannels; i++)
                channels.add(instalacao.channels.valueAtIndex(i).criarChannelAndroid8(instalacao, context));
        }

        // Nothing is registered when no installation is active; groups and channels are sent in
        // two bulk calls.
        if (groups.size() > 0) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                log.write("Criando %d groups e %d channels Android8", groups.size(), channels.size());
                manager.createNotificationChannelGroups(groups);
                manager.createNotificationChannels(channels);
            } else {
                log.write("ERRO: Nao pode criar channels Android8 porque NotificationManager is null");
            }
        }
    }

    /**
     * Channels with null or empty ids are skipped. Each delete is in its own try, so one failure
     * does not stop the rest; the group id is the user, as in criarChannelsAndroid8.
     */
    private void removerChannelsAndroid8(InstalacaoData instalacaoData, Log log, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            int qtdeChannels = instalacaoData.channels.size();
            log.write("Removendo 1 group e %d channels Android8", qtdeChannels);
            for (int i = 0; i < qtdeChannels; i++) {
                String channel = instalacaoData.channels.valueAtIndex(i).getChannel();
                if (channel == null || channel.equals("")) continue;

                try {
                    manager.deleteNotificationChannel(channel);
                } catch (Exception ignored) {}
            }

            try {
                manager.deleteNotificationChannelGroup(instalacaoData.user);
            } catch (Exception ignored) {}
        } else {
            log.write("ERRO: Nao pode remover channel Android8 porque NotificationManager is null");
        }
    }

    /**
     * The channel with the lowest id is the default one; the comparison uses the absolute value of
     * idChannel.
     */
    private boolean upgradePara57(Log log, Context context) {
        log.write("Atualizando de versao <57, verificando nome dos channels e retirando o &forcetcp do final dos links");
        boolean alterou = false;
        for (InstalacaoData instalacao : alarmes.values()) {
            final int idPadrao = instalacao.channels.getMinId();    //o channel de menor id eh o padrao
            for (int i = instalacao.channels.size() - 1; i >= 0; i--) {
                ChannelData channel = instalacao.channels.valueAtIndex(i);
                String nome = channel.getNome();
                // The default channel is cleared to an empty name, and other unnamed channels get
                // the Sem_nome string resource.
                if (Math.abs(channel.idChannel) == idPadrao) {  //o channel padrao fica sem nome
                    if (nome != null && !nome.equals("")) {
                        channel.setNome("");
                        alterou = true;
                    }
                } else {
                    if (nome == null || nome.equals("")) {
                        channel.setNome(context.getString(R.string.Sem_nome));
                        alterou = true;
                    }
                }
            }

            //retira o &forcetcp do final dos links
            for (int i = instalacao.zonas.size() - 1; i >= 0; i--) {
                ZonaData zona = instalacao.zonas.valueAtIndex(i);
                String url = zona.getUrl();
                if (url != null && url.endsWith("&forcetcp")) {
                    zona.setUrl(url.substring(0, url.length()-"&forcetcp".length()));
                    alterou = true;
                }
                url = zona.getUrlHD();
                if (url != null && url.endsWith("&forcetcp")) {
                    zona.setUrlHD(url.substring(0, url.length()-"&forcetcp".length()));
                    alterou = true;
                }
            }
            for (int i = instalacao.pgms.size() - 1; i >= 0; i--) {
                PGMData pgm = instalacao.pgms.valueAtIndex(i);
                String url = pgm.getUrl();
                if (url != null && url.endsWith("&forcetcp")) {
                    pgm.setUrl(url.substring(0, url.length()-"&forcetcp".length()));
                    alterou = true;
                }
                url = pgm.getUrlHD();
                if (url != null && url.endsWith("&forcetcp")) {
                    pgm.setUrlHD(url.substring(0, url.length()-"&forcetcp".length()));
                    alterou = true;
                }
            }
        }
        return alterou;
    }

    /**
     * Needs API 26. As the log says, creating a channel and removing it right away forces every
     * channel ID of the installation to be saved.
     */
    private void upgradePara70(Log log) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        log.write("Atualizando de versao <70, criando e removendo um channel em cada alarme para forcar salvar todos os IDs");
        for (InstalacaoData instalacao : alarmes.values()) {
            instalacao.channels.remove(instalacao.channels.criarNovo());
        }
    }

    /**
     * Copies only the fields present in ultimoJSONRaiz, which are the ones gerarJSONRaiz chose to
     * send; fields that were not sent keep their values.
     */
    int salvarJSONRaiz(JsonObject raiz, Log log, Context context) {    //retorna versao build anterior. salva os dados do device que foram enviados
        //salva o json (os dados do device) que foi mudado
        if (ultimoJSONRaiz != null) {
            String novoToken = ultimoJSONRaiz.getString("novoToken");
            if (novoToken != null) tokenFCM = novoToken;

            String nome = ultimoJSONRaiz.getString("nome");
            if (nome != null) nomeDevice = nome;
            String modelo2 = ultimoJSONRaiz.getString("modelo");
            if (modelo2 != null) modelo = modelo2;
            String linguagem2 = ultimoJSONRaiz.getString("linguagem");
            if (linguagem2 != null) linguagem = linguagem2;
            String versaoOS2 = ultimoJSONRaiz.getString("versaoOS");
            if (versaoOS2 != null) versaoOS = versaoOS2;
            String versaoAPP2 = ultimoJSONRaiz.getString("versaoAPP");
            if (versaoAPP2 != null) versaoAPP = versaoAPP2;
        } else {
            log.write("Erro: servidor retornou ok, mas ultimoJSONRaiz nao foi guardado");
        }
        ultimoJSONRaiz = null;

        //dados do usuario retornados pelo servidor
        String tokenUser2 = raiz.getString("tokenUser");
        // Receiving a user token clears the social login tokens held in LoginSocialManager.
        if (tokenUser2 != null) {
            tokenUser = tokenUser2;
            LoginSocialManager.clearSocialTokens();
        }
        String nomeUser2 = raiz.getString("nomeUser");
        if (nomeUser2 != null) nomeUser = nomeUser2;
        String email = raiz.getString("emailSocial");
        if (email != null) emailSocial = email;

        informarTudo = false;  //dados do device ja foram informados

        // null or 0 turns logging off, 1 turns it on, 2 marks the log for sending, and any other
        // value changes nothing.
        Integer ativarLog = raiz.getInteger("ativarLog");
        if (ativarLog == null || ativarLog == 0)
            log.setEnabled(false, context);  //desativar log
        else if (ativarLog == 1)
            log.setEnabled(true, context);   //reativa log
        else if (ativarLog == 2)
            log.envioPendente = true;        //marca o log para envio

        //retorna a versao anterior e marca a versao atual
        int versaoJSON = versaoBuild != null ? versaoBuild : 0;
        // Example: a stored 60 returns 60 and versaoBuild becomes 111, so the next call returns
        // 111 and no upgrade runs again. A missing value returns 0.
        versaoBuild = 111;   //antes de salvar em disco, já muda a versão

        return versaoJSON;
    }

    //após verificar a versao das configs, salva as versoes retornadas pelo servidor
    boolean processarSalvarConfig(JsonObject raiz, Log log, Context context) {
        // Ignores the returned build number and never adds or removes installations; users not in
        // the map are skipped.
        JsonArray instalacoes;
        salvarJSONRaiz(raiz, log, context);

        boolean alterou = false;
        instalacoes = raiz.getArray("instalacoes");
        if (instalacoes != null) {
            for (int i = instalacoes.length() - 1; i >= 0; i--) {
                JsonObject jsonAlarme = instalacoes.getObjectAt(i);
                String user = jsonAlarme == null ? null : jsonAlarme.getString("user");
                InstalacaoData instalacao = user == null ? null : alarmes.get(user);

                if (instalacao != null) {
                    log.write("Salvando versoes de configuracao da instalacao %s...", user);
                    boolean ok = instalacao.salvarVersoesConfig(jsonAlarme, log);
                    if (ok) alterou = true;
                    // Cleared for each installation the server answered.
                    instalacao.permitirMergeInicial = false;    //agora nao precisa mais fazer o merge inicial
                }
            }
        }

        //acerta o syncpendente
        syncPendente.sincronizacaoRealizada();

        //salva tudo em disco
        salvarEmDisco(log, context);
        // True when any installation reported a change in salvarVersoesConfig.
        return alterou;
    }

    //marca para sincronizar na proxima sincronizacao
    public void marcarSincronizacaoPendente() {
        // Delegates to the SyncPendente shared with every installation.
        syncPendente.marcarSincronizacaoPendente();
    }

    public boolean precisaSincronizar() {
        return syncPendente.precisaSincronizar();
    }

    //*******************************************************************************

    public GeralOrdemData obterCriarGeralOrdem(String tela) {
        // Creates the order on first request, so it never returns null and always returns the same
        // instance for the same screen name.
        GeralOrdemData geralOrdem = ordens.get(tela);
        if (geralOrdem == null) {
            geralOrdem = new GeralOrdemData(tela);
            ordens.put(tela, geralOrdem);
        }
        return geralOrdem;
    }


}
