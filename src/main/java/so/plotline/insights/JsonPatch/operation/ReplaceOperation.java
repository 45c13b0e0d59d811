package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonElement;

import so.plotline.insights.JsonPatch.JsonPath;

/**
 * Replaces the value of an existing object member or array element, or the whole document at the
 * root path.
 */
public class ReplaceOperation extends AbsOperation {
    public JsonElement value;

    public ReplaceOperation(JsonPath path, JsonElement value) {
        this.path = path;
        this.value = value;
    }

    @Override
    public String getOperationName() {
        return "replace";
    }

    @Override
    public void applyInPlace(InPlaceElementWrapper elementWrapper) {
        // A copy, so later operations never change the patch's own value
        JsonElement newValue = value.deepCopy();
        if (path.isRoot()) {
            elementWrapper.setJsonElement(newValue);
            return;
        }
        JsonElement parent = path.getParent(elementWrapper.getJsonElement());
        String key = path.getLastToken();
        if (parent.isJsonObject() && parent.getAsJsonObject().has(key)) {
            parent.getAsJsonObject().add(key, newValue);
        } else if (parent.isJsonArray()) {
            parent.getAsJsonArray().set(JsonPath.getIndex(parent.getAsJsonArray(), key, false), newValue);
        } else {
            throw new IllegalArgumentException("No element at " + path);
        }
    }
}
