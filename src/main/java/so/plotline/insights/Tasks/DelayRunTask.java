/*
 * Waits a given number of seconds on a background thread, then posts an optional Runnable to the
 * main thread's queue.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import so.plotline.insights.Helpers.DebugHelper;

public class DelayRunTask extends AsyncTask<Void, Void, Void> {
    Runnable runnable;
    Integer delayInSeconds;

    public DelayRunTask(Runnable r, Integer delayInSeconds) {
        this.runnable = r;
        this.delayInSeconds = delayInSeconds;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Seconds are turned into milliseconds, so 3 becomes 3000. An interruption ends the
            // wait early, and the runnable still runs.
            Thread.sleep(this.delayInSeconds * 1000);
        } catch (InterruptedException e) {
            DebugHelper.printStackTrace(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);

        if(this.runnable != null) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(this.runnable);
        }
    }
}
