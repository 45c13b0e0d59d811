/*
 * Polls on the main thread for on-screen elements that should start flows, or keep showing them,
 * on one page. Each pass of intervalFunction first checks global Plotline state. When no study is
 * shown and the user has not scrolled within the scroll interval, it collects search objects for
 * the active flow step and for element-anchored flows triggered by the current page. When a study
 * is shown, it re-measures the active step's anchor view and dismisses the step if the view moved
 * or left the screen. Collected objects go to the view position callback, and found elements
 * either advance the flow queue or go through an eligibility check that triggers campaigns. A
 * scroll listener feeds lastScrolled, runNextLoop posts each next pass, and
 * elementsCompletedSearch holds search ids that are already handled.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewsPresenceListener;
import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

public class ElementSearchTask {

    /**
     * The page this task is bound to. A pass that runs while any other page is current returns
     * without rescheduling, which ends the polling chain.
     */
    private String searchPage;
    /**
     * Search ids already handled: active-step elements that were found, and eligible flows without
     * repeatTrigger. Page-triggered flows whose id is in this set are skipped on later passes
     * until clearElementsCompletedSearch empties it. The active step's own search object is added
     * without checking this set.
     */
    private HashSet<String> elementsCompletedSearch = new HashSet<>();
    /**
     * When true, the next pass detaches the scroll listener and returns without posting another
     * pass, so the loop stops.
     */
    private boolean shouldStop = false;
    /**
     * Kept in a field so that the same listener instance can later be removed from the view tree
     * observer.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

    public void setShouldStop(boolean shouldStop) {
        this.shouldStop = shouldStop;
    }

    /**
     * Starts at 0, so the scroll quiet-period check passes from the very first pass.
     */
    private long lastScrolled = 0; // in Millis

    /**
     * Element searches pause until getScrollIntervalMillis has passed since this timestamp. For
     * example, with a 500 ms interval and a scroll at time t, a pass at t+300 skips the search and
     * a pass at t+600 runs it.
     */
    public void notifyScroll() {
       lastScrolled = System.currentTimeMillis();
       DebugHelper.log("Scrolled");
    }
    /**
     * The scroll listener goes on the decor view of whichever activity is resumed at construction.
     * If none is resumed, no listener is added and scrolling never delays searches. The
     * constructor does not start polling; a caller must invoke intervalFunction or runNextLoop.
     */
    public ElementSearchTask(String page) {
        searchPage = page;
        onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                notifyScroll();
            }
        };
        Activity activity = Plotline.getInstance().getResumedActivity();
        if (activity != null) {
            try {
                activity.getWindow().getDecorView().getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }

        }
    }

    /**
     * When not initialized, it only reschedules. When flows are disabled, page, activity or
     * fragments are null, or the page differs from searchPage, it returns without rescheduling.
     * When Plotline is disabled, it reschedules without searching.
     */
    public void intervalFunction(Context context) {
        if (Plotline.getInstance().getInitialized()) {
            if (!Plotline.getInstance().getShouldEnableFlows()) return;
            String currentPage = Plotline.getInstance().getCurrentPage();
            Activity activity = Plotline.getInstance().getResumedActivity();
            List<Fragment> fragments = Plotline.getInstance().getCurrentFragments();
            DebugHelper.log("Inspect Page: " + currentPage);
            if (currentPage == null || activity == null || fragments == null) return;
            if (!currentPage.equals(searchPage)) return;
            if (Plotline.getInstance().getShouldDisablePlotline()) {
                runNextLoop(context);
                return;
            }
            if (shouldStop) {
                try {
                    // Removal goes through the currently resumed activity's observer, while
                    // registration used the activity resumed at construction.
                    activity.getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
                return;
            }
            FlowStore flowStore = Plotline.getInstance().getFlowStore();
            List<ElementSearchObject> elementsToBeSearched = new ArrayList<>();
            if (!Plotline.getInstance().getStudyShown() && System.currentTimeMillis() - lastScrolled >= Plotline.getInstance().getScrollIntervalMillis()) {
                // Only when study is not shown and no scroll happened within the scroll interval
                DebugHelper.log("Searching for Elements: " + currentPage);
                FlowStep activeStep = flowStore.peekActiveFlowStep();
                // A step with no trigger events, no element id and no valid selector needs no
                // view, so the queue is acted on at once and the pass reschedules without any view
                // search.
                if (activeStep!= null && activeStep.triggerEvents.size() == 0 && activeStep.clientElementId.isEmpty()
                    && !ClientElementSelector.isValid(activeStep.clientElementSelector)) {
                    // Active step needs no trigger or element, act on the queue directly
                    Plotline.getInstance().getFlowStore().actOnQueue(context, null, false);
                    runNextLoop(context);
                    return;
                }
                // An active step triggered by this page and anchored to an element is searched on
                // every eligible pass and flagged active, which later routes it to actOnQueue
                // instead of an eligibility check.
                if (activeStep != null && activeStep.triggerEvents.contains(currentPage) && (!activeStep.clientElementId.isEmpty() || ClientElementSelector.isValid(activeStep.clientElementSelector))) {
                    ElementSearchObject searchObject = new ElementSearchObject(activeStep.stepId, currentPage, activeStep.clientFragmentId, activeStep.clientElementId, activeStep.marginFilter, activeStep.clientElementSelector);
                    searchObject.setActiveFlow(true);
                    elementsToBeSearched.add(searchObject);
                }
                Set<String> flows = new HashSet<>();
                // flowStore.triggerEvents maps a page to flow ids. The value taken from it can
                // still be null, hence the null check below.
                if (flowStore.triggerEvents.containsKey(currentPage)) {
                    flows = flowStore.triggerEvents.get(currentPage);
                }
                if (flows != null && flows.size() > 0) {
                    for (String flowId: flows){
                        Flow flow = flowStore.flows.get(flowId);
                        // Only flows anchored by an element id or a valid selector are searched.
                        // Flows without an anchor on this page are not handled here.
                        if (flow != null && (!flow.clientElementId.isEmpty() || ClientElementSelector.isValid(flow.clientElementSelector))) {
                            ElementSearchObject searchObject = new ElementSearchObject(flow.id, currentPage, flow.clientFragmentId, flow.clientElementId, flow.marginFilter, flow.clientElementSelector);
                            if (flow.repeatTrigger) searchObject.setRepeatTrigger(true);
                            if (!elementsCompletedSearch.contains(searchObject.getSearchId())) {
                                elementsToBeSearched.add(searchObject);
                            }
                        }
                    }
                }
            } else if (Plotline.getInstance().getStudyShown()) {
                // When study is shown, check if the active flow's intended element is still present
                // Else dismiss the active flow
                FlowStep activeFlowStep = Flows.getInstance().activeStep;
                // Element-type steps that are not sticky, or that show a backdrop, must sit at
                // exactly the window rect recorded in Flows.activePosition. Any shift, even a
                // one-pixel scroll, dismisses them.
                if (activeFlowStep != null && FlowStep.TYPES_ELEMENT.contains(activeFlowStep.stepType) && (!activeFlowStep.isSticky || activeFlowStep.showBackdrop)) {
                    PlotlineInternal.getInstance().getViewPositionCallback().getViewPosition(Plotline.getInstance().getResumedActivity(), activeFlowStep.clientFragmentId, activeFlowStep.clientElementId, activeFlowStep.clientElementSelector, viewPosition -> {
                        try {
                            RectF activeViewPosition = Flows.getInstance().activePosition;
                            // With no recorded position there is nothing to compare against, so
                            // nothing is dismissed.
                            if (activeViewPosition == null) return;
                            RectF viewPos = null;
                            if (viewPosition != null) {
                                viewPos = viewPosition.getViewPositionWindow(activeFlowStep.layout.offsetX, activeFlowStep.layout.offsetY);
                            }
                            if (viewPos == null || !viewPos.equals(activeViewPosition)) {
                                // Element Flow not present, dismiss flow
                                DebugHelper.log("FlowStep out of place, dismissing");
                                if (Flows.getInstance().plotlineViewListener.isShowing())
                                    Flows.getInstance().plotlineViewListener.onAction(activeFlowStep.stepId, null, null, null, null, true, true);
                            }
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    });
                } else if (activeFlowStep != null && (!activeFlowStep.clientElementId.isEmpty() || ClientElementSelector.isValid(activeFlowStep.clientElementSelector))) {
                    // Other element-anchored steps are dismissed only when the view is gone or
                    // falls outside the screen under marginFilter, so an anchor that moves but
                    // stays visible keeps its step.
                    PlotlineInternal.getInstance().getViewPositionCallback().getViewPosition(Plotline.getInstance().getResumedActivity(), activeFlowStep.clientFragmentId, activeFlowStep.clientElementId, activeFlowStep.clientElementSelector, viewPosition -> {
                        try {
                            RectF viewPos = null;
                            if (viewPosition != null) {
                                viewPos = viewPosition.getViewPositionWindow(activeFlowStep.layout.offsetX, activeFlowStep.layout.offsetY);
                            }
                            if (viewPos == null || !PlotlineFlowUtils.isViewVisibleInScreen(Track.getActivity(context), viewPos, activeFlowStep.marginFilter)) {
                                // Element Flow not present, dismiss flow
                                DebugHelper.log("FlowStep out of place, dismissing");
                                if (Flows.getInstance().plotlineViewListener.isShowing())
                                    Flows.getInstance().plotlineViewListener.onAction(activeFlowStep.stepId, null, null, null, null, true, true);
                            }
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    });
                }
            }

            // While a study is shown, no element search runs. The position checks above report
            // asynchronously, so this pass reschedules at once without waiting for them.
            if (Plotline.getInstance().getStudyShown()) {
                runNextLoop(context);
                return;
            }

            if (elementsToBeSearched.size() > 0) {
                JSONArray elements = new JSONArray();
                for (ElementSearchObject element : elementsToBeSearched) {
                    elements.put(element.clientElementId + "," + element.clientFragmentId);
                }
                DebugHelper.log("Inspect Element:" + elements.toString());
            }
            // areViewsPresent is called even when the list is empty. The next pass is posted only
            // from inside onViewsPresent, so the chain continues only once this callback fires.
            PlotlineInternal.getInstance().getViewPositionCallback().areViewsPresent(activity, elementsToBeSearched, new PlotlineViewsPresenceListener() {
                @Override
                public void onViewsPresent(List<ElementSearchObject> elementsPresentList) {
                    boolean foundActiveFlow = false;
                    List<Campaign> elementsToCheckEligibilityFor = new ArrayList<>();
                    // PAGE flows with no trigger events and either a journey id or a "BE" trigger
                    // source are added on every such pass, whether or not any element was found.
                    // They are used only when no active-step element was found.
                    for (Map.Entry<String, Flow> stringFlowEntry : flowStore.flows.entrySet()) { // check/refresh eligibility for Page Flows
                        Flow flow = stringFlowEntry.getValue();
                        if (flow != null && flow.flowType.equals("PAGE") && flow.triggerEvents.size() == 0 && (flow.journeyId != null || flow.triggerSource.equals("BE")))
                            elementsToCheckEligibilityFor.add(flow);
                    }
                    for (ElementSearchObject searchObject: elementsPresentList) {
                        if (searchObject.getActiveFlow()) {
                            // For Active Element Flow, no need to fire eligibility checks
                            foundActiveFlow = true;
                            elementsCompletedSearch.add(searchObject.getSearchId());
                        } else {
                            Flow flow = Plotline.getInstance().getFlowStore().flows.get(searchObject.flowId);
                            if (flow != null)
                                elementsToCheckEligibilityFor.add(flow);
                        }
                    }
                    // A found active-step element takes priority: the queue is advanced and no
                    // eligibility check runs for the other flows in this pass.
                    if (foundActiveFlow) {
                        Plotline.getInstance().getFlowStore().actOnQueue(context, null, false);
                    } else if (elementsToCheckEligibilityFor.size() > 0) {
                        DebugHelper.log("Eligibility check start with " + elementsToCheckEligibilityFor.size() + " campaigns");
                        Campaign.checkEligibility(elementsToCheckEligibilityFor, (elementsEligible, elementsNotEligible) -> {
                            DebugHelper.log("Found Eligible campaigns: " + elementsEligible.size());
                            // When nothing is eligible, no search id is marked complete, so the
                            // same flows are searched again on the next pass.
                            if (elementsEligible.size() == 0) return;
                            try {
                                List<String> elementEligibleFlows = new ArrayList<>();
                                for (Campaign campaign: elementsEligible) {
                                    // Only FLOW campaigns still present in the store can mark
                                    // elements complete. All eligible campaigns are still passed
                                    // to triggerCampaign below.
                                    if (campaign.campaignType.equals("FLOW")) {
                                        Flow flow = Plotline.getInstance().getFlowStore().flows.get(campaign.id);
                                        if (flow != null)
                                            elementEligibleFlows.add(flow.id);
                                    }
                                }
                                for (ElementSearchObject searchObject: elementsPresentList) {
                                    if (elementEligibleFlows.contains(searchObject.flowId)) {
                                        // This element is eligibile so if this is not a repeat trigger
                                        // Don't need this flow to be retriggered.
                                        if (!searchObject.getRepeatTrigger())
                                            elementsCompletedSearch.add(searchObject.getSearchId());
                                    }
                                }
                                Track.triggerCampaign(elementsEligible, null, null, null, context, false);
                            } catch (Exception e) {
                                DebugHelper.printStackTrace(e);
                            }
                        });
                    } // endof getting eligible campaigns
                    // Posted right after the eligibility check is started, without depending on
                    // its result.
                    runNextLoop(context);
                    // Debug Data
                    if (elementsPresentList.size() > 0) {
                        JSONArray elements = new JSONArray();
                        for (ElementSearchObject element : elementsPresentList) {
                            elements.put(element.clientElementId + "," + element.clientFragmentId);
                        }
                        DebugHelper.log("Elements Found:" + elements.toString());
                    }
                }
            });
        } else {
            runNextLoop(context);
        }
    }

    /**
     * Lets flows that were marked complete be found and triggered again on later passes.
     */
    public void clearElementsCompletedSearch() {
        try {
            elementsCompletedSearch.clear();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Each call posts one extra delayed pass on the main looper, and every pass that reaches a
     * runNextLoop posts the next one. Calling this while a chain is already running therefore
     * starts a second, parallel chain.
     */
    public void runNextLoop(Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(
                () -> intervalFunction(context),
                Plotline.getInstance().getSearchIntervalMillis()
        );
    }
}
