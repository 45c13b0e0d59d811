/*
 * Builds the final thank-you panel, styled with the study's background radius and title colors,
 * showing the given text and a tinted check icon. The "powered by" label takes the description
 * color and font size and is hidden when hidePlotline is set. After 1.5 seconds it reports a
 * "thankyou" answer with isDone true to the given listener, which in StudyDialog closes the
 * dialog.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.SurveyUtils;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.R;

public class ThankYou extends LinearLayout {

    public ThankYou(Context context, final Integer questionIndex, String thankYouScreenText, final AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        inflate(getContext(), R.layout.plotline_thank_you_layout, this);

        LinearLayout thankYouLayout = findViewById(R.id.thank_you_layout);
        int backgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.background, R.color.plotline_background);
        thankYouLayout.setBackground(Utils.getRadiusDrawable(PlotlineColors.backgroundRadius, backgroundColor));

        TextView thankYouTextView = findViewById(R.id.thank_you_screen_text);
        int titleColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.title, R.color.plotline_title);
        thankYouTextView.setTextColor(titleColor);
        SurveyUtils.setQuestionFontStyle(thankYouTextView, thankYouScreenText, titleColor, "TEXT_TYPE_TITLE");
        thankYouTextView.setText(thankYouScreenText);

        ImageView thankYouImageView = findViewById(R.id.thank_you_imgv);
        thankYouImageView.setImageDrawable(PlotlineColors.setDrawableColor(getContext(), R.drawable.plotline_ic_check, titleColor));

        TextView plotline = findViewById(R.id.plotline);
        int descriptionColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.description, R.color.plotline_description);
        plotline.setTextColor(descriptionColor);
        plotline.setTextSize(PlotlineColors.poweredFontSize);
        if (hidePlotline) {
            plotline.setVisibility(GONE);
        }

        SurveyUtils.setMarginPadding(thankYouLayout, null, null, null, null, null, null);

        // The no-argument Handler uses the looper of the constructing thread, so the delayed
        // callback runs on that thread.
        Handler handler  = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passing a null answer works with StudyDialog's handler, because it returns on
                // isDone before reading the answers.
                answerListener.onAnswer("thankyou", questionIndex, true, null);
            }
        },1500);
    }
}
