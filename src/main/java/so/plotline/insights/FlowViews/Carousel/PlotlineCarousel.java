package so.plotline.insights.FlowViews.Carousel;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import so.plotline.insights.FlowViews.PlotlineContentView;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.FlowViews.PlotlineTouchInterceptor;
import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Models.CarouselSettings;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.R;

/**
 * Paged carousel of flow step layouts with optional indicators, auto-scroll, peeking neighbours
 * and circular wrap-around.
 */
public class PlotlineCarousel extends RelativeLayout {
    private ImageView[] indicators;
    private int numberOfPages = 0;
    private final CarouselSettings carouselSettings;
    private final StepLayout stepLayout;

    private final ViewPager2 viewPager;

    private final FlowStep flowStep;
    private final Flows.ActionListener actionListener;
    private final boolean isFrameLayout;
    private final boolean dismissLayout;

    private Boolean isScrolling = false;
    private Handler handler;
    private Runnable runnable;
    private PlotlineTouchInterceptor plotlineTouchInterceptor;

    /**
     * Fixed id so indicator layout rules can refer to the pager as an anchor.
     */
    private final int VIEW_PAGER_ID = 1001;


    public PlotlineCarousel(Context context,
                            StepLayout stepLayout,
                            ArrayList<View> viewList,
                            FlowStep flowStep,
                            Flows.ActionListener actionListener,
                            boolean isFrameLayout,
                            boolean dismissLayout) {
        super(context);

        this.stepLayout = stepLayout;
        this.carouselSettings = stepLayout.carouselSettings;
        // numberOfPages counts the real pages only; in circular mode the adapter holds
        // numberOfPages + 2 items.
        this.numberOfPages = stepLayout.layouts.size();
        this.flowStep = flowStep;
        this.actionListener = actionListener;
        this.isFrameLayout = isFrameLayout;
        this.dismissLayout = dismissLayout;

        // Set RelativeLayout params
        setGravity(Gravity.CENTER);

        // Initialize PlotlineTouchInterceptor if needed
        if (carouselSettings.interceptTouch) {
            plotlineTouchInterceptor = new PlotlineTouchInterceptor(context);
        }

        // Initialize ViewPager2
        viewPager = new ViewPager2(context);
        LayoutParams viewPager2LayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        viewPager.setLayoutParams(viewPager2LayoutParams);
        viewPager.setId(VIEW_PAGER_ID);

        // Adding a clone of both ends at the two ends of view list for infinite scrolling
        final ArrayList<View> adapterViewList = setupDisplayViews(viewList);

        // Set up ViewPager2 adapter
        PlotlineCarouselAdapter carouselAdapter = new PlotlineCarouselAdapter(adapterViewList);
        viewPager.setAdapter(carouselAdapter);

        if(stepLayout.carouselSettings.wrapCarouselHeight) {
            adjustViewPagerHeightToTallestItem(adapterViewList);
        }

        // Set up carousel settings
        if (carouselSettings.showAdjacentCards) {
            viewPager.setClipToPadding(false);
            viewPager.setClipChildren(false);
            viewPager.setOffscreenPageLimit(1);

            // Delay padding calculation until the view pager is measured
            try {
                // The pager width is zero until the first layout, so the padding is computed in a
                // one-shot listener.
                viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // Get the width of the view pager
                            int availableWidth = viewPager.getWidth();

                            // Calculate the width of the active view
                            int cardWidthPx = (int) (availableWidth * carouselSettings.cardWidth);

                            // Calculate the padding required to show portions of neighboring items
                            int peekWidth = (availableWidth - cardWidthPx) / 2;

                            // Apply padding to both sides
                            viewPager.setPadding(peekWidth, 0, peekWidth, 0);
                        }
                    });
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }

            // Set MarginPageTransformer for spacing between items
            viewPager.setPageTransformer(new MarginPageTransformer((int) PlotlineFlowUtils.pxFromDp(carouselSettings.cardPadding)));
        }

        // Set default index of the viewpager items
        viewPager.setCurrentItem(carouselSettings.circularScroll ? (carouselSettings.selectedIndex + 1) : carouselSettings.selectedIndex, false);

        // Handling page change/scroll events
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Storing the previous position
            int lastPosition = carouselSettings.circularScroll ? (carouselSettings.selectedIndex + 1) : carouselSettings.selectedIndex;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // isScrolling is cleared once the position change is handled, with or without
                // indicators.
                if (position != lastPosition && !isScrolling) { // Check if the position has actually changed
                    if(handler != null) {
                        handler.removeCallbacksAndMessages(null); // Resetting the timer
                    }
                    isScrolling = true; // To avoid multiple calls

                    if (carouselSettings.showIndicators) {
                        int newPosition = carouselSettings.circularScroll ? getActualPosition(position) : position;
                        int oldPosition = carouselSettings.circularScroll ? getActualPosition(lastPosition) : lastPosition;

                        updateIndicatorLayout(newPosition, oldPosition, context);
                    }

                    // re-assign the lastPosition
                    lastPosition = position;
                    isScrolling = false;
                    autoScroll();
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                autoScroll();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                try {
                    // Called on every scroll state change
                    // Check if circular is enabled and the scroller is idle
                    if (carouselSettings.circularScroll && state == ViewPager2.SCROLL_STATE_IDLE) {
                        final int currentPosition = viewPager.getCurrentItem();
                        // Check if at the last item in the list (dummy copy of the first item)
                        if (currentPosition == numberOfPages + 1) {
                            // Jump to the first actual item of the content
                            viewPager.setCurrentItem(1, false);
                            lastPosition = 1;

                            if(carouselSettings.showIndicators) {
                                updateIndicatorLayout(0, numberOfPages - 1, context);
                            }
                        }
                        // Check if At the first item in the list (dummy)
                        else if (currentPosition == 0) {
                            // Jump to the last actual item of the content
                            viewPager.setCurrentItem(numberOfPages, false);
                            // Landing on the leading copy jumps to the real last page, at adapter
                            // position numberOfPages.
                            lastPosition = numberOfPages;

                            if(carouselSettings.showIndicators) {
                                updateIndicatorLayout(numberOfPages - 1, 0, context);
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            }
        });

        // Adding the view_pager to the touch_interceptor and to the PlotlineCarousel layout if intercepted - else to the PlotlineCarousel layout
        if(plotlineTouchInterceptor != null) {
            // With interception, pager and indicators both live inside the interceptor so it sees
            // their touches first.
            plotlineTouchInterceptor.addView(viewPager);
            addView(plotlineTouchInterceptor);
        } else {
            addView(viewPager);
        }

        if (carouselSettings.showIndicators) {
            createIndicatorLayout(context);
        }
        if (carouselSettings.autoScroll) {
            autoScroll();
        }
    }

    private ArrayList<View> setupDisplayViews(ArrayList<View> originalViewList) {
        if (!carouselSettings.circularScroll) {
            return originalViewList;
        }

        final ArrayList<View> modifiedViewList = new ArrayList<>();

        // Copies are built again from the layouts, because a View can have only one parent and
        // cannot be placed twice.
        final StepLayout firstLayout = this.stepLayout.layouts.get(0);
        final StepLayout lastLayout =
                this.stepLayout.layouts.get(this.stepLayout.layouts.size() - 1);

        final View dummyLastView = PlotlineContentView.buildLayout(getContext(), lastLayout, this.flowStep, this.actionListener, this.isFrameLayout, this.dismissLayout);
        final View dummyFirstView = PlotlineContentView.buildLayout(getContext(), firstLayout, this.flowStep, this.actionListener, this.isFrameLayout, this.dismissLayout);

        modifiedViewList.add(dummyLastView); // Last view at the start
        modifiedViewList.addAll(originalViewList);
        modifiedViewList.add(dummyFirstView); // First view at the end (duplicate)

        return modifiedViewList;
    }

    private void adjustViewPagerHeightToTallestItem(ArrayList<View> viewList) {
        if(viewList == null || viewList.isEmpty()) {
            return;
        }
        try {
            // Posted so viewPager.getWidth() returns the laid-out width used to measure each page.
            viewPager.post(() -> {
                int maxHeight = 0;

                // Now loop through the views to get the max height
                for (View view : viewList) {
                    // Measuring each view based on the viewPager's width
                    view.measure(
                            View.MeasureSpec.makeMeasureSpec(viewPager.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    );

                    int measuredHeight = view.getMeasuredHeight();

                    // Update maxHeight if this view is taller
                    maxHeight = Math.max(maxHeight, measuredHeight);
                }

                if (maxHeight > 0) {
                    // Setting the height of the ViewPager2 to the max height of its children
                    ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                    layoutParams.height = maxHeight;
                    if(carouselSettings.showAdjacentCards) {
                        // With peeking cards the height is scaled by the card width fraction, for
                        // example 500px at 0.8 becomes 400px.
                        layoutParams.height = (int) (maxHeight * carouselSettings.cardWidth);
                    }
                    viewPager.setLayoutParams(layoutParams);
                    viewPager.requestLayout();
                }
            });
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

    }

    private int getActualPosition(int position) {
        if (!carouselSettings.circularScroll) {
            return position; // return the position as is
        }
        // For circular scroll, it returns the actual content index
        // by subtracting 1 from the given position
        // In circular mode, the position is: 0 (dummy-last) + first + ... + last + (dummy-first)
        else if (position == 0) {
            // Example with 3 pages: adapter positions 0..4 map to 2,0,1,2,0.
            return numberOfPages - 1; // Last item's index is numberOfPages - 1
        }
        // Check if the position corresponds to the second dummy view (a duplicate of the first item)
        else if (position == numberOfPages + 1) {
            return 0; // First item's index is 0
        }
        return position - 1;
    }

    private void createIndicatorLayout(Context context) {
        if (numberOfPages == 0 || context == null) {
            return;
        }

        // The selected index must name a real page, or marking it active would fall outside the
        // indicators array.
        if (carouselSettings.selectedIndex >= numberOfPages) {
            return;
        }

        // Create the indicator layout
        LinearLayout indicatorLayout = new LinearLayout(context);

        // Set RelativeLayout params
        RelativeLayout.LayoutParams indicatorLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        indicatorLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        if (carouselSettings.overlayIndicators) {
            indicatorLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, VIEW_PAGER_ID);
        } else {
            // Indicators go below the pager only for a non-full-height layout shorter than the
            // screen; otherwise they are pinned to the parent bottom.
            if(this.stepLayout.height != -1 && getHeight() < PlotlineFlowUtils.getScreenHeight(context, 0)) {
                indicatorLayoutParams.addRule(RelativeLayout.BELOW, VIEW_PAGER_ID);
            } else {
                indicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            }
        }
        indicatorLayout.setLayoutParams(indicatorLayoutParams);

        int topMargin = (int) PlotlineFlowUtils.pxFromDp(carouselSettings.indicatorTopMargin);
        int bottomMargin = (int) PlotlineFlowUtils.pxFromDp(carouselSettings.indicatorBottomMargin);

        indicatorLayout.setPadding(0, topMargin, 0, bottomMargin);
        indicatorLayout.setGravity(Gravity.CENTER);

        // Initialize the image view array and set default indicator style
        indicators = new ImageView[numberOfPages];

        for (int i = 0; i < indicators.length; i++) {
            indicators[i] = new ImageView(context);
            indicators[i].setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            if (i == carouselSettings.selectedIndex) {
                setIndicatorLayout(i, carouselSettings.activeSize, context, carouselSettings.activeColor);
            } else {
                setIndicatorLayout(i, carouselSettings.inactiveSize, context, carouselSettings.inactiveColor);
            }

            int finalI = i;
            indicators[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When circular mode is enabled, the real content starts at position 1.
                    int actualPosition = carouselSettings.circularScroll
                            ? finalI + 1
                            : finalI;
                    viewPager.setCurrentItem(actualPosition, true);
                }
            });
            indicatorLayout.addView(indicators[i]);
        }

        if(plotlineTouchInterceptor != null) {
            plotlineTouchInterceptor.addView(indicatorLayout);
        } else {
            addView(indicatorLayout);
        }
    }

    private void updateIndicatorLayout(int position, int oldPosition, Context context) {
        // Guards against indexes past the indicators array, and against no indicators at all when
        // createIndicatorLayout skipped them; oldPosition is not checked.
        if (context == null || indicators == null || position >= numberOfPages) {
            return;
        }
        // Update the indicator for the current position
        setIndicatorLayout(position, carouselSettings.activeSize, context, carouselSettings.activeColor);
        setIndicatorLayout(oldPosition, carouselSettings.inactiveSize, context, carouselSettings.inactiveColor);
        isScrolling = false;
    }

    private void setIndicatorLayout(int position, int size, Context context, String colorHex) {
        if(PlotlineColors.checkColorHexCode(colorHex)) {
            indicators[position].setImageDrawable(PlotlineColors.setDrawableColor(context, R.drawable.plotline_carousel_indicator, Color.parseColor(colorHex)));
        } else {
            indicators[position].setImageDrawable(ResourcesCompat.getDrawable(
                    context.getResources(),
                    R.drawable.plotline_carousel_indicator,
                    context.getTheme()));
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicators[position].getLayoutParams();
        params.height = (int) PlotlineFlowUtils.pxFromDp(size);
        params.width = (int) PlotlineFlowUtils.pxFromDp(size);

        // Applying spacing between indicators
        int indicatorSpacing = (int) PlotlineFlowUtils.pxFromDp(carouselSettings.indicatorSpacing);
        // The first dot gets no left margin so the spacing falls only between dots.
        if (position == 0) {
            params.setMargins(0, 0, 0, 0);
        } else {
            params.setMargins(indicatorSpacing, 0, 0, 0);
        }
        indicators[position].setLayoutParams(params);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Auto-scroll stopped on detach starts again when the carousel is shown again.
        autoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pending advance would keep moving a pager that is off screen and hold it in memory.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    private void autoScroll() {
        try {
            // A delay of zero or less turns auto-scroll off even when autoScroll is set.
            if(!carouselSettings.autoScroll || carouselSettings.autoScrollDelay <= 0) {
                return;
            }

            if (handler == null) {
                handler = new Handler(); // Initialize handler
            }

            // Remove any previous callbacks to avoid multiple runnables running concurrently
            if (runnable != null) {
                // Each page selection reschedules, so only one pending advance exists at a time.
                handler.removeCallbacks(runnable);
            }

            runnable = () -> {
                // Get the current position
                int currentPosition = viewPager.getCurrentItem();
                // Calculate the next page position
                int nextPage = 0;
                if (carouselSettings.circularScroll) {
                    // Circular mode needs no modulo: reaching the trailing copy triggers the jump
                    // back to position 1 on idle.
                    nextPage = currentPosition + 1; // Move to the next item linearly
                } else {
                    // Move to the next item, looping back to the front
                    nextPage = (currentPosition + 1) % numberOfPages;
                }
                // Update the current position of the ViewPager
                viewPager.setCurrentItem(nextPage, true);
            };
            // Post the runnable with the specified delay
            handler.postDelayed(runnable, carouselSettings.autoScrollDelay);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }
}
