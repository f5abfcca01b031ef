/*
 * Represents one event definition: a numeric id, the code string sent by the panel, a description
 * and an optional channel taken from the parent installation. Its setters mark the object altered
 * only on a real change. It can create sibling instances through IFactoryData, and getEventoInt
 * turns the hex code into a number.
 */
package torlelor.viawebmobile.config;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.util.JsonObject;

public class EventoData extends BaseData implements IFactoryData<EventoData>
{
    /**
     * Exposed only through getID and setID. Identity during reload comes from codEvento instead.
     */
    private int idEvento;
    private String codEvento;   // código enviado pelo painel
    private String descricao;
    private ChannelData channel;


    public String getCodEvento() {
        return codEvento;
    }

    public void setCodEvento(String value)
    {
        if ( (codEvento == null && value != null) ||
             (codEvento != null && !codEvento.equals(value)) )
        {
            codEvento = value;
            super.setAlterado(true);
        }
    }


    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String value)
    {
        if ( (descricao == null && value != null) ||
             (descricao != null && !descricao.equals(value)) )
        {
            descricao = value;
            super.setAlterado(true);
        }
    }


    public ChannelData getChannel() {
        return channel;
    }

    public void setChannel(ChannelData value)
    {
        // The change is detected with ChannelData.equals.
        if ( (channel == null && value != null) || (channel != null && !channel.equals(value)) )
        {
            channel = value;
            super.setAlterado(true);
        }
    }

    //------------------------------- CONSTRUTORES --------------------------------
    public EventoData(int codEvento_, SyncPendente syncPendente)
    {
        super(syncPendente);
        idEvento = codEvento_;
    }

    /**
     * The new instance shares this one's syncPendente, so generic code can build items by id from
     * a prototype.
     */
    @Override
    public EventoData create(int id_)
    {
        return new EventoData(id_, syncPendente);
    }

    //------------------------------- FIM CONSTRUTORES --------------------------------
    //------------------------------ IMPLEMENTAÇÃO DE IJsonData --------------------------
    @Override
    int getID()
    {
        return idEvento;
    }
    @Override
    void setID(int value)
    {
        idEvento = value;
    }

    //---------------------------- FIM IMPLEMENTAÇÃO DE IJsonData -------------------------------
    //------------------------------------- LOAD JSON -------------------------------------------
    @Override
    void loadJSON(JsonObject jsonEvento, InstalacaoData pai, Log log)
    {
        codEvento = jsonEvento.getString("codEvento");
        descricao = jsonEvento.getString("descricao");
        Integer auxIdChannel = jsonEvento.getInteger("idChannel");
        if (auxIdChannel != null)
            channel = pai.channels.obterCriar(auxIdChannel);

        super.loadJSON(jsonEvento, pai, log);
    }
    //----------------------------------- FIM LOAD JSON ----------------------------------------
    //------------------------------- EQUALS JSON ------------------------------------
    @Override
    boolean equalsJSON(JsonObject jsonEvento)
    {
        String auxCodEvento = jsonEvento.getString("codEvento");
        return auxCodEvento != null && auxCodEvento.equals(codEvento);
    }
    //----------------------------------- FIM EQUALS JSON ----------------------------------------
    //---------------------------------- RELOAD JSON --------------------------------------
    @Override
    void reloadJSON(JsonObject jsonEvento, InstalacaoData pai, Log log, boolean ignID)
    {
        String valCodEvento = (jsonEvento == null ? null : jsonEvento.getString("codEvento"));
        if(ignID || valCodEvento != null)
            setCodEvento(valCodEvento);
        String valDescricao = (jsonEvento == null ? null : jsonEvento.getString("descricao"));
        if(ignID || valDescricao != null)
            setDescricao(valDescricao);
        Integer idChannel = (jsonEvento == null ? null : jsonEvento.getInteger("idChannel"));
        // The else belongs to the inner if. With ignID and no idChannel, the channel is cleared.
        // Without ignID and no idChannel, nothing happens.
        if(ignID || idChannel != null)
            if (idChannel != null)
                setChannel(pai.channels.obterCriar(idChannel));
            else
                setChannel(null);

        super.reloadJSON(jsonEvento, pai, log, ignID);
    }
    //--------------------------------- FIM RELOAD JSON --------------------------------------
    //------------------------------ SALVAR JSON ---------------------------------
    @Override
    JsonObject gerarJSON(SalvarPara salvarPara, Log log)
    {
        JsonObject jObject = super.gerarJSON(salvarPara, log);
        if(jObject == null)
            return null;
        jObject.put("codEvento", codEvento);
        jObject.put("descricao", descricao);
        // A null channel is left out of the output, so loading that output leaves the channel
        // unset.
        if (channel != null)
            jObject.put("idChannel", Integer.valueOf(channel.idChannel));

        return jObject;
    }
    //---------------------------- FIM SALVAR JSON --------------------------------
    //-------------------------------- GET EVENTO INT -------------------------------
    public int getEventoInt()
    {
        // -1 means no usable code. It is returned for null text and also when fromHexString yields
        // null or no bytes.
        if(codEvento == null)
            return -1;  // evento inválido
        byte[] eventoByte = ByteUtil.fromHexString(codEvento);
        if(eventoByte == null || eventoByte.length == 0)
            return -1;
        // A one-byte code returns that byte as an unsigned value (0 to 255). Longer codes use
        // only their first two bytes.
        return (eventoByte.length < 2 ? (eventoByte[0] & 0xFF) :
                                        ByteUtil.getInt(eventoByte[0], eventoByte[1]));
    }
    //-------------------------------- FIM GET EVENTO INT -------------------------------
}
