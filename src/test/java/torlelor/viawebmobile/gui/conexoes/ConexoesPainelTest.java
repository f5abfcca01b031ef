/*
 * The diagnostic and connections screens are tested against the ComPainel panel. conexoes(config)
 * opens the alarm from that config, then Diagnóstico, then Verificar conexões. The tests check
 * sirens and power supplies, the listed peripheral and its key, and the clock adjustment,
 * including a clock row that keeps ticking.
 */
package torlelor.viawebmobile.gui.conexoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.viaweb.FuncaoHexaProg;

/** Diagnostics, connections and peripherals, the panel clock: against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConexoesPainelTest {

    /**
     * A new rule per test gives each test a panel with only the state it sets.
     */
    @Rule
    public ComPainel com = new ComPainel();

    private Activity conexoes(String config) throws Exception {
        return ComPainel.abrir(ComPainel.abrir(ComPainel.alarme(config), "Diagnóstico"), "Verificar conexões");
    }

    @Test
    public void diagnosticoMostraSireneEFonteDoPainel() throws Exception {
        // Arming P1 then opening zone 3 fires the siren that the diagnostic row reports.
        com.painel.armar(true, 1, 1);
        com.painel.abrirZona(3);
        Activity diagnostico = ComPainel.abrir(com.alarme(), "Diagnóstico");
        String linhas = Telas.linhas(diagnostico);
        assertTrue(linhas, linhas.contains("Sirene 1 - Sirene disparada | Tensão 12,00 V | "));
        assertTrue(linhas, linhas.contains("Fonte 1 - Fonte ligada | Tensão 13,80 V | "));
    }

    @Test
    public void conexoesListamOPerifericoELeemAChave() throws Exception {
        Activity conexoes = conexoes(com.config("", "", ""));
        String linhas = Telas.linhas(conexoes);
        assertTrue(linhas, linhas.contains("Periférico desconhecido | Endereço 1, número de série 1234abcd | "));
        assertTrue(linhas, linhas.contains("Último comando executado via Direct | "));
        // Function 570 of peripheral 1 is read off the panel into the installation as a hex value.
        FuncaoHexaProg chave = (FuncaoHexaProg) ComPainel.instalacao().perifericos.get(1).funcoes.get(570);
        assertEquals("00112233445566778899AABBCCDDEEFF", chave.valor);
    }

    @Test
    public void horarioAtrasadoEAjustadoPeloCelular() throws Exception {
        // The panel clock is set 2 × 3,600,000 ms, that is two hours, behind.
        com.painel.desvioRelogio = -2 * 3600000L;
        Activity conexoes = conexoes(com.config("", "", ""));
        assertTrue(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("Ajustar horário do alarme | "));
        Telas.tocar(conexoes, "Ajustar horário do alarme");
        Telas.esperar();
        assertTrue(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("Ajustar horário do alarme (desabilitado) | "));
        // After the tap the button is disabled and the panel clock sits within 5 s of the phone's.
        assertTrue(Math.abs(com.painel.relogio() - System.currentTimeMillis()) < 5000);

        // The clock row ticks while scrolled off the screen (recycled at once: no cached rows);
        // scrolled back, it shows the time reached.
        String antes = Telas.linhas(conexoes);
        RecyclerView lista = conexoes.findViewById(R.id.activityRecyclerView);
        // With no view cache, a row scrolled away must be rebound when seen again.
        lista.setItemViewCacheSize(0);
        // At 1080×100 px only the first rows fit, and the rest are laid out off the list.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 100);
        Telas.esperar();
        // The rows differ because the clock has moved on since they were first read.
        assertNotEquals(antes, Telas.linhas(conexoes));
    }
}
