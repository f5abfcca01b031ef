/*
 * Appends timestamped lines tagged with the thread name to log.txt in the app's files directory,
 * but only while logging is enabled. The enabled flag persists in the "Log" shared preferences and
 * is read at construction. Disabling it deletes the file. The methods are synchronized, so a write
 * and a toggle on the same instance do not interleave.
 */
package torlelor.viawebmobile.debug;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

//________________________________________________________________________________________________
/** Log da aplicacao em arquivo (files/log.txt), gravado so enquanto habilitado */
public class Log
{
	/**
	 * Two mebibytes. Once the file reaches this size, the next write starts it over.
	 */
	private static final long TAMANHO_MAXIMO = 2 * 1024 * 1024;

	public boolean envioPendente;
	public String logFilePath;

	private boolean habilitado;
	/**
	 * SimpleDateFormat is not thread-safe; its only use is inside the synchronized write.
	 */
	private final SimpleDateFormat formatoData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	//________________________________________________________________________________________________
	public Log(Activity activity)
	{
		logFilePath = new File(activity.getFilesDir(), "log.txt").getAbsolutePath();
		habilitado = activity.getSharedPreferences("Log", Context.MODE_PRIVATE).getBoolean("habilitado", false);
	}

	//________________________________________________________________________________________________
	public synchronized void setEnabled(boolean enabled, Context context)
	{
		habilitado = enabled;
		context.getSharedPreferences("Log", Context.MODE_PRIVATE).edit().putBoolean("habilitado", enabled).apply();

		// desabilitar descarta a log (ja enviada, ou nao pedida)
		if (!enabled)
			new File(logFilePath).delete();
	}

	//________________________________________________________________________________________________
	public synchronized void write(String fmt, Object... args)
	{
		if (!habilitado)
			return;

		String texto = fmt;
		if (args != null && args.length > 0)
		{
			try
			{
				// If the format and arguments don't match, the raw format is kept with the
				// arguments appended; for example, "a %d" with "x" becomes "a %d [x]".
				texto = String.format(fmt, args);
			}
			catch (Exception e)
			{
				texto = fmt + " " + Arrays.toString(args);
			}
		}

		File arquivo = new File(logFilePath);
		// At or above the limit, append is false, so the file is truncated and restarts with this
		// line.
		boolean append = arquivo.length() < TAMANHO_MAXIMO;
		try (FileOutputStream out = new FileOutputStream(arquivo, append))
		{
			String linha = formatoData.format(new Date()) + " [" + Thread.currentThread().getName() + "] " + texto + "\n";
			out.write(linha.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
		}
	}
}
