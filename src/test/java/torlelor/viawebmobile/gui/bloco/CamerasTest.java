/*
 * Zone and PGM camera views are driven against loopback sockets. A ServerSocket left open plays a
 * camera that accepts, and a port bound then released plays one nothing answers at. camera(porta)
 * builds the cftvs record, which AlarmeNaNuvem.alarme saves as another phone's data before the
 * sync. A drawn video shows as the row "[vídeo]", and a failure shows as text in the Wi-Fi and
 * Internet rows.
 */
package torlelor.viawebmobile.gui.bloco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import torlelor.viawebmobile.config.MemoryStorage;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.config.AlarmeNaNuvem;

/** A zone's camera and an automation's camera, through the renderer stand-in: an RTSP address that answers and one that doesn't, TCP and UDP in the order the app's settings give. */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {

    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    /**
     * Camera id 1 is what the zone's or PGM's idCFTV points at, and porta is its external port.
     */
    private static String camera(int porta) {
        return "\"cftvs\":[{\"idCFTV\":1,\"marca\":\"Intelbras\",\"modelo\":\"VIP 1020\",\"portaExt\":" + porta + "}]";
    }

    @Test
    public void cameraDaZonaMostraOVideoDeUmEnderecoQueResponde() throws Exception {
        // Port 0 takes a free port and the backlog is 5; try-with-resources keeps the socket
        // listening until the asserts end.
        try (ServerSocket camera = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Activity alarme = AlarmeNaNuvem.alarme(local.nuvem, null, camera(camera.getLocalPort()) + ",\"zonas\":[{\"zona\":2,\"nome\":\"Porta\",\"idCFTV\":1}]");
            Activity zona = Telas.tocar(Telas.tocar(alarme, "Zonas"), "Ver câmera");
            Telas.esperar();
            assertEquals("[vídeo] \n", Telas.linhas(zona));
            // A view that played marks zone 2's camera as having worked in the stored config.
            assertEquals(true, MemoryStorage.getInstance().getConfig().alarmes.get(AlarmeNaNuvem.SERIE).zonas.getID(2).getFuncionou());
        }
    }

    /** A DVR with no make, the zone's address naming a channel range and no channel chosen: the first channel is shown. */
    @Test
    public void dvrSemMarcaMostraOPrimeiroCanalDoEnderecoDaZona() throws Exception {
        // The camera has no make or model, and the zone's url names a channel range with no
        // channel picked.
        try (ServerSocket camera = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Activity alarme = AlarmeNaNuvem.alarme(local.nuvem, null, "\"cftvs\":[{\"idCFTV\":1,\"portaExt\":" + camera.getLocalPort()
                    + "}],\"zonas\":[{\"zona\":2,\"nome\":\"Porta\",\"idCFTV\":1,\"url\":\"canal[CHAN=01-16]\"}]");
            Activity zona = Telas.tocar(Telas.tocar(alarme, "Zonas"), "Ver câmera");
            Telas.esperar();
            assertEquals("[vídeo] \n", Telas.linhas(zona));
        }
    }

    @Test
    public void cameraDaAutomacaoTentaUDPeDepoisTCPComOSwitchDesligadoEMostraAFalha() throws Exception {
        // The socket is closed before use, so its port very likely has nothing listening and the
        // connection fails.
        int porta;
        try (ServerSocket livre = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            porta = livre.getLocalPort();
        }
        local.nuvem.ativarLog("ana", 1);
        // Going back from the alarm screen leaves the start screen, where app settings live.
        Activity inicio = Telas.voltar(AlarmeNaNuvem.alarme(local.nuvem, null, camera(porta) + ",\"pgms\":[{\"idPGM\":1,\"pgm\":1,\"nome\":\"Portão\",\"idCFTV\":1}]"));
        Activity configApp = Telas.tocar(inicio, "Configurações");
        // The test name expects UDP to be tried first, so this toggle turns the preference off.
        Telas.alternar(configApp, "Preferir RTSP sobre TCP");
        Telas.voltar(configApp);

        Activity pgm = Telas.tocar(Telas.tocar(inicio, AlarmeNaNuvem.SERIE), "Portão");
        Telas.esperar();
        // Wi-Fi fails for lack of a network, and the Internet route reaches the port but gets no
        // camera.
        assertTrue(Telas.linhas(pgm), Telas.linhas(pgm).startsWith("Wi-Fi (desabilitado) | TCP | UDP | Sem conexão com a rede | "
                + "Internet (desabilitado) | TCP | UDP | Falha de conexão com a câmera (endereço/porta) | \nPortão | Ligar | Desligar | \n"));
        String log = new String(Files.readAllBytes(new File(pgm.getFilesDir(), "log.txt").toPath()), StandardCharsets.UTF_8);
        String rtsp = "rtsp://127.0.0.1:" + porta + "/cam/realmonitor?channel=1&subtype=1";
        // Both attempts must be in the log and UDP must come first, so tcp > udp with udp >= 0.
        int udp = log.indexOf("Abrindo video UDP em " + rtsp), tcp = log.indexOf("Abrindo video TCP em " + rtsp);
        assertTrue(log, udp >= 0 && tcp > udp);
    }
}
