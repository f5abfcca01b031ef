package torlelor.viawebmobile.viaweb;

import android.util.SparseArray;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class EstadoZonasCDx30 extends BaseCampoDados {
	private byte periferico;
	private int primeiraZona;
	private int qtdMax;
	private ZonaStatus[] zonasStatus;
	
	EstadoZonasCDx30(byte periferico, int primeiraZona, int qtdMax) {
		super((byte) 48);
		this.periferico = periferico;
		this.primeiraZona = primeiraZona;
		this.qtdMax = qtdMax;
		this.protocoloNovo = true;
	}

	EstadoZonasCDx30(int primeiraZona, int qtdMax) {
		this((byte)0, primeiraZona, qtdMax);
	}
	
	@Override
	boolean anexarCampoDados(BaseCampoDados campoDados) {
		if(campoDados.getClass() == EstadoZonasCDx30.class) {
			EstadoZonasCDx30 estadoZonasCDx30 = (EstadoZonasCDx30) campoDados;
			if(estadoZonasCDx30.periferico == this.periferico) {
				// The merged request spans from the lower first zone to the higher end. For
				// example, 1+8 (zones 1..8) and 5+10 (zones 5..14) become 1+14. Disjoint ranges
				// also merge into one span: 1+2 and 10+2 become 1+11.
				int primeiraZona = this.primeiraZona < estadoZonasCDx30.primeiraZona ? this.primeiraZona : estadoZonasCDx30.primeiraZona;
				int ultimaZona = this.primeiraZona + this.qtdMax > estadoZonasCDx30.primeiraZona + estadoZonasCDx30.qtdMax ? this.primeiraZona + this.qtdMax : estadoZonasCDx30.primeiraZona + estadoZonasCDx30.qtdMax;
				this.primeiraZona = primeiraZona;
				this.qtdMax = ultimaZona - primeiraZona;
				return true;
			}
		}
		// A field of another type, or one for another peripheral, is left to the base class to
		// decide.
		return super.anexarCampoDados(campoDados);
	}

	@Override
	int getSingleByteArraySize() {
		// The five bytes are the peripheral, the first zone MSB and LSB, and the count MSB and
		// LSB, written in that order by preencherByteArray.
		return super.getSingleByteArraySize() + 5;
	}

	@Override
	int preencherByteArray(byte[] buffer, int offset) {
		offset = super.preencherByteArray(buffer, offset);
		buffer[offset] = periferico;
		buffer[++offset] = ByteUtil.getMSB(primeiraZona);
		buffer[++offset] = ByteUtil.getLSB(primeiraZona);
		buffer[++offset] = ByteUtil.getMSB(qtdMax);
		buffer[++offset] = ByteUtil.getLSB(qtdMax);
		return ++offset;
	}
	
	@Override
	StringBuilder toDebugString() {
		return super.toDebugString().append("(").append(primeiraZona).append("+").append(qtdMax).append(")");
	}

	EstadoZonasCDx30(byte[] buffer, int startIndex) throws AppException {
		super((byte) 48, buffer, startIndex);
		// Skips the header bytes already consumed by the base constructor.
		startIndex += super.getSingleByteArraySize();
		// The payload must hold at least the peripheral byte and the two-byte first zone.
		if(tamanhoRecebido < 3)
			throw new AppException("Formato invalido");
		periferico = buffer[startIndex];
		primeiraZona = ByteUtil.getInt(buffer[startIndex + 1], buffer[startIndex + 2]);
		// Every byte after the first three is one zone. For example, tamanhoRecebido 7 gives 4
		// zones starting at primeiraZona.
		qtdMax = tamanhoRecebido - 3;
		zonasStatus = new ZonaStatus[qtdMax];
		for(int i = 3; i < tamanhoRecebido; i++) {
			// Bits 0 to 5 of each byte become the six flags, in constructor order, and bits 6 and
			// 7 are ignored. The i-th status byte belongs to zone primeiraZona + (i - 3).
			zonasStatus[i - 3] = new ZonaStatus(primeiraZona + i - 3, (buffer[startIndex + i] & 1) == 1, (buffer[startIndex + i] & 2) == 2, 
					(buffer[startIndex + i] & 4) == 4, (buffer[startIndex + i] & 8) == 8, (buffer[startIndex + i] & 16) == 16, 
					(buffer[startIndex + i] & 32) == 32);
		}
		protocoloNovo = true;
	}

	@Override
	Boolean processarResposta(BaseCampoDados campoDados, InstalacaoData configuracao, Log logger) {
		logger.write("Resposta de um EstadoZonas %s", toString());
		// The map is created on first use. Entries for zones already present are replaced, and
		// zones outside this reply are kept.
		if(configuracao.zonasStatus == null)
			configuracao.zonasStatus = new SparseArray<>();
		for(ZonaStatus zonaStatus : zonasStatus)
			configuracao.zonasStatus.put(zonaStatus.zona, zonaStatus);
		return null;
	}
}
