/*
 * Adds a camera through the make and model choices that the cloud offers, then deletes a camera
 * that a zone points to. A second test checks which port and RTSP test addresses are refused and
 * which are taken. Every choice is followed by AlarmeNaNuvem.sincronizado before the next window
 * or the cloud JSON is read. The cloud array is then inspected by index to check the fields that
 * were sent and those that were left out.
 */
package torlelor.viawebmobile.gui.configcftv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.config.AlarmeNaNuvem;

/** Cameras and DVRs, with the makes and models the cloud lists, and the limits of their port and RTSP address. */
@RunWith(RobolectricTestRunner.class)
public class ConfigCFTVsTest {

    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    @Test
    public void cameraNovaComMarcaEModeloDaNuvemEOutraApagadaSaiDaZona() throws Exception {
        // Camera 1, Garagem, has no make or model, and zone 2 links to it through idCFTV, so
        // deleting it later must clear that link.
        Activity alarme = AlarmeNaNuvem.alarme(local.nuvem, null,
                "\"cftvs\":[{\"idCFTV\":1,\"nome\":\"Garagem\"}],\"zonas\":[{\"zona\":2,\"nome\":\"Porta\",\"idCFTV\":1}]");
        Activity cftvs = Telas.tocar(Telas.tocar(alarme, "Configurar alarme"), "Editar câmeras e DVRs");
        Activity cftv = Telas.tocar(cftvs, "Adicionar DVR / câmera IP");
        Telas.tocar(cftv, "Marca da câmera IP ou DVR");
        // The make window lists three makes and an add entry. The model list is read only after
        // the chosen make has synced.
        assertEquals("Dahua | Hikvision | Intelbras | Adicionar marca | ", Telas.janela(cftv));
        Telas.tocarTexto(cftv, "Intelbras");
        AlarmeNaNuvem.sincronizado(cftv);
        Telas.tocar(cftv, "Modelo da câmera IP ou DVR");
        assertEquals("MHDX 1104 | VIP 1020 | VIP 3230 | Adicionar modelo | ", Telas.janela(cftv));
        Telas.tocarTexto(cftv, "VIP 1020");
        AlarmeNaNuvem.sincronizado(cftv);
        AlarmeNaNuvem.digitar(cftv, "Porta para acesso (internet)", "8554");
        AlarmeNaNuvem.digitar(cftv, "Usuário para acesso à câmera", "admin");
        // Once a make and model are set, the RTSP test address row is disabled and filled in
        // automatically.
        assertTrue(Telas.linhas(cftv), Telas.linhas(cftv).contains("Endereço RTSP para teste (desabilitado) | Gerado automaticamente pelo Viaweb Mobile"));
        assertEquals(cftvs, Telas.voltar(cftv));
        // The new camera comes first, named from its make and model. Garagem follows, with neither
        // set.
        assertEquals("Intelbras VIP 1020 | Intelbras VIP 1020 | \nGaragem | Sem marca, Sem modelo | \nAdicionar DVR / câmera IP | \n", Telas.linhas(cftvs));
        // Index 1, because Garagem keeps index 0 in the cloud array.
        JSONObject nova = AlarmeNaNuvem.naNuvem(local.nuvem).getJSONArray("cftvs").getJSONObject(1);
        assertEquals("cam/realmonitor?channel=1&subtype=[STR=0,1]", nova.getString("urlTemplate"));
        assertEquals(8554, nova.getInt("portaExt"));
        // The user name typed on the screen must not appear anywhere in the camera's cloud JSON.
        assertFalse(nova.toString(), nova.toString().contains("admin"));

        // Deleting Garagem leaves one camera in the cloud and removes idCFTV from zone 2.
        Telas.selecionar(cftvs, R.id.item_excluir_x, "Garagem");
        assertEquals("Intelbras VIP 1020 | Intelbras VIP 1020 | \nAdicionar DVR / câmera IP | \n", Telas.linhas(cftvs));
        JSONObject nuvem = AlarmeNaNuvem.naNuvem(local.nuvem);
        assertEquals(1, nuvem.getJSONArray("cftvs").length());
        assertFalse(nuvem.getJSONArray("zonas").toString(), nuvem.getJSONArray("zonas").getJSONObject(0).has("idCFTV"));
    }

    @Test
    public void portaForaDoLimiteEEnderecoSemRtspSaoRecusados() throws Exception {
        Activity cftvs = Telas.tocar(AlarmeNaNuvem.config(local.nuvem), "Editar câmeras e DVRs");
        Activity cftv = Telas.tocar(cftvs, "Adicionar DVR / câmera IP");
        // 65536 is refused. The screen keeps the new-camera title and the default port 554.
        AlarmeNaNuvem.digitar(cftv, "Porta para acesso (internet)", "65536");
        assertEquals("Nova câmera / DVR", cftv.getTitle().toString());
        assertTrue(Telas.linhas(cftv), Telas.linhas(cftv).contains("Porta para acesso (internet) | 554 |"));

        AlarmeNaNuvem.digitar(cftv, "Nome da câmera IP ou DVR", "Garagem");
        // An http address is refused, and the row still says that no address is configured.
        AlarmeNaNuvem.digitar(cftv, "Endereço RTSP para teste", "http://127.0.0.1:8554/live");
        assertTrue(Telas.linhas(cftv), Telas.linhas(cftv).contains("Endereço RTSP para teste | Nenhum endereço configurado |"));
        // The window stays the test address's when the phone turns while it is open.
        Telas.tocar(cftv, "Endereço RTSP para teste");
        // girar returns the recreated activity, so cftv is reassigned before any text goes into
        // the window that stayed open.
        cftv = Telas.girar(cftv);
        Telas.digitar(cftv, "rtsp://127.0.0.1:8554/live");
        Telas.tocarTexto(cftv, "OK");
        AlarmeNaNuvem.sincronizado(cftv);
        assertTrue(Telas.linhas(cftv), Telas.linhas(cftv).contains("Endereço RTSP para teste | rtsp://127.0.0.1:8554/live |"));
        JSONObject camera = AlarmeNaNuvem.naNuvem(local.nuvem).getJSONArray("cftvs").getJSONObject(0);
        assertEquals(8554, camera.getInt("portaExt"));
        assertEquals("live", camera.getString("urlTeste"));
    }
}
