/*
 * Keeps two kinds of state. The first is a catalog of flows by id, with a reverse index from
 * trigger event to flow ids. The second is a queue of parsed steps for the one active flow, with
 * activeFlowIndex as a cursor into it. addData fills the catalog and addQueue replaces the queue.
 * actOnQueue checks the step at the cursor against incoming trigger events, the manual-launch
 * flag, the current page or the on-screen element, then calls showFlowStep. The listener passed to
 * Flows.showFlow moves the cursor forward after a show, jumps to a named step on goToStep, or
 * clears the queue on endFlow. flows is a ConcurrentHashMap, while the trigger index and the queue
 * are plain collections.
 */
package so.plotline.insights.Models;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.NullSafeMap;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Track;

public class FlowStore {
    public Map<String, Flow> flows = new ConcurrentHashMap<>();
    public Map<String, Set<String>> triggerEvents = new HashMap<>();

    public ArrayList<FlowStep> activeFlowArray = new ArrayList<>();
    /**
     * Cursor into activeFlowArray: steps before it have been shown, and a value equal to the size
     * means the queue is used up.
     */
    public Integer activeFlowIndex = 0;
    public String activeFlowId = "";
    public String activeJourneyId = "";

    public FlowStep peekActiveFlowStep() {
        // A cursor at or past the end yields null, e.g. three steps with index 3.
        if (activeFlowArray != null && activeFlowIndex != null && activeFlowArray.size() > activeFlowIndex) {
            return activeFlowArray.get(activeFlowIndex);
        } else {
            return null;
        }
    }

    /**
     * The cursor moves only when a step exists, so popping an empty or finished queue leaves it
     * unchanged.
     */
    public FlowStep popActiveFlowStep() {
        FlowStep currentStep = peekActiveFlowStep();
        if (currentStep == null) {
            return null;
        } else {
            activeFlowIndex++;
            return currentStep;
        }
    }

    public void clearActiveFlowArray() {
        activeFlowArray.clear();
        activeFlowIndex = 0;
    }

    public void clearFlows() {
        if (flows != null && flows.size() > 0) {
            flows.clear();
            triggerEvents.clear();
        }
    }

    /**
     * Compares with element 0 whatever the cursor is, so a step reached again through goToStep
     * still counts as first.
     */
    public boolean isFirstStep(String stepId) {
        if (activeFlowArray != null && !activeFlowArray.isEmpty()) {
            FlowStep activeFlowFirstStep = activeFlowArray.get(0);
            return activeFlowFirstStep.stepId.equals(stepId);
        }
        return false;
    }

    public Flow getFlow(String flowId) {
        return flows.get(flowId);
    }

    /**
     * Unlinks the flow id from each of its trigger sets and leaves emptied sets in the index; the
     * map entry is dropped only when the flow lists no trigger events, and when called from
     * addData the put right after overwrites it.
     */
    public void removeFlow(String flowId) {
        if (flowId == null || !flows.containsKey(flowId)) return;
        Flow flow = flows.get(flowId);
        if (flow == null || flow.triggerEvents == null) return;
        for (String triggerEvent: flow.triggerEvents) {
            if (triggerEvents.containsKey(triggerEvent) && triggerEvents.get(triggerEvent).contains(flow.id)) {
                triggerEvents.get(triggerEvent).remove(flow.id);
            }
        }
        if (flow.triggerEvents.size() == 0) flows.remove(flowId);
    }

    public void addData(JSONArray flowsData) {
        for (int i = 0; i < flowsData.length(); i++) {
            try {
                JSONObject flowData = flowsData.getJSONObject(i);
                Flow flow = new Flow(flowData);

                // A flow is kept only if its id is non-null and non-empty, triggerEvents,
                // userFilter and flowType are non-null, and it has a clientElementId or a valid
                // selector; any other entry is dropped without a log.
                if (flow.id != null && flow.triggerEvents != null && flow.userFilter != null && flow.flowType != null &&
                        (flow.clientElementId != null || ClientElementSelector.isValid(flow.clientElementSelector))
                        && !flow.id.equals("")) {
                    // A repeated id replaces the earlier flow and the trigger links of the older
                    // copy.
                    removeFlow(flow.id);
                    flows.put(flow.id, flow);

                    // Each event's set is created on first use, so one event can map to several
                    // flows.
                    for (String triggerEvent : flow.triggerEvents) {
                        if (!triggerEvents.containsKey(triggerEvent)) {
                            triggerEvents.put(triggerEvent, new HashSet<String>());
                        }
                        triggerEvents.get(triggerEvent).add(flow.id);
                    }
                    if (flow.flowType.equals("DECISION")) {
                        DecisionTask.insertDecision(flow);
                    }
                }

            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }

    }

    public void addQueue(String flowId, String journeyId, JSONArray stepsData) {
        // We don't store and process data if study is currently running
        if (Plotline.getInstance().getStudyShown()) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING, NullSafeMap.of("flowId", flowId, "journeyId", journeyId));
            return;
        }

        // Prevent queueing the same flow again while it still has steps left
        if (activeFlowArray.size() > activeFlowIndex && activeFlowId.equals(flowId)) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_FLOW_ALREADY_ACTIVE, NullSafeMap.of("flowId", flowId, "journeyId", journeyId));
            return;
        }

        // Clearing first keeps the old flow's steps out of the new queue and restarts the cursor
        // at 0.
        clearActiveFlowArray();
        activeFlowId = flowId;
        activeJourneyId = journeyId;
        for (int i = 0; i < stepsData.length(); i++) {
            try {
                FlowStep flowStep = new FlowStep(stepsData.getJSONObject(i));
                // Unusable steps are dropped, so queue positions can differ from positions in
                // stepsData, and the queue can end up empty.
                if (!flowStep.isInitialized) continue;
                activeFlowArray.add(flowStep);
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }
    }

    /**
     * compositeTriggerEvents selects the path: null means the step waits for a page and an
     * element, and non-null means it is matched against those events.
     */
    public void actOnQueue(Context context, Set<String> compositeTriggerEvents, boolean shouldLaunchManually) {
        Activity activity = Track.getDisplayActivity(context);

         //This check is performed before because even if the activity is null the flow won't be shown
        if (activity == null || Plotline.getInstance().getStudyShown()) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_NULL_ACTIVITY_OR_ACTIVE_CAMPAIGN, null);
            return;
        }

        final FlowStep activeFlowStep = peekActiveFlowStep();

        // Step without triggers or element is shown right away
        if (activeFlowStep != null && activeFlowStep.triggerEvents.size() == 0 && activeFlowStep.clientElementId.isEmpty()
                && !ClientElementSelector.isValid(activeFlowStep.clientElementSelector) && compositeTriggerEvents == null) {
            showFlowStep(activity);
            return;
        }

        if (activeFlowStep == null || activeFlowStep.triggerEvents.size() == 0) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_EMPTY_STEP_OR_EMPTY_TRIGGERS, null);
            return;
        }

        // Manual launch skips event, page and element matching, but only for a step that has
        // triggers, since the check above runs first.
        if (shouldLaunchManually) {
            showFlowStep(activity);
            return;
        }

        if (compositeTriggerEvents != null) {
            // Non-element flow
            if (!activeFlowStep.clientElementId.isEmpty() || ClientElementSelector.isValid(activeFlowStep.clientElementSelector)) {
                DebugHelper.sendDebugEvent(DebugCode.PL_E_NON_ELEMENT_HAS_ELEMENT_IDS, NullSafeMap.of("stepId", FlowStep.getStepId(activeFlowStep), "flowId", activeFlowId));
                return;
            }

            // Composite TE check
            Set<String> setCopy = new HashSet<>(activeFlowStep.triggerEvents);
            setCopy.retainAll(compositeTriggerEvents);

            if (setCopy.isEmpty()) {
                DebugHelper.sendDebugEvent(DebugCode.PL_E_TRIGGER_EVENT_MISMATCH, NullSafeMap.of("stepId", FlowStep.getStepId(activeFlowStep), "flowId", activeFlowId));
                return;
            }

            showFlowStep(activity);
        } else {
            if (activeFlowStep.clientElementId.isEmpty() && !ClientElementSelector.isValid(activeFlowStep.clientElementSelector)) {
                DebugHelper.sendDebugEvent(DebugCode.PL_E_MISSING_ELEMENT_ID_OR_SELECTOR, NullSafeMap.of("stepId", FlowStep.getStepId(activeFlowStep), "flowId", activeFlowId));
                return;
            }

            // The current page name acts as the trigger here, so it must be listed among the
            // step's trigger events.
            if (!activeFlowStep.triggerEvents.contains(Plotline.getInstance().getCurrentPage())) {
                DebugHelper.sendDebugEvent(DebugCode.PL_E_PAGE_NOT_IN_STEP_TRIGGERS, NullSafeMap.of("stepId", FlowStep.getStepId(activeFlowStep), "flowId", activeFlowId));
                return;
            }

            // The lookup reports back through the listener, and showFlowStep then peeks the cursor
            // again, so if the queue changed in between, the step shown can differ from the one
            // checked.
            PlotlineInternal.getInstance().getViewPositionCallback().getViewPosition(activity, activeFlowStep.clientFragmentId, activeFlowStep.clientElementId, activeFlowStep.clientElementSelector, new PlotlineViewPositionCompleteListener() {
                @Override
                public void onViewReady(ViewPosition viewPosition) {
                    if (viewPosition != null) {
                        showFlowStep(activity);
                    } else {
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_NOT_VISIBLE, NullSafeMap.of("stepId", FlowStep.getStepId(activeFlowStep), "flowId", activeFlowId));
                    }
                }
            });
        }
    }

    public void showFlowStep(Activity activity) {
        // Shows whatever sits at the cursor now; no step is passed in.
        FlowStep flowStep = peekActiveFlowStep();

        if (flowStep == null) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_NO_ACTIVE_STEP, null);
            return;
        }

        DebugHelper.log("Showing Flow Step " + flowStep.stepId);

        Flows.showFlow(activity, flowStep, new Flows.FlowStepListener() {
            @Override
            public void onShow(String flowStepId) {
                // The session count rises whenever the shown id matches the queue's first step,
                // including a return to it via goToStep.
                if (isFirstStep(flowStepId)) {
                    Plotline.getInstance().incrementSessionCount();
                }
                // The cursor advances only once the step is reported shown, so a step that never
                // shows stays next in line.
                popActiveFlowStep();

                DebugHelper.log("Shown Flow Step " + flowStepId);
                // The last-step flag compares the size with the already advanced cursor; e.g. with
                // 3 steps, showing the third moves the index to 3, so the flag is true.
                APIHelper.saveFlowAction(activeFlowId, flowStepId, activeJourneyId, "show", "", activeFlowArray.size() == activeFlowIndex, null, null, null);
            }

            @Override
            public void endFlow(String flowStepId) {
                // activeFlowId is kept, but with an empty queue addQueue's same-flow guard no
                // longer blocks a new queue for it.
                clearActiveFlowArray();
            }

            @Override
            public void goToStep(String currentFlowStepId, String goToStepId) {
                // The first step with a matching id wins and becomes the next peek without being
                // shown here; an unknown id leaves the cursor as it was.
                for (int i = 0; i < activeFlowArray.size(); i++) {
                    if (activeFlowArray.get(i).stepId.equals(goToStepId)) {
                        activeFlowIndex = i;
                        return;
                    }
                }
            }
        });
    }
}
