/*
 * Catalogs journeys by id with a reverse index from trigger event to journey ids; addData
 * validates and registers entries, removeJourney drops old trigger links, and clearJourneys
 * empties both maps.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class JourneyStore {
    public Map<String, Journey> journeys = new HashMap<>();
    public Map<String, Set<String>> triggerEvents = new HashMap<>();

    /**
     * Only the trigger links are removed; the journeys entry stays, and addData's put right after
     * overwrites it.
     */
    public void removeJourney(String journeyId) {
        if (journeyId == null || !journeys.containsKey(journeyId)) return;
        Journey journey = journeys.get(journeyId);
        if (journey == null || journey.triggerEvents == null) return;
        for (String triggerEvent: journey.triggerEvents) {
            if (triggerEvents.containsKey(triggerEvent) && triggerEvents.get(triggerEvent).contains(journeyId)) {
                triggerEvents.get(triggerEvent).remove(journeyId);
            }
        }
    }

    /**
     * Clears journeys and the trigger index.
     */
    public void clearJourneys() {
        // Both maps are emptied together, and only when at least one journey is stored.
        if (journeys != null && journeys.size() > 0) {
            journeys.clear();
            triggerEvents.clear();
        }
    }

    public void addData(JSONArray journeysData) {
        for (int i = 0; i < journeysData.length(); i++) {
            try {
                JSONObject journeyData = journeysData.getJSONObject(i);
                Journey journey = new Journey(journeyData);

                // A journey is kept only with a non-null, non-empty id and non-null triggers and
                // userFilter; other entries are dropped without a log.
                if (journey.id != null && journey.triggerEvents != null && journey.userFilter != null && !journey.id.equals("")) {
                    // A repeated id replaces the earlier journey and its older trigger links.
                    removeJourney(journey.id);
                    journeys.put(journey.id, journey);

                    // An event seen for the first time gets a new set, so one event can lead to
                    // several journeys.
                    for (String triggerEvent: journey.triggerEvents) {
                        if (!triggerEvents.containsKey(triggerEvent)) {
                            triggerEvents.put(triggerEvent, new HashSet<String>());
                        }
                        triggerEvents.get(triggerEvent).add(journey.id);
                    }
                }

            } catch (JSONException e) {
                // A JSON error skips just this entry; the loop carries on with the next.
                DebugHelper.printStackTrace(e);
            }
        }

    }
}
