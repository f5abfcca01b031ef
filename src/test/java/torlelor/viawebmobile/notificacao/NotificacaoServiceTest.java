/*
 * Checks the app's push handling under Robolectric. In the first test, panel events added to the
 * rule's local cloud reach the phone as notifications, and the tap's saved intent opens the start
 * screen, which moves on to the alarm screen of the event's zone. In the second, receber hands a
 * message straight to a new NotificacaoService, and a silent panic this phone registered keeps
 * only the first matching push from being shown.
 */
package torlelor.viawebmobile.notificacao;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import torlelor.viawebmobile.config.MemoryStorage;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.alarme.AlarmeActivity;
import torlelor.viawebmobile.gui.inicio.InicioActivity;
import torlelor.viawebmobile.util.JsonObject;

/** A panel's event pushed by the cloud to the phone through FCM, shown and opened on tap; the echo of this phone's silent panic not shown. */
@RunWith(RobolectricTestRunner.class)
// The service reads Robolectric's clock, which stands still while the pushes of one wait are handled, as two pushes of one instant.
@Config(instrumentedPackages = "torlelor.viawebmobile.notificacao")
public class NotificacaoServiceTest {

    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    /**
     * Each call builds its own service and sends install 1234ABCD, zone 3 and the given event
     * code; the returned shadow lists every notification posted so far in the test, not only this
     * push's.
     */
    private static ShadowNotificationManager receber(String codEvento) {
        NotificacaoService servico = Robolectric.buildService(NotificacaoService.class).create().get();
        servico.onMessageReceived(new RemoteMessage.Builder("viaweb@gcm.googleapis.com").addData("install", "1234ABCD")
                .addData("codEvento", codEvento).addData("zona", "3").addData("titulo", "Casa").addData("mensagem", "Disparo da zona 3").build());
        return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void eventoDoPainelPelaNuvemAbreOAlarmeDaZonaAoTocar() throws Exception {
        Telas.logarComAlarme(local.nuvem, "ana", "12345678");
        local.nuvem.adicionarEvento("12345678", new JsonObject("{\"codEvento\":\"1130\",\"conta\":4660,\"particao\":1,\"userZone\":3}"));
        local.nuvem.adicionarEvento("12345678", new JsonObject("{\"codEvento\":\"1130\",\"conta\":4660,\"particao\":1,\"userZone\":4}"));
        Telas.esperar();
        // Both pushes are shown, each with its own tap.
        List<Notification> notificacoes = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, notificacoes.size());
        Notification notificacao = notificacoes.get(0);
        // The order of the two notifications isn't fixed, so the one whose text ends in 4 is
        // skipped.
        if (Shadows.shadowOf(notificacao).getContentText().toString().endsWith("4")) notificacao = notificacoes.get(1);
        assertEquals("Disparo de alarme: Zona 3", Shadows.shadowOf(notificacao).getContentText());

        Intent toque = Shadows.shadowOf(notificacao.contentIntent).getSavedIntent();
        // Opening the start screen with the tap's intent must hand on to AlarmeActivity with the
        // tapped event's zone, 3.
        Activity inicio = Telas.abrir(InicioActivity.class, toque);
        Activity alarme = Telas.proximaTela(inicio);
        assertEquals(AlarmeActivity.class, alarme.getClass());
        assertEquals("3", alarme.getIntent().getStringExtra("zona"));
    }

    @Test
    public void panicoSilenciosoDestePhoneNaoNotifica() throws Exception {
        Telas.usuarioLogado("{}");
        Telas.abrir(InicioActivity.class, null);
        MemoryStorage.getInstance().addPanicoSilencioso("1234ABCD", "1122");
        assertEquals(0, receber("1122").size());
        // The same push again is shown: the registered panic hid only one echo, so the count goes
        // from 0 to 1.
        assertEquals(1, receber("1122").size());
    }
}
