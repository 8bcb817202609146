// Stand-in for the maker's common library (com.tallarix.common), written from its callers in this project.
package com.tallarix.common.util.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * JSON objects to maps and back, through Gson. Numbers read back as Double.
 */
public class JsonParserUtils {

    private static final JsonParserUtils DEFAULT = new JsonParserUtils();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    private final Gson gson = new Gson();

    public static JsonParserUtils getDefault() {
        return DEFAULT;
    }

    /**
     * @throws IllegalArgumentException if the text is not a JSON object
     */
    public Map<String, Object> jsonToMap(String json) {
        try {
            Map<String, Object> map = gson.fromJson(json, MAP_TYPE);
            if (map == null) {
                throw new IllegalArgumentException("Not a JSON object.");
            }
            return map;
        } catch (JsonParseException exception) {
            throw new IllegalArgumentException("Malformed JSON object: " + exception.getMessage(), exception);
        }
    }

    public String serializeJSON(Map<String, Object> map) {
        return gson.toJson(map);
    }
}
