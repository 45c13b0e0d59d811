/*
 * Decides which composite event definitions match a set of event properties and returns their
 * names in input order. A definition must have type COMPOSITE_CODE_EVENT. Its propertyFilters
 * array becomes a list of Conditions: each PROPERTY filter is evaluated here against the
 * properties into a "true" or "false" value, and OPERATOR filters pass through unchanged. The
 * resulting list is given, in order, to PostfixEvaluation.evaluatePostfix for the final answer.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PostfixEvaluation;
import so.plotline.insights.Models.Condition;

public class CompositeEventsTask {
    /**
     * Check eligibility for composite events
     */
    public static ArrayList<String> getEligibleCompositeEvents(ArrayList<JSONObject> compositeEventsList, JSONObject properties) {
        ArrayList<String> eligibleCompositeEvents = new ArrayList<>();
        for (JSONObject compositeEvent : compositeEventsList) {
            // A definition missing its name, type or propertyFilters throws JSONException, which
            // is logged, and that definition is skipped while the rest are still checked.
            try {
                if (checkEligibilityForCompositeEvent(compositeEvent, properties)) {
                    eligibleCompositeEvents.add(compositeEvent.getString("name"));
                }
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }

        return eligibleCompositeEvents;
    }

    private static Boolean checkEligibilityForCompositeEvent(JSONObject compositeEvent, JSONObject properties) throws JSONException {
        // check event type, evaluate each property filter and
        // evaluate the resulting postfix expression
        String eventType = compositeEvent.getString("type");
        // Any other type never matches.
        if (!eventType.equals("COMPOSITE_CODE_EVENT")) {
            return false;
        }

        List<Condition> propertyFilters = Condition.convertConditionJSONArray(compositeEvent.getJSONArray("propertyFilters"));
        // A definition with no filters matches every event.
        if (propertyFilters.size() == 0) {
            return true;
        }

        List<Condition> evaluated = new ArrayList<>();
        for (Condition condition : propertyFilters) {
            // Each PROPERTY filter becomes a new placeholder Condition whose value holds the
            // boolean result as text.
            Condition evaluatedCondition = new Condition("Evaluated", null, null, null, null, null);
            // Filter types other than PROPERTY and OPERATOR are dropped without adding anything to
            // the evaluated list.
            switch (condition.type) {
                case "PROPERTY": {
                    // A missing relation makes the whole definition ineligible rather than
                    // skipping this one filter.
                    if (condition.relation == null) {
                        return false;
                    }

                    String propertyValue = null;
                    // An absent key leaves propertyValue null, and every relation below treats
                    // null as the property being absent.
                    if (properties.has(condition.key)) {
                        propertyValue = properties.getString(condition.key);
                    }

                    switch (condition.relation) {
                        case "EQUALS":
                            // Exact, case-sensitive match: property "pro" with value "pro" gives
                            // "true", while "Pro" gives "false".
                            evaluatedCondition.value = String.valueOf(propertyValue != null && propertyValue.equals(condition.value));
                            break;
                        case "NOT_EQUALS":
                            evaluatedCondition.value = String.valueOf(propertyValue != null && !propertyValue.equals(condition.value));
                            break;
                        case "EXISTS":
                            evaluatedCondition.value = String.valueOf(propertyValue != null);
                            break;
                        case "DOES_NOT_EXIST":
                            evaluatedCondition.value = String.valueOf(propertyValue == null);
                            break;
                        case "GREATER_THAN":
                            // Ordering relations rely on EligibilityTask.compareStrings, and an
                            // absent property or missing filter value always gives false.
                            evaluatedCondition.value = String.valueOf(propertyValue != null && condition.value != null && EligibilityTask.compareStrings(propertyValue, condition.value) > 0);
                            break;
                        case "GREATER_THAN_OR_EQUALS":
                            evaluatedCondition.value = String.valueOf(propertyValue != null && condition.value != null && EligibilityTask.compareStrings(propertyValue, condition.value) >= 0);
                            break;
                        case "LESS_THAN":
                            evaluatedCondition.value = String.valueOf(propertyValue != null && condition.value != null && EligibilityTask.compareStrings(propertyValue, condition.value) < 0);
                            break;
                        case "LESS_THAN_OR_EQUALS":
                            evaluatedCondition.value = String.valueOf(propertyValue != null && condition.value != null && EligibilityTask.compareStrings(propertyValue, condition.value) <= 0);
                            break;
                        case "CONTAINS":
                            // Substring test: property "premium_plan" with value "plan" gives
                            // "true".
                            evaluatedCondition.value = String.valueOf(propertyValue != null && condition.value != null && propertyValue.contains(condition.value));
                            break;
                        case "DOES_NOT_CONTAIN":
                            evaluatedCondition.value = String.valueOf(propertyValue != null && condition.value != null && !propertyValue.contains(condition.value));
                            break;
                        case "IS_ONE_OF":
                            if (condition.value == null || propertyValue == null) {
                                evaluatedCondition.value = String.valueOf(false);
                                break;
                            }

                            // The list is split on commas without trimming, so the value "a,b"
                            // matches the property "b", but "a, b" would need " b".
                            List<String> validValues = Arrays.asList(condition.value.split(","));
                            evaluatedCondition.value = String.valueOf(propertyValue != null && condition.value != null && validValues.contains(propertyValue));
                            break;
                        case "IS_NOT_ONE_OF":
                            // Unlike IS_ONE_OF, a missing value or absent property counts as
                            // satisfied here.
                            if (condition.value == null || propertyValue == null) {
                                evaluatedCondition.value = String.valueOf(true);
                                break;
                            }

                            List<String> invalidValues = Arrays.asList(condition.value.split(","));
                            evaluatedCondition.value = String.valueOf(propertyValue != null && condition.value != null && !invalidValues.contains(propertyValue));
                            break;
                        case "REGEX_MATCH":
                            if (condition.value == null || propertyValue == null) {
                                evaluatedCondition.value = String.valueOf(false);
                                break;
                            }

                            try {
                                // matches() must cover the whole property value: the pattern "ab"
                                // fails on "abc" and needs "ab.*". A pattern that does not compile
                                // counts as false instead of throwing.
                                Pattern pattern = Pattern.compile(condition.value);
                                Matcher matcher = pattern.matcher(propertyValue);
                                evaluatedCondition.value = String.valueOf(matcher.matches());
                                break;
                            } catch (Exception e) {
                                evaluatedCondition.value = String.valueOf(false);
                                break;
                            }
                        // An unknown relation counts as satisfied.
                        default:
                            evaluatedCondition.value = String.valueOf(true);
                            break;
                    }

                    evaluated.add(evaluatedCondition);
                    break;
                }

                case "OPERATOR": {
                    // An operator entry with no operator makes the definition ineligible.
                    if (condition.operator == null) {
                        return false;
                    }

                    evaluated.add(condition);
                    break;
                }
            }
        }

        return PostfixEvaluation.evaluatePostfix(evaluated);
    }
}
