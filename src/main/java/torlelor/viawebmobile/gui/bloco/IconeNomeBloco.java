/*
 * Resolves a block's icon from a text key and keeps the shown drawable in step with the Plus
 * licence. refreshIcone finds the key's resource by binary search over two parallel tables and
 * checks it against the short free list. It then settles the shared fields icone, iconeRes,
 * precisaLicencaPlus and faltaLicenca, which IconeNomeViewHolder reads on bind, and reports
 * whether anything shown may have changed.
 */
package torlelor.viawebmobile.gui.bloco;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.gui.BaseActivity;

public abstract class IconeNomeBloco extends NomeAjudaBloco{

  /**
   * Drawable the holder shows, where 0 hides the icon view; it holds either the looked-up resource
   * or iconeDefault.
   */
  protected int icone = 0;

  //API public
  //---------------------------------------------------

  protected IconeNomeBloco(BaseActivity activity, int deviceId, String nome) {
    super(activity, deviceId, nome);
  }

  //---------------------------------------------------

  protected boolean refreshIcone(String iconeStr, InstalacaoData bd){
    boolean alterou=false;

    // True when exactly one side is null or the two differ; the same key again, or null twice,
    // skips the lookup.
    if (this.iconeStr==null && iconeStr!=null || this.iconeStr!=null && (iconeStr==null || !iconeStr.equals(this.iconeStr))) {
      this.iconeStr = iconeStr;

      iconeRes = carregarIcone(iconeStr);

      precisaLicencaPlus = iconePrecisaLicenca(iconeRes);
      icone = iconeRes != 0 ? iconeRes : iconeDefault;

      // Reset so the licence check below re-runs after a new lookup: if it stayed true while the
      // licence is still missing, that check would see no change and the real icon set just above
      // would be shown.
      faltaLicenca = false;

      alterou = true;
    }

    // Local copy shadowing the field. Key "tv" is not in iconesFree, so without Plus this is true
    // and the icon falls back to iconeDefault; key "camera" is free and gives false.
    boolean faltaLicenca= precisaLicencaPlus && !bd.temLicencaPlus();

    if (this.faltaLicenca!=faltaLicenca) {
      this.faltaLicenca=faltaLicenca;

      // An unknown key leaves iconeRes at 0, so the default is used whether or not the licence is
      // missing.
      icone = faltaLicenca || iconeRes == 0 ? iconeDefault : iconeRes;

      alterou = true;
    }
    return alterou;
  }

  //---------------------------------------------------
  //Icone
  //---------------------------------------------------

  // Sorted alphabetically, parallel to iconesRes (binary search in carregarIcone)
  private static final String[] iconesStr={
        "alarme",
        "aquecedor",
        "bateria00",
        "bateria25",
        "bateria50",
        "bateria75",
        "camera",
        "carro",
        "casal1",
        "casal2",
        "casal3",
        "ch4",
        "churrasqueira",
        "co2",
        "condicionado",
        "cortina",
        "cozinha",
        "disparado",
        "escada",
        "fire",
        "firealarm",
        "fonte",
        "garagem",
        "gerador",
        "homem",
        "horario",
        "infrared",
        "internet",
        "interruptor",
        "janela",
        "jantar",
        "jardim",
        "lampada",
        "lavabo",
        "ligadesliga",
        "modem",
        "motor",
        "motor2",
        "mulher",
        "musica",
        "nivelalto",
        "nivelbaixo",
        "office",
        "panico",
        "piscina",
        "porta",
        "portao",
        "predio",
        "pressure",
        "quarto",
        "server",
        "servico",
        "smokedet",
        "solar",
        "speaker",
        "tempac",
        "tv",
        "ventilador",
        "zona"

    };

  /**
   * Must keep the same length and order as iconesStr: carregarIcone takes its bounds from this
   * array and returns the entry at the index where the name matched.
   */
  private static final int[] iconesRes={
        R.drawable.ic_bloco_alarme,
        R.drawable.ic_bloco_aquecedor,
        R.drawable.ic_bloco_bateria00,
        R.drawable.ic_bloco_bateria25,
        R.drawable.ic_bloco_bateria50,
        R.drawable.ic_bloco_bateria75,
        R.drawable.ic_bloco_camera,
        R.drawable.ic_bloco_carro,
        R.drawable.ic_bloco_casal1,
        R.drawable.ic_bloco_casal2,
        R.drawable.ic_bloco_casal3,
        R.drawable.ic_bloco_ch4,
        R.drawable.ic_bloco_churrasqueira,
        R.drawable.ic_bloco_co2,
        R.drawable.ic_bloco_condicionado,
        R.drawable.ic_bloco_cortina,
        R.drawable.ic_bloco_cozinha,
        R.drawable.ic_bloco_disparado,
        R.drawable.ic_bloco_escada,
        R.drawable.ic_bloco_fire,
        R.drawable.ic_bloco_firealarm,
        R.drawable.ic_bloco_fonte,
        R.drawable.ic_bloco_garagem,
        R.drawable.ic_bloco_gerador,
        R.drawable.ic_bloco_homem,
        R.drawable.ic_bloco_horario,
        R.drawable.ic_bloco_infrared,
        R.drawable.ic_bloco_internet,
        R.drawable.ic_bloco_interruptor,
        R.drawable.ic_bloco_janela,
        R.drawable.ic_bloco_jantar,
        R.drawable.ic_bloco_jardim,
        R.drawable.ic_bloco_lampada,
        R.drawable.ic_bloco_lavabo,
        R.drawable.ic_bloco_ligadesliga,
        R.drawable.ic_bloco_modem,
        R.drawable.ic_bloco_motor,
        R.drawable.ic_bloco_motor2,
        R.drawable.ic_bloco_mulher,
        R.drawable.ic_bloco_musica,
        R.drawable.ic_bloco_nivelalto,
        R.drawable.ic_bloco_nivelbaixo,
        R.drawable.ic_bloco_office,
        R.drawable.ic_bloco_panico,
        R.drawable.ic_bloco_piscina,
        R.drawable.ic_bloco_porta,
        R.drawable.ic_bloco_portao,
        R.drawable.ic_bloco_predio,
        R.drawable.ic_bloco_pressure,
        R.drawable.ic_bloco_quarto,
        R.drawable.ic_bloco_server,
        R.drawable.ic_bloco_servico,
        R.drawable.ic_bloco_smokedet,
        R.drawable.ic_bloco_solar,
        R.drawable.ic_bloco_speaker,
        R.drawable.ic_bloco_tempac,
        R.drawable.ic_bloco_tv,
        R.drawable.ic_bloco_ventilador,
        R.drawable.ic_bloco_zona
    };

  // Icons available without the Plus licence
  private static final int[] iconesFree={
        R.drawable.ic_bloco_camera,
        R.drawable.ic_bloco_interruptor,
        R.drawable.ic_bloco_lampada,
        R.drawable.ic_bloco_ligadesliga,
        R.drawable.ic_bloco_motor,
        R.drawable.ic_bloco_portao,
        R.drawable.ic_bloco_zona
    };

  /**
   * Fallback for unknown keys and for Plus-only icons without the licence; stays 0, meaning no
   * icon, unless a subclass sets it.
   */
  protected int iconeDefault =0;
  private String iconeStr=null;
  protected int iconeRes;
  private boolean precisaLicencaPlus=false;
  protected boolean faltaLicenca=false;

  /**
   * Works only while iconesStr stays sorted by String.compareTo, which is case-sensitive, so "TV"
   * misses. Trace for "tv": middles 29 "janela", 44 "piscina", 51 "servico" and 55 "tempac"
   * compare lower, so min rises; 57 "ventilador" compares higher, so max becomes 56; middle 56 is
   * "tv". A null or absent key returns 0.
   */
  private int carregarIcone(String iconeStr){
    if (iconeStr == null) return 0;

    int min = 0;
    int max = iconesRes.length-1;
    while (max >= min) {
      int middle = (min + max) / 2;
      String item = iconesStr[middle];
      int res = item.compareTo(iconeStr);
      if (res == 0) {
        return iconesRes[middle];
      } else if (res < 0) {
        min = middle + 1;
      } else {
        max = middle - 1;
      }
    }
    return 0;
  }

  /**
   * Resource 0 never needs the licence; otherwise a linear scan of the seven free ids decides, and
   * any other resource is Plus-only.
   */
  private boolean iconePrecisaLicenca(int iconeRes) {
    if (iconeRes==0) return false;
    for(int i=iconesFree.length-1; i>=0; --i) {
      if (iconesFree[i]==iconeRes) return false;
    }
    return true;
  }

  //---------------------------------------------------

  @Override
  public int getViewType() {
    // Matches the layout that IconeNomeViewHolder inflates.
    return R.layout.icone_nome_view3;
  }
}
