/*
 * Builds a smiley-scale question on the same inflated rating layout, with the same styling steps
 * as the numeric rating view, but the label row is always hidden. Cell texts are the "smiley"
 * strings read from question.options, placed one weighted TextView per option in ll_ratings. Cell
 * taps and the close button share the answered flag: the first tap marks its cell and, after 500
 * ms, reports that cell's position rather than its text to the AnswerListener. After that, later
 * taps and close are ignored.
 */
package so.plotline.insights.Modal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.SurveyUtils;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

@SuppressLint("ViewConstructor")
class SmileyRating extends LinearLayout {
    Integer questionIndex;
    /**
     * The question being shown; the lambdas read its questionType and the options array is read by
     * index.
     */
    Question question;
    AnswerListener answerListener;
    // Set by the first tap on a smiley, so the question sends one answer.
    boolean answered = false;

    @SuppressLint({"WrongConstant", "SetTextI18n"})
    public SmileyRating(Context context, Integer questionIndex, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);

        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        // Assumes questions is non-null and questionIndex is in range; List.get throws otherwise.
        question = questions.get(questionIndex);

        // Inflates into this view itself, so the findViewById calls below search its new children.
        inflate(getContext(), R.layout.plotline_rating_layout, this);

        LinearLayout ratingLayout = findViewById(R.id.rating_layout);
        int backgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.background, R.color.plotline_background);
        ratingLayout.setBackground(Utils.getRadiusDrawable(PlotlineColors.backgroundRadius, backgroundColor));

        ImageView closeButton = findViewById(R.id.close_button);

        //Adding Event Listener for close button
        closeButton.setOnClickListener((View view) -> {
            // Close is ignored once a smiley has been tapped, even while the delayed answer is
            // still pending.
            if (answered) return;
            // Passes true as the third argument with an empty list; a tap passes false with one
            // value.
            answerListener.onAnswer(question.questionType, questionIndex, true, new ArrayList<>());
        });

        int descriptionColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.description, R.color.plotline_description);
        closeButton.setImageDrawable(PlotlineColors.setDrawableColor(getContext(), R.drawable.plotline_ic_close, descriptionColor));
        // With the button gone, tapping a smiley is the only way this view reports anything.
        if (question.disableDismiss) {
            closeButton.setVisibility(View.GONE);
        }

        ImageView questionImage = findViewById(R.id.question_image);
        // If image set, use image as content; else, show lottie video
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            // imageWidth is in dp; a converted width of 0 or less keeps the layout's own width.
            int width = (int) PlotlineFlowUtils.pxFromDp(question.imageWidth);
            if (width > 0) {
                questionImage.getLayoutParams().width = width;
            }
            PlotlineFlowUtils.loadImageIntoImageView(question.imageUrl, context, questionImage);
            questionImage.setVisibility(View.VISIBLE);
        } else {
            questionImage.setVisibility(View.GONE);
            LinearLayout llContent = findViewById(R.id.ll_content);
            LottieAnimationView loaderView = findViewById(R.id.study_video_loader);
            SurveyUtils.setQuestionContent(context, llContent, loaderView, question);
        }

        // Here we are inserting data into question title based on response we got.
        TextView questionText = findViewById(R.id.question_text);
        int titleColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.title, R.color.plotline_title);
        SurveyUtils.setQuestionFontStyle(questionText, question.question, titleColor, "TEXT_TYPE_TITLE");
        questionText.setText(SurveyUtils.getQuestionTitle(context, question));

        //Here we are inserting data from response in description
        TextView descriptionText = findViewById(R.id.description_text);
        // Styled before the emptiness check, so a hidden description is still styled.
        SurveyUtils.setQuestionFontStyle(descriptionText, question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");

        if (question.description.equals("")) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(question.description);
        }

        // On the basis if question index we set the progress bar
        // progress using question index and total questions
        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressValueColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.progressValue, R.color.plotline_progress_value);
        int progressBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.progressBackground, R.color.plotline_progress_background);


        PlotlineColors.setProgressBarValue(progressBar, progressValueColor);
        PlotlineColors.setProgressBarBackground(progressBar, progressBackgroundColor);

        // Integer division over questions.size() + 1, so the bar stops short of 100. With 4
        // questions, the last (index 3) gives 400 / 5 = 80.
        Integer progress = 100 * (questionIndex + 1) / (questions.size() + 1);
        progressBar.setProgress(progress);

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(descriptionColor);
        plotline.setTextSize(PlotlineColors.poweredFontSize);
        if (hidePlotline) {
            plotline.setVisibility(GONE);
        }

        LinearLayout ratings = findViewById(R.id.ll_ratings);
        ratings.setBackground(PlotlineColors.setRadius(context, R.drawable.plotline_optionbg, 5));

        LinearLayout labelView = findViewById(R.id.ll_label);
        // Smiley scales never show the low and high labels, whatever the Question holds for them.
        labelView.setVisibility(GONE);

        //Get Emoji Options from options field
        ArrayList<String> options = new ArrayList<>();
        // Each option is read as a JSON object with a "smiley" string; an entry lacking it is
        // logged and added as "", so each cell keeps its option's index.
        for (int i = 0; i < question.options.length(); i++) {
            try {
                options.add(question.options.getJSONObject(i).getString("smiley"));
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
                // Keeps the list the same length as options, so options.get(i) below always lines
                // up with cell i.
                options.add("");
            }
        }

        int optionTextColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionText, R.color.plotline_option_text);
        int optionBorderColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionBorder, R.color.plotline_option_border);
        int optionBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionBackground, R.color.plotline_option_background);
        int optionSelectedBorderColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.studyOptionStyle.borderColor, R.color.plotline_option_text);

        float scale = context.getResources().getDisplayMetrics().density;
        // 60 dp cell height in pixels, rounded to nearest; at density 3.0 this is (int) 180.5 =
        // 180.
        int pixels = (int) (60 * scale + 0.5f);


        // Runs over options.length() again, so cell i shows options.get(i). With no options, the
        // row stays empty and close is the only control left.
        for (int i = 0; i < question.options.length(); i++) {
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, pixels, 1.0f);
            textView.setLayoutParams(weightParams);
            textView.setText(options.get(i));
            textView.setGravity(Gravity.CENTER);
            // 10 sp converted to pixels, which setTextSize then takes as a raw pixel size, so
            // emoji are larger than numeric cells.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
            textView.setTextColor(optionTextColor);


            // The end cells use left and right drawables for the row's outer corners; a single
            // option matches i == 0 and gets the left one.
            if (i == 0) {
                textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_ratingitemleftbg, optionBorderColor, 1, optionBackgroundColor));
            } else if (i == question.options.length() - 1) {
                textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_ratingitemrightbg, optionBorderColor, 1, optionBackgroundColor));
            } else {
                textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_ratingitembg, optionBorderColor, 1, optionBackgroundColor));
            }


            // Per-cell copy captured by the click lambda, so each listener sees its own position.
            int finalI = i;
            textView.setOnClickListener((View view) -> {
                // The flag is set first, so a second tap within the 500 ms wait returns here and
                // only one answer is posted.
                if (answered) return;
                answered = true;

                // Only the selected drawable and the selected border colour change here; smiley
                // cells have no colour-fill step.
                if (finalI == 0) {
                    textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_ratingitemleftbgselected, optionSelectedBorderColor, 1, optionBackgroundColor));
                } else if (finalI == question.options.length() - 1) {
                    textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_ratingitemrightbgselected, optionSelectedBorderColor, 1, optionBackgroundColor));
                } else {
                    textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_ratingitembgselected, optionSelectedBorderColor, 1, optionBackgroundColor));
                }

                // The 500 ms delay keeps the selection visible before submission; later taps and
                // close are ignored.
                Handler delayedHandler = new Handler();
                // Runs on the UI thread that handled the click, because the Handler was created
                // there without a Looper argument. It reports the zero-based position as text, for
                // example "0" for the first smiley, not the emoji.
                Runnable runnable = () -> {
                    List<String> answer = new ArrayList<>();
                    answer.add(String.valueOf(finalI));
                    answerListener.onAnswer(question.questionType, questionIndex, false, answer);
                };
                // Submit the answer after 500 milliseconds
                delayedHandler.postDelayed(runnable, 500);

            });
            ratings.addView(textView);

            //Setting marginPadding for Views.
            SurveyUtils.setMarginPadding(ratingLayout, questionText, descriptionText, progressBar, null, closeButton, questionImage);
            SurveyUtils.setOptionMarginPadding(ratings, true);

            //Hiding Unnecessary Fields
            SurveyUtils.hideInvalidFields(question, questionText, descriptionText);
        }
    }
}
