// Stand-in for the alarm panel's Viaweb module on the network (with Painel): the Direct UDP packets
// of direct/ (identification in clear; AUTHNUM, command and result under the installation key; the
// DDNS key packets under Constants.getDirectChaveFixa(); AES/CBC/NoPadding, IV
// Constants.getDirectCryptoIV(), zero-padded to 16-byte blocks) and the module's web page
// (/private/index.html, exec.xml and valor.txt behind Basic auth with the programming password),
// as comunicacao/ComunicadorHTTP reads it: HTTP/1.1 status line, connection closed after the reply.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import torlelor.viawebmobile.Constants;

class PainelRede {
    private final Painel painel;
    private final SecureRandom aleatorio = new SecureRandom();
    private DatagramSocket udp;
    private ServerSocket web;
    private byte[] authNum;
    private long authNumAte;

    PainelRede(Painel painel) {
        this.painel = painel;
    }

    int iniciarUdp() throws Exception {
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        iniciar("PainelUdp", () -> {
            byte[] buffer = new byte[4096];
            while (!udp.isClosed()) {
                DatagramPacket pacote = new DatagramPacket(buffer, buffer.length);
                try {
                    udp.receive(pacote);
                    byte[] resposta = responder(Arrays.copyOfRange(buffer, 0, pacote.getLength()));
                    if (resposta != null) udp.send(new DatagramPacket(resposta, resposta.length, pacote.getSocketAddress()));
                } catch (Exception e) {
                    if (udp.isClosed()) return;
                }
            }
        });
        return udp.getLocalPort();
    }

    int iniciarWeb() throws Exception {
        web = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        iniciar("PainelWeb", () -> {
            while (!web.isClosed()) {
                try (Socket s = web.accept()) {
                    atender(s);
                } catch (Exception e) {
                    if (web.isClosed()) return;
                }
            }
        });
        return web.getLocalPort();
    }

    void parar() {
        if (udp != null) udp.close();
        try {
            if (web != null) web.close();
        } catch (Exception ignore) {
        }
    }

    private static void iniciar(String nome, Runnable r) {
        Thread t = new Thread(r, nome);
        t.setDaemon(true);
        t.start();
    }

    /** One UDP packet in, the reply or null (no reply: unknown packet, other serial, key or AUTHNUM). */
    private byte[] responder(byte[] pedido) throws Exception {
        if (pedido.length > 14 && pedido[0] == 0 && pedido[14] == (byte) 0xA5)
            return identificacao();
        if (pedido.length % 16 != 0)
            return null;
        synchronized (painel) {
            byte[] chave = painel.chave;
            byte[] claro = chave != null ? aes(Cipher.DECRYPT_MODE, pedido, chave) : null;
            if (claro != null && serieConfere(claro) && claro[0] == 1)
                return aes(Cipher.ENCRYPT_MODE, cabecalho(2, novoAuthNum()), chave);
            if (claro != null && serieConfere(claro) && claro[0] == 3) {
                boolean valido = authNum != null && System.currentTimeMillis() < authNumAte && Arrays.equals(authNum, Arrays.copyOfRange(claro, 11, 14));
                if (!valido) return null;
                byte[] resposta = painel.executar(Arrays.copyOfRange(claro, 14, claro.length));
                return aes(Cipher.ENCRYPT_MODE, juntar(cabecalho(4, novoAuthNum()), resposta), chave);
            }
            claro = aes(Cipher.DECRYPT_MODE, pedido, Constants.getDirectChaveFixa());
            if (claro[0] == 5 && serieConfere(claro))
                return aes(Cipher.ENCRYPT_MODE, chaveDdns(claro), Constants.getDirectChaveFixa());
            return null;
        }
    }

    /** Type 0 reply: header, 5A, model(2), hardware(2), software(2), flags (bit0 no key, bit1 auto-register), description, 00. */
    private byte[] identificacao() {
        byte[] descricao = "VW16Z".getBytes(StandardCharsets.ISO_8859_1);
        byte[] r = new byte[14 + 8 + descricao.length + 1];
        System.arraycopy(cabecalho(0, new byte[3]), 0, r, 0, 14);
        byte[] funcao571 = painel.funcao(571);
        byte[] dados = {0x5A, 0x01, 0x20, 0x01, 0x00, 0x03, 0x52,
                (byte) ((painel.chave == null ? 1 : 0) | (funcao571 != null && funcao571[0] != 0 ? 2 : 0))};
        System.arraycopy(dados, 0, r, 14, 8);
        System.arraycopy(descricao, 0, r, 22, descricao.length);
        return r;
    }

    /** Type 5: key (zeros: obtain the current one) + DDNS password (function 583 in hex) + 00 -> type 6: key + result (1 wrong password). */
    private byte[] chaveDdns(byte[] claro) {
        byte[] chave = Arrays.copyOfRange(claro, 14, 30);
        int fim = 30;
        while (fim < claro.length && claro[fim] != 0) fim++;
        String senha = new String(claro, 30, fim - 30, StandardCharsets.ISO_8859_1);
        byte[] r = new byte[14 + 17];
        System.arraycopy(cabecalho(6, novoAuthNum()), 0, r, 0, 14);
        if (!senha.equalsIgnoreCase(Painel.hex(painel.funcao(583)))) {
            r[30] = 1;
            return r;
        }
        if (Arrays.equals(chave, new byte[16])) {
            if (painel.chave == null) painel.executar(Painel.campo(0x0B, juntar(new byte[] {1, 0x02, 0x3A, 0, 16}, aleatorio(16), new byte[4])));
            chave = painel.chave;
        } else {
            painel.executar(Painel.campo(0x0B, juntar(new byte[] {1, 0x02, 0x3A, 0, 16}, chave, new byte[4])));
        }
        System.arraycopy(chave, 0, r, 14, 16);
        return r;
    }

    private byte[] novoAuthNum() {
        authNum = aleatorio(3);
        authNumAte = System.currentTimeMillis() + painel.validadeAuthNum;
        return authNum;
    }

    /** [type][01 01][serial padded with F to 8 bytes][authNum]. */
    private byte[] cabecalho(int tipo, byte[] an) {
        return juntar(new byte[] {(byte) tipo, 1, 1}, Painel.hex((painel.numSerie + "FFFFFFFFFFFFFFFF").substring(0, 16)), an);
    }

    private boolean serieConfere(byte[] claro) {
        return Arrays.equals(Arrays.copyOfRange(claro, 3, 11), Painel.hex((painel.numSerie + "FFFFFFFFFFFFFFFF").substring(0, 16)));
    }

    private byte[] aes(int modo, byte[] dados, byte[] chave) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(modo, new SecretKeySpec(chave, "AES"), new IvParameterSpec(Constants.getDirectCryptoIV()));
        return c.doFinal(Arrays.copyOf(dados, (dados.length + 15) / 16 * 16));
    }

    /** One GET per connection; the reply is written whole and the connection closed. */
    private void atender(Socket s) throws Exception {
        s.setSoTimeout(2000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] pedido = in.readLine().split(" ");
        String senha = null;
        for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
            if (h.toLowerCase().startsWith("authorization: basic ")) {
                String par = new String(Base64.getDecoder().decode(h.substring(21).trim()), StandardCharsets.ISO_8859_1);
                senha = par.substring(par.indexOf(':') + 1);
            }
        String caminho = pedido[1].contains("?") ? pedido[1].substring(0, pedido[1].indexOf('?')) : pedido[1];
        String query = pedido[1].contains("?") ? pedido[1].substring(pedido[1].indexOf('?') + 1) : "";
        int status = 200;
        String corpo;
        if (!caminho.startsWith("/private/")) {
            status = 404;
            corpo = "";
        } else if (!painel.senhaProgramacao.equals(senha)) {
            status = 401;
            corpo = "";
        } else if (caminho.equals("/private/index.html")) {
            corpo = pagina();
        } else if (caminho.equals("/private/exec.xml")) {
            String cmd = "";
            for (String par : query.split("&")) if (par.startsWith("cmd=")) cmd = par.substring(4);
            corpo = "<r><m>" + (sucesso(painel.executar(Painel.hex(cmd))) ? "OK" : "Falha") + "</m></r>";
        } else if (caminho.equals("/private/valor.txt")) {
            synchronized (painel) {
                corpo = "value=\"" + (painel.ultimoValorLido != null ? Painel.hex(painel.ultimoValorLido) : "") + "\"";
            }
        } else {
            status = 404;
            corpo = "";
        }
        byte[] b = corpo.getBytes(StandardCharsets.ISO_8859_1);
        String cabecalho = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 401 ? " Unauthorized" : " Not Found") + "\r\n"
                + (status == 401 ? "WWW-Authenticate: Basic realm=\"Viaweb\"\r\n" : "")
                + "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n";
        OutputStream out = s.getOutputStream();
        out.write(juntar(cabecalho.getBytes(StandardCharsets.ISO_8859_1), b));
        out.flush();
    }

    private String pagina() {
        StringBuilder sb = new StringBuilder("<html><body><h1>" + painel.numSerie + "</h1><ul>");
        for (int p = 1; p <= painel.qtdeParticoes; p++)
            sb.append("<li>Particao ").append(p).append(painel.armada(p) ? ": armada" : ": desarmada").append("</li>");
        return sb.append("</ul></body></html>").toString();
    }

    /** A reply chain with no error field (00), no failed command (06) and no failed programming (0B). */
    private static boolean sucesso(byte[] resposta) {
        for (int i = 0; i + 2 <= resposta.length; ) {
            int tipo = resposta[i + 1] & 0xFF;
            boolean curto = tipo <= 0x0A || tipo == 0xFF;
            int ini = i + (curto ? 2 : 3), tamanho = (resposta[i] & 0xFF) + (curto ? 0 : (resposta[i + 2] & 0xFF) << 8);
            if (tipo == 0x00 || (tipo == 0x06 && resposta[ini] != 0)) return false;
            for (int j = 0; tipo == 0x0B && j < tamanho; j++) if (resposta[ini + j] != 0) return false;
            i = ini + tamanho;
        }
        return true;
    }

    private byte[] aleatorio(int n) {
        byte[] b = new byte[n];
        aleatorio.nextBytes(b);
        return b;
    }

    private static byte[] juntar(byte[]... partes) {
        int n = 0;
        for (byte[] p : partes) n += p.length;
        byte[] r = new byte[n];
        n = 0;
        for (byte[] p : partes) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }
}
