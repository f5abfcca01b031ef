/*
 * Holds the settings of one PGM entry, keyed by idPGM, and moves them to and from JsonObject.
 * loadJSON copies stored values straight into the fields. reloadJSON merges later updates through
 * the setters, which call setAlterado(true) only when a value really changes. gerarJSON writes the
 * fields on top of the base class's JSON. Both loaders handle their own keys first and then defer
 * to the base class. getTipoPGM derives a TipoPGM from pgm2 and tempoPGM, and TipoControle maps
 * the integer stored under "controle".
 */
package torlelor.viawebmobile.config;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public class PGMData extends BaseCameraData implements IFactoryData<PGMData> {
    private String nome;
    /**
     * Boxed so that an absent JSON key stays null; getTipoPGM reads pgm2 for null and tempoPGM for
     * a positive value.
     */
    private Integer pgm, pgm2, tempoPGM, tempoPGM2;
    private String icone, nomeLigar, nomeDesligar;
    private String msgAtivacao, msgAtivacao2;
    /**
     * Persisted as its integer code, not by name.
     */
    private TipoControle controle;

    public Integer getPgm() {
        return pgm;
    }

    public void setPgm(Integer pgm) {
        // Every setter follows this rule: assign and flag a change only if the value differs,
        // where null versus non-null counts as a difference and null versus null does not. For
        // example, with pgm 3, setPgm(3) does nothing, while setPgm(null) clears it and flags a
        // change.
        if (this.pgm == null && pgm != null || this.pgm != null && !this.pgm.equals(pgm)) {
            this.pgm = pgm;
            super.setAlterado(true);
        }
    }

    public Integer getPgm2() {
        return pgm2;
    }

    public void setPgm2(Integer pgm2) {
        if (this.pgm2 == null && pgm2 != null || this.pgm2 != null && !this.pgm2.equals(pgm2)) {
            this.pgm2 = pgm2;
            super.setAlterado(true);
        }
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        if (this.nome == null && nome != null || this.nome != null && !this.nome.equals(nome)) {
            this.nome = nome;
            super.setAlterado(true);
        }
    }

    public Integer getTempoPGM() {
        return tempoPGM;
    }

    public void setTempoPGM(Integer tempoPGM) {
        if (this.tempoPGM == null && tempoPGM != null || this.tempoPGM != null && !this.tempoPGM.equals(tempoPGM)) {
            this.tempoPGM = tempoPGM;
            super.setAlterado(true);
        }
    }

    public Integer getTempoPGM2() {
        return tempoPGM2;
    }

    public void setTempoPGM2(Integer tempoPGM2) {
        if (this.tempoPGM2 == null && tempoPGM2 != null || this.tempoPGM2 != null && !this.tempoPGM2.equals(tempoPGM2)) {
            this.tempoPGM2 = tempoPGM2;
            super.setAlterado(true);
        }
    }

    public String getIcone() {
        return icone;
    }

    public void setIcone(String icone) {
        if (this.icone == null && icone != null || this.icone != null && !this.icone.equals(icone)) {
            this.icone = icone;
            super.setAlterado(true);
        }
    }

    public String getNomeLigar() {
        return nomeLigar;
    }

    public void setNomeLigar(String nomeLigar) {
        if (this.nomeLigar == null && nomeLigar != null || this.nomeLigar != null && !this.nomeLigar.equals(nomeLigar)) {
            this.nomeLigar = nomeLigar;
            super.setAlterado(true);
        }
    }

    public String getNomeDesligar() {
        return nomeDesligar;
    }

    public void setNomeDesligar(String nomeDesligar) {
        if (this.nomeDesligar == null && nomeDesligar != null || this.nomeDesligar != null && !this.nomeDesligar.equals(nomeDesligar)) {
            this.nomeDesligar = nomeDesligar;
            super.setAlterado(true);
        }
    }

    public String getMsgAtivacao() {
        return msgAtivacao;
    }

    public void setMsgAtivacao(String msgAtivacao) {
        if (this.msgAtivacao == null && msgAtivacao != null || this.msgAtivacao != null && !this.msgAtivacao.equals(msgAtivacao)) {
            this.msgAtivacao = msgAtivacao;
            super.setAlterado(true);
        }
    }

    public String getMsgAtivacao2() {
        return msgAtivacao2;
    }

    public void setMsgAtivacao2(String msgAtivacao2) {
        if (this.msgAtivacao2 == null && msgAtivacao2 != null || this.msgAtivacao2 != null && !this.msgAtivacao2.equals(msgAtivacao2)) {
            this.msgAtivacao2 = msgAtivacao2;
            super.setAlterado(true);
        }
    }

    public TipoControle getControle() {
        return controle;
    }

    public void setControle(TipoControle controle) {
        // Enum constants are singletons, so identity comparison detects every change, null
        // included.
        if (this.controle != controle) {
            this.controle = controle;
            super.setAlterado(true);
        }
    }

    /**
     * setID overwrites this without calling setAlterado.
     */
    public int idPGM;
    PGMData(int idPGM, SyncPendente sync) {
        super(sync);
        this.idPGM = idPGM;
    }

    @Override
    public PGMData create(int id) {
        // The new instance shares this object's syncPendente rather than getting its own.
        return new PGMData(id, this.syncPendente);
    }

    @Override
    int getID() {
        return this.idPGM;
    }

    @Override
    void setID(int id) {
        this.idPGM = id;
    }

    @Override
    void loadJSON(JsonObject json, InstalacaoData instalacao, Log log) {
        // Fields are assigned directly here, bypassing the setters, so loading never raises the
        // changed flag.
        pgm = json.getInteger("pgm");
        pgm2 = json.getInteger("pgm2");
        nome = json.getString("nome");
        tempoPGM = json.getInteger("tempoPGM");
        tempoPGM2 = json.getInteger("tempoPGM2");
        icone = json.getString("icone");
        nomeLigar = json.getString("nomeLigar");
        nomeDesligar = json.getString("nomeDesligar");
        msgAtivacao = json.getString("msgAtivacao");
        msgAtivacao2 = json.getString("msgAtivacao2");
        Integer ctrl = json.getInteger("controle");
        // A missing "controle" key keeps the current value; an unknown code makes rawValue return
        // null.
        if (ctrl != null)
            controle = TipoControle.rawValue(ctrl);
        super.loadJSON(json, instalacao, log);
    }

    @Override
    boolean equalsJSON(JsonObject json) {
        Integer id = json.getInteger("idPGM");
        // The Integer unboxes, so this is a numeric comparison; JSON without "idPGM" never
        // matches.
        return id != null && id == this.idPGM;
    }

    @Override
    void reloadJSON(JsonObject json, InstalacaoData instalacao, Log log, boolean full) {
        // With full set, every field is overwritten, and a missing key or null json clears it.
        // Otherwise only keys present with non-null values are applied. For example, a partial
        // update {"nome":"X"} changes nome alone.
        Integer pgm = json == null ? null : json.getInteger("pgm");
        if (full || pgm != null)
            setPgm(pgm);
        Integer pgm2 = json == null ? null : json.getInteger("pgm2");
        if (full || pgm2 != null)
            setPgm2(pgm2);
        String nome = json == null ? null : json.getString("nome");
        if (full || nome != null)
            setNome(nome);
        Integer tempoPGM = json == null ? null : json.getInteger("tempoPGM");
        if (full || tempoPGM != null)
            setTempoPGM(tempoPGM);
        Integer tempoPGM2 = json == null ? null : json.getInteger("tempoPGM2");
        if (full || tempoPGM2 != null)
            setTempoPGM2(tempoPGM2);
        String icone = json == null ? null : json.getString("icone");
        if (full || icone != null)
            setIcone(icone);
        String nomeLigar = json == null ? null : json.getString("nomeLigar");
        if (full || nomeLigar != null)
            setNomeLigar(nomeLigar);
        String nomeDesligar = json == null ? null : json.getString("nomeDesligar");
        if (full || nomeDesligar != null)
            setNomeDesligar(nomeDesligar);
        String msgAtivacao = json == null ? null : json.getString("msgAtivacao");
        if (full || msgAtivacao != null)
            setMsgAtivacao(msgAtivacao);
        String msgAtivacao2 = json == null ? null : json.getString("msgAtivacao2");
        if (full || msgAtivacao2 != null)
            setMsgAtivacao2(msgAtivacao2);
        Integer ctrl = json == null ? null : json.getInteger("controle");
        // Unlike the other fields, a present but unknown code still reaches setControle, as null,
        // even when full is false.
        if (ctrl != null)
            setControle(TipoControle.rawValue(ctrl));
        else if (full)
            setControle(null);
        // Base-class fields are merged after this class's own fields.
        super.reloadJSON(json, instalacao, log, full);
    }

    @Override
    JsonObject gerarJSON(IJsonData.SalvarPara para, Log log) {
        // The base JSON is built first; if it returns null, no object is produced for this entry.
        JsonObject json = super.gerarJSON(para, log);
        if (json == null)
            return null;
        json.put("idPGM", idPGM);
        json.put("pgm", pgm);
        json.put("pgm2", pgm2);
        json.put("nome", nome);
        json.put("tempoPGM", tempoPGM);
        json.put("tempoPGM2", tempoPGM2);
        json.put("icone", icone);
        json.put("nomeLigar", nomeLigar);
        json.put("nomeDesligar", nomeDesligar);
        json.put("msgAtivacao", msgAtivacao);
        json.put("msgAtivacao2", msgAtivacao2);
        if (controle != null) json.put("controle", controle.getValue());
        return json;
    }

    public TipoPGM getTipoPGM() {
        // pgm2 takes precedence: with pgm2 set, the result is DUPLA whatever tempoPGM holds.
        // Otherwise tempoPGM 5 gives PULSO, and tempoPGM 0, negative or null gives NIVEL.
        if (this.pgm2 != null) {
            return TipoPGM.DUPLA;
        } else if (this.tempoPGM != null && this.tempoPGM > 0) {
            return TipoPGM.PULSO;
        } else {
            return TipoPGM.NIVEL;
        }
    }

    public enum TipoPGM {
        PULSO(0),
        NIVEL(1),
        DUPLA(2);

        private int value;
        TipoPGM(int value) { this.value = value; }
        public int getValue() { return this.value; }

        /**
         * Linear search over the constants; an unmatched code returns null.
         */
        public static TipoPGM rawValue(int value) {
            for (TipoPGM tipo : TipoPGM.values())
                if (tipo.getValue() == value)
                    return tipo;
            return null;
        }
    }

    public enum TipoControle {
        BUTTON(0),
        SLIDE(1),
        SLIDE_CLICK(2),
        HOLD(3);

        private int value;
        TipoControle(int value) { this.value = value; }
        public int getValue() { return this.value; }

        public static TipoControle rawValue(int value) {
            for (TipoControle tipo : TipoControle.values())
                if (tipo.getValue() == value)
                    return tipo;
            return null;
        }
    }
}
