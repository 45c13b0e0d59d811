/*
 * Covers journeys, in which one flow hands over to the next. A JOURNEY trigger reply queues the
 * next flow in the FlowStore, and a save-action reply can pass on a further flow. DECISION flows
 * are evaluated on a timer and saved. flowReply builds a trigger reply for a one-step modal flow
 * in journey j1, and showAndTap drives that modal from the tracked event to the recorded click.
 * Between phases, the tests clear the shared requests list under its lock, so later bodies(...)
 * checks see only new traffic.
 */
package so.plotline.insights;

import android.app.Dialog;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import so.plotline.insights.Models.FlowStore;

import static org.junit.Assert.assertEquals;
import static so.plotline.insights.PageFlowTest.button;
import static so.plotline.insights.PageFlowTest.flow;
import static so.plotline.insights.PageFlowTest.layout;
import static so.plotline.insights.PageFlowTest.step;
import static so.plotline.insights.PageFlowTest.text;

public class JourneyTest extends SdkTestCase {
    /**
     * Path of the campaign trigger endpoint; the tests swap its prepared reply between phases.
     */
    static final String TRIGGER = "/sdk/campaign/trigger";

    /**
     * The step is a modal triggered by the given event, holding the text and an OK button with the
     * END effect, which closes it.
     */
    static String flowReply(String flowId, String trigger, String stepText) throws Exception {
        JSONObject steps = step("s-" + flowId, "MODAL", trigger, layout("CONTAINER", "", layout("TEXT", stepText), button("OK", "END", "")));
        return new JSONObject().put("data", new JSONObject().put("campaignType", "FLOW").put("flowData", new JSONObject()
                .put("flowId", flowId).put("journeyId", "j1").put("flowSteps", new JSONArray().put(steps)))).toString();
    }

    /** Tracks the event, waits for the flow's modal with the text, taps OK and returns the saved click. */
    JSONObject showAndTap(String event, String stepText) throws Exception {
        Plotline.track(event);
        // Waits until the latest dialog exists and also contains the step text, so an earlier
        // dialog is not taken for this one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), stepText) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ok = text(dialog.getWindow().getDecorView(), "OK");
        ok.performClick();
        // The click is saved asynchronously; this polls the save-action bodies and treats a read
        // failure as not yet.
        waitFor(() -> {
            try {
                return bodies("/sdk/flow/save-action").stream().anyMatch(b -> b.optString("actionType").equals("click"));
            } catch (Exception e) {
                return false;
            }
        });
        // Returns the first click body; callers clear requests beforehand, so an earlier flow's
        // click is not picked up.
        return bodies("/sdk/flow/save-action").stream().filter(b -> b.optString("actionType").equals("click")).findFirst().get();
    }

    @Test
    public void journeyTriggerQueuesNextFlowShownOnItsTrigger() throws Exception {
        // Journey j1 fires on "start" and has no user filters or dismiss events.
        JSONObject journey = new JSONObject().put("journeyId", "j1").put("triggerEvents", new JSONArray().put("start"))
                .put("userFilters", new JSONArray()).put("dismissEvents", new JSONArray());
        init(initData().put("journeys", new JSONArray().put(journey)), "user-1");
        // The JOURNEY reply carries the next flow, f2, which waits for its own trigger "next"
        // instead of showing at once.
        replies.put(TRIGGER, new JSONObject().put("data", new JSONObject().put("campaignType", "JOURNEY")
                .put("journeyData", new JSONObject().put("nextFlow", flow("f2", "next").put("journeyId", "j1")))).toString());
        Plotline.track("start");
        // The trigger request names the journey whose trigger event fired.
        assertEquals("j1", awaitBody(TRIGGER).getJSONArray("journeyIds").getString(0));
        FlowStore store = Plotline.getInstance().getFlowStore();
        // The next flow is stored asynchronously; once f2 is in the store, tracking "next"
        // triggers it.
        waitFor(() -> store.getFlow("f2") != null);
        replies.put(TRIGGER, flowReply("f2", "next", "First of j1"));
        // Cleared under the list's lock, as elsewhere in these tests, so the assertions below see
        // only this phase's requests.
        synchronized (requests) {
            requests.clear();
        }
        JSONObject click = showAndTap("next", "First of j1");
        // A flow that belongs to a journey is listed in journeyFlowIds as a flowId and journeyId
        // pair, and the saved click carries both ids.
        JSONObject journeyFlow = bodies(TRIGGER).get(0).getJSONArray("journeyFlowIds").getJSONObject(0);
        assertEquals("j1", journeyFlow.getString("journeyId"));
        assertEquals("f2", journeyFlow.getString("flowId"));
        assertEquals("f2", click.getString("flowId"));
        assertEquals("j1", click.getString("journeyId"));
    }

    @Test
    public void savedActionHandsOverToTheNextFlow() throws Exception {
        // f2 is known from init as part of journey j1; the save-action reply hands over f3, which
        // is triggered by "later".
        init(initData().put("flows", new JSONArray().put(flow("f2", "next").put("journeyId", "j1"))), "user-1");
        replies.put(TRIGGER, flowReply("f2", "next", "First"));
        replies.put("/sdk/flow/save-action", new JSONObject().put("data", new JSONObject()
                .put("nextFlow", flow("f3", "later").put("journeyId", "j1"))).toString());
        showAndTap("next", "First");
        // The next phase starts only after the first flow has fully closed.
        waitFor(() -> !Plotline.getInstance().getStudyShown());
        replies.put(TRIGGER, flowReply("f3", "later", "Second"));
        synchronized (requests) {
            requests.clear();
        }
        // The flow handed over in the save-action reply shows on its own trigger; f2 was used up.
        Plotline.track("next");
        JSONObject click = showAndTap("later", "Second");
        List<JSONObject> triggers = bodies(TRIGGER);
        // Of the two events tracked, only one reached the trigger endpoint, and it named f3.
        assertEquals(1, triggers.size());
        assertEquals("f3", triggers.get(0).getJSONArray("journeyFlowIds").getJSONObject(0).getString("flowId"));
        assertEquals("f3", click.getString("flowId"));
    }

    @Test
    public void decisionsAreCheckedEachIntervalAndSavedOnce() throws Exception {
        // This user has no plan attribute, so this filter fails for any flow that carries it.
        JSONArray notGold = new JSONArray("[{type:ATTRIBUTE,key:plan,relation:EQUALS,value:gold}]");
        // Three DECISION flows: yes has no filters and passes; no fails its filter; onlyTrue fails
        // too but has shouldSendOnlyTrue, so its false result is not saved.
        JSONArray flows = new JSONArray()
                .put(flow("yes", "x").put("flowType", "DECISION").put("journeyId", "j1"))
                .put(flow("no", "x").put("flowType", "DECISION").put("userFilters", notGold))
                .put(flow("onlyTrue", "x").put("flowType", "DECISION").put("userFilters", notGold).put("shouldSendOnlyTrue", true));
        init(initData().put("journeys", new JSONArray()).put("decisionTaskInterval", 1).put("flows", flows), "user-1");
        waitFor(() -> decisions().size() == 2);
        // Waits a further 2.5 s so repeated runs of the decision task have time to save
        // duplicates; the count must still be 2.
        long end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end);
        List<JSONObject> saved = decisions();
        assertEquals(2, saved.size());
        // yes is saved with action "yes" and the journey id its flow carried; no is saved with
        // action "no".
        JSONObject yes = saved.stream().filter(b -> b.optString("flowId").equals("yes")).findFirst().get();
        assertEquals("yes", yes.getString("action"));
        assertEquals("j1", yes.getString("journeyId"));
        JSONObject no = saved.stream().filter(b -> b.optString("flowId").equals("no")).findFirst().get();
        assertEquals("no", no.getString("action"));
    }

    /**
     * Clicks share the save-action path, so decisions are told apart by actionType "decision"; a
     * read error gives an empty list, so waitFor keeps polling.
     */
    List<JSONObject> decisions() {
        try {
            return bodies("/sdk/flow/save-action").stream().filter(b -> b.optString("actionType").equals("decision")).collect(Collectors.toList());
        } catch (Exception e) {
            return List.of();
        }
    }
}
