/*
 * Callbacks story pages use to drive the dialog's navigation, pause and resume, dismissal,
 * readiness and clicks.
 */
package so.plotline.insights.FlowViews.Stories;

public interface StoryDialogListener {
    void moveToNextSlide();
    void moveToPreviousSlide();
    void moveToNextStory();
    void moveToPreviousStory();
    void onPauseStory();
    void onResumeStory();
    void onDismissStory();
    void onSlideReady();
    void onClick();
}
