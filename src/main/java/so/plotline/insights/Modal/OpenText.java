/*
 * Builds the survey view for a free-text question. The constructor inflates a layout, styles the
 * panel, close button, title, description, progress bar, branding label, text field and finish
 * button from PlotlineColors with resource fallbacks, and wires callbacks into the shared
 * AnswerListener. Closing reports flag true with an empty list; the finish button reports flag
 * false with a one-element list holding the typed text. For mandatory questions a TextWatcher
 * keeps the finish button disabled until the field holds non-whitespace text. questionIndex must
 * be a valid index into questions.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.SurveyUtils;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

class OpenText extends LinearLayout {

    AnswerListener answerListener;
    Integer questionIndex;
    Question question;

    public OpenText(Context context, Integer questionIndex, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        this.question = questions.get(questionIndex);

        inflate(getContext(), R.layout.plotline_open_text_layout, this);

        LinearLayout openTextLayout = findViewById(R.id.open_text_layout);
        int backgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.background, R.color.plotline_background);
        openTextLayout.setBackground(Utils.getRadiusDrawable(PlotlineColors.backgroundRadius, backgroundColor));

        ImageView closeButton = findViewById(R.id.close_button);
        // Dismissal passes true and an empty list, whereas the finish button passes false and the
        // typed text.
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
        SurveyUtils.setQuestionFontStyle(questionText, question.question, titleColor, "TEXT_TYPE_TITLE");
        questionText.setText(SurveyUtils.getQuestionTitle(context, question));

        TextView descriptionText = findViewById(R.id.description_text);
        SurveyUtils.setQuestionFontStyle(descriptionText, question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // description must be non-null; an empty string hides the view.
        if (question.description.equals("")) descriptionText.setVisibility(View.GONE);
        else descriptionText.setText(question.description);

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressValueColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.progressValue, R.color.plotline_progress_value);
        int progressBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.progressBackground, R.color.plotline_progress_background);
        PlotlineColors.setProgressBarValue(progressBar, progressValueColor);
        PlotlineColors.setProgressBarBackground(progressBar, progressBackgroundColor);
        // Integer division over size + 1 never reaches 100: index 1 of 2 questions gives 200/3 =
        // 66.
        Integer progress = (100 * (questionIndex + 1)) / (questions.size() + 1);
        progressBar.setProgress(progress);

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(descriptionColor);
        plotline.setTextSize(PlotlineColors.poweredFontSize);
        if(hidePlotline) plotline.setVisibility(View.GONE);

        EditText openText = findViewById(R.id.open_text);
        // The question's placeholder shows while the field is empty, in the description colour set
        // below.
        openText.setHint(question.textPlaceholder);
        int optionBorderColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionBorder, R.color.plotline_option_border);
        int optionBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionBackground, R.color.plotline_option_background);
        int optionTextColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionText, R.color.plotline_option_text);
        // The field uses the option palette: a border of width 1 in the option border colour over
        // the option background, with the global option corner radius.
        openText.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_textbg, optionBorderColor, 1, optionBackgroundColor, PlotlineColors.studyOptionStyle.borderRadius));
        openText.setHintTextColor(descriptionColor);
        SurveyUtils.setOptionMarginPadding(openText, true);
        // Styling reads the field's text at construction time, before the user has typed anything.
        SurveyUtils.setQuestionFontStyle(openText, openText.getText().toString(), optionTextColor, "TEXT_TYPE_OPTION_TEXT");

        TextView finishButton = findViewById(R.id.finish_button);
        if (PlotlineColors.buttonWidth == LinearLayout.LayoutParams.MATCH_PARENT && finishButton != null)
            finishButton.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        int buttonBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.buttonBackground, R.color.plotline_button_background);
        finishButton.setBackground(PlotlineColors.setBothColorAndRadius(getContext(), R.drawable.plotline_button_black, PlotlineColors.studyButtonStyle.borderRadius, buttonBackgroundColor, Color.TRANSPARENT, 0));
        int buttonTextColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.buttonText, R.color.plotline_button_text);
        SurveyUtils.setQuestionFontStyle(finishButton, question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXt");
        finishButton.setText(question.buttonText);
        finishButton.setVisibility(VISIBLE);
        // With a global MATCH_PARENT button width, the button stretches across the panel and its
        // label is centred both ways.
        if (PlotlineColors.buttonWidth == LinearLayout.LayoutParams.MATCH_PARENT && finishButton != null) {
            finishButton.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            finishButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

        // The text is read at click time and is not trimmed, so the list always holds exactly one
        // entry; for a non-mandatory question that entry can be an empty string.
        finishButton.setOnClickListener((View v) -> {
            List<String> answer = new ArrayList<>();
            answer.add(openText.getText().toString());
            answerListener.onAnswer(question.questionType, questionIndex, false, answer);
        });

        // Mandatory questions start with the button disabled; optional questions attach no
        // watcher, so empty text can be submitted.
        if(question.isMandatory) {
            SurveyUtils.toggleSubmitButton(finishButton, false);
            openText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                // Re-evaluated on every edit from the trimmed text: "  " keeps the button off, " a
                // " turns it on, and deleting back to blanks turns it off again.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        SurveyUtils.toggleSubmitButton(finishButton, !openText.getText().toString().trim().isEmpty());
                    } catch (Exception e) {
                        DebugHelper.printStackTrace(e);
                    }
                }
            });
        }

        // These run last, once every view passed to them has its content and visibility set.
        SurveyUtils.setMarginPadding(openTextLayout, questionText, descriptionText, progressBar, finishButton, closeButton, questionImage);
        SurveyUtils.hideInvalidFields(question, questionText, descriptionText);
    }

}
