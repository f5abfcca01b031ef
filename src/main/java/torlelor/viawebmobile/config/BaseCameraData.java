/*
 * Holds a camera's stream settings and keeps them in step with JSON: a CFTVData link, a channel,
 * normal and HD URLs, and whether each URL worked. Each setter stores a value only when it differs
 * from the current one, null included, and then marks the record changed through BaseData, which
 * asks its SyncPendente for a sync. loadJSON fills the fields directly without marking anything,
 * while reloadJSON goes through the setters so that differences are marked. gerarJSON adds the
 * fields to the object that BaseData builds, and getLinkRTSP picks a URL template and lets the
 * CFTVData build the link.
 */
package torlelor.viawebmobile.config;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public abstract class BaseCameraData extends BaseData
{
    private CFTVData cftv;
    public CFTVData getCftv(){
        return cftv;
    }
    public void setCftv(CFTVData cftv){
        // The change test is null-aware: null to a value, a value to null, and one value to
        // another all count. For example, setting 5 when the field already holds 5 stores nothing
        // and leaves the changed flag untouched; the other setters follow the same rule.
        if((this.cftv == null && cftv != null) || (this.cftv != null && !this.cftv.equals(cftv))) {
            this.cftv = cftv;
            super.setAlterado(true);
        }
    }
    private Integer canal;
    public Integer getCanal(){
        return canal;
    }
    public void setCanal(Integer canal){
        if((this.canal == null && canal != null) || (this.canal != null && !this.canal.equals(canal))) {
            this.canal = canal;
            super.setAlterado(true);
        }
    }
    private String url;
    public String getUrl(){
        return url;
    }
    public void setUrl(String url){
        if((this.url == null && url != null) || (this.url != null && !this.url.equals(url))) {
            this.url = url;
            super.setAlterado(true);
        }
    }
    private Boolean funcionou;
    public Boolean getFuncionou(){
        return funcionou;
    }
    public void setFuncionou(Boolean funcionou){
        if((this.funcionou == null && funcionou != null) || (this.funcionou != null && !this.funcionou.equals(funcionou))) {
            this.funcionou = funcionou;
            super.setAlterado(true);
        }
    }
    private String urlHD;
    public String getUrlHD(){
        return urlHD;
    }
    public void setUrlHD(String urlHD){
        if((this.urlHD == null && urlHD != null) || (this.urlHD != null && !this.urlHD.equals(urlHD))) {
            this.urlHD = urlHD;
            super.setAlterado(true);
        }
    }
    private Boolean funcionouHD;
    public Boolean getFuncionouHD(){
        return funcionouHD;
    }
    public void setFuncionouHD(Boolean funcionouHD){
        if((this.funcionouHD == null && funcionouHD != null) || (this.funcionouHD != null && !this.funcionouHD.equals(funcionouHD))) {
            this.funcionouHD = funcionouHD;
            super.setAlterado(true);
        }
    }
    BaseCameraData(SyncPendente syncPendente){
        super(syncPendente);
    }
    /**
     * Fills the fields from stored JSON straight, without the setters, so loading never marks the
     * record changed. The CFTVData is looked up or created by id in the installation, and the
     * field keeps its old value when idCFTV is absent. The base call then restores the saved
     * changed flag.
     */
    @Override
    void loadJSON(JsonObject json, InstalacaoData installation, torlelor.viawebmobile.debug.Log log){
        Integer id;
        if((id = json.getInteger("idCFTV")) != null){
            cftv = installation.cftvs.obterCriar(id);
        }
        canal = json.getInteger("canal");
        url = json.getString("url");
        funcionou = json.getBoolean("funcionou");
        urlHD = json.getString("urlHD");
        funcionouHD = json.getBoolean("funcionouHD");
        super.loadJSON(json, installation, log);
    }
    /**
     * Applies fresh data through the setters, so any difference marks a sync. A key that is
     * present is always applied. With full set, a missing key or a null json clears the field;
     * otherwise the field keeps its value. Example: full false and a json holding only canal 3
     * changes just the channel.
     */
    @Override
    void reloadJSON(JsonObject json, InstalacaoData installation, torlelor.viawebmobile.debug.Log log, boolean full){
        Integer id = (json == null) ? null : json.getInteger("idCFTV");
        if (full || id != null){ if (id != null){
            setCftv(installation.cftvs.obterCriar(id));
        } else {
            setCftv(null);
        }}
        Integer canal = (json == null) ? null : json.getInteger("canal");
        if (full || canal != null){
            setCanal(canal);
        }
        String url = (json == null) ? null : json.getString("url");
        if (full || url != null){
            setUrl(url);
        }
        Boolean funcionou = (json == null) ? null : json.getBoolean("funcionou");
        if (full || funcionou != null){
            setFuncionou(funcionou);
        }
        String urlHD = (json == null) ? null : json.getString("urlHD");
        if (full || urlHD != null){
            setUrlHD(urlHD);
        }
        Boolean funcionouHD = (json == null) ? null : json.getBoolean("funcionouHD");
        if (full || funcionouHD != null){
            setFuncionouHD(funcionouHD);
        }
        super.reloadJSON(json, installation, log, full);
    }
    /**
     * Returns null whenever the base returns null. idCFTV is written only when a CFTVData is
     * linked, while the other keys are put even when their value is null.
     */
    @Override
    JsonObject gerarJSON(IJsonData.SalvarPara objetivo, Log log){
        JsonObject json = super.gerarJSON(objetivo, log);
        if (json == null) { return null; }
        if (cftv != null) {
            json.put("idCFTV", Integer.valueOf(cftv.idCFTV));
        }
        json.put("canal", canal);
        json.put("url", url);
        json.put("funcionou", funcionou);
        json.put("urlHD", urlHD);
        json.put("funcionouHD", funcionouHD);
        return json;
    }
    /**
     * When the linked CFTVData has a URL template, that CFTVData decides the answer. Otherwise
     * both a normal and an HD URL must be set.
     */
    public boolean temDuploStream(){
        if (cftv != null && cftv.urlTemplate != null){
            return cftv.temDuploStream();
        }
        return (url != null && urlHD != null);
    }
    /**
     * With a template, this defers to the CFTVData's temDuploStream. Without one, only an HD URL
     * is needed.
     */
    public boolean temStreamHD(){
        if (cftv != null && cftv.urlTemplate != null){
            return cftv.temDuploStream();
        }
        return (urlHD != null);
    }
    public String getLinkRTSP(TipoConexaoIP tipoConexao, String userPass, boolean preferirHD, Log log){
        String template;
        if (cftv == null){
            log.write("Erro: nao tem CFTV configurado");
            return null;
        } else if (cftv.urlTemplate != null){
            // A CFTVData template takes precedence over the camera's own URLs. Failing that, the
            // preferred URL is tried first and the other is used as a fallback, so preferirHD true
            // with only url set still uses url.
            template = cftv.urlTemplate;
        } else if ((template = ((preferirHD) ? urlHD : url)) == null && (template = ((preferirHD) ? url : urlHD)) == null){
            // sem url preferida nem alternativa
            log.write("Erro: nao tem url para servir de modelo");
            return null;
        }
        // canal may be null here and is passed on unchanged, together with the HD preference and
        // the chosen template.
        return cftv.getLinkRTSP(tipoConexao, userPass, template, canal, preferirHD, log);
    }
}
