package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.util.ByteUtil;

public class FuncaoHexaProg extends FuncaoProg {
	public String valor;
	
	private Integer tamanho;   // null: valor variavel, usando padding
	private Boolean paddingF0;   // null: valor fixo; true: usando padding com 0; false: usando padding com F
	
	public FuncaoHexaProg(int numFuncao) {
		this(numFuncao, null, null, null);
	}

	// Conforme o parâmetro tamanho, existem 3 opcoes: tamanho total pré-determinado pelo
	// usuário com opcao de especificar o padding usado (F ou 0); tamanho variavel com padding F;
	// tamanho alterado internamente pela funcao conforme o valor de entrada (deixar tamanho e paddingF0 = null)
	public FuncaoHexaProg(int numFuncao, String valor, Integer tamanho, Boolean paddingF0) {
		super(numFuncao);
		this.tamanho = tamanho;
		this.paddingF0 = paddingF0;
		this.valor = valor;

		if (valor != null) {
			// Only with paddingF0 null is the value left-padded here; otherwise padding is done in
			// programarValor.
			if (paddingF0 == null) {
				int len = valor.length();
				// E.g. "ABC" with tamanho null gives len2 = 4 and valor "0ABC".
				int len2 = tamanho != null ? tamanho : len + (len % 2);   // Numero par de chars nao muda o tamanho
				if (len < len2) {   // Verificar se o valor de entrada tem um tamanho menor que o tamanho desejado da String
					StringBuilder sb = new StringBuilder(valor);
					while (sb.length() < len2)
						sb.insert(0, '0');
					this.valor = sb.toString();
				}
			}
			this.valor = this.valor.toUpperCase();
		}
	}
	
	void lerValor(LerPerifericoCDx0C ler) {
		String a = ler.lerHexa(funcao);
		
		if (a != null) {
			// Primeiro verifica se ha F ao final que deve ser retirado
			int tam = a.length();
			if (tamanho != null) {
				// With F padding everything from the first F is dropped; otherwise an odd tamanho
				// was completed with one trailing filler digit when written, so that last char is dropped.
				if (paddingF0 != null && !paddingF0) {
					int i;
					for (i = 0; i < tam && a.charAt(i) != 'F'; i++);
					tam = i;
				}
				else if (tamanho % 2 != 0)
					tam--;
			}
			
			// Agora verifica se ha 0 no inicio que deve ser retirado
			int i0 = 0;
			if (paddingF0 != null && paddingF0) {
				// Leading zeros are stripped but one char is always kept, e.g. "0000" reads as
				// "0".
				while (i0 < tam-1 && a.charAt(i0)=='0')
					i0++;
			}
				
			if (i0 != 0 || tam != a.length()) {   // Se deve excluir a esquerda ou a direita, copiar o String com a exclusao
				a = a.substring(i0, tam);
			}
		}
		
		valor = a;
	}
	
	void programarValor(ProgPerifericoCDx0B prog) {
		if (valor == null)
			return;

		// tamanho: dictado pelo programador; igual ao String, mas ajustado se tiver um numero impar de chars
		// paddingF0: null = sem padding, true = padding com 0, false = padding com F
		StringBuilder sb = new StringBuilder(valor);
		// E.g. tamanho 5, paddingF0 true, valor "12": "00012", then "00012F", written as three
		// bytes.
		int tamanho2 = tamanho != null ? tamanho : sb.length() + (sb.length() % 2);   // Numero par de chars nao muda o tamanho
		
		// Preenche com zeros a esquerda, se preciso
		if (paddingF0 != null && paddingF0) {
			while (sb.length() < tamanho2)
				sb.insert(0, '0');
		}

		// Preenche com 'F' ao final, se preciso
		if (tamanho2 % 2 != 0)   // Para numeros impares de chars, adicionar um valor que vira um byte no final
			tamanho2++;
		// Fills with F up to tamanho2, which is always even here, so fromHexString gets whole
		// bytes.
		while (sb.length() < tamanho2)
			sb.append('F');
		
		// Converte as Strings hexa para bytes e envia para a central
		byte[] b = ByteUtil.fromHexString(sb.toString());
		if (b != null)
			prog.programar(funcao, b);
	}
}
