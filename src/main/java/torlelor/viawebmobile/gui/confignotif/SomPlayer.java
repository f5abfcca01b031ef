package torlelor.viawebmobile.gui.confignotif;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

/** Toca o som escolhido na tela de sons, um de cada vez */
class SomPlayer
{
	/** Som tocando agora (nulo quando parado) */
	private MediaPlayer mediaPlayer;

	/** Toca res/raw/som, o som padrao do Android para "default" e nada para "not_sound" */
	void tocarSom(String som, Context ctx)
	{
		// para o som anterior, se ainda estiver tocando
		parar();

		if (som.equals("not_sound"))
			return;

		Uri uri;
		if (som.equals("default"))
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		else
			uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + som);

		// create returns null when the sound cannot be opened, e.g. no default sound on the device.
		mediaPlayer = MediaPlayer.create(ctx, uri);
		if (mediaPlayer != null)
			mediaPlayer.start();
	}

	/** Para e libera o som que estiver tocando */
	void parar()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
