/*
 * Builds the survey view for a single-answer multiple-choice question. The constructor inflates a
 * layout, styles the panel, close button, title, description, branding label and progress bar from
 * PlotlineColors with resource fallbacks, and adds one SingleCorrectOptionLayout per option parsed
 * from the question's JSON array. After construction the view acts only through click callbacks
 * into the shared AnswerListener: closing reports flag true with an empty list, and tapping an
 * option reports flag false with that option's id. The question shown is
 * questions.get(questionIndex), so the index must be valid for the list.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.SurveyUtils;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.OptionModals.SingleCorrectOptionLayout;
import so.plotline.insights.R;

public class MultiChoiceSingleCorrect extends LinearLayout {

    AnswerListener answerListener;
    Integer questionIndex;
    Question question;
    /**
     * Parsed entries of question.options in array order; an entry that fails getJSONObject is
     * logged and left out, so this list can be shorter than the array.
     */
    List<JSONObject> options;

    public MultiChoiceSingleCorrect(Context context, Integer questionIndex, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        this.question = questions.get(questionIndex);
        this.options = new ArrayList<>();
        for (int i = 0; i < this.question.options.length(); i++) {
            try {
                this.options.add(this.question.options.getJSONObject(i));
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }

        inflate(getContext(), R.layout.plotline_multi_choice_single_correct_layout, this);

        LinearLayout plotlineMCSCLayout = findViewById(R.id.plotline_multi_choice_single_correct_layout);
        int backgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.background, R.color.plotline_background);
        plotlineMCSCLayout.setBackgroundColor(Color.TRANSPARENT);
        plotlineMCSCLayout.setBackground(Utils.getRadiusDrawable(PlotlineColors.backgroundRadius, backgroundColor));

        ImageView closeButton = findViewById(R.id.close_button);
        // Dismissal passes true and an empty answer list, unlike option taps, which pass false and
        // the chosen id.
        closeButton.setOnClickListener((View v) -> answerListener.onAnswer(question.questionType, questionIndex, true, new ArrayList<>()));
        int descriptionColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.description, R.color.plotline_description);
        closeButton.setImageDrawable(PlotlineColors.setDrawableColor(getContext(), R.drawable.plotline_ic_close, descriptionColor));

        // With dismissal disabled the button is removed from the layout (GONE) but keeps its
        // listener.
        if (question.disableDismiss)
            closeButton.setVisibility(View.GONE);

        ImageView questionImage = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            // imageWidth is in dp; a converted width of zero or less leaves the layout's own width
            // unchanged.
            int width = (int) PlotlineFlowUtils.pxFromDp(question.imageWidth);
            if (width > 0) {
                questionImage.getLayoutParams().width = width;
            }
            PlotlineFlowUtils.loadImageIntoImageView(question.imageUrl, context, questionImage);
            questionImage.setVisibility(VISIBLE);
        } else {
            // setQuestionContent is called only when there is no image URL, so the image and that
            // content block are never both filled here.
            questionImage.setVisibility(GONE);

            LinearLayout llContent = findViewById(R.id.ll_content);
            LottieAnimationView loaderView = findViewById(R.id.study_video_loader);
            SurveyUtils.setQuestionContent(context, llContent, loaderView, question);
        }

        LinearLayout optionsLayout = findViewById(R.id.options_layout);

        TextView questionText = findViewById(R.id.question_text);
        int titleColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.title, R.color.plotline_title);
        SurveyUtils.setQuestionFontStyle(questionText, question.question, titleColor, "TEXT_TYPE_TITLE");
        questionText.setText(SurveyUtils.getQuestionTitle(context, question));

        TextView descriptionText = findViewById(R.id.description_text);
        SurveyUtils.setQuestionFontStyle(descriptionText, question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // description must be non-null; an empty string hides the view rather than leaving a blank
        // line.
        if (question.description.equals("")) descriptionText.setVisibility(View.GONE);
        else descriptionText.setText((question.description));

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(descriptionColor);
        plotline.setTextSize(PlotlineColors.poweredFontSize);
        if(hidePlotline) plotline.setVisibility(View.GONE);

        for (JSONObject option : this.options) {
            try {
                // A missing or JSON-null icon yields an empty URL and size 0; an icon object
                // lacking url or size throws and drops the whole option.
                JSONObject icon = option.has("icon") && !option.isNull("icon") ? option.getJSONObject("icon") : null;
                String url = icon != null ? icon.getString("url") : "";
                int size = icon != null ? icon.getInt("size") : 0;

                // optionId and optionText are required; if either is missing, the JSONException
                // skips only this option and later options are still added.
                SingleCorrectOptionLayout singleCorOptionlayout =
                        new SingleCorrectOptionLayout(context, option.getString("optionId"),
                                option.getString("optionText"), url, size,
                                optionId -> {
                                    // Each tap builds a fresh one-element list, e.g. an option
                                    // with id "b" reports ["b"].
                                    List<String> siOption = new ArrayList<>();
                                    siOption.add(optionId);
                                    answerListener.onAnswer(question.questionType, questionIndex, false, siOption);
                                });

                optionsLayout.addView(singleCorOptionlayout);

            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressValueColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.progressValue, R.color.plotline_progress_value);
        int progressBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.progressBackground, R.color.plotline_progress_background);
        PlotlineColors.setProgressBarValue(progressBar, progressValueColor);
        PlotlineColors.setProgressBarBackground(progressBar, progressBackgroundColor);
        // Integer division over size + 1 keeps the bar short of full: with 4 questions, index 0
        // gives 100*1/5 = 20 and the last index 3 gives 400/5 = 80.
        Integer progress = (100 * (questionIndex + 1)) / (questions.size() + 1);
        progressBar.setProgress(progress);

        // These run last, once every view passed to them has its text and visibility set.
        SurveyUtils.setMarginPadding(plotlineMCSCLayout, questionText, descriptionText, progressBar, null, closeButton, questionImage);
        SurveyUtils.hideInvalidFields(question, questionText, descriptionText);
    }

}
