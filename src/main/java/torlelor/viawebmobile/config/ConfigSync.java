/*
 * Passes log and context to BaseConfigSync and adds nothing else.
 */
package torlelor.viawebmobile.config;

import android.content.Context;

import torlelor.viawebmobile.debug.Log;

public class ConfigSync extends BaseConfigSync
{
	ConfigSync(Log log, Context ctx)
	{
		super(log, ctx);
	}
}
