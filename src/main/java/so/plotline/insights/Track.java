/*
 * Tracks a host-app event and turns it into analytics and, where configured, an on-screen
 * campaign. A tracked name is first widened into a set of composite events, using rules keyed by
 * the raw name and matched against its properties. That whole set then drives each later step:
 * acting on the flow queue, routing analytics (sent now, batched or dropped), and collecting flow,
 * study and journey ids from each store's triggerEvents map. The gathered campaigns pass an
 * eligibility check and then a server trigger call, whose campaignType decides what is shown. All
 * shared state lives in the Plotline singleton and its flow, study and journey stores.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EventTask;
import so.plotline.insights.Database.UpdateWidgetTask;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.NullSafeMap;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.EventObject;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.Journey;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Study;
import so.plotline.insights.Network.APICompletionCallbackWithFailure;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Tasks.AsyncTaskHelper;
import so.plotline.insights.Tasks.CompositeEventsTask;
import so.plotline.insights.Tasks.DelayRunTask;
import so.plotline.insights.Tasks.EventsBatchUploader;

/**
 * Holds no fields. Every method is static and reads or changes state through
 * Plotline.getInstance().
 */
public class Track {

    /**
     * Runs the event through composite expansion, event registration, the flow queue, analytics
     * routing, EventTask and campaign collection, in that order. The context may be null, as the
     * shorter overloads pass; display code later falls back to the resumed activity.
     */
    public static void track(String eventName, JSONObject properties, Context context) {
        JSONObject eventProperties = Utils.getCleanedProperties(properties);

        // Before initialization the cleaned event is only buffered through addPreInitEvent. No
        // registration, analytics or campaign lookup happens for it in this call.
        if(!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().addPreInitEvent(eventName, eventProperties);
            return;
        }

        Plotline plotline = Plotline.getInstance();

        // The raw name is seeded into the set so that later loops treat it the same as any derived
        // composite name. Being a set, it holds each name once even if a rule also yields the raw
        // name.
        Set<String> compositeEvents = new HashSet<>();
        compositeEvents.add(eventName);

        // Only names missing from plotline.getEvents() are registered, and only the property keys
        // are sent, not their values. With null properties the key list is empty.
        if(plotline.shouldRegisterAttributesEvents()) {
            if(!plotline.getEvents().contains(eventName)) {
                ArrayList<String> propertyKeys = new ArrayList<>();
                if(eventProperties != null) {
                    Iterator<String> keys = eventProperties.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        propertyKeys.add(key);
                    }
                }
                APIHelper.registerEvent(eventName, propertyKeys, null, null);
            }
        }

        // Expansion needs non-null properties and a non-empty rule map, and it looks up rules by
        // the raw event name only. For example, "purchase" with {amount: 500} adds to the set
        // whatever names getEligibleCompositeEvents returns from the rules stored under
        // "purchase".
        if (eventProperties != null && plotline.getCompositeCodeEventsMap().size() > 0) {
            ArrayList<JSONObject> compositeEventsList = plotline.getCompositeCodeEventsMap().get(eventName);
            if (compositeEventsList != null && compositeEventsList.size() > 0) {
                ArrayList<String> eligibleCompositeEvents = CompositeEventsTask.getEligibleCompositeEvents(compositeEventsList, eventProperties);
                compositeEvents.addAll(eligibleCompositeEvents);
            }
        }

        // The flow queue is acted on with the full set of composite names before any analytics or
        // campaign lookup, with launchManually false.
        Plotline.getInstance().getFlowStore().actOnQueue(context, compositeEvents, false);

        String metricEventsType = Plotline.getInstance().getMetricEventsType();
        // Analytics routing runs when the type is "ALL" or "SELECTED", or when any metric events
        // are configured. With another type and no metric events this whole block is skipped, but
        // EventTask below still runs.
        if(metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED")
                || Plotline.getInstance().getMetricEvents().size() > 0) {
            JSONArray eligibleEvents = new JSONArray();
            try {
                for(String compositeEvent: compositeEvents) {
                    JSONObject event = new JSONObject();
                    event.put("eventName", compositeEvent);
                    // Only the raw event carries the properties. Composite entries are sent with
                    // just their eventName.
                    if(eventProperties != null && eventName.equals(compositeEvent)) {
                        event.put("properties", eventProperties);
                    }

                    // Routing priority: metric events are collected for one immediate call;
                    // otherwise "ALL" batches every name. "SELECTED" batches only names in
                    // getStoredEvents(), and the rest are dropped. Example: SELECTED, metric
                    // {checkout}, stored {login}: checkout is sent now, login is batched, scroll
                    // is dropped.
                    if(Plotline.getInstance().getMetricEvents().contains(compositeEvent)) {
                        eligibleEvents.put(event);
                    } else if(metricEventsType.equals("ALL")) {
                        EventsBatchUploader.insertEvent(new EventObject(event));
                    } else if(metricEventsType.equals("SELECTED") && Plotline.getInstance().getStoredEvents().contains(compositeEvent)) {
                        EventsBatchUploader.insertEvent(new EventObject(event));
                    }
                }
            } catch (JSONException e) {
                // A JSONException ends the loop early. Names already routed stay queued or
                // collected, and eligibleEvents still goes out below.
                DebugHelper.printStackTrace(e);
            }

            // Send metric events directly instead of batching them
            if(eligibleEvents.length() > 0) {
                // Any non-empty data.updatedWidgets array in the reply goes to UpdateWidgetTask.
                // Parse errors and call failures are both ignored, so tracking never fails on this
                // path.
                APIHelper.trackEvent(eligibleEvents, new APICompletionCallbackWithFailure() {
                    @Override
                    public void onCompletion(JSONObject response) {
                        try {
                            JSONObject resData = response.getJSONObject("data");
                            // Update widgets
                            JSONArray widgets = resData.optJSONArray("updatedWidgets");
                            if(widgets != null && widgets.length() > 0) {
                                AsyncTaskHelper.executeAsyncTask(new UpdateWidgetTask(
                                        widgets, true, true
                                ));
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        }

        // Runs for every initialized event, whatever the metric configuration, and receives the
        // raw name, the composite set and the cleaned properties.
        AsyncTaskHelper.executeAsyncTask(new EventTask(eventName, compositeEvents, eventProperties));


        // For each store, this takes the union of campaign ids triggered by any name in the
        // composite set. The set type makes sure a campaign reached through both the raw and a
        // composite name is taken once.
        Set<String> eligibleStudies = new HashSet<>();
        for (String event : compositeEvents) {
            if (plotline.getStudyStore().triggerEvents.containsKey(event)) {
                Set<String> studies = plotline.getStudyStore().triggerEvents.get(event);
                if (studies != null) {
                    eligibleStudies.addAll(studies);
                }
            }
        }

        Set<String> eligibleFlows = new HashSet<>();
        for (String event : compositeEvents) {
            if (plotline.getFlowStore().triggerEvents.containsKey(event)) {
                Set<String> flows = plotline.getFlowStore().triggerEvents.get(event);
                if (flows != null) {
                    eligibleFlows.addAll(flows);
                }
            }
        }

        Set<String> eligibleJourneys = new HashSet<>();
        for (String event : compositeEvents) {
            if (plotline.getJourneyStore().triggerEvents.containsKey(event)) {
                Set<String> journeys = plotline.getJourneyStore().triggerEvents.get(event);
                if (journeys != null) {
                    eligibleJourneys.addAll(journeys);
                }
            }
        }

        // Campaigns are listed as flows, then studies, then journeys. Order within each group
        // follows HashSet iteration and is not defined.
        List<Campaign> campaigns = new ArrayList<>();

        // Take flows
        if (eligibleFlows.size() > 0) {
            for (String flowId : eligibleFlows) {
                Flow flow = plotline.getFlowStore().flows.get(flowId);
                // Flows with a non-empty clientElementId, or with a selector that
                // ClientElementSelector.isValid accepts, are left out of this event path. The
                // clientElementId.isEmpty() call requires that field to be non-null.
                if (flow != null && flow.clientElementId.isEmpty() && !ClientElementSelector.isValid(flow.clientElementSelector)) {
                    campaigns.add(flow);
                }
            }
        }

        // take studies
        if (eligibleStudies.size() > 0) {
            for (String studyId : eligibleStudies) {
                Study study = plotline.getStudyStore().studies.get(studyId);
                // Ids found in triggerEvents but absent from the study map are skipped.
                if (study == null) continue;

                campaigns.add(study);
            }
        }

        // take journeys
        if (eligibleJourneys.size() > 0) {
            for (String journeyId : eligibleJourneys) {
                Journey journey = plotline.getJourneyStore().journeys.get(journeyId);
                if (journey == null) continue;

                campaigns.add(journey);
            }
        }

        checkEligiblityAndTriggerCampaign(campaigns, eventName, compositeEvents, eventProperties, context);
    }

    /**
     * Checks whether the active flow lists any of the composite names among its dismissEvents. If
     * so, eligibility checking moves onto the main thread after the dismissal. If not, it runs at
     * once on the caller's thread. Exceptions on either path are only logged.
     */
    public static void checkEligiblityAndTriggerCampaign(
            final List<Campaign> campaignsToTriggerArray,
            final String eventName,
            final Set<String> compositeEvents,
            final JSONObject eventProperties,
            final Context context
    ) {
        try {
            String activeFlowId = Plotline.getInstance().getFlowStore().activeFlowId;
            // With no active flow, getFlow is expected to yield null here, which sends control to
            // the direct path.
            Flow flow = Plotline.getInstance().getFlowStore().getFlow(activeFlowId);
            // Dismiss the active flow first if one of the events is a dismiss event for it
            if (flow != null && !Collections.disjoint(flow.dismissEvents, compositeEvents)) {
                final Handler handler = new Handler(Looper.getMainLooper());
                // Putting the dismissal and the eligibility check in one main-thread task makes
                // the check run only after dismissActiveFlow has returned. The dismissal itself
                // only happens while getStudyShown() is true.
                handler.post(() -> {
                    try {
                        if (Plotline.getInstance().getStudyShown()) {
                            ActivityCallback.dismissActiveFlow();
                        }
                        checkEligibilityAndTriggerCampaignProcess(campaignsToTriggerArray, eventName, compositeEvents, eventProperties, context);
                    } catch (Exception e) {
                        DebugHelper.printStackTrace(e);
                    }
                });
            } else {
                checkEligibilityAndTriggerCampaignProcess(campaignsToTriggerArray, eventName, compositeEvents, eventProperties, context);
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * An empty list does nothing and is not logged. Campaign.checkEligibility reports eligible and
     * ineligible groups through a callback. The ineligible group is ignored, and a non-empty
     * eligible group is passed to triggerCampaign with launchManually false.
     */
    public static void checkEligibilityAndTriggerCampaignProcess(
            final List<Campaign> campaignsToTriggerArray,
            final String eventName,
            final Set<String> compositeEvents,
            final JSONObject eventProperties,
            final Context context
    ) {
        if (campaignsToTriggerArray.size() > 0) {
            DebugHelper.log("Eligibility check start with " + campaignsToTriggerArray.size() + " campaigns");
            Campaign.checkEligibility(campaignsToTriggerArray, (eligibleCampaigns, inEligibleCampaigns) -> {
                        if (eligibleCampaigns.size() == 0) return;

                        try {
                            DebugHelper.log("Campaign Trigger start with " + eligibleCampaigns.size() + " campaigns");
                            Track.triggerCampaign(eligibleCampaigns, eventName, compositeEvents, eventProperties, context, false);
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    }
            );
        }
    }

    /**
     * Guards come first: an empty list, or a campaign already showing (getStudyShown), ends the
     * call. Over the session limit, only campaigns with shouldIgnoreFreqCap survive. The rest then
     * logs, shows a loader, calls the trigger API and acts on the reply's campaignType.
     */
    public static void triggerCampaign(
            List<Campaign> eligibleCampaigns,
            String eventName,
            Set<String> compositeEvents,
            JSONObject eventProperties,
            Context context,
            boolean launchManually
    ) {
        if (eligibleCampaigns.isEmpty()) return;

        if (Plotline.getInstance().getStudyShown()) return;

        // if flows limit is reached only trigger ignoreFreqCap campaigns
        if (Plotline.getInstance().hasExceededFlowsLimit()) {
            DebugHelper.log("Exceeded Session Campaign Limit");
            List<Campaign> campaigns = new ArrayList<>();
            for (Campaign campaign : eligibleCampaigns) {
                if (campaign.shouldIgnoreFreqCap) {
                    campaigns.add(campaign);
                }
            }
            eligibleCampaigns = campaigns;
        }

        if (eligibleCampaigns.isEmpty()) return;

        // Log Start
        Utils.logStart(eligibleCampaigns);

        // Show loader
        Utils.showLoader(eligibleCampaigns);

        // eligibleCampaigns may be reassigned above, so the lambda captures this effectively final
        // copy instead.
        List<Campaign> finalEligibleCampaigns = eligibleCampaigns;
        // trigger campaign api
        APIHelper.triggerCampaign(eligibleCampaigns, eventName, eventProperties, response -> {
            try {
                JSONObject resData = response.getJSONObject("data");
                String campaignType = resData.getString("campaignType");

                DebugHelper.log("Campaign trigger response received with " + campaignType);

                // Handle not shown campaigns, send analytics
                if (resData.has("newJourneysNotEntered")) {
                    JSONArray newJourneysNotEntered = resData.getJSONArray("newJourneysNotEntered");
                    for (int i = 0; i < newJourneysNotEntered.length(); i++) {
                        JSONObject props = new JSONObject();
                        props.put("journeyId", newJourneysNotEntered.getString(i));
                        Utils.sendPlotlineEvent(
                                "Plotline Control Group Assigned",
                                props, null
                        );
                    }
                }
                // Handle not shown campaigns, send analytics
                if (resData.has("newFlowsNotShown")) {
                    JSONArray newFlowsNotShown = resData.getJSONArray("newFlowsNotShown");
                    for (int i = 0; i < newFlowsNotShown.length(); i++) {
                        JSONObject props = new JSONObject();
                        props.put("flowId", newFlowsNotShown.getString(i));
                        Utils.sendPlotlineEvent(
                                "Plotline Control Group Assigned",
                                props, null
                        );
                    }
                }

                // Handle Campaign Type
                switch (campaignType) {
                    // Nothing is shown. Flows from the request that belong to a journey (non-empty
                    // journeyId) are removed from the flow store, and other flows stay. This has
                    // its own catch, so a failure here does not end the outer handler.
                    case "NONE":
                        try {
                            for (Campaign campaign: finalEligibleCampaigns) {
                                Flow flow = Plotline.getInstance().getFlowStore().getFlow(campaign.id);
                                if (flow != null &&
                                        flow.journeyId != null &&
                                        !flow.journeyId.isEmpty()
                                ) {
                                    Plotline.getInstance().getFlowStore().removeFlow(campaign.id);
                                }
                            }
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                        break;
                    // The server picked a flow. Its steps are queued under flowId and the queue is
                    // acted on at once with the original composite set, and "Plotline Target Group
                    // Assigned" is sent with the flow's labels.
                    case "FLOW":
                        JSONObject flowData = resData.getJSONObject("flowData");
                        String flowId = flowData.getString("flowId");
                        Utils.logTrigger(flowId);

                        String journeyId = null;

                        // For flow coming from BE, it's not compulsory for them to send journeyId
                        String triggerSource = flowData.optString("triggerSource", "FE");
                        if (flowData.has("journeyId") || triggerSource.equals("BE")) {
                            journeyId = flowData.optString("journeyId");
                            // remove the flow from the store
                            Plotline.getInstance().getFlowStore().removeFlow(flowId);
                        }

                        DebugHelper.sendDebugEvent(
                                DebugCode.PL_I_RESPONSE_RECEIVED,
                                NullSafeMap.of(
                                        "journeyId", journeyId,
                                        "flowId", flowId
                                )
                        );

                        // all new flow data
                        JSONArray flows = flowData.getJSONArray("flowSteps");


                        // put it in a flow queue
                        Plotline.getInstance().getFlowStore().addQueue(flowId, journeyId, flows);

                        // Act on the new flow
                        Plotline.getInstance().getFlowStore().actOnQueue(context, compositeEvents, launchManually);

                        // Labels default to an empty object. They are replaced, and written back
                        // onto the stored flow, only when the reply has labels and the flow is
                        // found in the store.
                        JSONObject labels = new JSONObject();
                        if (flowData.has("labels")) {
                            Flow flow = Plotline.getInstance().getFlowStore().flows.get(flowId);
                            if (flow != null) {
                                flow.labels = flowData.getJSONObject("labels");
                                labels = flow.labels;
                            }
                        }

                        // Add journeyId to Track event
                        JSONObject props = new JSONObject().put("flowId", flowId);
                        // Only a null check is made, so an empty journeyId from a BE trigger is
                        // still added.
                        if (journeyId != null) {
                            props.put("journeyId", journeyId);
                        }

                        // Track event
                        Utils.sendPlotlineEvent("Plotline Target Group Assigned", props, labels);

                        break;
                    // The server picked a study. Its settings are parsed here, and the dialog is
                    // built and shown later by a delayed task once its resources load.
                    case "STUDY":
                        JSONObject studyData = resData.getJSONObject("studyData");
                        String studyId = studyData.getString("studyId");
                        Utils.logTrigger(studyId);
                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, NullSafeMap.of("studyId", studyId));

                        // getBoolean throws when the key is absent, so the reply must always carry
                        // showThankYouScreen. Only when it is true is the default text replaced by
                        // thankYouScreenText.
                        Boolean showThankYouScreen = studyData.getBoolean("showThankYouScreen");
                        String thankYouScreenText = "Thanks for your input!";
                        if (showThankYouScreen) {
                            thankYouScreenText = studyData.getString("thankYouScreenText");
                        }
                        JSONArray questionData = studyData.getJSONArray("questions");

                        List<Question> questions = Question.getQuestions(questionData);

                        // Returns from the response lambda: with no parsed questions, no dialog is
                        // scheduled and no target-group event is sent.
                        if (questions.size() == 0) return;

                        // hidePlotline is optional and defaults to false, while delay below is
                        // required and throws when missing.
                        Boolean hidePlotline = false;
                        if (studyData.has("hidePlotline")) {
                            hidePlotline = studyData.getBoolean("hidePlotline");
                        }

                        Integer delay = studyData.getInt("delay");

                        // Copies for capture by the delayed lambda, since thankYouScreenText and
                        // hidePlotline are reassigned above.
                        String finalThankYouScreenText = thankYouScreenText;
                        Boolean finalHidePlotline = hidePlotline;

                        if (studyData.has("labels")) {
                            Study study = Plotline.getInstance().getStudyStore().studies.get(studyId);
                            if (study != null) {
                                study.labels = studyData.getJSONObject("labels");
                            }
                        }

                        // The delay can let the screen or the shown-flag change, so the activity
                        // and getStudyShown() are checked again when the task runs. If either
                        // fails, only a debug event is sent.
                        AsyncTaskHelper.executeAsyncTask(new DelayRunTask(
                                () -> {
                                    Activity activity = getDisplayActivity(context);
                                    if (activity == null || Plotline.getInstance().getStudyShown()) {
                                        DebugHelper.sendDebugEvent(
                                                DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING,
                                                NullSafeMap.of(
                                                        "studyId", studyId
                                                )
                                        );
                                        return;
                                    }

                                    // The session count rises before the dialog is built, so a
                                    // study whose resources then fail still counts.
                                    Plotline.getInstance().incrementSessionCount();

                                    try {
                                        Flows.getInstance().resetActiveLoader();
                                        final StudyDialog dialog =
                                                StudyDialog.newInstance(
                                                        activity,
                                                        studyId,
                                                        questions,
                                                        showThankYouScreen,
                                                        finalThankYouScreenText,
                                                        finalHidePlotline
                                                );

                                        // The flag is set before resources load, which makes
                                        // triggerCampaign return early for other events while
                                        // loading. onResourceFailed sets it back to false. On
                                        // success it stays set in this code.
                                        Plotline.getInstance().setStudyShown(true);
                                        ResourceLoader.loadResources(
                                                activity,
                                                questions,
                                                new ResourceLoader.ResourceLoaderListener() {
                                                    @Override
                                                    public void onResourceLoaded() {
                                                        try {
                                                            dialog.show();

                                                            // Show imp event
                                                            Study study = Plotline.getInstance().getStudyStore().studies.get(studyId);
                                                            JSONObject labels = study != null ? study.labels : null;

                                                            String eventNameSP = "Plotline Study Shown";
                                                            JSONObject eventPropsSP = new JSONObject();
                                                            eventPropsSP.put("studyId", studyId);

                                                            // Each timing is added only when present: apiTime
                                                            // from the first element and loadTime from the
                                                            // second. A null pair adds neither.
                                                            Pair<Long, Long> loadTime = Utils.endLoadTimeTracking(studyId);
                                                            if (loadTime != null) {
                                                                if (loadTime.first != null) {
                                                                    eventPropsSP.put("apiTime", loadTime.first);
                                                                }
                                                                if (loadTime.second != null) {
                                                                    eventPropsSP.put("loadTime", loadTime.second);
                                                                }
                                                            }

                                                            Utils.sendPlotlineEvent(
                                                                    eventNameSP,
                                                                    eventPropsSP,
                                                                    labels
                                                            );
                                                        } catch (Exception e) {
                                                            DebugHelper.printStackTrace(e);
                                                        }
                                                    }

                                                    @Override
                                                    public void onResourceFailed(String message) {
                                                        DebugHelper.log("Failed to load campaign: " + message);

                                                        DebugHelper.sendDebugEvent(
                                                                DebugCode.PL_E_RESOURCE_LOADING_FAILED,
                                                                NullSafeMap.of(
                                                                        "studyId", studyId
                                                                )
                                                        );

                                                        Plotline.getInstance().setStudyShown(false);
                                                    }
                                                });
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                },
                                delay
                        ));
                        break;
                    // The server picked a journey. It is removed from the journey store, its
                    // labels are sent with "Plotline Target Group Assigned", and its next flow is
                    // added to the flow store.
                    case "JOURNEY":
                        JSONObject journeyData = resData.getJSONObject("journeyData");

                        // If we need to get next journey, there'll be a next journey object
                        JSONObject newFlowData = journeyData.getJSONObject("nextFlow");
                        journeyId = newFlowData.getString("journeyId");
                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, NullSafeMap.of("journeyId", journeyId));
                        // remove journey from the store
                        Plotline.getInstance().getJourneyStore().removeJourney(journeyId);


                        JSONObject journeyLabels = null;
                        Journey journey = Plotline.getInstance().getJourneyStore().journeys.get(journeyId);
                        if (journey != null && journey.labels != null) {
                            journeyLabels = journey.labels;
                        }

                        // Track event
                        Utils.sendPlotlineEvent(
                                "Plotline Target Group Assigned",
                                new JSONObject().put("journeyId", journeyId),
                                journeyLabels
                        );

                        // Add next step flow to the flow store
                        JSONArray flowsData = new JSONArray();
                        flowsData.put(newFlowData);
                        Plotline.getInstance().getFlowStore().addData(flowsData);
                        break;
                }
            } catch (JSONException e) {
                // Only JSONException is caught here. Other exceptions from the branches leave this
                // callback.
                DebugHelper.printStackTrace(e);
            }
        });
    }

    /**
     * Passes null context and properties, so a study is shown on the activity that Plotline
     * reports as resumed.
     */
    public static void track(String eventName) {
        track(eventName, null, null);
    }

    public static void track(String eventName, JSONObject properties) {
        track(eventName, properties, null);
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity. A null
     * context, or a chain ending in a non-wrapper base (as an Application's does), gives null.
     */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * Uses the given context when there is one, and otherwise the resumed activity known to
     * Plotline. A FragmentActivity is returned only when STARTED or RESUMED. Any other Activity is
     * returned with no lifecycle check.
     */
    public static Activity getDisplayActivity(Context context) {
        Activity activity = null;
        if (context != null) {
            activity = getActivity(context);
        } else {
            activity = getActivity(Plotline.getInstance().getResumedActivity());
        }

        if (activity == null) return null;

        if (activity instanceof FragmentActivity) {
            if (((FragmentActivity) activity).getLifecycle().getCurrentState() == Lifecycle.State.RESUMED ||
                    ((FragmentActivity) activity).getLifecycle().getCurrentState() == Lifecycle.State.STARTED
                ) {
                return activity;
            } else {
                return null;
            }
        }

        return activity;
    }
}
