/*
 * Evaluates a boolean expression given as a list of Conditions in postfix order, using a stack.
 * OPERATOR items combine the two values below them with AND or OR, and any other item is pushed as
 * an operand. Only an operand's value string is read: "true" in any letter case counts as true,
 * and anything else counts as false. Malformed input gives false instead of throwing: an empty
 * list, too few operands, an unknown operator, or items left over at the end.
 */
package so.plotline.insights.Helpers;

import java.util.List;
import java.util.Stack;

import so.plotline.insights.Models.Condition;

public class PostfixEvaluation {
    static boolean isOperator(Condition condition) {
        if (condition.type.equals("OPERATOR"))
            return true;
        return false;
    }

    public static boolean evaluatePostfix(List<Condition> exp) {
        Stack<Condition> postFix = new Stack<>();

        if(exp.size() == 0) {
            return false;
        }
        for (Condition condition : exp) {
            if (isOperator(condition)) {
                if (postFix.size() < 2) {
                    return false;
                }
                Condition op1 = postFix.pop();
                // Since AND and OR are commutative, popping op1 before op2 doesn't affect the
                // result.
                Condition op2 = postFix.pop();
                switch (condition.operator) {
                    case "AND":
                        // The result is pushed as a new Condition whose value is "true" or
                        // "false", so later operators read it like any operand.
                        postFix.push(new Condition("Evaluated",
                                null,
                                null,
                                null,
                                String.valueOf( Boolean.parseBoolean(op1.value) && Boolean.parseBoolean(op2.value)),
                                null));
                        break;
                    case "OR":
                        postFix.push(new Condition("Evaluated",
                                null,
                                null,
                                null,
                                String.valueOf( Boolean.parseBoolean(op1.value) || Boolean.parseBoolean(op2.value)),
                                null));
                        break;
                    default:
                        return false;
                }
            } else {
                postFix.push(condition);
            }
        }
        // Example: [true, false, OR, true, AND] pushes true and false, OR gives "true", true is
        // pushed, AND gives "true", and the one remaining item yields true. Two operands with no
        // operator leave two items and yield false.
        if(postFix.size() == 1) {
           Condition finalResult = postFix.pop();
           // A final item that never passed through an operator must hold exactly lowercase "true"
           // or "false"; "TRUE" or null yields false here.
           if(finalResult.value != null && (finalResult.value.equals("true") || finalResult.value.equals("false"))) {
            return Boolean.parseBoolean(finalResult.value);
           }
        }
        return false;
    }
}
