/*
 * Deletes the file at a given path on a background thread; a null path or a missing file does
 * nothing, and the result of the delete is ignored.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.io.File;

public class DeleteFileTask extends AsyncTask<Void, Void, Void> {
    final String filePath;

    public DeleteFileTask(String filePath) {
        this.filePath = filePath;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if(this.filePath != null) {
            File file = new File(this.filePath);
            if(file.exists()) {
                file.delete();
            }
        }

        return null;
    }
}
