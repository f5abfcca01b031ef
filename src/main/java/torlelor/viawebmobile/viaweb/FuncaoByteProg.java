package torlelor.viawebmobile.viaweb;

public class FuncaoByteProg extends FuncaoProg {
	public Byte valor;
	private Byte bitmask;
	
	public FuncaoByteProg(int numFuncao) {
		this(numFuncao, null, null);
	}
	
	public FuncaoByteProg(int numFuncao, Byte valor, Byte bitmask) {
		super(numFuncao);
		this.valor = valor;
		this.bitmask = bitmask;
		// A given valor means a write is pending; with a bitmask it still needs a read first to
		// merge the untouched bits.
		vaiProgramar = valor != null;
	}

	void lerValor(LerPerifericoCDx0C ler) {
		Byte lidoDaCentral = ler.lerByte(funcao);
		
		// Without a mask, or when nothing came back, the read value simply replaces valor; a null
		// read leaves nothing to program.
		if (lidoDaCentral == null || valor == null || bitmask == null)
			valor = lidoDaCentral;
		else {
			int mask = bitmask;   mask ^= 255;   // Cria a inversão do bitmask, para preservar os bits fora da mascara
			// E.g. bitmask 0x0F, read 0xA5, valor 0x03: (0xA5 & 0xF0) | 0x03 = 0xA3.
			valor = (byte) ((lidoDaCentral & (byte) mask) | valor);   // Usa a inversao da mascara para preservar os bits fora da mascara, e com o 'OU' pega os bits alterados
			bitmask = null;   // Para nao fazer o calculo novamente quando programar()
			vaiProgramar = true;
		}
	}
	
	boolean progPrecisaLeitura() {
		return valor != null && bitmask != null;
	}
	
	private boolean vaiProgramar;
	boolean leituraVaiProgramar() {
		return vaiProgramar;
	}

	void programarValor(ProgPerifericoCDx0B prog) {
		if (valor == null)
			return;
		prog.programar(funcao, valor);
	}
}
