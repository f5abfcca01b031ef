/*
 * Models the data fields of a Via Web message as a singly linked chain, where each field can be
 * built for sending or parsed from received bytes. Each field starts with a header of length low
 * byte, service type and, for "larger" types, length high byte. toByteArray sizes the whole chain
 * first, then has each node write its part in turn. The parsing constructor reads one field and
 * hands any non-zero remaining bytes to createFrom to build the next node.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

/**
 * 
 * Classe base para os Campos 'Dados' da mensagem do Via Web.
 * Eh usado para comandos e respostas.
 *
 */
abstract public class BaseCampoDados {

	/**
	 * Types 0x00 to 0x0A and 0xFF use a 2-byte header; every other type adds a third byte holding
	 * the length's high byte.
	 */
	private static boolean ByteIsMSB(byte b){
		return !((b>=0 && b<=0x0A) || (b==(byte)0xFF));
	}

	byte tipoServico;
	int tamanhoRecebido;
	BaseCampoDados proximoCampoDados;
	Boolean protocoloNovo;
	
	BaseCampoDados( byte tipoServico ){
		this.tipoServico = tipoServico;
		// -1 marks a field built locally for sending, not parsed from received bytes.
		this.tamanhoRecebido = -1;
	}
	
	/**
	 * Walks recursively to the tail, so the appended field ends up last in the chain.
	 */
	boolean anexarCampoDados( BaseCampoDados o ) {
		if (proximoCampoDados == null) {
			proximoCampoDados = o;
		} else {
			return proximoCampoDados.anexarCampoDados( o );			
		}
		return true;
	}
	
	public int getCompleteByteArraySize() {
		int r = getSingleByteArraySize();
		if( proximoCampoDados != null ) {
			r += proximoCampoDados.getCompleteByteArraySize();
		}
		return r;
	}
	
	int getSingleByteArraySize() {
		// Only the header is counted here; a field with payload must report a larger size so that
		// preencherByteArray writes the right length.
		byte numBytes = 2;
		if (ByteIsMSB(tipoServico)) {
			numBytes = 3;
		}
		return numBytes;
	}
	
	/**
	 * The total size is computed before any node writes, so the array is allocated once and each
	 * node receives the offset where the previous one stopped.
	 */
	public final byte[] toByteArray() {
		int totalSize = getCompleteByteArraySize();
		byte[] r = new byte[totalSize];
		int offset = 0;
		offset = preencherByteArray( r, offset );
		BaseCampoDados nextData = proximoCampoDados;
		while (nextData != null) {
			offset = nextData.preencherByteArray( r, offset );
			nextData = nextData.proximoCampoDados;
		}
		return r;
	}

	int preencherByteArray(byte[] b, int offset) {
		boolean larger = ByteIsMSB(tipoServico);
		int singleSize = larger ? 3 : 2;
		// The payload length is the size minus the header; at this level it is zero.
		int singleDataSize = getSingleByteArraySize() - singleSize;
		b[offset++] = ByteUtil.getLSB(singleDataSize);
		b[offset++] = tipoServico;
		if (larger) {
			b[offset++] = ByteUtil.getMSB(singleDataSize);
		}
		return offset;
	}
	
	/**
	 * Timeouts add up along the chain, so a chain of three fields waits the sum of all three.
	 */
	int getSingleTimeout() {
		return 0;		
	}

	public int getCompleteTimeout() {
		int timeout = getSingleTimeout();
		if( proximoCampoDados != null ) {
			timeout += proximoCampoDados.getCompleteTimeout();
		}
		return timeout;
	}

	StringBuilder toDebugString(){
		return new StringBuilder( ByteUtil.toHexString( this.tipoServico ) );
	}

	public String toString(){
		StringBuilder sb = toDebugString();
		if( this.proximoCampoDados != null ){
			sb.append( "+" );
			sb.append( this.proximoCampoDados.toString() );
		}
		return sb.toString();
	}
	
	public static BaseCampoDados createFrom( byte[] b, int offset ) throws AppException {
		if( b.length < (offset+2) ){
			throw new AppException( "Formato invalido" );
		}
		// The type sits in the second byte; case -1 is 0xFF as a signed byte.
		byte tipoServico = b[offset+1];
		switch (tipoServico) {
			case -1:
				return new CommRemotaCDxFF( b, offset );
			case 0:
				return new ErroCDx00( b, offset );
			case 2:
				return new GetInformacaoCDx02( b, offset );
			case 3:
				return new GetStatusCDx03( b, offset );
			case 6:
				return new ExecComandoCDx06( b, offset );
			case 11:
				return new ProgPerifericoCDx0B( b, offset );
			case 12:
				return new LerPerifericoCDx0C( b, offset );
			case 13:
				return new BufferEventosCDx0D( b, offset );
			case 14:
				return new ListarPerifericosCDx0E( b, offset );
			case 15:
				return new CadastrarSenhaCDx0F( b, offset );
			case 32:
				return new RecursosCDx20( b, offset );
			case 48:
				return new EstadoZonasCDx30( b, offset );
			case 49:
				return new EstadoSaidasCDx31( b, offset );
			case 50:
				return new EstadoParticoesCDx32( b, offset );
			case 52:
				return new EstadoFontesCDx34( b, offset );
			case 53:
				return new CalendarioCDx35( b, offset );
			default:
				throw new AppException( "Formato invalido" );
		}
	}
	
	BaseCampoDados( Byte tipoServicoEsperado, byte[] b, int offset ) throws AppException {
		if (b.length < (offset + 2)) {
			throw new AppException("Formato invalido");
		}
		this.tipoServico = b[offset+1];
		if ((tipoServicoEsperado != null) && (tipoServicoEsperado != tipoServico)) {
			throw new AppException("Tipo nao esperado: " + tipoServico + " vs " + tipoServicoEsperado);
		}
		boolean larger = ByteIsMSB(tipoServico);
		// If a 3-byte type has only two bytes left, the single-byte length is used, but
		// afterThisData then adds 3 and the size check throws.
		if (larger && (b.length >= offset + 3)) {
			tamanhoRecebido = ByteUtil.getInt(b[offset+2], b[offset]);
		} else {
			tamanhoRecebido = b[offset] & 0xff;			
		}
		// Example: type 0x30 at offset 0 with length 5 ends at byte 8, where the next field would
		// start.
		int afterThisData = offset+tamanhoRecebido+(larger ? 3 : 2);
		if (afterThisData > b.length) {
			throw new AppException("Tamanho nao confere");
		}
		// Trailing bytes that are all zero are taken as padding and no further field is parsed.
		if (afterThisData < b.length) {
			// Has next data
			boolean hasData = false;
			for (int i=afterThisData; i<b.length; i++) {
				if (b[i] != 0) {
					hasData = true;
					break;
				}
			}
			if (hasData) {
				proximoCampoDados = createFrom( b, afterThisData );
			}
		}
	}

	/**
	 * Default hooks: no response handling, and no error to report.
	 */
	Boolean processarResposta( BaseCampoDados myData, InstalacaoData instalacao, Log log ){
		return false;
	}

	AppException processarErro( BaseCampoDados myData, InstalacaoData instalacao, Log log ) throws AppException {
		return null;
	}
}
