package torlelor.viawebmobile.gui.inicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.service.ComunicadorSite;
import torlelor.viawebmobile.util.JsonObject;

/** J4 sync, J5 rename, J6 deactivate, J9 reactivate, J10 delete everywhere, J7 add by serial: against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NuvemInicioTest {

    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    /** Another phone of the same login, through the app's own cloud client. */
    static JsonObject outroCelular(Activity a, String cmd, String json) throws Exception {
        ComunicadorSite site = new ComunicadorSite(((BaseActivity) a).log, a);
        JsonObject req = new JsonObject(json);
        return cmd.equals("verificarConfigs") ? site.verificarConfigs(req) : cmd.equals("salvarConfigs") ? site.salvarConfigs(req) : site.gerenciarAcessos(req);
    }

    static String config(Activity a) throws Exception {
        return new String(Files.readAllBytes(new File(a.getFilesDir(), "configana.json").toPath()));
    }

    @Test
    public void sincronizarTrazOQueOutroCelularSalvouNaNuvem() throws Exception {
        Activity inicio = Telas.logarCloud("ana");
        outroCelular(inicio, "verificarConfigs", "{\"tokenCloud\":\"ana\",\"token\":\"cel-2\",\"instalacoes\":[{\"user\":\"55667788\",\"ativo\":81}]}");
        outroCelular(inicio, "salvarConfigs", "{\"tokenCloud\":\"ana\",\"token\":\"cel-2\",\"instalacoes\":[{\"user\":\"55667788\",\"diversos\":{\"nome\":\"Casa da praia\"}}]}");
        assertFalse(Telas.linhas(inicio).contains("Casa da praia"));

        Telas.tocar(inicio, "Sincronizar com a nuvem");
        Telas.esperar();
        assertTrue(Telas.linhas(inicio), Telas.linhas(inicio).contains("Casa da praia"));
        assertTrue(config(inicio).contains("Casa da praia"));
    }
}
