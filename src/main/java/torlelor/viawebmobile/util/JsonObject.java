package torlelor.viawebmobile.util;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlelor.viawebmobile.Constants;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;

/**
 * Tem a mesma API que o JSONObject mas deve ser usado porque estende esse
 * com possibilidade de fazer criptografia AES automaticamente, quando o
 * metodo tem o sufixo '...AES'. Tambem tem metodos que devolvem
 * <code>null</code> quando o campo nao existe o tem um tipo errado. A
 * biblioteca JSONObject por outro lado da excecao. Para colocar ou
 * obter o objeto ou array dos campos, usar tambem os metodos o que
 * estendem daqui.
 */

public class JsonObject {

    JSONObject dadosJson;

    /**
     * Cria um <code>JsonObject</code> que possui um <code>JSONObject</code>
     * vazio.
     */
    public JsonObject() {
        dadosJson = new JSONObject();
    }

    /**
     * Converte um texto Json no objeto.
     * @param textoJson Texto JSON com os dados.
     */
    public JsonObject(String textoJson) throws JSONException {
        dadosJson = new JSONObject(textoJson);
    }

    /**
     * Serve para criar um <code>JsonObject</code> a partir de um <code>JSONObject</code>.
     * @param origem Objeto da biblioteca org.json.
     */
    JsonObject(JSONObject origem) {
        dadosJson = origem;
    }

    public int length() {
        return dadosJson.length();
    }

    public Iterator<String> keys() {
        return dadosJson.keys();
    }

    @Override
    public String toString() {
        return dadosJson.toString();
    }

    public JsonArray getArray(String key) {
        try {
            JSONArray jsonArray = dadosJson.getJSONArray(key);
            if (jsonArray != null) return new JsonArray(jsonArray);
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public void put(String key, JsonArray array) {
        try {
            if (array == null)
                dadosJson.remove(key);
            else
                dadosJson.put(key, array.arrayJson);
        } catch (Exception e) {
            return;
        }
    }

    public Boolean getBoolean(String key) {
        try {
            int inteiro = dadosJson.getInt(key);
            boolean booleano = (inteiro != 0);
            return booleano;
        } catch (Exception e) {
            return null;
        }
    }

    public void put(String key, Boolean booleano) {
        try {
            if (booleano == null)
                dadosJson.remove(key);
            else {
                int inteiro = (booleano ? 1 : 0);
                dadosJson.put(key, inteiro);
            }
        } catch (Exception e) {
            return;
        }
    }

    public Integer getInteger(String key) {
        try {
            return dadosJson.getInt(key);
        } catch (Exception e) {
            return null;
        }
    }

    public void put(String key, Integer integer) {
        try {
            if (integer == null)
                dadosJson.remove(key);
            else
                dadosJson.put(key, integer);
        } catch (Exception e) {
            return;
        }
    }

    public Long getLong(String key) {
        try {
            return dadosJson.getLong(key);
        } catch (Exception e) {
            return null;
        }
    }

    public void put(String key, Long longInteger) {
        try {
            if (longInteger == null)
                dadosJson.remove(key);
            else
                dadosJson.put(key, longInteger);
        } catch (Exception e) {
            return;
        }
    }

    public JsonObject getObject(String key) {
        try {
            JSONObject jsonObject = dadosJson.getJSONObject(key);
            if (jsonObject != null) return new JsonObject(jsonObject);
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public void put(String key, JsonObject object) {
        try {
            if (object == null)
                dadosJson.remove(key);
            else
                dadosJson.put(key, object.dadosJson);
        } catch (Exception e) {
            return;
        }
    }

    public String getString(String key) {
        try {
            return dadosJson.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    public void put(String key, String string) {
        try {
            if (string == null)
                dadosJson.remove(key);
            else
                dadosJson.put(key, string);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Le o campo em hexa, descriptografa com AES e devolve o texto UTF-8
     * sem os zeros de preenchimento do final. Se o campo nao existe ou nao
     * pode ser descriptografado, devolve <code>null</code>.
     */
    public String getStringAES(String key, Log traceFile) {
        String resposta = getString(key);
        if (resposta == null) return null;

        byte[] bytesCriptografados = ByteUtil.fromHexString(resposta);
        if (bytesCriptografados == null) {
            traceFile.write("Campo invalido em hexa: %s", resposta);
            return null;
        }

        try {
            CommonCrypto cipher = new CommonCrypto(Constants.getChaveJSON());
            byte[] bytesDecriptografados = cipher.AESDecrypt(bytesCriptografados);
            int count = bytesDecriptografados.length;
            while (count > 0) {
                if (bytesDecriptografados[count-1] == 0) count--;
                else break;
            }
            String strRet = new String(bytesDecriptografados, 0, count, StandardCharsets.UTF_8);
            return strRet;
        } catch (Exception e) {
            traceFile.write("Erro ao descriptografar %s: %s", resposta, AppException.toDebugString(e));
            return null;
        }
    }

    /**
     * Criptografa o texto UTF-8 com AES e coloca no campo em hexa. Se o
     * texto for <code>null</code> ou nao puder ser criptografado, remove o campo.
     */
    public void putStringAES(String key, String string, Log traceFile) {
        String str = null;
        if (string != null) {
            try {
                byte[] buffEncriptado = null;
                byte[] clareBytes = string.getBytes(StandardCharsets.UTF_8);
                try {
                    CommonCrypto cipher = new CommonCrypto(Constants.getChaveJSON());
                    buffEncriptado = cipher.AESEncrypt(clareBytes);
                    str = ByteUtil.toHexString(buffEncriptado);
                } catch (Exception e) {
                    traceFile.write("Erro ao criptografar string: %s",
                            AppException.toDebugString(e));
                }
            } catch (Exception e) {
                traceFile.write("Nao pode converter para data (bytes): %s",
                        AppException.toDebugString(e));
            }
        }
        put(key, str);
    }

    /**
     * Le um <code>hexa</code> para virar bytes. Se o campo nao existe, devolve
     * <code>null</code>; se o <code>hexa</code> for invalido no seu formato, da
     * um log e devolve <code>null</code>.
     */
    public byte[] getHexa(String key, Log traceFile) {

        String resposta = getString(key);
        if (resposta == null) return null;

        byte[] buff = ByteUtil.fromHexString(resposta);
        if (buff == null) {
            traceFile.write("Campo invalido em hexa: %s", resposta);
            return null;
        }
        return buff;
    }

    /**
     * Coloca um <code>byte[]</code> para enviar no formato hexa. Se os
     * <code>bytes</code> for <code>null</code>, remove o campo.
     */
    public void put(String key, byte[] buff) {

        if (buff == null) {
            dadosJson.remove(key);
            return;
        }
        String str = ByteUtil.toHexString(buff);
        put(key, str);
    }

    /**
     * Recebe o texto e transforma para bytes. Se o campo nao existe
     * ou nao e do tipo texto, ou o texto nao pode ser descriptografado, devolve
     * <code>null</code>.
     */
    public byte[] getHexaAES(String key, Log traceFile) {
        String resposta;
        try {
            resposta = dadosJson.getString(key);
        } catch (Exception e) {
            return null;
        }

        byte[] bytesCriptografados = ByteUtil.fromHexString(resposta);
        if (bytesCriptografados == null) {
            traceFile.write("Campo invalido em hexa: %s", resposta);
            return null;
        }

        try {
            CommonCrypto cipher = new CommonCrypto(Constants.getChaveJSON());
            byte[] bytesDecriptografados = cipher.AESDecrypt(bytesCriptografados);
            return bytesDecriptografados;
        } catch (Exception e) {
            traceFile.write("Erro ao descriptografar bytes %s: %s",
                    resposta, AppException.toDebugString(e));
            return null;
        }
    }

    /**
     * Transforma os <code>bytes</code> em string criptografada. Se
     * os <code>bytes</code> for <code>null</code> ou nao puderem ser
     * criptografados, remove o campo.
     */
    public void putHexaAES(String key, byte[] value, Log traceFile) {

        String str = null;
        if (value != null) {
            byte[] buffEncriptado = null;
            try {
                CommonCrypto cipher = new CommonCrypto(Constants.getChaveJSON());
                buffEncriptado = cipher.AESEncrypt(value);
                str = ByteUtil.toHexString(buffEncriptado);
            } catch (Exception e) {
                traceFile.write("Erro ao criptografar bytes: %s",
                        AppException.toDebugString(e));
            }
        }
        put(key, str);
    }
}
