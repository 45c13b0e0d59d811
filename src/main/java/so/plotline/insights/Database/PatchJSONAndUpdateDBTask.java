/*
 * Builds new init data from a network response on a background thread and replaces the contents of
 * init_data with it. If the response's data object has patchString, that patch is applied to the
 * previously cached init JSON passed in; otherwise the data object is used whole. The result goes
 * to the completion callback on the main thread. The static getInitData reads the cached row and
 * returns null on any error.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.JsonPatch.JsonPatch;
import so.plotline.insights.Network.APICompletionCallback;
import so.plotline.insights.Plotline;

public class PatchJSONAndUpdateDBTask extends AsyncTask<Void, Void, Void> {

    private final String cachedInitData;
    private final JSONObject jsonResponse;

    /**
     * Starts as an empty object, so the callback receives whatever was assigned before an error,
     * or {} if nothing was.
     */
    JSONObject responseDataObject = new JSONObject();
    private final APICompletionCallback callback;

    public PatchJSONAndUpdateDBTask(String initData, JSONObject jsonResponse,APICompletionCallback callback) {
        this.cachedInitData = initData;
        this.jsonResponse = jsonResponse;
        this.callback = callback;
    }

    public static InitData getInitData() {
        try {
            return Plotline.getInstance().getDb().initDataDao().getInitData();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
            DebugHelper.log("Error in getInitData: " + e.getMessage());
        }
        return null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Get the updated Data from the JSON Response
             JSONObject newInitData = jsonResponse.getJSONObject("data");

             // if the patch string param is present use that to patch the old init data else use the new init data
            if(newInitData.has("patchString")){
                // Gson parses the cached JSON for the patch, and the patched tree is converted
                // back to org.json for storage and the callback.
                JsonElement oldInitJsonElement = new JsonParser().parse(cachedInitData);

                String patchString = newInitData.getString("patchString");
                JsonPatch jsonPatch = JsonPatch.getPatchFromString(patchString);

                JsonElement updatedJson = jsonPatch.apply(oldInitJsonElement);
                responseDataObject = new JSONObject(updatedJson.toString());

                DebugHelper.log("Patching Init Data with Patch String");
            }else{
                responseDataObject = newInitData;
                DebugHelper.log("Using Init Data Completely");
            }

            // Get the InitData DAO
            InitDataDao db = Plotline.getInstance().getDb().initDataDao();

            // Delete all the existing data in database
            db.deleteAll();

            InitData initDataObject = new InitData();
            initDataObject.initData=responseDataObject.toString();
            // initCacheTTL defaults to 0 when absent, and lastInitTime is the local time of
            // storing, so freshness counts from when this device saved the data.
            initDataObject.ttl=responseDataObject.optLong("initCacheTTL",0);
            initDataObject.lastInitTime=System.currentTimeMillis();

            db.insertAll(initDataObject);
        } catch (Exception e) {
            // Errors are only logged; onPostExecute still runs and reports responseDataObject.
            DebugHelper.printStackTrace(e);
            DebugHelper.log("Error in doInBackground: " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // callback must be non-null; it runs on the main thread even after a failure.
        callback.onCompletion(responseDataObject);
        super.onPostExecute(unused);
    }
}
