/*
 * Renders one answer of a multiple-select question as a tappable row, showing either a checkbox
 * or, when an image URL is given, an image in its place. Selection lives in isSelected, and
 * setIsSelected is the only method that changes it. It syncs the checkbox, restyles the row from
 * PlotlineColors and then calls the OptionChangeListener so the owner can re-read the choices.
 * Taps on the row and checkbox changes both route back into setIsSelected.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.SurveyUtils;
import so.plotline.insights.Modal.MultiChoiceMultiCorrect;
import so.plotline.insights.R;

public class MultiCorrectOptionLayout extends LinearLayout {

    private CheckBox checkbox;
    private ImageView optionIcon;
    private TextView optionTextView;
    private LinearLayout optionLayout;
    private Boolean hasIcon = false;

    /**
     * May be null; setIsSelected then skips the notification.
     */
    MultiChoiceMultiCorrect.OptionChangeListener optionChangeListener;
    private Boolean isSelected = false;
    private String optionId;

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Checking the checkbox here fires its change listener, which re-enters this method with the
     * same value. The nested setChecked changes nothing, so recursion stops after one level, but
     * onOptionChange runs once for the nested call and again at the end of this one.
     */
    public void setIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;

        int optionTextColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionText, R.color.plotline_option_text);
        int optionBorderColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionBorder, R.color.plotline_option_border);
        int optionBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionBackground, R.color.plotline_option_background);

        int optionSelectedBackgroundColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.studyOptionStyle.bgColor, R.color.plotline_option_background);
        int optionRadius = PlotlineColors.studyOptionStyle.borderRadius;
        int optionSelectedBorderColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.studyOptionStyle.borderColor, R.color.plotline_option_text);

        if (isSelected) {
            checkbox.setChecked(true);
            //Option clicked

            optionLayout.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_optionbgselected, optionSelectedBorderColor, 1, optionSelectedBackgroundColor, optionRadius));
            PlotlineColors.setCheckBoxColor(checkbox, optionTextColor);

        } else {
            checkbox.setChecked(false);

            // Only the unselected branch sets the text colour, so a selected row keeps whatever
            // colour it already had.
            optionTextView.setTextColor(optionTextColor);

            optionLayout.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_optionbg, optionBorderColor, 1, optionBackgroundColor, optionRadius));

            PlotlineColors.setCheckBoxColor(checkbox, optionTextColor);

        }

        if (optionChangeListener != null)
            optionChangeListener.onOptionChange();
    }

    public MultiCorrectOptionLayout(Context context, String optionId, String optionText, String imgUrl, int imgHeight, MultiChoiceMultiCorrect.OptionChangeListener optionChangeListener) {
        super(context);
        this.optionId = optionId;
        this.optionChangeListener = optionChangeListener;
        inflate(getContext(), R.layout.plotline_multi_correct_option_layout, this);
        // imgUrl must be non-null; an empty string means the row shows no image.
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
            // Interim background that uses the text colour as its border; the setIsSelected call
            // further down replaces it.
            optionLayout.setBackground(PlotlineColors.setBothColorAndStroke(getContext(), R.drawable.plotline_optionbg, optionTextColor, 1, optionBackgroundColor, optionRadius));
        }

        // Set option text style
        int optionTextColor = PlotlineColors.checkForPlotlineColors(getContext(), PlotlineColors.optionText, R.color.plotline_option_text);
        SurveyUtils.setQuestionFontStyle(optionTextView, optionText, optionTextColor, "TEXT_TYPE_OPTION_TEXT");

        // With an image, the checkbox is hidden, so the row's border and background are the only
        // selection cue.
        if (hasIcon) {
            int height = (int) PlotlineFlowUtils.pxFromDp(imgHeight);
            int corners = (int) PlotlineFlowUtils.pxFromDp(2);
            // The image is fitted without cropping into a fixed height of imgHeight dp converted
            // to pixels, with 2 dp rounded corners.
            RequestOptions myOptions = new RequestOptions().override(-2, height).centerInside();
            RoundedCorners roundedCorners = new RoundedCorners(corners);
            Glide.with(context)
                    .load(imgUrl)
                    .apply(myOptions)
                    .transform(roundedCorners)
                    .into(optionIcon);

            // The ImageView's layout height is set to the same pixel height as the load request.
            optionIcon.getLayoutParams().height = height;

            checkbox.setVisibility(GONE);
        } else {
            optionIcon.setVisibility(GONE);
        }
        // Applies the unselected style and notifies the listener once during construction. The
        // checkbox listener is not attached yet, so no re-entry happens here.
        setIsSelected(isSelected);
        optionLayout.setOnClickListener(v -> {
            setIsSelected(!isSelected);
        });

        // Attached after the initial setIsSelected call, so only later checkbox changes route
        // through here.
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setIsSelected(isChecked);
        });

        SurveyUtils.setOptionMarginPadding(optionLayout, false);
    }

    public String getOptionId() {
        return optionId;
    }

}
