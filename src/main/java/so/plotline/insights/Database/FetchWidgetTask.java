/*
 * Loads the cached widget list for one client element id from the Room database on a background
 * thread. It picks the first entry in array order that has something to show, is not expired and
 * passes user-filter eligibility, and hands that widget, or null, to the listener on the main
 * thread. Two static sets shared by every task instance for the life of the process suppress
 * repeat sends: an id is added only after its target-group event or control-group API call has
 * gone out.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.Widget;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;

public class FetchWidgetTask extends AsyncTask<Void, Void, Widget> {

    private final String clientElementId;
    private final WidgetDataListener widgetDataListener;

    /**
     * Widget ids already reported as control group; nothing here clears it, so an id is reported
     * again only in a new process.
     */
    private static final HashSet<String> reportedControlWidgets = new HashSet<>();
    /**
     * Widget ids that already triggered the target-group event, kept for the life of the process
     * in the same way.
     */
    private static final HashSet<String> reportedTargetWidgets = new HashSet<>();

    public FetchWidgetTask(Context context, String clientElementId, WidgetDataListener widgetDataListener) {
        this.clientElementId = clientElementId;
        this.widgetDataListener = widgetDataListener;
        // The database is initialized in the constructor, on the creating thread, so getDb() in
        // doInBackground has something to read before the background work starts.
        Plotline.getInstance().initializeDb(context);
    }

    @Override
    protected Widget doInBackground(Void... voids) {
        try {
            WidgetDataDao widgetDataDao = Plotline.getInstance().getDb().widgetDataDao();
            WidgetData widgetData = widgetDataDao.getWidgetData(clientElementId);

            // No cached row for this element id, so the listener receives null.
            if (widgetData == null) {
                return null;
            }

            // The stored column is a JSON array string; a parse failure lands in the catch below
            // and yields null.
            JSONArray widgetDataArray = new JSONArray(widgetData.widgetData);

            for (int i = 0; i < widgetDataArray.length(); i++) {
                Widget widget = new Widget(widgetDataArray.getJSONObject(i));

                // Skips target-group widgets that have neither initialized step data nor
                // initialized content, since they have nothing to render; control-group widgets
                // pass on so they can still be reported.
                if ((widget.stepData == null || !widget.stepData.isInitialized) && !widget.content.isInitialized
                        && widget.inTargetGroup) {
                    continue;
                }

                // Freshness is measured from the row's lastUpdated, with ttl in the same
                // milliseconds as currentTimeMillis. Example: lastUpdated 1,000,000, ttl 60,000,
                // now 1,070,000 gives 70,000 > 60,000, so the entry is skipped.
                if (System.currentTimeMillis() - widgetData.lastUpdated > widget.ttl) {
                    DebugHelper.log("Widget Data Expired; Not used");
                    continue;
                }

                DebugHelper.log("Loaded Widget Data Successfully, " + widget.id);

                boolean eligible = EligibilityTask.checkEligibilityForStudy(widget.userFilter);

                if (!eligible) {
                    continue;
                }

                // The event goes only for DEFAULT-type target widgets, and the id is recorded
                // after sending so later tasks in this process skip it.
                if (widget.inTargetGroup && Objects.equals(widget.widgetType, "DEFAULT") && !reportedTargetWidgets.contains(widget.id)) {
                    JSONObject props = new JSONObject();
                    props.put("widgetId", widget.id);
                    JSONObject labels = widget.labels;
                    Utils.sendPlotlineEvent("Plotline Target Group Assigned", props, labels);
                    reportedTargetWidgets.add(widget.id);
                }

                // Stories are filtered in place by their own user filters; the widget is returned
                // only if at least one survives, otherwise the next array entry is tried.
                if (widget.content.isInitialized) {
                    List<Story> eligibleStoriesData = new ArrayList<>();

                    for (Story story : widget.content.storiesData) {
                        if (EligibilityTask.checkEligibilityForStudy(story.userFilters)) {
                            eligibleStoriesData.add(story);
                        }
                    }
                    widget.content.storiesData.clear();
                    widget.content.storiesData.addAll(eligibleStoriesData);

                    if (widget.content.storiesData.size() == 0) {
                        continue;
                    } else {
                        return widget;
                    }
                } else {
                    // Without initialized content, a target-group widget reaching here must have
                    // initialized step data (see the skip above) and is returned. A control-group
                    // widget is only reported, and the loop moves on.
                    if (widget.inTargetGroup) {
                        return widget;
                    } else {
                        // send the control group saving API call only once per widget
                        if (!reportedControlWidgets.contains(widget.id)) {
                            APIHelper.saveWidgetControlGroup(widget.id);
                            reportedControlWidgets.add(widget.id);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the database, JSON or eligibility checks ends the whole search with
            // null rather than trying the remaining entries.
            DebugHelper.printStackTrace(e);
            return null;
        }
        // Reached when the array is empty or every entry was skipped.
        return null;
    }

    @Override
    protected void onPostExecute(Widget widget) {
        super.onPostExecute(widget);
        // onPostExecute runs on the main thread; with no listener the result is dropped.
        if (widgetDataListener != null) {
            widgetDataListener.onWidgetDataLoaded(widget);
        }
    }

    /**
     * Receives the chosen widget, or null when none qualifies or loading failed.
     */
    public interface WidgetDataListener {
        void onWidgetDataLoaded(Widget widget);
    }
}
