package torlelor.viawebmobile.gui.licenca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.service.ComunicadorSite;
import torlelor.viawebmobile.util.JsonObject;

/** The 30-day demo, synced to the cloud's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NuvemLicencasTest {

    @Rule
    public Telas.LojaLocal loja = new Telas.LojaLocal();
    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    @Test
    public void demonstracaoDe30DiasSaiUmaVezDasAssinaturasEFicaNaNuvem() throws Exception {
        Activity inicio = Telas.logarCloud("ana");
        // Shares this activity's log and context but sends its own token, cel-2, so the cloud sees
        // two phones on the same account.
        ComunicadorSite outroCelular = new ComunicadorSite(((BaseActivity) inicio).log, inicio);
        outroCelular.verificarConfigs(new JsonObject("{\"tokenCloud\":\"ana\",\"token\":\"cel-2\",\"instalacoes\":[{\"user\":\"55667788\",\"ativo\":81}]}"));
        outroCelular.salvarConfigs(new JsonObject("{\"tokenCloud\":\"ana\",\"token\":\"cel-2\",\"instalacoes\":[{\"user\":\"55667788\",\"diversos\":{\"nome\":\"Casa\"}}]}"));
        Telas.tocar(inicio, "Sincronizar com a nuvem");
        Telas.esperar();
        Activity licencas = Telas.tocar(Telas.tocar(inicio, "Casa"), "Assinaturas e licenças");
        assertEquals("Solicitar demonstração gratuita de 30 dias | \n" + LicencasTest.PLUS, Telas.linhas(licencas));

        Telas.tocar(licencas, "Solicitar demonstração gratuita de 30 dias");
        Telas.esperar();
        JSONArray registros = new JSONObject(local.nuvem.conta("ana")).getJSONArray("instalacoes").getJSONObject(0).getJSONArray("licencas");
        assertEquals(1, registros.length());
        JSONObject registro = registros.getJSONObject(0);
        assertEquals(0, registro.getInt("tipo"));
        assertTrue(registro.getInt("idLicenca") > 0);
        // Integer division of the remaining seconds by 86400 gives 29 or 30, depending on how much
        // time passed since the demo was granted. For example, a validity of 30 days minus 5
        // seconds still ahead gives 29.
        long dias = (registro.getLong("validade") - System.currentTimeMillis() / 1000) / 86400;
        assertTrue(String.valueOf(dias), dias >= 29 && dias <= 30);
        // Once used, the demo is listed with its validity date and the request row is gone.
        assertEquals("Assinatura Demonstração | Assinatura válida até " + LicencasTest.data(licencas, registro.getLong("validade")) + " | \n" + LicencasTest.PLUS, Telas.linhas(licencas));
    }
}
