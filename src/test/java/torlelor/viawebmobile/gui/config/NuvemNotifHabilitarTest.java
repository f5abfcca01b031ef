/*
 * Turns this phone's notifications off and back on from the configuration screen once a 30-day
 * demo has been requested. After each change it reads, from local.nuvem, how the phone stands for
 * the alarm's serial number. The phone is identified by tokenFCM from MemoryStorage.
 * AlarmeNaNuvem.sincronizado is called after each toggle, before the cloud is read and before the
 * row is checked.
 */
package torlelor.viawebmobile.gui.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.config.MemoryStorage;
import torlelor.viawebmobile.gui.Telas;

/** With the 30-day demo: notifications of this phone off and on, through the sync to the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NuvemNotifHabilitarTest {

    /**
     * Fresh cloud object per test, so the demo and the phone's state start from nothing.
     */
    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    @Test
    public void comADemonstracaoDesligaELigaAsNotificacoesDesteCelular() throws Exception {
        Activity alarme = AlarmeNaNuvem.alarme(local.nuvem, null, null);
        Telas.tocar(Telas.tocar(alarme, "Assinaturas e licenças"), "Solicitar demonstração gratuita de 30 dias");
        // Called after the demo request and before the configuration screen is opened.
        Telas.esperar();
        Activity config = Telas.tocar(alarme, "Configurar alarme");
        String celular = MemoryStorage.getInstance().getConfig().tokenFCM;

        Telas.alternar(config, "Receber notificações");
        AlarmeNaNuvem.sincronizado(config);
        // dispBloqueado gives 2 for this phone after the switch goes off. It gives 0 after the
        // switch comes back on, matching the [ ] and [x] rows.
        assertEquals(2, local.nuvem.dispBloqueado(celular, AlarmeNaNuvem.SERIE));
        assertTrue(Telas.linhas(config), Telas.linhas(config).contains("Receber notificações | [ ]"));

        Telas.alternar(config, "Receber notificações");
        AlarmeNaNuvem.sincronizado(config);
        assertEquals(0, local.nuvem.dispBloqueado(celular, AlarmeNaNuvem.SERIE));
        assertTrue(Telas.linhas(config), Telas.linhas(config).contains("Receber notificações | [x]"));
    }
}
