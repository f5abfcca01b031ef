// Stand-in for the alarm panel: the central with its Viaweb module, a device outside the app. It
// speaks the data fields of viaweb/ (the "campos de dados" the app sends, one reply field for each
// request field) and keeps the state they change: partitions armed and fired, zones open and
// bypassed, outputs on and off, passwords, programming functions, the clock and the event buffer
// (0x0D). Reached over Direct UDP and the module's web page (PainelRede) and, through the cloud,
// by executar(). Listens on 127.0.0.1 only. Written from the app's callers: BaseCampoDados and
// each *CDx* / Exec*CD class.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import torlelor.viawebmobile.util.JsonObject;

public class Painel {
    public final String numSerie;
    /** Resource counts (RecursosCDx20); zone z belongs to partition 1, output 1 is the siren and PGM n is output sirens+n. */
    public int qtdeSenhas = 16, qtdeZonas = 16, qtdeParticoes = 4, qtdePGMs = 4, qtdeSirenes = 1;
    /** Milliseconds this panel's clock is off from this machine's. */
    public volatile long desvioRelogio;
    /** Milliseconds an AUTHNUM stays valid after the panel gives it. */
    public volatile long validadeAuthNum = 10000;
    /** Data-field types this panel's firmware lacks: answered with ErroCDx00 01. */
    public final Set<Integer> semSuporte = new HashSet<>();
    /** Basic-auth password of the module's web page. */
    public String senhaProgramacao = "1234";

    byte[] chave;
    private final String nomeCentral = "VW16Z", nomeModulo = "VW-IP";
    private final int conta;
    private int armadas, disparadas;
    private final Map<Integer, Integer> zonas = new HashMap<>();          // bit0 open, bit1 fired, bit2 bypassed
    private final Map<Integer, Long> saidasLigadas = new HashMap<>();     // output -> on until (ms)
    private final Map<Integer, String> senhas = new HashMap<>();          // position -> digits
    private final Map<Integer, byte[]> funcoes = new HashMap<>();         // programming functions of the module
    private final List<byte[]> eventos = new ArrayList<>();               // 10-byte records, newest first
    byte[] ultimoValorLido;                                               // the web page's valor.txt
    private BiConsumer<String, JsonObject> ouvinteEventos;
    private final PainelRede rede = new PainelRede(this);

    /** A panel with the master password 1234 at position 1, Direct key (function 570) = chave and with a key its Direct sequence (function 1). */
    public Painel(String numSerie, byte[] chave) {
        this.numSerie = numSerie.toLowerCase();
        this.chave = chave;
        conta = Integer.parseInt(this.numSerie.substring(this.numSerie.length() - 4), 16);
        senhas.put(1, "1234");
        funcoes.put(570, chave != null ? chave : hex("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"));
        if (chave != null) funcoes.put(1, hex("8100"));   // sequence 1: Direct
        funcoes.put(571, new byte[] {0});
        funcoes.put(583, hex("A1B2C3"));
    }

    /** Direct UDP on an ephemeral port of 127.0.0.1; returns the port. */
    public int iniciarUdp() throws Exception {
        return rede.iniciarUdp();
    }

    /** The module's web page on an ephemeral port of 127.0.0.1; returns the port. */
    public int iniciarWeb() throws Exception {
        return rede.iniciarWeb();
    }

    public void parar() {
        rede.parar();
    }

    /** Where each event goes besides the buffer: (serial, message as the cloud lists it). */
    public synchronized void setOuvinteEventos(BiConsumer<String, JsonObject> ouvinte) {
        ouvinteEventos = ouvinte;
    }

    /** A sensor opens: an open zone of an armed partition that isn't bypassed fires it and sounds the siren. */
    public synchronized void abrirZona(int zona) {
        int estado = zonas.getOrDefault(zona, 0) | 1;
        if ((armadas & 1) != 0 && (estado & 4) == 0) {
            estado |= 2;
            disparadas |= 1;
            saidasLigadas.put(1, Long.MAX_VALUE);
            evento(0x1130, 1, zona);
        }
        zonas.put(zona, estado);
    }

    /** Arms (or disarms: memory of fired zones and bypasses cleared, siren off) the partitions of the mask, as the user at that password position. */
    public synchronized void armar(boolean armar, int mascara, int usuario) {
        mascara &= armaveis();
        for (int part = 1; part <= qtdeParticoes; part++)
            if ((mascara & (1 << (part - 1))) != 0 && armada(part) != armar)
                evento(armar ? 0x3401 : 0x1401, part, usuario);
        if (armar) {
            armadas |= mascara;
        } else {
            armadas &= ~mascara;
            disparadas &= ~mascara;
            zonas.replaceAll((z, e) -> e & 1);
            if (disparadas == 0) saidasLigadas.remove(1);
        }
    }

    public synchronized void fecharZona(int zona) {
        zonas.put(zona, zonas.getOrDefault(zona, 0) & ~1);
    }

    public synchronized boolean armada(int particao) {
        return (armadas & (1 << (particao - 1))) != 0;
    }

    public synchronized boolean saidaLigada(int saida) {
        return ligadaAte(saida) > 0;
    }

    public synchronized String senha(int posicao) {
        return senhas.get(posicao);
    }

    public synchronized byte[] funcao(int numero) {
        return funcoes.get(numero);
    }

    /** The panel's clock now, in this machine's milliseconds. */
    public long relogio() {
        return System.currentTimeMillis() + desvioRelogio;
    }

    /** A data-field chain in, the reply chain out: one reply field for each field sent. */
    public synchronized byte[] executar(byte[] campos) {
        ByteArrayOutputStream resposta = new ByteArrayOutputStream();
        int i = 0;
        while (i + 2 <= campos.length && !zeros(campos, i)) {
            int tipo = campos[i + 1] & 0xFF;
            boolean curto = tipo <= 0x0A || tipo == 0xFF;
            int tamanho = (campos[i] & 0xFF) + (curto ? 0 : (campos[i + 2] & 0xFF) << 8);
            int ini = i + (curto ? 2 : 3);
            if (ini + tamanho > campos.length) {
                resposta.write(campo(0x00, 0x02), 0, 3);
                break;
            }
            byte[] r;
            try {
                r = responder(tipo, Arrays.copyOfRange(campos, ini, ini + tamanho));
            } catch (RuntimeException curtoDemais) {
                r = campo(0x00, 0x02);
            }
            resposta.write(r, 0, r.length);
            i = ini + tamanho;
        }
        return resposta.toByteArray();
    }

    private byte[] responder(int tipo, byte[] p) {
        if (semSuporte.contains(tipo))
            return campo(0x00, 0x01);
        switch (tipo) {
            case 0x02: return informacao(p);
            case 0x03: return statusAntigo();
            case 0x06: return executarComando(p);
            case 0x0B: return programar(p);
            case 0x0C: return ler(p);
            case 0x0D: return bufferEventos(p);
            case 0x0E: return listarPerifericos();
            case 0x0F: return cadastrarSenha(p);
            case 0x20: return campo(0x20, p[0], 0, qtdeSenhas, 0, qtdeZonas, 0, qtdeParticoes, 0, qtdePGMs, 0, qtdeSirenes);
            case 0x30: return estados(0x30, p, qtdeZonas, 1);
            case 0x31: return estados(0x31, p, qtdeSirenes + qtdePGMs, 5);
            case 0x32: return estados(0x32, p, qtdeParticoes, 1);
            case 0x34: return estados(0x34, p, 1, 3);
            case 0x35: return calendario(p[0]);
            default: return campo(0x00, 0x01);
        }
    }

    private byte[] informacao(byte[] p) {
        byte[] r = new byte[42];
        System.arraycopy(nomeCentral.getBytes(), 0, r, 0, nomeCentral.length());
        System.arraycopy(nomeModulo.getBytes(), 0, r, 20, nomeModulo.length());
        r[40] = 1;     // BID
        r[41] = 0x35;  // firmware
        return campo(0x02, r);
    }

    /** GetStatusCDx03: flags, partitions 1-8 armed, zones 1-32 open, zones 1-32 fired, 0 failures, comms. */
    private byte[] statusAntigo() {
        byte[] r = new byte[18];
        r[0] = (byte) (1 | (ligadaAte(1) > 0 ? 2 : 0));
        r[3] = (byte) (ligadaAte(qtdeSirenes + 1) > 0 ? 2 : 0);
        r[4] = (byte) armadas;
        for (int z = 1; z <= 32; z++) {
            int e = zonas.getOrDefault(z, 0);
            if ((e & 1) != 0) r[5 + (z - 1) / 8] |= 1 << ((z - 1) % 8);
            if ((e & 2) != 0) r[9 + (z - 1) / 8] |= 1 << ((z - 1) % 8);
        }
        return campo(0x03, r);
    }

    /** ExecComandoCDx06 and its sub-commands: [command][parameters] -> [result][extra]. */
    private byte[] executarComando(byte[] p) {
        switch (p[0]) {
            case 0x01: {  // send event: code, partition<<4 | zone hundreds, zone tens|units, partitions to fire
                int codigo = u16(p, 1);
                int zona = (p[3] & 0x0F) * 100 + ((p[4] >> 4) & 0x0F) * 10 + (p[4] & 0x0F);
                disparadas |= (p[5] & 0xFF) & armaveis();
                evento(codigo, (p[3] >> 4) & 0x0F, zona);
                return campo(0x06, 0);
            }
            case 0x05: {  // set clock: yy-2000, dow<<4 | month, day, hour, minute, second
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(2000 + p[1], (p[2] & 0x0F) - 1, p[3], p[4], p[5], p[6]);
                desvioRelogio = c.getTimeInMillis() - System.currentTimeMillis();
                evento(0x1625, 0, 0);
                return campo(0x06, 0);
            }
            case 0x09: {  // check password: position, its partitions, programming allowed
                int pos = posicao(senhaDe(p, 1));
                if (pos == 0) return campo(0x06, 0, 0x09, 0xFF, 0xFF, 0, 0);
                return campo(0x06, 0, 0x09, 0, pos, armaveis(), pos <= 2 ? 1 : 0);
            }
            case 0x10:    // arm
            case 0x20: {  // disarm
                int pos = posicao(senhaDe(p, 2));
                if (pos == 0) return campo(0x06, 1);
                // an open zone not bypassed keeps its partition (1, all zones are its) from arming
                boolean aberta = p[0] == 0x10 && zonas.values().stream().anyMatch(e -> (e & 5) == 1);
                armar(p[0] == 0x10, p[1] & (aberta ? 0xFE : 0xFF), pos);
                return campo(0x06, 0);
            }
            case 0x11: {  // bypass zones, two bytes each
                for (int i = 1; i + 1 < p.length; i += 2) {
                    int zona = u16(p, i);
                    if (zona < 1 || zona > qtdeZonas) return campo(0x06, 2);
                    zonas.put(zona, zonas.getOrDefault(zona, 0) | 4);
                    evento(0x1570, 1, zona);
                }
                return campo(0x06, 0);
            }
            case 0x30:    // PGM on for seconds (0 = until turned off)
            case 0x40: {  // PGM off
                int pgm = p[1] & 0xFF;
                if (pgm < 1 || pgm > qtdePGMs) return campo(0x06, 2);
                int segundos = p[0] == 0x30 ? u16(p, 2) : -1;
                if (segundos < 0) saidasLigadas.remove(qtdeSirenes + pgm);
                else saidasLigadas.put(qtdeSirenes + pgm, segundos == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + segundos * 1000L);
                return campo(0x06, 0);
            }
            default:
                return campo(0x06, 1);
        }
    }

    /** ProgPerifericoCDx0B: [perif]{function(2) length(2) value}... 00 00 00 00 -> one result each. */
    private byte[] programar(byte[] p) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        boolean existe = p[0] == 0 || p[0] == 1;
        for (int i = 1; i + 4 <= p.length; ) {
            int funcao = u16(p, i), tamanho = u16(p, i + 2);
            if (funcao == 0 && tamanho == 0) break;
            if (!existe) r.write(2);
            else {
                funcoes.put(funcao, Arrays.copyOfRange(p, i + 4, i + 4 + tamanho));
                if (funcao == 570) chave = Arrays.equals(funcoes.get(570), hex("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) ? null : funcoes.get(570);  // all F: no key
                r.write(0);
            }
            i += 4 + tamanho;
        }
        if (existe) evento(0x1306, 0, 0);
        return campo(0x0B, r.toByteArray());
    }

    /** LerPerifericoCDx0C: [perif]{function(2)}... -> {function(2) length(2) value}..., length 0 when unset. */
    private byte[] ler(byte[] p) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        for (int i = 1; i + 2 <= p.length; i += 2) {
            int funcao = u16(p, i);
            byte[] valor = p[0] == 0 || p[0] == 1 ? funcoes.get(funcao) : null;
            if (valor == null) valor = new byte[0];
            ultimoValorLido = valor;
            r.write(new byte[] {p[i], p[i + 1], (byte) (valor.length >> 8), (byte) valor.length}, 0, 4);
            r.write(valor, 0, valor.length);
        }
        return campo(0x0C, r.toByteArray());
    }

    /**
     * BufferEventosCDx0D: 00 pos(2) 00 count -> [perif] pos(2) + 10-byte records from pos (the oldest event when pos
     * is past it); an empty buffer: ErroCDx00 02.
     */
    private byte[] bufferEventos(byte[] p) {
        if (eventos.isEmpty()) return campo(0x00, 0x02);
        int pos = Math.min(u16(p, 1), eventos.size() - 1), qtde = Math.min(p[4] & 0xFF, eventos.size() - pos);
        byte[] r = new byte[3 + qtde * 10];
        r[0] = p[0];
        r[1] = (byte) (pos >> 8);
        r[2] = (byte) pos;
        for (int i = 0; i < qtde; i++) System.arraycopy(eventos.get(pos + i), 0, r, 3 + i * 10, 10);
        return campo(0x0D, r);
    }

    /** ListarPerifericosCDx0E: 16-byte records; the module is peripheral 1 and carries the serial. */
    private byte[] listarPerifericos() {
        byte[] r = new byte[16];
        r[0] = 1;
        r[2] = 0x00; r[3] = 0x10;   // model: the cloud's "Central VW16Z IP"
        r[4] = 0x01; r[5] = 0x00;   // hardware
        r[6] = 0x03; r[7] = 0x52;   // software, BCD
        byte[] serie = hex((numSerie + "FFFFFFFFFFFFFFFF").substring(0, 16));
        System.arraycopy(serie, 0, r, 8, 8);
        return campo(0x0E, r);
    }

    /** CadastrarSenhaCDx0F: pos(2) password(3 bytes, F-padded; all F erases) -> pos(2) error (1 = another position has it). */
    private byte[] cadastrarSenha(byte[] p) {
        int pos = u16(p, 0);
        String senha = digitos(p, 2, 6);
        int erro = 0;
        if (pos < 1 || pos > qtdeSenhas) erro = 2;
        else if (senha.isEmpty()) senhas.remove(pos);
        else if (posicao(senha) != 0 && posicao(senha) != pos) erro = 1;
        else senhas.put(pos, senha);
        if (erro == 0) evento(0x1306, 0, pos);
        return campo(0x0F, p[0], p[1], erro);
    }

    /** Status of zones (1 byte), outputs (flags, seconds left, mV) or power sources (flags, mV): perif first(2) count(2). */
    private byte[] estados(int tipo, byte[] p, int existentes, int tamanho) {
        int primeiro = u16(p, 1), qtde = Math.max(0, Math.min(u16(p, 3), existentes - primeiro + 1));
        byte[] r = new byte[3 + qtde * tamanho];
        System.arraycopy(p, 0, r, 0, 3);
        for (int i = 0; i < qtde; i++) {
            int n = primeiro + i, o = 3 + i * tamanho;
            if (tipo == 0x30) r[o] = (byte) (int) zonas.getOrDefault(n, 0);
            if (tipo == 0x32) r[o] = (byte) ((armada(n) ? 1 : 0) | ((disparadas & (1 << (n - 1))) != 0 ? 2 : 0));
            if (tipo == 0x34) {
                r[o] = 1;
                r[o + 1] = 0x35; r[o + 2] = (byte) 0xE8;   // 13800 mV
            }
            if (tipo == 0x31) {
                long ate = ligadaAte(n);
                int restam = ate > 0 && ate < Long.MAX_VALUE ? (int) ((ate - System.currentTimeMillis() + 999) / 1000) : 0;
                boolean sirene = n <= qtdeSirenes;
                r[o] = (byte) ((ate > 0 ? 1 : 0) | (sirene ? 0x80 : 0));
                r[o + 1] = (byte) (restam >> 8); r[o + 2] = (byte) restam;
                r[o + 3] = (byte) (sirene ? 0x2E : 0xFF); r[o + 4] = (byte) (sirene ? 0xE0 : 0xFF);   // 12000 mV, unknown
            }
        }
        return campo(tipo, r);
    }

    /** CalendarioCDx35: [perif] -> perif, yy-2000, dow<<4 | month, day, hour, minute, second. */
    private byte[] calendario(byte periferico) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(relogio());
        return campo(0x35, periferico, c.get(Calendar.YEAR) - 2000, c.get(Calendar.DAY_OF_WEEK) << 4 | (c.get(Calendar.MONTH) + 1),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /** Into the buffer (account, code, partition, user/zone BCD, month, day, hour, minute BCD) and to the hook. */
    private void evento(int codigo, int particao, int userZona) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(relogio());
        int mes = c.get(Calendar.MONTH) + 1, dia = c.get(Calendar.DAY_OF_MONTH), hora = c.get(Calendar.HOUR_OF_DAY), minuto = c.get(Calendar.MINUTE);
        eventos.add(0, new byte[] {(byte) (conta >> 8), (byte) conta, (byte) (codigo >> 8), (byte) codigo, (byte) particao,
                (byte) (userZona / 100 << 4 | userZona / 10 % 10), (byte) (userZona % 10 << 4 | mes), bcd(dia), bcd(hora), bcd(minuto)});
        if (ouvinteEventos == null) return;
        JsonObject m = new JsonObject();
        m.put("codEvento", String.format("%04X", codigo));
        m.put("conta", conta);
        m.put("particao", particao);
        m.put("userZone", userZona);
        m.put("mes", mes - 1);
        m.put("dia", dia);
        m.put("hora", hora);
        m.put("minuto", minuto);
        m.put("dataProcess", System.currentTimeMillis() / 1000);
        ouvinteEventos.accept(numSerie, m);
    }

    private long ligadaAte(int saida) {
        Long ate = saidasLigadas.get(saida);
        if (ate != null && ate <= System.currentTimeMillis()) saidasLigadas.remove(saida);
        return ate == null || ate <= System.currentTimeMillis() ? 0 : ate;
    }

    private int armaveis() {
        return (1 << qtdeParticoes) - 1;
    }

    private int posicao(String senha) {
        for (Map.Entry<Integer, String> e : senhas.entrySet())
            if (e.getValue().equals(senha)) return e.getKey();
        return 0;
    }

    /** [digit count][packed digits] as sent by ExecArmarCD, ExecDesarmarCD and ExecVerificarSenhaCD. */
    private static String senhaDe(byte[] p, int i) {
        return digitos(p, i + 1, p[i]);
    }

    private static String digitos(byte[] p, int ini, int max) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < max && ini + n / 2 < p.length; n++) {
            int d = n % 2 == 0 ? (p[ini + n / 2] >> 4) & 0x0F : p[ini + n / 2] & 0x0F;
            if (d == 0x0F) break;
            sb.append(Integer.toHexString(d).toUpperCase());
        }
        return sb.toString();
    }

    /** A field: [len LSB][type] for types 00-0A and FF, [len LSB][type][len MSB] for the rest. */
    static byte[] campo(int tipo, int... valores) {
        byte[] b = new byte[valores.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) valores[i];
        return campo(tipo, b);
    }

    static byte[] campo(int tipo, byte[] dados) {
        boolean curto = tipo <= 0x0A || tipo == 0xFF;
        byte[] r = new byte[dados.length + (curto ? 2 : 3)];
        r[0] = (byte) dados.length;
        r[1] = (byte) tipo;
        if (!curto) r[2] = (byte) (dados.length >> 8);
        System.arraycopy(dados, 0, r, curto ? 2 : 3, dados.length);
        return r;
    }

    private static byte bcd(int n) {
        return (byte) (n / 10 << 4 | n % 10);
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private static boolean zeros(byte[] b, int i) {
        for (; i < b.length; i++) if (b[i] != 0) return false;
        return true;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
