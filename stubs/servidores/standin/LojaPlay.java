package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service (package com.android.vending, bound with the action
 * com.android.vending.billing.InAppBillingService.BIND) and for its purchase screen, as Google Play Billing
 * 4.0.0 (com.android.billingclient:billing) uses them. A Binder answering the IInAppBillingService
 * transactions the library sends: 1 isBillingSupported, 901 getSkuDetailsExtraParams, 8
 * getBuyIntentExtraParams, 11 getPurchasesExtraParams. It holds the products on sale and the purchases
 * each app owns. No one pays here: the purchase screen ends as the user's cancel (RESPONSE_CODE 1) and
 * nothing is owned, unless a test calls aceitarPagamentos. It holds no signing key, so its purchases go
 * out unsigned.
 */
public class LojaPlay extends Binder {

	public static final String PACOTE = "com.android.vending";
	public static final String ACAO = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String SERVICO = "com.android.vending.billing.InAppBillingService";
	/** The purchase screen the BUY_INTENT opens. */
	public static final String ACAO_COMPRA = "com.android.vending.billing.PURCHASE";
	static final String DESCRITOR = "com.android.vending.billing.IInAppBillingService";
	static final int VERSAO_MAXIMA = 17;
	static final int OK = 0, CANCELADO = 1, INDISPONIVEL = 3, ITEM_INDISPONIVEL = 4, JA_POSSUI = 7;

	private final Context contexto;
	private final Map<String, JSONObject> produtos = new LinkedHashMap<>();
	private final List<JSONObject> compras = new ArrayList<>();
	private final List<String> pedidos = new ArrayList<>();
	private boolean pagamentosAceitos;
	private int proximaCompra = 1;

	/** The store's process context (it makes the purchase screen's PendingIntent). */
	public LojaPlay(Context contexto) {
		this.contexto = contexto;
		produto("plus365", "Plus por 1 ano (Viaweb Mobile)", "Viaweb Plus para um alarme durante 365 dias", "R$ 119,90", 119900000L);
	}

	private void produto(String sku, String titulo, String descricao, String preco, long micros) {
		try {
			produtos.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", titulo)
					.put("description", descricao).put("price", preco).put("price_amount_micros", micros)
					.put("price_currency_code", "BRL").put("skuDetailsToken", "detalhes-" + sku));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Tests only: the purchase screen takes the payment (nothing here can pay otherwise). */
	public synchronized void aceitarPagamentos() {
		pagamentosAceitos = true;
	}

	/** The transactions received, e.g. "getPurchases inapp -> 1". */
	public synchronized List<String> pedidos() {
		return new ArrayList<>(pedidos);
	}

	@Override
	protected synchronized boolean onTransact(int codigo, Parcel data, Parcel reply, int flags) {
		if (codigo != 1 && codigo != 8 && codigo != 11 && codigo != 901) return false;
		data.enforceInterface(DESCRITOR);
		int versao = data.readInt();
		String pacote = data.readString(), sku = codigo == 8 ? data.readString() : null, tipo = data.readString();
		reply.writeNoException();
		if (codigo == 1) {
			int resposta = versao >= 3 && versao <= VERSAO_MAXIMA && (tipo.equals("inapp") || tipo.equals("subs")) ? OK : INDISPONIVEL;
			pedidos.add("isBillingSupported " + versao + " " + tipo + " -> " + resposta);
			reply.writeInt(resposta);
			return true;
		}
		Bundle resposta;
		if (codigo == 901) resposta = detalhes(tipo, ler(data));
		else if (codigo == 8) resposta = intencaoCompra(pacote, sku, tipo);
		else resposta = compradas(pacote, tipo);
		reply.writeInt(1);
		resposta.writeToParcel(reply, 0);
		return true;
	}

	private static Bundle ler(Parcel data) {
		return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
	}

	private static Bundle codigo(int resposta) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", resposta);
		return b;
	}

	/** The details of the products asked for (ITEM_ID_LIST) that are on sale with that type. */
	private Bundle detalhes(String tipo, Bundle skus) {
		ArrayList<String> lista = new ArrayList<>();
		ArrayList<String> pedidas = skus.getStringArrayList("ITEM_ID_LIST");
		for (String sku : pedidas != null ? pedidas : new ArrayList<String>()) {
			JSONObject p = produtos.get(sku);
			if (p != null && p.optString("type").equals(tipo)) lista.add(p.toString());
		}
		pedidos.add("getSkuDetails " + pedidas + " -> " + lista.size());
		Bundle b = codigo(OK);
		b.putStringArrayList("DETAILS_LIST", lista);
		return b;
	}

	/** A product on sale and not yet owned gets the purchase screen. */
	private Bundle intencaoCompra(String pacote, String sku, String tipo) {
		JSONObject p = produtos.get(sku);
		int resposta = p == null || !p.optString("type").equals(tipo) ? ITEM_INDISPONIVEL : possui(pacote, sku) ? JA_POSSUI : OK;
		pedidos.add("getBuyIntent " + sku + " -> " + resposta);
		Bundle b = codigo(resposta);
		if (resposta == OK) {
			Intent tela = new Intent(ACAO_COMPRA).setPackage(PACOTE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("pacote", pacote).putExtra("sku", sku).putExtra("tipo", tipo);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(contexto, 0, tela, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return b;
	}

	/** The purchases the app owns of that type. */
	private Bundle compradas(String pacote, String tipo) {
		ArrayList<String> skus = new ArrayList<>(), dados = new ArrayList<>(), assinaturas = new ArrayList<>();
		for (JSONObject c : compras)
			if (c.optString("packageName").equals(pacote) && produtos.get(c.optString("productId")).optString("type").equals(tipo)) {
				skus.add(c.optString("productId"));
				dados.add(c.toString());
				assinaturas.add("");
			}
		pedidos.add("getPurchases " + tipo + " -> " + skus.size());
		Bundle b = codigo(OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dados);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", assinaturas);
		return b;
	}

	private boolean possui(String pacote, String sku) {
		for (JSONObject c : compras)
			if (c.optString("packageName").equals(pacote) && c.optString("productId").equals(sku)) return true;
		return false;
	}

	/**
	 * The purchase screen's answer to the intent the BUY_INTENT opened (the data of its activity result):
	 * the user's cancel, or with payments accepted, the purchase now owned.
	 */
	public synchronized Intent telaDeCompra(Intent tela) {
		String pacote = tela.getStringExtra("pacote"), sku = tela.getStringExtra("sku");
		if (!pagamentosAceitos || possui(pacote, sku)) {
			pedidos.add("compra " + sku + " -> " + CANCELADO);
			return new Intent().putExtra("RESPONSE_CODE", CANCELADO).putExtra("DEBUG_MESSAGE", "Pagamento não efetuado");
		}
		JSONObject compra;
		try {
			int n = proximaCompra++;
			compra = new JSONObject().put("orderId", "GPA.0000-0000-0000-" + n).put("packageName", pacote).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("purchaseToken", "token-" + pacote + "-" + n).put("quantity", 1).put("acknowledged", false);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		compras.add(compra);
		pedidos.add("compra " + sku + " -> " + OK);
		return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", compra.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
	}
}
