/*
 * Adds custom events through the hex keypad dialog and checks their rows, the category window and
 * the cloud's event array. teclar types a code into whatever keypad dialog is open, first clearing
 * it, so it serves both for adding an event and for changing an event's code. Typing a code that
 * already exists opens that event when adding, but is refused when editing another event.
 */
package torlelor.viawebmobile.gui.configevento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.config.AlarmeNaNuvem;

/** A custom event, its description and notification category; a code another event has opens that one, or is refused. */
@RunWith(RobolectricTestRunner.class)
public class ConfigEventosTest {

    /**
     * Fresh cloud object per test, so the preloaded event list is the only one present.
     */
    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    /** Types the code on the hex keypad (held backspace first clears what it shows) and taps OK. */
    private static void teclar(Activity tela, String codigo) {
        Telas.esperar();
        View apagar = Telas.dialogos(tela).get(0).findViewById(R.id.buttonBack);
        // The backspace is held by sending ACTION_DOWN alone and then waiting. The click that
        // follows ends the touch, so typing starts on a cleared display.
        apagar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Telas.esperar();
        apagar.performClick();
        Telas.digitar(tela, codigo);
        Telas.tocarTexto(tela, "OK");
    }

    @Test
    public void eventoPersonalizadoVaiParaANuvemECodigoRepetidoERecusado() throws Exception {
        // The alarm starts with event 1101, described as Pânico.
        Activity alarme = AlarmeNaNuvem.alarme(local.nuvem, null, "\"eventos\":[{\"codEvento\":\"1101\",\"descricao\":\"Pânico\"}]");
        Activity eventos = Telas.tocar(Telas.tocar(alarme, "Configurar alarme"), "Personalizar eventos");
        Telas.tocar(eventos, "Adicionar evento personalizado");
        // Entering an existing code opens that event, with its description, instead of creating a
        // new one.
        teclar(eventos, "1101");
        Activity evento = Telas.proximaTela(eventos);
        assertTrue(Telas.linhas(evento), Telas.linhas(evento).startsWith("Código do evento | 1101 | \nDescrição do evento | Pânico | \n"));
        Telas.voltar(evento);

        Telas.tocar(eventos, "Adicionar evento personalizado");
        teclar(eventos, "1130");
        evento = Telas.proximaTela(eventos);
        // %Z is stored exactly as typed, as the final JSON shows.
        AlarmeNaNuvem.digitar(evento, "Descrição do evento", "Porta dos fundos %Z");
        Telas.tocar(evento, "Categoria de notificação");
        assertEquals("Notificação padrão | Alarmes | Categoria escolhida automaticamente | Adicionar categoria de notificação | ", Telas.janela(evento));
        Telas.tocarTexto(evento, "Alarmes");
        AlarmeNaNuvem.sincronizado(evento);
        Telas.tocar(evento, "Código do evento");
        // Changing this event to 1101, which another event already has, is refused with a message.
        // The rows still show 1130.
        teclar(evento, "1101");
        assertTrue(Telas.janela(evento), Telas.janela(evento).contains("Código de evento existente"));
        assertEquals("Código do evento | 1130 | \nDescrição do evento | Porta dos fundos %Z | \nCategoria de notificação | Alarmes | \n", Telas.linhas(evento));

        assertEquals(eventos, Telas.voltar(evento));
        // Every row carries the Plus notice, yet the changes are still stored in the cloud below.
        assertEquals("Evento código 1101 | Exclusivo para assinantes Plus | \nEvento código 1130 | Exclusivo para assinantes Plus | \n"
                + "Adicionar evento personalizado | Exclusivo para assinantes Plus | \n", Telas.linhas(eventos));
        // Only the new event gets idChannel, 2, from the Alarmes choice. Pânico stays as it was
        // loaded.
        assertEquals("[{\"codEvento\":\"1101\",\"descricao\":\"Pânico\"},{\"codEvento\":\"1130\",\"descricao\":\"Porta dos fundos %Z\",\"idChannel\":2}]",
                AlarmeNaNuvem.naNuvem(local.nuvem).getJSONArray("eventos").toString());
    }
}
