/*
 * Describes how to pick a UI element by query, text, a match type and a count of parent steps,
 * read from and written back to JSON.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class ClientElementSelector {
    public String query;
    public String text;
    public String type;
    public int nthParent = 0;

    public ClientElementSelector() {}

    public static final String TYPE_MATCHES = "EQUALS";
    public static final String TYPE_CONTAINS = "CONTAINS";
    public static final String TYPE_REGEX = "REGEX";

    /**
     * Usable only when text and type are both non-null and non-empty; query is not checked, so a
     * selector holding only a query fails.
     */
    public static boolean isValid(ClientElementSelector obj) {
        return obj != null && obj.text != null && obj.type != null && !obj.text.isEmpty() && !obj.type.isEmpty();
    }

    /**
     * Absent keys leave query, text and type null; if a getString call throws, fields set before
     * it are kept.
     */
    public ClientElementSelector(JSONObject selectorJSON) {
        try {
            if (selectorJSON.has("query")) {
                query = selectorJSON.getString("query");
            }
            if (selectorJSON.has("text")) {
                text = selectorJSON.getString("text");
            }
            if (selectorJSON.has("type")) {
                type = selectorJSON.getString("type");
            }
            nthParent = selectorJSON.optInt("nthParent", 0);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * org.json's put removes the key when the value is null, so unset query, text or type are
     * omitted from the output; nthParent is always written.
     */
    public JSONObject toJSON() {
        JSONObject toReturn = new JSONObject();
        try {
            toReturn.put("query", query);
            toReturn.put("text", text);
            toReturn.put("type", type);
            toReturn.put("nthParent", nthParent);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
        return toReturn;
    }
}
