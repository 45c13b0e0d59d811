/*
 * Keeps parsed studies by id, plus an index from each event name to the ids of the studies that
 * event triggers; addData fills both maps and clearStudies empties both.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.Helpers.DebugHelper;

public class StudyStore {
    public Map<String, Study> studies;
    public Map<String, Set<String>> triggerEvents;

    public StudyStore() {
        this.studies = new HashMap<>();
        this.triggerEvents = new HashMap<>();
    }

    /**
     * Clears studies and the event index. The null check keeps a null map from throwing.
     */
    public void clearStudies() {
        if (studies == null || studies.size() <= 0) {
            return;
        } else {
            studies.clear();
            triggerEvents.clear();
        }
    }

    public void addData(JSONArray rawStudyData) {
        for (int i = 0; i < rawStudyData.length(); i++) {
            try {
                Study study = new Study(rawStudyData.getJSONObject(i));
                // Studies whose parse left the id, trigger list or filter list unset, or left an
                // empty id, are skipped so the index never points at an unusable study.
                if (study.id == null || study.triggerEvents == null || study.userFilter == null || study.id.equals(""))
                    continue;

                // A repeated id replaces the earlier study, but the index still keeps the event
                // entries added for the earlier one.
                studies.put(study.id, study);
                for (String event : study.triggerEvents) {
                    if (!triggerEvents.containsKey(event)) {
                        triggerEvents.put(event, new HashSet<>());
                    }
                    triggerEvents.get(event).add(study.id);
                }
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }
    }

}
