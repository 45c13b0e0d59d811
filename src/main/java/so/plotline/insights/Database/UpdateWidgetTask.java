package so.plotline.insights.Database;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Widget;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * Saves widget data to the local db.
 * When appending, does not create new widgets, only updates data for existing widgets.
 */
public class UpdateWidgetTask extends AsyncTask<Void, Void, Void> {
    private final JSONArray widgetsData;
    private boolean shouldReloadWidgets = false;
    private boolean shouldAppendWidgets = false;

    @Override
    protected void onPostExecute(Void unused) {
        // Callbacks run on the main thread after the save finishes, and the list is cleared so
        // each callback fires once.
        super.onPostExecute(unused);
        if(shouldReloadWidgets) {
            for (PlotlineWidget.WidgetsReadyCallback widgetsReadyCallback : Plotline.getInstance().getWidgetsReadyCallbacks()) {
                widgetsReadyCallback.onWidgetsReady();
            }
            Plotline.getInstance().clearWidgetReadyCallBacks();
        }
    }

    public UpdateWidgetTask(JSONArray widgetsData) {
        this.widgetsData = widgetsData;
    }
    public UpdateWidgetTask(JSONArray widgetsData, boolean shouldReloadWidgets) {
        this.widgetsData = widgetsData;
        this.shouldReloadWidgets = shouldReloadWidgets;
    }
    public UpdateWidgetTask(JSONArray widgetsData, boolean shouldReloadWidgets, boolean shouldAppendWidgets) {
        this.widgetsData = widgetsData;
        this.shouldReloadWidgets = shouldReloadWidgets;
        this.shouldAppendWidgets = shouldAppendWidgets;
    }

    /**
     * Returns the first entry whose clientElementId matches, or null if none does. The search is
     * linear per call, so merging costs original rows times new rows.
     */
    public WidgetData getUpdatedWidgetData(String key, List<WidgetData> updatedWidgets) {
        for(WidgetData updatedWidgetData : updatedWidgets) {
            if(key.equals(updatedWidgetData.clientElementId)) {
                return updatedWidgetData;
            }
        }
        return null;
    }

    // Groups the widgets by client element id and saves them in the db
    @Override
    protected Void doInBackground(Void... voids) {
        List<WidgetData> widgetsData = new ArrayList<>();
        // Will keep curr widgetClientElementId as key and all the widgets for that element to be in
        // the value array
        Map<String, JSONArray> widgetObjects = new HashMap<>();
        try {
            // Heights are rebuilt from scratch on each run so that heights for elements no longer
            // present do not linger.
            Plotline.getInstance().getPreloadedHeights().clear();
        }catch (Exception e){
            DebugHelper.printStackTrace(e);
        }
        for (int i = 0; i < this.widgetsData.length(); i++) {
            try {
                Widget widget = new Widget(this.widgetsData.getJSONObject(i));

                // Only save widgets whose data is initialized or that are outside the target group
                if(widget.stepData != null && widget.stepData.isInitialized ||
                        widget.content.isInitialized || !widget.inTargetGroup) {

                    if (!widgetObjects.containsKey(widget.clientElementId)) {
                        widgetObjects.put(widget.clientElementId, new JSONArray());
                    }

                    // Add this widget height in a variable if preload height is more than 0 and
                    // if it is not already present - for first matched audience
                    if(widget.preloadHeight > 0 && !Plotline.getInstance().getPreloadedHeights().containsKey(widget.clientElementId) &&
                            EligibilityTask.checkEligibilityForStudy(widget.userFilter) ) {
                        Plotline.getInstance().getPreloadedHeights().put(widget.clientElementId, widget.preloadHeight);
                    }

                    // The raw JSON object is stored rather than the parsed Widget, so the saved
                    // array keeps every original field.
                    widgetObjects.get(widget.clientElementId).put(this.widgetsData.getJSONObject(i));
                }
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }
        try {
            // WidgetData keys: clientElementId, widgetData, lastUpdated
            // widgetData is an array of widgets to be shown on every single element
            for (String clientElementId : widgetObjects.keySet()) {
                WidgetData widgetData = new WidgetData();
                widgetData.clientElementId = clientElementId;
                widgetData.widgetData = widgetObjects.get(clientElementId).toString();
                widgetData.lastUpdated = System.currentTimeMillis();
                widgetsData.add(widgetData);
            }
            WidgetDataDao widgetDataDao = Plotline.getInstance().getDb().widgetDataDao();
            if (shouldAppendWidgets) {
                List<WidgetData> originalWidgetsData = widgetDataDao.getAllWidgetData();
                for (WidgetData originalData : originalWidgetsData) {
                    WidgetData updatedWidgetData = getUpdatedWidgetData(originalData.clientElementId, widgetsData);
                    if (updatedWidgetData != null) {
                        originalData.lastUpdated = updatedWidgetData.lastUpdated;

                        // for appending and ordering
                        JSONArray newWidgets = new JSONArray(updatedWidgetData.widgetData);
                        JSONArray originalWidgets = new JSONArray(originalData.widgetData);

                        JSONArray appendedWidgets = new JSONArray();
                        Map<String,JSONObject> widgetMap = new HashMap<>();

                        // Add all widgets from the original array.
                        for (int i = 0; i < originalWidgets.length(); i++) {
                            JSONObject widget = originalWidgets.getJSONObject(i);
                            widgetMap.put(widget.optString("widgetId"),widget);
                        }
                        // Add all widgets from the new array and override the original widgets if available.
                        for (int i = 0; i < newWidgets.length(); i++) {
                            JSONObject widget = newWidgets.getJSONObject(i);
                            // A later widget with the same widgetId replaces the earlier one, so
                            // new data wins over stored data. Widgets without a widgetId all share
                            // the empty key and collapse into one entry.
                            widgetMap.put(widget.optString("widgetId"),widget);
                        }
                        // Now order the appended array based on the original data
                        for (int i = 0; i < originalWidgets.length(); i++) {
                            JSONObject widget = originalWidgets.getJSONObject(i);
                            String curWidgetId = widget.optString("widgetId");
                            if(widgetMap.containsKey(curWidgetId)) {
                                widget = widgetMap.get(curWidgetId);
                                appendedWidgets.put(widget);
                            }
                        }

                        originalData.widgetData = appendedWidgets.toString();
                    }

                }
                // After appending, the saved rows are the existing rows merged in place, so
                // element ids that are only in the new data are dropped and never create new rows.
                widgetsData = originalWidgetsData;
            }
            List<WidgetData> finalWidgetsData = widgetsData;
            // Listeners and the in-memory copy get the data on the main thread after any merge
            // with stored rows, so in append mode they match what is saved.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Plotline.getInstance().setWidgetsData(finalWidgetsData);
                    if (Plotline.getInstance().getWidgetsDataListener() != null) {
                        Plotline.getInstance().getWidgetsDataListener().onWidgetDataReady(finalWidgetsData);
                    }
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            });
            WidgetData[] widgetDataArray = new WidgetData[widgetsData.size()];
            widgetDataArray = widgetsData.toArray(widgetDataArray);
            // Every row is deleted before inserting, so the table holds only this run's result. If
            // the insert throws, the table stays empty.
            widgetDataDao.deleteAll();
            DebugHelper.log("Inserting widgets into DB: " + widgetsData.size());
            widgetDataDao.insertAll(widgetDataArray);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        return null;
    }

    public interface WidgetsDataListener {
        void onWidgetDataReady(List<WidgetData> widgetsData);
    }
}
