/*
 * Holds the network addressing of one configured entry: an external address and port, an internal
 * address and port, a Wi-Fi SSID, and parsed IPv4/IPv6 forms of the internal address kept
 * alongside its text. The JSON methods move these values to and from disk and the cloud sync, and
 * salvarIPInternoNuvem decides whether the internal fields take part in the cloud side. The
 * setters mark the entry as changed only when a value really differs. getTipoConexao picks
 * internal, external or no connection from the current reachability, and getEnderecoStr turns that
 * choice into the address string to use.
 */
package torlelor.viawebmobile.config;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import torlelor.viawebmobile.comunicacao.Reachability;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.IpUtil;
import torlelor.viawebmobile.util.JsonObject;

public abstract class BaseIPData extends BaseData {

    /**
     * When false, internal address, port and SSID are neither read from nor written to the cloud
     * JSON, and changing them does not mark the entry as altered.
     */
    private boolean salvarIPInternoNuvem;

    private String enderecoExt;
    private Integer portaExt;

    private String enderecoInt;

    private Inet6Address enderecoIPv6;
    private Inet4Address enderecoIPv4;

    private Integer portaInt;

    private String wifiSSID;

    BaseIPData(boolean salvarIPInternoNuvem, SyncPendente sincronizarTipo) {
        super(sincronizarTipo);
        this.salvarIPInternoNuvem = salvarIPInternoNuvem;
    }

    @Override
    void loadJSON(JsonObject jsonObject, InstalacaoData instalacao, Log log) {
        enderecoExt = jsonObject.getString("enderecoExt");
        portaExt = jsonObject.getInteger("portaExt");
        enderecoInt = jsonObject.getString("enderecoInt");

        // The IPv6 address is rebuilt only when host, raw bytes and scope are all present; if any
        // is missing or rebuilding fails, the field is left unset or null.
        String host  = jsonObject.getString("enderecoIPv6Host");
        byte[] addr  = jsonObject.getHexa("enderecoIPv6Addr", log);
        Integer scope = jsonObject.getInteger("enderecoIPv6Scope");
        if (host != null && addr != null && scope != null) {
            try {
                enderecoIPv6 = Inet6Address.getByAddress(host, addr, scope);
            } catch (Exception ignore) {
                enderecoIPv6 = null;
            }
        }

        byte[] ipv4 = jsonObject.getHexa("enderecoIPv4", log);
        if (ipv4 != null) {
            try {
                // If the stored bytes are not a 4-byte IPv4 address, getByAddress or the cast
                // throws, and the catch leaves the field null instead of failing the whole load.
                enderecoIPv4 = (Inet4Address) InetAddress.getByAddress(ipv4);
            } catch (Exception ignore) {
                enderecoIPv4 = null;
            }
        }

        portaInt = jsonObject.getInteger("portaInt");
        wifiSSID = jsonObject.getString("wifiSSID");
        // The parent's state is loaded after this class's own fields.
        super.loadJSON(jsonObject, instalacao, log);
    }

    @Override
    void reloadJSON(JsonObject json, InstalacaoData instalacao, Log log, boolean foraSync) {
        String enderecoExt2 = (json == null) ? null : json.getString("enderecoExt");
        // With foraSync true, a key missing from the JSON (or a null JSON) clears the field;
        // otherwise only keys present in the JSON overwrite local values. Going through the
        // setters marks the entry as altered only on a real change.
        if (foraSync || (enderecoExt2 != null)) {
            setEnderecoExt(enderecoExt2);
        }
        Integer portaExt2 = (json == null) ? null : json.getInteger("portaExt");
        if (foraSync || (portaExt2 != null)) {
            setPortaExt(portaExt2);
        }
        if (salvarIPInternoNuvem) {
            String enderecoInt2 = (json == null) ? null : json.getString("enderecoInt");
            if (foraSync || (enderecoInt2 != null)) {
                setEnderecoInt(enderecoInt2);
            }

            Integer portaInt2 = (json == null) ? null : json.getInteger("portaInt");
            if (foraSync || (portaInt2 != null)) {
                setPortaInt(portaInt2);
            }

            String ssid = (json == null) ? null : json.getString("wifiSSID");
            if (foraSync || (ssid != null))
                wifiSSID = ssid;
        }
        super.reloadJSON(json, instalacao, log, foraSync);
    }

    @Override
    JsonObject gerarJSON(IJsonData.SalvarPara salvarPara, Log log) {
        JsonObject retorno = super.gerarJSON(salvarPara, log);
        // A null result from the parent means nothing is generated, so this class adds nothing
        // either.
        if (retorno == null)
            return null;

        retorno.put("enderecoExt", enderecoExt);
        retorno.put("portaExt", portaExt);

        // The internal fields always go to disk, and go to the cloud only when
        // salvarIPInternoNuvem is set. The parsed IPv6/IPv4 objects are written only to disk.
        if (salvarPara == IJsonData.SalvarPara.DISCO || salvarIPInternoNuvem) {
            retorno.put("enderecoInt", enderecoInt);
            retorno.put("portaInt", portaInt);
            retorno.put("wifiSSID", wifiSSID);
            if (salvarPara == IJsonData.SalvarPara.DISCO) {
                String host  = (enderecoIPv6 == null) ? null : enderecoIPv6.getHostAddress();
                byte[] addr   = (enderecoIPv6 == null) ? null : enderecoIPv6.getAddress();
                Integer scope = (enderecoIPv6 == null) ? null : enderecoIPv6.getScopeId();
                retorno.put("enderecoIPv6Host", host);
                retorno.put("enderecoIPv6Addr", addr);
                retorno.put("enderecoIPv6Scope", scope);

                byte[] ipv4 = (enderecoIPv4 == null) ? null : enderecoIPv4.getAddress();
                retorno.put("enderecoIPv4", ipv4);
            }
        }

        return retorno;
    }

    public String getEnderecoExt() {
        return enderecoExt;
    }

    public void setEnderecoExt(String enderecoExt) {
        // Null-safe inequality test, so setting the same value again, including null over null,
        // neither assigns nor marks the entry as altered.
        if ((this.enderecoExt == null && enderecoExt != null) ||
                (this.enderecoExt != null && !this.enderecoExt.equals(enderecoExt))) {
            this.enderecoExt = enderecoExt;
            super.setAlterado(true);
        }
    }

    public Integer getPortaExt() {
        return portaExt;
    }

    public void setPortaExt(Integer portaExt) {
        if ((this.portaExt == null && portaExt != null) ||
                (this.portaExt != null && !this.portaExt.equals(portaExt))) {
            this.portaExt = portaExt;
            super.setAlterado(true);
        }
    }

    public String getEnderecoInt() {
        return enderecoInt;
    }

    public void setEnderecoInt(String enderecoInt) {
        if ((this.enderecoInt == null && enderecoInt != null) ||
                (this.enderecoInt != null && !this.enderecoInt.equals(enderecoInt))) {
            this.enderecoInt = enderecoInt;

            // Clears the parsed addresses so getTipoConexao parses them again from the new text
            // the next time it runs.
            this.enderecoIPv6 = null;
            this.enderecoIPv4 = null;

            if (salvarIPInternoNuvem)
                super.setAlterado(true);
        }
    }

    public Inet6Address getEnderecoIPv6() {
        return enderecoIPv6;
    }

    public void setEnderecoIPv6(Inet6Address enderecoIPv6) {
        if ((this.enderecoIPv6 == null && enderecoIPv6 != null) ||
                (this.enderecoIPv6 != null && !this.enderecoIPv6.equals(enderecoIPv6))) {
            this.enderecoIPv6 = enderecoIPv6;

            // The internal text follows the parsed addresses, with IPv6 taking precedence over
            // IPv4. For example, setting IPv6 to null while an IPv4 is held turns enderecoInt into
            // that IPv4's text.
            String nova = (enderecoIPv6 != null) ? IpUtil.toStringSemEscopo(enderecoIPv6) :
                    (enderecoIPv4 != null) ? IpUtil.toStringSemEscopo(enderecoIPv4) :
                            null;

            if ((this.enderecoInt == null && nova != null) ||
                    (this.enderecoInt != null && !this.enderecoInt.equals(nova))) {
                this.enderecoInt = nova;
                if (salvarIPInternoNuvem)
                    super.setAlterado(true);
            }
        }
    }

    public Inet4Address getEnderecoIPv4() {
        return enderecoIPv4;
    }

    public void setEnderecoIPv4(Inet4Address enderecoIPv4) {
        if ((this.enderecoIPv4 == null && enderecoIPv4 != null) ||
                (this.enderecoIPv4 != null && !this.enderecoIPv4.equals(enderecoIPv4))) {
            this.enderecoIPv4 = enderecoIPv4;

            // Same derivation as in setEnderecoIPv6: a held IPv6 still wins, so setting only a new
            // IPv4 leaves enderecoInt on the IPv6 text.
            String nova = (enderecoIPv6 != null) ? IpUtil.toStringSemEscopo(enderecoIPv6) :
                    (enderecoIPv4 != null) ? IpUtil.toStringSemEscopo(enderecoIPv4) :
                            null;

            if ((this.enderecoInt == null && nova != null) ||
                    (this.enderecoInt != null && !this.enderecoInt.equals(nova))) {
                this.enderecoInt = nova;
                if (salvarIPInternoNuvem)
                    super.setAlterado(true);
            }
        }
    }

    public Integer getPortaInt() {
        return portaInt;
    }

    public void setPortaInt(Integer portaInt) {
        if ((this.portaInt == null && portaInt != null) ||
                (this.portaInt != null && !this.portaInt.equals(portaInt))) {
            this.portaInt = portaInt;
            if (salvarIPInternoNuvem)
                super.setAlterado(true);
        }
    }

    public TipoConexaoIP getTipoConexao(Reachability reachability, String wifiSSIDMemory, Log log) {
        // Order matters: no internet wins over everything, and a Wi-Fi match on the internal
        // network wins over the external address.
        if (!reachability.temConexaoInternet())
            return TipoConexaoIP.SEM_CONEXAO;

            // No Wi-Fi, verifica se está na mesma rede do endereço interno.
        else if (reachability.temConexaoWifi()) {
            // Os endereços em memória são obtidos a partir da string enderecoInt quando ainda não existem.
            if (enderecoInt != null && enderecoIPv4 == null)
                enderecoIPv4 = IpUtil.stringToIPv4(enderecoInt);
            if (enderecoInt != null && enderecoIPv6 == null)
                enderecoIPv6 = IpUtil.stringToIPv6(enderecoInt);

            // IPv4 is tested first, and IPv6 only when no IPv4 could be obtained. A failed
            // same-network test falls through to the external-address check below.
            if (enderecoIPv4 != null) {                      // Rede baseada em IP-v4
                if (reachability.mesmaRede(enderecoIPv4, log))
                    return TipoConexaoIP.CONEXAO_INTERNA;
            } else if (enderecoIPv6 != null) {               // Rede baseada em IP-v6
                if (reachability.mesmaRede(enderecoIPv6, log))
                    return TipoConexaoIP.CONEXAO_INTERNA;
            } else if (enderecoInt != null) {              // Endereço interno sem IP reconhecido
                return TipoConexaoIP.CONEXAO_INTERNA;
            }
        }

        // Reports not configured only when there is no external address and the caller passed no
        // SSID. This uses the SSID argument, not the wifiSSID field.
        if (getEnderecoExt() == null && wifiSSIDMemory == null)
            return TipoConexaoIP.FALTA_CONFIGURAR; // Ainda não configurado.

        else
            return TipoConexaoIP.CONEXAO_EXTERNA;
    }

    public String getEnderecoStr(TipoConexaoIP tipoConexaoIP) {
        switch (tipoConexaoIP) {
            case SEM_CONEXAO:
                return null;
            case FALTA_CONFIGURAR:
                return null;
            case CONEXAO_EXTERNA:
                return getEnderecoExt();
            case CONEXAO_INTERNA:
                // With both parsed forms present the result is two lines, IPv6 first and IPv4
                // second, without scope. Otherwise the raw internal text is returned, which may be
                // null.
                if (enderecoIPv6 != null && enderecoIPv4 != null)
                    return IpUtil.toStringSemEscopo(enderecoIPv6) + '\n' +
                            IpUtil.toStringSemEscopo(enderecoIPv4);
                else
                    return enderecoInt;
            default:
                return null;
        }
    }
}
