/*
 * Round-trips AES-encrypted JSON fields through their text form and checks the stored hex
 * directly.
 */
package torlelor.viawebmobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import torlelor.viawebmobile.Constants;

public class JsonObjectTest {

    @Test
    public void campoAESCifradoVoltaAoTexto() throws Exception {
        JsonObject obj = new JsonObject();
        obj.putStringAES("senha", "1234 çã", null);
        String hex = obj.getString("senha");
        // The short text fits one 16-byte AES block, kept as 32 lowercase hex digits.
        assertEquals(32, hex.length());
        assertEquals(hex.toLowerCase(), hex);

        JsonObject lido = new JsonObject(obj.toString());
        assertEquals("1234 çã", lido.getStringAES("senha", null));

        byte[] claro = new CommonCrypto(Constants.getChaveJSON()).AESDecrypt(ByteUtil.fromHexString(hex));
        assertEquals('1', claro[0]);
        // The block's last byte is 0, so the text is padded with zeros, not with its pad length.
        assertEquals(0, claro[15]);
    }

    @Test
    public void bytesAESVoltamIguais() throws Exception {
        byte[] chave = new byte[16];
        // Bytes 0xF0 to 0xFF are all negative as Java bytes, and the hex round trip must keep
        // them.
        for (int i = 0; i < 16; i++) chave[i] = (byte) (0xF0 + i);
        JsonObject obj = new JsonObject();
        obj.putHexaAES("chave", chave, null);
        assertArrayEquals(chave, new JsonObject(obj.toString()).getHexaAES("chave", null));
        obj.putHexaAES("chave", null, null);
        assertNull(obj.getString("chave"));
    }
}
