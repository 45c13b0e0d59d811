/*
 * Binds a list of stories to circular or rectangular thumbnails and opens a StoryDialog when one
 * is tapped. The constructor starts fetchAndSortStories, which loads each story's last-seen slide
 * index in a background task, reorders the shared story list as favourites, then unseen, then
 * seen, and rebinds the whole list. That index map decides both the ordering and each item's seen
 * or unseen border. The static launch methods open a story by id without a list view, by searching
 * the stored widget data or by waiting for it to arrive first.
 */
package so.plotline.insights.FlowViews.Stories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Database.StoryViewFetchTask;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.PlotlineContentView;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Models.WidgetContent;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.AsyncTaskHelper;
import so.plotline.insights.Tasks.StorySearchTask;
import so.plotline.insights.Track;

public class StoriesAdapter extends RecyclerView.Adapter<StoriesAdapter.StoryViewHolder> {

    /**
     * This is the widget content's own list, assigned by reference; fetchAndSortStories reorders
     * it in place, and the same list is handed to each StoryDialog.
     */
    private List<Story> stories;
    /**
     * Maps story id to the index of the last slide seen. It is empty until the first fetch calls
     * back, so until then every story with at least one slide counts as unseen.
     */
    private Map<String, Integer> storyViewData = new HashMap<>();
    private StorySettings storySettings;
    /**
     * Held weakly so the adapter does not keep a closed dialog alive; it is used only to dismiss a
     * still-showing dialog before another opens.
     */
    private WeakReference<StoryDialog> currentDialogReference;

    /**
     * Sorting only starts here, so items bound before the background fetch calls back appear in
     * the list's original order.
     */
    public StoriesAdapter(WidgetContent widgetContent) {
        this.stories = widgetContent.storiesData;
        this.storySettings = widgetContent.storySettings;
        fetchAndSortStories();
    }

    @NonNull
    @Override
    public StoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        StoryViewHolder viewHolder;
        // viewType is ignored: every holder uses the layout chosen by thumbnailType, and the
        // rectangular one also sizes its background image, title width and card corner radius from
        // the settings.
        if(storySettings.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.plotline_story_thumbnail_item_rect, parent, false);
            viewHolder = new StoryViewHolder(view, storySettings);
            viewHolder.backgroundView.getLayoutParams().height = (int) PlotlineFlowUtils.pxFromDp(storySettings.backgroundImageHeight);
            viewHolder.backgroundView.getLayoutParams().width = (int) PlotlineFlowUtils.pxFromDp(storySettings.backgroundImageWidth);
            viewHolder.titleView.getLayoutParams().width = (int) PlotlineFlowUtils.pxFromDp(storySettings.backgroundImageWidth);
            viewHolder.cardView.setRadius((int) PlotlineFlowUtils.pxFromDp(storySettings.backgroundImageBorderRadius));
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.plotline_story_thumbnail_item, parent, false);
            viewHolder = new StoryViewHolder(view, storySettings);
            // In the circular layout the title width follows the border ring size plus 4 dp; for
            // example, a 70 dp border gives a 74 dp title.
            viewHolder.titleView.getLayoutParams().width  = (int) PlotlineFlowUtils.pxFromDp(storySettings.borderSize + 4);
        }
        // Half the spacing goes on each side, so neighbouring items end up a full spacing apart;
        // 30 px gives 15 px a side, while an odd pixel count loses one pixel to integer division.
        int interStorySpacingPixels = (int) PlotlineFlowUtils.pxFromDp(storySettings.interStorySpacing);
        viewHolder.itemView.setPadding(interStorySpacingPixels / 2, 0,
                interStorySpacingPixels / 2, 0);
        // Both layouts size the thumbnail and the border ring as squares, from thumbnailSize and
        // borderSize.
        viewHolder.thumbnailView.getLayoutParams().width = (int) PlotlineFlowUtils.pxFromDp(storySettings.thumbnailSize);
        viewHolder.thumbnailView.getLayoutParams().height = (int) PlotlineFlowUtils.pxFromDp(storySettings.thumbnailSize);
        viewHolder.borderView.getLayoutParams().width = (int) PlotlineFlowUtils.pxFromDp(storySettings.borderSize);
        viewHolder.borderView.getLayoutParams().height = (int) PlotlineFlowUtils.pxFromDp(storySettings.borderSize);
        return viewHolder;
    }

    // Method to create a default Drawable
    private GradientDrawable getDefaultBorderDrawable() {
        // The fallback ring is a 4 dp light grey outline, built anew on each call so no two views
        // share one drawable.
        GradientDrawable defaultDrawable = new GradientDrawable();
        defaultDrawable.setShape(GradientDrawable.OVAL);
        defaultDrawable.setStroke((int) PlotlineFlowUtils.pxFromDp(4), Color.LTGRAY);
        return defaultDrawable;
    }

    /**
     * A border image is used only when its URL passes isBorderUrlValid and
     * unseenBorderThroughImageUrl is true, and that flag gates seen and unseen stories alike.
     * Otherwise a colour ring is drawn, or the grey fallback when the colour is null or blank.
     */
    private void setStoryBorder(StoryViewHolder holder, boolean isStoryUnseen) {
        String borderUrl = isStoryUnseen ? storySettings.unseenBorderUrl : storySettings.seenBorderUrl;
        String borderColor = isStoryUnseen ? storySettings.unseenBorderColor : storySettings.seenBorderColor;

        if (!StorySettings.isBorderUrlValid(borderUrl) || !storySettings.unseenBorderThroughImageUrl) {
            // A border image loaded or loading for an earlier story on this recycled holder is
            // cleared, so it does not cover the colour border.
            Glide.with(holder.borderView.getContext()).clear(holder.borderView);
            if (borderColor == null || borderColor.trim().isEmpty()) {
                holder.borderView.setBackground(getDefaultBorderDrawable());
            } else {
                setBorderColor(holder, borderColor);
            }
            return;
        }

        // A colour border set for an earlier story on this recycled holder is removed from behind
        // the image.
        holder.borderView.setBackground(null);
        // If the image fails to load, Glide shows the grey fallback ring in its place.
        Glide.with(holder.borderView.getContext())
                .load(borderUrl)
                .error(getDefaultBorderDrawable())
                .into(holder.borderView);
    }

    /**
     * Draws an oval ring of borderThickness in the parsed colour and sets the border view to
     * borderSize, the same size onCreateViewHolder gives it.
     */
    private void setBorderColor(StoryViewHolder holder, String borderColor) {
        try {
            int color = Color.parseColor(borderColor);
            int borderThicknessPx = (int) PlotlineFlowUtils.pxFromDp(storySettings.borderThickness);
            int borderSizePx = (int) PlotlineFlowUtils.pxFromDp(storySettings.borderSize);

            GradientDrawable colorDrawable = new GradientDrawable();
            colorDrawable.setShape(GradientDrawable.OVAL);
            colorDrawable.setStroke(borderThicknessPx, color);
            holder.borderView.setBackground(colorDrawable);

            // Update layout params for the border view
            ViewGroup.LayoutParams params = holder.borderView.getLayoutParams();
            params.width = borderSizePx;
            params.height = borderSizePx;
            holder.borderView.setLayoutParams(params);
        } catch (IllegalArgumentException e) {
            holder.borderView.setBackground(getDefaultBorderDrawable());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull StoryViewHolder holder, int position) {
        Story story = stories.get(position);
        List<Slide> slides = story.slidesData;
        // A story missing from the map gets -1, meaning no slide has been seen.
        int lastSeenSlideIndex = storyViewData.containsKey(story.storyId) ?
                storyViewData.get(story.storyId) :
                -1;

        // A story stays unseen while slides remain past the last seen index. With 3 slides, index
        // 1 gives 2 > 1, so it is unseen, and index 2 gives seen. A story with no slides gives -1
        // > -1, which is false, so it counts as seen.
        boolean isStoryUnseen = slides.size() - 1> lastSeenSlideIndex;
        setStoryBorder(holder, isStoryUnseen);


        Glide.with(holder.thumbnailView.getContext())
                .load(story.thumbnailImg)
                .transform(new CircleCrop())
                .into(holder.thumbnailView);

        // A fresh layout object whose only field set is alignX = CENTER, so the title is centred
        // and the rest of its look comes from storyTitleStyle.
        StepLayout styleObject = new StepLayout();
        styleObject.alignX = "CENTER";
        PlotlineContentView.
                setTextStyle(holder.titleView.getContext(), styleObject,
                        storySettings.storyTitleStyle, holder.titleView, story.storyTitle, true);

        boolean isRect = storySettings.thumbnailType.equals("THUMBNAIL_TYPE_RECT");

        // backgroundView exists only in the rectangular layout, so it is loaded only in that case.
        if (isRect) {
            Glide.with(holder.backgroundView.getContext())
                    .load(story.backgroundImg)
                    .transform(new CenterCrop())
                    .into(holder.backgroundView);
        }


        // Visibility is set in both branches because holders are reused; otherwise a favourite
        // icon left from an earlier story would stay on screen.
        if (story.isFavourite) {
            holder.favouriteIconView.setVisibility(View.VISIBLE);
            Glide.with(holder.favouriteIconView.getContext())
                    .load(storySettings.favouriteIcon)
                    .into(holder.favouriteIconView);

            int sizeInPixels = (int) PlotlineFlowUtils.pxFromDp(storySettings.favouriteIconSize);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(sizeInPixels, sizeInPixels);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.END;

            if (isRect) {
                // These margins are raw pixels, not converted from dp like the other sizes, and
                // apply only to the rectangular layout; the circular layout keeps the icon flush
                // at the bottom end.
                layoutParams.bottomMargin = 16;
                layoutParams.rightMargin = 12;
            }
            holder.favouriteIconView.setLayoutParams(layoutParams);
        } else {
            holder.favouriteIconView.setVisibility(View.GONE);
        }

        // The dialog opens only inside a FragmentActivity, and any exception while building or
        // showing it is logged rather than thrown out of the click handler.
        holder.itemView.setOnClickListener(v -> {
            Activity activity = Track.getActivity(v.getContext());
            if (activity instanceof FragmentActivity) {
                try {
                    StoryDialog dialog = null;

                    if (currentDialogReference  != null) {
                        dialog = currentDialogReference.get();
                    }
                    // A dialog still showing from an earlier tap is dismissed, so a second tap
                    // does not stack a new dialog over it.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // Passes the shared story list, the tapped position and the current seen-index
                    // map, with fetchAndSortStories as the callback so the dialog can have the
                    // list re-read and re-sorted.
                    dialog = new StoryDialog(activity, stories, position, storySettings,
                                                    storyViewData, this::fetchAndSortStories);
                    currentDialogReference = new WeakReference<>(dialog);
                    dialog.show();
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            } else {
                DebugHelper.log("Story Dialog is not shown since the parent is not a FragmentActivity; Refer to docs.");
            }
        });
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    void fetchAndSortStories() {
        // The seen indexes are read in a background task; the callback swaps in the new map, then
        // reorders the stories.
        StoryViewFetchTask task = new StoryViewFetchTask(stories, storyViewData -> {
            this.storyViewData = storyViewData;
            List<Story> favoriteStories = new ArrayList<>();
            List<Story> seenStories = new ArrayList<>();
            List<Story> unseenStories = new ArrayList<>();
            for (Story story : stories) {
                int lastSeenSlideIndex = storyViewData.containsKey(story.storyId) ?
                                            storyViewData.get(story.storyId) :
                                            -1;
                // Favourites come first whether seen or not. The rest split on the same unseen
                // test used in onBindViewHolder, and each group keeps its relative order.
                if (story.isFavourite) {
                    favoriteStories.add(story);
                } else if (story.slidesData.size() - 1> lastSeenSlideIndex) {
                    unseenStories.add(story);
                } else {
                    seenStories.add(story);
                }
            }
            // The same list object is refilled rather than replaced, so the widget content's list
            // is reordered as well.
            stories.clear();
            stories.addAll(favoriteStories);
            stories.addAll(unseenStories);
            stories.addAll(seenStories);
            // Both the order and the borders may change, so the whole list is rebound.
            notifyDataSetChanged();
        });
        AsyncTaskHelper.executeAsyncTask(task);
    }

    /**
     * backgroundView and cardView are looked up only for the rectangular layout and stay null
     * otherwise, which is why each use of them sits behind the same thumbnailType check.
     */
    public static class StoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnailView;
        public ImageView borderView;
        public MaterialTextView titleView;
        public ImageView favouriteIconView;

        public ShapeableImageView backgroundView;
        public CardView cardView;

        public StoryViewHolder(@NonNull View itemView, StorySettings storySettings) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.story_thumbnail);
            borderView = itemView.findViewById(R.id.story_border);
            titleView = itemView.findViewById(R.id.story_title);
            favouriteIconView = itemView.findViewById(R.id.favourite_icon);

            if(storySettings.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
                backgroundView = itemView.findViewById(R.id.background_image);
                cardView = itemView.findViewById(R.id.cardView);
            }
        }
    }


    public interface DialogDismissListener {
        void onDialogDismissed();
    }


    // Searches the widget data for the story and shows it in a dialog
    public static void launchStoryWithWidgetData(Context context, @NonNull String storyId,
                                                 String slideId, List<WidgetData> widgetsData) {
        // Searches widgetsData for storyId and slideId in a background task; nothing is shown when
        // the story or its settings come back null.
        StorySearchTask task = new StorySearchTask(storyId, slideId, widgetsData,
                            (story, storySettings, storyPosition, slidePosition) -> {
            if (story != null && storySettings != null) {
                // Posted to the main looper so the dialog is built and shown on the main thread,
                // whatever thread the search callback runs on.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Show dialog only if story is found and story settings are defined
                    StoryDialog dialog = new StoryDialog(context, story, storyPosition,
                            storySettings, new HashMap<>(), () ->{});
                    dialog.show();
                    // The requested slide is selected only after the dialog is shown.
                    dialog.moveToSlide(slidePosition);
                });
            }
        });
        AsyncTaskHelper.executeAsyncTask(task);
    }

    /**
     * Uses the stored widget data at once when some exists; otherwise it registers a listener that
     * runs the same search once widget data is delivered.
     */
    public static void launchStoryProgramatically(Context context, @NonNull String storyId, String slideId) {
        if (!Plotline.getInstance().getWidgetsData().isEmpty()) {
            launchStoryWithWidgetData(context, storyId, slideId, Plotline.getInstance().getWidgetsData());
        } else {
            Plotline.getInstance().setWidgetsDataListener(widgetsData -> {
                launchStoryWithWidgetData(context, storyId, slideId, widgetsData);
            });
        }
    }
}
