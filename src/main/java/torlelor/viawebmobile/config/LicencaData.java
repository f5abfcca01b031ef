/*
 * Holds one licence of an installation (purchase time, transaction, type and expiry) and moves it
 * between JSON and memory. Its setters flag the record as altered through BaseData only when the
 * value really changes, so a rewrite with the same value leaves the flag alone. loadJSON fills the
 * fields directly from stored JSON. reloadJSON merges incoming JSON: it adopts a received ID for a
 * licence that is still local, and decides field by field whether the incoming value may overwrite
 * the local one. equalsJSON pairs an incoming entry with this licence, and gerarJSON writes it
 * back out.
 */
package torlelor.viawebmobile.config;

import java.util.Calendar;
import java.util.GregorianCalendar;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public class LicencaData extends BaseData implements IFactoryData<LicencaData> {
    public int idLicenca;
    private String transacao;
    private Long dataCompra;
    private TipoLicenca tipo;
    private Long validade;
    
    public Long getDataCompra() {
        return dataCompra;
    }

    public void setDataCompra(Long dataCompra) {
        // Null-aware change test: null to a value, or a value to a different value (including
        // null), marks the record altered; an equal value changes nothing.
        if ( (this.dataCompra == null && dataCompra != null) || (this.dataCompra != null && !this.dataCompra.equals(dataCompra)) ) {
            this.dataCompra = dataCompra;
            super.setAlterado(true);
        }
    }

    public String getTransacao() {
        return transacao;
    }

    public void setTransacao(String transacao) {
        if ( (this.transacao == null && transacao != null) || (this.transacao != null && !this.transacao.equals(transacao)) ) {
            this.transacao = transacao;
            super.setAlterado(true);
        }
    }

    public TipoLicenca getTipo() {
        return tipo;
    }

    public void setTipo(TipoLicenca tipo) {
        // Enum constants are singletons, so comparing references is enough here.
        if (this.tipo != tipo) {
            this.tipo = tipo;
            super.setAlterado(true);
        }
    }

    public Long getValidade() {
        return validade;
    }

    public void setValidade(Long validade) {
        if ( (this.validade == null && validade != null) || (this.validade != null && !this.validade.equals(validade)) ) {
            this.validade = validade;
            super.setAlterado(true);
        }
    }

    LicencaData(int idLicenca, SyncPendente syncPendente) {
        super(syncPendente);
        this.idLicenca = idLicenca;
    }

    /**
     * The new licence shares this one's syncPendente.
     */
    public LicencaData create(int idLicenca) {
        return new LicencaData(idLicenca, syncPendente);
    }
    int getID() {
        return idLicenca;
    }

    void setID(int id) {
        idLicenca = id;
    }

    void loadJSON(JsonObject jcentral, InstalacaoData instalacao, Log log) {
        // Unlike reloadJSON, these assignments bypass the setters, so loading never marks the
        // record altered.
        dataCompra = jcentral.getLong("dataCompra");
        transacao = jcentral.getString("transacao");
        Integer itipo = jcentral.getInteger("tipo");
        if (itipo != null) tipo = TipoLicenca.rawValue(itipo);
        validade = jcentral.getLong("validade");
        
        super.loadJSON(jcentral, instalacao, log);
    }

    boolean equalsJSON(JsonObject jinstalacao) {
        Integer id = jinstalacao.getInteger("idLicenca");
        // A matching ID always pairs, and a licence that already has a positive ID pairs with
        // nothing else.
        if ( id == null ) return false;
        if (idLicenca == id) return true;
        else if (idLicenca > 0) return false;
        
        // Only a licence with an ID of zero or below gets here. It pairs with an incoming DIRECT
        // licence, where a missing tipo counts as DIRECT, when its own type is null or DIRECT.
        Integer itipo = jinstalacao.getInteger("tipo");
        TipoLicenca itipot = TipoLicenca.DIRECT;
        if (itipo != null) itipot = TipoLicenca.rawValue(itipo);
        if (itipot == TipoLicenca.DIRECT) {
            if (tipo == null || tipo == TipoLicenca.DIRECT) return true;
        }
        
        
        return false;
    }

    void reloadJSON(JsonObject jinstalacao, InstalacaoData instalacao, Log log, boolean wasSynced ) {
        //Licença ainda local: adota o ID recebido
        if ( this.idLicenca <= 0 ) {
            Integer instid = (jinstalacao == null) ? null : jinstalacao.getInteger("idLicenca");
            if ( instid != null ) {
                instalacao.licencas.trocarID(this, instid);
            }
        }

        //Só sobrescreve valor local existente se sincronizado
        Long junix = (jinstalacao == null) ? null : jinstalacao.getLong("dataCompra");
        // When not synced, an incoming purchase time only fills an empty local value; a synced
        // reload may also clear it to null. The transaction below follows the same rule.
        if (wasSynced || ( junix != null && (this.dataCompra == null) ) ) {
            this.setDataCompra(junix);
        }

        String stransacao = (jinstalacao == null) ? null :jinstalacao.getString("transacao");
        if (wasSynced || ( stransacao != null && (this.transacao == null) ) ) {
            this.setTransacao(stransacao);
        }

        // The type always follows the incoming JSON, and a missing tipo clears it.
        Integer itipo = (jinstalacao == null) ? null : jinstalacao.getInteger("tipo");
        if (itipo != null) {
            this.setTipo(TipoLicenca.rawValue(itipo));
        } else {
            this.setTipo(null);
        }
        
        Long jvalidade = (jinstalacao == null) ? null : jinstalacao.getLong("validade");
        // Expiry is taken whenever it is present, and cleared to null only on a synced reload.
        if (wasSynced || jvalidade != null) {
            this.setValidade(jvalidade);
        }

        super.reloadJSON(jinstalacao, instalacao, log, wasSynced);
    }

    JsonObject gerarJSON( IJsonData.SalvarPara salvar, Log log) {
        JsonObject jcentral = super.gerarJSON(salvar, log);
        // A null from BaseData means nothing is written for this destination, so the licence
        // fields are skipped too.
        if (jcentral == null) return null;
        
        jcentral.put("idLicenca", idLicenca);
        jcentral.put("dataCompra", dataCompra);
        jcentral.put("transacao", transacao);
        if (tipo != null) jcentral.put("tipo", tipo.getValue());
        jcentral.put("validade", validade);
        return jcentral;
    }

    public boolean isValida() {
        // validade is in Unix seconds; null means the licence never expires.
        if (validade == null) return true;
        
        Calendar c = GregorianCalendar.getInstance();
        // The cutoff is midnight at the start of tomorrow, local time, and a day past the month's
        // end rolls into the next month. The licence is valid only if validade is at that cutoff
        // or later: on the 10th the cutoff is 00:00 on the 11th, so a licence expiring at any
        // moment on the 10th is already invalid.
        GregorianCalendar today = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)+1);
        if (validade < (today.getTimeInMillis()/1000)) return false;
        
        return true;
    }
}
