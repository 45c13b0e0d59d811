package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import so.plotline.insights.JsonPatch.JsonPath;

/**
 * Base for patch operations. The "op" name is taken from the subclass when it is constructed and
 * then serialised as "op".
 */
public abstract class AbsOperation {
    @SerializedName("op")
    private String operationName;
    public JsonPath path;

    public AbsOperation() {
        // Calls an overridable method from the constructor. Subclass fields are not yet set here,
        // so getOperationName must return a constant.
        operationName = getOperationName();
    }

    public abstract String getOperationName();

    /**
     * applies operation on given json element
     * Does not modify passed element
     *
     * @param sourceElement
     */
    public JsonElement apply(JsonElement sourceElement) {
        JsonParser jsonParser = new JsonParser();
        // Copies by round-tripping through text, so the passed element stays unchanged.
        JsonElement jsonElement = jsonParser.parse(sourceElement.toString());
        InPlaceElementWrapper element = new InPlaceElementWrapper(jsonElement);
        applyInPlace(element);
        return element.getJsonElement();
    }

    /**
     * This applies operation on provided element reference without cloning it
     * Only to be used when source element is not used elsewhere
     * @param elementWrapper
     */
    public abstract void applyInPlace(InPlaceElementWrapper elementWrapper);


}
