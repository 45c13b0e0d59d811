package so.plotline.insights.FlowViews.Carousel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * ViewPager2 adapter over prebuilt page views. Each position has its own view type, so a holder
 * always shows the same page; the page sits in a match_parent frame, as ViewPager2 requires.
 */
public class PlotlineCarouselAdapter extends RecyclerView.Adapter<PlotlineCarouselAdapter.PageViewHolder> {
    /**
     * Held as given, not copied. A position is an index into this list.
     */
    private final ArrayList<View> views;

    public PlotlineCarouselAdapter(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the type means a holder is never rebound to another page. It also
        // lets onCreateViewHolder find the page from viewType alone.
        return position;
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout page = new FrameLayout(parent.getContext());
        page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View view = views.get(viewType);
        // A discarded holder may still hold the page, and a view can have only one parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        page.addView(view);
        return new PageViewHolder(page);
    }

    /**
     * Nothing to bind, as each holder's page is fixed when the holder is created.
     */
    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return views.size();
    }

    static class PageViewHolder extends RecyclerView.ViewHolder {
        PageViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
