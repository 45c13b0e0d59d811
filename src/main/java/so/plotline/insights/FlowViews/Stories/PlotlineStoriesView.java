/*
 * Shows a widget's stories as one horizontally scrolling row. The view fills its parent's width,
 * wraps its height, and gives the widget's content to a StoriesAdapter, which builds and orders
 * the items.
 */
package so.plotline.insights.FlowViews.Stories;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import so.plotline.insights.Models.Widget;

public class PlotlineStoriesView extends RecyclerView {

    public PlotlineStoriesView(@NonNull final Context context, Widget storiesWidget) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The false argument keeps items in left-to-right order.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(linearLayoutManager);
        final StoriesAdapter storyAdapter = new StoriesAdapter(storiesWidget.content);
        setAdapter(storyAdapter);
    }
}
