/*
 * Callback reporting a question's selected answers, or that it was dismissed.
 */
package so.plotline.insights.Listeners;

import java.util.List;

public interface AnswerListener {
    public void onAnswer(String questionType, Integer questionIndex, Boolean dismissed, List<String> answer);
}
