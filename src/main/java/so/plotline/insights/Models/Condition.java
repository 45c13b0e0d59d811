/*
 * Models one filter condition read from JSON, and turns a JSON array of such objects into a list.
 * Campaign and its subclasses use convertConditionJSONArray to fill userFilter.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Condition {
    public String type;
    public String key;
    public String aggregate;
    public String relation;
    public String value;
    public String operator;
    public Long timerange;
    public String refevent;

    public static final String VAL_ATTRIBUTE = "ATTRIBUTE";
    public static final String VAL_EVENT = "EVENT";
    public static final String VAL_OPERATOR = "OPERATOR";
    public static final String VAL_TIMESTAMP = "TIMESTAMP";
    public static final String VAL_PROPERTY = "PROPERTY";

    /**
     * Builds a condition directly; timerange and refevent stay null on this path.
     */
    public Condition (String typeIn, String keyIn, String aggregateIn, String relationIn, String valIn, String operatorIn) {
        type = typeIn;
        key = keyIn;
        aggregate = aggregateIn;
        relation = relationIn;
        value = valIn;
        operator = operatorIn;
    }

    /**
     * Every key is optional, and a missing key leaves its field null. The catch takes any
     * Exception, so a failed timerange read stops parsing and leaves refevent null too.
     */
    public Condition(JSONObject conditionJSONObject) {
        try {
            if (conditionJSONObject.has("type")) {
                type =  conditionJSONObject.getString("type");
            }
            if (conditionJSONObject.has("key")) {
                key = conditionJSONObject.getString("key");
            }
            if (conditionJSONObject.has("aggregate")) {
                aggregate = conditionJSONObject.getString("aggregate");
            }
            if (conditionJSONObject.has("relation")) {
                relation = conditionJSONObject.getString("relation");
            }
            if (conditionJSONObject.has("value")) {
                value = conditionJSONObject.getString("value");
            }
            if (conditionJSONObject.has("operator")) {
                operator = conditionJSONObject.getString("operator");
            }
            // A JSON null reads back through getString as the text "null", so this check keeps
            // timerange null for both a JSON null and the string "null"; any other non-numeric
            // value makes getLong throw.
            if (conditionJSONObject.has("timerange") && !conditionJSONObject.getString("timerange").equals("null")) {
                timerange =  conditionJSONObject.getLong("timerange");
            }
            // refevent is kept only when present, not "null" and not empty, so a null field stands
            // for all three of those cases.
            if (conditionJSONObject.has("refevent") && !conditionJSONObject.getString("refevent").equals("null") &&!conditionJSONObject.getString("refevent").isEmpty()) {
                refevent =  conditionJSONObject.getString("refevent");
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Each element is parsed in its own try, so an entry that is not a JSON object is logged and
     * skipped while the rest are kept: [{...}, "x", {...}] yields two conditions. An empty array
     * gives an empty list, not null.
     */
    public static List<Condition> convertConditionJSONArray(JSONArray val) {
        List <Condition> cnd = new ArrayList<>();
        for (int j = 0; j < val.length(); j++) {
            try {
                cnd.add(new Condition(val.getJSONObject(j)));
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }
        return cnd;
    }

}
