package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread; a null path or missing file does
 * nothing.
 */
public class DeleteFileTask extends AsyncTask<Void, Void, Void> {
    final String audioFile;

    public DeleteFileTask(String audioFile) {
        this.audioFile = audioFile;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if(this.audioFile != null) {
            File fAudio = new File(this.audioFile);
            if(fAudio.exists()) {
                fAudio.delete();
            }
        }

        return null;
    }
}
