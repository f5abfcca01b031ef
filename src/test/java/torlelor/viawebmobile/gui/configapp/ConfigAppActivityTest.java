package torlelor.viawebmobile.gui.configapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.gui.Telas;

@RunWith(RobolectricTestRunner.class)
public class ConfigAppActivityTest {

    @Test
    public void abreComOConfigDoDiscoEMostraSuasLinhas() throws Exception {
        Telas.usuarioLogado("{}");
        ConfigAppActivity tela = Robolectric.buildActivity(ConfigAppActivity.class).setup().get();
        String linhas = Telas.linhas(tela);
        assertTrue(linhas, linhas.contains("RTSP"));
    }
}
