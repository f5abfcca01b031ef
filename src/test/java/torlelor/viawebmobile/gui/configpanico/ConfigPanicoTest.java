/*
 * Turns the panic button on, sets its trigger partitions, and checks the alarm screen and the
 * cloud JSON. Turning panic on is synced and fecharAlerta is called before the panic event screen
 * is opened. The cloud check ties the panic event to the last notification category through
 * idChannel and expects that category to be silent.
 */
package torlelor.viawebmobile.gui.configpanico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.config.AlarmeNaNuvem;

/** The panic button, its silent event and its partitions, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigPanicoTest {

    /**
     * Fresh cloud object per test, so the panic event and its category are the first ones created.
     */
    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    @Test
    public void panicoLigadoCriaOEventoSilenciosoEApareceNoAlarme() throws Exception {
        Activity alarme = AlarmeNaNuvem.alarme(local.nuvem, null, null);
        Activity config = Telas.tocar(alarme, "Configurar alarme");
        Telas.alternar(config, "Mostrar botão de pânico");
        AlarmeNaNuvem.sincronizado(config);
        // fecharAlerta runs after the sync and before the panic event screen is opened.
        AlarmeNaNuvem.fecharAlerta(config);
        Activity panico = Telas.tocar(config, "Editar evento de pânico");
        Activity particoes = Telas.tocar(panico, "Partições para disparo");
        Telas.alternar(particoes, "Partição 1");
        Telas.voltar(particoes);
        // The code and user rows are disabled. Only the partition row can change, and it now reads
        // P1.
        assertEquals("Código do evento (desabilitado) | 1101 (desabilitado) | \n"
                + "Usuário do evento de pânico (desabilitado) | Nenhum usuário configurado (desabilitado) | \n"
                + "Partições para disparo | P1 | \n", Telas.linhas(panico));
        Telas.voltar(Telas.voltar(panico));
        // With panic on, the alarm screen shows the panic row.
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Pânico | Segure para enviar | \n"));

        JSONObject nuvem = AlarmeNaNuvem.naNuvem(local.nuvem);
        assertEquals("1101", nuvem.getJSONObject("diversos").getString("panicoEvento"));
        // Event code 1101 and partition mask 1, for P1, are saved in diversos.
        assertEquals(1, nuvem.getJSONObject("diversos").getInt("panicoParticoes"));
        JSONObject evento = nuvem.getJSONArray("eventos").getJSONObject(0);
        assertEquals("1101", evento.getString("codEvento"));
        JSONArray categorias = nuvem.getJSONArray("channels");
        // The silent category is the last channel; the panic event points to it by idChannel, and
        // its sound is not_sound.
        JSONObject silenciosa = categorias.getJSONObject(categorias.length() - 1);
        assertEquals(silenciosa.getInt("idChannel"), evento.getInt("idChannel"));
        assertEquals("not_sound", silenciosa.getString("somNotif"));
    }
}
