package torlelor.viawebmobile.config;

import android.content.Context;

import java.util.regex.Matcher;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

/**
 * Identified by idCFTV, which equalsJSON compares against incoming records and the overridden
 * getID and setID expose.
 */
public class CFTVData extends BaseIPData implements IFactoryData<CFTVData> {
    public int idCFTV;
    private String nome;
    private String marca;
    private String modelo;

    private String usuario;
    private String senha;

    /**
     * Channel used when building a link; when null, the lower bound of a [CHAN=a-b] range in the
     * template is used instead, or 1.
     */
    private Integer canalTeste;
    private String urlTeste;

    /**
     * Template with placeholder tokens; it is written only for disk saves and is assigned without
     * calling setAlterado.
     */
    public String urlTemplate;

    public String getNome() {
        return nome;
    }

    public void setNome(String value) {
        // Null-aware equality: the field changes and setAlterado(true) is called only when the old
        // and new values differ, so null over null or an equal value leaves the flag alone; every
        // setter below follows the same rule.
        if (!(this.nome == null && value == null || this.nome != null && this.nome.equals(value))) {
            this.nome = value;
            super.setAlterado(true);
        }
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String value) {
        if (!(this.marca == null && value == null || this.marca != null && this.marca.equals(value))) {
            this.marca = value;
            super.setAlterado(true);
        }
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String value) {
        if (!(this.modelo == null && value == null || this.modelo != null && this.modelo.equals(value))) {
            this.modelo = value;
            super.setAlterado(true);
        }
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String value) {
        if (!(this.usuario == null && value == null || this.usuario != null && this.usuario.equals(value))) {
            this.usuario = value;
            super.setAlterado(true);
        }
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String value) {
        if (!(this.senha == null && value == null || this.senha != null && this.senha.equals(value))) {
            this.senha = value;
            super.setAlterado(true);
        }
    }

    public Integer getCanalTeste() {
        return canalTeste;
    }

    public void setCanalTeste(Integer value) {
        if (!(this.canalTeste == null && value == null || this.canalTeste != null && this.canalTeste.equals(value))) {
            this.canalTeste = value;
            super.setAlterado(true);
        }
    }

    public String getUrlTeste() {
        return urlTeste;
    }

    public void setUrlTeste(String value) {
        if (!(this.urlTeste == null && value == null || this.urlTeste != null && this.urlTeste.equals(value))) {
            this.urlTeste = value;
            super.setAlterado(true);
        }
    }

    /**
     * Package-private; other code gets instances through create or from within this package.
     */
    CFTVData(int id, SyncPendente syncPendente) {
        super(true, syncPendente);
        this.idCFTV = id;
    }

    /**
     * The new record takes syncSessao as its idCFTV and shares this record's syncPendente.
     */
    @Override
    public CFTVData create(int syncSessao) {
        return new CFTVData(syncSessao, syncPendente);
    }

    @Override
    int getID() {
        return idCFTV;
    }

    @Override
    void setID(int ID) {
        this.idCFTV = ID;
    }

    /**
     * Assigns fields without the setters, so a load never raises setAlterado; usuario and senha
     * are read through getStringAES.
     */
    @Override
    void loadJSON(JsonObject o, InstalacaoData instalacao, Log log) {
        this.nome = o.getString("nome");
        this.marca = o.getString("marca");
        this.modelo = o.getString("modelo");
        this.usuario = o.getStringAES("usuario", log);
        this.senha = o.getStringAES("senha", log);
        this.canalTeste = o.getInteger("canalTeste");
        this.urlTeste = o.getString("urlTeste");

        // urlTemplate so eh salvo no disco
        this.urlTemplate = o.getString("urlTemplate");

        super.loadJSON(o, instalacao, log);
    }

    /**
     * Matches only on idCFTV; a record without that key never matches.
     */
    @Override
    boolean equalsJSON(JsonObject o) {
        Integer oIdCFTV = o.getInteger("idCFTV");
        return oIdCFTV != null && oIdCFTV.intValue() == idCFTV;
    }

    /**
     * With excluirSeFalso false, only keys present with non-null values overwrite; with it true,
     * absent keys clear their fields, and a null o clears all of them. Using the setters flags
     * real changes, except for urlTemplate, which is assigned directly.
     */
    @Override
    void reloadJSON(JsonObject o, InstalacaoData instalacao, Log log, boolean excluirSeFalso) {
        String aux;
        aux = o == null ? null : o.getString("nome");
        if (excluirSeFalso || aux != null) this.setNome(aux);
        aux = o == null ? null : o.getString("marca");
        if (excluirSeFalso || aux != null) this.setMarca(aux);
        aux = o == null ? null : o.getString("modelo");
        if (excluirSeFalso || aux != null) this.setModelo(aux);
        aux = o == null ? null : o.getStringAES("usuario", log);
        if (excluirSeFalso || aux != null) this.setUsuario(aux);
        aux = o == null ? null : o.getStringAES("senha", log);
        if (excluirSeFalso || aux != null) this.setSenha(aux);
        Integer aux2;
        aux2 = o == null ? null : o.getInteger("canalTeste");
        if (excluirSeFalso || aux2 != null) this.setCanalTeste(aux2);
        aux = o == null ? null : o.getString("urlTeste");
        if (excluirSeFalso || aux != null) this.setUrlTeste(aux);

        // urlTemplate so eh salvo no disco
        aux = o == null ? null : o.getString("urlTemplate");
        if (excluirSeFalso || aux != null) this.urlTemplate = aux;

        super.reloadJSON(o, instalacao, log, excluirSeFalso);
    }

    /**
     * Returns null when the base class yields null; otherwise adds this class's keys to the base
     * object, writing the credentials through putStringAES.
     */
    @Override
    JsonObject gerarJSON(IJsonData.SalvarPara salvarPara, Log log) {
        JsonObject json = super.gerarJSON(salvarPara, log);
        if (json == null) {
            return null;
        }

        json.put("idCFTV", this.idCFTV);

        json.put("nome", this.nome);
        json.put("marca", this.marca);
        json.put("modelo", this.modelo);

        json.putStringAES("usuario", this.usuario, log);
        json.putStringAES("senha", this.senha, log);

        json.put("canalTeste", this.canalTeste);
        json.put("urlTeste", this.urlTeste);

        // urlTemplate so eh salvo no disco
        if (salvarPara == IJsonData.SalvarPara.DISCO) {
            json.put("urlTemplate", this.urlTemplate);
        }

        return json;
    }

    public String getNomeDescritivo(Context context) {
        return nome != null ? nome : getMarcaModelo(context);
    }

    /**
     * E.g. brand "X" and model "Y" give "X Y"; with the model missing it gives "X, " followed by
     * the localized Sem_modelo text.
     */
    public String getMarcaModelo(Context context) {
        if ((marca != null) && (modelo != null)) {
            return marca + " " + modelo;
        }
        return (marca == null ? context.getString(R.string.Sem_marca) : marca) + ", " + (modelo == null ? context.getString(R.string.Sem_modelo) : modelo);
    }

    public int[] getCanaisLimite() {
        return getCanaisLimite(urlTemplate);
    }

    /**
     * Returns null when there is no template, or no "[CHAN" followed by "]". Otherwise it returns
     * a pair that is {-1, -1} unless the token is [CHAN=a-b] with a <= b. E.g. "[CHAN=01-16]"
     * gives {1, 16}, while "[CHAN]", "[CHAN=16-1]" or "[CHAN=ab]" give {-1, -1}.
     */
    private static int[] getCanaisLimite(String urlTemplate) {
        if (urlTemplate == null) {
            return null;
        }

        int iniChan = urlTemplate.indexOf("[CHAN");
        int fimChan = (iniChan == -1) ? -1 : urlTemplate.indexOf("]", iniChan + 5);

        if (fimChan == -1) {
            return null; // nao usa canal
        }

        int[] canaisLimite = new int[2];
        boolean semLimitacao = true;

        int iniLimite = urlTemplate.indexOf("[CHAN=");
        // The range counts only when the first [CHAN token has the [CHAN= form; a parse failure or
        // a missing second bound leaves semLimitacao true.
        if (iniLimite == iniChan) {
            String[] canaisLimiteArray = urlTemplate.substring(iniLimite + 6, fimChan).split("-", 2);
            try {
                canaisLimite[0] = Integer.parseInt(canaisLimiteArray[0]);
                canaisLimite[1] = Integer.parseInt(canaisLimiteArray[1]);
                semLimitacao = canaisLimite[0] > canaisLimite[1];
            } catch (Exception ignored) {
            }
        }

        if (semLimitacao) {
            canaisLimite[0] = -1;
            canaisLimite[1] = -1;
        }
        return canaisLimite;
    }

    /**
     * True when the template has a "[STR=" token closed by "]", which offers a choice between two
     * streams.
     */
    public boolean temDuploStream() {
        if (urlTemplate == null) {
            return false;
        }

        int iniStream = urlTemplate.indexOf("[STR=");
        int fimStream = (iniStream == -1) ? -1 : urlTemplate.indexOf("]", iniStream + 5);

        return fimStream != -1;
    }

    /**
     * Prefers urlTemplate, falls back to urlTeste, and uses canalTeste as the channel in both
     * cases.
     */
    public String getLinkRTSP(TipoConexaoIP conexao, String enderecoDefault, boolean streamPrincipal, Log log) {
        if (urlTemplate != null)
            return getLinkRTSP(conexao, enderecoDefault, urlTemplate, canalTeste, streamPrincipal, log);
        if (urlTeste != null)
            return getLinkRTSP(conexao, enderecoDefault, urlTeste, canalTeste, streamPrincipal, log);

        log.write("Erro: nao tem urlTemplate para servir de modelo");
        return null;
    }

    /**
     * Logs and returns null on any of these: an unsupported connection type, no address, no
     * channel for a [CHAN token, or a request for the secondary stream when only one stream is
     * listed.
     */
    String getLinkRTSP(TipoConexaoIP conexao, String enderecoDefault, String urlTemplate, Integer canal, boolean streamPrincipal, Log log) {
        if (conexao != TipoConexaoIP.CONEXAO_INTERNA &&
                conexao != TipoConexaoIP.CONEXAO_EXTERNA) {

            log.write("Erro: sem conexao com a camera!");
            return null;
        }

        String tipoConexao = (conexao == TipoConexaoIP.CONEXAO_INTERNA ? "interno" : "externo");
        String endereco = (conexao == TipoConexaoIP.CONEXAO_INTERNA ? getEnderecoInt() : getEnderecoExt());
        // Only an external connection falls back to enderecoDefault; an internal one without its
        // own address fails below.
        if (endereco == null && conexao == TipoConexaoIP.CONEXAO_EXTERNA) {
            endereco = enderecoDefault;
        }

        if (endereco == null) {
            log.write("Erro: nao tem endereco %s!", tipoConexao);
            return null;
        }

        // quoteReplacement keeps any '$' or '\' in the inserted values literal.
        String rtsp = urlTemplate.replaceAll("\\[HOST]", Matcher.quoteReplacement(endereco));

        Integer porta = conexao == TipoConexaoIP.CONEXAO_INTERNA ? getPortaInt() : getPortaExt();
        // 554 is the standard RTSP port; the final link leaves it out.
        if (porta == null) porta = 554;
        rtsp = rtsp.replaceAll("\\[PORT]", porta.toString());

        String usuario = getUsuario();
        // Without a user, the [USER] token stays in the path.
        if (usuario != null) {
            rtsp = rtsp.replaceAll("\\[USER]", Matcher.quoteReplacement(usuario));
        }

        String senha = getSenha();
        // A missing password still removes [PASS], replacing it with nothing.
        if (senha == null) senha = "";
        rtsp = rtsp.replaceAll("\\[PASS]", Matcher.quoteReplacement(senha));

        int iniChan = rtsp.indexOf("[CHAN");
        if (iniChan != -1) {

            // Falls back to the range's lower bound from the template passed in, or to 1 when the
            // range is unbounded. A [CHAN token with no "]" yields no range and ends in the error
            // below.
            if (canal == null) {
                int[] limiteCanais = getCanaisLimite(urlTemplate);
                if (limiteCanais != null) {
                    canal = limiteCanais[0];
                    if (canal == -1) canal = 1;
                }
            }

            if (canal == null) {
                log.write("Erro: camera precisa de canal mas nada foi configurado");
                return null;
            }

            int fimChan = rtsp.indexOf("]", iniChan + 5);
            // Without a closing bracket the token stays in the path.
            if (fimChan != -1) {
                String canalStr = canal.toString();

                int iniLimite = rtsp.indexOf("[CHAN=");
                if (iniLimite == iniChan) {
                    String[] limiteCanais = rtsp.substring(iniLimite + 6, fimChan).split("-", 2);
                    // Pads the channel on the left with the leading characters of the lower bound,
                    // up to its width. For "[CHAN=01-16]" and channel 3, zeros is 2 - 1 = 1, so
                    // "0" + "3" gives "03".
                    int zeros = limiteCanais[0].length() - canalStr.length();
                    if (zeros > 0) {
                        canalStr = limiteCanais[0].substring(0, zeros) + canalStr;
                    }
                }

                rtsp = rtsp.substring(0, iniChan) + canalStr + rtsp.substring(fimChan + 1);
            }
        }

        int iniStream = rtsp.indexOf("[STR=");
        int fimStream = (iniStream == -1) ? -1 : rtsp.indexOf("]", iniStream + 5);
        // E.g. "[STR=0,1]" becomes "0" for the primary stream and "1" for the secondary; a single
        // entry such as "[STR=0]" serves only the primary.
        if (fimStream != -1) {
            String[] streams = rtsp.substring(iniStream + 5, fimStream).split(",", 2);
            if (!streamPrincipal && streams.length < 2) {
                log.write("Erro: camera nao tem stream secundario");
                return null;
            }
            rtsp = rtsp.substring(0, iniStream) + (streamPrincipal ? streams[0] : streams[1]) + rtsp.substring(fimStream + 1);
        }

        String link;
        if (porta != 554) {
            link = "rtsp://" + endereco + ":" + porta.toString() + "/" + rtsp;
        } else {
            link = "rtsp://" + endereco + "/" + rtsp;
        }

        // a senha nao vai para o log
        String linkLog = senha.isEmpty() ? link : link.replace(senha, "***");
        log.write("Link RTSP %s %s: %s", tipoConexao, (streamPrincipal ? "primario" : "secundario"), linkLog);
        return link;
    }

    public static String[] separarComponentesRTSP(String link) {
        String[] s = new String[]{"", null, null, null, ""}; // host, porta, usuario, senha, path
        s[4] = link; // caso nao consiga fazer parse, o path sera o link completo

        if (!link.startsWith("rtsp://")) {
            if (!link.startsWith("/")) {
                return s; // nao tem componentes validos, retorna somente o path

            } else {
                s[4] = link.substring(1);
                return s;
            }
        }

        String[] sPartes = link.split("/", 4);
        if (sPartes.length < 3) {
            return s; // nao tem componentes validos, retorna somente o path
        }
        s[4] = (sPartes.length < 4 ? "" : sPartes[3]);

        // Only the first '@' separates the credentials from the host, and only the first ':' on
        // each side separates the port and the password.
        String[] sUsuarioEndereco = sPartes[2].split("@", 2);
        String[] sHostPorta = (sUsuarioEndereco.length < 2 ? sUsuarioEndereco[0] : sUsuarioEndereco[1]).split(":", 2);
        s[0] = sHostPorta[0];
        s[1] = (sHostPorta.length < 2 ? null : sHostPorta[1]);

        String sUsuarioSenha = (sUsuarioEndereco.length < 2 ? null : sUsuarioEndereco[0]);
        if (sUsuarioSenha != null) {
            String[] sUsuarioseSenha = sUsuarioSenha.split(":", 2);
            s[2] = sUsuarioseSenha[0];
            s[3] = (sUsuarioseSenha.length < 2 ? null : sUsuarioseSenha[1]);
        }

        return s;
    }

}
