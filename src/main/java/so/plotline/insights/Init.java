/*
 * Packs the context, API key and user id into an InitTask and runs it through AsyncTaskHelper's
 * asynchronous executor.
 */
package so.plotline.insights;

import android.content.Context;

import so.plotline.insights.Tasks.AsyncTaskHelper;
import so.plotline.insights.Tasks.InitTask;

public class Init {
    public static void init(Context context, String apiKey, String userId) {
        AsyncTaskHelper.executeAsyncTask(new InitTask(context, apiKey, userId));
    }
}
