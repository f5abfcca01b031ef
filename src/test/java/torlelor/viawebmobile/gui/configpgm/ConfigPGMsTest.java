/*
 * Adds a pulse automation, checks its rows, its list entry, the alarm screen and the cloud array,
 * then deletes it. Each value is typed through AlarmeNaNuvem.digitar. Choices made in windows or
 * sub-screens are followed by sincronizado before the rows are read. The deletion is checked in
 * both the list and the cloud.
 */
package torlelor.viawebmobile.gui.configpgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.config.AlarmeNaNuvem;

/** Automations (PGMs) added, set, shown on the alarm and deleted, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigPGMsTest {

    /**
     * Fresh cloud object per test, so the new automation gets idPGM 1.
     */
    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    @Test
    public void automacaoDePulsoComControleSegurarApareceNoAlarmeEApagada() throws Exception {
        Activity alarme = AlarmeNaNuvem.alarme(local.nuvem, null, null);
        Activity config = Telas.tocar(alarme, "Configurar alarme");
        Activity pgms = Telas.tocar(config, "Editar automações (PGMs)");
        Activity pgm = Telas.tocar(pgms, "Adicionar automação (PGM)");
        // PGM number 0 is refused, and the title still reads Nova automação.
        AlarmeNaNuvem.digitar(pgm, "Número da PGM", "0");
        assertEquals("Nova automação", pgm.getTitle().toString());
        AlarmeNaNuvem.digitar(pgm, "Nome da automação", "Portão");
        Telas.tocar(pgm, "Tipo da PGM");
        Telas.tocarTexto(pgm, "Ativação por pulso");
        AlarmeNaNuvem.sincronizado(pgm);
        // The activation time is typed only after the pulse type has synced.
        AlarmeNaNuvem.digitar(pgm, "Tempo de ativação", "5");
        // Number 2 is accepted and replaces the refused 0.
        AlarmeNaNuvem.digitar(pgm, "Número da PGM", "2");
        Activity controles = Telas.tocar(pgm, "Controle de acionamento");
        Telas.alternar(controles, "Segurar");
        assertEquals(pgm, Telas.voltar(controles));
        AlarmeNaNuvem.sincronizado(pgm);
        String linhas = Telas.linhas(pgm);
        // The rows appear in screen order: 5 seconds, plus the default button name and message.
        assertTrue(linhas, linhas.startsWith("Nome da automação | Portão | \nÍcone para a automação | Exibido no atalho para a automação | \n"
                + "Tipo da PGM | Ativação por pulso | \nNúmero da PGM | 2 | \nTempo de ativação | 5 segundos | \nNome do botão Ativar | Ativar | \n"
                + "Mensagem de ativação | Ativado | \nControle de acionamento | Segurar | \n"));

        assertEquals(pgms, Telas.voltar(pgm));
        assertEquals("Portão | PGM 2 | \nAdicionar automação (PGM) | \n", Telas.linhas(pgms));
        Telas.voltar(Telas.voltar(pgms));
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Portão | Ativar | \n"));
        // The cloud gets idPGM 1, PGM 2, time 5 and controle 3 after Segurar. The default button
        // name and message are not stored.
        assertEquals("[{\"idPGM\":1,\"pgm\":2,\"nome\":\"Portão\",\"tempoPGM\":5,\"controle\":3}]",
                AlarmeNaNuvem.naNuvem(local.nuvem).getJSONArray("pgms").toString());

        pgms = Telas.tocar(Telas.tocar(alarme, "Configurar alarme"), "Editar automações (PGMs)");
        Telas.selecionar(pgms, R.id.item_excluir_x, "Portão");
        assertEquals("Adicionar automação (PGM) | \n", Telas.linhas(pgms));
        // After the delete, the pgms array may be missing or empty; either case counts as 0.
        assertEquals(0, AlarmeNaNuvem.naNuvem(local.nuvem).optJSONArray("pgms") == null ? 0 : AlarmeNaNuvem.naNuvem(local.nuvem).getJSONArray("pgms").length());
    }
}
