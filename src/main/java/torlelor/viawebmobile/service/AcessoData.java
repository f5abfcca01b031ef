/*
 * Holds one device's access entry, built around its DispositivoData and refreshed from a JSON
 * object by reloadJSON. getID reads the "idDisp" key that identifies the entry's device.
 */
package torlelor.viawebmobile.service;

import torlelor.viawebmobile.util.JsonObject;

//________________________________________________________________________________________________
/** Acesso de um dispositivo (na conta ou numa instalacao) */
public class AcessoData
{
	public enum NotifHab
	{
		HABILITADO,
		DESABILITADO
	}

	/** Mesmo id do dispositivo ("idDisp") */
	static Integer getID(JsonObject json)
	{
		return json.getInteger("idDisp");
	}

	public DispositivoData dispositivo;
	public boolean logado;
	public boolean esteDevice;
	public Boolean loginBloqueado;
	public Boolean instBloqueado;
	public NotifHab notificacao;
	public Long ultimoAcesso;

	/**
	 * Starts true. Of the two flags, reloadJSON touches only excluir.
	 */
	boolean revisado = true;
	public boolean excluir;

	//________________________________________________________________________________________________
	AcessoData(DispositivoData dispositivo)
	{
		this.dispositivo = dispositivo;
	}

	//________________________________________________________________________________________________
	void reloadJSON(JsonObject json)
	{
		Boolean logado = json.getBoolean("logado");
		// An absent or null "logado" counts as false, and the same holds for "esteDevice".
		// loginBloqueado and instBloqueado instead keep null for an absent key.
		this.logado = logado != null && logado;
		Boolean esteDevice = json.getBoolean("esteDevice");
		this.esteDevice = esteDevice != null && esteDevice;

		this.loginBloqueado = json.getBoolean("loginBloqueado");
		this.instBloqueado = json.getBoolean("instBloqueado");

		Boolean notificacao = json.getBoolean("notificacao");
		// Three states: null when the key is absent, otherwise HABILITADO for true and
		// DESABILITADO for false.
		this.notificacao = (notificacao == null) ? null : (notificacao ? NotifHab.HABILITADO : NotifHab.DESABILITADO);

		this.ultimoAcesso = json.getLong("ultimoAcesso");
		// Each reload clears any pending deletion mark.
		this.excluir = false;
	}
}
