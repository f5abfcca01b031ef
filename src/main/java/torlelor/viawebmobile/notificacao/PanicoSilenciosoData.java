/*
 * Remembers a silent panic this phone sent, so the matching push can be recognised and kept quiet.
 * Each entry keeps a type, a message and its creation time. An entry matches on the exact type and
 * a case-insensitive message.
 */
package torlelor.viawebmobile.notificacao;

//________________________________________________________________________________________________
/** Panico silencioso enviado por este smartphone: a notificacao dele nao deve tocar */
public class PanicoSilenciosoData
{
	private static final long VALIDADE_MS = 2 * 60 * 1000;

	private String tipo;
	private String mensagem;
	private long criado;

	//________________________________________________________________________________________________
	public PanicoSilenciosoData(String tipo, String mensagem)
	{
		this.tipo = tipo;
		this.mensagem = mensagem;
		this.criado = System.currentTimeMillis();
	}

	//________________________________________________________________________________________________
	public boolean expirou()
	{
		// Strictly more than 120000 ms after construction, so the entry lasts two minutes.
		return System.currentTimeMillis() - criado > VALIDADE_MS;
	}

	//________________________________________________________________________________________________
	public boolean match(String tipo, String mensagem)
	{
		// Null arguments only give false, but the stored tipo and mensagem must be non-null.
		return this.tipo.equals(tipo) && this.mensagem.equalsIgnoreCase(mensagem);
	}
}
