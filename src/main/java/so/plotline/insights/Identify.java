/*
 * Hands the user attribute JSON to an AttributeTask, which AsyncTaskHelper executes as an
 * asynchronous task.
 */
package so.plotline.insights;

import org.json.JSONObject;

import so.plotline.insights.Database.AttributeTask;
import so.plotline.insights.Tasks.AsyncTaskHelper;

public class Identify {
    public static void identify(JSONObject attributes) {
        AsyncTaskHelper.executeAsyncTask(new AttributeTask(attributes));
    }
}
