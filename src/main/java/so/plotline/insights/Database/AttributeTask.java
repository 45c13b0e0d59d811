/*
 * Applies a batch of user attribute values off the main thread. Monitors are told when the task is
 * built. doInBackground then buffers the values if Plotline is not yet initialized; otherwise it
 * registers unseen names, upserts each value into the attributes table and reports an $identify
 * event. The report goes out at once when any name is in the realtime set, and otherwise is queued
 * for batch upload, either in full or limited to stored attribute names, depending on the metric
 * events type.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Models.EventObject;
import so.plotline.insights.Network.APICompletionCallbackWithFailure;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AsyncTaskHelper;
import so.plotline.insights.Tasks.EventsBatchUploader;

public class AttributeTask extends AsyncTask<Void, Void, Void> {
    /**
     * Cleaned copy of the input; default device fields can be added to it before it is saved and
     * sent.
     */
    private final JSONObject attributes;

    public AttributeTask(JSONObject attributes) {
        // Monitors are called here, on the thread that builds the task and before any background
        // work, and they get the input as passed rather than the cleaned copy.
        this.attributes = Utils.getCleanedProperties(attributes);
        // Send update to monitors
        AttributeMonitor.notifyMonitors(attributes);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Before initialization the values are handed to Plotline to hold, and nothing is
        // registered, stored or sent.
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().addPreInitAttributes(this.attributes);
            return null;
        }
        Plotline plotline = Plotline.getInstance();
        // An empty object means the default device and app fields, locale and user id are filled
        // in and used instead; for example, passing {} stores os, deviceModel and the rest.
        if (attributes != null && attributes.length() == 0) {
            try {
                this.attributes.put("os", plotline.getDefaultAttributes().getOs());
                this.attributes.put("deviceModel", plotline.getDefaultAttributes().getDeviceModel());
                this.attributes.put("deviceManufacturer", plotline.getDefaultAttributes().getDeviceManufacturer());
                this.attributes.put("appVersionCode", plotline.getDefaultAttributes().getAppVersionCode());
                this.attributes.put("appVersion", plotline.getDefaultAttributes().getAppVersion());
                this.attributes.put("androidVersion", plotline.getDefaultAttributes().getAndroidVersion());
                this.attributes.put("sdkVersion", plotline.getDefaultAttributes().getSdkVersion());
                this.attributes.put("locale", plotline.getsLocale());
                this.attributes.put("userId", plotline.getIdentityManager().getUserId());
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }

        // Collects names not in Plotline's known attribute set: known {a} with input {a, b} gives
        // [b]. The list is registered only when registration is enabled.
        JSONArray newAttributes = new JSONArray();
        for (Iterator<String> iter = attributes.keys(); iter.hasNext(); ) {
            String key = iter.next();
            if (!plotline.getAttributes().contains(key)) {
                newAttributes.put(key);
            }
        }

        if (plotline.shouldRegisterAttributesEvents() && newAttributes.length() > 0) {
            APIHelper.registerAttributes(newAttributes);
        }

        // Without a database the method stops here, after registration but before anything is
        // stored or sent.
        if (plotline.getDb() == null)
            return null;
        try {
            AttributeDao attributeDao = plotline.getDb().attributeDao();

            for (Iterator<String> iter = attributes.keys(); iter.hasNext(); ) {
                String key = iter.next();
                // The lookup comes first because insertAll aborts on an existing name, so a
                // missing row is inserted and a present one updated.
                Attribute existingAttribute = attributeDao.getAttribute(key);
                try {
                    if (existingAttribute == null) {
                        Attribute newAttribute = new Attribute();
                        newAttribute.attributeName = key;
                        newAttribute.attributeValue = attributes.getString(key);
                        attributeDao.insertAll(newAttribute);
                    } else {
                        attributeDao.updateAttribute(key, attributes.getString(key));
                    }
                } catch (JSONException e) {
                    // A value that cannot be read as a string is logged and skipped, and the loop
                    // goes on to the next key.
                    DebugHelper.printStackTrace(e);
                }
            }

            // get value of metric events
            String metricEventsType = Plotline.getInstance().getMetricEventsType();
            Set<String> realTimeAttributes = Plotline.getInstance().getRealtimeAttributes();

            // check if there is a real time attribute
            boolean trackImmediately = false;
            // One input name found in the realtime set is enough to send the whole object
            // immediately.
            if (realTimeAttributes != null && !realTimeAttributes.isEmpty()) {
                for (Iterator<String> iter = attributes.keys(); iter.hasNext(); ) {
                    String attributeName = iter.next();
                    if (realTimeAttributes.contains(attributeName)) {
                        trackImmediately = true;
                        break;
                    }
                }
            }
            if (trackImmediately) {
                // The immediate path sends the full attribute object as a single $identify event
                // instead of queuing it.
                JSONObject eventObject = new JSONObject().put("eventName", "$identify").put("properties", this.attributes);
                JSONArray attributeEvents = new JSONArray().put(eventObject);
                APIHelper.trackEvent(attributeEvents, new APICompletionCallbackWithFailure() {
                    @Override
                    public void onCompletion(JSONObject responseJSON) {
                        try {
                            JSONObject dataJson = responseJSON.getJSONObject("data");
                            JSONArray updatedWidgets = dataJson.optJSONArray("updatedWidgets");
                            // If the response lists updated widgets, they are applied in a
                            // separate task; a response without a data object is caught and
                            // logged.
                            if (updatedWidgets != null && updatedWidgets.length() > 0) {
                                AsyncTaskHelper.executeAsyncTask(new UpdateWidgetTask(updatedWidgets, true, true));
                            }
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            } else if (metricEventsType.equals("ALL")) {
                // With type ALL the whole object is queued for batch upload as an $identify event.
                DebugHelper.log("Uploading Attributes" + this.attributes);
                EventObject eventObject = new EventObject("$identify", this.attributes);
                EventsBatchUploader.insertEvent(eventObject);
            } else if (metricEventsType.equals("SELECTED") && !Plotline.getInstance().getStoredAttributes().isEmpty()) {
                // With type SELECTED only keys in the stored attribute set are sent, and if none
                // match, no event is queued.
                JSONObject storedAttributes = new JSONObject();
                for (Iterator<String> iter = this.attributes.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    if (Plotline.getInstance().getStoredAttributes().contains(key)) {
                        storedAttributes.put(key, this.attributes.getString(key));
                    }
                }
                if (storedAttributes.length() > 0) {
                    EventObject eventObject = new EventObject("$identify", storedAttributes);
                    EventsBatchUploader.insertEvent(eventObject);
                }
            }

        } catch (Exception e) {
            // Any other failure, including database errors, is logged and the task ends without
            // rethrowing.
            DebugHelper.printStackTrace(e);
        }
        return null;
    }
}
