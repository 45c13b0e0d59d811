/*
 * Models one survey question and builds lists of them from JSON. getQuestions walks a JSON array
 * and builds each Question from fourteen required keys. It then adds optional colours, image,
 * content, mandatory and dismiss flags, and two string arrays. Each element is parsed in its own
 * try, so a malformed element is logged and dropped while the rest still come through.
 * getMockQuestions returns a fixed one-item list built through the same constructor without any
 * JSON input.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineColors;

public class Question {

    public static final String TEXT_TYPE_TITLE = "TEXT_TYPE_TITLE";
    public static final String TEXT_TYPE_DESCRIPTION = "TEXT_TYPE_DESCRIPTION";
    public static final String TEXT_TYPE_OPTION_TEXT = "TEXT_TYPE_OPTION_TEXT";
    public static final String TEXT_TYPE_BUTTON_TEXT = "TEXT_TYPE_BUTTON_TEXt";

    public String questionId;
    public String questionType;
    public String question;
    public String description;
    public JSONArray options;
    public JSONArray skipLogic;
    public String buttonText;
    public String textPlaceholder;
    public Integer scaleRangeStart;
    public Integer scaleRangeEnd;
    public String lowLabel;
    public String highLabel;
    public Boolean requestPermission;
    public Integer maxRecordingTime;
    /**
     * Defaults used when the JSON omits the flags or colours; each of the three colours is
     * replaced only by a value that passes hex-code validation.
     */
    public Boolean isMandatory = false;
    public Boolean disableDismiss = false;
    public Boolean isColoured = false;
    public String promoterColor = "#008000";
    public String passiveColor = "#FFA500";
    public String detractorColor = "#FF0000";
    /**
     * Starts as an empty StepLayout so content is non-null even when the JSON has none.
     */
    public StepLayout content = new StepLayout();
    public ArrayList<String> colorArray = new ArrayList<String>();
    public ArrayList<String> ratingValueArray = new ArrayList<String>();

    /**
     * Set only when the JSON carries a non-null image object; otherwise imageUrl stays null and
     * imageWidth 0.
     */
    public String imageUrl;
    public int imageWidth;

    /**
     * Plain assignment of the core fields; getQuestions fills the colour, image, content, flag and
     * array fields afterwards.
     */
    public Question(String questionId,
                    String questionType,
                    String question,
                    String description,
                    JSONArray options,
                    JSONArray skipLogic,
                    String buttonText,
                    String textPlaceholder,
                    Integer scaleRangeStart,
                    Integer scaleRangeEnd,
                    String lowLabel,
                    String highLabel,
                    Boolean requestPermission,
                    Integer maxRecordingTime) {
        this.questionId = questionId;
        this.questionType = questionType;
        this.question = question;
        this.description = description;
        this.options = options;
        this.skipLogic = skipLogic;
        this.buttonText = buttonText;
        this.textPlaceholder = textPlaceholder;
        this.scaleRangeStart = scaleRangeStart;
        this.scaleRangeEnd = scaleRangeEnd;
        this.lowLabel = lowLabel;
        this.highLabel = highLabel;
        this.requestPermission = requestPermission;
        this.maxRecordingTime = maxRecordingTime;
    }

    /**
     * Values questionType can be compared against; the mock question below uses the same text as
     * TYPE_MCQ_SINGLE.
     */
    public static final String TYPE_MCQ_SINGLE = "MCQ_SINGLE_CHOICE";
    public static final String TYPE_MCQ_MULTIPLE = "MCQ_MULTIPLE_CHOICE";
    public static final String TYPE_OPEN_TEXT = "TEXT";
    public static final String TYPE_PROMPT = "PROMPT";
    public static final String TYPE_RATING = "SCALE_NPS";
    public static final String TYPE_SMILEY_RATING = "SMILEY_RATING";

    /**
     * Returns questions in array order; an empty array gives an empty list, and an element missing
     * any required key is skipped rather than aborting the whole list.
     */
    public static List<Question> getQuestions(JSONArray questions) {
        List<Question> questionList = new ArrayList<>();
        for (int i = 0; i < questions.length(); i++) {
            try {
                JSONObject question = questions.getJSONObject(i);

                // Every key here uses a throwing getter, so all fourteen must be present with the
                // right type; the JSON key questionText fills question and onAction fills
                // skipLogic.
                Question questionObj = new Question(question.getString("questionId"),
                        question.getString("questionType"),
                        question.getString("questionText"),
                        question.getString("description"),
                        question.getJSONArray("options"),
                        question.getJSONArray("onAction"),
                        question.getString("buttonText"),
                        question.getString("textPlaceholder"),
                        question.getInt("scaleRangeStart"),
                        question.getInt("scaleRangeEnd"),
                        question.getString("lowLabel"),
                        question.getString("highLabel"),
                        question.getBoolean("requestPermission"),
                        question.getInt("maxRecordingTime"));

                // Custom colours apply only when isColored is true; each one present must pass
                // PlotlineColors.checkColorHexCode, otherwise that colour's default stays.
                if (question.has("isColored") && question.getBoolean("isColored")) {
                    questionObj.isColoured = true;
                    if (question.has("promoterColor")) {
                        String promoterColor = question.getString("promoterColor");
                        if (PlotlineColors.checkColorHexCode(promoterColor))
                            questionObj.promoterColor = promoterColor;
                    }
                    if (question.has("passiveColor")) {
                        String passiveColor = question.getString("passiveColor");
                        if (PlotlineColors.checkColorHexCode(passiveColor))
                            questionObj.passiveColor = passiveColor;
                    }
                    if (question.has("detractorColor")) {
                        String detractorColor = question.getString("detractorColor");
                        if (PlotlineColors.checkColorHexCode(detractorColor))
                            questionObj.detractorColor = detractorColor;
                    }
                }

                // Image and content share this inner try, so a bad image object is logged, skips
                // content too, yet the question is still kept; an image with a url but no width
                // keeps the url and leaves width 0.
                try {
                    if (question.has("image") && !question.isNull("image")) {
                        JSONObject image = question.getJSONObject("image");
                        questionObj.imageUrl = image.getString("url");
                        questionObj.imageWidth = image.getInt("width");
                    }

                    if (question.has("content") && !question.isNull("content")) {
                        JSONObject content = question.getJSONObject("content");
                        questionObj.content = new StepLayout(content);
                    }
                } catch (JSONException e) {
                    DebugHelper.printStackTrace(e);
                }

                // Read after the inner try with optBoolean, so these flags are set even when image
                // or content parsing failed.
                questionObj.isMandatory = question.optBoolean("isMandatory", false);
                questionObj.disableDismiss = question.optBoolean("disableDismiss", false);

                // Values are added in JSON order; add at index i onto a list that started empty is
                // an append. This is outside the inner try, so a ratingValueArray or colorArray
                // that is not an array drops the whole question.
                if (question.has("ratingValueArray")) {
                    JSONArray ratingValueArrayData = question.getJSONArray("ratingValueArray");
                    for (int index = 0; index < ratingValueArrayData.length(); index++) {
                        questionObj.ratingValueArray.add(index, ratingValueArrayData.getString(index));
                    }
                }

                if (question.has("colorArray")) {
                    JSONArray colorArrayData = question.getJSONArray("colorArray");
                    for (int index = 0; index < colorArrayData.length(); index++) {
                        questionObj.colorArray.add(index, colorArrayData.getString(index));
                    }
                }
                // Reached unless an exception escaped to the outer catch; failures inside the
                // inner image and content try still arrive here.
                questionList.add(questionObj);
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }

        return questionList;
    }

    /**
     * Builds a single multiple-choice sample with four options, empty skip logic and text fields,
     * a zero scale range and maxRecordingTime 10; any exception is logged and an empty list
     * returned.
     */
    public static List<Question> getMockQuestions() {

        List<Question> questionList = new ArrayList<>();
        try {
            JSONArray options = new JSONArray();

            JSONObject option1 = new JSONObject();
            option1.put("optionId", "option1");
            option1.put("optionText", "Product-Led User Research");
            options.put(option1);

            JSONObject option2 = new JSONObject();
            option2.put("optionId", "option2");
            option2.put("optionText", "Cold calling users");
            options.put(option2);

            JSONObject option3 = new JSONObject();
            option3.put("optionId", "option3");
            option3.put("optionText", "Email Surveys");
            options.put(option3);

            JSONObject option4 = new JSONObject();
            option4.put("optionId", "option4");
            option4.put("optionText", "Something Else");
            options.put(option4);

            Question mockQuestion = new Question("question123",
                    "MCQ_SINGLE_CHOICE",
                    "What is the fastest way to get user inputs?",
                    "This will help us improve your experience",
                    options,
                    new JSONArray(),
                    "",
                    "",
                    0,
                    0,
                    "",
                    "",
                    false,
                    10);

            questionList.add(mockQuestion);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        return questionList;
    }
}
