/*
 * Checks how a cloud reply merges into the installations already held. A and C exist as cloud
 * installations before the call. The reply lists B@cloud and A, so A must be updated, B@cloud
 * created and C, which is absent from the reply, removed. The merged result must also be written
 * to config.json.
 */
package torlelor.viawebmobile.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.util.JsonObject;

@RunWith(RobolectricTestRunner.class)
public class ConfigMergeTest {

    @Test
    public void respostaDaNuvemAtualizaCriaERemoveInstalacoes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Log log = new Log(activity);
        Config config = new Config(log, activity);
        config.criarInstalacaoCloud("A");
        config.criarInstalacaoCloud("C");

        byte[] chave = ByteUtil.fromHexString("0102030405060708090A0B0C0D0E0F10");
        JsonObject instA = new JsonObject();
        instA.put("nomeEqto", "Casa");
        instA.putHexaAES("chave", chave, log);
        JsonObject a = new JsonObject();
        a.put("user", "A");
        a.put("versaoInstalacao", 3);
        a.put("instalacao", instA);
        // The array starts with the B@cloud entry, and A is appended after it, so the reply holds
        // two entries.
        JsonObject raiz = new JsonObject("{\"tokenUser\":\"tk\",\"instalacoes\":[{\"user\":\"B@cloud\",\"versaoInstalacao\":1,"
                + "\"instalacao\":{\"nomeEqto\":\"Loja\"}}]}");
        raiz.getArray("instalacoes").put(a);

        // A true result is required here, for a reply that changes the stored installations.
        assertTrue(config.processarNovasConfigs(raiz, log, activity));

        assertEquals("Casa", config.alarmes.get("A").getNomeEqto());
        assertArrayEquals(chave, config.alarmes.get("A").getChave());
        assertEquals("Loja", config.alarmes.get("B@cloud").getNomeEqto());
        assertFalse(config.alarmes.containsKey("C"));
        // The merge must also have saved its result to the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "config.json").exists());
    }
}
