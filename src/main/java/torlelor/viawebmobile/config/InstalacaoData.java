/*
 * Keeps the per-installation state that sits on top of BaseInstalacaoData: the license list, the
 * AES key for direct access, the cloud flag, command timestamps and per-route auth numbers.
 * loadJSON and reloadJSON read the "instalacao" child object, then hand off to the license array
 * and the base class, while gerarJSON writes the same fields back. License methods keep expiry
 * times in epoch seconds counted from local midnight, and adding or removing a license can shift
 * the expiry of the others. getTipoConexao uses the key and the cloud flag to pick a route.
 */
package torlelor.viawebmobile.config;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.comunicacao.Reachability;
import torlelor.viawebmobile.database.CodMsgDataBaseSyncCloud;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.direct.AuthNumData;
import torlelor.viawebmobile.direct.EquipamentoData;
import torlelor.viawebmobile.util.JsonObject;

public class InstalacaoData extends BaseInstalacaoData {

	public VersionadoArray<LicencaData> licencas;
	/**
	 * AES key, stored as hex in JSON; whether it is present is all that temDirect checks.
	 */
	private byte[] chave;
	/**
	 * Tri-state: null means not yet known; temCloud and temAlarmenet both treat null as false.
	 */
	private Boolean temViawebCloud;
	public Long dataUltimoComandoInterno;
	public Long dataUltimoComandoExterno;
	public Long dataUltimaTentativaExterno;
	/**
	 * Indexed by TipoConexaoDirect.getValue(), so only values 0 to 3 fit in this fixed array of
	 * four.
	 */
	private AuthNumData[] authNums;
	public int authNumCount;
	public Boolean ddnsOnline;
	public Long ddnsData;
	public CodMsgDataBaseSyncCloud codMsgDataBase;
	private Boolean eventosDirect;
	/**
	 * Maps the code from getNomeEqto to a display name, used only by getNomeAlarme.
	 */
	private Map<String, String> nomeComercial = new HashMap<String, String>();

	InstalacaoData(String user, InstalacaoAtivo ativo, SyncPendente syncPendente) {
		super(user, ativo, syncPendente);
		// A "@cloud" account is marked as cloud at once; any other user leaves the flag null until
		// JSON sets it.
		if (user.endsWith("@cloud"))
			temViawebCloud = true;
		licencas = new VersionadoArray<LicencaData>(new LicencaData(0, syncPendente), "versaoLicenca", "licencas", "removidoLicencas", "todasLicencas", "idLicenca", "idsLicenca");
		authNums = new AuthNumData[4];
		authNumCount = 0;

		// Keys must match the equipment code exactly, including the space in "VW8Z IP RF"; each
		// "_EXP" key is the expansion variant of the same code.
		nomeComercial.put("VW16ZETHGPRS", "Central VW16Z GPRS IP");
		nomeComercial.put("VW16ZETH", "Central VW16Z IP");
		nomeComercial.put("VW16ZGPRS", "Central VW16Z GPRS");
		nomeComercial.put("VW8ZETHGPRS", "Central VW8Z GPRS IP");
		nomeComercial.put("VW8ZGPRS", "Central VW8Z GPRS");
		nomeComercial.put("VW8ZETH", "Central VW8Z IP");
		nomeComercial.put("VWAWEB_IP", "Módulo IP");
		nomeComercial.put("VWAWEB_GPRS_IP", "Módulo GPRS IP");
		nomeComercial.put("VWAWEB_GPRS", "Módulo GPRS");
		nomeComercial.put("VWAWEB_GPRS_MINI", "Módulo GPRS Light");
		nomeComercial.put("VWAWEB_IP_MINI", "Módulo IP Mini");
		nomeComercial.put("VW_DIN_ETH", "Central VW-DIN");
		nomeComercial.put("VW8Z IP RF", "Central VW8Z IP RF");
		nomeComercial.put("VWAWEB_4G_MINI", "Módulo 4G Mini");
		nomeComercial.put("VW16ZETHGPRS_EXP", "Expansor VW16Z GPRS IP");
		nomeComercial.put("VW16ZETH_EXP", "Expansor VW16Z IP");
		nomeComercial.put("VW16ZGPRS_EXP", "Expansor VW16Z GPRS");
		nomeComercial.put("VW8ZETHGPRS_EXP", "Expansor VW8Z GPRS IP");
		nomeComercial.put("VW8ZGPRS_EXP", "Expansor VW8Z GPRS");
		nomeComercial.put("VW8ZETH_EXP", "Expansor VW8Z IP");
		nomeComercial.put("VWAWEB_IP_EXP", "Módulo IP");
		nomeComercial.put("VWAWEB_GPRS_IP_EXP", "Módulo GPRS IP");
		nomeComercial.put("VWAWEB_GPRS_EXP", "Módulo GPRS");
		nomeComercial.put("VWAWEB_GPRS_MINI_EXP", "Módulo GPRS Light");
		nomeComercial.put("VWAWEB_IP_MINI_EXP", "Módulo IP Mini");
		nomeComercial.put("VW_DIN_ETH_EXP", "Expansor VW-DIN");
		nomeComercial.put("VW8Z IP RF_EXP", "Expansor VW8Z IP RF");
		nomeComercial.put("VWAWEB_4G_MINI_EXP", "Módulo 4G Mini");
	}

	public byte[] getChave() {
		return chave;
	}

	public void setChave(byte[] value) {
		// Arrays.equals compares contents and treats two nulls as equal, so setting the same key
		// again does not mark the installation as altered.
		if (Arrays.equals(this.chave, value) == false) {
			this.chave = value;
			super.setAlterado(true);
		}
	}

	public Boolean getEventosDirect() {
		return eventosDirect;
	}

	public void setEventosDirect(Boolean value) {
		// Null-safe comparison: only a real change of value marks the installation as altered.
		if ((this.eventosDirect == null && value != null) || (this.eventosDirect != null && this.eventosDirect.equals(value) == false)) {
			this.eventosDirect = value;
			super.setAlterado(true);
		}
	}

	@Override
	public String getNumSerie() {
		// For cloud users the serial is the first 8 characters, e.g. "12345678@cloud" gives
		// "12345678".
		if (user.endsWith("@cloud"))
			return user.substring(0, 8);
		return user;
	}

	@Override
	public void configurarPadroes(Context ctx) {
		super.configurarPadroes(ctx);

		// Defaults are created only when no channels exist, so channels the user already edited
		// are never replaced: one unnamed channel, plus an "Alarmes" channel with event filter 1,
		// restore filter 0 and its own sound.
		if (channels.size() == 0) {
			ChannelData channelTodos = channels.criarNovo();
			channelTodos.setNome("");

			ChannelData channelAlarmes = channels.criarNovo();
			channelAlarmes.setNome(ctx.getString(R.string.Alarmes));
			channelAlarmes.setFiltroEvento(1);
			channelAlarmes.setFiltroRestauro(0);
			channelAlarmes.setSomNotif("ambulancia");
		}
	}

	@Override
	void loadJSON(JsonObject jobj, InstalacaoData inst, Log log) {
		// The ddns fields live at the top level, not inside "instalacao".
		ddnsOnline = jobj.getBoolean("ddnsOnline");
		ddnsData = jobj.getLong("ddnsData");
		JsonObject jinst = jobj.getObject("instalacao");
		if (jinst != null) {
			Boolean value = jinst.getBoolean("temCloud");
			// If "temCloud" is absent, fall back to the "@cloud" suffix of the user.
			temViawebCloud = value != null ? value.booleanValue() : user.endsWith("@cloud");
			chave = jinst.getHexaAES("chave", log);
			eventosDirect = jinst.getBoolean("eventosDirect");
			dataUltimoComandoInterno = jinst.getLong("dataUltimoComandoInterno");
			dataUltimoComandoExterno = jinst.getLong("dataUltimoComandoExterno");
			dataUltimaTentativaExterno = jinst.getLong("dataUltimaTentativaExterno");
		}
		licencas.loadJSON(jobj, this, log);
		super.loadJSON(jobj, this, log);
	}

	boolean reloadJSON(JsonObject jobj, Log log) {
		// A null jobj clears both ddns fields.
		ddnsOnline = jobj == null ? null : jobj.getBoolean("ddnsOnline");
		ddnsData = jobj == null ? null : jobj.getLong("ddnsData");

		// When an initial merge is allowed, local non-null values win and only fields that are
		// still null are filled from JSON; otherwise JSON overwrites them.
		boolean clearFirst = !permitirMergeInicial;
		if (jobj != null && jobj.getInteger("versaoInstalacao") != null) {
			JsonObject jinst = jobj.getObject("instalacao");
			Boolean temCloud = jinst == null ? null : jinst.getBoolean("temCloud");
			if (clearFirst || temViawebCloud == null)
				temViawebCloud = temCloud != null ? temCloud.booleanValue() : user.endsWith("@cloud");
			byte[] _chave = jinst == null ? null : jinst.getHexaAES("chave", log);
			if (clearFirst || this.chave == null)
				this.chave = _chave;
			Boolean eventosDirect = jinst == null ? null : jinst.getBoolean("eventosDirect");
			if (clearFirst || this.eventosDirect == null)
				setEventosDirect(eventosDirect);
		}
		boolean changed = super.reloadJSON(jobj, this, log);
		// licencas.reloadJSON always runs after the base reload; the result is true if either one
		// reports a change.
		return !licencas.reloadJSON(jobj, this, log, clearFirst) ? changed : true;
	}

	@Override
	JsonObject gerarJSON(IJsonData.SalvarPara salvarPara, Log log) {
		JsonObject jobj = super.gerarJSON(salvarPara, log);
		JsonObject jobjInstalacao = jobj == null ? null : jobj.getObject("instalacao");
		if (jobjInstalacao != null) {
			// The key and eventosDirect go to every destination, while the cloud flag and the
			// command timestamps are written only when saving to disk.
			jobjInstalacao.putHexaAES("chave", chave, log);
			jobjInstalacao.put("eventosDirect", eventosDirect);
			if (salvarPara == IJsonData.SalvarPara.DISCO) {
				jobjInstalacao.put("temCloud", temViawebCloud);
				jobjInstalacao.put("dataUltimoComandoInterno", dataUltimoComandoInterno);
				jobjInstalacao.put("dataUltimoComandoExterno", dataUltimoComandoExterno);
				jobjInstalacao.put("dataUltimaTentativaExterno", dataUltimaTentativaExterno);
			}
		}
		return jobj;
	}

	@Override
	void gerarJSONArrays(JsonObject jobjFilho, IJsonData.SalvarPara salvarPara, Log log) {
		super.gerarJSONArrays(jobjFilho, salvarPara, log);
		licencas.gerarJSON(jobjFilho, salvarPara, log);
	}

	@Override
	JsonObject gerarVerificacaoConfig() {
		JsonObject jobjFilho = super.gerarVerificacaoConfig();
		// A pending activation change takes precedence over the current state; licenses are left
		// out of the check only for a deactivated installation.
		InstalacaoAtivo ativo = super.getChangeAtivo();
		if (ativo == null)
			ativo = getAtivo();
		if (ativo != InstalacaoAtivo.DESATIVADO)
			licencas.gerarVerificacaoConfig(jobjFilho);
		return jobjFilho;
	}

	@Override
	boolean salvarVersoesConfig(JsonObject jobjResposta, Log log) {
		boolean changed = super.salvarVersoesConfig(jobjResposta, log);
		licencas.salvarVersoesConfig(jobjResposta, log);
		// After the license versions are saved, the license list is rebuilt from the response with
		// clearFirst true, so local entries are replaced; the return value reflects only the base
		// class.
		licencas.reloadJSON(jobjResposta, this, log, true);
		return changed;
	}

	@Override
	boolean podeExcluir(Log log) {
		int licencaCount = licencas.size();
		// Any license still marked as altered blocks deletion before the base checks run.
		for (int i = licencaCount - 1; i >= 0; i--) {
			LicencaData licenca = licencas.valueAtIndex(i);
			Boolean alterado = licenca.getAlterado();
			if (alterado != null && alterado) {
				log.write("Instalacao %s nao pode ser excluida pois possui licencas pendentes", user);
				return false;
			}
		}
		return super.podeExcluir(log);
	}

	@Override
	public String getNomeAlarme() {
		String nome = super.getNomeAlarme();
		if (nome != null)
			return nome;
		String eqto = super.getNomeEqto();
		// With no equipment code, or "VW16Z", only the user is shown; a known code gives e.g.
		// "Central VW8Z IP - user", and an unknown one gives "CODE - user".
		if (eqto == null || eqto.equals("VW16Z"))
			return user;
		nome = nomeComercial.get(eqto);
		return nome == null ? eqto + " - " + user : nome + " - " + user;
	}

	public LicencaData getLicencaValida() {
		LicencaData melhorLic = null;
		TipoLicenca melhorTipo = null;
		int licCount = licencas.size();
		// Scans from last to first and keeps only valid licenses with a type: a higher type value
		// replaces the current best, and for equal types the later expiry wins, provided both
		// expiries are known. When expiries are equal, the license found first, which is the one
		// with the higher index, stays.
		for (int i = licCount - 1; i >= 0; i--) {
			LicencaData licenca = licencas.valueAtIndex(i);
			if (licenca.isValida()) {
				TipoLicenca tipo = licenca.getTipo();
				if (tipo != null) {
					if (melhorTipo != null && melhorTipo.getValue() >= tipo.getValue()) {
						if (melhorTipo.getValue() != tipo.getValue())
							continue;
						// prioridade com o mais recente
						Long validade = licenca.getValidade();
						Long validadeMelhor = melhorLic.getValidade();
						if (validade == null || validadeMelhor == null || validadeMelhor >= validade)
							continue;
					}
					melhorTipo = tipo;
					melhorLic = licenca;
				}
			}
		}
		return melhorLic;
	}

	@Override
	public boolean temLicencaDemo() {
		LicencaData licencaValida = getLicencaValida();
		return licencaValida != null;
	}

	@Override
	public boolean podeSolicitarDemo() {
		// A demo can be requested only while no license at all is stored, expired ones included.
		return licencas.size() == 0;
	}

	@Override
	public boolean temLicencaPlus() {
		LicencaData licencaValida = getLicencaValida();
		TipoLicenca tipo = licencaValida != null ? licencaValida.getTipo() : null;
		// The best license counts as Plus when its type value is at least PLUS's, so any higher
		// type also qualifies.
		return tipo != null && tipo.getValue() >= TipoLicenca.PLUS.getValue();
	}

	public Long calcularValidadeLicenca(TipoLicenca tipoLicenca) {
		if (tipoLicenca == TipoLicenca.DEMO)
			return calcularValidadeLicenca(tipoLicenca, 30);
		return calcularValidadeLicenca(tipoLicenca, 365);
	}

	/**
	 * Returns epoch seconds counted from local midnight today, since guia drops the time of day.
	 * DIRECT or a null day count means no expiry.
	 */
	private Long calcularValidadeLicenca(TipoLicenca tipoLicenca, Integer quantDias) {
		if (tipoLicenca == TipoLicenca.DIRECT || quantDias == null)
			return null;

		Calendar agora = GregorianCalendar.getInstance();
		GregorianCalendar guia = new GregorianCalendar(agora.get(Calendar.YEAR), agora.get(Calendar.MONTH), agora.get(Calendar.DAY_OF_MONTH));
		if (tipoLicenca == TipoLicenca.DEMO) {
			guia.add(Calendar.DAY_OF_YEAR, quantDias.intValue());
			Long validade = guia.getTimeInMillis() / 1000;
			return validade;
		} else {
			// A non-demo license extends from the latest existing expiry after today: for PLUS any
			// license counts, for other types only CONDOMINIO and DEMO ones. Example: a PLUS
			// bought while another license expires in 100 days ends 465 days from today.
			long dataInicio = guia.getTimeInMillis() / 1000;

			// Comeca a contar a partir da maior validade ja existente
			int licencaCount = licencas.size();
			for (int i = 0; i < licencaCount; i++) {
				LicencaData licenca = licencas.valueAtIndex(i);
				Long validade = licenca.getValidade();
				if (validade != null) {
					TipoLicenca tipo = licenca.getTipo();
					if ((tipoLicenca == TipoLicenca.PLUS || tipo == TipoLicenca.CONDOMINIO || tipo == TipoLicenca.DEMO) //
							&& validade > dataInicio)
						dataInicio = validade;
				}
			}

			guia.setTimeInMillis(dataInicio * 1000);
			guia.add(Calendar.DAY_OF_YEAR, quantDias.intValue());
			Long validade = guia.getTimeInMillis() / 1000;
			return validade;
		}
	}

	/**
	 * Returns whole days, or null when the type is DIRECT or unknown or there is no expiry.
	 */
	public Integer calcularRestanteLicenca(LicencaData lic) {
		TipoLicenca tipo = lic.getTipo();
		if (tipo == null || tipo == TipoLicenca.DIRECT)
			return null;

		Long validade = lic.getValidade();
		if (validade == null)
			return null;

		Calendar agora = GregorianCalendar.getInstance();
		GregorianCalendar guia = new GregorianCalendar(agora.get(Calendar.YEAR), agora.get(Calendar.MONTH), agora.get(Calendar.DAY_OF_MONTH));
		if (tipo == TipoLicenca.DEMO)
			return (int) (validade - guia.getTimeInMillis() / 1000) / 86400; // intervalo em dias
		else {
			// Procura uma licenca anterior. Se não houver, calcula um ano antes da validade.
			agora.setTimeInMillis(validade * 1000);
			agora.add(Calendar.DAY_OF_YEAR, -365);
			long inicio = agora.getTimeInMillis() / 1000;
			if (guia.after(agora)) {
				// se agora for maior que o inicio, usar agora como inicio.
				inicio = guia.getTimeInMillis() / 1000;
			}

			int licencaCount = licencas.size();
			for (int i = 0; i < licencaCount; i++) {
				LicencaData licencaOutra = licencas.valueAtIndex(i);
				if (licencaOutra.idLicenca != lic.idLicenca) {
					Long validadeOutra = licencaOutra.getValidade();
					if (validadeOutra != null && validadeOutra < validade && inicio < validadeOutra)
						inicio = validadeOutra;
				}
			}
			return (int) ((validade - inicio) / 86400); // intervalo em dias
		}
	}

	public void adicionarLicenca(Purchase purchase, TipoLicenca tipoLicenca) {
		// The day count passed here only drives the condominium shift, because the purchase path
		// takes its expiry from the public calcularValidadeLicenca (30 days for DEMO, else 365).
		adicionarLicenca(purchase, null, tipoLicenca, tipoLicenca == TipoLicenca.DIRECT ? null : 365);
	}

	public void adicionarLicenca(LicencaData lic, Integer quantDias) {
		TipoLicenca tipo = lic.getTipo();
		// A license without a type is handled as DIRECT, which gives it no expiry.
		adicionarLicenca(null, lic, tipo == null ? TipoLicenca.DIRECT : tipo, quantDias);
	}

	private void adicionarLicenca(Purchase purchase, LicencaData lic, TipoLicenca tipoLicenca, Integer quantDias) {
		Long validadeReal = null;
		if (purchase != null)
			validadeReal = calcularValidadeLicenca(tipoLicenca);
		else if (lic != null)
			validadeReal = calcularValidadeLicenca(tipoLicenca, quantDias);
		int licencaCount = licencas.size();
		// Se for condominio, acresentar proporcional a data de validade das Plus, para expirar no dia
		// fixo
		if (tipoLicenca == TipoLicenca.CONDOMINIO && validadeReal != null && quantDias != null) {
			Calendar agora = GregorianCalendar.getInstance();
			agora.setTimeInMillis(validadeReal * 1000);
			agora.add(Calendar.DAY_OF_YEAR, -quantDias);
			long minValidadeAntiga = agora.getTimeInMillis() / 1000;

			for (int i = 0; i < licencaCount; i++) {
				LicencaData licenca = licencas.valueAtIndex(i);
				TipoLicenca tipo = licenca.getTipo();
				if (tipo == TipoLicenca.PLUS) {
					Long validadeLicenca = licenca.getValidade();
					if (validadeLicenca != null && validadeLicenca >= minValidadeAntiga) {
						agora.setTimeInMillis(validadeLicenca * 1000);
						agora.add(Calendar.DAY_OF_YEAR, quantDias);
						licenca.setValidade(agora.getTimeInMillis() / 1000);
					}
				}
			}
		}

		if (purchase != null) {
			// A purchase creates a new entry, turning the purchase time from milliseconds into
			// seconds; a given license is added as it is and marked as altered.
			LicencaData licenca = licencas.criarNovo();
			licenca.setTipo(tipoLicenca);
			licenca.setDataCompra(purchase.getPurchaseTime() / 1000);
			licenca.setTransacao(purchase.getOrderId());
			licenca.setValidade(validadeReal);
		} else if (lic != null) {
			licencas.add(lic);
			lic.setValidade(validadeReal);
			lic.setAlterado(true);
		}
	}

	public Integer removerLicenca(LicencaData lic) {
		// Returns null, changing nothing, if no stored license has the same idLicenca.
		boolean found = false;
		int licencaCount = licencas.size();
		for (int i = 0; i < licencaCount; i++) {
			LicencaData licenca = licencas.valueAtIndex(i);
			if (licenca.idLicenca == lic.idLicenca) {
				found = true;
				break;
			}
		}
		if (found == false)
			return null;

		Long validadeAntiga = lic.getValidade();
		Integer dias = calcularRestanteLicenca(lic);
		// The removed license's remaining days are taken off every other license that expires on
		// or after it. Example: removing one that ends on day 400 with 200 days left moves a
		// license ending on day 500 to day 300. When no count is available, nothing is shifted.
		if (validadeAntiga != null && dias != null) {
			Calendar cal = GregorianCalendar.getInstance();
			for (int i = 0; i < licencaCount; i++) {
				LicencaData licenca = licencas.valueAtIndex(i);
				if (licenca.idLicenca != lic.idLicenca) {
					Long validadeLicenca = licenca.getValidade();
					if (validadeLicenca != null && validadeLicenca >= validadeAntiga) {
						cal.setTimeInMillis(validadeLicenca * 1000);
						cal.add(Calendar.DAY_OF_YEAR, -dias.intValue());
						licenca.setValidade(cal.getTimeInMillis() / 1000);
					}
				}
			}
		}
		licencas.remove(lic);
		return dias;
	}

	public boolean temDirect() {
		return chave != null;
	}

	public boolean temAlarmenet() {
		return temViawebCloud != null && temViawebCloud.booleanValue();
	}

	public boolean temCloud() {
		return temViawebCloud != null && temViawebCloud.booleanValue();
	}

	@Override
	public TipoConexaoIP getTipoConexao(Reachability reachability, Log log) {
		TipoConexaoIP tipo = super.getTipoConexao(reachability, log);
		// With no key, the cloud is the only route besides asking for configuration. With a key
		// and an external connection, the cloud is preferred when its last accepted command is
		// newer than the last external one; a missing timestamp counts as 0.
		if (tipo != TipoConexaoIP.SEM_CONEXAO) {
			if (temDirect() == false) {
				if (temAlarmenet()) {
					return TipoConexaoIP.VIA_ALARMENET;
				} else {
					return TipoConexaoIP.FALTA_CONFIGURAR;
				}
			} else if (tipo == TipoConexaoIP.CONEXAO_EXTERNA && temAlarmenet()) {
				Long dataExterno = dataUltimoComandoExterno != null ? dataUltimoComandoExterno.longValue() : 0;
				Long dataAlarmenet = dataUltimoComandoAlarmenet != null ? dataUltimoComandoAlarmenet.longValue() : 0;
				if (dataAlarmenet > dataExterno) {
					// Prioridade para Alarmenet quando foi o ultimo a aceitar um comando
					return TipoConexaoIP.VIA_ALARMENET;
				}
			}
		}

		return tipo;
	}

	@Override
	public String getEnderecoStr(TipoConexaoIP ultimoTipo) {
		if (ultimoTipo == TipoConexaoIP.VIA_ALARMENET)
			return "VIAWEB cloud";
		return super.getEnderecoStr(ultimoTipo);
	}

	public void atualizarDirectWifi(EquipamentoData eqto, byte[] chave, AuthNumData authNum) {
		super.setNomeEqto(eqto.descricaoEqto);
		super.setProtocoloNovo(true);
		atualizarIPWifi(eqto);
		setChave(chave);
		// The auth number goes into the internal IPv6 slot when the device reported an IPv6
		// address, otherwise into the IPv4 slot.
		setAuthNum(eqto.enderecoIPv6 != null ? TipoConexaoDirect.INTERNA_IPv6 : TipoConexaoDirect.INTERNA_IPv4, authNum);
	}

	public boolean atualizarIPWifi(EquipamentoData eqto) {
		boolean changed = false;
		// A null address from the equipment leaves the stored one as it is.
		if (eqto.enderecoIPv6 != null && eqto.enderecoIPv6.equals(super.getEnderecoIPv6()) == false) {
			changed = true;
			super.setEnderecoIPv6(eqto.enderecoIPv6);
		}
		if (eqto.enderecoIPv4 != null && eqto.enderecoIPv4.equals(super.getEnderecoIPv4()) == false) {
			changed = true;
			setEnderecoIPv4(eqto.enderecoIPv4);
		}
		Integer port = super.getPortaInt();
		// Also reports a change when no port was stored before or the port differs; the port is
		// then written every time.
		if (changed || port == null || eqto.porta != port.intValue())
			changed = true;
		super.setPortaInt(eqto.porta);
		return changed;
	}

	public AuthNumData getAuthNum(TipoConexaoDirect tipo) {
		return authNums[tipo.getValue()];
	}

	public void setAuthNum(TipoConexaoDirect tipo, AuthNumData authNum) {
		authNums[tipo.getValue()] = authNum;
	}
}
