/*
 * Sets the zone count, then configures zone 2 with a name, arming inhibit, a camera and a
 * shortcut. It checks the zone rows, the zone list, the alarm screen and the cloud JSON. Each
 * toggle or window choice is followed by sincronizado before the next step reads the screen.
 */
package torlelor.viawebmobile.gui.configzona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.config.AlarmeNaNuvem;

/** The zone count and a zone's settings with its camera, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigZonasTest {

    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    @Test
    public void zonaComNomeInibicaoAtalhoECameraVaiParaANuvemEParaOAlarme() throws Exception {
        // The alarm starts with one camera, id 1, so the zone's camera window has something to
        // offer.
        Activity alarme = AlarmeNaNuvem.alarme(local.nuvem, null, "\"cftvs\":[{\"idCFTV\":1,\"marca\":\"Intelbras\",\"modelo\":\"VIP 1020\"}]");
        Activity config = Telas.tocar(alarme, "Configurar alarme");
        AlarmeNaNuvem.digitar(config, "Quantidade mínima de zonas", "8");
        Activity zonas = Telas.tocar(config, "Editar zonas");
        // A count of 8 gives 8 rows in the zone list.
        assertEquals(8, Telas.linhas(zonas).split("\n").length);

        Activity zona = Telas.tocar(zonas, "Zona 2");
        AlarmeNaNuvem.digitar(zona, "Nome da zona 2", "Porta");
        Telas.alternar(zona, "Inibir zona quando armar");
        AlarmeNaNuvem.sincronizado(zona);
        Telas.tocar(zona, "Câmera / DVR");
        // The camera window lists the camera by make and model, a no-camera option and an add
        // entry.
        assertEquals("Intelbras VIP 1020 | Nenhuma câmera | Adicionar DVR / câmera IP | ", Telas.janela(zona));
        Telas.tocarTexto(zona, "Intelbras VIP 1020");
        AlarmeNaNuvem.sincronizado(zona);
        Telas.alternar(zona, "Mostrar atalho para a zona");
        AlarmeNaNuvem.sincronizado(zona);
        // With a camera linked, the low-resolution RTSP row is disabled and filled in
        // automatically.
        assertTrue(Telas.linhas(zona), Telas.linhas(zona).contains("Endereço RTSP de baixa resolução (desabilitado) | Gerado automaticamente pelo Viaweb Mobile"));

        assertEquals(zonas, Telas.voltar(zona));
        assertTrue(Telas.linhas(zonas), Telas.linhas(zonas).contains("Porta | Zona 2 | \n"));
        Telas.voltar(Telas.voltar(zonas));
        // The alarm row offers Ver câmera, since the zone has both a camera and a shortcut.
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Porta | Zona 2 | Ver câmera | \n"));
        JSONObject nuvem = AlarmeNaNuvem.naNuvem(local.nuvem);
        assertEquals(8, nuvem.getJSONObject("diversos").getInt("qtdeZonas"));
        // Zone 2 is stored with idCFTV 1, both funcionou fields at 0, its name, inibir 1 and
        // atalho 1.
        assertEquals("{\"idCFTV\":1,\"funcionou\":0,\"funcionouHD\":0,\"zona\":2,\"nome\":\"Porta\",\"inibir\":1,\"atalho\":1}",
                nuvem.getJSONArray("zonas").getJSONObject(0).toString());
    }
}
