package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud's gerenciarAcessos command (service/GerenciarAcessos), part of {@link Nuvem}:
 * the action is read from the keys present, then the whole state is returned: the phones, the other
 * logins of the installation (or only this login's phones without "instalacao").
 */
class NuvemAcessos {

	static JSONObject executar(Nuvem n, Nuvem.Conta conta, Nuvem.Disp disp, JSONObject req) throws JSONException {
		String inst = req.optString("instalacao", null);
		Nuvem.Vinculo meu = inst != null ? n.vinculoAtivo(conta, inst) : null;
		if (req.has("idsUserExcluir") || req.has("dispsExcluir") && inst != null) {
			JSONArray ids = req.optJSONArray("idsUserExcluir");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				Nuvem.Conta c = social(n, ids.getInt(i));
				if (c != conta) c.vinculos.remove(inst);
			}
			for (Nuvem.Disp d : alvos(n, req.optJSONArray("dispsExcluir")))
				if (d != disp) d.instBloqueado.put(inst, true);
		} else if (req.has("dispsExcluir")) {
			for (Nuvem.Disp d : alvos(n, req.getJSONArray("dispsExcluir")))
				if (d != disp && d.conta == conta) {
					d.conta = null;
					d.excluidoDe = conta;
				}
		} else if (req.has("emailConvite")) {
			String email = req.getString("emailConvite");
			if (!email.contains("@")) throw new Nuvem.Falha("EmailInvalido", email);
			Nuvem.Conta c = req.has("idUser") ? social(n, req.getInt("idUser")) : n.novaConta("Convite:" + email);
			c.email = email;
			Nuvem.Vinculo v = c.vinculos.get(inst);
			if (v == null) {
				v = new Nuvem.Vinculo();
				v.user = inst;
				v.diversos = new JSONObject().put("permissoes", 1);
				v.versaoDiversos = 1;
				c.vinculos.put(inst, v);
			}
			if (v.validadeConvite != null || !req.has("idUser")) v.validadeConvite = Nuvem.agora() + 7 * 86400;
		} else if (req.has("copiarConfigs")) {
			copiar(meu, vinculo(social(n, req.getInt("idUser")), inst));
		} else if (req.has("instalacaoCopiar")) {
			copiar(meu, n.vinculoAtivo(conta, req.getString("instalacaoCopiar")));
		} else if (req.has("senhaArme") || req.has("apagarSenha")) {
			Nuvem.Vinculo v = vinculo(alvo(n, conta, req), inst);
			diversos(v).put("panicoUsuario", req.getInt("posicaoUsuario"));
			if (req.has("senhaArme")) v.diversos.put("senhaArme", req.getString("senhaArme"));
			else v.diversos.remove("senhaArme");
		} else if (req.has("posicaoUsuario")) {
			diversos(vinculo(alvo(n, conta, req), inst)).put("panicoUsuario", req.getInt("posicaoUsuario"));
		} else if (req.has("permissoes")) {
			diversos(vinculo(alvo(n, conta, req), inst)).put("permissoes", req.getInt("permissoes"));
		} else if (req.has("instBloqueado")) {
			alvo(n, req).instBloqueado.put(inst, req.getInt("instBloqueado") == 1);
		} else if (req.has("loginBloqueado")) {
			Nuvem.Disp d = alvo(n, req);
			if (d.conta == conta && d != disp) d.bloqueadoPor = req.getInt("loginBloqueado") == 1 ? conta : null;
		} else if (req.has("notificacao")) {
			alvo(n, req).notificacao.put(inst, req.getInt("notificacao") == 1);
		} else if (req.has("nome") && disp != null) {
			disp.nome = req.getString("nome");
		}
		return estado(n, conta, disp, inst);
	}

	/** The full state the app reads: dispositivos, then sociais (with an installation) and devices (this login's phones). */
	private static JSONObject estado(Nuvem n, Nuvem.Conta conta, Nuvem.Disp disp, String inst) throws JSONException {
		JSONArray dispositivos = new JSONArray(), sociais = new JSONArray(), devices = new JSONArray();
		for (Nuvem.Disp d : n.disps.values()) {
			if (d.conta == null) continue;
			if (d.conta == conta) devices.put(acesso(d, disp, inst));
			if (d.conta == conta || inst != null && d.conta.vinculos.containsKey(inst)) dispositivos.put(dispositivo(d));
		}
		for (Nuvem.Conta c : inst != null ? n.outrosVinculos(conta, inst) : new ArrayList<Nuvem.Conta>()) {
			Nuvem.Vinculo v = c.vinculos.get(inst);
			String letra = c.social.startsWith("Convite:") ? "F" : c.social.substring(0, 1);
			JSONObject s = new JSONObject().put("idUser", c.idUser).put("email" + letra, c.email).put("validadeConvite", v.validadeConvite);
			if (c.nome != null) s.put("nome" + letra, c.nome);
			if (v.diversos != null) {
				s.put("permissoes", v.diversos.opt("permissoes")).put("posicaoUsuario", v.diversos.opt("panicoUsuario"));
				s.put("temSenhaSalva", v.diversos.has("senhaArme") ? 1 : 0);
			}
			JSONArray seus = new JSONArray();
			for (Nuvem.Disp d : n.disps.values()) if (d.conta == c) seus.put(acesso(d, disp, inst));
			sociais.put(s.put("devices", seus));
		}
		JSONObject r = new JSONObject().put("dispositivos", dispositivos).put("devices", devices);
		return inst != null ? r.put("sociais", sociais) : r;
	}

	private static JSONObject acesso(Nuvem.Disp d, Nuvem.Disp eu, String inst) throws JSONException {
		JSONObject a = new JSONObject().put("idDisp", d.idDisp).put("logado", 1).put("esteDevice", d == eu ? 1 : 0)
				.put("loginBloqueado", d.bloqueadoPor != null && d.bloqueadoPor == d.conta ? 1 : 0).put("ultimoAcesso", d.ultimoAcesso);
		if (inst != null)
			a.put("instBloqueado", Boolean.TRUE.equals(d.instBloqueado.get(inst)) ? 1 : 0)
					.put("notificacao", Boolean.FALSE.equals(d.notificacao.get(inst)) ? 0 : 1);
		return a;
	}

	private static JSONObject dispositivo(Nuvem.Disp d) throws JSONException {
		return new JSONObject().put("idDisp", d.idDisp).put("token", d.token).put("sistema", d.sistema).put("nome", d.nome)
				.put("modelo", d.modelo).put("versaoOS", d.versaoOS).put("app", 0).put("versaoAPP", d.versaoAPP)
				.put("dataInstalacao", d.dataInstalacao);
	}

	/** Settings copied to another copy (another login's, or another of my alarms): names, arrays, choices; not licences nor access. */
	private static void copiar(Nuvem.Vinculo de, Nuvem.Vinculo para) throws JSONException {
		if (de.diversos != null) {
			JSONObject d = Nuvem.copia(de.diversos);
			for (String k : new String[]{"permissoes", "panicoUsuario", "senhaArme"}) d.remove(k);
			if (para.diversos != null)
				for (String k : new String[]{"permissoes", "panicoUsuario", "senhaArme"}) d.putOpt(k, para.diversos.opt(k));
			para.diversos = d;
			para.versaoDiversos = Nuvem.proxima(para.versaoDiversos);
		}
		for (String[] a : Nuvem.ARRAYS) {
			Nuvem.Lista l = de.listas.get(a[0]);
			if (l == null || a[0].equals("licencas")) continue;
			Nuvem.Lista nova = Nuvem.lista(para, a[0]);
			nova.itens.clear();
			for (JSONObject item : l.itens.values()) Nuvem.guardar(nova, a[3], Nuvem.copia(item));
			nova.versao = Nuvem.proxima(nova.versao);
		}
	}

	private static JSONObject diversos(Nuvem.Vinculo v) throws JSONException {
		if (v.diversos == null) v.diversos = new JSONObject();
		v.versaoDiversos = Nuvem.proxima(v.versaoDiversos);
		return v.diversos;
	}

	private static Nuvem.Conta social(Nuvem n, int idUser) throws JSONException {
		for (Nuvem.Conta c : n.contas.values()) if (c.idUser == idUser) return c;
		throw new Nuvem.Falha("UsuarioNaoEncontrado", String.valueOf(idUser));
	}

	private static Nuvem.Conta alvo(Nuvem n, Nuvem.Conta conta, JSONObject req) throws JSONException {
		return req.optInt("idUser", 0) == 0 ? conta : social(n, req.getInt("idUser"));
	}

	private static Nuvem.Vinculo vinculo(Nuvem.Conta c, String inst) throws JSONException {
		Nuvem.Vinculo v = c.vinculos.get(inst);
		if (v == null) throw new Nuvem.Falha("UsuarioNaoEncontrado", String.valueOf(c.idUser));
		return v;
	}

	private static Nuvem.Disp alvo(Nuvem n, JSONObject req) throws JSONException {
		Nuvem.Disp d = n.disps.get(req.optString("tokenAlterar"));
		if (d == null) throw new Nuvem.Falha("DispositivoNaoEncontrado", req.optString("tokenAlterar"));
		return d;
	}

	private static List<Nuvem.Disp> alvos(Nuvem n, JSONArray lista) throws JSONException {
		List<Nuvem.Disp> ds = new ArrayList<>();
		for (int i = 0; lista != null && i < lista.length(); i++) {
			Nuvem.Disp d = n.disps.get(lista.getJSONObject(i).optString("token"));
			if (d != null) ds.add(d);
		}
		return ds;
	}
}
