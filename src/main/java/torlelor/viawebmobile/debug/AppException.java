/*
 * Exception that carries either a string resource id, optionally with one format parameter, or a
 * ready message. getLocalizedMessage resolves the resource against a Context and falls back to the
 * plain message. The cloud-error constructor maps the response code to a resource field by
 * reflection. toDebugString formats any Throwable into a short text for the log.
 */
package torlelor.viawebmobile.debug;

import android.content.Context;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.util.JsonObject;

//________________________________________________________________________________________________
/** Erro com texto traduzivel (idString de R.string) ou mensagem pronta */
public class AppException extends Exception
{
	/**
	 * Null for the String and Throwable constructors, and for cloud codes with no matching
	 * resource.
	 */
	public Integer idString;
	private String param;
	private String param2;

	//________________________________________________________________________________________________
	public AppException(int idString)
	{
		super();
		this.idString = idString;
	}

	public AppException(int idString, String param)
	{
		// The parameter is also the message, so it is what shows if the resource lookup later
		// fails.
		super(param);
		this.idString = idString;
		this.param = param;
	}

	public AppException(String msg)
	{
		super(msg);
	}

	public AppException(Throwable cause)
	{
		// When the cause has no message, its toString, which starts with the class name, is used
		// instead.
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}

	/** erro da nuvem: {"resposta":"<codigo>", "param2":...}, codigo vira R.string._string_<codigo> */
	public AppException(JsonObject erro)
	{
		super(erro.getString("resposta"));
		this.param2 = erro.getString("param2");
		try
		{
			// A response "X" looks up the field R.string._string_X; if no such field exists,
			// idString stays null and the raw code is shown.
			this.idString = R.string.class.getField("_string_" + getMessage()).getInt(null);
		}
		catch (Exception e)
		{
			this.idString = null;
		}
	}

	//________________________________________________________________________________________________
	public String getParam2()
	{
		return param2;
	}

	//________________________________________________________________________________________________
	public String getLocalizedMessage(Context context)
	{
		// An id of 0 is also treated as having no resource.
		if (idString != null && idString != 0)
		{
			try
			{
				return (param != null) ? context.getString(idString, param) : context.getString(idString);
			}
			catch (Exception e)
			{
			}
		}
		return getMessage();
	}

	//________________________________________________________________________________________________
	public static String toDebugString(Throwable e)
	{
		StringBuilder sb = new StringBuilder(e.getClass().getName());
		sb.append(": ").append(e.getMessage());
		if (e instanceof AppException && ((AppException) e).idString != null)
			sb.append(" (idString ").append(((AppException) e).idString).append(")");

		StackTraceElement[] pilha = e.getStackTrace();
		// Only the top five frames are kept, which keeps the entry short.
		for (int i = 0; i < pilha.length && i < 5; i++)
			sb.append("\n  at ").append(pilha[i]);

		// Only one level of cause is added, with its class and message.
		if (e.getCause() != null && e.getCause() != e)
			sb.append("\n  causa: ").append(e.getCause().getClass().getName()).append(": ").append(e.getCause().getMessage());
		return sb.toString();
	}
}
