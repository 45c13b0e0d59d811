/*
 * Sorts campaigns into eligible and ineligible lists off the main thread and gives both lists to a
 * callback when done. A campaign's user filter is a list of conditions. Attribute and event
 * conditions are checked against rows read from the local Room database, and timestamp conditions
 * are checked against the clock. Each result becomes a condition holding "true" or "false".
 * Operator conditions pass through unchanged, and PostfixEvaluation combines the list, in the
 * filter's order, into one verdict. Event counts can be limited to a time window using each
 * event's stored list of timestamps.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PostfixEvaluation;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Condition;
import so.plotline.insights.Plotline;

/**
 * Takes no input parameters and yields a pair: the first list holds eligible campaigns and the
 * second holds the rest.
 */
public class EligibilityTask extends AsyncTask<Void, Void, Pair<List<Campaign>, List<Campaign>>> {
    /**
     * Campaigns to check. This list is read once in doInBackground, so it must be non-null when
     * the task runs.
     */
    private List<Campaign> campaigns;
    /**
     * Receives both lists on the main thread in onPostExecute.
     */
    EligibilityCallback eligibilityCallback;

    public EligibilityTask(List<Campaign> campaigns, EligibilityCallback eligibilityCallback) {
        this.campaigns = campaigns;
        this.eligibilityCallback = eligibilityCallback;
    }

    /**
     * Compares the two strings as numbers when both look like decimals, and as text otherwise. The
     * pattern accepts an optional sign and digits with an optional point, such as "-3", "4." or
     * ".5". For example, "10" vs "9" gives a positive result as numbers, while String.compareTo
     * would put "10" first because '1' < '9'.
     */
    public static int compareStrings(String s1, String s2) {
        boolean isS1number = s1.matches("[+-]?(?:\\d+\\.?\\d*|\\d*\\.\\d+)");
        boolean isS2number = s2.matches("[+-]?(?:\\d+\\.?\\d*|\\d*\\.\\d+)");

        if (isS1number && isS2number) {
            try {
                double d1 = Double.parseDouble(s1);
                double d2 = Double.parseDouble(s2);
                return Double.compare(d1, d2);
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }

        // Mixed input such as "10" vs "abc" is compared by UTF-16 code units.
        return s1.compareTo(s2);
    }

    /**
     * Returns true only when the whole filter evaluates to true. A null filter is ineligible, and
     * an empty filter matches every user. Any exception during evaluation is logged and yields
     * false, including a non-numeric value given to Long.parseLong.
     */
    public static Boolean checkEligibilityForStudy(List<Condition> userFilter) {
        if (userFilter == null)
            return false;

        if (userFilter.size() == 0)
            return true;

        // Without a database nothing can be checked, so the campaign counts as ineligible.
        UserDatabase db = Plotline.getInstance().getDb();
        if (db == null) {
            return false;
        }

        // pluck event names and attribute names
        List<String> eventNames = new ArrayList<>();
        List<String> attributeNames = new ArrayList<>();
        // First pass: checks types and keys and gathers every name to fetch, so two queries cover
        // all conditions. A reference event is fetched too, because counts can be measured from
        // its last use. Types not listed are skipped here.
        for (Condition condition: userFilter) {
            if(condition.type == null)
                return false;

            switch (condition.type){
                case "EVENT":
                    if(condition.key == null) return false;
                    eventNames.add(condition.key);
                    if (condition.refevent != null) {
                        eventNames.add(condition.refevent);
                    }
                    break;
                case "ATTRIBUTE":
                    if(condition.key == null) return false;
                    attributeNames.add(condition.key);
                    break;
                default:
                    break;
            }
        }

        List<Event> events = new ArrayList<>();
        List<Attribute> attributes = new ArrayList<>();
        // If a query fails, the lists stay empty and every condition below sees no stored row
        // instead of aborting.
        try {
            events = db.eventDao().getEventsWithNames(eventNames);
            attributes = db.attributeDao().getAttributesWithNames(attributeNames);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        // convert list to hashmap
        Map<String, Event> eventHashMap = new HashMap<>();
        Map<String, Attribute> attributeHashMap = new HashMap<>();
        // Keyed by name so each condition needs one lookup. A repeated name keeps the later row.
        for (Event event: events) {
            eventHashMap.put(event.eventName, event);
        }
        for (Attribute attribute: attributes) {
            attributeHashMap.put(attribute.attributeName, attribute);
        }

        try {
            List<Condition> evaluated = new ArrayList<>();
            // Second pass: turns each non-operator condition into a new condition whose value is
            // "true" or "false", keeping the filter's order. Types not listed add nothing.
            for (Condition condition: userFilter) {
                Condition evaluatedCondition = new Condition("Evaluated", null, null, null, null, null);
                Attribute attribute;
                switch (condition.type) {
                    case "ATTRIBUTE":
                        // A missing attribute gives null here. With null, EXISTS and
                        // DOES_NOT_EXIST still answer, IS_NOT_ONE_OF yields true, and every other
                        // relation yields false.
                        attribute = attributeHashMap.get(condition.key);
                        if(condition.relation == null)
                            return false;

                        switch (condition.relation) {
                            case "EQUALS":
                                // Exact text match, so "5" and "5.0" differ here even though the
                                // ordering relations treat them as equal numbers.
                                evaluatedCondition.value = String.valueOf(attribute != null && attribute.attributeValue != null && attribute.attributeValue.equals(condition.value));
                                break;
                            case "NOT_EQUALS":
                                evaluatedCondition.value = String.valueOf(attribute != null && attribute.attributeValue != null && !attribute.attributeValue.equals(condition.value));
                                break;
                            case "EXISTS":
                                evaluatedCondition.value = String.valueOf(attribute != null);
                                break;
                            case "DOES_NOT_EXIST":
                                evaluatedCondition.value = String.valueOf(attribute == null);
                                break;
                            case "GREATER_THAN":
                                // Ordering goes through compareStrings, so "10" GREATER_THAN "9"
                                // is true when both values are numeric.
                                evaluatedCondition.value = String.valueOf(attribute != null && attribute.attributeValue != null && condition.value != null && compareStrings(attribute.attributeValue, condition.value) > 0);
                                break;
                            case "GREATER_THAN_OR_EQUALS":
                                evaluatedCondition.value = String.valueOf(attribute != null && attribute.attributeValue != null && condition.value != null && compareStrings(attribute.attributeValue, condition.value) >= 0);
                                break;
                            case "LESS_THAN":
                                evaluatedCondition.value = String.valueOf(attribute != null && attribute.attributeValue != null && condition.value != null && compareStrings(attribute.attributeValue, condition.value) < 0);
                                break;
                            case "LESS_THAN_OR_EQUALS":
                                evaluatedCondition.value = String.valueOf(attribute != null && attribute.attributeValue != null && condition.value != null && compareStrings(attribute.attributeValue, condition.value) <= 0);
                                break;
                            case "CONTAINS":
                                evaluatedCondition.value = String.valueOf(attribute != null && attribute.attributeValue != null && condition.value != null && attribute.attributeValue.contains(condition.value));
                                break;
                            case "DOES_NOT_CONTAIN":
                                evaluatedCondition.value = String.valueOf(attribute != null && attribute.attributeValue != null && condition.value != null && !attribute.attributeValue.contains(condition.value));
                                break;
                            // The value is a comma-separated list whose items are not trimmed.
                            // "a,b" matches "a" or "b", but not "b" written with a leading space.
                            case "IS_ONE_OF":
                                if (condition.value == null || attribute == null || attribute.attributeValue == null) {
                                    evaluatedCondition.value = String.valueOf(false);
                                } else {
                                    List<String> validValues = Arrays.asList(condition.value.split(","));
                                    evaluatedCondition.value = String.valueOf(attribute != null && attribute.attributeValue != null && condition.value != null && validValues.contains(attribute.attributeValue));
                                }
                                break;
                            case "IS_NOT_ONE_OF":
                                // A missing attribute or value counts as not being one of the
                                // listed values, so the result is true.
                                if (condition.value == null || attribute == null || attribute.attributeValue == null) {
                                    evaluatedCondition.value = String.valueOf(true);
                                } else {
                                    List<String> invalidValues = Arrays.asList(condition.value.split(","));
                                    evaluatedCondition.value = String.valueOf(attribute != null && attribute.attributeValue != null && condition.value != null && !invalidValues.contains(attribute.attributeValue));
                                }
                                break;
                            // The whole attribute value must match the pattern. An invalid pattern
                            // gives false for this condition instead of failing the filter.
                            case "REGEX_MATCH":
                                if (condition.value == null || attribute == null || attribute.attributeValue == null) {
                                    evaluatedCondition.value = String.valueOf(false);
                                } else {
                                    try {
                                        Pattern pattern = Pattern.compile(condition.value);
                                        Matcher matcher = pattern.matcher(attribute.attributeValue);
                                        evaluatedCondition.value = String.valueOf(matcher.matches());
                                    } catch (Exception e) {
                                        evaluatedCondition.value = String.valueOf(false);
                                    }
                                }
                                break;
                            default:
                                // An unknown relation makes the whole filter ineligible.
                                return false;
                        }
                        evaluated.add(evaluatedCondition);
                        break;
                    case "EVENT":
                        Event event = eventHashMap.get(condition.key);
                        Long value;
                        if(condition.aggregate == null)
                            return false;

                        // FIRST_USED and LAST_USED give the time elapsed since that use, measured
                        // against System.currentTimeMillis(). For example, a last use stored 60000
                        // less than now gives 60000.
                        if(event != null) {
                            switch (condition.aggregate) {
                                case "FIRST_USED":
                                    value = System.currentTimeMillis() - event.firstUsed;
                                    break;
                                case "LAST_USED":
                                    value = System.currentTimeMillis() - event.lastUsed;
                                    break;
                                case "COUNT":
                                    value = getEventCount(condition, eventHashMap);
                                    break;
                                default:
                                    return false;
                            }
                        } else {
                            // With no stored row there is no use time, so those aggregates become
                            // null and every relation then yields false. COUNT is still computed,
                            // because getEventCount can return 0 for a missing event.
                            switch (condition.aggregate) {
                                case "FIRST_USED":
                                    value = null;
                                    break;
                                case "LAST_USED":
                                    value = null;
                                    break;
                                case "COUNT":
                                    value = getEventCount(condition, eventHashMap);
                                    break;
                                default:
                                    return false;
                            }
                        }

                        if(condition.relation == null)
                            return false;

                        switch (condition.relation) {
                            case "EQUALS":
                                // The Long is unboxed against the parsed long, so this compares
                                // numbers and not object references.
                                evaluatedCondition.value = String.valueOf(value != null && condition.value != null && value == Long.parseLong(condition.value));
                                break;
                            case "LESS_THAN":
                                evaluatedCondition.value = String.valueOf(value != null && condition.value != null && value < Long.parseLong(condition.value));
                                break;
                            case "GREATER_THAN":
                                evaluatedCondition.value = String.valueOf(value != null && condition.value != null && value > Long.parseLong(condition.value));
                                break;
                            case "LESS_THAN_OR_EQUALS":
                                evaluatedCondition.value = String.valueOf(value != null && condition.value != null && value <= Long.parseLong(condition.value));
                                break;
                            case "GREATER_THAN_OR_EQUALS":
                                evaluatedCondition.value = String.valueOf(value != null && condition.value != null && value >= Long.parseLong(condition.value));
                                break;
                            default:
                                return false;
                        }
                        evaluated.add(evaluatedCondition);
                        break;
                    case "TIMESTAMP":
                        // Compares the current time with the condition's value. A null relation
                        // throws here and ends in the catch below, returning false. A relation not
                        // listed leaves the value as it was constructed.
                        switch(condition.relation) {
                            case "EQUALS":
                                evaluatedCondition.value = String.valueOf(condition.value != null && System.currentTimeMillis() == Long.parseLong(condition.value));
                                break;
                            case "LESS_THAN":
                                evaluatedCondition.value = String.valueOf(condition.value != null && System.currentTimeMillis() < Long.parseLong(condition.value));
                                break;
                            case "GREATER_THAN":
                                evaluatedCondition.value = String.valueOf(condition.value != null && System.currentTimeMillis() > Long.parseLong(condition.value));
                                break;
                            case "LESS_THAN_OR_EQUALS":
                                evaluatedCondition.value = String.valueOf(condition.value != null && System.currentTimeMillis() <= Long.parseLong(condition.value));
                                break;
                            case "GREATER_THAN_OR_EQUALS":
                                evaluatedCondition.value = String.valueOf(condition.value != null && System.currentTimeMillis() >= Long.parseLong(condition.value));
                                break;
                        }
                        evaluated.add(evaluatedCondition);
                        break;
                    // Operators are kept as given, so PostfixEvaluation can combine the evaluated
                    // values with them.
                    case "OPERATOR":
                        if(condition.operator == null)
                            return false;

                        evaluated.add(condition);
                        break;
                }
            }

            // The combined result of all values and operators decides eligibility.
            return PostfixEvaluation.evaluatePostfix(evaluated);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        return false;
    }

    /**
     * One shared Gson and list type, used to parse each event's timestamps string.
     */
    public static final Gson GSON = new Gson();
    public static final Type TIME_STAMP_TYPE = new TypeToken<List<Long>>() {}.getType();
    /**
     * Returns the count for an EVENT condition, or null when the window can't be set; null makes
     * every relation false. With neither a reference event nor a time range, it returns the stored
     * total, or 0 when the event has no row.
     */
    public static Long getEventCount(Condition condition, Map<String, Event> eventHashMap) {
        Event event = eventHashMap.get(condition.key);
        Long startTime = (long) 0, endTime = System.currentTimeMillis();
        if(condition.refevent == null && condition.timerange == null) {
            if(event == null) {
                return (long) 0;
            }

            return (long)event.count;
        } else {
            if(condition.refevent == null) {
                // With only a range, it counts uses in the last timerange up to now. For example,
                // 3600000 covers the past 3600000 ms.
                startTime = endTime - condition.timerange;
            } else if (condition.timerange == null) {
                Event referenceEvent = eventHashMap.get(condition.refevent);
                if(referenceEvent == null) {
                    return null;
                }

                // With only a reference event, it counts from that event's last use up to now. A
                // reference with no row gives null.
                startTime = referenceEvent.lastUsed;
            } else {
                Event referenceEvent = eventHashMap.get(condition.refevent);
                if(referenceEvent == null) {
                    return null;
                }

                // With both, the window starts at the reference's last use and lasts timerange.
                // For example, a last use of 5000 and a range of 2000 give 5000..7000.
                startTime = referenceEvent.lastUsed;
                endTime = startTime + condition.timerange;

                // A window that has not yet closed gives null, so the condition stays false until
                // it ends.
                if(endTime > System.currentTimeMillis()) {
                    return null;
                }
            }
        }

        return getCountInTimeRange(event, startTime, endTime);
    }

    /**
     * Counts stored timestamps that fall within the inclusive range. For example, [100,200,300]
     * with range 150..300 gives 2.
     */
    private static long getCountInTimeRange(Event event, Long startTimeRange, Long endTimeRange) {
        long count = 0;
        if (event == null) {
            return count;
        }

        // Treat missing timestamps as an empty list
        if (event.timestamps == null) {
            // Written back onto the passed Event so the loop below iterates an empty list instead
            // of a null one.
            event.timestamps = "[]";
        }

        List<Long> timestamps = GSON.fromJson(event.timestamps, TIME_STAMP_TYPE);
        for (Long timestamp: timestamps) {
            if (timestamp >= startTimeRange && timestamp <= endTimeRange) {
                count ++;
            }
        }

        return count;
    }

    @Override
    protected Pair<List<Campaign>, List<Campaign>> doInBackground(Void... voids) {
        List<Campaign> eligibleCampaigns = new ArrayList<>();
        List<Campaign> ineligibleCampaigns = new ArrayList<>();
        for (Campaign campaign: campaigns) {
            if (checkEligibilityForStudy(campaign.userFilter)) {
                eligibleCampaigns.add(campaign);
            } else {
                ineligibleCampaigns.add(campaign);
            }
        }

        return new Pair<>(eligibleCampaigns, ineligibleCampaigns);
    }

    @Override
    protected void onPostExecute(Pair<List<Campaign>, List<Campaign>> campaignListPair) {
        // Runs on the main thread after doInBackground. It logs the two list sizes and passes both
        // lists to the callback, which must be non-null.
        super.onPostExecute(campaignListPair);
        List<Campaign> eligibleCampaigns = campaignListPair.first;
        List<Campaign> ineligibleCampaigns = campaignListPair.second;
        DebugHelper.log("Eligibility check complete with " + eligibleCampaigns.size() + ", " + ineligibleCampaigns.size() + " campaigns");
        eligibilityCallback.onEligibilityCheckComplete(eligibleCampaigns, ineligibleCampaigns);
    }
}
