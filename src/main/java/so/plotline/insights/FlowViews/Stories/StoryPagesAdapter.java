/*
 * Supplies ViewPager2 with one StoryFragment per slide of a story. Each fragment gets the shared
 * dialog listener and story settings, plus its own depth callback that records the video watch
 * percentage against the story and slide IDs through APIHelper. The page count follows the slide
 * list held by reference.
 */
package so.plotline.insights.FlowViews.Stories;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Network.APIHelper;

public class StoryPagesAdapter extends FragmentStateAdapter {
    private List<Slide> slides;
    private StoryDialogListener storyDialogListener;
    private Story story;
    private final StorySettings storySettings;

    public StoryPagesAdapter(@NonNull FragmentActivity fragmentActivity, List<Slide> slides, StorySettings storySettings, StoryDialogListener storyDialogListener, Story story) {
        super(fragmentActivity);
        this.slides = slides;
        this.storyDialogListener = storyDialogListener;
        this.storySettings = storySettings;
        this.story = story;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The callback captures position, so each fragment reports against its own slide's ID.
        StoryFragment storyFragment = StoryFragment.newInstance(slides.get(position), new VideoDepthCallback() {
            @Override
            public void onViewWatched(String percentViewed) {
                // Skips reporting when the story, the list or this slide is null, since their IDs
                // are needed for the "videoWatched" action.
                if (story != null && slides != null && slides.get(position) != null) {
                    String storyId = story.storyId;
                    String slideId = slides.get(position).slideId;
                    APIHelper.saveStoryAction(storyId, slideId, "videoWatched", percentViewed, false);
                }
            }
        });
        storyFragment.setListener(storyDialogListener);
        storyFragment.setStorySettings(storySettings);
        return storyFragment;
    }

    @Override
    public int getItemCount() {
        // Reads the list passed in, so a change to that list changes the page count.
        return slides.size();
    }

}
