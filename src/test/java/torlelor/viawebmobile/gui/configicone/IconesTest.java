/*
 * Picks icons for an automation and checks what the screens show against what the cloud stores.
 * escolher performs one pick and waits for the sync, so each check sees the uploaded state. A free
 * icon shows as chosen. A Plus icon is still stored in the cloud, but the screens show a notice or
 * the alarm's default icon instead.
 */
package torlelor.viawebmobile.gui.configicone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.config.AlarmeNaNuvem;

/** An automation's icon; a Plus icon without the Plus licence shows the default one. */
@RunWith(RobolectricTestRunner.class)
public class IconesTest {

    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    /**
     * Opens the icon screen, taps the icon, returns to the automation screen and waits for the
     * sync.
     */
    private static void escolher(Activity pgm, String icone) {
        Activity icones = Telas.tocar(pgm, "Ícone para a automação");
        AlarmeNaNuvem.tocarIcone(icones, icone);
        assertEquals(pgm, Telas.voltar(icones));
        AlarmeNaNuvem.sincronizado(pgm);
    }

    @Test
    public void iconeLivreApareceEIconePlusSemLicencaFicaNoPadraoDoAlarme() throws Exception {
        Activity alarme = AlarmeNaNuvem.alarme(local.nuvem, null, "\"pgms\":[{\"idPGM\":1,\"pgm\":1,\"nome\":\"Portão\"}]");
        Activity pgms = Telas.tocar(Telas.tocar(alarme, "Configurar alarme"), "Editar automações (PGMs)");
        Activity pgm = Telas.tocar(pgms, "Portão");
        escolher(pgm, "ic_bloco_portao");
        assertEquals("ic_bloco_portao", AlarmeNaNuvem.icones(pgm, "Ícone para a automação"));
        escolher(pgm, "ic_bloco_carro");
        // ic_bloco_carro is a Plus icon, so the row shows the notice rather than the icon.
        assertTrue(Telas.linhas(pgm), Telas.linhas(pgm).contains("Ícone para a automação | Ícone exclusivo para assinantes Plus | \n"));
        // The cloud still stores the chosen icon, under the short name carro.
        assertEquals("carro", AlarmeNaNuvem.naNuvem(local.nuvem).getJSONArray("pgms").getJSONObject(0).getString("icone"));

        // Three backs go from the automation to the list, then to the configuration, then to the
        // alarm, where Portão shows ic_bloco_motor.
        Telas.voltar(Telas.voltar(Telas.voltar(pgm)));
        assertEquals("ic_bloco_motor", AlarmeNaNuvem.icones(alarme, "Portão"));
    }
}
