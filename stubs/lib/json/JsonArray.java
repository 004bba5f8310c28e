// A small stand-in JSON library over Android's org.json.
package lib.json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSON array backed by an org.json JSONArray; every org.json error is rethrown as JsonException.
 */
public class JsonArray {

    private final JSONArray json;

    public JsonArray() {
        json = new JSONArray();
    }

    public JsonArray(String text) {
        try {
            json = new JSONArray(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public JsonObject getJsonObject(int index) {
        try {
            return new JsonObject(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String getString(int index) {
        try {
            return json.getString(index);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public int getInt(int index) {
        try {
            return json.getInt(index);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray put(JsonObject value) {
        json.put(value.json);
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
