/*
 * Holds what is known about one peripheral: its address, error code, model, hardware and software
 * versions, serial number, and the programmed functions keyed by function number. An object is
 * built either from raw values through the package constructor or from JSON through loadJSON. The
 * package constructor decodes the BCD version and hex-encodes the serial. gerarJSON writes the
 * fields back out as JSON.
 */
package torlelor.viawebmobile.viaweb;

import android.util.SparseArray;

import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.util.JsonObject;

public class PerifericoData {
    public static final byte ERR_OK = 0;
    public static final byte ERR_NAO_SUPORTADO = 1;
    public static final byte ERR_NAO_EXISTE = 2;
    public static final byte ERR_ADICIONADO = 3;

    public byte endereco;
    public byte erro;
    public int modelo;
    public int versaoHW;
    public int versaoSW;
    public int versao;
    public String numSerie;
    public SparseArray<FuncaoProg> funcoes;

    public PerifericoData() {
        endereco = 0;
        erro = ERR_OK;
        modelo = 0;
        versaoHW = 0;
        versaoSW = 0;
        versao = 0;
        numSerie = null;
        funcoes = null;
    }

    /**
     * numSerie must hold at least 8 bytes. If all 8 are equal, the constructor returns before
     * setting numSerie, so it stays null.
     */
    PerifericoData(byte endereco, byte erro, int modelo, int versaoHW, int versaoSW, byte[] numSerie) {
        this.endereco = endereco;
        this.erro = erro;
        this.modelo = modelo;
        this.versaoHW = versaoHW;
        this.versaoSW = versaoSW;
        // versaoSW em BCD: cada nibble e um digito decimal
        this.versao = ((versaoSW >> 12) & 0x0F) * 1000 + ((versaoSW >> 8) & 0x0F) * 100 + ((versaoSW >> 4) & 0x0F) * 10 + (versaoSW & 0x0F);
        // numero de serie com todos os bytes iguais e considerado invalido
        int i = 1;
        for (; i < 8; i++)
            if (numSerie[i] != numSerie[0])
                break;
        if (i >= 8)
            return;
        // ignora ate 4 bytes 0xFF no final
        int zeros = 0;
        for (i = 0; i < 4; i++)
            if (numSerie[7 - i] == (byte)0xFF)
                zeros++;
            else
                break;
        this.numSerie = ByteUtil.toHexString(numSerie, 0, 8 - zeros);
        this.funcoes = null;
    }

    /**
     * A missing key leaves that field unchanged. numSerie is the exception: it is always replaced
     * by what getString returns.
     */
    public void loadJSON(JsonObject json) {
        Integer i = json.getInteger("endereco");
        if (i != null)
            endereco = ByteUtil.getLSB(i);

        i = json.getInteger("erro");
        if (i != null)
            erro = ByteUtil.getLSB(i);

        i = json.getInteger("modelo");
        if (i != null)
            modelo = i;

        i = json.getInteger("versaoHW");
        if (i != null)
            versaoHW = i;

        i = json.getInteger("versaoSW");
        if (i != null)
            versaoSW = i;
        // versao is recomputed from versaoSW whether or not the key was present; for example,
        // versaoSW 0x0123 gives 0*1000 + 1*100 + 2*10 + 3 = 123.
        versao = ((versaoSW >> 12) & 0x0F) * 1000 + ((versaoSW >> 8) & 0x0F) * 100 + ((versaoSW >> 4) & 0x0F) * 10 + (versaoSW & 0x0F);

        numSerie = json.getString("numSerie");
    }

    /**
     * Fields equal to zero, or erro equal to ERR_OK, are left out, so loading the result into a
     * new PerifericoData gives the same defaults back. Address and error are written unsigned, so
     * byte -1 becomes 255.
     */
    public JsonObject gerarJSON() {
        JsonObject json = new JsonObject();
        if (endereco != 0)
            json.put("endereco", Integer.valueOf(endereco & 0xFF));
        if (erro != ERR_OK)
            json.put("erro", Integer.valueOf(erro & 0xFF));
        if (modelo != 0)
            json.put("modelo", Integer.valueOf(modelo));
        if (versaoHW != 0)
            json.put("versaoHW", Integer.valueOf(versaoHW));
        if (versaoSW != 0)
            json.put("versaoSW", Integer.valueOf(versaoSW));
        json.put("numSerie", numSerie);

        return json;
    }

}
