/*
 * Keeps an hour:minute value for a numbered function as an "HH:MM" string and moves it to and from
 * four hex digits. A null value means nothing to program, and an empty string means no time.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.util.ByteUtil;

public class FuncaoHoraProg extends FuncaoProg {
	public String valor;
	
	public FuncaoHoraProg(int numFuncao) {
		this(numFuncao, null, null);
	}
	
	public FuncaoHoraProg(int numFuncao, Integer hora, Integer minuto) {
		super(numFuncao);
		// A -1 in either part gives the empty string, which programarValor writes as FFFF.
		if (hora == null || minuto == null)
			valor = null;
		else if (hora == -1 || minuto == -1)
			valor = "";
		else {
			String hora2 = String.valueOf(hora);
			if (hora < 10)
				hora2 = '0' + hora2;
			String minuto2 = String.valueOf(minuto);
			if (minuto < 10)
				minuto2 = '0' + minuto2;
			valor = hora2 + ':' + minuto2;
		}
	}

	void lerValor(LerPerifericoCDx0C ler) {
		String horaMin = ler.lerHexa(funcao);
		if (horaMin != null) {
			// For example, 0930 becomes 09:30. Unlike the date function, 0000 stays a real time of
			// 00:00, and only FFFF or a short reading becomes empty.
			if (horaMin.length() < 4 || horaMin.equals("FFFF"))
				horaMin = "";
			else
				horaMin = horaMin.substring(0, 2) + ':' + horaMin.substring(2, 4);
		}
		valor = horaMin;
	}

	void programarValor(ProgPerifericoCDx0B prog) {
		if (valor == null)
			return;
		
		String hora;
		if (valor.equals(""))
			hora = "FFFF";
		else
			hora = valor.substring(0, 2) + valor.substring(3, 5);
		byte[] b = ByteUtil.fromHexString(hora);
		if (b != null)
			prog.programar(funcao, b);
	}
}
