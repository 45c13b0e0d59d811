/*
 * Holds grid column and row counts and spacing parsed from JSON; keys are read in order, and the
 * first missing or non-integer one leaves itself and later fields at their defaults.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class GridSettings {
    public int numCols = 0;
    public int numRows = 0;
    public int hSpacing = 8;
    public int vSpacing = 8;


    public GridSettings() {}

    public GridSettings(JSONObject data) {
        try {
            this.numCols = data.getInt("numCols");
            this.numRows = data.getInt("numRows");
            this.hSpacing = data.getInt("hSpacing");
            this.vSpacing = data.getInt("vSpacing");
        } catch (JSONException e) {}
    }
}
