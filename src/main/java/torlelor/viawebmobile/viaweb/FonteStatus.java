/*
 * Holds one status record as public fields, each set once by the package-private constructor: the
 * int fonte and tensao values plus four boolean flags.
 */
package torlelor.viawebmobile.viaweb;

public class FonteStatus {
	public int fonte;
	public boolean ligada;
	public boolean falhaBateria;
	public boolean falhaRedeEletrica;
	public boolean falhaSobrecarga;
	public int tensao;
	
	FonteStatus(int fonte, boolean ligada, boolean falhaBateria, boolean falhaRedeEletrica,
			boolean falhaSobrecarga, int tensao) {
		this.fonte = fonte;
		this.ligada = ligada;
		this.falhaBateria = falhaBateria;
		this.falhaRedeEletrica = falhaRedeEletrica;
		this.falhaSobrecarga = falhaSobrecarga;
		this.tensao = tensao;
	}
}
