/*
 * Keeps a day/month value for a numbered function as a "DD/MM" string and moves it to and from
 * four hex digits. A null value means nothing to program, and an empty string means no date.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.util.ByteUtil;

public class FuncaoDataProg extends FuncaoProg {
	public String valor;
	
	public FuncaoDataProg(int numFuncao) {
		this(numFuncao, null, null);
	}
	
	public FuncaoDataProg(int numFuncao, Integer dia, Integer mes) {
		super(numFuncao);
		// A zero day or month gives the empty string, which programarValor writes as 0000.
		if (dia == null || mes == null)
			valor = null;
		else if (dia == 0 || mes == 0)
			valor = "";
		else {
			String dia2 = String.valueOf(dia);
			if (dia < 10)
				dia2 = '0' + dia2;
			String mes2 = String.valueOf(mes);
			if (mes < 10)
				mes2 = '0' + mes2;
			valor = dia2 + '/' + mes2;
		}
	}

	void lerValor(LerPerifericoCDx0C ler) {
		String data = ler.lerHexa(funcao);
		if (data != null) {
			// For example, a reading of 2512 becomes 25/12, while FFFF, 0000 or fewer than four
			// digits become empty.
			if (data.length() < 4 || data.equals("FFFF") || data.equals("0000"))
				data = "";
			else
				data = data.substring(0, 2) + '/' + data.substring(2, 4);
		}
		valor = data;
	}

	void programarValor(ProgPerifericoCDx0B prog) {
		if (valor == null)
			return;
		
		String data;
		// Dropping the slash turns 25/12 into the hex digits 2512.
		if (valor.equals(""))
			data = "0000";
		else
			data = valor.substring(0, 2) + valor.substring(3, 5);
		byte[] b = ByteUtil.fromHexString(data);
		if (b != null)
			prog.programar(funcao, b);
	}
}
