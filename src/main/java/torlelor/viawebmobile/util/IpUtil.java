package torlelor.viawebmobile.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class IpUtil {

    public static boolean isIPv4(InetAddress ip) {
        Class<?> classe = ip.getClass();
        return classe == Inet4Address.class;
    }

    public static boolean isIPv6(InetAddress ip) {
        Class<?> classe = ip.getClass();
        return classe == Inet6Address.class;
    }

    public static Inet4Address stringToIPv4(String str) {
        String[] partes = str.split("\\.", 5);
        if (partes.length != 4 )
            return null;
        try {
            byte[] endereco = new byte[4];
            for (int i = 0; i < 4; i++) {
                int valor = Integer.parseInt(partes[i]);
                if (valor < 0 || valor > 0xff)
                    throw new Exception();
                endereco[i] = (byte)valor;
            }
            return (Inet4Address)InetAddress.getByAddress(endereco);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Inet6Address stringToIPv6(String str) {
        // "::" vale pelos grupos zerados que faltam para 8
        if (str.contains("::")) {
            int grupos = 0;
            for (String parte : str.split(":"))
                if (!parte.isEmpty()) grupos++;
            StringBuilder zeros = new StringBuilder(":");
            for (int i = grupos; i < 8; i++) zeros.append("0:");
            str = str.replaceFirst("::", zeros.toString()).replaceAll("^:|:$", "");
        }
        String[] partes = str.split(":", 9);
        if (partes.length != 8)
            return null;
        try {
            byte[] endereco = new byte[16];
            for (int i = 0; i < 16; i += 2) {
                byte[] parcial = ByteUtil.fromHexString(("000" + partes[i / 2]).substring(partes[i / 2].length() - 1));
                if (parcial == null)
                    throw new Exception();
                endereco[i] = parcial[0];
                endereco[i+1] = parcial[1];
            }
            return (Inet6Address)InetAddress.getByAddress(endereco);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Recebe um inteiro de 32-bits com o valor de um IP IPv4 e devolve a
     * string formatada desse IP. O IP deve ser de 32-bits interpretado de
     * forma little-endian. É assumido igualmente que é IPv4.
     * @param ip São os 32-bits do IP.
     * @return String formatada do IP.
     */
    public static String intToIPv4String(int ip) {
       return ((int)ip & 0xff) + "." +
              ((int)ip >> 8 & 0xff) + "." +
              ((int)ip >> 16 & 0xff) + "." +
              ((int)ip >> 24 & 0xff);
    }

    /**
     * Igual a InetAddress.getHostAddress, mas remove a parte de escopo do IPv6.
     * <code>
     * "fe80::42f3:7aff:fe3f:b1ca%2" => "fe80::42f3:7aff:fe3f:b1ca"
     * </code>
     * */
    public static String toStringSemEscopo(InetAddress ip) {
        String str = ip.getHostAddress();
        if (IpUtil.isIPv6(ip)) {
            int posIndice = str.indexOf('%');
            if (posIndice != -1) {
                str = str.substring(0, posIndice);
            }
        }
        return str;
    }
}
