/*
 * Lets callers watch chosen attribute names and be told their new values. Monitors live in a list
 * held by the Plotline instance. notifyMonitors turns an incoming JSON object into a string map
 * and passes each monitor only the entries for the names it watches.
 */
package so.plotline.insights.Database;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class AttributeMonitor {
    /**
     * Names this monitor watches; a duplicate name only rewrites the same map key.
     */
    List<String> monitoringAttributes;
    AttributeMonitorCallback attributeMonitorCallback;

    public static void addMonitor(AttributeMonitor monitor) {
        Plotline.getInstance().getAttributeMonitors().add(monitor);
    }

    public static void notifyMonitors(JSONObject attributes) {
        // Skips converting the JSON when no monitor is registered.
        if (Plotline.getInstance().getAttributeMonitors().size() == 0) {
            return;
        }
        Map<String, String> attributesData = new HashMap<>();
        for (Iterator<String> iter = attributes.keys(); iter.hasNext(); ) {
            String key = iter.next();
            // A value that getString rejects is left out instead of stopping the loop.
            try {
                String value = attributes.getString(key);
                attributesData.put(key, value);
            } catch (JSONException ignored) {

            }
        }
        List<AttributeMonitor> monitors = Plotline.getInstance().getAttributeMonitors();
        for (AttributeMonitor monitor : monitors) {
            Map<String, String> monitorSpecificAttributes = new HashMap<>();
            for (String key: monitor.monitoringAttributes) {
                if (attributesData.containsKey(key)) {
                    monitorSpecificAttributes.put(key, attributesData.get(key));
                }
            }
            // A monitor whose names match nothing is not called, so callbacks never receive an
            // empty map.
            if (monitorSpecificAttributes.keySet().size() > 0) {
                // Each callback's exception is logged and swallowed, so one failing monitor does
                // not keep the rest from being told.
                try {
                    monitor.attributeMonitorCallback.onAttributesChanged(monitorSpecificAttributes);
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            }
        }

    }

    public AttributeMonitor(List<String> monitoringAttributes, AttributeMonitorCallback attributeMonitorCallback) {
        this.attributeMonitorCallback = attributeMonitorCallback;
        this.monitoringAttributes = monitoringAttributes;
    }

    public interface AttributeMonitorCallback {
        void onAttributesChanged(Map<String, String> attributes);
    }
}
