package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import so.plotline.insights.JsonPatch.JsonPath;

/**
 * Sets an object member, inserts into an array before the given index ("-" appends), or replaces
 * the whole document at the root path.
 */
public class AddOperation extends AbsOperation {
    public JsonElement value;

    public AddOperation(JsonPath path, JsonElement value) {
        this.path = path;
        this.value = value;
    }

    @Override
    public String getOperationName() {
        return "add";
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
        if (parent.isJsonObject()) {
            parent.getAsJsonObject().add(key, newValue);
        } else if (parent.isJsonArray()) {
            JsonArray array = parent.getAsJsonArray();
            int index = JsonPath.getIndex(array, key, true);
            // JsonArray has no insert, so the tail is taken off and put back after the new value
            JsonArray tail = new JsonArray();
            while (array.size() > index) {
                tail.add(array.remove(index));
            }
            array.add(newValue);
            array.addAll(tail);
        } else {
            throw new IllegalArgumentException("Cannot add at " + path);
        }
    }
}
