package torlelor.viawebmobile.util;

public class ByteUtil {

    /**
     * Dados dois bytes, meu dá um inteiro com o valor
     */
    public static int getInt(byte b1, byte b2) {
        return (int)b1 << 8 & 0xff00 | ((int)b2 & 0xff);
    }

    /**
     * Recebe a parte baixa do inteiro como um byte
     */
    public static byte getLSB(int x) {
        return (byte)((int)x & 0xff);
    }

    /**
     * Recebe a parte alta do inteiro como um byte
     */
    public static byte getMSB(int x) {
        return (byte)((int)x >> 8 & 0xff);
    }

    /**
     * Recebe um byte e transforma em string hexadecimal
     */
    public static String toHexString(byte b) {
        return "" + Character.forDigit(b >> 4 & 0xF, 16) + Character.forDigit(b & 0xF, 16);
    }

    /**
     * Recebe uma sequencia de bytes e transforma numa string hexadecimal.
     * <code>
     *     matriz   string
     *     0x10 =>  10
     *     0xf5     f5
     *     0x30     30
     *     0x8b     8b
     *     ...      ...
     * </code>
     * */
    public static String toHexString(byte[] b) {
        return toHexString(b, 0, b.length);
    }

    /**
     * Recebe uma sequencia de bytes e transforma numa string hexadecimal.
     * <code>
     *     matriz   string
     *     0x10 =>  10
     *     0xf5     f5
     *     0x30     30
     *     0x8b     8b
     *     ...      ...
     * </code>
     * */
    public static String toHexString(byte[] b, int offset, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset+count; i++) {
            sb.append(Character.forDigit(b[i] >> 4 & 0x0F, 16));
            sb.append(Character.forDigit(b[i] & 0x0F, 16));
        }
        return sb.toString();
    }

    /**
     * Recebe uma sequencia de bytes e transforma numa string hexadecimal em letras maiuscuilas.
     * <code>
     *     matriz   string
     *     0x10 =>  10
     *     0xf5     F5
     *     0x30     30
     *     0x8b     8B
     *     ...      ...
     * </code>
     * */
    public static String toHexUpperString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte byt: b) {
            sb.append(Character.toUpperCase(Character.forDigit(byt >> 4 & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(byt & 0x0F, 16)));
        }
        return sb.toString();
    }

    /**
     * Recebe uma string hexadecimal minuscula ou maiuscula e converte em uma sequencia de bytes.
     * <code>
     *     string   matriz
     *     10    => 0x10
     *     f5       0xf5
     *     30       0x30
     *     8b       0x8b
     *     ...      ...
     * </code>
     * */
    public static byte[] fromHexString(String s) {
        int count = s.length();
        int bytes = count / 2;
        byte[] response = new byte[bytes];
        for (int i = 1, posBin = 0; i < count; i+=2) {
            int h1 = Character.digit(s.charAt(i-1), 16);
            int h2 = Character.digit(s.charAt(i), 16);
            if ((h1 == -1) || (h2 == -1)) return null;
            response[posBin++] = (byte)((h1 << 4) | h2);
        }
        return response;
    }
}
