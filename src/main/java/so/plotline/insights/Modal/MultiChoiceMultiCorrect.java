/*
 * Builds the view for a multi-select question. It inflates the layout, colors it from the Plotline
 * theme, adds one option row per JSON option, and on finish reports the ids of every selected row
 * through AnswerListener. Pressing close instead reports dismissed=true with an empty list. For a
 * mandatory question the finish button starts disabled, and every option change re-checks whether
 * any row is selected to toggle it. A progress bar shows how far the user is through the
 * questions.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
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
import so.plotline.insights.OptionModals.MultiCorrectOptionLayout;
import so.plotline.insights.R;

public class MultiChoiceMultiCorrect extends LinearLayout {
    AnswerListener answerListener;
    OptionChangeListener optionChangeListener;
    Integer questionIndex;
    List<JSONObject> options;
    Question question;

    /**
     * Scans options_layout and ignores children that are not option rows; it returns false when
     * there are no rows or none is selected.
     */
    public boolean isAnyOptionSelected() {
        LinearLayout optionsLayout = findViewById(R.id.options_layout);
        for (int i = 0; i < optionsLayout.getChildCount(); i++) {
            View optionView = optionsLayout.getChildAt(i);
            if (optionView instanceof MultiCorrectOptionLayout) {
                MultiCorrectOptionLayout multiCorrectOptionLayout = (MultiCorrectOptionLayout) optionView;
                if (multiCorrectOptionLayout.isSelected())
                    return true;
            }
        }
        return false;
    }

    /**
     * questionIndex must be a valid index into questions. Each entry of question.options that is
     * not a JSON object is logged and skipped, so options may end up shorter than the array.
     */
    public MultiChoiceMultiCorrect(Context context, Integer questionIndex, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        this.question = questions.get(questionIndex);
        this.options = new ArrayList<>();
        for (int i = 0; i < question.options.length(); i++) {
            try {
                options.add(question.options.getJSONObject(i));
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }
        inflate(getContext(), R.layout.plotline_multi_choice_multi_correct_layout, this);
        LinearLayout plotlineMCMCLayout = findViewById(R.id.plotline_multi_choice_multi_correct_layout);
        int backgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.background, R.color.plotline_background);
        plotlineMCMCLayout.setBackground(Utils.getRadiusDrawable(PlotlineColors.backgroundRadius, backgroundColor));
        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> {
            // Reports the dismissal with the current question's index and no answers.
            answerListener.onAnswer(question.questionType, questionIndex, true, new ArrayList<>());
        });
        int descriptionColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.description, R.color.plotline_description);
        closeButton.setImageDrawable(
                PlotlineColors.setDrawableColor(getContext(), R.drawable.plotline_ic_close, descriptionColor));
        // With dismiss disabled, the finish button is the only way to leave the question.
        if (question.disableDismiss) {
            closeButton.setVisibility(View.GONE);
        }
        ImageView questionImage = findViewById(R.id.question_image);
        // The image and the question content are mutually exclusive: setQuestionContent with its
        // loader runs only when no image URL is set.
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            // The width is converted from dp to px; a non-positive result leaves the layout's own
            // width in place.
            int imageWidth = (int) PlotlineFlowUtils.pxFromDp(question.imageWidth);
            if (imageWidth > 0) {
                questionImage.getLayoutParams().width = imageWidth;
            }
            PlotlineFlowUtils.loadImageIntoImageView(question.imageUrl, context, questionImage);
            questionImage.setVisibility(VISIBLE);
        } else {
            questionImage.setVisibility(GONE);
            LinearLayout llContent = findViewById(R.id.ll_content);
            LottieAnimationView loaderView = findViewById(R.id.study_video_loader);
            SurveyUtils.setQuestionContent(context, llContent, loaderView, question);
        }
        TextView questionText = findViewById(R.id.question_text);
        int titleColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.title, R.color.plotline_title);
        SurveyUtils.setQuestionFontStyle(questionText, question.question, titleColor, "TEXT_TYPE_TITLE");
        questionText.setText(SurveyUtils.getQuestionTitle(context, question));

        TextView descriptionText = findViewById(R.id.description_text);
        SurveyUtils.setQuestionFontStyle(descriptionText, question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // An empty description hides the text view instead of showing a blank line.
        if (question.description.equals("")) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(question.description);
        }

        TextView finishButton = findViewById(R.id.finish_button);

        // The listener exists only for mandatory questions; otherwise each option row receives
        // null.
        if (question.isMandatory) {
            optionChangeListener = () -> {
                SurveyUtils.toggleSubmitButton(finishButton, isAnyOptionSelected());
            };
        }

        LinearLayout optionsLayout = findViewById(R.id.options_layout);
        for (JSONObject option : options) {
            try {
                JSONObject icon = null;
                // The icon is optional, so an absent or JSON-null icon gives an empty URL and
                // height 0. A missing optionId or optionText throws JSONException, which skips
                // only that option.
                if (option.has("icon") && !option.isNull("icon")) {
                    icon = option.getJSONObject("icon");
                }
                String iconUrl = (icon != null) ? icon.getString("url") : "";
                int iconHeight = (icon != null) ? icon.getInt("size") : 0;
                MultiCorrectOptionLayout multiCorrectOptionLayout =
                        new MultiCorrectOptionLayout(context, option.getString("optionId"),
                                option.getString("optionText"), iconUrl, iconHeight, optionChangeListener);
                optionsLayout.addView(multiCorrectOptionLayout);
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }
        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressValueColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.progressValue, R.color.plotline_progress_value);
        int progressBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.progressBackground, R.color.plotline_progress_background);
        PlotlineColors.setProgressBarValue(progressBar, progressValueColor);
        PlotlineColors.setProgressBarBackground(progressBar, progressBackgroundColor);
        // Integer division over size + 1 means the bar never reaches 100. Example: with 4
        // questions, index 0 gives 100*1/5 = 20 and the last index, 3, gives 100*4/5 = 80.
        Integer progress = 100 * (questionIndex + 1) / (questions.size() + 1);
        progressBar.setProgress(progress);

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(descriptionColor);
        plotline.setTextSize(PlotlineColors.poweredFontSize);
        // Hides the powered-by label.
        if (hidePlotline) {
            plotline.setVisibility(GONE);
        }

        // Set background of finish button
        int buttonBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.buttonBackground, R.color.plotline_button_background);
        finishButton.setBackground(PlotlineColors.setBothColorAndRadius(getContext(), R.drawable.plotline_button_black, PlotlineColors.studyButtonStyle.borderRadius, buttonBackgroundColor, 0, 0));

        int buttonTextColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.buttonText, R.color.plotline_button_text);
        SurveyUtils.setQuestionFontStyle(finishButton, question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXt");
        if (question.isMandatory) {
            // Starts disabled, and optionChangeListener re-enables it once any option is selected.
            SurveyUtils.toggleSubmitButton(finishButton, false);
        }
        finishButton.setText(question.buttonText);
        finishButton.setVisibility(VISIBLE);
        // Check for full-width button
        if (PlotlineColors.buttonWidth == LinearLayout.LayoutParams.MATCH_PARENT && finishButton != null) {
            finishButton.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
            finishButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        finishButton.setOnClickListener(v -> {
            List<String> answers = new ArrayList<>();
            // Unlike isAnyOptionSelected, this casts every child, so options_layout must contain
            // only option rows. Ids are collected in on-screen order.
            for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                MultiCorrectOptionLayout multiCorrectOptionLayout = (MultiCorrectOptionLayout) optionsLayout.getChildAt(i);
                if (multiCorrectOptionLayout.isSelected()) {
                    answers.add(multiCorrectOptionLayout.getOptionId());
                }
            }
            // dismissed=false; the list can be empty when the question is not mandatory.
            answerListener.onAnswer(question.questionType, questionIndex, false, answers);
        });
        // Margins and padding are applied after all views are populated and styled.
        SurveyUtils.setMarginPadding(plotlineMCMCLayout, questionText, descriptionText, progressBar, finishButton, closeButton, questionImage);
        // Hide title/description if invalid values are coming
        SurveyUtils.hideInvalidFields(question, questionText, descriptionText);
    }

    /**
     * Called by an option row when its selection changes; set only for mandatory questions, so the
     * finish button state tracks the selection.
     */
    public interface OptionChangeListener {
        void onOptionChange();
    }

}
