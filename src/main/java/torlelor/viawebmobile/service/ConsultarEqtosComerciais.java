/*
 * Fetches display names for a list of equipment models from the server on a background thread and
 * caches the results by equipment id. One shared instance is held through a weak reference, so the
 * cache lasts only while something keeps that instance alive. consultarNomes records the activity
 * and callbacks and starts a thread only when none is running. run builds the request, queries the
 * server, merges the reply into the cache under the instance lock, and reports on the activity's
 * UI thread. The lookups take the same lock, so they never see a half-merged cache.
 */
package torlelor.viawebmobile.service;

import android.content.Context;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import torlelor.viawebmobile.config.EqtoComercialData;
import torlelor.viawebmobile.config.ModeloEqtoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.util.IAdotavel;
import torlelor.viawebmobile.util.JsonArray;
import torlelor.viawebmobile.util.JsonObject;
import torlelor.viawebmobile.viaweb.PerifericoData;

//________________________________________________________________________________________________
public class ConsultarEqtosComerciais implements Runnable, IAdotavel {

  public interface ConsultarEqtosCallbacks {
    public void onConsultarEqtosSuccess();
    public void onConsultarEqtosError(AppException ex);
  }

  //________________________________________________________________________________________________

  private static WeakReference<ConsultarEqtosComerciais> sharedInstanceRef = null;

  /**
   * Reuses the live shared instance if the weak reference still holds one; otherwise it builds a
   * new one, so log and appContext are used only at creation.
   */
  public static ConsultarEqtosComerciais getInstance(Log log, Context appContext) {
    ConsultarEqtosComerciais instance = null;
    if (sharedInstanceRef != null)
      instance = sharedInstanceRef.get();

    if (instance == null) {
      instance = new ConsultarEqtosComerciais(log, appContext);
      sharedInstanceRef = new WeakReference<ConsultarEqtosComerciais>(instance);
    }

    return instance;
  }

  //________________________________________________________________________________________________

  private Log log;

  /**
   * Cache keyed by idEqto; run adds entries or reloads existing ones, and nothing here removes
   * them.
   */
  private SparseArray<EqtoComercialData> eqtosComerciais = new SparseArray<>();

  /**
   * True from the start of a query until run ends on any path; while it is true, consultarNomes
   * does not start another thread.
   */
  private boolean processando = false;
  private WeakReference<BaseActivity> activity;
  private WeakReference<ConsultarEqtosCallbacks> callbacks;

  private volatile boolean cancelarTarefa;
  private ComunicadorSite comunicador;

  private ArrayList<Integer> modelosEquipamento;
  private ArrayList<Boolean> isCentrais;

  //________________________________________________________________________________________________

  private ConsultarEqtosComerciais(Log log, Context appContext) {
    comunicador = new ComunicadorSite(log, appContext);
    this.log = log;

    cancelarTarefa = false;
  }

  public boolean estaProcessando() {
    return this.processando;
  }

  /**
   * Scans the cache in ascending key order and returns the first equipment that has a model
   * matching the peripheral, or null when none does.
   */
  public synchronized EqtoComercialData getEqtoComercial(PerifericoData periferico) {
    int num = eqtosComerciais.size();
    for (int i = 0; i < num; i++) {
      EqtoComercialData eqto = eqtosComerciais.valueAt(i);
      if (eqto.getModeloEqto(periferico) != null)
        return eqto;
    }
    return null;
  }

  public synchronized ModeloEqtoData getModeloEqto(PerifericoData periferico) {
    int num = eqtosComerciais.size();
    for (int i = 0; i < num; i++) {
      EqtoComercialData eqto = eqtosComerciais.valueAt(i);
      ModeloEqtoData modeloEqto = eqto.getModeloEqto(periferico);
      if (modeloEqto != null)
        return modeloEqto;
    }
    return null;
  }

  //________________________________________________________________________________________________
  public void consultarNomes(ArrayList<Integer> modelos, ArrayList<Boolean> isCentrais, BaseActivity activity, ConsultarEqtosCallbacks callbacks) {
    this.activity = new WeakReference<BaseActivity>(activity);
    this.callbacks = new WeakReference<ConsultarEqtosCallbacks>(callbacks);
    activity.registrarAdotavel(this);

    if (processando)
      log.write("ConsultarEqtosComerciais ainda executando, cancelando novo mas adotando callbacks");
    else {
      processando = true;
      this.modelosEquipamento = modelos;
      this.isCentrais = isCentrais;
      cancelarTarefa = false;

      new Thread(this, "ConsultarEqtosComerciais").start();
    }
  }

  /**
   * Reattaches a running query to a new activity and callbacks, so its result is delivered there
   * instead.
   */
  public void adotar(BaseActivity activity, ConsultarEqtosCallbacks callbacks) {
    this.activity = new WeakReference<BaseActivity>(activity);
    this.callbacks = new WeakReference<ConsultarEqtosCallbacks>(callbacks);
    activity.registrarAdotavel(this);
  }

  @Override
  public void cancelar(BaseActivity activity) {
    BaseActivity meuActivity = this.activity != null ? this.activity.get() : null;
    if (meuActivity != activity) {
      if (meuActivity != null) {
        log.write("ConsultarEqtosComerciais nao sera cancelado pois ja foi adotado por outro callback");
      }
      return;
    }

    log.write("Cancelando ConsultarEqtosComerciais");
    cancelarTarefa = true;
    // With these references cleared, no callback can fire even if the thread later reaches a
    // report.
    this.activity = null;
    this.callbacks = null;
    comunicador.cancelar();
  }

  //________________________________________________________________________________________________
  public void run() {
    // If either list is null, the request carries an empty array. Otherwise isCentrais must be at
    // least as long as modelosEquipamento, because both lists are read by the same index.
    final int num = (modelosEquipamento != null && isCentrais != null) ? modelosEquipamento.size() : 0;
    log.write("Gerando JSON para consultar nomes de %d modelos de eqto...", num);

    JsonObject request = new JsonObject();

    JsonArray equipamentosArray = new JsonArray();
    for (int i = 0; i < num; i++) {
      JsonObject equipamentoObj = new JsonObject();
      equipamentoObj.put("modelo", modelosEquipamento.get(i));
      equipamentoObj.put("central", isCentrais.get(i));
      equipamentosArray.put(equipamentoObj);
    }
    request.put("equipamentos", equipamentosArray);
    request.put("eqtosApenasNome", 1);

    // Each cancel check ends the thread quietly: processando is reset and no callback is invoked.
    if (cancelarTarefa) {
      processando = false;
      return;
    }

    JsonObject info = null;
    try {
      info = this.comunicador.consultarMenuProg(request);
    } catch (AppException ex) {
      if (!cancelarTarefa)
        this.consultarEqtosError(ex);
      processando = false;
      return;
    }

    if (cancelarTarefa) {
      processando = false;
      return;
    }

    // A reply without an equipamentos array changes nothing, yet success is still reported.
    JsonArray equipamentos = info.getArray("equipamentos");
    if (equipamentos != null) {
      final int total = equipamentos.length();
      log.write("Recarregando informacoes de %d equipamento(s)...", total);

      synchronized (this) {
      for (int i = 0; i < total; i++) {
        JsonObject equipamento = equipamentos.getObjectAt(i);
        // Entries that are not objects or that lack idEqto are skipped. Known ids are reloaded in
        // place, so existing references to that EqtoComercialData see the new data.
        Integer idEqto = equipamento != null ? equipamento.getInteger("idEqto") : null;
        if (idEqto != null) {
          EqtoComercialData eqto = eqtosComerciais.get(idEqto);
          if (eqto != null) {
            eqto.reloadJSON(equipamento);
          } else {
            eqto = new EqtoComercialData(idEqto);
            eqtosComerciais.put(idEqto, eqto);
            eqto.loadJSON(equipamento);
          }
        }
      }
      }
    }

    log.write("Consulta finalizada ok!");
    this.consultarEqtosSuccess();
  }

  //________________________________________________________________________________________________
  private void consultarEqtosError(final AppException ex) {
    // The busy flag is reset before notifying, so the callback can start a new query. When the
    // activity or callbacks are gone, the result is only logged.
    processando = false;
    BaseActivity a = this.activity != null ? this.activity.get() : null;
    if (a != null) {
      a.desregistrarAdotavel(this);
    }
    final ConsultarEqtosCallbacks call = this.callbacks != null ? this.callbacks.get() : null;

    if (a != null && call != null) {
      a.runOnUiThread(new Runnable() {
        public void run() {
          call.onConsultarEqtosError(ex);
        }
      });
    } else {
      log.write("Erro: tentando retornar via onConsultarEqtosError mas activity ou callback is null!");
    }
  }

  private void consultarEqtosSuccess() {
    processando = false;
    BaseActivity a = this.activity != null ? this.activity.get() : null;
    if (a != null) {
      a.desregistrarAdotavel(this);
    }
    final ConsultarEqtosCallbacks call = this.callbacks != null ? this.callbacks.get() : null;

    if (a != null && call != null) {
      a.runOnUiThread(new Runnable() {
        public void run() {
          call.onConsultarEqtosSuccess();
        }
      });
    } else {
      log.write("Erro: tentando retornar via onConsultarEqtosSuccess mas activity ou callback is null!");
    }
  }

}
