/*
 * Renders one answer of a single-select question as a tappable row. Its indicator is a circle
 * drawn as the background of a TextView, or an image when an image URL is given. setState restyles
 * the row with the selected or unselected look. A tap marks the row selected and, half a second
 * later, reports its optionId to the OptionClickListener. Nothing in this class switches a row
 * back to unselected after a tap; only a later setState call does.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.SurveyUtils;
import so.plotline.insights.R;

public class SingleCorrectOptionLayout extends LinearLayout {

    private TextView checkbox;
    private ImageView optionIcon;
    private TextView optionTextView;
    private LinearLayout optionLayout;
    private Boolean hasIcon;

    public static final String STATE_UNSELECTED = "UNSELECTED";
    public static final String STATE_SELECTED = "SELECTED";

    /**
     * Any state other than STATE_SELECTED, including an unknown string, gets the unselected look;
     * a null state throws on equals.
     */
    public void setState(String state) {
        int optionTextColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionText, R.color.plotline_option_text);
        int optionBorderColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionBorder, R.color.plotline_option_border);
        int optionBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionBackground, R.color.plotline_option_background);
        int optionRadius = PlotlineColors.studyOptionStyle.borderRadius;

        int optionSelectedBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.studyOptionStyle.bgColor, R.color.plotline_option_background);
        int optionSelectedBorderColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.studyOptionStyle.borderColor, R.color.plotline_option_text);

        if (state.equals(STATE_SELECTED)) {

            // The selected indicator is a filled circle in the option text colour, replacing the
            // outlined ring of the unselected look.
            checkbox.setBackground(PlotlineColors.setLayeredDrawableColor(getContext(), R.drawable.plotline_circle_filled, optionTextColor));

            optionLayout.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_optionbgselected, optionSelectedBorderColor, 1, optionSelectedBackgroundColor, optionRadius));

        } else {

            // Text colour is set only here; selecting leaves it unchanged.
            optionTextView.setTextColor(optionTextColor);

            checkbox.setBackground(PlotlineColors.setDrawableStroke(getContext(), R.drawable.plotline_circle, optionTextColor, 1));

            optionLayout.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_optionbg, optionBorderColor, 1, optionBackgroundColor, optionRadius));

        }
    }

    public SingleCorrectOptionLayout(Context context, String optionId, String optionText, String imgUrl, int imgHeight, OptionClickListener optionClickListener) {
        super(context);
        inflate(getContext(), R.layout.plotline_single_correct_option_layout, this);
        // imgUrl must be non-null; an empty string means no image, and when there is an image the
        // circle indicator is hidden below.
        hasIcon = !imgUrl.isEmpty();
        checkbox = findViewById(R.id.checkbox);
        optionIcon = findViewById(R.id.option_image);
        optionTextView = findViewById(R.id.option_text);
        optionLayout = findViewById(R.id.ll_option);

        optionTextView.setText(optionText);

        if (optionLayout != null) {
            int optionTextColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionText, R.color.plotline_option_text);
            int optionBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionBackground, R.color.plotline_option_background);
            int optionRadius = PlotlineColors.studyOptionStyle.borderRadius;
            optionLayout.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_optionbg, optionTextColor, 1, optionBackgroundColor, optionRadius));
        }

        // Set option text style
        int optionTextColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionText, R.color.plotline_option_text);
        SurveyUtils.setQuestionFontStyle(optionTextView, optionText, optionTextColor, "TEXT_TYPE_OPTION_TEXT");

        if (hasIcon) {
            int height = (int) PlotlineFlowUtils.pxFromDp(imgHeight);
            int corners = (int) PlotlineFlowUtils.pxFromDp(2);
            // The image is fitted, uncropped, into imgHeight dp converted to pixels, with 2 dp
            // rounded corners, and the view's layout height is set to match.
            RequestOptions myOptions = new RequestOptions().override(-2, height).centerInside();
            RoundedCorners roundedCorners = new RoundedCorners(corners);
            Glide.with(context)
                    .load(imgUrl)
                    .apply(myOptions)
                    .transform(roundedCorners)
                    .into(optionIcon);

            optionIcon.getLayoutParams().height = height;

            checkbox.setVisibility(GONE);
        } else {
            optionIcon.setVisibility(GONE);
        }
        // Starts unselected, overriding the interim background set above.
        setState(STATE_UNSELECTED);
        optionLayout.setOnClickListener(v -> {
            setState(STATE_SELECTED);

            // A no-argument Handler binds to the current thread's Looper; click listeners run on
            // the main thread, so the callback does too. The selected style shows for 500 ms
            // before the listener is told. Each tap schedules its own callback, so two quick taps
            // report the option twice.
            Handler handler = new Handler();
            handler.postDelayed(() -> optionClickListener.onOptionClicked(optionId), 500);
        });

        SurveyUtils.setOptionMarginPadding(optionLayout, false);
    }

    /**
     * Implemented by the question's owner; it receives the optionId passed to the constructor.
     */
    public interface OptionClickListener {
        void onOptionClicked(String optionId);
    }
}
