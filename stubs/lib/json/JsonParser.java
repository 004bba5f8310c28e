// A small stand-in JSON library over Android's org.json.
package lib.json;

/**
 * Parses a JSON text whose top level is an object.
 */
public class JsonParser {

    public static JsonObject parse(String text) {
        return new JsonObject(text);
    }
}
