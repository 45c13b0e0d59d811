package so.plotline.insights.JsonPatch.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import so.plotline.insights.JsonPatch.JsonPath;

/**
 * Writes a JsonPath as its pointer string.
 */
public class JsonPathSerializer implements JsonSerializer<JsonPath> {
    @Override
    public JsonElement serialize(JsonPath src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
