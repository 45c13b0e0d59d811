/*
 * Loads user attributes by name and the stored properties of named events from the local database
 * on a background thread, then passes both results to an optional listener in onPostExecute.
 * doInBackground fills the two result fields and onPostExecute reads them. Both fields start as
 * empty collections, so a lookup that is skipped leaves an empty result rather than null.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Database.Attribute;
import so.plotline.insights.Database.Event;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class AttributeFetchTask extends AsyncTask<Void, Void, Void> {

    public interface AttributeFetchCompletionListener {
        void onAttributesFetched(List<Attribute> userAttributes, HashMap<String, HashMap<String, String>> eventAttributes);
    }

    /**
     * Starts empty so the size can be logged even when no attribute names were given.
     */
    List<Attribute> userAttributesResult = new ArrayList<>();
    HashMap<String, HashMap<String, String>> eventAttributesResult = new HashMap<>();
    List<String> attributeNames;
    /**
     * Maps event names to property names, but only the keys are read below; every property of each
     * matched event is returned whatever these sets contain.
     */
    HashMap<String, Set<String>> eventAttributes;
    AttributeFetchCompletionListener attributeFetchCompletionListener;

    public AttributeFetchTask(List<String> attributeNames, HashMap<String, Set<String>> eventAttributes,
                              AttributeFetchCompletionListener attributeFetchCompletionListener) {
        this.attributeNames = attributeNames;
        this.eventAttributes = eventAttributes;
        this.attributeFetchCompletionListener = attributeFetchCompletionListener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        UserDatabase db = Plotline.getInstance().getDb();

        // fetch attributes data from db
        if (this.attributeNames != null && this.attributeNames.size() > 0) {
            try {
                // If the query throws, the earlier empty list stays in place.
                this.userAttributesResult = db.attributeDao().getAttributesWithNames(this.attributeNames);
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }

        // events
        if (this.eventAttributes != null) {
            try {
                // One try block wraps the whole loop, so a bad properties string stops the
                // remaining events but keeps the ones already read.
                List<Event> events = db.eventDao().getEventsWithNames(new ArrayList<>(this.eventAttributes.keySet()));
                // If two stored events share a name, the later one replaces the earlier one's
                // properties in the result map.
                for (Event event : events) {
                    // initialise map
                    this.eventAttributesResult.put(event.eventName, new HashMap<>());

                    // Properties are stored as JSON object text, and getString turns non-string
                    // values into text; for example, 5 becomes "5".
                    JSONObject propertiesObject = new JSONObject(event.properties);
                    Iterator<String> it = propertiesObject.keys();
                    while (it.hasNext()){
                        String key = it.next();
                        String value = propertiesObject.getString(key);
                        this.eventAttributesResult.get(event.eventName).put(key, value);
                    }
                }
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);

        DebugHelper.log("Attributes Data Fetched: " + userAttributesResult.size());
        DebugHelper.log("Event Attributes Data Fetched: " + eventAttributesResult.size());
        // With no listener, the results are only logged.
        if(this.attributeFetchCompletionListener != null) {
            this.attributeFetchCompletionListener.onAttributesFetched(this.userAttributesResult, this.eventAttributesResult);
        }
    }
}
