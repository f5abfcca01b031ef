package torlelor.viawebmobile.gui.config;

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

/** J32 pre-selected partitions, J33 partition boards: from the alarm's configuration, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAlarmeTest {

    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    @Test
    public void particoesPreSelecionadasVaoParaANuvemSoQuandoMudam() throws Exception {
        Activity config = AlarmeNaNuvem.config(local.nuvem);
        Activity particoes = Telas.tocar(config, "Pré-selecionar partições");
        Telas.alternar(particoes, "Partição 1");
        Telas.alternar(particoes, "Partição 3");
        assertEquals(config, Telas.voltar(particoes));
        assertTrue(Telas.linhas(config), Telas.linhas(config).contains("Pré-selecionar partições | P1, P3"));
        JSONObject nuvem = AlarmeNaNuvem.naNuvem(local.nuvem);
        assertEquals(5, nuvem.getJSONObject("diversos").getInt("particoesSel"));

        Telas.voltar(Telas.tocar(config, "Pré-selecionar partições"));
        assertEquals(nuvem.getInt("versaoDiversos"), AlarmeNaNuvem.naNuvem(local.nuvem).getInt("versaoDiversos"));
    }

    @Test
    public void quadroDeParticoesCriadoEditadoEOcultadoNoAlarme() throws Exception {
        Activity alarme = AlarmeNaNuvem.alarme(local.nuvem, null, null);
        Activity config = Telas.tocar(alarme, "Configurar alarme");
        Telas.voltar(Telas.tocar(config, "Criar novo quadro de partições"));
        Activity quadro = Telas.tocar(config, "Criar novo quadro de partições");
        Telas.alternar(quadro, "Partição 2");
        Telas.voltar(quadro);
        assertEquals(alarme, Telas.voltar(config));
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Desarmar | \nOffline | P2 | \nOffline | P1 | \nZonas"));

        AlarmeNaNuvem.selecionar(alarme, R.id.item_edit, "Offline | P2");
        quadro = Telas.proximaTela(alarme);
        Telas.alternar(quadro, "Partição 4");
        Telas.voltar(quadro);
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Offline | P2 | Offline | P4 | \n"));

        AlarmeNaNuvem.selecionar(alarme, R.id.item_ocultar, "P4");
        assertFalse(Telas.linhas(alarme), Telas.linhas(alarme).contains("P2"));
        assertTrue(AlarmeNaNuvem.disco(alarme).contains("\"quadros\":[{\"idQuadro\":1,\"particoes\":1}]"));
    }
}
