/*
 * Chooses and builds the on-screen view for one survey question. The constructor reads the
 * question at questionIndex and switches on its exact questionType string to one of six
 * LinearLayout subclasses. Every argument is passed to that subclass unchanged. The built view is
 * stored in questionLayout, and getQuestionLayout returns it.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;

/**
 * Holds the layout built for a single question; callers create one per question and read the
 * result afterwards.
 */
public class QuestionModal {
    public LinearLayout questionLayout;
    /**
     * Builds nothing, so questionLayout stays null.
     */
    public QuestionModal() {
    }

    /**
     * questionLayout stays null in three cases: questions is null, its entry at questionIndex is
     * null, or questionType matches none of the six strings. Callers of getQuestionLayout must
     * therefore handle null. Because this is a String switch, matching is exact and
     * case-sensitive, and a null questionType throws NullPointerException.
     */
    public QuestionModal(Context context, Integer questionIndex, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline){
        if(questions != null && questions.get(questionIndex) != null) {
            Question question = questions.get(questionIndex);
            switch (question.questionType) {
                case "MCQ_SINGLE_CHOICE":
                    questionLayout = new MultiChoiceSingleCorrect(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "TEXT":
                    questionLayout = new OpenText(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "PROMPT":
                    questionLayout = new Prompt(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "SCALE_NPS":
                    questionLayout = new Rating(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "MCQ_MULTIPLE_CHOICE":
                    questionLayout = new MultiChoiceMultiCorrect(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "SMILEY_RATING":
                    questionLayout = new SmileyRating(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
            }
        }
    }

    public LinearLayout getQuestionLayout() {
        return questionLayout;
    }
}
