/*
 * Runs the survey flow against the mock server. A test inits with study s1 triggered by "buy",
 * serves the campaign trigger reply holding the questions, tracks "buy" and then works the dialog.
 * Each answer is checked through the /sdk/save-response bodies that awaitResponses collects in
 * arrival order. question() builds each question from defaults overlaid with per-test keys. click
 * advances the main looper past the answer delay so the next question is on screen before
 * assertions run. The last two tests skip the server: one calls the font-style helper directly,
 * and one shows the mock study.
 */
package so.plotline.insights;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import so.plotline.insights.Helpers.SurveyUtils;
import so.plotline.insights.Models.Question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SurveyTest extends SdkTestCase {

    /** A question with every key Question.getQuestions reads with get*, plus the extra keys. */
    private static JSONObject question(String id, String type, String text, String extra) throws Exception {
        // Defaults are overlaid by the extra keys, and id, type and text are put last, so they win
        // over any key in extra. For example, "{\"buttonText\":\"Go\"}" turns the default "Next"
        // into "Go".
        JSONObject q = new JSONObject("{\"description\":\"\",\"options\":[],\"onAction\":[],\"buttonText\":\"Next\","
                + "\"textPlaceholder\":\"\",\"scaleRangeStart\":0,\"scaleRangeEnd\":10,\"lowLabel\":\"\",\"highLabel\":\"\","
                + "\"requestPermission\":false,\"maxRecordingTime\":0}");
        JSONObject more = new JSONObject(extra);
        for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            String key = keys.next();
            q.put(key, more.get(key));
        }
        return q.put("questionId", id).put("questionType", type).put("questionText", text);
    }

    /**
     * Tests splice keys into this by replacing its only "}]}", the end of the options array and
     * object. OPTIONS.replace("}]}", "}],\"isMandatory\":true}") keeps both options and adds
     * isMandatory.
     */
    private static final String OPTIONS = "{\"options\":[{\"optionId\":\"a\",\"optionText\":\"Apple\"},"
            + "{\"optionId\":\"b\",\"optionText\":\"Banana\"}]}";

    /** Inits with study s1 triggered by "buy", serves the trigger reply, tracks "buy" and waits for the dialog. */
    private Dialog trigger(boolean thankYou, JSONObject... questions) throws Exception {
        JSONObject data = initData();
        // Only triggerEvents is set; the empty userFilters and dismissEvents leave nothing that
        // would hold the study back.
        data.put("studies", new JSONArray().put(new JSONObject(
                "{\"studyId\":\"s1\",\"triggerEvents\":[\"buy\"],\"userFilters\":[],\"dismissEvents\":[]}")));
        init(data, "user-1");
        JSONObject study = new JSONObject().put("studyId", "s1").put("showThankYouScreen", thankYou)
                .put("thankYouScreenText", "Merci!").put("delay", 0).put("questions", new JSONArray(Arrays.asList(questions)));
        // The trigger reply must be in place before track, because tracking "buy" is what sends
        // the /sdk/campaign/trigger request.
        replies.put("/sdk/campaign/trigger", new JSONObject().put("data",
                new JSONObject().put("campaignType", "STUDY").put("studyData", study)).toString());
        Plotline.track("buy");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Clicks and lets the 500 ms answer delays of options and rating cells pass. */
    private static void click(View view) {
        view.performClick();
        // idleFor moves the looper clock forward 600 ms and runs every task due in that span. 600
        // is above the 500 ms delay, so the posted answer and the next question both land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private View option(Dialog dialog, int index) {
        // Each options_layout child is an option row, and its ll_option view is the clickable
        // part.
        return ((ViewGroup) dialog.findViewById(R.id.options_layout)).getChildAt(index).findViewById(R.id.ll_option);
    }

    @Test
    public void trackedEventShowsStudyAndSavesTheAnswer() throws Exception {
        Dialog dialog = trigger(false, question("q1", "MCQ_SINGLE_CHOICE", "Which fruit?", OPTIONS));
        // The trigger request names the triggered study by id.
        assertEquals("[\"s1\"]", awaitBody("/sdk/campaign/trigger").getJSONArray("studyIds").toString());
        assertEquals("Which fruit?", text(dialog, R.id.question_text));

        click(option(dialog, 1));
        JSONObject body = awaitBody("/sdk/save-response");
        assertEquals("s1", body.getString("studyId"));
        assertEquals("q1", body.getString("questionId"));
        assertEquals("[\"b\"]", body.getJSONArray("answer").toString());
        // With one single-choice question, one tap both saves ["b"] and completes the study. No
        // thank-you screen is asked for, so the dialog closes.
        assertTrue(body.getBoolean("isCompleted"));
        assertFalse(dialog.isShowing());
    }

    /**
     * Returns every body so far, which can be more than count. Index i is the i-th answer saved. A
     * count that never arrives ends in waitFor's 20 s failure.
     */
    private List<JSONObject> awaitResponses(int count) {
        waitFor(() -> {
            try {
                return bodies("/sdk/save-response").size() >= count;
            } catch (Exception e) {
                return false;
            }
        });
        try {
            return bodies("/sdk/save-response");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void eachQuestionTypeRendersAndSendsItsAnswer() throws Exception {
        Dialog dialog = trigger(false,
                question("q1", "MCQ_MULTIPLE_CHOICE", "Which fruits?", OPTIONS),
                question("q2", "TEXT", "Why?", "{\"textPlaceholder\":\"Tell us\"}"),
                question("q3", "PROMPT", "Ready?", "{\"buttonText\":\"Go\"}"),
                question("q4", "SCALE_NPS", "Recommend us?", "{\"lowLabel\":\"Never\",\"highLabel\":\"Surely\"}"),
                question("q5", "SMILEY_RATING", "Mood?", "{\"options\":[{\"smiley\":\":(\"},{\"smiley\":\":)\"}]}"));

        assertEquals("Which fruits?", text(dialog, R.id.question_text));
        assertEquals("Banana", ((TextView) option(dialog, 1).findViewById(R.id.option_text)).getText().toString());
        click(option(dialog, 0));
        click(option(dialog, 1));
        click(dialog.findViewById(R.id.finish_button));
        assertEquals("[\"a\",\"b\"]", awaitResponses(1).get(0).getJSONArray("answer").toString());

        assertEquals("Why?", text(dialog, R.id.question_text));
        EditText openText = dialog.findViewById(R.id.open_text);
        assertEquals("Tell us", openText.getHint().toString());
        openText.setText("Tasty");
        click(dialog.findViewById(R.id.finish_button));
        assertEquals("[\"Tasty\"]", awaitResponses(2).get(1).getJSONArray("answer").toString());

        assertEquals("Go", text(dialog, R.id.finish_button));
        click(dialog.findViewById(R.id.finish_button));
        // A PROMPT has no input; its answer is the fixed word SUBMIT.
        assertEquals("[\"SUBMIT\"]", awaitResponses(3).get(2).getJSONArray("answer").toString());

        assertEquals("Recommend us?", text(dialog, R.id.question_text));
        assertEquals("Never", text(dialog, R.id.low_label));
        ViewGroup cells = dialog.findViewById(R.id.ll_ratings);
        // Eleven cells, for the default scale 0 through 10. The cell at index 7 answers "7".
        assertEquals(11, cells.getChildCount());
        click(cells.getChildAt(7));
        assertEquals("[\"7\"]", awaitResponses(4).get(3).getJSONArray("answer").toString());

        assertEquals("Mood?", text(dialog, R.id.question_text));
        cells = dialog.findViewById(R.id.ll_ratings);
        assertEquals(":)", ((TextView) cells.getChildAt(1)).getText().toString());
        click(cells.getChildAt(1));
        List<JSONObject> responses = awaitResponses(5);
        // A smiley answer is the cell index as a string, "1", not the smiley text.
        assertEquals("[\"1\"]", responses.get(4).getJSONArray("answer").toString());
        for (int i = 0; i < 5; i++) {
            assertEquals("q" + (i + 1), responses.get(i).getString("questionId"));
            // Only the fifth and last answer has isCompleted true.
            assertEquals(i == 4, responses.get(i).getBoolean("isCompleted"));
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ratingCellsSendOneAnswerPerQuestion() throws Exception {
        Dialog dialog = trigger(false,
                question("q1", "SCALE_NPS", "First?", "{}"),
                question("q2", "SCALE_NPS", "Second?", "{}"),
                question("q3", "PROMPT", "Last", "{}"));
        // two cells tapped within the answer delay
        ViewGroup cells = dialog.findViewById(R.id.ll_ratings);
        // Tapped without idling, so cell 8 is tapped inside the delay of cell 3. Only the first
        // tap is expected to be saved.
        cells.getChildAt(3).performClick();
        click(cells.getChildAt(8));
        assertEquals("Second?", text(dialog, R.id.question_text));
        // a cell tapped, then close within the delay
        cells = dialog.findViewById(R.id.ll_ratings);
        cells.getChildAt(5).performClick();
        // Close inside the delay is expected to save 5 and move on to q3 rather than dismiss the
        // study.
        click(dialog.findViewById(R.id.close_button));
        assertEquals("Last", text(dialog, R.id.question_text));
        assertTrue(dialog.isShowing());

        click(dialog.findViewById(R.id.finish_button));
        List<JSONObject> responses = awaitResponses(3);
        // Exactly three answers: neither extra tap adds a saved response.
        assertEquals(3, responses.size());
        assertEquals("[\"3\"]", responses.get(0).getJSONArray("answer").toString());
        assertEquals("[\"5\"]", responses.get(1).getJSONArray("answer").toString());
        assertEquals("q3", responses.get(2).getString("questionId"));
    }

    @Test
    public void smileyOptionWithoutSmileyKeepsItsPlace() throws Exception {
        Dialog dialog = trigger(false, question("q1", "SMILEY_RATING", "Mood?",
                "{\"options\":[{\"smiley\":\":(\"},{},{\"smiley\":\":)\"}]}"));
        ViewGroup cells = dialog.findViewById(R.id.ll_ratings);
        assertEquals(3, cells.getChildCount());
        assertEquals(":)", ((TextView) cells.getChildAt(2)).getText().toString());
        click(cells.getChildAt(2));
        assertEquals("[\"2\"]", awaitResponses(1).get(0).getJSONArray("answer").toString());
    }

    @Test
    public void skipRulesJumpToTheTargetAndEndTheStudy() throws Exception {
        Dialog dialog = trigger(false,
                question("q1", "MCQ_SINGLE_CHOICE", "First", OPTIONS.replace("}]}", "}],\"onAction\":["
                        + "{\"action\":\"b\",\"effect\":\"END\",\"platform\":\"ALL\"},"
                        + "{\"action\":\"a\",\"effect\":\"SKIP\",\"platform\":\"ALL\",\"target\":\"q3\"}]}")),
                question("q2", "PROMPT", "Second", "{}"),
                question("q3", "PROMPT", "Third", "{\"onAction\":[{\"action\":\"SUBMIT\",\"effect\":\"END\",\"platform\":\"ALL\"}]}"),
                question("q4", "PROMPT", "Fourth", "{}"));

        click(option(dialog, 0));
        // A skip is not an end, so the first answer is not completed.
        assertFalse(awaitResponses(1).get(0).getBoolean("isCompleted"));
        assertEquals("Third", text(dialog, R.id.question_text));

        click(dialog.findViewById(R.id.finish_button));
        JSONObject last = awaitResponses(2).get(1);
        assertEquals("q3", last.getString("questionId"));
        // The END rule on q3's SUBMIT completes the study, though q4 was never shown.
        assertTrue(last.getBoolean("isCompleted"));
        assertFalse(dialog.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    @Test
    public void mandatoryQuestionsKeepTheButtonOffUntilAnswered() throws Exception {
        Dialog dialog = trigger(false,
                question("q1", "TEXT", "Name", "{\"isMandatory\":true}"),
                question("q2", "MCQ_MULTIPLE_CHOICE", "Pick", OPTIONS.replace("}]}", "}],\"isMandatory\":true}")));

        // A mandatory question shows an asterisk after its text, and finish stays disabled until
        // it is answered.
        assertEquals("Name*", text(dialog, R.id.question_text));
        View finish = dialog.findViewById(R.id.finish_button);
        assertFalse(finish.isEnabled());
        EditText openText = dialog.findViewById(R.id.open_text);
        openText.setText("   ");
        // Whitespace alone does not count as an answer; "Ann" does.
        assertFalse(finish.isEnabled());
        openText.setText("Ann");
        assertTrue(finish.isEnabled());
        click(finish);
        awaitResponses(1);

        assertEquals("Pick*", text(dialog, R.id.question_text));
        finish = dialog.findViewById(R.id.finish_button);
        assertFalse(finish.isEnabled());
        click(option(dialog, 1));
        assertTrue(finish.isEnabled());
        click(option(dialog, 1));
        // A second tap on the same option deselects it, which leaves no choice and disables finish
        // again.
        assertFalse(finish.isEnabled());
    }

    @Test
    public void thankYouScreenShowsItsTextThenCloses() throws Exception {
        Dialog dialog = trigger(true, question("q1", "PROMPT", "Ready?", "{}"));
        click(dialog.findViewById(R.id.finish_button));
        assertTrue(awaitResponses(1).get(0).getBoolean("isCompleted"));
        // With showThankYouScreen set, the completed study shows thankYouScreenText and keeps the
        // dialog open.
        assertEquals("Merci!", text(dialog, R.id.thank_you_screen_text));
        assertTrue(dialog.isShowing());

        // By 1500 ms of looper time, the thank-you screen has closed the dialog and cleared the
        // shown-study flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(dialog.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    @Test
    public void buttonTextRoleTakesItsFallbackColour() {
        // The constant and the literal name are both expected to take the passed colour. The type
        // is the assertion message, naming the failing case.
        for (String type : new String[]{Question.TEXT_TYPE_BUTTON_TEXT, "TEXT_TYPE_BUTTON_TEXT"}) {
            TextView button = new TextView(activity);
            SurveyUtils.setQuestionFontStyle(button, "Next", Color.BLUE, type);
            assertEquals(type, Color.BLUE, button.getCurrentTextColor());
        }
    }

    @Test
    public void mockStudyShowsWithTheColorsSet() throws Exception {
        // Set before the mock study opens, so the title colour applies to its question text.
        Plotline.setColor(new JSONObject("{\"title\":\"#FF0000\"}"));
        Plotline.showMockStudy(activity);
        // idle runs the tasks posted by showMockStudy, so the dialog is up before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.question_text);
        assertEquals("What is the fastest way to get user inputs?", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(4, ((ViewGroup) dialog.findViewById(R.id.options_layout)).getChildCount());
    }
}
