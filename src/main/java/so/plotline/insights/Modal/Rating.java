/*
 * Builds a numeric or labelled scale question as a horizontal row of tappable cells. The
 * constructor inflates the shared rating layout and styles the card, close button, image or Lottie
 * content, title, description, progress bar and end labels from PlotlineColors settings and the
 * Question. It then adds one equally weighted TextView per scale value to ll_ratings. Cell texts
 * come from ratingValueArray or are generated from the scale range, and an optional colour scheme
 * can fill them. Cell taps and the close button share the answered flag: the first tap marks its
 * cell and, after 500 ms, reports that cell's text to the AnswerListener.
 */
package so.plotline.insights.Modal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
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

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.SurveyUtils;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

@SuppressLint("ViewConstructor")
class Rating extends LinearLayout {
    Integer questionIndex;
    /**
     * The question being shown, taken from questions at questionIndex; the close and cell lambdas
     * read its questionType and colours.
     */
    Question question;
    AnswerListener answerListener;
    // Set by the first tap on a cell, so the question sends one answer.
    boolean answered = false;

    @SuppressLint({"WrongConstant", "SetTextI18n"})
    public Rating(Context context, Integer questionIndex, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);

        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        // Assumes questions is non-null and questionIndex is in range; List.get throws otherwise.
        question = questions.get(questionIndex);

        // Inflates the layout into this view itself, so every findViewById below searches the
        // newly added children.
        inflate(getContext(), R.layout.plotline_rating_layout, this);

        LinearLayout ratingLayout = findViewById(R.id.rating_layout);
        // Each colour here and below comes from checkForPlotlineColors, given a PlotlineColors
        // setting and a colour resource to fall back on. This card background is reused later as
        // the stroke colour of filled cells.
        int backgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.background, R.color.plotline_background);
        ratingLayout.setBackground(Utils.getRadiusDrawable(PlotlineColors.backgroundRadius, backgroundColor));

        ImageView closeButton = findViewById(R.id.close_button);

        //Adding Event Listener for close button
        closeButton.setOnClickListener((View view) -> {
            // Close is ignored once any cell has been tapped, even before the delayed answer is
            // sent. This way the question never reports both a close and an answer.
            if (answered) return;
            // Passes true as the third argument with an empty value list; a cell tap passes false
            // with exactly one value.
            answerListener.onAnswer(question.questionType, questionIndex, true, new ArrayList<>());
        });

        int descriptionColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.description, R.color.plotline_description);
        closeButton.setImageDrawable(PlotlineColors.setDrawableColor(getContext(), R.drawable.plotline_ic_close, descriptionColor));
        // With the button gone from layout, a cell tap is the only way this view reports anything.
        if (question.disableDismiss) {
            closeButton.setVisibility(View.GONE);
        }

        ImageView questionImage = findViewById(R.id.question_image);
        // If image set, use image as content; else, show lottie video
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            // imageWidth is in dp; a converted width of 0 or less keeps the layout's own width for
            // the image.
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
        // Styling runs before the emptiness check, so the description view is styled even when it
        // is then hidden.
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

        // Integer division over questions.size() + 1, so the bar never reaches 100. With 3
        // questions, index 0 gives 100 * 1 / 4 = 25, and the last, index 2, gives 300 / 4 = 75.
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
        TextView lowLabel = findViewById(R.id.low_label);
        TextView highLabel = findViewById(R.id.high_label);

        int optionTextColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionText, R.color.plotline_option_text);
        int optionBorderColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionBorder, R.color.plotline_option_border);
        int optionBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionBackground, R.color.plotline_option_background);
        int optionSelectedBorderColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.studyOptionStyle.borderColor, R.color.plotline_option_text);

        // The label row shows only when both labels are non-empty; one empty label hides both.
        if (question.lowLabel.equals("") || question.highLabel.equals("")) {
            labelView.setVisibility(GONE);
        } else {
            lowLabel.setText(question.lowLabel);
            highLabel.setText(question.highLabel);
        }

        SurveyUtils.setQuestionFontStyle(lowLabel, question.lowLabel, optionTextColor, "TEXT_TYPE_OPTION_TEXT");
        SurveyUtils.setQuestionFontStyle(highLabel, question.highLabel, optionTextColor, "TEXT_TYPE_OPTION_TEXT");

        highLabel.setGravity(Gravity.END);

        float scale = context.getResources().getDisplayMetrics().density;
        // Cell height of 60 dp converted to pixels and rounded to nearest; at density 2.0 this is
        // (int) 120.5 = 120.
        int pixels = (int) (60 * scale + 0.5f);

        boolean isColoredNPS = false;
        // The fixed three-band colouring applies only to an exact 0 to 10 scale with isColoured
        // set and an empty colorArray. Otherwise any fills come from colorArray by position.
        if (question.isColoured && question.scaleRangeStart == 0 && question.scaleRangeEnd == 10 && question.colorArray.isEmpty()) {
            // coloured nps
            isColoredNPS = true;
        }

        List<String> values;

        // Explicit ratingValueArray entries take priority over the numeric range. They are copied
        // into a new list, which the click lambdas then hold.
        if (question.ratingValueArray != null && !question.ratingValueArray.isEmpty()) {
            values = new ArrayList<>(question.ratingValueArray);
        } else {
            int startOfScale = question.scaleRangeStart;
            int endOfScale = question.scaleRangeEnd;
            values = new ArrayList<>();

            // Inclusive at both ends: start 1 and end 5 give "1" through "5", five cells. An end
            // below the start gives no cells at all.
            for (int i = startOfScale; i <= endOfScale; i++) {
                values.add(String.valueOf(i));
            }
        }

        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            TextView textView = new TextView(context);
            // Width WRAP_CONTENT with weight 1 lets every cell take an equal share of the row's
            // spare width, at the fixed height in pixels.
            LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, pixels, 1.0f);
            textView.setLayoutParams(weightParams);
            textView.setText(String.valueOf(value));
            textView.setTextColor(optionTextColor);
            textView.setGravity(Gravity.CENTER);
            // applyDimension turns 5 sp into pixels for the current display, and setTextSize then
            // takes that number as a raw pixel size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources().getDisplayMetrics()));

            // The first and last cells use end drawables so the row's outer corners differ from
            // the middle cells. A one-cell row matches i == 0 first and gets only the left
            // drawable.
            if (i == 0) {
                textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_ratingitemleftbg, optionBorderColor, 1, optionBackgroundColor));
            } else if (i == values.size() - 1) {
                textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_ratingitemrightbg, optionBorderColor, 1, optionBackgroundColor));
            } else {
                textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_ratingitembg, optionBorderColor, 1, optionBackgroundColor));
            }

            // Filled cells get white text at 6 sp and, when a colour is found, that colour as fill
            // with the card background as a width-1 stroke.
            if (question.isColoured) {
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics()));

                int backgroundDrawable = R.drawable.plotline_ratingitembg;
                int optionBackgroundColorNPS = 0;

                if (isColoredNPS) {
                    // Bands follow cell position, not cell text. Positions 0 to 6 use
                    // detractorColor, 7 and 8 use passiveColor, and 9 and 10 use promoterColor;
                    // for example, the cell at position 8 is passive. Color.parseColor throws
                    // IllegalArgumentException on a string it cannot read.
                    if (i <= 6) {
                        optionBackgroundColorNPS = Color.parseColor(question.detractorColor);
                    } else if (i <= 8) {
                        optionBackgroundColorNPS = Color.parseColor(question.passiveColor);
                    } else {
                        optionBackgroundColorNPS = Color.parseColor(question.promoterColor);
                    }
                } else if (question.colorArray != null && i < question.colorArray.size()) {
                    optionBackgroundColorNPS = Color.parseColor(question.colorArray.get(i));
                }

                if (i == 0) {
                        backgroundDrawable = R.drawable.plotline_ratingitemleftbg;
                } else if (i == values.size() - 1) {
                        backgroundDrawable = R.drawable.plotline_ratingitemrightbg;
                }

                // 0 stands for "no colour found", so a parsed colour whose int value is 0 also
                // leaves the plain background.
                if (optionBackgroundColorNPS != 0) {
                    textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), backgroundDrawable, backgroundColor, 1, optionBackgroundColorNPS));
                }
            }

            // Per-cell copies captured by the click lambda; each cell's listener sees its own
            // position and the NPS decision made above.
            int finalI = i;
            boolean finalIsColoredNPS = isColoredNPS;
            textView.setOnClickListener((View view) -> {
                // The flag is set before any other work, so a second tap during the 500 ms wait
                // returns here. Only one answer is ever posted.
                if (answered) return;
                answered = true;

                // First shows the selected look: the selected end or middle drawable, with the
                // selected-option border colour around the plain option fill.
                if (finalI == 0) {
                        textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_ratingitemleftbgselected, optionSelectedBorderColor, 1, optionBackgroundColor));
                } else if (finalI == values.size()-1) {
                        textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_ratingitemrightbgselected, optionSelectedBorderColor, 1, optionBackgroundColor));
                } else {
                    textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_ratingitembgselected, optionSelectedBorderColor, 1, optionBackgroundColor));
                }

                // For coloured scales, the colour lookup from the unselected pass is repeated. The
                // selected look is then replaced by a fill and stroke both in that colour. When no
                // colour is found, the bordered selected look from above stays.
                if (question.isColoured) {
                    int optionBackgroundColorNPS = 0;

                    if (finalIsColoredNPS) {
                        if (finalI <= 6) {
                            optionBackgroundColorNPS = Color.parseColor(question.detractorColor);
                        } else if (finalI <= 8) {
                            optionBackgroundColorNPS = Color.parseColor(question.passiveColor);
                        } else {
                            optionBackgroundColorNPS = Color.parseColor(question.promoterColor);
                        }
                    } else if (question.colorArray != null && finalI < question.colorArray.size()) {
                        optionBackgroundColorNPS = Color.parseColor(question.colorArray.get(finalI));
                    }

                    int backgroundDrawable = R.drawable.plotline_ratingitembg;

                    if (finalI == 0) {
                        backgroundDrawable = R.drawable.plotline_ratingitemleftbg;
                    } else if (finalI == values.size() - 1) {
                        backgroundDrawable = R.drawable.plotline_ratingitemrightbg;
                    }

                    if (optionBackgroundColorNPS != 0) {
                        textView.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), backgroundDrawable, optionBackgroundColorNPS, 1, optionBackgroundColorNPS));
                    }
                }

                // The delay leaves the selected look visible before the answer goes out; later
                // taps and close are ignored.
                Handler delayedHandler = new Handler();
                // The Handler is created without a Looper argument during the click, so this runs
                // later on that same UI thread. It reports the cell's text, not its position: for
                // example "7" on a 0 to 10 scale, or the ratingValueArray entry at that position.
                Runnable runnable = () -> {
                    List<String> answer = new ArrayList<>();
                    answer.add(String.valueOf(values.get(finalI)));
                    answerListener.onAnswer(question.questionType, questionIndex, false, answer);
                };
                // Submit the answer after 500 milliseconds
                delayedHandler.postDelayed(runnable, 500);

            });
            ratings.addView(textView);
        }

        //Setting marginPadding for Views.
        SurveyUtils.setMarginPadding(ratingLayout, questionText, descriptionText, progressBar, null, closeButton, questionImage);
        SurveyUtils.setOptionMarginPadding(ratings, true);
        SurveyUtils.setOptionMarginPadding(highLabel,true);
        SurveyUtils.setOptionMarginPadding(lowLabel,true);

        //Hiding Unnecessary Fields
        SurveyUtils.hideInvalidFields(question, questionText, descriptionText);
    }
}
