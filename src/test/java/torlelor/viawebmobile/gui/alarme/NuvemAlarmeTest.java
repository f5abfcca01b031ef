/*
 * The tests run against the local cloud server from the Telas.NuvemLocal rule: the event log after
 * asking for a demo licence, the test notification after its countdown, an alarm removed from the
 * config, and model names fetched from the cloud. The alarme() helper logs "ana" in with alarm
 * 12345678, opens it and closes the OK alert the offline panel raises, and the first three tests
 * start from it. The model test instead logs in alone and queries ConsultarEqtosComerciais
 * directly.
 */
package torlelor.viawebmobile.gui.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.service.ConsultarEqtosComerciais;
import torlelor.viawebmobile.util.JsonObject;
import torlelor.viawebmobile.viaweb.PerifericoData;

/** The equipment model, the event log from the cloud (from the demo licence) and the test notification (pushed by the cloud through FCM). */
@RunWith(RobolectricTestRunner.class)
public class NuvemAlarmeTest {

    /**
     * Each test gets a new local cloud, so accounts, events and licences do not carry between
     * tests.
     */
    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    /** The alarm's screen, with the offline panel's alert closed. */
    private Activity alarme() throws Exception {
        // The start screen lists the alarm by its serial, and tapping that row opens it.
        Activity alarme = Telas.tocar(Telas.logarComAlarme(local.nuvem, "ana", "12345678"), "12345678");
        Telas.esperar();
        Telas.tocarTexto(alarme, "OK");
        return alarme;
    }

    @Test
    public void logDeEventosDaNuvemComALicencaDeDemonstracao() throws Exception {
        Activity alarme = alarme();
        // The event goes into the cloud before the licence exists and is listed only once the log
        // screen opens.
        local.nuvem.adicionarEvento("12345678", new JsonObject("{\"codEvento\":\"1130\",\"conta\":4660,\"particao\":1,\"userZone\":3}"));
        Activity licencas = Telas.tocar(alarme, "Assinaturas e licenças");
        Telas.tocar(licencas, "Solicitar demonstração gratuita de 30 dias");
        Telas.esperar();
        // The [^]]* part keeps the match inside the licencas array, so tipo 0 must belong to one
        // of its licences.
        assertTrue(local.nuvem.conta("ana"), local.nuvem.conta("ana").matches(".*\"licencas\":\\[\\{[^]]*\"tipo\":0.*"));

        Activity mensagens = Telas.tocar(alarme, "Log de eventos");
        Telas.esperar();
        // The account 4660 is shown in hex as 1234, partition 1 as P01 and user/zone 3 as U003.
        assertTrue(Telas.linhas(mensagens), Telas.linhas(mensagens).startsWith("Disparo de alarme: Zona 3 | "));
        assertTrue(Telas.linhas(mensagens).contains("Cod.: 1234 1130 P01 U003"));
    }

    @Test
    public void notificacaoDeTesteChegaDepoisDaContagem() throws Exception {
        Activity config = Telas.tocar(alarme(), "Configurar alarme");
        Telas.tocar(config, "Receber notificação de teste");
        Telas.esperar();
        // The row first shows the countdown rather than the notification.
        assertTrue(Telas.linhas(config), Telas.linhas(config).contains("Receber notificação de teste | A notificação será enviada em "));
        // Five waits give the countdown time to end and the push to be posted.
        for (int i = 0; i < 5; i++) Telas.esperar();
        List<Notification> notificacoes = Shadows.shadowOf((NotificationManager) config.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Notificação de teste", Shadows.shadowOf(notificacoes.get(0)).getContentText());
    }

    /** The alarm gone from the app's data, as a sync the cloud no longer reports it to leaves it: its screen closes when created again. */
    @Test
    public void alarmeQueSaiuDoConfigFechaSuaTela() throws Exception {
        Activity alarme = alarme();
        // The alarm is removed only from the in-memory config, and the recreated screen must
        // notice it on creation and finish.
        torlelor.viawebmobile.config.MemoryStorage.getInstance().getConfig().alarmes.remove("12345678");
        alarme = Telas.girar(alarme);
        assertTrue(Telas.linhas(alarme), alarme.isFinishing());
    }

    @Test
    public void modeloDoEquipamentoVemDaNuvem() throws Exception {
        BaseActivity inicio = (BaseActivity) Telas.logarCloud("ana");
        ConsultarEqtosComerciais consulta = ConsultarEqtosComerciais.getInstance(inicio.log, inicio);
        // Models 16 and 32 are asked for together; an error fails the test at once, and success
        // needs no action.
        consulta.consultarNomes(new ArrayList<>(Arrays.asList(16, 32)), new ArrayList<>(Arrays.asList(true, false)), inicio, new ConsultarEqtosComerciais.ConsultarEqtosCallbacks() {
            public void onConsultarEqtosSuccess() {
            }

            public void onConsultarEqtosError(AppException ex) {
                throw new AssertionError(ex);
            }
        });
        Telas.esperar();
        // The peripherals carry only address, model and version, and the descriptions come from
        // what the query fetched.
        PerifericoData central = new PerifericoData(), modulo = new PerifericoData();
        central.loadJSON(new JsonObject("{\"endereco\":1,\"modelo\":16,\"versaoSW\":850}"));
        modulo.loadJSON(new JsonObject("{\"endereco\":2,\"modelo\":32,\"versaoSW\":850}"));
        assertEquals("Central VW16Z IP", consulta.getEqtoComercial(central).descricao);
        assertTrue(consulta.getModeloEqto(central).temCloud());
        assertEquals("Módulo IP", consulta.getEqtoComercial(modulo).descricao);
    }
}
