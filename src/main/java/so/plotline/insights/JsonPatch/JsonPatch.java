/*
 * Parses a JSON Patch array into an ordered list of operations, applies them to a copy of a
 * document, and serializes the list back to JSON. Parsing reads each element's "op" and "path" and
 * builds a replace, move, add or remove operation. apply re-parses the input's text into a
 * separate tree and wraps it so an operation may swap the root. It then runs the operations in
 * list order, each one seeing the result of the one before.
 */
package so.plotline.insights.JsonPatch;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.LinkedList;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.JsonPatch.gson.JsonPathSerializer;
import so.plotline.insights.JsonPatch.operation.AbsOperation;
import so.plotline.insights.JsonPatch.operation.AddOperation;
import so.plotline.insights.JsonPatch.operation.InPlaceElementWrapper;
import so.plotline.insights.JsonPatch.operation.MoveOperation;
import so.plotline.insights.JsonPatch.operation.RemoveOperation;
import so.plotline.insights.JsonPatch.operation.ReplaceOperation;

public class JsonPatch extends LinkedList<AbsOperation> {

    /**
     * Malformed input is caught and logged, and the method returns null rather than a partial
     * patch. This covers a top-level value that is not an array and a missing or non-string "op",
     * "path" or "from". An unknown "op" falls through the switch and is skipped, so
     * [{"op":"test","path":"/a"}] yields an empty patch.
     */
    public static JsonPatch getPatchFromString(String jsonPatchString) {
        try {
            JsonPatch jsonPatch = new JsonPatch();
            JsonElement patchJson = new JsonParser().parse(jsonPatchString);
            for (JsonElement operationRow : patchJson.getAsJsonArray()) {
                String operation = operationRow.getAsJsonObject().getAsJsonPrimitive("op").getAsString();
                JsonPath path = new JsonPath(operationRow.getAsJsonObject().getAsJsonPrimitive("path").getAsString());
                switch (operation) {
                    case "replace":
                        // Gson's get returns null when "value" is absent, and that null is passed
                        // to the operation unchanged.
                        JsonElement value = operationRow.getAsJsonObject().get("value");
                        jsonPatch.add(new ReplaceOperation(path, value));
                        break;
                    case "move":
                        // For move, "path" is the destination and "from" the source, matching the
                        // constructor order (from, path).
                        JsonPath from = new JsonPath(operationRow.getAsJsonObject().getAsJsonPrimitive("from").getAsString());
                        jsonPatch.add(new MoveOperation(from, path));
                        break;
                    case "add":
                        JsonElement newValue = operationRow.getAsJsonObject().get("value");
                        jsonPatch.add(new AddOperation(path, newValue));
                        break;
                    case "remove":
                        jsonPatch.add(new RemoveOperation(path));
                        break;
                }

            }
            return jsonPatch;
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        return null;
    }

    /**
     * Returns a new json with patch applied
     */
    public JsonElement apply(JsonElement original) {
        JsonParser jsonParser = new JsonParser();
        // Round-tripping through text builds a separate tree, so in-place operations never touch
        // the caller's element.
        JsonElement jsonElement = jsonParser.parse(original.toString());
        // The result is read back from the wrapper, not from jsonElement, because an operation may
        // replace the root itself.
        InPlaceElementWrapper element = new InPlaceElementWrapper(jsonElement);
        for (AbsOperation operation :
                this) {
            // An exception from one operation propagates out of apply, and the operations after it
            // do not run.
            operation.applyInPlace(element);
        }
        return element.getJsonElement();
    }


    public String toString() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // JsonPath fields go through JsonPathSerializer, and each operation's name is written
        // under "op" through AbsOperation's @SerializedName field.
        gsonBuilder.registerTypeAdapter(JsonPath.class, new JsonPathSerializer());
        return gsonBuilder.create().toJson(this);
    }
}
