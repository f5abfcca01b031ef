/*
 * Wraps the Google Play Billing client for in-app purchases and owns one connection per instance,
 * started in the constructor and closed by cancelar(). Requests made while the connection is not
 * ready are remembered in pending fields and replayed from onBillingSetupFinished. Purchase
 * results are moved onto the main thread, each one's signature is checked against an embedded RSA
 * public key, and verified purchases are matched to or added as a license on one of the configured
 * installations. Once that license has a positive idLicenca the purchase is consumed. Outcomes
 * reach the screen through the weakly held ComprasCallbacks that adotar sets.
 */
package torlelor.viawebmobile.compras;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.os.HandlerCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.LicencaData;
import torlelor.viawebmobile.config.TipoLicenca;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.util.ICancelavel;

/**
 * Implementação de compras no app via Google Play
 *
 * Use contrutor para ligar no início da Activity e, no final do ciclo de vida,
 * chame cancelar().
 *
 * Quem usar com UI precisa chamar adotar para receber os callbacks
 */
public class ComprasService implements BillingClientStateListener, PurchasesUpdatedListener,
        SkuDetailsResponseListener, ConsumeResponseListener, ICancelavel {
    /**
     * Billing results for product lists and purchases are posted through this handler, so the
     * state fields and the UI callbacks they touch are handled on the main thread.
     */
    final Handler mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());
    private Log log;
    /**
     * Held weakly so the service does not keep a finished activity alive; get() can return null,
     * and each caller checks for that.
     */
    private WeakReference<BaseActivity> activity;
    private BillingClient billingClient;
    private WeakReference<ComprasCallbacks> callbacks;
    /**
     * isBillingDesconectado reads this state, and callers only proceed when it is 2 and a client
     * exists.
     */
    private int billingConectado; // 0 desconectado, 1 conectando, 2 conectado
    /**
     * Stays null until a successful product query; adotar queries again while it is null or empty.
     */
    public List<SkuDetails> produtos;
    /**
     * False after a billing flow launches or any purchase passes signature checking. It becomes
     * true again on cancel, error, an empty purchase list, or right after a consume request is
     * sent.
     */
    public boolean podeComprar = true;
    private boolean listarProdutos = false;
    private SkuDetails produtoComprar; // Iniciar compra aguardando o Google
    private String userInstall; // Instalacao onde procurar a compra primeiro
    /**
     * Starts true so the first successful setup also looks for purchases that were made earlier
     * but never consumed.
     */
    private boolean verificarComprasEfetuadas;
    /**
     * Kept until a license with a positive idLicenca is found, so adotar and verificarCompraSalva
     * can retry the save.
     */
    private Purchase compraSalvar; // Compra aguardando ser salva em uma instalacao
    /**
     * Cleared only by an OK consume response, so a failed consume is retried on the next
     * successful setup.
     */
    private Purchase compraConsumir; // Compra a consumir quando o Google Play conectar


    public ComprasService(BaseActivity baseActivity) {
        log = baseActivity.log;
        activity = new WeakReference<>(baseActivity);

        // Conectar ao Google
        log.write("Iniciando conexao no Google Play");
        // Marked as connecting before startConnection so calls arriving before setup finishes are
        // queued instead of starting another connection.
        billingConectado = 1;
        verificarComprasEfetuadas = true;
        billingClient = BillingClient.newBuilder(baseActivity.getBaseContext())
                .setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this); // Aguardamos o onBillingSetupFinished antes de fazer qualquer compra...
    }

    /**
     * Returns false only when a client exists and setup has succeeded. Otherwise it returns true,
     * and if nothing is already connecting it starts a new connection as a side effect, so each
     * caller just stores its request in a pending field and waits for onBillingSetupFinished.
     */
    private boolean isBillingDesconectado() {
        if (billingClient != null && billingConectado == 2) return false;

        if (billingClient != null && billingConectado != 0) log.write("Google Play ainda conectando, aguarde um momento");
        else {
            BaseActivity baseActivity = activity.get();

            // Reconectar
            if (billingClient == null) {
                // Without a live activity there is no context to build a client, so nothing is
                // started and the caller's request stays pending.
                if (baseActivity == null) {
                    log.write("Google Play ainda desconectado, mas ERRO activity is null");
                    return true;
                }
                log.write("Google Play ainda desconectado, vamos tentar novamente");
                billingClient = BillingClient.newBuilder(baseActivity.getBaseContext())
                        .setListener(this).enablePendingPurchases().build();
            }
            // Set before the async start so repeated calls during the handshake only log instead
            // of reconnecting.
            billingConectado = 1;
            billingClient.startConnection(this); // Async
        }
        return true;
    }


    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On failure the state returns to 0 while the pending flags stay set, so the next
        // operation reconnects and the queued work is replayed then.
        int code = billingResult.getResponseCode();
        if (code != BillingClient.BillingResponseCode.OK) {
            log.write("Erro conectando com Google Play: %d %s", code, billingResult.getDebugMessage());
            billingConectado = 0;
            comprasError(new AppException(R.string.Erro_de_comunicacao_com_Google_Play, billingResult.getDebugMessage()));
            return ;
        }

        log.write("Google Play pronto para fazer compras!");
        // Must be set before the replays below, otherwise each of them would see the client as
        // disconnected and queue itself again.
        billingConectado = 2;

        // Se solicitou a lista de produtos antes de conectar
        if (listarProdutos) obterListaProdutos();

        // Se iniciou uma compra antes de conectar
        if (produtoComprar != null) {
            iniciarCompra(produtoComprar);
            // Cleared after the call; because the state is now 2, iniciarCompra launches the flow
            // rather than queuing the same product again.
            produtoComprar = null;
        }

        // Verificar se temos compras ja feitas
        if (verificarComprasEfetuadas) {
            verificarProdutosComprados();
        }

        // Consumir compra pendente
        if (compraConsumir != null)
            consumirCompra(compraConsumir);
    }


    @Override
    public void onBillingServiceDisconnected() {
        // Reconecta na proxima operacao
        log.write("Google Play desconectado");
        // Nothing reconnects here; the next operation goes through isBillingDesconectado, which
        // starts a new connection.
        billingConectado = 0;
    }


    /**
     * Rebinds logging, activity and callbacks to a new screen that reuses this service. A null
     * callbacks argument skips the product query, and a null mainUserId leaves the previous
     * userInstall in place. Retrying a pending save here matters because the new activity may now
     * provide the config that salvarCompra needs.
     */
    public void adotar(InstalacaoData mainUserId, BaseActivity baseActivity, ComprasCallbacks callbacks) {
        log = baseActivity.log;
        activity = new WeakReference<>(baseActivity);
        this.callbacks = callbacks == null ? null : new WeakReference<>(callbacks);
        log.write("Adotando ComprasService de %s,%s temos compra para salvar, %s os produtos",
                (mainUserId == null ? "null" : mainUserId.user),
                (compraSalvar == null ? " nao" : ""),
                (produtos == null ? (callbacks == null ? "sem obter" : "vamos obter") : "ja temos"));

        if (mainUserId != null) userInstall = mainUserId.user;
        if (compraSalvar != null)
            salvarCompra(compraSalvar);
        if (callbacks != null && (produtos == null || produtos.size() == 0)) obterListaProdutos();
    }


    private void obterListaProdutos() {
        // Verificar conexao Play Services
        if (isBillingDesconectado() || billingClient == null) {
            // Replayed by onBillingSetupFinished once the connection is ready.
            listarProdutos = true;
            return ;
        }

        log.write("Obtendo lista de produtos para comprar");
        listarProdutos = false;
        List<String> skuList = new ArrayList<>();
        // Only this one in-app product is queried; the answer arrives through
        // onSkuDetailsResponse.
        skuList.add("plus365");
        SkuDetailsParams detailsParams = SkuDetailsParams.newBuilder().setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(detailsParams, this);
    }


    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        mainThreadHandler.post(() -> onSkuDetailsResponseSync(billingResult, skuDetailsList));
    }

    /**
     * Replaces produtos and notifies onComprasLista only when the result is OK and the list is
     * non-null. A null list is logged, and no callback fires.
     */
    public void onSkuDetailsResponseSync(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int code = billingResult.getResponseCode();
        if (code != BillingClient.BillingResponseCode.OK) {
            log.write("Erro obtendo lista de compras: %d %s", code, billingResult.getDebugMessage());

            comprasError(new AppException(R.string.Erro_de_comunicacao_com_Google_Play, billingResult.getDebugMessage()));
            return ;
        }

        //noinspection DataFlowIssue
        if (skuDetailsList == null) {
            log.write("Conseguiu lista de compras mas veio null! Cancelando");
            return ;
        }

        log.write("Conseguiu lista de produtos para compra, %d produtos retornados", skuDetailsList.size());
        produtos = skuDetailsList;
        comprasLista();
    }


    /**
     * If the client is not connected, the product is stored and launched after setup, and a second
     * call made before then replaces the first. The result of the purchase does not come back
     * here; it arrives later through onPurchasesUpdated.
     */
    public void iniciarCompra(SkuDetails skuDetails) {
        if (isBillingDesconectado() || billingClient == null) {
            produtoComprar = skuDetails;
            return ;
        }
        BaseActivity baseActivity = activity.get();
        // No flow is launched and no callback fires, so the screen gets no error for this case.
        if (baseActivity == null) {
            log.write("Iniciou compra, mas ERRO activity is null!");
            return ;
        }

        log.write("Iniciando processo de compra de %s", skuDetails.getSku());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails).build();
        BillingResult billingResult = billingClient.launchBillingFlow(baseActivity, billingFlowParams);
        int code = billingResult.getResponseCode();
        if (code != BillingClient.BillingResponseCode.OK) {
            log.write("Erro iniciando processo de compras: %d %s", code, billingResult.getDebugMessage());
            comprasError(new AppException(R.string.Erro_de_comunicacao_com_Google_Play, billingResult.getDebugMessage()));
        }
        else podeComprar = false; // Evitar dupla compra
    }


    public void verificarProdutosComprados() {
        // Verificar conexao Play Services
        if (isBillingDesconectado() || billingClient == null) {
            // Replayed by onBillingSetupFinished.
            verificarComprasEfetuadas = true;
            return;
        }

        log.write("Verificando lista de produtos ja comprados...");
        verificarComprasEfetuadas = false;
        // Routes the query result through the same path as new purchases, so earlier unconsumed
        // purchases are verified, saved and consumed in the same way.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this::onPurchasesUpdated);
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        mainThreadHandler.post(() -> onPurchasesUpdatedSync(billingResult, purchases));
    }

    /**
     * Cancel, error and null-list results re-enable buying and return early. An empty list means
     * nothing is owned, so the screen is told to show the products. Each purchase is then checked
     * on its own: a bad signature or an exception reports an error and moves on to the next
     * purchase.
     */
    public void onPurchasesUpdatedSync(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            podeComprar = true;
            log.write("Usuario cancelou a compra, tudo bem");
            return ;
        }
        if (code != BillingClient.BillingResponseCode.OK) {
            log.write("Erro durante a compra: %d", code);
            podeComprar = true;
            comprasError(new AppException(R.string.Erro_de_comunicacao_com_Google_Play, String.valueOf(code)));
            return;
        }

        //noinspection DataFlowIssue
        if (purchases == null) {
            log.write("Compra efetuada, mas lista de compras veio null! Cancelando");
            podeComprar = true;
            return ;
        }

        log.write("Conseguiu lista de compras efetuadas, %d produtos retornados", purchases.size());
        if (purchases.size() == 0) {
            podeComprar = true;
            comprasLista();
            return ;
        }

        // Built once per result from a Base64, X.509-encoded RSA public key; if that fails, none
        // of the purchases in the list are processed.
        PublicKey key;
        try {
            String m = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnAqglRrbWIYmAUUQ7Y5SIwYCn3dip4abTWG9Nim3BTT2YNNOdYXCZK7aw+gXhEPWCr8auojpueNQXE73yR3A1iJu3li8iP2s19taiTlMBESkpEyuLpXeaJizn7KfRnYXSrjPdTikRrwJYbbm9C2FhxfKACejmdbWwr42Pu+VW6O1zbEOL0rK8i76d0WveboYnaUxLxkg4q2bOk9sC8fRQsjdCfyUWmbK/fTllR9MMT3w37u3hplxMBdsoRiQPNEYfxPSiwy/Mj8SSL78nP6VyYFYbGAh5gbdZI50umHP2iOjGJpaFY4dREzIVLX24BMIQsEwyBLGuacgCZVOxC34DQIDAQAB";
            byte[] dec = Base64.decode(m, 0);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(dec));
        } catch (Exception e) {
            log.write("Erro criando chave para validar compras: %s", e.getMessage());
            podeComprar = true;
            comprasError(new AppException(e));
            return;
        }

        for (Purchase purchase : purchases) {
            try {
                // The Base64 signature must verify with SHA1withRSA over the bytes of the
                // purchase's original JSON.
                byte[] dec = Base64.decode(purchase.getSignature(), Base64.DEFAULT);
                Signature verify = Signature.getInstance("SHA1withRSA");
                verify.initVerify(key);
                verify.update(purchase.getOriginalJson().getBytes());
                if (!verify.verify(dec)) {
                    log.write("Erro verificando compras: assinatura nao confere!! " +
                            "signature=%s\ncompra=%s", purchase.getSignature(), purchase.getOriginalJson());
                    podeComprar = true;
                    comprasError(new AppException("Chave de compra não confere!"));
                    continue;
                }

                // Any verified purchase blocks new buying, including one still pending, so a
                // second purchase cannot start while the first waits on the user.
                podeComprar = false;
                int purchState = purchase.getPurchaseState();
                if (purchState == Purchase.PurchaseState.PURCHASED)
                    salvarCompra((purchase));
                else log.write("Compra em state %d, aguardando o usuario", purchState);
            } catch (Exception e) {
                log.write("Erro verificando compras: %s", e.getMessage());
                podeComprar = true;
                comprasError(new AppException(e));
            }
        }
    }

    /**
     * Stores the purchase first so every early return leaves it available for a later retry. The
     * installation named by userInstall is searched first, then the rest. A matching license with
     * a positive idLicenca leads to consumption; otherwise a license is added to the chosen
     * installation and onComprasSuccess fires.
     */
    private void salvarCompra(Purchase purchase) {
        compraSalvar = purchase;

        InstalacaoData install = null;
        Config config = null;
        BaseActivity baseActivity = activity.get();
        if (baseActivity != null) {
            if (baseActivity.memoryStorage != null)
                config = baseActivity.memoryStorage.getConfig();
        }

        // Without config no installation can be searched, so this waits for adotar or
        // verificarCompraSalva to try again.
        if (config == null) {
            log.write("Erro: temos compra para salvar, mas nao temos config para pesquisar instalacoes. Aguardemos");
            return ;
        }

        // The last SKU in the list decides: "condominio365" gives CONDOMINIO, "plus365" gives
        // PLUS, and anything else gives DIRECT. An empty SKU list leaves sku as "" and tipo as
        // PLUS.
        String sku = "";
        TipoLicenca tipo = TipoLicenca.PLUS;
        for (String prod : purchase.getSkus()) {
            sku = prod;
            if (sku.equals("condominio365")) tipo = TipoLicenca.CONDOMINIO;
            else if (sku.equals("plus365")) tipo = TipoLicenca.PLUS;
            else tipo = TipoLicenca.DIRECT;
        }
        String transaction = purchase.getOrderId();

        LicencaData license = null;

        // Se temos usuario, procurar ele primeiro
        if (userInstall != null) install = config.alarmes.get(userInstall);
        if (install != null) {
            log.write("Procurando compra %s %s no alarme %s", sku, transaction, install.user);
            license = procurarLicenca(install, purchase, tipo, transaction);
        }

        // Procurar compra em outros usuarios caso nao achou naquele
        InstalacaoData autoMapeamento = null;
        // Counts ATIVADO installations among those searched here. With exactly one, that
        // installation becomes the auto-mapping target; with two or more the counter passes 1 and
        // the target is reset to null. For example, two active installations give a count of 2 and
        // no target.
        if (license == null) {
            int qtdAtivos = 0;
            for (InstalacaoData alarme : config.alarmes.values()) {
                // Pular o alarme ja pesquisado
                if (install != null && alarme.user.equals(install.user)) continue;

                log.write("Procurando compra %s %s no outro alarme %s", sku, transaction, alarme.user);
                license = procurarLicenca(alarme, purchase, tipo, transaction);
                if (license != null) break;

                // Auto mepeamento em compra nova em contas nao mapeadas
                if (alarme.getAtivo() == InstalacaoAtivo.ATIVADO) {
                    if (++qtdAtivos == 1) autoMapeamento = alarme;
                    else autoMapeamento = null; // Multi-mapeamento, nao pode, cai pra ações manuais abaixo
                }
            }
        }

        // A found license with idLicenca of zero or less keeps compraSalvar set, so a later
        // verificarCompraSalva can check again once the license has an id.
        if (license != null) {
            if (license.idLicenca > 0) {
                log.write("Assinatura %s encontrada e salva na nuvem, vamos consumir a compra", transaction);
                consumirCompra(purchase); // Final definitivo pro Google sumir e poder fazer nova compra!
                compraSalvar = null;
            }
            else log.write("Assinatura %s encontrada mas nao salva na nuvem. Aguardemos", transaction);
            return;
        }
        // Auto-mapping is used only when userInstall did not resolve to an installation in config.
        if (install == null && autoMapeamento != null) {
            install = autoMapeamento;
        }
        if (install == null) {
            log.write("Erro: temos compra para salvar, mas nao sabemos qual instalacao. Aguardemos");
            return ;
        }

        log.write("Assinatura %s nao encontrada: criando licenca em %s", transaction, install.user);
        // compraSalvar stays set after the license is added, so consumption only happens on a
        // later pass that finds the license with a positive idLicenca.
        install.adicionarLicenca(purchase, tipo);

        comprasSuccess();
    }

    /**
     * Looks only at licenses of the same type, in index order, and returns the first whose
     * transaction equals the order id. For DIRECT, the first DIRECT license that does not match is
     * claimed instead: its purchase date is set in seconds (12345000 ms becomes 12345) and its
     * transaction is overwritten with this order id. Returns null when nothing matches.
     */
    private LicencaData procurarLicenca(InstalacaoData install, Purchase purchase, TipoLicenca tipo, String transaction) {
        int size = install.licencas.size();
        for (int i = 0; i < size; i++) {
            LicencaData lic = install.licencas.valueAtIndex(i);
            if (tipo == lic.getTipo()) {

                // Sucesso encontrou licença com recibo que bate
                if (transaction.equals(lic.getTransacao()))
                    return lic;

                if (tipo == TipoLicenca.DIRECT) {
                    // Licenca DIRECT: assumir como sendo desta compra e registrar a transacao
                    lic.setDataCompra(purchase.getPurchaseTime()/1000);
                    lic.setTransacao(transaction); // Efetivamos na licenca
                    return lic;
                }
            }
        }

        return null;
    }

    /**
     * Public retry hook for a purchase whose save was deferred; it does nothing when no save is
     * pending.
     */
    public void verificarCompraSalva() {
        if (compraSalvar != null)
            salvarCompra(compraSalvar);
    }

    private void consumirCompra(Purchase purchase) {
        // Queued and replayed by onBillingSetupFinished once connected.
        if (isBillingDesconectado() || billingClient == null) {
            compraConsumir = purchase;
            return ;
        }

        log.write("Consumindo compra %s", purchase.getOrderId());
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, this);
        // Buying is re-enabled as soon as the consume request is sent, before its response
        // arrives.
        podeComprar = true;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String s) {
        // This callback is not posted through mainThreadHandler. On an error compraConsumir stays
        // as it was, so a queued consume is retried on the next successful setup.
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK) {
            log.write("Compra consumida com sucesso!");
            compraConsumir = null;

        } else {
            log.write("Erro ao consumir compra: %d %s", code, billingResult.getDebugMessage());
        }
    }


    /**
     * Implemented by the screen passed to adotar and held through a WeakReference.
     */
    public interface ComprasCallbacks {
        void onComprasLista();
        void onComprasSuccess();
        void onComprasError(AppException erro);
    }

    // Finalizar conexao com o Google Play
    @Override
    public void cancelar() {
        // endConnection is called only when the client reports ready, but the client is dropped
        // either way, so a later operation through isBillingDesconectado builds a new one if the
        // activity is still alive.
        if (billingClient != null && billingClient.isReady())
            billingClient.endConnection();
        billingClient = null;
    }


    /**
     * When the callback is gone the error is only logged and is not kept for later delivery;
     * comprasLista and comprasSuccess below behave the same way.
     */
    private void comprasError(AppException erro) {
        ComprasCallbacks callback = callbacks == null ? null : callbacks.get();
        if (callback != null)
            callback.onComprasError(erro);
        else
            log.write("Erro: tentando retornar via onComprasError mas callback is null!");
    }

    private void comprasLista() {
        ComprasCallbacks callback = callbacks == null ? null : callbacks.get();
        if (callback != null)
            callback.onComprasLista();
        else
            log.write("Erro: tentando retornar via onComprasLista mas callback is null!");
    }

    private void comprasSuccess() {
        ComprasCallbacks callback = callbacks == null ? null : callbacks.get();
        if (callback != null)
            callback.onComprasSuccess();
        else
            log.write("Erro: tentando retornar via onComprasSuccess mas callback is null!");
    }


}
