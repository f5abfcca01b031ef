/*
 * Keeps a text value for a numbered function, reads it as a string, and writes it with a length
 * that defaults to the value's own length.
 */
package torlelor.viawebmobile.viaweb;

public class FuncaoStringProg extends FuncaoProg {
	public String valor;
	private Integer tamanho;   // Null significa varible length usa o tamanho do valor
	
	public FuncaoStringProg(int numFuncao) {
		this(numFuncao, null, null);
	}
	
	public FuncaoStringProg(int numFuncao, String valor, Integer tamanho) {
		super(numFuncao);
		this.valor = valor;
		this.tamanho = tamanho;
	}

	void lerValor(LerPerifericoCDx0C ler) {
		valor = ler.lerString(funcao);
	}

	void programarValor(ProgPerifericoCDx0B prog) {
		if (valor == null)
			return;
		// With no fixed tamanho, "ABC" is sent with length 3.
		int t = tamanho != null ? tamanho : valor.length();
		prog.programar(funcao, valor, t);
	}
}
