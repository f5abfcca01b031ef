/*
 * Sets the user count, names two users and then erases one name, checking the list rows and the
 * cloud JSON. A row is found by the text it currently shows, so a named user is reached by its
 * name.
 */
package torlelor.viawebmobile.gui.configusuario;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.config.AlarmeNaNuvem;

/** The user count and the panel users' names, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUsuariosTest {

    /**
     * Fresh cloud object per test, so only the names typed here reach usuarios.
     */
    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    @Test
    public void nomesDosUsuariosVaoParaANuvemENomeVazioApagaOUsuario() throws Exception {
        Activity config = AlarmeNaNuvem.config(local.nuvem);
        // A count of 4 makes the list show rows Usuário 1 to 4.
        AlarmeNaNuvem.digitar(config, "Quantidade mínima de usuários", "4");
        Activity usuarios = Telas.tocar(config, "Editar nome dos usuários");
        AlarmeNaNuvem.digitar(usuarios, "Usuário 3", "Ana");
        AlarmeNaNuvem.digitar(usuarios, "Usuário 4", "Beto");
        // The row is now found by the name Beto. An empty name brings back the label Usuário 4.
        AlarmeNaNuvem.digitar(usuarios, "Beto", "");
        assertEquals("Usuário 1 | Usuário 1 | \nUsuário 2 | Usuário 2 | \nAna | Usuário 3 | \nUsuário 4 | Usuário 4 | \n", Telas.linhas(usuarios));
        JSONObject nuvem = AlarmeNaNuvem.naNuvem(local.nuvem);
        assertEquals(4, nuvem.getJSONObject("diversos").getInt("qtdeUsuarios"));
        // Only user 3 keeps a name in the cloud. User 4's erased name is not stored.
        assertEquals("[{\"usuario\":3,\"nome\":\"Ana\"}]", nuvem.getJSONArray("usuarios").toString());
    }
}
