package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import so.plotline.insights.JsonPatch.JsonPath;

/**
 * Removes an existing object member or array element; at the root path the document becomes null.
 */
public class RemoveOperation extends AbsOperation {

    public RemoveOperation(JsonPath path) {
        this.path = path;
    }

    @Override
    public String getOperationName() {
        return "remove";
    }

    @Override
    public void applyInPlace(InPlaceElementWrapper elementWrapper) {
        if (path.isRoot()) {
            elementWrapper.setJsonElement(JsonNull.INSTANCE);
            return;
        }
        JsonElement parent = path.getParent(elementWrapper.getJsonElement());
        String key = path.getLastToken();
        if (parent.isJsonObject() && parent.getAsJsonObject().has(key)) {
            parent.getAsJsonObject().remove(key);
        } else if (parent.isJsonArray()) {
            parent.getAsJsonArray().remove(JsonPath.getIndex(parent.getAsJsonArray(), key, false));
        } else {
            throw new IllegalArgumentException("No element at " + path);
        }
    }
}
