/*
 * Debug logging and debug-event reporting for the SDK, each gated by a Plotline setting. log and
 * both printStackTrace overloads write to logcat under the tag "Plotline" with a millisecond
 * timestamp prefix, only while debug is enabled. sendDebugEvent builds its event on a lazily
 * started background HandlerThread and either sends it at once or queues it for batch upload,
 * depending on the configured metric events.
 */
package so.plotline.insights.Helpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Models.EventObject;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventsBatchUploader;

public class DebugHelper {
    private static HandlerThread debugThread;
    private static Handler debugHandler;

    /**
     * Starts the thread and its Handler on first use, and again if the earlier thread has stopped,
     * so posts do not go to a looper that has exited.
     */
    private static void ensureDebugThread() {
        if (debugThread == null || !debugThread.isAlive()) {
            debugThread = new HandlerThread("DebugEventThread");
            debugThread.start();
            debugHandler = new Handler(debugThread.getLooper());
        }
    }

    public static void log(String message) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            Log.d("Plotline", System.currentTimeMillis() + ", " + message);
        }
    }

    public static void printStackTrace(Exception ex) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String stackTraceStr = sw.toString();
            Log.d("Plotline", System.currentTimeMillis() + ", " + stackTraceStr);
        }
    }

    public static void printStackTrace(Throwable ex) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String stackTraceStr = sw.toString();
            Log.d("Plotline", System.currentTimeMillis() + ", " + stackTraceStr);
        }
    }

    public static void sendDebugEvent(DebugCode debugCode, Map<String, String> metadata) {
        try {
            if (Plotline.getInstance().getShouldEnableDebugEvents()) {
                ensureDebugThread();

                // The metadata map is read later on the debug thread, so callers should not change
                // it after this call.
                debugHandler.post(() -> {
                    try {
                        String eventName = "Plotline Debug Event";
                        JSONArray tempArr = new JSONArray();
                        JSONObject presetEventDetails = new JSONObject().put("eventName", eventName);
                        JSONObject _eventPropertiesJSON = new JSONObject();
                        // Metadata is added after the category, so a metadata key named "category"
                        // replaces it.
                        _eventPropertiesJSON.put("category", debugCode.name());
                        if (metadata != null && !metadata.isEmpty()) {
                            for (String key : metadata.keySet()) {
                                _eventPropertiesJSON.put(key, metadata.get(key));
                            }
                        }
                        presetEventDetails.put("properties", _eventPropertiesJSON);

                        // Event names listed in getMetricEvents are sent immediately as a
                        // one-element array; otherwise the event is queued only when the metric
                        // events type is "ALL", and dropped in any other case.
                        if (Plotline.getInstance().getMetricEvents().contains(eventName)) {
                            tempArr.put(presetEventDetails);
                            APIHelper.trackEvent(tempArr, null);
                        } else if (Plotline.getInstance().getMetricEventsType().equals("ALL")) {
                            EventsBatchUploader.insertEvent(new EventObject(presetEventDetails));
                        }
                    } catch (Exception ex) {
                        printStackTrace(ex);
                    }
                });
            }
        } catch (Exception ex) {
            printStackTrace(ex);
        }
    }
}
