/*
 * Records one occurrence of each name in eventNames in the local events table, working off the
 * main thread through AsyncTask. For each name it reads the stored row. A missing row is inserted
 * with count 1 and a one-entry timestamp list. An existing row gets the current time appended and
 * its count raised by one and capped, and is written back with updateEvent. Only the name equal to
 * codeEvent receives the given properties as JSON text. With no database it does nothing, and any
 * exception is logged and stops processing of the remaining names.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

// Background Task that updates the DB with an incoming event
public class EventTask extends AsyncTask<Void,Void,Void> {
    private String codeEvent;
    private Set<String> eventNames;
    private JSONObject properties;

    public EventTask(String codeEvent, Set<String> eventNames, JSONObject properties) {
        this.codeEvent = codeEvent;
        this.eventNames = eventNames;
        this.properties = properties;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Plotline plotline = Plotline.getInstance();
        if(plotline.getDb()==null)
            return null;
        try {
            EventDao eventDao = plotline.getDb().eventDao();
            for (String eventName : eventNames) {
                Event event = eventDao.getEvent(eventName);
                if (event == null) {
                    Event newEvent = new Event();
                    newEvent.eventName = eventName;
                    newEvent.count = 1;
                    newEvent.firstUsed = System.currentTimeMillis();
                    newEvent.lastUsed = System.currentTimeMillis();
                    // Timestamps are stored as JSON text, and the first entry equals lastUsed.
                    List<Long> timestamps = new ArrayList(Collections.singletonList(newEvent.lastUsed));
                    newEvent.timestamps = EligibilityTask.GSON.toJson(timestamps);
                    if (eventName.equals(codeEvent) && properties != null)
                        newEvent.properties = properties.toString();
                    eventDao.insertAll(newEvent);
                } else {
                    long lastUpdated = System.currentTimeMillis();
                    if (event.timestamps == null)
                        event.timestamps = "[]";
                    DebugHelper.log("Event Data: " + eventName + ", " + event.count + ", " + event.timestamps + ", " + event.properties);
                    List<Long> timestamps = EligibilityTask.GSON.fromJson(event.timestamps, EligibilityTask.TIME_STAMP_TYPE);
                    timestamps.add(lastUpdated);
                    // At most one entry, the first and oldest, is dropped per call; for example,
                    // with limit 3 the stored [t1,t2,t3] becomes [t2,t3,t4] after t4 is appended.
                    if (timestamps.size() > plotline.getEventTimestampsLimit()) {
                        timestamps.remove(0);
                    }
                    // For example, a stored count of 50 becomes 51 here and is clamped back to 50.
                    int updatedCount = event.count + 1;
                    if (updatedCount > 50)  // updatedCount should never be greater than 50
                        updatedCount = 50;
                    // No changes made to event property if new input properties is null
                    String updatedProperties = event.properties;
                    if (eventName.equals(codeEvent) && properties != null)
                        updatedProperties = properties.toString();
                    eventDao.updateEvent(event.eventName, updatedCount, lastUpdated, EligibilityTask.GSON.toJson(timestamps), updatedProperties);
                }
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        return null;
    }
}
