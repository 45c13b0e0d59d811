/*
 * Shows a server-configured widget inside a LinearLayout for one client element id, either a
 * single flow step ("DEFAULT") or a stories group ("STORIES"). renderView fetches the widget
 * through FetchWidgetTask, loads its resources, then builds the content on the main looper in
 * loadView or loadStoriesView. It reports the laid-out size in dp through
 * PlotlineWidgetListener.onWidgetReady, and uses (0, 0) when nothing is shown. The ids of what is
 * shown are kept in widgetId, stepId and storyIds. checkForWidgetChange compares fresh data
 * against them, both on the SDK's widget-ready callback and in an optional timed refresh loop, to
 * decide whether to reload. A preloaded minimum height and an optional Lottie loader hold space
 * while content loads, and test users see a labelled placeholder instead.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.FetchWidgetTask;
import so.plotline.insights.Database.UpdateWidgetTask;
import so.plotline.insights.FlowViews.PlotlineContentView;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.Stories.PlotlineStoriesView;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Helpers.NullSafeMap;
import so.plotline.insights.Helpers.PlotlineTestUserObservable;
import so.plotline.insights.Helpers.PlotlineTestUserObserver;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Listeners.PlotlineWidgetChangeListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Widget;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Tasks.AsyncTaskHelper;

/**
 * Every public constructor inflates plotline_view_layout into this layout, registers the test-user
 * observer and registers the widget-ready callback. Only the constructors that receive or derive
 * an element id render right away. Width is MATCH_PARENT and height WRAP_CONTENT, so the measured
 * height that is reported follows the content that is added.
 */
public class PlotlineWidget extends LinearLayout {

    /**
     * Holds the most recently built content view. loadView and loadStoriesView both assign it on
     * the main thread, and their layout listeners measure whatever this field holds when the first
     * layout pass fires.
     */
    View view;
    String clientElementId;
    /**
     * widgetId and stepId are written only on the DEFAULT path, storyIds only on the STORIES path,
     * and clearStoredIds resets all three. checkForWidgetChange reads them as the state currently
     * on screen, so clearing them makes the next check report a change for any valid widget.
     */
    String widgetId;
    String stepId;
    /**
     * Starts empty and is replaced with a new set from Utils.getStoryIdsArray whenever a stories
     * widget renders. Equality with a freshly fetched set decides whether the stories changed.
     */
    Set<String> storyIds = new HashSet<>();

    PlotlineWidgetListener plotlineWidgetListener;

    /**
     * This set is static, so it is shared by every instance in the process. A "show" impression is
     * sent at most once per key for the life of the process: "widgetId_stepId" for flow steps and
     * the bare client element id for story groups. Re-renders, reloads and new instances for the
     * same key send nothing more.
     */
    private static final HashSet<String> savedWidgets = new HashSet<>();

    /**
     * Shared observable that notifies registered observers. Each instance adds its own observer in
     * the constructor.
     */
    PlotlineTestUserObservable observable = PlotlineTestUserObservable.getInstance();

    /**
     * Labels of the last fetched widget. They are passed to every saveFlowAction call from this
     * view, including clicks handled later in the content builders.
     */
    JSONObject labels;
    /**
     * Non-null only while a Lottie loader added by setPreloadedHeight is on screen.
     * resetPreloadedHeight removes the loader and nulls this field, and the Flutter layout
     * listener checks for null before using it.
     */
    LottieAnimationView widgetLoader;
    /**
     * Non-null only after a DEFAULT widget with shouldRefreshWidget has rendered, and it is set
     * back to null on detach. runRefreshLoop schedules nothing while this is null, so nulling it
     * ends the refresh chain.
     */
    private Handler handler = null;

    /**
     * The observable receives only a WeakReference to this observer. This field is therefore what
     * keeps the observer reachable while the widget lives. Each update re-renders with
     * shouldSetHeight true, which clears the views first.
     */
    PlotlineTestUserObserver observer = new PlotlineTestUserObserver() {
        @Override
        public void update() {
            renderView();
        }
    };

    /**
     * Used when the view is inflated from XML. clientElementId starts null here, so the renderView
     * call below falls back to the resource entry name of the view's id.
     */
    public PlotlineWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated layout becomes a child of this view. The full
        // render path later calls removeAllViews, which also removes it.
        layoutInflater.inflate(R.layout.plotline_view_layout, this, true);
        // Rendering happens before the observer and callback are registered. A failure while
        // registering is logged and does not undo the render.
        this.renderView();
        try {
            // Registration failures are caught together with registerCallback, so an exception
            // here also skips registering the widget-ready callback.
            this.observable.addObserver(new WeakReference<>(this.observer));
            this.registerCallback();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Registers a callback on the Plotline singleton. When it fires, the callback asks
     * checkForWidgetChange and reloads only if the fetched widget differs from what is stored. The
     * widget is not re-rendered otherwise.
     */
    public void registerCallback(){
        try {
            // The lambda captures only a weak reference to this view. The singleton's hold on the
            // callback therefore does not keep a detached widget reachable. Once the view is
            // collected, get() returns null and the callback does nothing.
            WeakReference<PlotlineWidget> weakSelf = new WeakReference<>(this);
            Plotline.getInstance().registerWidgetReadyCallback(() -> {
                PlotlineWidget strongSelf = weakSelf.get();
                if (strongSelf != null) {
                    strongSelf.checkForWidgetChange(didWidgetChange -> {
                        if(didWidgetChange){
                            strongSelf.reload();
                        }
                    });
                }
            });
        } catch(Exception e){
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Sets the element id before rendering, so renderView can fetch at once without falling back
     * to the resource id. The tag mirrors the element id, as it also does in setElementId.
     */
    public PlotlineWidget(Context context, String clientElementId) {
        super(context);
        this.setTag(clientElementId);
        this.clientElementId = clientElementId;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.plotline_view_layout, this, true);
        renderView();
        try {
            this.observable.addObserver(new WeakReference<>(this.observer));
            this.registerCallback();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * The listener is assigned before renderView. This means the onWidgetReady calls from this
     * first render, including the test-user placeholder's, can reach it.
     */
    public PlotlineWidget(Context context, String clientElementId, PlotlineWidgetListener plotlineWidgetListener) {
        super(context);
        this.setTag(clientElementId);
        this.clientElementId = clientElementId;
        this.plotlineWidgetListener = plotlineWidgetListener;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.plotline_view_layout, this, true);
        renderView();
        try {
            this.observable.addObserver(new WeakReference<>(this.observer));
            this.registerCallback();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Does not call renderView and sets no element id. The view stays empty until setElementId,
     * renderView or reload is called. The widget-ready callback will still run
     * checkForWidgetChange with a null clientElementId.
     */
    public PlotlineWidget(final Context context) {
        super(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.plotline_view_layout, this, true);
        try {
            this.observable.addObserver(new WeakReference<>(this.observer));
            this.registerCallback();
        } catch(Exception e){
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Initializes the database from the given context first, then queues an UpdateWidgetTask with
     * an empty JSONArray. The update work is handed to AsyncTaskHelper, so it may complete after
     * this method returns.
     */
    static public void clearWidgetData(Context context){
        try {
            Plotline.getInstance().initializeDb(context);
            AsyncTaskHelper.executeAsyncTask(new UpdateWidgetTask(new JSONArray()));
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Replaces the receiver of onWidgetReady. Layout listeners read the field when they fire, so a
     * listener set before layout still receives the size.
     */
    public void setPlotlineWidgetListener(PlotlineWidgetListener plotlineWidgetListener){
        this.plotlineWidgetListener = plotlineWidgetListener;
    }

    /**
     * Changing the id triggers a full render with shouldSetHeight true. Results of earlier fetches
     * for the old id are later dropped by the element-id checks in loadView and loadStoriesView.
     */
    public void setElementId(String id) {
        DebugHelper.log("setElementId called for " + id);
        clientElementId = id;
        this.setTag(clientElementId);
        renderView();
    }

    /**
     * Renders with shouldSetHeight false. The current views stay visible until the fetch
     * completes, and only then are they removed and the preloaded height and loader applied. This
     * avoids the blank gap a full render would cause.
     */
    public void reload(){
        renderView(false);
    }

    /**
     * Called whenever nothing is shown or a result is discarded. Nulling widgetId makes the next
     * checkForWidgetChange report a change for any valid DEFAULT widget.
     */
    void clearStoredIds(){
        try {
            widgetId = null;
            stepId = null;
            storyIds.clear();
        } catch(Exception e){
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * One tick of the refresh loop. It fetches, reloads when the widget changed, and then
     * schedules the next tick with the same interval.
     */
    public void intervalFunction(int searchIntervalMillis){
        checkForWidgetChange(didWidgetChange -> {
            try {
                if (didWidgetChange) {
                    PlotlineWidget.this.reload();
                }
                // The next tick is scheduled whether or not a change was found. It is skipped only
                // when an exception is thrown here, or when the change listener is never invoked.
                runRefreshLoop(searchIntervalMillis);
            } catch (Exception e){
                DebugHelper.printStackTrace(e);
            }
        });
    }

    /**
     * Posts one delayed tick on the handler created for refreshing widgets. Once
     * onDetachedFromWindow has nulled the handler, this posts nothing, and the loop ends after any
     * tick already running.
     */
    public void runRefreshLoop(int searchIntervalMillis){
        if(handler != null) {
            handler.postDelayed(() -> PlotlineWidget.this.intervalFunction(searchIntervalMillis), searchIntervalMillis);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(handler != null) {
            // Passing null removes every pending callback and message on this handler, including
            // queued refresh ticks. Nulling the field afterwards stops a tick that is already
            // running from rescheduling.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Reserves space before content arrives, using the height that Plotline.getPreloadedHeights()
     * holds for this element id. Example: an entry of 120.0 gives a minimum height of
     * pxFromDp(120). A Lottie loader of that height is added when widgetLoaderUrl is non-empty.
     * Missing, null, zero or negative heights change nothing and add no loader.
     */
    public void setPreloadedHeight(String widgetLoaderUrl) {
        try {
            if(Plotline.getInstance().getPreloadedHeights().containsKey(clientElementId)) {
                Double height = Plotline.getInstance().getPreloadedHeights().get(clientElementId);
                if (height != null && height > 0) {
                    DebugHelper.log("[Preloaded Height] Setting preloaded height " + height);
                    this.setMinimumHeight((int) PlotlineFlowUtils.pxFromDp(height.floatValue()));
                    try {
                        // Set lottie view for loading
                        if (widgetLoaderUrl != null && !widgetLoaderUrl.isEmpty()) {
                            this.widgetLoader = new LottieAnimationView(this.getContext());
                            this.widgetLoader.setRepeatCount(LottieDrawable.INFINITE);
                            LottieCache.loadAnimationFromUrl(this.getContext(), this.widgetLoader, widgetLoaderUrl);
                            // The loader's height matches the reserved minimum height, so the
                            // loader fills the reserved space instead of collapsing to
                            // wrap_content.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) PlotlineFlowUtils.pxFromDp(height.floatValue()));
                            layoutParams.gravity = Gravity.CENTER;
                            this.widgetLoader.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            this.widgetLoader.setLayoutParams(layoutParams);
                            this.widgetLoader.playAnimation();

                            addView(this.widgetLoader);
                        }
                        // Set handler to get width and height once the animation is loaded (for Flutter)
                        if (this.widgetLoader != null && Plotline.getInstance().getFramework().equals("FLUTTER")) {
                            this.widgetLoader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (PlotlineWidget.this.widgetLoader != null) {
                                        // The listener removes itself on the first layout, so the
                                        // loader's size is reported once. The null check covers a
                                        // loader that was removed before layout happened.
                                        PlotlineWidget.this.widgetLoader.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        // Fetch the dimensions of the view
                                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) PlotlineWidget.this.widgetLoader.getLayoutParams();
                                        int requiredWidth = PlotlineWidget.this.widgetLoader.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                                        int requiredHeight = PlotlineWidget.this.widgetLoader.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                                        int requiredWidthDP = (int) PlotlineFlowUtils.dpFromPx(requiredWidth);
                                        int requiredHeightDP = (int) PlotlineFlowUtils.dpFromPx(requiredHeight);
                                        DebugHelper.log("Plotline Widget:" + requiredWidthDP + ", " + requiredHeightDP);
                                        if (PlotlineWidget.this.plotlineWidgetListener != null) {
                                            PlotlineWidget.this.plotlineWidgetListener.onWidgetReady(requiredWidthDP, requiredHeightDP);
                                        }
                                    }
                                }
                            });
                        }
                    }
                    catch(Exception e) {
                        DebugHelper.printStackTrace(e);
                    }
                }
            }
        }
        catch(Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Undoes setPreloadedHeight once real content is added or nothing will be shown. The minimum
     * height is reset only when a positive preloaded entry exists. The loader is removed whenever
     * one is present.
     */
    public void resetPreloadedHeight() {
        try {
            if(Plotline.getInstance().getPreloadedHeights().containsKey(clientElementId)) {
                Double height = Plotline.getInstance().getPreloadedHeights().get(clientElementId);
                if (height != null && height > 0) {
                    DebugHelper.log("[Preloaded Height] Resetting preloaded height " + height);
                    this.setMinimumHeight(0);
                }
            }
            if(this.widgetLoader != null) {
                removeView(this.widgetLoader);
                this.widgetLoader = null;
            }
        }
        catch(Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public void renderView() {
        renderView(true);
    }

    /**
     * Despite the name, shouldSetHeight true means a full render: clear now, reserve height with
     * no loader, then fetch. False is the reload path, where clearing and the loader wait for the
     * fetch result. Both paths reach the same fetch and build logic.
     */
    public void renderView(Boolean shouldSetHeight) {
        DebugHelper.log("renderView called for " + clientElementId);
        // Falls back to the XML id's entry name. With no id set, getResourceEntryName throws
        // NotFoundException, which is caught. clientElementId then stays null, and nothing past
        // the clearing step below runs.
        if (clientElementId == null) {
            try {
                clientElementId = getResources().getResourceEntryName(getId());
            } catch (Resources.NotFoundException e) {
                DebugHelper.printStackTrace(e);
            }
        }
        // This clearing runs even when clientElementId is null. A full render of an unidentified
        // view therefore leaves it empty, with a reserved height only if a preloaded entry exists
        // for the null key.
        if(shouldSetHeight) {
            this.removeAllViews();
            this.setPreloadedHeight("");
        }
        if (clientElementId != null) {
            // Test users get a fixed placeholder labelled with the element id instead of fetched
            // content. The reserved height is dropped so the placeholder sizes itself.
            if (Plotline.getInstance().getIsTestUser()) {
                // On the full path the views were already cleared above. The reload path still
                // shows the old content here, so it must clear now.
                if (!shouldSetHeight) {
                    this.removeAllViews();
                }
                this.resetPreloadedHeight();
                final TextView textView = new TextView(this.getContext());
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                textView.setPadding(0, (int) PlotlineFlowUtils.pxFromDp(20), 0, (int) PlotlineFlowUtils.pxFromDp(20));
                textView.setText("Plotline Widget: " + clientElementId);
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundColor(Color.parseColor("#e8e6f7"));
                textView.setTextColor(Color.parseColor("#6255ff"));
                addView(textView);
                // Reports the placeholder's size once. The size is width and height plus margins,
                // run through dpFromPx and truncated by the int cast, so 57.9 dp is reported as
                // 57.
                textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Fetch the dimensions of the view
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                        int requiredWidth = textView.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                        int requiredHeight = textView.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                        int requiredWidthDP = (int) PlotlineFlowUtils.dpFromPx(requiredWidth);
                        int requiredHeightDP = (int) PlotlineFlowUtils.dpFromPx(requiredHeight);
                        DebugHelper.log("Plotline Widget:" + requiredWidthDP + ", " + requiredHeightDP);
                        if (plotlineWidgetListener != null) {
                            plotlineWidgetListener.onWidgetReady(requiredWidthDP, requiredHeightDP);
                        }
                    }
                });
            } else {
                // The callback receives null or a Widget. The rest of this method runs in that
                // callback, and the view-building steps are posted to the main looper inside
                // loadView and loadStoriesView.
                AsyncTaskHelper.executeAsyncTask(new FetchWidgetTask(getContext(), clientElementId, widget -> {
                    // On the reload path the old content stays until this point, so the swap
                    // happens only once a result is in hand.
                    if (!shouldSetHeight) {
                        PlotlineWidget.this.removeAllViews();
                    }
                    // A widget counts as present only when it has step data or its content is
                    // initialized. Anything else, including null, falls through to the "no widget"
                    // branch, which clears stored ids and reports (0, 0).
                    if (widget != null && (widget.stepData != null || widget.content.isInitialized)) {
                        // Only the reload path adds the Lottie loader. The full path reserved the
                        // height before fetching and never shows a loader.
                        if (!shouldSetHeight) {
                            PlotlineWidget.this.setPreloadedHeight(widget.widgetLoaderUrl);
                        }
                        DebugHelper.log("Loading widget for " + clientElementId + " with widgetId " + widget.id);
                        PlotlineWidget.this.labels = widget.labels;
                        // Only "DEFAULT" and "STORIES" are handled. Any other widgetType sets
                        // labels but adds no view and never calls onWidgetReady. The reserved
                        // height also stays in place.
                        switch (widget.widgetType) {
                            case "DEFAULT":
                                FlowStep flowStep = widget.stepData;
                                // The ids are stored before the resources finish loading. A
                                // checkForWidgetChange that runs in between already compares
                                // against the new widget.
                                PlotlineWidget.this.widgetId = widget.id;
                                if (widget.stepData != null) {
                                    PlotlineWidget.this.stepId = widget.stepData.stepId;
                                }
                                ResourceLoader.loadResources(getContext(), flowStep, new ResourceLoader.ResourceLoaderListener() {
                                    @Override
                                    public void onResourceLoaded() {
                                        // loadView posts its work to the main looper, while the
                                        // height reset runs immediately. The reserved height can
                                        // therefore go away just before the new content is added.
                                        PlotlineWidget.this.loadView(flowStep);
                                        PlotlineWidget.this.resetPreloadedHeight();
                                        // Only steps with liquid attributes get a monitor. Each
                                        // step adds a new monitor on every successful render, and
                                        // the monitor's callback rebuilds the view through
                                        // loadView whenever a value differs.
                                        if (flowStep.liquidAttributes.size() > 0) {
                                            AttributeMonitor.addMonitor(new AttributeMonitor(flowStep.liquidAttributes, (changedValues) -> {
                                                boolean isChanged = false;
                                                for(String key : changedValues.keySet()) {
                                                    String newValue = changedValues.get(key);
                                                    String oldValue = null;
                                                    if (flowStep.liquidTagReplacements.containsKey(key)) {
                                                        oldValue = flowStep.liquidTagReplacements.get(key);
                                                    }
                                                    // Example: replacements {name: "Ann"} and changes
                                                    // {name: "Ann", city: "Pune"}. city has no old
                                                    // value, so it counts as changed, is stored, and the
                                                    // view is rebuilt once for the batch. A null new
                                                    // value against an old "Ann" also counts as a
                                                    // change.
                                                    if(oldValue == null || !oldValue.equals(newValue)) {
                                                        isChanged = true;
                                                        flowStep.liquidTagReplacements.put(key, changedValues.get(key));
                                                    }
                                                }
                                                if (isChanged) {
                                                    PlotlineWidget.this.loadView(flowStep);
                                                }
                                            }));
                                        }
                                        // The impression is saved only after resources load. A
                                        // step whose resources fail is never recorded as shown.
                                        if (!savedWidgets.contains(widget.id + "_" + flowStep.stepId)) {
                                            APIHelper.saveFlowAction(widget.id, flowStep.stepId, null, "show", "", false, null, null, null, labels);
                                            savedWidgets.add(widget.id + "_" + flowStep.stepId);
                                        }
                                    }
                                    @Override
                                    public void onResourceFailed(String error) {
                                        DebugHelper.log("Failed to load widget resources: " + error);
                                        DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, NullSafeMap.of("stepId", flowStep.stepId, "flowId", PlotlineWidget.this.clientElementId));
                                        PlotlineWidget.this.clearStoredIds();
                                        PlotlineWidget.this.resetPreloadedHeight();
                                        if (plotlineWidgetListener != null) {
                                            plotlineWidgetListener.onWidgetReady(0, 0);
                                        }
                                    }
                                });
                                // The main-looper handler is created once and reused. Each render
                                // of a refreshing widget calls runRefreshLoop, and reload reaches
                                // this point again.
                                if (widget.shouldRefreshWidget) {
                                    if (PlotlineWidget.this.handler == null) {
                                        PlotlineWidget.this.handler = new Handler(Looper.getMainLooper());
                                    }
                                    PlotlineWidget.this.runRefreshLoop(widget.refreshIntervalInMilliseconds);
                                }
                                break;
                            case "STORIES":
                                // With the legacy material setting, a stories widget exits the
                                // callback here. No view is built and onWidgetReady is not called.
                                if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                                    return;
                                } else {
                                    // storyIds is set before the header resources load, so change
                                    // checks compare against these ids from this point on.
                                    PlotlineWidget.this.storyIds = Utils.getStoryIdsArray(widget.content.storiesData);
                                    // An optional header is wrapped in a synthetic "WIDGET" flow
                                    // step so that ResourceLoader and PlotlineContentView can
                                    // treat it like any other step.
                                    if (widget.content.storySettings.widgetHeader != null) {
                                        FlowStep storyHeaderFlowStep = new FlowStep();
                                        storyHeaderFlowStep.stepType = "WIDGET";
                                        storyHeaderFlowStep.layout = widget.content.storySettings.widgetHeader;
                                        // The synthetic step id is derived from the element id.
                                        // Header clicks are therefore saved against
                                        // "PL_STORY_HEADER_<elementId>".
                                        storyHeaderFlowStep.stepId = "PL_STORY_HEADER_" + clientElementId;
                                        ResourceLoader.loadResources(getContext(), storyHeaderFlowStep, new ResourceLoader.ResourceLoaderListener() {
                                            @Override
                                            public void onResourceLoaded() {
                                                // The group impression is saved on both outcomes.
                                                // When the header's resources fail, the stories are
                                                // shown without the header.
                                                saveStoryGroupImpression();
                                                loadStoriesView(widget, storyHeaderFlowStep);
                                            }

                                            @Override
                                            public void onResourceFailed(String error) {
                                                DebugHelper.log("Failed to load widget resources: " + error);
                                                DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, NullSafeMap.of("stepId", storyHeaderFlowStep.stepId, "flowId", PlotlineWidget.this.clientElementId));
                                                saveStoryGroupImpression();
                                                loadStoriesView(widget);
                                            }
                                        });
                                    } else {
                                        // Without a header, no resources are loaded, and the
                                        // impression and view follow at once.
                                        saveStoryGroupImpression();
                                        loadStoriesView(widget);
                                    }
                                }
                                break;
                        }
                    } else {
                        // Reached for a null widget, or one with neither step data nor initialized
                        // content.
                        DebugHelper.log("No widget configured for " + clientElementId);
                        PlotlineWidget.this.clearStoredIds();
                        PlotlineWidget.this.resetPreloadedHeight();
                        if (plotlineWidgetListener != null) {
                            plotlineWidgetListener.onWidgetReady(0, 0);
                        }
                    }
                }));
            }
        }
    }

    /**
     * Story group impressions are keyed by the bare element id in the shared set and sent with the
     * type "STORY_GROUP". Labels are null here, unlike step impressions.
     */
    private void saveStoryGroupImpression() {
        if (!savedWidgets.contains(clientElementId)) {
            APIHelper.saveFlowAction("STORY_GROUP", clientElementId, null, "show", "", false, null, null, null, null);
            savedWidgets.add(clientElementId);
        }
    }

    /**
     * Fetches the current widget for this element id and reports through the listener whether it
     * differs from the stored ids. It changes no fields and no views itself. Callers decide
     * whether to reload.
     */
    public void checkForWidgetChange(final PlotlineWidgetChangeListener plotlineWidgetChangeListener) {
        AsyncTaskHelper.executeAsyncTask(new FetchWidgetTask(getContext(), clientElementId, widget -> {
            if (widget != null && (widget.stepData != null || widget.content.isInitialized)) {
                switch (widget.widgetType) {
                    case "DEFAULT":
                        if (plotlineWidgetChangeListener != null) {
                            // Example: stored widgetId "w1" and stepId "s1". A fetched widget "w1"
                            // at step "s2" reports true, and "w1" at "s1" reports false. When
                            // stepData is null, only the widget id is compared.
                            boolean widgetIdChange = !Objects.equals(widget.id, widgetId);
                            boolean widgetStepIdChange = widget.stepData != null && !Objects.equals(widget.stepData.stepId, stepId);
                            plotlineWidgetChangeListener.didWidgetChange(widgetIdChange || widgetStepIdChange);
                        }
                        break;
                    case "STORIES":
                        // With the legacy material setting, the listener is not called at all for
                        // stories widgets. A caller waiting on the answer, such as
                        // intervalFunction, gets no callback.
                        if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                            return;
                        } else {
                            Set<String> newStoryIds = Utils.getStoryIdsArray(widget.content.storiesData);
                            // Set equality ignores order, so reordered stories with the same ids
                            // count as unchanged, while any added or removed id counts as changed.
                            if (!storyIds.equals(newStoryIds)) {
                                if (plotlineWidgetChangeListener != null) {
                                    plotlineWidgetChangeListener.didWidgetChange(true);
                                }
                            } else {
                                if (plotlineWidgetChangeListener != null) {
                                    plotlineWidgetChangeListener.didWidgetChange(false);
                                }
                            }
                        }
                        break;
                }
            } else {
                // A missing or empty widget always reports a change. The resulting reload then
                // clears the view and reports (0, 0) through renderView's "no widget" branch.
                if (plotlineWidgetChangeListener != null) {
                    plotlineWidgetChangeListener.didWidgetChange(true);
                }
            }
        }));
    }

    private void loadStoriesView(Widget widget) {
        loadStoriesView(widget, null);
    }

    /**
     * Builds the stories view, with the header stacked above it when one is given, and swaps it in
     * on the main looper. The content is shown only if the widget still belongs to this view's
     * current element id.
     */
    private void loadStoriesView(Widget widget, FlowStep storyHeaderFlowStep) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper keeps all view changes on the UI thread, whatever thread the
        // fetch and resource callbacks use.
        handler.post(() -> {
            PlotlineWidget.this.resetPreloadedHeight();
            if (storyHeaderFlowStep != null) {
                LinearLayout linearLayout = new LinearLayout(getContext());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // Header clicks run the same effect handling as loadView. Clicks are saved with
                // the fetched widget's id rather than the widgetId field, because the stories path
                // never sets that field.
                View headerView = PlotlineContentView.buildContentView(getContext(), storyHeaderFlowStep, (_stepId, _componentId, effect, target, target_platform, requireDismiss, isDismissed) -> {
                    String redirectData = null;
                    if (effect != null) {
                        switch (effect) {
                            case "REDIRECT": {
                                // Only targets for the "ANDROID" platform open a VIEW intent for
                                // the parsed URI. A failure to start the activity is logged, and
                                // the click is still saved below.
                                if (target != null && target_platform.equals("ANDROID")) {
                                    try {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(target));
                                        Track.getActivity(getContext()).startActivity(i);
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            }
                            // Each top-level key of the JSON target becomes a string entry in the
                            // map. getString coerces numbers and booleans to text. Nothing happens
                            // when no redirect listener is set.
                            case "CALLBACK": {
                                if (target != null && target_platform.equals("ANDROID")) {
                                    try {
                                        JSONObject target_object = new JSONObject(target);
                                        if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                            HashMap<String, String> keyValuePair = new HashMap<>();
                                            Iterator<String> keys = target_object.keys();
                                            while (keys.hasNext()) {
                                                String key = keys.next();
                                                keyValuePair.put(key, target_object.getString(key));
                                            }
                                            Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(keyValuePair);
                                        }
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            }
                            // The target must be JSON with "eventName". "properties" is optional
                            // and defaults to an empty object. A missing eventName throws inside
                            // the try, so no event is tracked.
                            case "TRACK_EVENT":
                                if (target != null) {
                                    try {
                                        JSONObject targetObject = new JSONObject(target);
                                        String eventName = targetObject.getString("eventName");
                                        JSONObject properties = new JSONObject();
                                        if (targetObject.has("properties")) {
                                            properties = targetObject.getJSONObject("properties");
                                        }
                                        Plotline.track(eventName, properties);
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            // A reward has no local action. Its target is passed as redirectData
                            // to the saved click.
                            case "REWARD":
                                if (target != null && target_platform.equals("ANDROID")) {
                                    redirectData = target;
                                }
                                break;
                            case "IDENTIFY_USER":
                                if (target != null) {
                                    try {
                                        JSONObject userAttributes = new JSONObject(target);
                                        Plotline.identify(userAttributes);
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            // The target must be non-null even though its value is not used. The
                            // permission request goes to the activity found from this view's
                            // context.
                            case "REQUEST_PUSH_PERMISSION":
                                if (target != null) {
                                    try {
                                        PlotlinePush.requestPushPermission(Track.getActivity(getContext()));
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            case "REDIRECT_TO_SETTINGS":
                                if (target != null) {
                                    try {
                                        PlotlinePush.redirectToSettings(Track.getActivity(getContext()));
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            // Reads "copyText" and "copyToast" from the JSON target. If copyText
                            // is missing, nothing is copied. If only copyToast is missing, the
                            // text is copied but no toast is shown.
                            case "COPY_TEXT":
                                if (target != null) {
                                    try {
                                        JSONObject copyObject = new JSONObject(target);
                                        // Copying value to clipboard
                                        Activity activity = Track.getActivity(getContext());
                                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Plotline", copyObject.getString("copyText"));
                                        clipboard.setPrimaryClip(clip);
                                        // Showing toast
                                        Toast toast = Toast.makeText(activity, copyObject.getString("copyToast"), Toast.LENGTH_LONG);
                                        toast.show();
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                        }
                    }
                    if (effect != null) {
                        // Every click with an effect is saved, including effects not handled
                        // above. "END" and "REDIRECTANDEND" mark the action as ending the flow. A
                        // missing widget id is sent as an empty string.
                        APIHelper.saveFlowAction((widget.id != null ? widget.id : ""), storyHeaderFlowStep.stepId, null, "click", _componentId, (effect.equals("END") || effect.equals("REDIRECTANDEND")), redirectData, effect, target, labels);
                    }
                });
                // buildContentView may return null. The stories view is then shown alone inside
                // the vertical wrapper.
                if (headerView != null) {
                    linearLayout.addView(headerView);
                }
                PlotlineStoriesView storiesView = new PlotlineStoriesView(getContext(), widget);
                linearLayout.addView(storiesView);
                PlotlineWidget.this.view = linearLayout;
            } else {
                // With no header step, the stories view becomes the content directly, without a
                // wrapper.
                PlotlineWidget.this.view = new PlotlineStoriesView(getContext(), widget);
            }
            // view was just assigned a new object on both branches above, so this check is
            // normally false. It mirrors loadView, where the builder can return null.
            if (this.view == null) {
                if (plotlineWidgetListener != null) {
                    plotlineWidgetListener.onWidgetReady(0, 0);
                }
            } else {
                // The old content is removed before the element-id check. A result that belongs to
                // another id therefore still clears this view.
                this.removeAllViews();
                // Drops results fetched for an element id this view no longer shows, for example
                // after setElementId changed it while the fetch was running. The stored ids are
                // then cleared and (0, 0) is reported.
                if (widget.clientElementId != null && clientElementId != null && widget.clientElementId.equals(clientElementId)) {
                    addView(this.view);
                    // storySettings.padding is ordered top, right, bottom, left. Example: [8, 16,
                    // 8, 16] gives top 8, right 16, bottom 8 and left 16, reordered here into
                    // setPadding's left, top, right, bottom order.
                    int top = (int) PlotlineFlowUtils.pxFromDp(widget.content.storySettings.padding[0]);
                    int right = (int) PlotlineFlowUtils.pxFromDp(widget.content.storySettings.padding[1]);
                    int bottom = (int) PlotlineFlowUtils.pxFromDp(widget.content.storySettings.padding[2]);
                    int left = (int) PlotlineFlowUtils.pxFromDp(widget.content.storySettings.padding[3]);
                    this.view.setPadding(left, top, right, bottom);
                    // Reports the content's size once, after its first layout. The size is width
                    // and height plus margins, converted with dpFromPx and truncated to an int.
                    this.view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            PlotlineWidget.this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // Fetch the dimensions of the view
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) PlotlineWidget.this.view.getLayoutParams();
                            int requiredWidth = PlotlineWidget.this.view.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                            int requiredHeight = PlotlineWidget.this.view.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                            int requiredWidthDP = (int) PlotlineFlowUtils.dpFromPx(requiredWidth);
                            int requiredHeightDP = (int) PlotlineFlowUtils.dpFromPx(requiredHeight);
                            DebugHelper.log("Plotline Widget:" + requiredWidthDP + ", " + requiredHeightDP);
                            if (plotlineWidgetListener != null) {
                                plotlineWidgetListener.onWidgetReady(requiredWidthDP, requiredHeightDP);
                            }
                        }
                    });
                } else {
                    PlotlineWidget.this.clearStoredIds();
                    if (plotlineWidgetListener != null) {
                        plotlineWidgetListener.onWidgetReady(0, 0);
                    }
                }
            }
        });
    }

    /**
     * Builds the flow step's content on the main looper and swaps it in. It is called on first
     * load and again from the liquid-attribute monitor, so each call rebuilds the whole view from
     * the step's current data.
     */
    public void loadView(final FlowStep flowStep) {
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {
            // The click handler below runs on each user action. It performs the effect locally and
            // then saves the click through APIHelper.
            view = PlotlineContentView.buildContentView(getContext(), flowStep, (_stepId, _componentId, effect, target, target_platform, requireDismiss, isDismissed) -> {
                String redirectData = null;
                if (effect != null ) {

                    switch(effect){

                        // A VIEW intent is started only when the target platform is "ANDROID". Any
                        // failure is logged, and the click is still saved.
                        case "REDIRECT": {
                            if (target != null && target_platform.equals("ANDROID")) {
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(target));
                                    Track.getActivity(getContext()).startActivity(i);
                                } catch (Exception e) {
                                    DebugHelper.printStackTrace(e);
                                }
                            }
                            break;
                        }

                        // Flattens the top-level keys of the JSON target into a string map for the
                        // app's redirect listener. Parse errors and a missing listener both skip
                        // the callback.
                        case "CALLBACK": {
                            if (target != null && target_platform.equals("ANDROID")) {
                                try {
                                    JSONObject targetObject = new JSONObject(target);
                                    if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                        HashMap<String, String> keyValuePair = new HashMap<>();
                                        Iterator<String> keys = targetObject.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            keyValuePair.put(key, targetObject.getString(key));
                                        }
                                        Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(keyValuePair);
                                    }
                                } catch (Exception e) {
                                    DebugHelper.printStackTrace(e);
                                }
                            }
                            break;
                        }

                        // "eventName" is required and "properties" defaults to an empty object. A
                        // malformed target is logged and no event is tracked.
                        case "TRACK_EVENT":
                            if (target != null) {
                                try {
                                    JSONObject targetObject = new JSONObject(target);
                                    String eventName = targetObject.getString("eventName");
                                    JSONObject properties = new JSONObject();
                                    if (targetObject.has("properties")) {
                                        properties = targetObject.getJSONObject("properties");
                                    }
                                    Plotline.track(eventName, properties);
                                } catch (Exception e) {
                                    DebugHelper.printStackTrace(e);
                                }
                            }
                            break;

                        // The target is forwarded as redirectData in the saved click. No local
                        // action is taken.
                        case "REWARD":
                            if (target != null && target_platform.equals("ANDROID")) {
                                redirectData = target;
                            }
                            break;

                        // The target is parsed as a JSON object of user attributes and passed to
                        // Plotline.identify. A target that does not parse skips the call.
                        case "IDENTIFY_USER":
                            if (target != null) {
                                try {
                                    JSONObject userAttributes = new JSONObject(target);
                                    Plotline.identify(userAttributes);
                                } catch (Exception e) {
                                    DebugHelper.printStackTrace(e);
                                }
                            }
                            break;

                        // These two effects ignore the target's content but require it to be
                        // non-null. They act on the activity found from this view's context.
                        case "REQUEST_PUSH_PERMISSION":
                            if (target != null) {
                                try {
                                    PlotlinePush.requestPushPermission(Track.getActivity(getContext()));
                                } catch (Exception e) {
                                    DebugHelper.printStackTrace(e);
                                }
                            }
                            break;


                        case "REDIRECT_TO_SETTINGS":
                            if (target != null) {
                                try {
                                    PlotlinePush.redirectToSettings(Track.getActivity(getContext()));
                                } catch (Exception e) {
                                    DebugHelper.printStackTrace(e);
                                }
                            }
                            break;

                        // The text is copied before the toast text is read. A target without
                        // "copyToast" still updates the clipboard.
                        case "COPY_TEXT":
                            if (target != null) {
                                try {
                                    JSONObject copyObject = new JSONObject(target);
                                    // Copying value to clipboard
                                    Activity activity = Track.getActivity(getContext());
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Plotline", copyObject.getString("copyText"));
                                    clipboard.setPrimaryClip(clip);
                                    // Showing toast
                                    Toast toast = Toast.makeText(activity, copyObject.getString("copyToast"), Toast.LENGTH_LONG);
                                    toast.show();
                                } catch (Exception e) {
                                    DebugHelper.printStackTrace(e);
                                }
                            }
                            break;

                    }

                }
                // Uses the widgetId field instead of a widget object, so a click after
                // clearStoredIds is saved with an empty widget id. The end flag is true only for
                // "END" and "REDIRECTANDEND".
                if (effect != null) {
                    APIHelper.saveFlowAction((PlotlineWidget.this.widgetId != null ? PlotlineWidget.this.widgetId : ""), flowStep.stepId, null, "click", _componentId, (effect.equals("END") || effect.equals("REDIRECTANDEND")), redirectData, effect, target, labels);
                }
            });
            // A null build result reports (0, 0) and keeps the existing children.
            if(view == null) {
                if (plotlineWidgetListener != null) {
                    plotlineWidgetListener.onWidgetReady(0,0);
                }
            } else {
                removeAllViews();
                // The step must carry this view's current element id. A mismatch removes the
                // content, clears the stored ids and reports (0, 0), so a stale result is never
                // displayed.
                if (flowStep != null && flowStep.clientElementId != null && clientElementId != null && flowStep.clientElementId.equals(clientElementId)) {
                    addView(view);
                    // Reports the size once, after the first layout of the new content. Each
                    // rebuild from the attribute monitor adds a fresh listener and reports again.
                    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // Fetch the dimensions of the view
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                            int requiredWidth = view.getWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                            int requiredHeight = view.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                            int requiredWidthDP = (int)PlotlineFlowUtils.dpFromPx(requiredWidth);
                            int requiredHeightDP = (int)PlotlineFlowUtils.dpFromPx(requiredHeight);
                            DebugHelper.log("Plotline Widget:" + requiredWidthDP + ", " + requiredHeightDP);
                            if(plotlineWidgetListener != null) {
                                plotlineWidgetListener.onWidgetReady(requiredWidthDP,requiredHeightDP);
                            }
                        }
                    });
                } else {
                    clearStoredIds();
                    if (plotlineWidgetListener != null) {
                        plotlineWidgetListener.onWidgetReady(0,0);
                    }
                }
            }
        });
    }

    /**
     * Callback with no arguments and no result, declared as a nested type of this class.
     */
    public interface WidgetsReadyCallback {
        void onWidgetsReady();
    }

}
