/*
 * Describes one equipment model entry: model number, whether it is the central unit, an optional
 * version range and feature bits. The identity fields (model, central flag and version bounds)
 * decide equality with JSON, while reloadJSON refreshes only the features. match tests a connected
 * peripheral against the entry.
 */
package torlelor.viawebmobile.config;

import torlelor.viawebmobile.util.JsonObject;
import torlelor.viawebmobile.viaweb.PerifericoData;

public class ModeloEqtoData {
    private int modelo;
    private boolean central;
    private Integer versaoMin;
    private Integer versaoMax;
    private int features;

    boolean revisado;

    ModeloEqtoData(int modelo) {
        this.modelo = modelo;
        central = false;
        versaoMin = null;
        versaoMax = null;
        features = 0;
        revisado = true;
    }

    void loadJSON(JsonObject modeloEqto) {
        Boolean icentral = modeloEqto.getBoolean("central");
        // A missing central flag counts as false, and missing features count as zero.
        this.central = (icentral != null  && icentral.booleanValue());
        
        versaoMin = modeloEqto.getInteger("versaoMin");
        versaoMax = modeloEqto.getInteger("versaoMax");
        
        Integer ifeatures = modeloEqto.getInteger("features");
        features = (ifeatures != null) ? ifeatures.intValue() : 0;
    }

    boolean equalsJSON(JsonObject jmodelo) {
        Integer imodelo = jmodelo.getInteger("modelo");
        // Features are left out of the comparison, so an entry that differs only in its features
        // still pairs and is then refreshed by reloadJSON.
        if (imodelo == null || imodelo != modelo) return false;

        Boolean icentral = jmodelo.getBoolean("central");
        if (icentral == null || icentral != central) return false;

        Integer ivmin = jmodelo.getInteger("versaoMin");
        // Null-aware: each bound must be null on both sides or equal on both sides.
        if ((this.versaoMin == null && ivmin != null) || (this.versaoMin != null && !this.versaoMin.equals(ivmin))) return false;

        Integer ivmax = jmodelo.getInteger("versaoMax");
        if ((this.versaoMax == null && ivmax != null) || (this.versaoMax != null && !this.versaoMax.equals(ivmax))) return false;

        return true;
    }

    void reloadJSON(JsonObject jmodelo ) {
        Integer ifeatures = jmodelo.getInteger("features");
        features = (ifeatures != null) ? ifeatures.intValue() : 0;
    }

    /**
     * The query form carries only the model and central flag; gerarJSON adds the bounds, and
     * features unless they are zero.
     */
    JsonObject gerarConsultaModelos() {
        JsonObject jmodelo = new JsonObject();
        jmodelo.put("modelo", modelo);
        jmodelo.put("central", central);
        return jmodelo;
    }

    JsonObject gerarJSON() {
        JsonObject jmodelo = gerarConsultaModelos();
        
        jmodelo.put("versaoMin", versaoMin);
        jmodelo.put("versaoMax", versaoMax);
        if (features != 0) jmodelo.put("features", features);
        return jmodelo;
    }
 
    boolean match(PerifericoData periferico) {
        if (this.modelo != periferico.modelo) return false;
        // A peripheral is the central exactly when its endereco is 1. Bounds are inclusive and a
        // null bound is open, so a range of 3 to 5 accepts versao 3, 4 and 5.
        if (this.central != (periferico.endereco == 1)) return false;
        if (this.versaoMin != null && this.versaoMin.intValue() > periferico.versao) return false;
        if (this.versaoMax != null && this.versaoMax.intValue() < periferico.versao) return false;
        return true;
    }
    
    /**
     * The four tem* checks each test one bit of features: 0x01, 0x02, 0x04 and 0x08, in that
     * order.
     */
    public boolean temGPRS() {return ((this.features & 0x01) != 0);}
    public boolean temEthernet() {return ((this.features & 0x02) != 0);}
    public boolean temDirect() {return ((this.features & 0x04) != 0);}
    public boolean temCloud() {return ((this.features & 0x08) != 0);}
}
