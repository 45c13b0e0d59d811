/*
 * Builds the survey view for a prompt step that takes no input and offers a single finish button.
 * The constructor inflates a layout and styles the panel, close button, title, description,
 * progress bar, branding label and button from PlotlineColors with resource fallbacks. Both clicks
 * go to the shared AnswerListener: closing reports flag true with an empty list, and the finish
 * button reports flag false with the fixed answer "SUBMIT". There is no mandatory check here, so
 * the button is never disabled by this class. questionIndex must be a valid index into questions.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.SurveyUtils;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

class Prompt extends LinearLayout {

    AnswerListener answerListener;
    Integer questionIndex;
    Question question;

    public Prompt(Context context, Integer questionIndex, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        this.question = questions.get(questionIndex);

        inflate(getContext(), R.layout.plotline_prompt_layout, this);

        LinearLayout promptLayout = findViewById(R.id.prompt_layout);
        int backgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.background, R.color.plotline_background);
        promptLayout.setBackground(Utils.getRadiusDrawable(PlotlineColors.backgroundRadius, backgroundColor));

        ImageView closeButton = findViewById(R.id.close_button);
        // Dismissal passes true and an empty list, whereas the finish button passes false and
        // "SUBMIT".
        closeButton.setOnClickListener((View v) -> answerListener.onAnswer(question.questionType, questionIndex, true, new ArrayList<>()));
        int descriptionColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.description, R.color.plotline_description);
        closeButton.setImageDrawable(PlotlineColors.setDrawableColor(getContext(), R.drawable.plotline_ic_close, descriptionColor));

        // With dismissal disabled the button is removed from the layout (GONE) but keeps its
        // listener.
        if (question.disableDismiss)
            closeButton.setVisibility(View.GONE);

        ImageView questionImage = findViewById(R.id.question_image);
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            // imageWidth is in dp; a converted width of zero or less keeps the layout's own width.
            int width = (int) PlotlineFlowUtils.pxFromDp(question.imageWidth);
            if (width > 0) {
                questionImage.getLayoutParams().width = width;
            }
            PlotlineFlowUtils.loadImageIntoImageView(question.imageUrl, context, questionImage);
            questionImage.setVisibility(VISIBLE);
        } else {
            // Without an image URL the alternative content block is filled instead of the image.
            questionImage.setVisibility(GONE);

            LinearLayout llContent = findViewById(R.id.ll_content);
            LottieAnimationView loaderView = findViewById(R.id.study_video_loader);
            SurveyUtils.setQuestionContent(context, llContent, loaderView, question);
        }

        TextView questionText = findViewById(R.id.question_text);
        int titleColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.title, R.color.plotline_title);
        SurveyUtils.setQuestionFontStyle(questionText, this.question.question, titleColor, "TEXT_TYPE_TITLE");
        questionText.setText(SurveyUtils.getQuestionTitle(context, this.question));

        TextView descriptionText = findViewById(R.id.description_text);
        SurveyUtils.setQuestionFontStyle(descriptionText, this.question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // description must be non-null; an empty string hides the view.
        if (this.question.description.equals("")) descriptionText.setVisibility(View.GONE);
        else descriptionText.setText(this.question.description);

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressValueColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.progressValue, R.color.plotline_progress_value);
        int progressBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.progressBackground, R.color.plotline_progress_background);
        PlotlineColors.setProgressBarValue(progressBar, progressValueColor);
        PlotlineColors.setProgressBarBackground(progressBar, progressBackgroundColor);
        // Integer division over size + 1 keeps the bar below full: index 2 of 5 questions gives
        // 300/6 = 50.
        Integer progress = (100 * (questionIndex + 1)) / (questions.size() + 1);
        progressBar.setProgress(progress);

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(descriptionColor);
        plotline.setTextSize(PlotlineColors.poweredFontSize);
        if(hidePlotline) plotline.setVisibility(View.GONE);

        TextView finishButton = findViewById(R.id.finish_button);
        int buttonBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.buttonBackground, R.color.plotline_button_background);
        finishButton.setBackground(PlotlineColors.setBothColorAndRadius(getContext(), R.drawable.plotline_button_black, PlotlineColors.studyButtonStyle.borderRadius, buttonBackgroundColor, Color.TRANSPARENT, 0));
        int buttonTextColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.buttonText, R.color.plotline_button_text);
        SurveyUtils.setQuestionFontStyle(finishButton, this.question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXt");
        // The question's buttonText is used both for font styling and as the displayed label.
        finishButton.setText(this.question.buttonText);
        finishButton.setVisibility(VISIBLE);
        // With a global MATCH_PARENT button width, the button stretches across the panel and its
        // label is centred both ways.
        if (PlotlineColors.buttonWidth == LinearLayout.LayoutParams.MATCH_PARENT && finishButton != null) {
            finishButton.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            finishButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

        finishButton.setOnClickListener((View v) -> {
            List<String> prompt = new ArrayList<>();
            // A prompt carries no user input, so every submission reports the same one-element
            // list ["SUBMIT"].
            prompt.add("SUBMIT");
            answerListener.onAnswer(question.questionType, questionIndex, false, prompt);
        });

        // These run last, once every view passed to them has its content and visibility set.
        SurveyUtils.setMarginPadding(promptLayout, questionText, descriptionText, progressBar, finishButton, closeButton, questionImage);
        SurveyUtils.hideInvalidFields(question, questionText, descriptionText);
    }

}
