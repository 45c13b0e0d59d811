/*
 * Callback that receives campaigns split into eligible and ineligible lists when an eligibility
 * check finishes.
 */
package so.plotline.insights.Database;

import java.util.List;

import so.plotline.insights.Models.Campaign;

public interface EligibilityCallback {
    void onEligibilityCheckComplete(List<Campaign> eligibleCampaigns, List<Campaign> ineligibleCampaigns);
}
