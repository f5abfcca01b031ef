/*
 * Builds the status request (command byte 0x03 followed by one peripheral byte) and parses the
 * panel's reply into boolean flags plus partition, zone, output, communication and power-supply
 * status objects. The request constructors leave every flag false except temBarramento, and they
 * leave the status arrays null. The parsing constructor reads bytes in a fixed order after the
 * base header and throws when the reply is too short. processarResposta copies the parsed
 * partitions, zones, outputs and power supply into the shared InstalacaoData maps by number, so it
 * needs an instance built from a reply.
 */
package torlelor.viawebmobile.viaweb;

import android.util.SparseArray;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class GetStatusCDx03 extends BaseCampoDados {
	/**
	 * Written as the single payload byte of the request. It becomes 0 when merged with a request
	 * for another peripheral, and it is always 0 on a parsed reply.
	 */
	private byte periferico;

	//Central
	private boolean temBarramento;
	private boolean sireneTocando;
	private boolean isInnovanet;
	private boolean falhaBateria;
	private boolean falhaRedeEletrica;
	private boolean falhaSirene;
	private boolean falhaTensaoPeriferico;
	private boolean falhaComunicacao;
	private boolean falhaTamper;
	private boolean problemaPeriferico;
	private boolean falhaLinhaTelefonica;
	private boolean buffer1NaoVazio;
	private boolean buffer2NaoVazio;
	private boolean buffer3NaoVazio;
	private boolean setFechado;
	private boolean problemaComunicacaoReceiver;
	private boolean horaErrada;
	private boolean tensaoPlacaBaixa;
	private boolean terminalLogado;
	private boolean centralConectada;
	private boolean pgmAtivada;

	/**
	 * These status objects are filled only by the parsing constructor. processarResposta iterates
	 * over them, so on a request-side instance they are null.
	 */
	private ParticaoStatus[] particoesStatus; // 8 particoes
	private ZonaStatus[] zonasStatus; // 32 zonas
	private SaidaStatus[] saidasStatus; // Sirene e PGM
	private ComunicacaoStatus[] comunicacoesStatus; // Buffers e falha linha telefonica
	private FonteStatus fonteStatus;

	/**
	 * Request-side constructor. Only periferico and the flag defaults are set here, and no status
	 * objects are built.
	 */
	GetStatusCDx03(byte periferico) {
		super((byte) 0x03);
		this.periferico = periferico;

		//Central
		temBarramento = true;
		sireneTocando = false;
		isInnovanet = false;
		falhaBateria = false;
		falhaRedeEletrica = false;
		falhaSirene = false;
		falhaTensaoPeriferico = false;
		falhaComunicacao = false;
		falhaTamper = false;
		problemaPeriferico = false;
		falhaLinhaTelefonica = false;
		buffer1NaoVazio = false;
		buffer2NaoVazio = false;
		buffer3NaoVazio = false;
		setFechado = false;
		problemaComunicacaoReceiver = false;
		horaErrada = false;
		tensaoPlacaBaixa = false;
		terminalLogado = false;
		centralConectada = false;
		pgmAtivada = false;

		protocoloNovo = false;
	}

	GetStatusCDx03() {
		this((byte) 0);
	}

	@Override
	boolean anexarCampoDados(BaseCampoDados campoComparar) {
		// The check uses the exact class, so subclasses fall through to the base merge. Two status
		// requests always merge, and if their peripherals differ (for example 5 and 7) the merged
		// request asks for peripheral 0.
		if (campoComparar.getClass() == GetStatusCDx03.class) {
			GetStatusCDx03 cdx03 = ((GetStatusCDx03) campoComparar);
			if (cdx03.periferico != this.periferico)
				this.periferico = 0;
			return true;
		} else {
			return super.anexarCampoDados(campoComparar);
		}
	}

	@Override
	int getSingleByteArraySize() {
		// Adds the one byte that preencherByteArray writes. Both methods must stay in step, or the
		// buffer is sized wrong.
		return super.getSingleByteArraySize() + 1;
	}

	@Override
	int preencherByteArray(byte[] arr, int offSet) {
		int pos = super.preencherByteArray(arr, offSet);

		// Returns the next free index so the caller can keep writing after this field.
		arr[pos++] = this.periferico;
		return pos;
	}

	GetStatusCDx03(byte[] recebido, int offSet) throws AppException {
		super((byte) 0x03, recebido, offSet);
		this.periferico = 0;

		// Skips the header using the base size, not this override, which would also count the
		// outgoing peripheral byte.
		int pos = offSet + super.getSingleByteArraySize();

		// A reply shorter than 18 bytes throws "Formato invalido" before any status object is
		// built.
		if (this.tamanhoRecebido >= (18)) {
			//Central
			this.temBarramento = (recebido[pos] & (1 << 0)) != 0;
			this.sireneTocando = (recebido[pos] & (1 << 1)) != 0;
			this.isInnovanet = (recebido[pos] & (1 << 2)) != 0;
			pos++;

			this.falhaBateria = (recebido[pos] & (1 << 0)) != 0;
			this.falhaRedeEletrica = (recebido[pos] & (1 << 1)) != 0;
			this.falhaSirene = (recebido[pos] & (1 << 2)) != 0;
			this.falhaTensaoPeriferico = (recebido[pos] & (1 << 3)) != 0;
			this.falhaComunicacao = (recebido[pos] & (1 << 4)) != 0;
			this.falhaTamper = (recebido[pos] & (1 << 5)) != 0;
			this.problemaPeriferico = (recebido[pos] & (1 << 6)) != 0;
			this.falhaLinhaTelefonica = (recebido[pos] & (1 << 7)) != 0;
			pos++;

			this.buffer1NaoVazio = (recebido[pos] & (1 << 0)) != 0;
			this.buffer2NaoVazio = (recebido[pos] & (1 << 1)) != 0;
			this.buffer3NaoVazio = (recebido[pos] & (1 << 2)) != 0;
			this.setFechado = (recebido[pos] & (1 << 3)) != 0;
			this.problemaComunicacaoReceiver = (recebido[pos] & (1 << 4)) != 0;
			this.horaErrada = (recebido[pos] & (1 << 5)) != 0;
			this.tensaoPlacaBaixa = (recebido[pos] & (1 << 6)) != 0;
			this.terminalLogado = (recebido[pos] & (1 << 7)) != 0;
			pos++;

			this.centralConectada = (recebido[pos] & (1 << 0)) != 0;
			this.pgmAtivada = (recebido[pos] & (1 << 1)) != 0;
			pos++;

			this.particoesStatus = new ParticaoStatus[8];
			for (int i = 0; i < 8; ++i) {
				// Bit i marks partition i+1 as armed; for example, 0x05 arms partitions 1 and 3.
				// Disparada is never set by this reply.
				this.particoesStatus[i] = new ParticaoStatus(i + 1, (recebido[pos] & (1 << i)) != 0, false);
			}
			pos++;

			this.zonasStatus = new ZonaStatus[32];
			// Bytes pos to pos+3 give the first flag for zones 1-8, 9-16, 17-24 and 25-32, and
			// bytes pos+4 to pos+7 give the second flag for the same zones. For example, bit 2 of
			// pos+1 belongs to zone 11. Every zone copies the panel-wide falhaTamper.
			for (int i = 0; i < 8; ++i) {
				this.zonasStatus[i] = new ZonaStatus(i + 1, (recebido[pos + 0] & (1 << i)) != 0, (recebido[pos + 4] & (1 << i)) != 0, false, //Nao tem variacao
						false, //Nao tem memoria
						this.falhaTamper,
						false); //Nao tem desviada
				this.zonasStatus[i + 8] = new ZonaStatus(i + 9, (recebido[pos + 1] & (1 << i)) != 0, (recebido[pos + 5] & (1 << i)) != 0, false, //Nao tem variacao
						false, //Nao tem memoria
						this.falhaTamper,
						false); //Nao tem desviada
				this.zonasStatus[i + 16] = new ZonaStatus(i + 17, (recebido[pos + 2] & (1 << i)) != 0, (recebido[pos + 6] & (1 << i)) != 0, false, //Nao tem variacao
						false, //Nao tem memoria
						this.falhaTamper,
						false); //Nao tem desviada
				this.zonasStatus[i + 24] = new ZonaStatus(i + 25, (recebido[pos + 3] & (1 << i)) != 0, (recebido[pos + 7] & (1 << i)) != 0, false, //Nao tem variacao
						false, //Nao tem memoria
						this.falhaTamper,
						false); //Nao tem desviada
			}
			pos += 8;

			this.saidasStatus = new SaidaStatus[2];
			// Output 1 is built from the siren flags, passing falhaSirene twice. Output 2 is built
			// only from pgmAtivada.
			this.saidasStatus[0] = new SaidaStatus(1, this.sireneTocando, this.falhaSirene, this.falhaSirene, true, 0, -1);
			this.saidasStatus[1] = new SaidaStatus(2, this.pgmAtivada, false, false, false, 0, -1);
			// Skips one byte without reading it here; the line below reads it back through pos-1.
			pos++;

			this.comunicacoesStatus = new ComunicacaoStatus[4];
			// Quantidade vem no byte anterior ao dos bits de comunicacao
			int qtdEventosFalha = ByteUtil.getInt((byte) 0, recebido[pos - 1]);
			// Bits 0-2 of this byte set the flag of channels 1-3. A channel reports TRANSMITINDO
			// when its matching buffer flag is set and EM_REPOUSO otherwise, and all channels
			// share qtdEventosFalha.
			this.comunicacoesStatus[0] = new ComunicacaoStatus(1, false, false, (recebido[pos] & (1 << 0)) != 0, false, false, false, false, false,
					ComunicacaoStatus.TipoMeio.DESCONHECIDO, this.buffer1NaoVazio ? ComunicacaoStatus.StatusConexao.TRANSMITINDO
							: ComunicacaoStatus.StatusConexao.EM_REPOUSO, qtdEventosFalha);
			this.comunicacoesStatus[1] = new ComunicacaoStatus(2, false, false, (recebido[pos] & (1 << 1)) != 0, false, false, false, false, false,
					ComunicacaoStatus.TipoMeio.DESCONHECIDO, this.buffer2NaoVazio ? ComunicacaoStatus.StatusConexao.TRANSMITINDO
							: ComunicacaoStatus.StatusConexao.EM_REPOUSO, qtdEventosFalha);
			this.comunicacoesStatus[2] = new ComunicacaoStatus(3, false, false, (recebido[pos] & (1 << 2)) != 0, false, false, false, false, false,
					ComunicacaoStatus.TipoMeio.DESCONHECIDO, this.buffer3NaoVazio ? ComunicacaoStatus.StatusConexao.TRANSMITINDO
							: ComunicacaoStatus.StatusConexao.EM_REPOUSO, qtdEventosFalha);
			// Channel 4 is the telephone line. It is built from the panel flags
			// falhaLinhaTelefonica and falhaComunicacao, not from a bit of this byte.
			this.comunicacoesStatus[3] = new ComunicacaoStatus(4, this.falhaLinhaTelefonica, false, false, false, false, false, this.falhaComunicacao, this.falhaComunicacao,
					ComunicacaoStatus.TipoMeio.LINHA_TELEFONICA,
					ComunicacaoStatus.StatusConexao.EM_REPOUSO, qtdEventosFalha);

			this.fonteStatus = new FonteStatus(1, true, this.falhaBateria, this.falhaRedeEletrica, this.falhaTensaoPeriferico, -1);
			this.protocoloNovo = false;
		} else {
			throw new AppException("Formato invalido");
		}
	}

	@Override
	Boolean processarResposta(BaseCampoDados campoDados, InstalacaoData installData, Log log) {
		log.write("Resposta de um GetStatus %s", this.toString());

		if (installData.particoesStatus == null)
			installData.particoesStatus = new SparseArray<>();

		for (ParticaoStatus p : particoesStatus) {
			installData.particoesStatus.put(p.particao, p);
		}

		if (installData.zonasStatus == null)
			installData.zonasStatus = new SparseArray<>();

		for (ZonaStatus p : zonasStatus) {
			installData.zonasStatus.put(p.zona, p);
		}

		if (installData.saidasStatus == null)
			installData.saidasStatus = new SparseArray<>();

		for (SaidaStatus p : saidasStatus) {
			installData.saidasStatus.put(p.saida, p);
		}

		if (installData.fontesStatus == null)
			installData.fontesStatus = new SparseArray<>();

		installData.fontesStatus.put(fonteStatus.fonte, fonteStatus);
		return null;
	}
}
