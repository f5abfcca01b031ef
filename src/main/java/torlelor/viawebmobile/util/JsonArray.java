/*
 * Wraps an org.json JSONArray so that reading a missing or wrongly typed element returns null
 * instead of throwing, and indexed writes quietly ignore failures. The array field is
 * package-visible, and this class reads dadosJson from JsonObject the same way, so the two
 * wrappers nest each other's inner objects directly.
 */
package torlelor.viawebmobile.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Envolve um JSONArray, devolvendo <code>null</code> em vez de dar excecao
 * quando o elemento nao existe ou tem um tipo errado.
 */

public class JsonArray {

    /**
     * Package-private so JsonObject.put can store the inner array.
     */
    JSONArray arrayJson;

    public JsonArray() {
        arrayJson = new JSONArray();
    }

    public JsonArray(JSONArray origem) {
        arrayJson = origem;
    }

    public int length() {
        return arrayJson.length();
    }

    @Override
    public String toString() {
        return arrayJson.toString();
    }

    public void put(Integer integer) {
        arrayJson.put(integer);
    }

    /**
     * Any exception, such as an index outside 0..length-1, becomes null.
     */
    public String getStringAt(int index) {
        try {
            return arrayJson.getString(index);
        } catch (Exception e) {
            return null;
        }
    }

    public void put(String valor) {
        arrayJson.put(valor);
    }

    /**
     * A null string stores JSON null at that index; a negative index makes put throw, and the call
     * then does nothing.
     */
    public void putStringAt(int index, String string) {
        try {
            if (string == null) {
                arrayJson.put(index, null);
            } else {
                arrayJson.put(index, string);
            }

        } catch (Exception e) {
            return;
        }
    }

    /**
     * A non-object element or an index out of range gives null.
     */
    public JsonObject getObjectAt(int index) {
        try {
            JSONObject jsonObject = arrayJson.getJSONObject(index);
            if (jsonObject != null) return new JsonObject(jsonObject);
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public void put(JsonObject valor) {
        arrayJson.put(valor.dadosJson);
    }

    public void putObjectAt(int index, JsonObject jsonObject) {
        try {
            if (jsonObject == null) {
                arrayJson.put(index, null);
            } else {
                arrayJson.put(index, jsonObject.dadosJson);
            }

        } catch (Exception e) {
            return;
        }
    }
}
