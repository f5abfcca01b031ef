/*
 * Holds one device record sent by the server, identified by idDisp and filled from JSON by
 * reloadJSON. getNomeDescritivo picks a readable name for it. AppViaweb maps the numeric app code
 * in that JSON to an enum constant.
 */
package torlelor.viawebmobile.service;

import android.content.Context;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.util.JsonObject;

//________________________________________________________________________________________________
public class DispositivoData {

  public enum AppViaweb {
    VW_MOBILE(0),
    ALARMENET(1),
    VW_STUDIO(2);

    private int value;

    AppViaweb(int value) {
      this.value = value;
    }

    public int getValue() {
      return this.value;
    }

    /**
     * Linear search over the constants; a code that matches none, such as 3, returns null.
     */
    public static AppViaweb rawValue(int rawValue) {
      for (AppViaweb type : values()) {
        if (type.getValue() == rawValue) {
          return type;
        }
      }
      return null;
    }
  }

  /**
   * Returns null when the JSON has no integer idDisp, so callers must check before building a
   * record.
   */
  static Integer getID(JsonObject json) {
    Integer idDisp = json.getInteger("idDisp");
    return idDisp;
  }

  public int idDisp;
  public String token;
  public String sistema;
  public String nome;
  public String modelo;

  public String versaoOS;
  public AppViaweb app;
  public String versaoAPP;
  public Long dataInstalacao;

  boolean revisado = true;

  //________________________________________________________________________________________________
  DispositivoData(int idDisp) {
    this.idDisp = idDisp;
  }

  //________________________________________________________________________________________________
  void reloadJSON(JsonObject json) {
    // Every other field is overwritten unconditionally with whatever the getters return. app keeps
    // its previous value when no integer app is present, and a present code that matches no
    // constant sets it to null.
    this.token = json.getString("token");
    this.sistema = json.getString("sistema");
    this.nome = json.getString("nome");
    this.modelo = json.getString("modelo");

    this.versaoOS = json.getString("versaoOS");
    Integer app = json.getInteger("app");
    if (app != null)
      this.app = AppViaweb.rawValue(app);
    this.versaoAPP = json.getString("versaoAPP");
    this.dataInstalacao = json.getLong("dataInstalacao");
  }

  //________________________________________________________________________________________________
  public String getNomeDescritivo(Context appContext) {
    // Falls back from nome to modelo to sistema, and then to a localized default when all three
    // are null; an empty string still counts as set.
    String result;
    if (this.nome != null)
      result = this.nome;
    else if (this.modelo != null)
      result = this.modelo;
    else if (this.sistema != null)
      result = this.sistema;
    else
      result = appContext.getString(R.string.Este_smartphone);
    return result;
  }

}
