/*
 * Checks how userFilters decide which campaigns are eligible when they share the trigger event
 * "check". Each test loads init data, sets up the user's attributes or stored event counts through
 * the SDK, then check() tracks "check" and reads the study and flow ids from the trigger request
 * that follows. Filters are read in postfix order: each ATTRIBUTE, EVENT or TIMESTAMP entry gives
 * a true or false result and each OPERATOR entry combines the two before it. The trigger reply
 * defaults to campaign type NONE, so no campaign is shown and each check can run right after the
 * last.
 */
package so.plotline.insights;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import so.plotline.insights.Database.Event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Campaigns that share the trigger event "check" and differ in userFilters; the ids sent to
 * /sdk/campaign/trigger are the eligible ones.
 */
public class EligibilityTest extends SdkTestCase {
    /**
     * T compares the current timestamp against 0 with GREATER_THAN and so always passes; F uses
     * LESS_THAN and always fails, giving fixed operands for operator tests.
     */
    private static final String T = "{\"type\":\"TIMESTAMP\",\"relation\":\"GREATER_THAN\",\"value\":\"0\"}";
    private static final String F = "{\"type\":\"TIMESTAMP\",\"relation\":\"LESS_THAN\",\"value\":\"0\"}";
    /**
     * Room rejects queries on the main thread by default, so DAO reads go through this single
     * background thread.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void replyNone() {
        // With NONE as the reply nothing is shown after a trigger, so the next check is not
        // blocked by a shown campaign.
        replies.put("/sdk/campaign/trigger", "{\"data\":{\"campaignType\":\"NONE\"}}");
    }

    private static JSONObject study(String id, String... filters) throws Exception {
        // The filter strings are joined into one JSON array; with no filters the result is an
        // empty array, not a missing key.
        return new JSONObject().put("studyId", id).put("triggerEvents", new JSONArray().put("check"))
                .put("userFilters", new JSONArray("[" + String.join(",", filters) + "]")).put("dismissEvents", new JSONArray());
    }

    private static String attr(String key, String relation, String value) {
        return "{\"type\":\"ATTRIBUTE\",\"key\":\"" + key + "\",\"relation\":\"" + relation + "\",\"value\":\"" + value + "\"}";
    }

    private static String event(String key, String aggregate, String relation, String value, String more) {
        // more is appended raw before the closing brace, so callers pass it with a leading comma,
        // for example ",\"timerange\":3600000".
        return "{\"type\":\"EVENT\",\"key\":\"" + key + "\",\"aggregate\":\"" + aggregate + "\",\"relation\":\""
                + relation + "\",\"value\":\"" + value + "\"" + more + "}";
    }

    private static String op(String operator) {
        return "{\"type\":\"OPERATOR\",\"operator\":\"" + operator + "\"}";
    }

    /** Runs a Room query off the main thread, as the SDK does. */
    private <V> V query(Callable<V> callable) {
        try {
            // Blocks until the query finishes on the background thread; any failure is rethrown
            // unchecked so it can be used inside waitFor lambdas.
            return background.submit(callable).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void trackStored(String name, int count) {
        Plotline.track(name);
        // Waits until the stored count reaches the expected value, so events are stored in the
        // order tracked; event filters that count from a reference event depend on that order.
        waitFor(() -> {
            Event event = query(() -> Plotline.getInstance().getDb().eventDao().getEvent(name));
            return event != null && event.count == count;
        });
    }

    /**
     * Tracks "check" and returns the study and flow ids of the trigger request it causes, once its
     * reply has been handled (triggers are held back while a request is in flight).
     */
    private Set<String> check() throws Exception {
        // Counting earlier trigger bodies lets the wait tell this check's request apart from
        // earlier ones.
        int before = bodies("/sdk/campaign/trigger").size();
        Plotline.track("check");
        waitFor(() -> {
            try {
                // Waits both for a new trigger request and for getStudyShown to be false, which is
                // when the reply counts as handled.
                return bodies("/sdk/campaign/trigger").size() > before && !Plotline.getInstance().getStudyShown();
            } catch (Exception e) {
                return false;
            }
        });
        List<JSONObject> all = bodies("/sdk/campaign/trigger");
        // The newest body is the one this check caused.
        JSONObject body = all.get(all.size() - 1);
        Set<String> ids = new HashSet<>();
        // Studies and flows go into one set, so one assertion covers both kinds of campaign.
        for (String key : new String[]{"studyIds", "flowIds"}) {
            JSONArray array = body.getJSONArray(key);
            for (int i = 0; i < array.length(); i++) ids.add(array.getString(i));
        }
        return ids;
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void attributeRelations() throws Exception {
        init(initData().put("studies", new JSONArray()
                .put(study("y-eq", attr("plan", "EQUALS", "gold")))
                .put(study("n-eq", attr("plan", "EQUALS", "silver")))
                .put(study("y-neq", attr("plan", "NOT_EQUALS", "silver")))
                .put(study("n-neq-missing", attr("nick", "NOT_EQUALS", "x")))
                .put(study("y-exists", attr("plan", "EXISTS", "")))
                .put(study("n-exists", attr("nick", "EXISTS", "")))
                .put(study("y-not-exist", attr("nick", "DOES_NOT_EXIST", "")))
                .put(study("y-gt-numeric", attr("age", "GREATER_THAN", "9")))
                .put(study("n-lt", attr("age", "LESS_THAN", "30")))
                .put(study("y-lte", attr("age", "LESS_THAN_OR_EQUALS", "30")))
                .put(study("y-gte", attr("age", "GREATER_THAN_OR_EQUALS", "30")))
                .put(study("y-gt-text", attr("name", "GREATER_THAN", "Al")))
                .put(study("y-contains", attr("name", "CONTAINS", "lic")))
                .put(study("n-not-contain", attr("name", "DOES_NOT_CONTAIN", "lic")))
                .put(study("y-one-of", attr("plan", "IS_ONE_OF", "silver,gold")))
                .put(study("n-not-one-of", attr("plan", "IS_NOT_ONE_OF", "silver,gold")))
                .put(study("y-not-one-of-missing", attr("nick", "IS_NOT_ONE_OF", "a,b")))
                .put(study("y-regex", attr("name", "REGEX_MATCH", "A.*e")))
                .put(study("n-regex-part", attr("name", "REGEX_MATCH", "lic")))
                .put(study("n-unknown", attr("plan", "SIMILAR", "gold")))), "u1");
        // The user ends up with plan "gold", age "30" and name "Alice"; the wait below makes sure
        // all three are stored before check runs.
        Plotline.identify(new JSONObject().put("plan", "gold").put("age", "30").put("name", "Alice"));
        waitFor(() -> query(() -> Plotline.getInstance().getDb().attributeDao()
                .getAttributesWithNames(Arrays.asList("plan", "age", "name")).size()) == 3);

        // Worked cases: NOT_EQUALS on the absent "nick" fails while IS_NOT_ONE_OF on it passes;
        // "30" GREATER_THAN "9" passes, so numbers compare as numbers; "Alice" GREATER_THAN "Al"
        // passes as text; REGEX_MATCH "A.*e" passes but "lic" fails, so the pattern must cover the
        // whole value; the unknown relation SIMILAR fails.
        assertEquals(set("y-eq", "y-neq", "y-exists", "y-not-exist", "y-gt-numeric", "y-lte", "y-gte", "y-gt-text",
                "y-contains", "y-one-of", "y-not-one-of-missing", "y-regex"), check());
    }

    @Test
    public void eventCountsAndTimes() throws Exception {
        // 3600000 milliseconds is one hour, the window used by the time-limited filters.
        String hour = ",\"timerange\":3600000";
        init(initData().put("studies", new JSONArray()
                .put(study("y-count", event("buy", "COUNT", "EQUALS", "3", "")))
                .put(study("n-count", event("buy", "COUNT", "GREATER_THAN", "3", "")))
                .put(study("y-count-never", event("never", "COUNT", "EQUALS", "0", "")))
                .put(study("y-last-hour", event("buy", "COUNT", "EQUALS", "3", hour)))
                .put(study("y-since-ref", event("buy", "COUNT", "EQUALS", "1", ",\"refevent\":\"ref\"")))
                .put(study("n-ref-missing", event("buy", "COUNT", "GREATER_THAN_OR_EQUALS", "0", ",\"refevent\":\"nope\"")))
                .put(study("n-ref-window-open", event("buy", "COUNT", "GREATER_THAN_OR_EQUALS", "0", ",\"refevent\":\"ref\"" + hour)))
                .put(study("y-last-used", event("buy", "LAST_USED", "LESS_THAN", "600000", "")))
                .put(study("y-first-used", event("buy", "FIRST_USED", "GREATER_THAN_OR_EQUALS", "0", "")))
                .put(study("n-first-used-never", event("never", "FIRST_USED", "GREATER_THAN_OR_EQUALS", "0", "")))
                .put(study("n-no-aggregate", "{\"type\":\"EVENT\",\"key\":\"buy\",\"relation\":\"EQUALS\",\"value\":\"3\"}"))
                .put(study("y-now-after", T))
                .put(study("n-now-before", F))), "u1");
        // buy is tracked three times with ref between the second and third, so one buy follows
        // ref.
        trackStored("buy", 1);
        trackStored("buy", 2);
        trackStored("ref", 1);
        trackStored("buy", 3);

        // COUNT of a never-tracked event equals 0; one buy is counted after ref; a reference event
        // never tracked fails even with GREATER_THAN_OR_EQUALS 0, as does a reference event
        // combined with a timerange; FIRST_USED of a never-tracked event fails; an EVENT filter
        // without an aggregate fails.
        assertEquals(set("y-count", "y-count-never", "y-last-hour", "y-since-ref", "y-last-used", "y-first-used",
                "y-now-after"), check());
    }

    @Test
    public void postfixOperatorsAndMissingFilters() throws Exception {
        JSONObject noFilters = study("n-missing");
        noFilters.remove("userFilters");
        // Worked postfix cases: T F F AND OR gives F AND F = F, then T OR F = true; F T OR F AND
        // gives F OR T = true, then true AND F = false; T AND lacks a second operand; T T leaves
        // two results; XOR is unknown. Each of the last three fails.
        init(initData().put("studies", new JSONArray()
                .put(study("y-or", T, F, op("OR")))
                .put(study("n-and", T, F, op("AND")))
                .put(study("y-and", T, T, op("AND")))
                .put(study("y-postfix", T, F, F, op("AND"), op("OR")))
                .put(study("n-postfix", F, T, op("OR"), F, op("AND")))
                .put(study("n-underflow", T, op("AND")))
                .put(study("n-two-left", T, T))
                .put(study("n-unknown-op", T, T, op("XOR")))
                .put(study("y-empty"))
                .put(noFilters))
                .put("flows", new JSONArray("[{\"flowId\":\"f-empty\",\"flowType\":\"PAGE\",\"clientElementId\":\"\","
                        + "\"triggerEvents\":[\"check\"],\"userFilters\":[],\"dismissEvents\":[]},"
                        + "{\"flowId\":\"f-missing\",\"flowType\":\"PAGE\",\"clientElementId\":\"\","
                        + "\"triggerEvents\":[\"check\"],\"dismissEvents\":[]}]")), "u1");

        // An empty filter list passes while a missing userFilters key fails, for studies and flows
        // alike.
        assertEquals(set("y-or", "y-and", "y-postfix", "y-empty", "f-empty"), check());
    }

    @Test
    public void sessionLimitLeavesOnlyCampaignsThatIgnoreFrequencyCap() throws Exception {
        init(initData().put("sessionLimit", 1).put("studies", new JSONArray()
                .put(study("capped"))
                .put(study("uncapped").put("shouldIgnoreFreqCap", true)))
                .put("flows", new JSONArray("[{\"flowId\":\"f-show\",\"flowType\":\"PAGE\",\"clientElementId\":\"\","
                        + "\"triggerEvents\":[\"show\"],\"userFilters\":[],\"dismissEvents\":[]}]")), "u1");
        // Before anything is shown the session limit of 1 is not reached, so both studies are
        // eligible.
        assertEquals(set("capped", "uncapped"), check());

        // The next trigger reply shows flow f-show as a one-step activity with an END button,
        // which counts against the session limit.
        replies.put("/sdk/campaign/trigger", new JSONObject().put("data", new JSONObject().put("campaignType", "FLOW")
                .put("flowData", new JSONObject().put("flowId", "f-show").put("flowSteps", new JSONArray().put(PageFlowTest.step("s1", "ACTIVITY", "show", PageFlowTest.button("Hello", "END", "")))))).toString());
        Plotline.track("show");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Restores the NONE reply so the following check does not show the flow again.
        replyNone();
        // With the limit used up only the study marked shouldIgnoreFreqCap stays eligible.
        assertEquals(set("uncapped"), check());
    }
}
