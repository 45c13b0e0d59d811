/*
 * Checks that feature flags in the init reply are exposed through Plotline's flag accessors,
 * reported to the app's loaded listener, and sent in a save-action request. Each test builds flags
 * with the flag helper, runs init, then reads updatedFlags from the save-action body and queries
 * flags by key.
 */
package so.plotline.insights;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FeatureFlagTest extends SdkTestCase {
    private static JSONObject flag(String id, String key, String type, boolean inTarget, String variant) throws Exception {
        // The payload is "pay-" plus the flag id, so each assertion can tell which flag supplied
        // it.
        return new JSONObject().put("featureFlagId", id).put("key", key).put("experimentType", type)
                .put("inTargetGroup", inTarget).put("variantId", variant).put("payload", "pay-" + id)
                .put("userFilters", new JSONArray()).put("dismissEvents", new JSONArray());
    }

    private Set<String> updatedFlagIds() throws Exception {
        // Collects the flag ids in the save-action body's updatedFlags list.
        JSONArray updated = awaitBody("/sdk/feature-flag/save-action").getJSONArray("updatedFlags");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < updated.length(); i++) ids.add(updated.getJSONObject(i).getString("featureFlagId"));
        return ids;
    }

    @Test
    public void flagsFromInitReachAppListenerAndServer() throws Exception {
        List<String> calls = new ArrayList<>();
        Plotline.setOnFeatureFlagsLoadedListener(() -> calls.add("early"));
        init(initData().put("featureFlags", new JSONArray().put(flag("ff-1", "dark_mode", "boolean", true, "on"))), "u1");
        waitFor(() -> calls.size() == 1);

        assertTrue(Plotline.isFeatureEnabled("dark_mode"));
        assertEquals("pay-ff-1", Plotline.getFeatureFlagPayload("dark_mode"));
        assertFalse(Plotline.isFeatureEnabled("unknown"));
        assertEquals(Set.of("ff-1"), updatedFlagIds());

        Plotline.setOnFeatureFlagsLoadedListener(() -> calls.add("late"));
        // A listener set after flags are already loaded is still called, after the earlier one.
        waitFor(() -> calls.size() == 2);
        assertEquals(List.of("early", "late"), calls);
    }

    @Test
    public void variantsPayloadsAndWhichFlagsCount() throws Exception {
        JSONObject noFilters = flag("ff-nofilter", "nofilter", "boolean", true, "on");
        noFilters.remove("userFilters");
        JSONArray flags = new JSONArray()
                .put(flag("ff-bool", "dark_mode", "boolean", true, "on"))
                .put(flag("ff-multi", "checkout", "multi-variate", true, "B"))
                .put(flag("ff-dup", "checkout", "multi-variate", true, "C"))
                .put(flag("ff-ctrl", "banner", "multi-variate", false, "A"))
                .put(noFilters)
                .put(flag("ff-inelig", "inelig", "boolean", true, "on").put("userFilters",
                        new JSONArray("[{\"type\":\"ATTRIBUTE\",\"key\":\"plan\",\"relation\":\"EXISTS\"}]")))
                .put(flag("ff-test", "testflag", "boolean", true, "on").put("isTestUser", true));
        init(initData().put("featureFlags", flags), "u1");
        Set<String> updated = updatedFlagIds();

        // A boolean flag has no variant to return, while a multi-variate flag returns its variant
        // id.
        assertNull(Plotline.getFeatureFlag("dark_mode"));
        // Two flags share the key "checkout"; the assertion expects the variant B of the first one
        // listed.
        assertEquals("B", Plotline.getFeatureFlag("checkout"));
        assertEquals("pay-ff-multi", Plotline.getFeatureFlagPayload("checkout"));
        // A flag outside its target group is disabled and has no payload, yet it is still counted
        // in updatedFlags.
        assertFalse(Plotline.isFeatureEnabled("banner"));
        assertNull(Plotline.getFeatureFlagPayload("banner"));
        // A flag with no userFilters key is disabled, and so is one whose filter needs a missing
        // attribute.
        assertFalse(Plotline.isFeatureEnabled("nofilter"));
        assertFalse(Plotline.isFeatureEnabled("inelig"));
        // The test-user flag is enabled but is not among the updated flags.
        assertTrue(Plotline.isFeatureEnabled("testflag"));
        assertEquals(Set.of("ff-bool", "ff-multi", "ff-ctrl"), updated);
    }

    @Test
    public void onlyNewOrChangedVariantsAreSavedAgain() throws Exception {
        JSONObject data = initData().put("featureFlags", new JSONArray()
                .put(flag("ff-a", "a", "multi-variate", true, "A"))
                .put(flag("ff-b", "b", "multi-variate", true, "A")));
        init(data, "u1");
        assertEquals(Set.of("ff-a", "ff-b"), updatedFlagIds());
        // requests is locked while it is cleared, as the other tests do when reading it, and
        // clearing it lets the next await see only the second init's request.
        synchronized (requests) {
            requests.clear();
        }

        data.getJSONArray("featureFlags").getJSONObject(1).put("variantId", "B");
        init(data, "u1");
        // Only ff-b changed variant from A to B, so only it is saved again.
        assertEquals(Set.of("ff-b"), updatedFlagIds());
        assertEquals("B", Plotline.getFeatureFlag("b"));
    }
}
