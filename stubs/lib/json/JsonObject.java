// A small stand-in JSON library over Android's org.json.
package lib.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON object backed by an org.json JSONObject; every org.json error is rethrown as JsonException.
 */
public class JsonObject {

    final JSONObject json;

    public JsonObject() {
        json = new JSONObject();
    }

    public JsonObject(String text) {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    JsonObject(JSONObject json) {
        this.json = json;
    }

    public boolean has(String name) {
        return json.has(name);
    }

    public String getString(String name) {
        try {
            return json.getString(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Returns "" when the name is missing.
     */
    public String optString(String name) {
        return json.optString(name);
    }

    public int getInt(String name) {
        try {
            return json.getInt(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public long getLong(String name) {
        try {
            return json.getLong(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * A number is returned as is; any other value is parsed as text, so "abc" throws
     * NumberFormatException rather than JsonException.
     */
    public double getDouble(String name) {
        Object value;
        try {
            value = json.get(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        return Double.parseDouble(value.toString());
    }

    public JsonObject getJsonObject(String name) {
        try {
            return new JsonObject(json.getJSONObject(name));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray getJsonArray(String name) {
        try {
            return new JsonArray(json.getJSONArray(name));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    /**
     * A null value removes the name, as in org.json.
     */
    public JsonObject put(String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
