package so.plotline.insights;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SurveyTest extends SdkTestCase {

    /** A question with every key Question.getQuestions reads with get*, plus the extra keys. */
    private static JSONObject question(String id, String type, String text, String extra) throws Exception {
        JSONObject q = new JSONObject("{\"description\":\"\",\"options\":[],\"onAction\":[],\"buttonText\":\"Next\","
                + "\"textPlaceholder\":\"\",\"scaleRangeStart\":0,\"scaleRangeEnd\":10,\"lowLabel\":\"\",\"highLabel\":\"\","
                + "\"requestPermission\":false,\"maxRecordingTime\":0}");
        JSONObject more = new JSONObject(extra);
        for (java.util.Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            String key = keys.next();
            q.put(key, more.get(key));
        }
        return q.put("questionId", id).put("questionType", type).put("questionText", text);
    }

    private static final String OPTIONS = "{\"options\":[{\"optionId\":\"a\",\"optionText\":\"Apple\"},"
            + "{\"optionId\":\"b\",\"optionText\":\"Banana\"}]}";

    /** Inits with study s1 triggered by "buy", serves the trigger reply, tracks "buy" and waits for the dialog. */
    private Dialog trigger(boolean thankYou, JSONObject... questions) throws Exception {
        JSONObject data = initData();
        data.put("studies", new JSONArray().put(new JSONObject(
                "{\"studyId\":\"s1\",\"triggerEvents\":[\"buy\"],\"userFilters\":[],\"dismissEvents\":[]}")));
        org.robolectric.shadows.ShadowLog.stream = System.out; Plotline.debug(true);
        init(data, "user-1");
        JSONObject study = new JSONObject().put("studyId", "s1").put("showThankYouScreen", thankYou)
                .put("thankYouScreenText", "Merci!").put("delay", 0).put("questions", new JSONArray(java.util.Arrays.asList(questions)));
        replies.put("/sdk/campaign/trigger", new JSONObject().put("data",
                new JSONObject().put("campaignType", "STUDY").put("studyData", study)).toString());
        Plotline.track("buy");
        try { waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()); } catch (Throwable t) { for (okhttp3.mockwebserver.RecordedRequest r : requests) System.out.println("REQ " + r.getPath()); throw t; }
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Clicks and lets the 500 ms answer delays of options and rating cells pass. */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private View option(Dialog dialog, int index) {
        return ((android.view.ViewGroup) dialog.findViewById(R.id.options_layout)).getChildAt(index).findViewById(R.id.ll_option);
    }

    @Test
    public void trackedEventShowsStudyAndSavesTheAnswer() throws Exception {
        Dialog dialog = trigger(false, question("q1", "MCQ_SINGLE_CHOICE", "Which fruit?", OPTIONS));
        assertEquals("[\"s1\"]", awaitBody("/sdk/campaign/trigger").getJSONArray("studyIds").toString());
        assertEquals("Which fruit?", text(dialog, R.id.question_text));

        click(option(dialog, 1));
        JSONObject body = awaitBody("/sdk/save-response");
        assertEquals("s1", body.getString("studyId"));
        assertEquals("q1", body.getString("questionId"));
        assertEquals("[\"b\"]", body.getJSONArray("answer").toString());
        assertTrue(body.getBoolean("isCompleted"));
        assertTrue(!dialog.isShowing());
    }
}
