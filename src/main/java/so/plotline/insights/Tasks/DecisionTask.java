/*
 * Keeps a list of pending decision flows, checks their eligibility on a fixed-rate background
 * timer and reports each outcome. Flows enter through insertDecision or addDecisionFlow. The
 * scheduler thread runs checkDecisions every intervalSeconds, the first time one interval after
 * construction, whenever the list is not empty. The eligibility callback removes flows that have
 * been decided and sends a "yes" or "no" decision flow action for each. addDecisionFlow,
 * removeDecisionFlow and the copy in checkDecisions take the lock around the list.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;

public class DecisionTask {
    private final ReentrantLock lock = new ReentrantLock();
    private List<Campaign> decisionFlows = new ArrayList<>();
    private final ScheduledExecutorService scheduler;
    private final int intervalSeconds;

    public DecisionTask(int intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
        this.scheduler = Executors.newScheduledThreadPool(1);
        DebugHelper.log("DecisionTask initialized with intervalTime:" + intervalSeconds);
        // Scheduling starts as soon as the object is built, so no separate start call is needed.
        this.scheduleDecision();
    }

    public static void insertDecision(Flow flow) {
        // Does nothing when no task is registered or the flow type is missing; flows of other
        // types are ignored.
        if (Plotline.getInstance().getDecisionTask() != null && flow.flowType != null) {
            if(flow.flowType.equals("DECISION")) {
                Plotline.getInstance().getDecisionTask().addDecisionFlow(flow);
            }
        }
    }

    private void scheduleDecision() {
        this.scheduler.scheduleAtFixedRate(() -> {
            try {
                DebugHelper.log("Scheduled Decision Flows: " + this.decisionFlows.size());
                if (!this.decisionFlows.isEmpty()) {
                    this.checkDecisions();
                }
            } catch(Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }, this.intervalSeconds, this.intervalSeconds, TimeUnit.SECONDS);
    }

    public void addDecisionFlow(Flow flow) {
        this.lock.lock();
        boolean alreadyExists = false;
        for(Campaign decisionFlow: this.decisionFlows) {
            // Matching is by id, so a flow already queued is not added a second time.
            if(decisionFlow.id.equals(flow.id)) {
                alreadyExists = true;
            }
        }
        try {
            if (flow.flowType.equals("DECISION") && !alreadyExists) {
                DebugHelper.log("Adding Decision Flow: " + flow.id);
                this.decisionFlows.add(flow);
            }
        } finally {
            this.lock.unlock();
        }
    }

    public void removeDecisionFlow(Campaign campaign) {
        this.lock.lock();
        DebugHelper.log("Removing Decision Flow: " + campaign.id);
        try {
            for(Campaign decisionFlow: this.decisionFlows) {
                if(decisionFlow.id.equals(campaign.id)) {
                    // Breaking right after the removal is required, because continuing the
                    // for-each over a list that has just been changed would throw
                    // ConcurrentModificationException.
                    this.decisionFlows.remove(decisionFlow);
                    break;
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    public void checkDecisions() {
        this.lock.lock();
        List<Campaign> decisionFlowsCopy;
        try {
            // The check works on a copy, so the lock is not held during the eligibility call and
            // flows can be added or removed while it runs.
            decisionFlowsCopy = new ArrayList<>(this.decisionFlows);
        } finally {
            this.lock.unlock();
        }

        Campaign.checkEligibility(decisionFlowsCopy, (eligibleCampaigns, ineligibleCampaigns) -> {
            for(Campaign campaign: eligibleCampaigns) {
                // An eligible flow leaves the queue even when it is missing from the flow store,
                // but "yes" is only reported when it is found.
                this.removeDecisionFlow(campaign);
                Flow flow = Plotline.getInstance().getFlowStore().flows.get(campaign.id);
                if (flow != null) {
                    APIHelper.saveFlowAction(campaign.id, null, flow.journeyId, "decision", "yes", false, null, null, null);
                }
            }
            for(Campaign campaign: ineligibleCampaigns) {
                Flow flow = Plotline.getInstance().getFlowStore().flows.get(campaign.id);
                // flows that only report a positive outcome stay scheduled
                if (flow != null && !flow.shouldSendOnlyTrue) {
                    this.removeDecisionFlow(campaign);
                    APIHelper.saveFlowAction(campaign.id, null, flow.journeyId, "decision", "no", false, null, null, null);
                }
            }
        });
    }

    private void shutdown() {
        // After shutdown the periodic check no longer runs, and this executor cannot be started
        // again.
        this.scheduler.shutdown();
    }

    public static void stopDecisionTask() {
        if (Plotline.getInstance().getDecisionTask() != null) {
            try {
                Plotline.getInstance().getDecisionTask().shutdown();
                Plotline.getInstance().setDecisionScheduler(null);
            } catch(Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }
    }

}
