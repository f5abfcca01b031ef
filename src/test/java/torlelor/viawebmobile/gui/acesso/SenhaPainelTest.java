/*
 * Robolectric tests of the panel password actions on the user's own access row, run with the
 * ComPainel rule, whose panel object com.painel is read back for the stored passwords. minhaConta
 * builds an account whose installation has panicoUsuario at the given position and opens alarm
 * Casa. It then opens the access list and the Proprietário row, and both tests work from there.
 */
package torlelor.viawebmobile.gui.acesso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;

/** A password registered in the panel, the arm password saved in the app: the user's own access screen, against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SenhaPainelTest {

    @Rule
    public ComPainel com = new ComPainel();

    /** Alarme, Acessos, my own row, for the user at this password position. */
    private Activity minhaConta(int posicao) throws Exception {
        // The middle config argument appends panicoUsuario; for posicao 5 it adds
        // ,"panicoUsuario":5.
        Activity alarme = ComPainel.abrir(ComPainel.inicioComConta(com.config("", ",\"panicoUsuario\":" + posicao, "")), "Casa");
        return ComPainel.abrir(ComPainel.abrir(alarme, "Acessos do aplicativo"), "Proprietário");
    }

    @Test
    public void senhaNovaCadastradaNaPosicaoDoUsuarioComASenhaMestre() throws Exception {
        Activity social = minhaConta(5);
        Telas.tocar(social, "Cadastrar senha no alarme");
        // 1234 is checked first, then 5678 is typed twice. The new password must land at position
        // 5, the user's position, while position 1 keeps 1234.
        ComPainel.teclar(social, "1234", "Verificar");
        ComPainel.teclar(social, "5678", "Próximo");
        ComPainel.teclar(social, "5678", "Cadastrar");
        assertEquals("5678", com.painel.senha(5));
        assertEquals("1234", com.painel.senha(1));
    }

    @Test
    public void senhaConferidaPeloPainelFicaSalvaEDepoisEsquecida() throws Exception {
        Activity social = minhaConta(1);
        // Turning the switch on asks for the password, which the panel must accept before it is
        // kept in the installation's diversos and the row shows [x].
        Telas.alternar(social, "Salvar senha de arme/desarme");
        ComPainel.teclar(social, "1234", "Salvar");
        assertEquals("1234", ComPainel.instalacao().diversos.getSenhaArme());
        assertTrue(Telas.linhas(social), Telas.linhas(social).contains("[x]"));

        // Turning the same switch off again must clear the saved password to null.
        Telas.alternar(social, "Salvar senha de arme/desarme");
        Telas.esperar();
        assertNull(ComPainel.instalacao().diversos.getSenhaArme());
    }
}
