/*
 * Base for a numbered function whose value subclasses read through LerPerifericoCDx0C and write
 * through ProgPerifericoCDx0B.
 */
package torlelor.viawebmobile.viaweb;

public abstract class FuncaoProg {
	public int funcao;
	
	FuncaoProg(int numFuncao) {
		funcao = numFuncao;
	}
	
	abstract void lerValor(LerPerifericoCDx0C lerPerif);
	abstract void programarValor(ProgPerifericoCDx0B programar);
	boolean progPrecisaLeitura() { return false; }
	boolean leituraVaiProgramar() { return false; }
}
