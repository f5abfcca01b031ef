/*
 * Round-trips one command packet under a 16-byte AES key. The command is encrypted and then
 * decrypted with BasePacoteUDP.AESDecrypt to check its plain layout: type at byte 0, serial at 3
 * to 10, authNum at 11 to 13, data field from 14. A reply is then built from the first 14 bytes of
 * that header plus the 10-byte calendario, encrypted, and parsed back.
 */
package torlelor.viawebmobile.direct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.viaweb.BaseCampoDados;

public class CampoDadosUDPTest {

    private static final byte[] CHAVE = ByteUtil.fromHexString("00112233445566778899AABBCCDDEEFF");

    @Test
    public void comandoCifradoEResultadoLido() throws Exception {
        AuthNumData authNum = new AuthNumData(new byte[] {0x0A, 0x0B, 0x0C}, 0);
        byte[] calendario = {7, 0x35, 0, 0, 25, 0x3A, 17, 9, 30, 0};
        BaseCampoDados relogio = BaseCampoDados.createFrom(calendario, 0);
        CampoDadosUDP comando = new CampoDadosUDP("1234ABCD", CHAVE, authNum, relogio);

        byte[] cifrado = comando.toByteArray();
        // The AES output must be whole 16-byte blocks.
        assertEquals(0, cifrado.length % 16);
        byte[] claro = BasePacoteUDP.AESDecrypt(cifrado, 0, cifrado.length, CHAVE);
        assertEquals(BasePacoteUDP.PACOTE_COMANDO, claro[0]);
        // The 4-byte serial 1234ABCD fills half of the 8-byte field, and the rest is FF.
        assertEquals("1234ABCDFFFFFFFF", ByteUtil.toHexUpperString(Arrays.copyOfRange(claro, 3, 11)));
        assertArrayEquals(new byte[] {0x0A, 0x0B, 0x0C}, Arrays.copyOfRange(claro, 11, 14));
        // The command carries the calendario's 0x35 code, but its first byte is 1 where the
        // calendario has 7.
        assertArrayEquals(new byte[] {1, 0x35, 0, 0}, Arrays.copyOfRange(claro, 14, 18));

        // resposta do alarme: cabecalho de resultado + calendario (0x35) de 7 bytes
        byte[] resposta = new byte[14 + 10];
        // Reusing the command's header keeps the serial and authNum, so the reply matches the
        // command.
        System.arraycopy(claro, 0, resposta, 0, 14);
        resposta[0] = BasePacoteUDP.PACOTE_RESULTADO;
        System.arraycopy(calendario, 0, resposta, 14, 10);
        byte[] respostaCifrada = BasePacoteUDP.AESEncrypt(resposta, CHAVE);

        CampoDadosUDP lido = new CampoDadosUDP(respostaCifrada, 0, respostaCifrada.length, CHAVE);
        assertEquals("1234ABCD", lido.getNumSerie().toUpperCase());
        assertTrue(lido.equalsNumSerie(comando));
        // The parsed reply's data field reports the 0x35 code taken from the appended calendario.
        assertEquals("35", lido.campoDados.toString().toUpperCase());
    }
}
