// A small stand-in JSON library over Android's org.json.
package lib.json;

import org.json.JSONException;

/**
 * Unchecked JSON error; wraps the org.json exception it stands for.
 */
public class JsonException extends RuntimeException {

    public JsonException(String message) {
        super(message);
    }

    JsonException(JSONException cause) {
        super(cause.getMessage(), cause);
    }
}
