/*
 * Plays a flow step's downloaded audio file through one MediaPlayer, looping it when the step asks
 * for repeat. The constructor builds no player when the step has no audio URL, its audio is
 * flagged corrupted, or any layout in its tree is a video. In that case filePath stays null and
 * start returns at once. Completion calls stop, which resets the player so a later start can set
 * the data source again.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;

public class PlotlineAudioPlayer {
    private MediaPlayer mediaPlayer;
    private String filePath;
    public boolean isPlaying = false;

    public PlotlineAudioPlayer(Context context, FlowStep model) {
        if (model.audioUrl.isEmpty() || model.isAudioCorrupted || checkIfVideoPresent(model.layout)) return;
        this.filePath = PlotlineFlowUtils.getPlotlineAudioPath(context, model.audioUrl);
        this.mediaPlayer = new MediaPlayer();
        if (model.audioRepeat) mediaPlayer.setLooping(true);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
    }

    public void start() {
        if (filePath == null || filePath.isEmpty()) return;
        // Calling setDataSource on a player that already has one would fail, so a second start
        // while playing is ignored.
        if (isPlaying) return;
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            isPlaying = true;
        } catch (IOException e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public void stop() {
        // reset returns the player to its idle state, which start needs before it can call
        // setDataSource again.
        if (!isPlaying) return;
        mediaPlayer.stop();
        mediaPlayer.reset();
        isPlaying = false;
    }

    /**
     * Walks the layout tree depth-first and returns true at the first node whose layoutType is
     * VIDEO.
     */
    private Boolean checkIfVideoPresent(StepLayout model) {
        if (model == null) return false;
        if (model.layoutType.equals("VIDEO")) return true;
        for (StepLayout l: model.layouts) {
            if (checkIfVideoPresent(l)) return true;
        }
        return false;
    }
}
