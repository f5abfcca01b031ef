package torlelor.viawebmobile.gui.inicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import torlelor.viawebmobile.gui.Telas;

/** Sync, rename, deactivate, reactivate, delete everywhere, add by serial, the log upload: against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NuvemInicioTest {

    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    /**
     * Reads the local config file whose name carries the account "ana" that these tests log in
     * with.
     */
    static String config(Activity a) throws Exception {
        return new String(Files.readAllBytes(new File(a.getFilesDir(), "configana.json").toPath()));
    }

    @Test
    public void sincronizarTrazOQueOutroCelularSalvouNaNuvem() throws Exception {
        Activity inicio = Telas.logarCloud("ana");
        // A second phone first registers installation 55667788 and then saves its name. The name
        // stays off this phone's list until the user syncs.
        Telas.outroCelular(inicio, "verificarConfigs", "{\"tokenCloud\":\"ana\",\"instalacoes\":[{\"user\":\"55667788\",\"ativo\":81}]}");
        Telas.outroCelular(inicio, "salvarConfigs", "{\"tokenCloud\":\"ana\",\"instalacoes\":[{\"user\":\"55667788\",\"diversos\":{\"nome\":\"Casa da praia\"}}]}");
        assertFalse(Telas.linhas(inicio).contains("Casa da praia"));

        Telas.tocar(inicio, "Sincronizar com a nuvem");
        Telas.esperar();
        assertTrue(Telas.linhas(inicio), Telas.linhas(inicio).contains("Casa da praia"));
        assertTrue(config(inicio).contains("Casa da praia"));
    }

    @Test
    public void adicionarAlarmeCloudPeloNumeroDeSerieComTesteManual() throws Exception {
        local.nuvem.registrarPainel("12345678", null, 1733, campos -> null);
        Activity inicio = Telas.logarCloud("ana");
        Activity add = Telas.tocar(inicio, "Outros alarmes");
        Telas.tocar(add, "Adicionar alarme do Viaweb Cloud");
        // After only seven digits the Verificar button is still disabled, and the eighth digit
        // enables it.
        for (char c : "1234567".toCharArray()) Telas.tocarTexto(add, String.valueOf(c));
        assertTrue(Telas.janela(add), Telas.janela(add).endsWith("Verificar (desabilitado) | "));

        // The panel's manual test is recorded before verification, and the two waits let the check
        // and the save that follows it finish.
        local.nuvem.testeManual("12345678");
        Telas.tocarTexto(add, "8");
        Telas.tocarTexto(add, "Verificar");
        Telas.esperar();
        Telas.esperar();
        assertTrue(local.nuvem.conta("ana"), local.nuvem.conta("ana").contains("\"user\":\"12345678\""));
        assertTrue(local.nuvem.conta("ana").contains("\"permissoes\":127"));
        // A freshly built start screen reloads the installations, so it has to list the new
        // serial.
        inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        assertTrue(Telas.linhas(inicio), Telas.linhas(inicio).contains("12345678"));
    }

    @Test
    public void serieDesconhecidaDepoisDeUmAlarmeAdicionadoPedeParaProgramar() throws Exception {
        local.nuvem.registrarPainel("12345678", null, 1733, campos -> null);
        Activity add = Telas.tocar(Telas.logarCloud("ana"), "Outros alarmes");
        // Adds 12345678, which is registered, and then 99999999, which is not. In this test the
        // manual test comes after Verificar, and the unknown serial ends on the "program your
        // alarm first" message.
        for (String serie : new String[]{"12345678", "99999999"}) {
            Telas.tocar(add, "Adicionar alarme do Viaweb Cloud");
            for (char c : serie.toCharArray()) Telas.tocarTexto(add, String.valueOf(c));
            Telas.tocarTexto(add, "Verificar");
            Telas.esperar();
            local.nuvem.testeManual(serie);
            Telas.esperar();
        }
        assertTrue(Telas.janela(add), Telas.janela(add).startsWith("Primeiro programe seu alarme"));
    }

    @Test
    public void renomearAlarmeSalvaONomeNaNuvem() throws Exception {
        Activity inicio = Telas.logarComAlarme(local.nuvem, "ana", "12345678");
        Telas.selecionar(inicio, torlelor.viawebmobile.R.id.item_edit, "12345678");
        Telas.digitar(inicio, "Casa");
        Telas.tocarTexto(inicio, "OK");
        Telas.esperar();
        assertTrue(Telas.linhas(inicio), Telas.linhas(inicio).contains("Casa"));
        assertTrue(local.nuvem.conta("ana"), local.nuvem.conta("ana").contains("\"nome\":\"Casa\""));
    }

    @Test
    public void desativarReativarEExcluirDeTodosOsCelulares() throws Exception {
        Activity inicio = Telas.logarComAlarme(local.nuvem, "ana", "12345678");
        // Deactivating removes the alarm from the start list and sets "ativo":0 in the cloud.
        // Tapping it under Outros alarmes reactivates it, which clears that zero.
        Telas.selecionar(inicio, torlelor.viawebmobile.R.id.item_desativar, "12345678");
        Telas.esperar();
        assertFalse(Telas.linhas(inicio), Telas.linhas(inicio).contains("12345678"));
        assertTrue(local.nuvem.conta("ana"), local.nuvem.conta("ana").contains("\"ativo\":0"));

        Activity add = Telas.tocar(inicio, "Outros alarmes");
        Telas.tocar(add, "12345678");
        Telas.esperar();
        assertFalse(local.nuvem.conta("ana"), local.nuvem.conta("ana").contains("\"ativo\":0"));
        // Rebuilt so that the reactivated alarm is listed again and can be deactivated a second
        // time, which it must be before it can be deleted from Outros alarmes.
        inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        Telas.selecionar(inicio, torlelor.viawebmobile.R.id.item_desativar, "12345678");
        Telas.esperar();
        add = Telas.tocar(inicio, "Outros alarmes");
        Telas.selecionar(add, torlelor.viawebmobile.R.id.item_excluir_x, "12345678");
        Telas.tocarTexto(add, "Excluir");
        Telas.esperar();
        // Deleting with Excluir empties the account's installations in the cloud and also removes
        // the serial from the local file.
        assertTrue(local.nuvem.conta("ana"), local.nuvem.conta("ana").endsWith("\"instalacoes\":[]}"));
        assertFalse(config(add).contains("12345678"));
    }

    @Test
    public void logEnviadaQuandoANuvemPede() throws Exception {
        Activity inicio = Telas.logarCloud("ana");
        local.nuvem.ativarLog("ana", 1);
        Telas.tocar(inicio, "Sincronizar com a nuvem");
        Telas.esperar();
        assertTrue(new File(inicio.getFilesDir(), "log.txt").exists());
        local.nuvem.ativarLog("ana", 2);
        Telas.tocar(inicio, "Sincronizar com a nuvem");
        Telas.esperar();
        assertEquals(1, local.nuvem.logsRecebidos().size());
        assertTrue(local.nuvem.logsRecebidos().get(0).contains("VerificarConfigs gerou"));
        assertFalse(new File(inicio.getFilesDir(), "log.txt").exists());
    }
}
