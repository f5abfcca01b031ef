/*
 * Builds and parses data field 13, which asks the panel for a batch of event messages and carries
 * them back. The request sends a 16-bit start position and asks for up to 100 messages. The reply
 * constructor reads a start position and then 10-byte records, each stored in its own versioned
 * array under consecutive indexes. processarResposta then hands every received message to the
 * installation's local message array, creating that array the first time it is needed.
 */
package torlelor.viawebmobile.viaweb;

import java.util.Arrays;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.MensagemData;
import torlelor.viawebmobile.config.VersionadoArray;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;

class BufferEventosCDx0D extends BaseCampoDados {

	/**
	 * Sent as the single "number of messages" byte of the request; 100 fits in a signed byte.
	 */
	private static final int BUFFEREVENTOS_MAXQTD = 100;
	
	public VersionadoArray<MensagemData> mensagens;

	private int position;

	BufferEventosCDx0D(int position) {
		super((byte) 13);
		mensagens =
				new VersionadoArray<MensagemData>(new MensagemData(0, null),
						"versaoMensagem",
						"mensagens",
						"removidoMensagens",
						"todasMensagens",
						"idMensagem",
						null);
		this.position = position;
		protocoloNovo = true;
	}

	BufferEventosCDx0D() {
		this(0);
	}

	@Override
	boolean anexarCampoDados(BaseCampoDados campoDados) {
		// A second buffer request merges into this one, so only one is sent and this instance's
		// position is the one used.
		if (campoDados.getClass() == BufferEventosCDx0D.class) {
			return true;
		}
		return super.anexarCampoDados(campoDados);
	}

	@Override
	int getSingleByteArraySize() {
		int tam = super.getSingleByteArraySize();
		tam += 5; // 1-ptc + 2-pos + 1-indicador + 1-qtd de mensagens
		return tam;
	}

	@Override
	int preencherByteArray(byte[] buffer, int pos) {
		pos = super.preencherByteArray(buffer, pos);
		// Leading zero byte, counted as the "ptc" byte in getSingleByteArraySize.
		buffer[pos++] = 0;
		// Only the low 16 bits of position are sent; for example, 300 goes out as 0x01, 0x2C.
		buffer[pos++] = (byte)(position >> 8); // byte alto do ponteiro
		buffer[pos++] = (byte)(position & 0xFF); // byte baixo do ponteiro
		buffer[pos++] = 0;						// indicador de byte extendido
		buffer[pos++] = BUFFEREVENTOS_MAXQTD; // #mensagens a receber
		return pos;
	}

	BufferEventosCDx0D(byte[] buffer, int pos) throws AppException {
		super((byte) 13, buffer, pos);
		mensagens =
				new VersionadoArray<MensagemData>(new MensagemData(0, null),
						"versaoMensagem",
						"mensagens",
						"removidoMensagens",
						"todasMensagens",
						"idMensagem",
						null);
		pos += super.getSingleByteArraySize();

		// At least 3 header bytes (one skipped byte plus a 2-byte position) and one 10-byte record
		// are required.
		if (tamanhoRecebido < 13) {
			throw new AppException("Formato invalido");
		}
		// falta: position
		pos++;
		int posicao = (buffer[pos++] & 0xFF) * 256 +
				(buffer[pos++] & 0xFF);

		// qualquer inconsistencia (sobra de lixo no final) é ignorada
		int qtdMsgs = (tamanhoRecebido - 3) / 10;
		for (int i = 0; i < qtdMsgs; i++) {
			// Records fill indexes in order from the position the panel reported.
			MensagemData mensagem = mensagens.obterCriar(posicao++);
			mensagem.fillWithBytes(Arrays.copyOfRange(buffer, pos, pos + 10));
			pos += 10;
		}
		protocoloNovo = true;
	}

	@Override
	Boolean processarResposta(BaseCampoDados campoDados, InstalacaoData install, Log log) {
		log.write("Resposta de um BufferEventos %s", this.toString());
		if (install.mensagensLocais == null) {
			install.mensagensLocais =
					new VersionadoArray<MensagemData>(new MensagemData(0, null),
							"versaoMensagem",
							"mensagens",
							"removidoMensagens",
							"todasMensagens",
							"idMensagem",
							null);
		}
		// Each received message is passed to trocarID on the local array together with its own
		// idMensagem, walking from the last index to the first.
		for (int i = mensagens.size() - 1; i >= 0; i--) {
			MensagemData mensagem = mensagens.valueAtIndex(i);
			install.mensagensLocais.trocarID(mensagem, mensagem.idMensagem);
		}
		return null;
	}
}
