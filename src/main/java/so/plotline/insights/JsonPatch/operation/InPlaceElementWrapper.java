/*
 * Mutable holder for a JSON root, so an in-place operation can replace the whole document rather
 * than only its children.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonElement;

public class InPlaceElementWrapper {
    private JsonElement jsonElement;

    public JsonElement getJsonElement() {
        return jsonElement;
    }

    public InPlaceElementWrapper(JsonElement jsonElement) {
        this.jsonElement = jsonElement;
    }

    public void setJsonElement(JsonElement jsonElement) {
        this.jsonElement = jsonElement;
    }
}
