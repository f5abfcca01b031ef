/*
 * Turns Firebase Cloud Messaging pushes into system notifications that open InicioActivity with
 * the push's installation and zone. onNewToken hands each new registration token to salvarToken,
 * which keeps it in private shared preferences. onMessageReceived reads the data map and drops
 * pushes that MemoryStorage reports as a silent panic. It then picks a channel and posts the
 * notification under a fresh id taken from the shared counter.
 */
package torlelor.viawebmobile.notificacao;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ChannelData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.EventoData;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.MemoryStorage;
import torlelor.viawebmobile.gui.inicio.InicioActivity;

//________________________________________________________________________________________________
// Dados do push: "install" (user da instalacao), "codEvento" (hex), "zona", "titulo", "mensagem", "channel" (id do channel Android, opcional).
public class NotificacaoService extends FirebaseMessagingService
{
	// Each notification (and its PendingIntent) gets an id of its own: two pushes in the same millisecond stay apart.
	private static final AtomicInteger ultimoId = new AtomicInteger((int) (System.currentTimeMillis() & 0x7FFFFFFF));

	//________________________________________________________________________________________________
	public static void salvarToken(String token, Context context)
	{
		// apply() writes in the background, and each new token replaces the one stored under
		// "registration_id".
		context.getSharedPreferences("RegistroFCM", Context.MODE_PRIVATE).edit().putString("registration_id", token).apply();
	}

	//________________________________________________________________________________________________
	@Override
	public void onNewToken(String token)
	{
		salvarToken(token, this);
	}

	//________________________________________________________________________________________________
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		// A missing key gives null. The steps below handle null for install, codEvento, zona and
		// channel, while titulo and mensagem go to the builder as they are.
		Map<String, String> dados = remoteMessage.getData();
		String install = dados.get("install");
		String codEvento = dados.get("codEvento");
		String zona = dados.get("zona");
		String titulo = dados.get("titulo");
		String mensagem = dados.get("mensagem");
		String channel = dados.get("channel");

		// A null instance is allowed: the silent-panic check and the event channel lookup are then
		// skipped, so the channel falls back to install.
		MemoryStorage memoryStorage = MemoryStorage.getInstance();
		// panico silencioso enviado daqui mesmo: nao notifica
		if (memoryStorage != null && memoryStorage.checkPanicoSilencioso(install, codEvento))
			return;

		// sem channel no push: o do evento, senao o padrao (sem nome, id = user da instalacao)
		if (channel == null)
		{
			// The default channel id is the installation user. If install is null too, channel
			// stays null and the builder gets "".
			channel = install;
			Config config = (memoryStorage != null) ? memoryStorage.getConfig() : null;
			InstalacaoData inst = (config != null && install != null) ? config.alarmes.get(install) : null;
			if (inst != null && codEvento != null)
			{
				// The first event whose code matches ignoring case ("1A" matches "1a") and whose
				// channel is non-empty wins. Events with an empty channel are passed over.
				for (int i = 0; i < inst.eventos.size(); i++)
				{
					EventoData evento = inst.eventos.valueAtIndex(i);
					ChannelData channelData = evento.getChannel();
					if (codEvento.equalsIgnoreCase(evento.getCodEvento()) && channelData != null
							&& channelData.getChannel() != null && !channelData.getChannel().equals(""))
					{
						channel = channelData.getChannel();
						break;
					}
				}
			}
		}

		// The mask keeps the id non-negative after the counter wraps: MAX_VALUE + 1 becomes
		// MIN_VALUE, and masking gives 0.
		int id = ultimoId.incrementAndGet() & 0x7FFFFFFF;
		Intent intent = new Intent(this, InicioActivity.class);
		// NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP reuses
		// an InicioActivity already in the task and closes the screens above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("install", install);
		if (zona != null)
			intent.putExtra("zona", zona);
		// The request code is the notification id, so UPDATE_CURRENT never overwrites the extras
		// of an earlier notification's intent. FLAG_IMMUTABLE satisfies the mutability flag that
		// recent Android versions require.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, (channel != null) ? channel : "")
				.setSmallIcon(R.drawable.ic_bloco_alarme)
				.setContentTitle(titulo)
				.setContentText(mensagem)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(mensagem))
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);

		// The same id as the PendingIntent's request code, so a later push never replaces this
		// one.
		NotificationManagerCompat.from(this).notify(id, builder.build());
	}
}
