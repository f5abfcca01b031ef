/*
 * Stores, for one screen of an installation, the order number of each named block, with changes
 * flagged through BaseData. A screen called "Particoes" that is tied to a quadro keeps the quadro
 * id as a suffix in JSON but not in memory. gerarJSON puts the suffix back, and equalsJSON
 * compares the rebuilt name.
 */
package torlelor.viawebmobile.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public class InstallOrdemData extends BaseData implements IFactoryData<InstallOrdemData>, IOrdemData {

	private int idTela;
	public String tela;
	QuadroData quadro;
	private Map<String, Integer> ordemBlocos;

	InstallOrdemData(int idTela, SyncPendente syncPendente) {
		super(syncPendente);
		this.idTela = idTela;
		ordemBlocos = new HashMap<String, Integer>();
	}

	@Override
	public InstallOrdemData create(int key) {
		return new InstallOrdemData(key, syncPendente);
	}

	@Override
	int getID() {
		return idTela;
	}

	@Override
	void setID(int key) {
		this.idTela = key;
	}

	@Override
	void loadJSON(JsonObject jobj, InstalacaoData installDados, Log log) {
		Iterator<String> it = jobj.keys();
		while (it.hasNext()) {
			String key = it.next();
			if (key.equals("tela")) {
				tela = jobj.getString(key);
				// "Particoes3" looks up quadro 3 and, if it exists, keeps the bare name; a
				// non-numeric suffix or an unknown quadro leaves the full name.
				if (tela != null && tela.startsWith("Particoes")) {
					try {
						int idQuadro = Integer.parseInt(tela.substring(9));
						quadro = installDados.quadros.getID(idQuadro);
						if (quadro != null)
							tela = "Particoes"; // Retirando o id do quadro
					} catch (Exception e) {
					}
				}
				continue;
			}
			// Every other key with an integer value is a block order; keys with other values are
			// ignored.
			if (key.equals("alterado"))
				continue;
			Integer field = jobj.getInteger(key);
			if (field != null) {
				ordemBlocos.put(key, field);
			}
		}
		super.loadJSON(jobj, installDados, log);
	}

	@Override
	boolean equalsJSON(JsonObject jobj) {
		String _tela = jobj.getString("tela");
		return _tela != null && equalsTela(_tela);
	}

	boolean equalsTela(String _tela) {
		if (quadro != null)
			return _tela.equals(tela + quadro.idQuadro);
		return _tela.equals(tela);
	}

	@Override
	void reloadJSON(JsonObject jobj, InstalacaoData installDados, Log log, boolean clearFirst) {
		// Unlike loadJSON, this neither skips "alterado" nor parses "tela" again.
		if (clearFirst) {
			ordemBlocos.clear();
		}
		if (jobj != null) {
			Iterator<String> it = jobj.keys();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equals("tela"))
					continue;
				Integer field = jobj.getInteger(key);
				if (field != null) {
					ordemBlocos.put(key, field);
				}
			}
		}

		super.reloadJSON(jobj, installDados, log, clearFirst);
	}

	@Override
	JsonObject gerarJSON(IJsonData.SalvarPara salvarPara, Log log) {
		JsonObject jobj = super.gerarJSON(salvarPara, log);
		if (jobj == null)
			return null;
		if (quadro != null) {
			jobj.put("tela", tela + quadro.idQuadro);
		} else {
			jobj.put("tela", tela);
		}
		for (Map.Entry<String, Integer> entry : ordemBlocos.entrySet()) {
			jobj.put(entry.getKey(), entry.getValue());
		}

		return jobj;
	}

	@Override
	public void salvarOrdem(String nomeBloco, int ordem, BaseConfig tela) {
		Integer key = ordemBlocos.get(nomeBloco);
		// Marks the screen as altered only when the order actually changes.
		if (key == null || key.equals(ordem) == false) {
			ordemBlocos.put(nomeBloco, ordem);
			super.setAlterado(true);
		}
	}

	@Override
	public Integer getOrdem(String nomeBloco, BaseConfig tela) {
		return ordemBlocos.get(nomeBloco);
	}

	@Override
	public void limparOrdens() {
		// Clearing an empty map does not mark the screen as altered.
		if (ordemBlocos.size() > 0)
			super.setAlterado(true);
		ordemBlocos.clear();
	}
}
