/*
 * Represents one event message: account, two-byte event code, partition, user or zone number,
 * extra text and event time. fillWithBytes decodes these fields from a packed binary record, and
 * reloadJSON merges them from JSON. getMessageParts turns them into three display lines
 * (description, date and code) and caches the lines in message. Only the ID, message text and send
 * status are written out, and only when saving to disk.
 */
package torlelor.viawebmobile.config;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public class MensagemData extends BaseData implements IFactoryData<MensagemData> {

    public int idMensagem;
    private String message;
    public StatusEnvio tentativa;
    private int conta;
    /**
     * Two-byte event code, kept as raw bytes and shown as four hex digits.
     */
    public byte[] evento;
    public int particao;
    /**
     * Holds a user number or a zone number; the message text decides which one it names.
     */
    public int user_zone;
    private String extra;
    private Date data;
        
    public MensagemData(int idMensagem, SyncPendente syncPendente) {
        super(null);
        this.idMensagem = idMensagem;
        this.evento = new byte[2];
    }
    
    public MensagemData create(int id) {
        return new MensagemData(id, this.syncPendente);
    }

    int getID() {
        return idMensagem;
    }

    void setID(int id) {
        idMensagem = id;
    }

    void loadJSON(JsonObject jcentral, InstalacaoData instalacao, Log log) {
        // Loading is a non-synced reload: only fields present in the JSON are set, and absent ones
        // keep their values.
        this.reloadJSON(jcentral, instalacao, log, false);
    }

    boolean equalsJSON(JsonObject jinstalacao) {
        Integer ijinstalacao = jinstalacao.getInteger("idMensagem");
        return (ijinstalacao != null && ijinstalacao == idMensagem);
    }

    public void reloadJSON(JsonObject jinstalacao, InstalacaoData instalacao, Log log, boolean wasSynced) {
        String smsg = (jinstalacao == null) ? null :jinstalacao.getString("message");
        // Every field below follows this pattern: a present value is taken, and a missing one
        // clears or zeroes the field only when wasSynced is true.
        if (wasSynced || smsg != null) {
            this.message = smsg;
        }
        Integer itentativa = (jinstalacao == null) ? null :jinstalacao.getInteger("tentativa");
        if (itentativa != null) this.tentativa = StatusEnvio.rawValue(itentativa);
        else if (wasSynced) this.tentativa = null;
        
        Integer iconta = (jinstalacao == null) ? null :jinstalacao.getInteger("conta");
        if (iconta != null) this.conta = iconta;
        else if (wasSynced) this.conta = 0;
        
        if (evento == null)  evento = new byte[2];
        String sevento = (jinstalacao == null) ? null :jinstalacao.getString("codEvento");
        // The first four characters are read as two hex bytes, so "1A3F" gives evento {0x1A,
        // 0x3F}. A non-hex pair makes parseInt throw NumberFormatException, and a shorter string
        // leaves the code as it is unless synced.
        if (sevento != null && sevento.length()>=4) {
            int msb = Integer.parseInt(sevento.substring(0, 2), 16);
            evento[0] = (byte)msb;
            int lsb = Integer.parseInt(sevento.substring(2, 4), 16);
            evento[1] = (byte)lsb;
        } else if (wasSynced) {
            evento[0] = 0;
            evento[1] = 0;
        }
        
        Integer ipart = (jinstalacao == null) ? null :jinstalacao.getInteger("particao");
        if (ipart != null) this.particao = ipart;
        else if (wasSynced) this.particao = 0;

        Integer izone = (jinstalacao == null) ? null :jinstalacao.getInteger("userZone");
        if (izone != null) this.user_zone = izone;
        else if (wasSynced) this.user_zone = 0;
        
        String sextra = (jinstalacao == null) ? null :jinstalacao.getString("extra");
        if (wasSynced || sextra != null) {
            this.extra = sextra;
        }
        Integer imes = (jinstalacao == null) ? null :jinstalacao.getInteger("mes");
        Date ddata = null;
        // The event time is built from mes, dia, hora and minuto only when all four are present.
        // mes is passed straight to Calendar, so it is zero-based.
        if (imes != null) {
            int dia, mes, hora, minuto;
            ddata = null;
            mes = imes;
            Integer lval = (jinstalacao == null) ? null :jinstalacao.getInteger("dia");
            if (lval != null) {
                dia = lval;
                lval = (jinstalacao == null) ? null :jinstalacao.getInteger("hora");
                if (lval != null) {
                    hora = lval;
                    lval = (jinstalacao == null) ? null :jinstalacao.getInteger("minuto");
                    if (lval != null) {
                        minuto = lval;
                        ddata = GenerateDateTimeFromEvent(mes, dia, hora, minuto);
                    }
                 }
            }
        }
        if (ddata == null) {
            // Fallback time: dataProcess is Unix seconds, scaled to milliseconds.
            Long dval = (jinstalacao == null) ? null :jinstalacao.getLong("dataProcess");
            if (dval != null) {
                java.util.Calendar calendar = java.util.Calendar.getInstance(); 
                calendar.setTimeInMillis(dval*1000);
                ddata = calendar.getTime();
            }
        }
        if (ddata != null) this.data = ddata;
        else if (wasSynced) this.data = ddata;
        
        // Appends a line with the last four digits of the absolute ID and the hex code, so ID
        // 12345 with code {0x1A, 0x3F} adds "\n2345 Cod.: 1A3F".
        if (this.message != null) {
            if (this.evento != null)
                this.message += ("\n" + String.format("%d", Math.abs(this.idMensagem) % 10000) + " Cod.: " + String.format("%02X", this.evento[0]) + String.format("%02X", this.evento[1]));
            else
                this.message += ("\n" + String.format("%d", Math.abs(this.idMensagem) % 10000) );
       }
       
        super.reloadJSON(jinstalacao, instalacao, log, wasSynced);
    }

    JsonObject gerarJSON(IJsonData.SalvarPara salvar, Log log) {
        // Only disk saves get JSON, and it holds just the ID, text and send status; every other
        // destination gets null, so the event fields are not written here.
        if (salvar == IJsonData.SalvarPara.DISCO) {
            JsonObject jcentral = new JsonObject();
            jcentral.put("idMensagem", this.idMensagem);
            jcentral.put("message", this.message);
            if (this.tentativa != null) jcentral.put("tentativa", this.tentativa.getValue());
            
            return jcentral;
        }
        return null;        
    }
    
    public void fillWithBytes(byte[] buffer){
        // Needs at least ten bytes. Bytes 0 and 1 are a big-endian account number (0x12 0x34 gives
        // 4660), bytes 2 and 3 are the event code, and byte 4 is the partition, read unsigned.
        conta = (buffer[0] & 0xFF)*256+(buffer[1] & 0xFF); 
        evento = new byte[2];
        evento[0] = buffer[2];
        evento[1] = buffer[3];
        particao = buffer[4] & 0xFF;
        // The user or zone number is three BCD digits: both nibbles of byte 5, then the high
        // nibble of byte 6, so 0x12 0x35 gives 123.
        user_zone = (((buffer[5] & 0xFF) >> 4)*100)+((buffer[5] & 0x0F)*10)+((buffer[6] & 0xFF)>>4); 
        // Day, hour and minute are one BCD byte each, so 0x25 gives 25.
        int dia = ((buffer[7] >> 4)*10)+(buffer[7] & 0x0F);
        // The low nibble of byte 6 is the month counted from 1, shifted to Calendar's zero-based
        // month, so 5 becomes 4.
        int mes = (buffer[6] & 0x0F)-1;
        int hora = ((buffer[8] >> 4)*10)+(buffer[8] & 0x0F);
        int minuto = ((buffer[9] >> 4)*10)+(buffer[9] & 0x0F);
        data = GenerateDateTimeFromEvent(mes, dia, hora, minuto);
    }
    
    public String getCurrentMessage() {
        String message = this.message;
        return message;
    }

    public String[] getMessageParts(Context context, InstalacaoData instalacao) {
        // Once message is filled it is only split, so the lines below are built just the first
        // time. A message with fewer newlines gives fewer than three parts.
        String[] lines = getMessageParts(this.message);
        if (lines == null) {
            lines = new String[3];
            if (data != null) {
                // The date line uses the locale's best pattern for weekday, day, month and time,
                // in 24-hour or 12-hour form according to the device setting.
                lines[1] = DateFormat.format(DateFormat.is24HourFormat(context) ?
                    DateFormat.getBestDateTimePattern(context.getResources().getConfiguration().locale, "HmmddMMMEEE") :
                    DateFormat.getBestDateTimePattern(context.getResources().getConfiguration().locale, "hmmddMMMEEE") , data).toString();
            } else lines[1] = "";
            
            if (evento != null) {
                // The sequence number idMensagem+1 is shown only for IDs 0 to 2048, followed by
                // account, code, partition and user. ID 9, account 4660, code 1A3F, partition 2
                // and user 123 give "10 Cod.: 1234 1A3F P02 U123".
                if (idMensagem>=0 && idMensagem<=2048) lines[2] = String.format("%d", idMensagem + 1);
                else lines[2] = "";
                lines[2] +=  " Cod.: " + String.format("%04X",this.conta) + " "  + String.format("%02X", evento[0]) + String.format("%02X", evento[1]) + " P" + String.format("%02d", particao) + " U" + String.format("%03d", user_zone);
            } else lines[2] = "";
            // The code line doubles as the description until a text is found.
            lines[0] = lines[2];
            
            if (instalacao.codMsgDataBase != null && evento != null) {
                String scod = String.format("%02X", evento[0]) + String.format("%02X", evento[1]);
                String sinst = null;
                // With a Plus licence, the installation's own event descriptions take precedence
                // over the built-in message table. The first one whose code appears inside the
                // four-digit hex code wins.
                if (instalacao.temLicencaPlus()) {
                    int c = instalacao.eventos.size();
                    for (int i = 0; i < c; i++) {
                        EventoData ed = instalacao.eventos.valueAtIndex(i);
                        String edCod = ed.getCodEvento();
                        if (edCod != null)
                            if (scod.contains(edCod)) {
                                sinst = ed.getDescricao();
                                break;
                            }
                    }
                }
                if (sinst == null) 
                    sinst = instalacao.codMsgDataBase.getStringMensagem(scod);
                
                if (sinst != null) {
                    // Lower-case placeholders take raw numbers and are left empty when the number
                    // is zero; %s takes extra, or "???" when extra is null.
                    sinst = sinst.replace("%p", (particao != 0 ? String.format("%d", particao) : ""));
                    sinst = sinst.replace("%z", (user_zone != 0 ? String.format("%d", user_zone) : ""));
                    sinst = sinst.replace("%u", (user_zone != 0 ? String.format("%d", user_zone) : ""));
                    sinst = sinst.replace("%s", (extra != null ? extra : "???"));
                    // %d treats extra as Unix seconds and formats it like the date line; if extra
                    // is not a number, the placeholder stays as it is.
                    if (sinst.contains("%d") && extra != null) {
                        try {
                            long unix_date = Long.parseLong(extra);
                            unix_date *= 1000;
                            Date edata = new Date(unix_date);
                            String fdataEventoCFP = DateFormat.format(DateFormat.is24HourFormat(context) ?
                                DateFormat.getBestDateTimePattern(context.getResources().getConfiguration().locale, "HmmddMMMEEE") :
                                DateFormat.getBestDateTimePattern(context.getResources().getConfiguration().locale, "hmmddMMMEEE") , edata).toString();
                            sinst = sinst.replace("%d", fdataEventoCFP);
                        } catch (Exception ex) {
                        }
                    }
                    
                    //Verifica se a partição da mensagem existe no banco de dados da instalação
                    String spart = null;
                    // Upper-case %P, %Z and %U take the name of the partition, zone or user with
                    // the matching number. Failing that they take a numbered resource string, or
                    // empty text when the number is zero.
                    int c = instalacao.particoes.size();
                    for (int i = 0; i < c; i++) {
                        ParticaoData pd = instalacao.particoes.valueAtIndex(i);
                        if (particao == pd.particao) {
                            spart = pd.getNome();
                            break;
                        }
                    }
                    if (spart == null) {
                        spart = (particao != 0 ? context.getString(R.string.Particao_X, particao) : "");
                    }
                    sinst = sinst.replace("%P", spart);

                    //Verifica se a zona da mensagem existe no banco de dados da instalação
                    String szona = null;
                    // Zones and users are both matched against user_zone.
                    c = instalacao.zonas.size();
                    for (int i = 0; i < c; i++) {
                        ZonaData pd = instalacao.zonas.valueAtIndex(i);
                        if (user_zone == pd.zona) {
                            szona = pd.getNome();
                            break;
                        }
                    }
                    if (szona == null) {
                        szona = (user_zone != 0 ? context.getString(R.string.Zona_X, user_zone) : "");
                    }
                    sinst = sinst.replace("%Z", szona);

                    //Verifica se o usuário da mensagem existe no banco de dados da instalação
                    String susuario = null;
                    c = instalacao.usuarios.size();
                    for (int i = 0; i < c; i++) {
                        UsuarioData pd = instalacao.usuarios.valueAtIndex(i);
                        if (user_zone == pd.usuario) {
                            susuario = pd.getNome();
                            break;
                        }
                    }
                    if (susuario == null) {
                        susuario = (user_zone != 0 ? context.getString(R.string.Usuario_X, user_zone) : "");
                    }
                    sinst = sinst.replace("%U", susuario);

                    lines[0] = sinst;
                } else if (extra != null) {
                    // With no description text found, extra is appended to the code line.
                    lines[0] += " " + extra;
                }
            }
            // Caching the joined lines means later calls take the split path and skip the lookups.
            this.message = lines[0] + "\n" + lines[1] + "\n" + lines[2];
        }
        
        return lines;
    }
    
    public static String[] getMessageParts(String message) {
        if (message == null) return null;
        // The limit of 3 keeps any further newlines inside the third part.
        String[] lines = message.split("\n", 3);
        return lines;
    } 
    
    public enum StatusEnvio {
        ENVIADO(-1),
        ERRO_NO_ENVIO(4),
        NAO_ENVIADO(5);
        
        private final int value;

        private StatusEnvio(int value) {
              this.value = value;
        }

        public int getValue() {
              return value;
        }

        /**
         * An unknown value gives null.
         */
        public static StatusEnvio rawValue(int val){
            for(StatusEnvio v : values()) {
                if(v.getValue() == val) return v;
            }

            return null;
        }
    };
    
    /**
     * The event carries no year, so the current year is assumed. A result more than a month ahead
     * of now is moved back a year, as with a December event read in January. Seconds and
     * milliseconds stay those of the current time, because this set() call does not touch them.
     */
    public static Date GenerateDateTimeFromEvent(int mes, int dia, int hora, int minuto) {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        
        Calendar calendar = Calendar.getInstance();
        Calendar oneMonthLater = Calendar.getInstance();
        oneMonthLater.add(Calendar.MONTH, 1);
        
        calendar.set(year, (mes), dia, hora, minuto);
        Date ddata = calendar.getTime();
        
        if (ddata.compareTo(oneMonthLater.getTime()) > 0) {
            calendar.add(Calendar.YEAR, -1);
            ddata = calendar.getTime();
        }
        return ddata;
    }
}
