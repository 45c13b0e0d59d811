package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonElement;

import so.plotline.insights.JsonPatch.JsonPath;

/**
 * Removes the value at "from" and adds it at "path".
 */
public class MoveOperation extends AbsOperation {
    public JsonPath from;

    public MoveOperation(JsonPath from, JsonPath path) {
        this.from = from;
        this.path = path;
    }

    @Override
    public String getOperationName() {
        return "move";
    }

    @Override
    public void applyInPlace(InPlaceElementWrapper elementWrapper) {
        JsonElement value = from.getElement(elementWrapper.getJsonElement());
        new RemoveOperation(from).applyInPlace(elementWrapper);
        new AddOperation(path, value).applyInPlace(elementWrapper);
    }
}
