/*
 * Submits a no-argument AsyncTask to the shared thread-pool executor, and logs instead of throwing
 * if submission fails.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;

public class AsyncTaskHelper {
    public static <Result> void executeAsyncTask(AsyncTask<Void, Void, Result> asyncTask) {
        try {
            // The thread-pool executor lets this task run in parallel with other tasks, instead of
            // waiting in the serial queue that plain execute uses.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            DebugHelper.log("Task submission failed:" + e);
        } catch (Throwable t) {
            DebugHelper.printStackTrace(t);
        }
    }
}
