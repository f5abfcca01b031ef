/*
 * Manages the installations kept in alarmes, keyed by user for Cloud entries and by serial number
 * for Direct ones, and adjusts how the config file is read and saved. Reading falls back to the
 * file without a user suffix and remembers that in configSemID; the next save under a user deletes
 * that old file, so a read must come before the save for this to happen. Before the base class
 * processes new configs, entries stored under "user@cloud" are merged into the plain user key
 * according to activation state, and the two installation names are recorded for notifying the
 * user.
 */
package torlelor.viawebmobile.config;

import android.content.Context;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.direct.AuthNumData;
import torlelor.viawebmobile.direct.EquipamentoData;
import torlelor.viawebmobile.service.LoginSocialManager;
import torlelor.viawebmobile.util.JsonArray;
import torlelor.viawebmobile.util.JsonObject;

public class Config extends BaseConfig
{
	/**
	 * Set by lerConfigJson when only the file without a user suffix existed; salvarConfigJson
	 * reads it to delete that file after writing the per-user one.
	 */
	private boolean configSemID;

	/**
	 * Names from the last Cloud/Direct migration in which both sides were active or pending
	 * activation; left unchanged otherwise.
	 */
	public String installMigradoDe;
	public String installMigradoPara;

	Config(Log log, Context ctx)
	{
		super(log, ctx);
	}

	public InstalacaoData criarInstalacaoDirect(EquipamentoData info, byte[] salt, AuthNumData authProxy)
	{
		// Starts DESATIVADO and is stored under the serial number, so a later put with the same
		// key replaces it.
		InstalacaoData inst = new InstalacaoData(info.numSerie, InstalacaoAtivo.DESATIVADO, syncPendente);
		inst.atualizarDirectWifi(info, salt, authProxy);
		alarmes.put(info.numSerie, inst);
		return inst;
	}

	public InstalacaoData criarInstalacaoCloud(String user)
	{
		InstalacaoData inst = new InstalacaoData(user, InstalacaoAtivo.DESATIVADO, syncPendente);
		alarmes.put(user, inst);
		return inst;
	}

	@Override
	String lerConfigJson(String user, Log log, Context ctx)
	{
		String json = super.lerConfigJson(user, log, ctx);
		// The fallback runs only when a user was given, so a null user never reads the same file
		// twice.
		if (json == null && user != null)
		{
			//tentativa de ler arquivo sem user
			json = super.lerConfigJson(null, log, ctx);
			configSemID = (json != null);
		}

		return json;
	}

	@Override
	void salvarConfigJson(String user, byte[] json, Log log, Context ctx)
	{
		super.salvarConfigJson(user, json, log, ctx);
		if (configSemID && user != null)
		{
			//carregou o config sem ID e salvou com ID: apaga o arquivo sem ID
			log.write("Config carregou config.json mas salvou config%s.json: apague o config sem ID", user);
			// Resetting the flag keeps later saves from deleting again.
			super.apagarConfigJson(null, ctx);
			configSemID = false;
		}
	}

	@Override
	boolean processarNovasConfigs(JsonObject json, Log log, Context context)
	{
		//verifica alarmes migrados entre Cloud e Direct
		JsonArray instalacoes = json.getArray("instalacoes");
		if (instalacoes != null)
		{
			for (int i = instalacoes.length() - 1; i >= 0; i--)
			{
				JsonObject instJson = instalacoes.getObjectAt(i);
				Integer migradoCloud = (instJson != null ? instJson.getInteger("migradoCloud") : null);
				String user = (instJson != null && migradoCloud != null ? instJson.getString("user") : null);
				// Entries lacking migradoCloud or user are skipped.
				if (migradoCloud != null && user != null)
				{
					//user - direct | user@cloud - cloud
					InstalacaoData inst = alarmes.get(user);
					// The Cloud copy is stored under the same user suffixed "@cloud"; nothing
					// happens unless it exists.
					String oldUser = user + "@cloud";
					InstalacaoData oldInst = alarmes.get(oldUser);
					if (oldInst != null)
					{
						final String nomeInst = (inst != null ? inst.getNomeAlarme() : user);
						// migradoCloud == 1 reports the Direct name as the source and the Cloud
						// name as the destination; any other value reverses them. A missing Direct
						// entry uses the bare user as its name.
						final String installMigradoDe = (migradoCloud == 1 ? nomeInst : oldInst.getNomeAlarme());
						final String installMigradoPara = (migradoCloud == 1 ? oldInst.getNomeAlarme() : nomeInst);

						//ativacao pendente conta como ativa
						InstalacaoAtivo ativo = (inst != null ? inst.getAtivo() : InstalacaoAtivo.DESATIVAR);
						if (inst != null && inst.getChangeAtivo() == InstalacaoAtivo.ATIVAR)
							ativo = InstalacaoAtivo.ATIVAR;

						InstalacaoAtivo oldAtivo = oldInst.getAtivo();
						if (oldInst.getChangeAtivo() == InstalacaoAtivo.ATIVAR)
							oldAtivo = InstalacaoAtivo.ATIVAR;

						//salva os nomes das instalações para avisar o usuario da migracao
						if ((ativo == InstalacaoAtivo.ATIVAR || ativo == InstalacaoAtivo.ATIVADO) &&
								(oldAtivo == InstalacaoAtivo.ATIVAR || oldAtivo == InstalacaoAtivo.ATIVADO))
						{
							this.installMigradoDe = installMigradoDe;
							this.installMigradoPara = installMigradoPara;
							log.write("Registrando migracao Cloud+Direct de %s para %s para avisar o usuario", installMigradoDe, installMigradoPara);
						}

						//1. remove a instalação Cloud
						alarmes.remove(oldUser);

						//2. a instalação Cloud substitui a Direct conforme o estado de ativacao
						if ((ativo == oldAtivo && migradoCloud == 1) ||
								inst == null ||
								(oldAtivo == InstalacaoAtivo.ATIVADO && ativo != InstalacaoAtivo.ATIVADO) ||
								(oldAtivo == InstalacaoAtivo.ATIVAR && ativo == InstalacaoAtivo.DESATIVADO))
						{
							// Example: Direct DESATIVADO and Cloud ATIVAR, so the Cloud object is
							// renamed to user and overwrites the Direct entry. With both ATIVADO
							// and migradoCloud 0 no test holds, so the Direct entry stays and the
							// Cloud one is just dropped.
							oldInst.user = user;
							alarmes.put(user, oldInst);
							log.write("Alarme Cloud %s migrado para Direct", user);
						}
					}
				}
			}
		}

		// Runs after the merge so the base class sees the adjusted alarmes.
		return super.processarNovasConfigs(json, log, context);
	}

	@Override
	int salvarJSONRaiz(JsonObject json, Log log, Context ctx)
	{
		// alarmes.xml is deleted only when the root JSON has tokenUser and LoginSocialManager
		// reports social tokens.
		if (json.getString("tokenUser") != null && LoginSocialManager.isThereSocialTokens())
			ctx.deleteFile("alarmes.xml");

		return super.salvarJSONRaiz(json, log, ctx);
	}
}
