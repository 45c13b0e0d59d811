/*
 * Styles and lays out the views of a survey question, reading every margin, padding, colour and
 * text style from the static fields of PlotlineColors. Text roles get a cloned style applied
 * through PlotlineContentView, or only a fallback colour when the style's font is not valid.
 * Question content is either built and added at once or, for video, shown behind a Lottie loader
 * until ResourceLoader reports the resources ready. The remaining helpers mark mandatory titles
 * with a coloured asterisk, collapse empty title and description views, and switch the submit
 * button between its enabled and disabled colours.
 */
package so.plotline.insights.Helpers;

import static so.plotline.insights.FlowViews.PlotlineFlowUtils.pxFromDp;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.util.Arrays;

import so.plotline.insights.FlowViews.PlotlineContentView;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Models.PLFont;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.StepStyles;
import so.plotline.insights.R;

public class SurveyUtils {

    /**
     * Applies the stored style for one text role to a view. An unknown type returns early and
     * leaves the view as it is. The case labels must match the callers' strings exactly, letter
     * case included; the button role takes the plain spelling and the one the callers pass.
     */
    public static void setQuestionFontStyle(TextView textView, String fontFamily, int defaultTextColor, String type) {
        // The style is cloned so that clearing its colours below never changes the shared
        // PlotlineColors style that other views read.
        StepStyles questionTextStyle;
        switch (type) {
            case "TEXT_TYPE_TITLE":
                questionTextStyle = PlotlineColors.studyTitleStyle.clone();
                break;
            case "TEXT_TYPE_DESCRIPTION":
                questionTextStyle = PlotlineColors.studyDescriptionStyle.clone();
                break;
            case "TEXT_TYPE_OPTION_TEXT":
                questionTextStyle = PlotlineColors.studyOptionStyle.clone();
                // Option text is drawn without the option's border colour; the border is left to
                // the option container.
                questionTextStyle.borderColor = "";
                break;
            case "TEXT_TYPE_BUTTON_TEXT":
            case "TEXT_TYPE_BUTTON_TEXt":
                questionTextStyle = PlotlineColors.studyButtonStyle.clone();
                break;
            default:
                return;
        }


        // The background is cleared for every role, so the text view keeps whatever background its
        // container gives it.
        questionTextStyle.bgColor = "";
        PLFont font = new PLFont(questionTextStyle);
        // With no valid font, only the caller's default colour is set and the rest of the stored
        // style is ignored.
        if (font.isValid()) {
            PlotlineContentView.setTextStyle(textView.getContext(), new StepLayout(), questionTextStyle, textView, fontFamily, false);
        } else {
            textView.setTextColor(defaultTextColor);
        }
    }

    /**
     * Sizes the content container to the video's width and height in dp and paints it black, so
     * the area is reserved before the video exists.
     */
    private static void setVideoLoadingImage(Context context, LinearLayout llContent, LottieAnimationView loaderView, Question question) {
        ViewGroup.LayoutParams llParams = llContent.getLayoutParams();
        llParams.width = ((int) pxFromDp(question.content.width));
        llParams.height = ((int) pxFromDp(question.content.height));
        llContent.setBackgroundColor(Color.BLACK);
        llContent.setLayoutParams(llParams);


        // An empty loadingLottie means no loader is set up, and the black box alone shows until
        // the video arrives.
        if (!question.content.videoSettings.loadingLottie.isEmpty()) {
            loaderView.setRepeatCount(LottieDrawable.INFINITE);
            LottieCache.loadAnimationFromUrl(context,loaderView, question.content.videoSettings.loadingLottie);

            // The loader is a square of loaderSize dp on each side, centred in the container, and
            // it loops until it is hidden.
            LinearLayout.LayoutParams lottieParams = new LinearLayout.LayoutParams((int) PlotlineFlowUtils.pxFromDp(question.content.videoSettings.loaderSize),
                    (int) PlotlineFlowUtils.pxFromDp(question.content.videoSettings.loaderSize));
            lottieParams.gravity = Gravity.CENTER;
            loaderView.setLayoutParams(lottieParams);
            loaderView.playAnimation();
        }
    }

    /**
     * Content is added to llContent only when getSurveyContent returns a view; otherwise the
     * container stays as it is.
     */
    public static void setQuestionContent(Context context, LinearLayout llContent, LottieAnimationView loaderView, Question question) {
        if (question != null && question.content != null) {
            if(question.content.layoutType.equals("VIDEO")) {
                setVideoLoadingImage(context, llContent, loaderView, question);
                // Video resources load asynchronously, and the callback may not come on the main
                // thread, so both view changes below are posted to the views. If the content view
                // is null the loader is never hidden.
                ResourceLoader.loadVideoResources(context, Arrays.asList(question.content), new ResourceLoader.ResourceLoaderListener() {
                    @Override
                    public void onResourceLoaded() {
                        View contentView = PlotlineContentView.getSurveyContent(context, question);
                        if (contentView != null) {
                            loaderView.post(() -> loaderView.setVisibility(View.GONE));
                            llContent.post(() -> llContent.addView(contentView));
                        }
                    }
                });
                // The content margin is applied at once, before the video has loaded, so the
                // reserved box already sits in its final place.
                if (llContent != null)
                    setMargin(llContent, PlotlineColors.contentMargin);
            } else {
                // Non-video content is built synchronously, and the margin is applied only once a
                // view has actually been added.
                View contentView = PlotlineContentView.getSurveyContent(context, question);

                if (contentView != null) {
                    llContent.addView(contentView);
                    if (llContent != null)
                        setMargin(llContent, PlotlineColors.contentMargin);
                }
            }
        }
    }

    /**
     * Returns plain text for optional questions. For mandatory ones the span covers only the
     * appended asterisk: "Rate us" has length 7, so "Rate us*" is coloured from 7 to 8.
     */
    public static CharSequence getQuestionTitle(Context context, Question question) {
        if (question.isMandatory) {
            try {
                SpannableString str = new SpannableString(question.question + "*");
                str.setSpan(new ForegroundColorSpan(PlotlineColors.checkForPlotlineColors(context, PlotlineColors.asteriskColor, R.color.plotline_asterisk_color)), question.question.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return str;
            } catch (Exception e) {
                // On any failure while building the span, the title falls back to the plain
                // question text without the asterisk.
                DebugHelper.printStackTrace(e);
            }
        }
        return question.question;
    }

    /**
     * Any view passed as null is skipped. The finish button is the only view that gets both a
     * margin and a padding, and the image shares the content margin.
     */
    public static void setMarginPadding(View background, View title, View description, View progress, View finish, View close, View image) {
        if (background != null)
            setPadding(background, PlotlineColors.backgroundPadding);
        if (title != null)
            setMargin(title, PlotlineColors.titleMargin);
        if (description != null)
            setMargin(description, PlotlineColors.descriptionMargin);
        if (progress != null)
            setMargin(progress, PlotlineColors.progressMargin);
        if (finish != null) {
            setMargin(finish, PlotlineColors.buttonMargin);
            setPadding(finish, PlotlineColors.buttonPadding);
        }
        if (close != null) {
            setMargin(close, PlotlineColors.closeButtonMargin);
        }
        if (image != null)
            setMargin(image, PlotlineColors.contentMargin);
    }

    /**
     * Collapses the view to zero height with zero margins instead of changing its visibility, so
     * it takes up no space in the layout.
     */
    private static void hideTextView(TextView textView) {
        try {
            textView.setHeight(0);
            setMargin(textView, new float[]{0, 0, 0, 0});
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * When isZeroPadding is true the view's current padding is left untouched rather than being
     * set to zero.
     */
    public static void setOptionMarginPadding(View option, boolean isZeroPadding) {
        try {
            if (option != null) {
                setMargin(option, PlotlineColors.optionMargin);
                if (!isZeroPadding)
                    setPadding(option, PlotlineColors.optionPadding);
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Margin arrays are ordered top, right, bottom, left in dp. For example, {8, 16, 4, 0} gives
     * left 0, top 8, right 16 and bottom 4, each converted with pxFromDp.
     */
    private static void setMargin(View view, float[] margins) {
        try {
            if (view != null) {
                // Throws when the parent's layout params are not MarginLayoutParams, or are null.
                // The catch logs the error and leaves the view unchanged.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.setMargins((int) pxFromDp(margins[3]), (int) pxFromDp(margins[0]),
                        (int) pxFromDp(margins[1]), (int) pxFromDp(margins[2]));
                view.setLayoutParams(params);
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Uses the same top, right, bottom, left order as setMargin, but with no catch, so an array
     * shorter than four entries throws to the caller.
     */
    public static void setPadding(View view, float[] margins) {
        if (view != null) {
            view.setPadding((int) pxFromDp(margins[3]), (int) pxFromDp(margins[0]),
                    (int) pxFromDp(margins[1]), (int) pxFromDp(margins[2]));
        }
    }

    /**
     * Only empty strings trigger hiding. A null question skips both checks.
     */
    public static void hideInvalidFields(Question question, TextView title, TextView description) {
        if (question != null) {
            if (question.question.isEmpty()) {
                hideTextView(title);
            }
            if (question.description.isEmpty()) {
                hideTextView(description);
            }
        }
    }

    /**
     * The enabled colours are read first and are replaced by the disabled pair only when isActive
     * is false.
     */
    public static void toggleSubmitButton(TextView finishButton, Boolean isActive) {
        finishButton.setEnabled(isActive);

        int backgroundColor = PlotlineColors.checkForPlotlineColors(finishButton.getContext(), PlotlineColors.buttonBackground, R.color.plotline_button_background);
        int textColor = PlotlineColors.checkForPlotlineColors(finishButton.getContext(), PlotlineColors.buttonText, R.color.plotline_button_text);


        if (!isActive) {
            backgroundColor = PlotlineColors.checkForPlotlineColors(finishButton.getContext(), PlotlineColors.disabledButtonBackground, R.color.plotline_disabled_button_background);
            textColor = PlotlineColors.checkForPlotlineColors(finishButton.getContext(), PlotlineColors.disabledButtonText, R.color.plotline_disabled_button_text);
        }

        // The background drawable is rebuilt on every toggle, using the study button's corner
        // radius and the chosen colour.
        finishButton.setBackground(PlotlineColors.setBothColorAndRadius(finishButton.getContext(), R.drawable.plotline_button_black, PlotlineColors.studyButtonStyle.borderRadius, backgroundColor, 0, 0));
        finishButton.setTextColor(textColor);
    }

}
