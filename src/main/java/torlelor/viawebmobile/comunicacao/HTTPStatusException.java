/*
 * Exception holding a numeric HTTP status code, in its message too.
 */
package torlelor.viawebmobile.comunicacao;

public class HTTPStatusException extends Exception
{
	private int codigo;
	
	public HTTPStatusException( int codigo )
	{
		super( "HTTP Error " + codigo );
		this.codigo = codigo;
	}
	
	public int getCodigo()
	{
		return this.codigo;
	}

}
