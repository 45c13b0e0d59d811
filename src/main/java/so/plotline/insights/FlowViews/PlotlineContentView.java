/*
 * Turns a tree of StepLayout descriptions into an Android view hierarchy, and walks the same tree
 * to list the resources worth loading ahead of time. buildContentView wraps the context in the
 * plotline_modal theme and passes the root layout to buildLayout. buildLayout switches on
 * layoutType and calls one builder per element kind. The container, grid, horizontal-scroll,
 * carousel and video builders call buildLayout again for their children, so a null from any
 * descendant makes the whole parent return null. Sizes and spacing are converted with
 * PlotlineFlowUtils.pxFromDp, where -1 means MATCH_PARENT, and click listeners forward the step id
 * and the layout's onAction fields to the Flows.ActionListener, while the fetch* methods recurse
 * over the same tree to gather image URLs, video layouts, fonts, liquid attributes, preloaded web
 * views and Lottie sources.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import so.plotline.insights.FlowViews.Carousel.PlotlineCarousel;
import so.plotline.insights.FlowViews.Stories.VideoDepthCallback;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FontHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.PlotlineFontAssetDelegate;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.GridSettings;
import so.plotline.insights.Models.PLFont;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.StepStyles;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

/**
 * Holds no state: every member is static, and each call builds fresh views from the StepLayout and
 * FlowStep it is given.
 */
public class PlotlineContentView {
    /**
     * Entry point for a whole flow step. It passes isFrameLayout false, so a root container gets
     * LinearLayout params carrying its weight, and the five-argument overload sets dismissLayout
     * to true.
     */
    public static View buildContentView(Context context,
                                        FlowStep flowStep,
                                        Flows.ActionListener actionListener
    ) {
        StepLayout stepLayout = flowStep.layout;
        // Every view built below is created from this wrapper, so it resolves theme attributes
        // from the plotline_modal style rather than from the host screen's theme.
        Context themeWrappedContext = new ContextThemeWrapper(context, R.style.plotline_modal);
        return buildLayout(themeWrappedContext, stepLayout, flowStep, actionListener, false);
    }

    /**
     * Caps a requested height at the value from PlotlineFlowUtils.getScreenHeight(context, 0). The
     * sentinels -1 and 0 are below any positive cap and pass through unchanged, so
     * setLayoutWidthAndHeight still sees them. For example, 900 with a cap of 800 returns 800. A
     * null argument throws NullPointerException when it is unboxed for the comparison.
     */
    public static Float getHeight(Context context, Float specifiedHeight) {
        float maxHeight = PlotlineFlowUtils.getScreenHeight(context, 0);
        return specifiedHeight > maxHeight? maxHeight: specifiedHeight;
    }

    /**
     * Same rule as getHeight, applied to width: values above the screen width are lowered to it,
     * while -1, 0 and smaller values come back unchanged.
     */
    public static Float getWidth(Context context, Float specifiedWidth) {
        float maxWidth = PlotlineFlowUtils.getScreenWidth(context, 0);
        return specifiedWidth > maxWidth? maxWidth: specifiedWidth;
    }

    /**
     * Builds a view only when the question has layout content and no image URL; otherwise it
     * returns null. It uses a new FlowStep with default fields and a null listener, so each click
     * lambda's null check skips the callback. Because that FlowStep's layout is not this content,
     * the root container also gets no close button.
     */
    public static View getSurveyContent(Context context, Question question) {
        if (question.content != null && question.imageUrl == null) {
            return buildLayout(context, question.content, new FlowStep(), null, false);
        } else {
            return null;
        }
    }

    /**
     * Convenience overload that sets dismissLayout to true, so button and image clicks without an
     * explicit requireDismiss ask the listener to dismiss.
     */
    public static View buildLayout(Context context, StepLayout stepLayout, FlowStep flowStep, Flows.ActionListener actionListener, boolean isFrameLayout) {
        return buildLayout(context, stepLayout, flowStep, actionListener, isFrameLayout, true);
    }

    /**
     * Dispatches on layoutType. An unknown type returns null, and every parent builder treats null
     * as a failure and returns null too. A null layoutType throws NullPointerException from the
     * string switch. isFrameLayout only reaches the container and carousel builders. dismissLayout
     * reaches the container, button, image, video and carousel builders; grid children always get
     * true through the five-argument overload.
     */
    public static View buildLayout(Context context, StepLayout stepLayout, FlowStep flowStep, Flows.ActionListener actionListener, boolean isFrameLayout, boolean dismissLayout) {
        switch (stepLayout.layoutType) {
            case "HORIZONTALSCROLL":
                return buildHorizontalScrollLayout(context, flowStep, stepLayout, actionListener);
            case "GRID":
                return buildGridLayout(context, flowStep, stepLayout, actionListener);
            case "CONTAINER":
                return buildContainerLayout(context, stepLayout, flowStep, actionListener, isFrameLayout, dismissLayout);
            case "TEXT":
                return buildTextLayout(context, stepLayout, flowStep);
            case "BUTTON":
                return buildButtonLayout(context, stepLayout, flowStep, actionListener, dismissLayout);
            case "IMAGE":
                return buildImageLayout(context, stepLayout, flowStep, actionListener, dismissLayout);
            case "VIDEO":
                return buildVideoLayout(context, stepLayout, flowStep, actionListener, dismissLayout);
            case "SHAPEABLEIMAGE":
                return buildShapeableImageLayout(context, stepLayout);
            case "CAROUSEL":
                return buildCarouselLayout(context, stepLayout, flowStep, actionListener, isFrameLayout, dismissLayout);
            case "WEBVIEW":
                return buildWebViewLayout(context, stepLayout, actionListener);
            case "REWARD":
                return buildRewardLayout(context, stepLayout, flowStep, actionListener);
            case "LOTTIE":
                return buildLottieLayout(context, stepLayout, flowStep, actionListener);
            default:
                return null;
        }
    }

    /**
     * Builds the grid in scrollable mode, where each cell gets a fixed size taken from its item's
     * first child, and wraps it in a HorizontalScrollView with the scroll bar hidden.
     */
    private static View buildHorizontalScrollLayout(Context context, FlowStep flowStep, StepLayout stepLayout, Flows.ActionListener actionListener) {
        final StepStyles styles = stepLayout.styles;
        LinearLayout innerLayout;
        innerLayout = buildGrid(context, flowStep, stepLayout, actionListener, styles, true);
        if (innerLayout == null) {
            return null;
        }
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams horizontalViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the top and bottom margins go on the scroll view. The left and right margins are
        // applied inside buildGrid to the first and last columns, so they scroll along with the
        // cells.
        horizontalViewParams.setMargins(
                0,
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[0]),
                0,
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[2])
        );
        // -1 is the MATCH_PARENT sentinel. Any other size leaves the scroll view at full width
        // with wrapped height, because explicit sizes are set on the inner grid by buildGrid.
        if (stepLayout.width == -1) {
            horizontalViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (stepLayout.height == -1) {
            horizontalViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        horizontalScrollView.setLayoutParams(horizontalViewParams);
        horizontalScrollView.addView(innerLayout);
        return horizontalScrollView;
    }

    /**
     * Wraps a non-scrolling grid in a transparent MaterialCardView. The card carries the margins,
     * and buildGrid has already applied padding, background color and size to the inner layout.
     */
    private static View buildGridLayout(Context context, FlowStep flowStep, StepLayout stepLayout, Flows.ActionListener actionListener) {
        final StepStyles styles = stepLayout.styles;
        LinearLayout innerLayout;
        innerLayout = buildGrid(context, flowStep, stepLayout, actionListener, styles, false);
        if (innerLayout == null) {
            return null;
        }

        MaterialCardView materialCardViewGrid = new MaterialCardView(context);
        LinearLayout.LayoutParams materialLayoutParamsGrid = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        materialCardViewGrid.setLayoutParams(materialLayoutParamsGrid);
        // The card is made transparent so that only the grid's own bgColor, if any, is visible.
        materialCardViewGrid.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        if (stepLayout.width == -1) {
            materialLayoutParamsGrid.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (stepLayout.height == -1) {
            materialLayoutParamsGrid.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        setMaterialCardLayoutMarginAndPadding(materialCardViewGrid, materialLayoutParamsGrid, stepLayout);
        materialCardViewGrid.addView(innerLayout);
        // Card elevation is zeroed on API 21 and above so the wrapper casts no shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            materialCardViewGrid.setCardElevation(0);
        return materialCardViewGrid;
    }

    /**
     * Builds a rounded, bordered card around a LinearLayout that holds the built children. It can
     * also add a background image, a close button when the layout is the step's root, and a click
     * action. The explicit size goes on the inner layout, and the card wraps it.
     */
    private static View buildContainerLayout(Context context, StepLayout stepLayout, FlowStep flowStep, Flows.ActionListener actionListener, boolean isFrameLayout, boolean dismissLayout) {
        final StepStyles styles = stepLayout.styles;
        LinearLayout innerLayout;

        MaterialCardView materialCardView = new MaterialCardView(context);
        innerLayout = new LinearLayout(context);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams materialLayoutParams;
        // isFrameLayout is true when this container is a video overlay, whose parent is a
        // FrameLayout. FrameLayout params carry no weight, so layoutWeight is used only in the
        // LinearLayout case.
        if (!isFrameLayout)
            materialLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
        else
            materialLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The padding and margin arrays are indexed 0 top, 1 right, 2 bottom, 3 left, while
        // setPadding takes left, top, right, bottom, hence the order 3, 0, 1, 2.
        innerLayout.setPadding((int) PlotlineFlowUtils.pxFromDp(stepLayout.padding[3]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.padding[0]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.padding[1]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.padding[2])
        );
        innerLayout.setLayoutParams(linearLayoutParams);
        innerLayout.setOrientation(getLayoutDirection(stepLayout.layoutDirection));
        innerLayout.setGravity(getLayoutGravity(stepLayout.alignX));

        // Each child is built with isFrameLayout false. A single child that returns null, such as
        // one with an unknown type, makes this container return null, and that null then
        // propagates up to every ancestor.
        for (StepLayout stepLayoutItem : stepLayout.layouts) {
            View childLayout = buildLayout(context, stepLayoutItem, flowStep, actionListener, false, dismissLayout);
            if (childLayout == null) {
                return null;
            }
            // With EQUAL distribution, the params the child builder set are replaced by width 0
            // and weight 1, so in a horizontal container the children split the row evenly. The
            // child's own weight and gravity are lost here, and only its margins are reapplied.
            if (stepLayout.distribution.equals(StepLayout.DISTRIBUTION_TYPE_EQUAL)) {
                LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                childLayoutParams.setMargins(
                        (int) PlotlineFlowUtils.pxFromDp(stepLayoutItem.margin[3]),
                        (int) PlotlineFlowUtils.pxFromDp(stepLayoutItem.margin[0]),
                        (int) PlotlineFlowUtils.pxFromDp(stepLayoutItem.margin[1]),
                        (int) PlotlineFlowUtils.pxFromDp(stepLayoutItem.margin[2])
                );
                childLayout.setLayoutParams(childLayoutParams);
            }
            innerLayout.addView(childLayout);
        }
        // Positive sizes are capped at the screen size and converted to px on the inner layout; -1
        // becomes MATCH_PARENT there and, on the lines below, on the card as well.
        setLayoutWidthAndHeight(innerLayout, getWidth(context, stepLayout.width), getHeight(context, stepLayout.height));

        if (stepLayout.width == -1) {
            materialLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (stepLayout.height == -1) {
            materialLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // With a background image, the inner layout is placed inside a FrameLayout that receives
        // the background, which in turn sits inside a new LinearLayout. innerLayout is then
        // pointed at that outer wrapper, so the bgColor and the card's child below apply to the
        // wrapper.
        if (!styles.getBgImage().isEmpty()) {
            LinearLayout bgLinearLayout = new LinearLayout(context);
            LinearLayout.LayoutParams linearLayoutParamsBg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            bgLinearLayout.setLayoutParams(linearLayoutParamsBg);
            FrameLayout frameLayout = new FrameLayout(context);
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            frameLayout.setLayoutParams(frameLayoutParams);
            if (!stepLayout.styles.getBgImage().isEmpty()) {
                ImageView.ScaleType scaleType = PlotlineFlowUtils.getScaleType(stepLayout.styles);
                // The background receives the raw stepLayout width and height, not the capped
                // values used for the inner layout.
                PlotlineFlowUtils.setBackgroundImage(context, frameLayout, stepLayout.styles.bgImage, scaleType, stepLayout.styles.bgImageType, stepLayout.width, stepLayout.height);
            }
            frameLayout.addView(innerLayout);
            bgLinearLayout.addView(frameLayout);
            innerLayout = bgLinearLayout;
        }
        // bgColor is applied to whatever innerLayout now refers to, which is the outermost wrapper
        // when a background image is present.
        if (PlotlineColors.checkColorHexCode(styles.bgColor)) {
            innerLayout.setBackgroundColor(Color.parseColor(styles.bgColor));
        }
        materialCardView.setLayoutParams(materialLayoutParams);
        materialCardView.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        setMaterialCardLayoutMarginAndPadding(materialCardView, materialLayoutParams, stepLayout);
        materialCardView.addView(innerLayout);
        // borderRadius and borderSize are in dp. When null, the card keeps its default radius and
        // stroke width.
        if (styles.borderRadius != null)
            materialCardView.setRadius(PlotlineFlowUtils.pxFromDp(styles.borderRadius));
        if (styles.borderSize != null)
            materialCardView.setStrokeWidth((int) PlotlineFlowUtils.pxFromDp(styles.borderSize));
        if (PlotlineColors.checkColorHexCode(styles.borderColor)) {
            materialCardView.setStrokeColor(Color.parseColor(styles.borderColor));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            materialCardView.setCardElevation(0);

        // Identity comparison with flowStep.layout limits the close button to the step's root
        // container, so nested containers never get one.
        if (flowStep != null && flowStep.showCloseButton && flowStep.layout == stepLayout) {
            ImageView closeImageView = new ImageView(context);
            closeImageView.setImageResource(R.drawable.plotline_ic_close);
            if (PlotlineColors.checkColorHexCode(flowStep.closeButtonColor)) {
                // When closeButtonColor is a valid hex code, a tinted copy of the icon replaces
                // the default drawable set just above.
                closeImageView.setImageDrawable(PlotlineColors.setDrawableColor(context, R.drawable.plotline_ic_close, Color.parseColor(flowStep.closeButtonColor)));
            }
            closeImageView.setAdjustViewBounds(true);
            closeImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            MaterialCardView closeCard = new MaterialCardView(context);
            closeCard.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            closeCard.setRadius(360);
            // The close card is a square whose side is the icon size plus padding on both sides,
            // in dp. For example, a size of 24 with padding 6 gives 36dp. Because the padding is
            // set as content padding, the icon fills the remaining 24dp.
            FrameLayout.LayoutParams closeCardLayoutParams = new FrameLayout.LayoutParams((int) PlotlineFlowUtils.pxFromDp(flowStep.closeButtonSize + flowStep.closeButtonPadding * 2), (int) PlotlineFlowUtils.pxFromDp(flowStep.closeButtonSize + flowStep.closeButtonPadding * 2));
            closeCard.setContentPadding((int) PlotlineFlowUtils.pxFromDp(flowStep.closeButtonPadding), (int) PlotlineFlowUtils.pxFromDp(flowStep.closeButtonPadding), (int) PlotlineFlowUtils.pxFromDp(flowStep.closeButtonPadding), (int) PlotlineFlowUtils.pxFromDp(flowStep.closeButtonPadding));
            // MaterialCardView lays out its children like a FrameLayout, so END gravity places the
            // close card in the top end corner, over the content.
            closeCardLayoutParams.gravity = Gravity.END;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                closeCard.setElevation(0);
            closeCard.setLayoutParams(closeCardLayoutParams);

            closeCard.addView(closeImageView);
            // A close tap reports only the step id, with null action fields and both
            // requireDismiss and isDismiss set to true.
            closeCard.setOnClickListener(v -> {
                if (actionListener != null) {
                    actionListener.onAction(flowStep.stepId, null, null, null, null, true, true);
                }
            });
            materialCardView.addView(closeCard);
        }

        // The whole card becomes clickable only when both action and effect are non-empty.
        // onAction is read without a null check, so container layouts need it set. Unlike buttons,
        // a null requireDismiss or isDismiss defaults to false here rather than to dismissLayout.
        if (!(stepLayout.onAction.action.isEmpty() || stepLayout.onAction.effect.isEmpty())) {
            materialCardView.setOnClickListener(v -> {
                if (actionListener != null) {
                    actionListener.onAction(flowStep.stepId,
                            stepLayout.onAction.action,
                            stepLayout.onAction.effect,
                            stepLayout.onAction.target,
                            stepLayout.onAction.platform,
                            stepLayout.onAction.requireDismiss != null? stepLayout.onAction.requireDismiss: false,
                            stepLayout.onAction.isDismiss != null? stepLayout.onAction.isDismiss: false);
                }
            });
        }

        return materialCardView;
    }

    /**
     * Uses a MaterialTextView unless the SDK is set to legacy material, in which case it uses
     * AppCompatTextView.
     */
    private static TextView createTextView(Context context) {
        if (!Plotline.getInstance().getShouldUseLegacyMaterial()) {
            return new MaterialTextView(context);
        } else {
            return new AppCompatTextView(context);
        }
    }

    /**
     * Builds a styled label after liquid-tag replacement. A null result from replacement makes the
     * element, and so its parents, return null.
     */
    private static View buildTextLayout(Context context, StepLayout stepLayout, FlowStep flowStep) {
        final StepStyles styles = stepLayout.styles;
        TextView textView;
        textView = createTextView(context);
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
        textView.setLayoutParams(textViewLayoutParams);
        // Layout params must be attached before this call, because setLayoutWidthAndHeight writes
        // into getLayoutParams() and would find null otherwise.
        setLayoutWidthAndHeight(textView, getWidth(context, stepLayout.width), getHeight(context, stepLayout.height));

        String labelText = getLiquidReplacedString(stepLayout.value, flowStep);
        if (labelText == null)
            return null;

        setTextStyle(context, stepLayout, styles, textView, labelText, false);
        setLinearLayoutMarginAndPadding(textView, textViewLayoutParams, stepLayout);
        return textView;
    }

    /**
     * Builds a clickable text view. Unlike the other elements, it always gets a listener, even
     * without an onAction, and it honours alignX both as layout gravity and, through setTextStyle,
     * as text gravity.
     */
    private static View buildButtonLayout(Context context, StepLayout stepLayout, FlowStep flowStep, Flows.ActionListener actionListener, boolean dismissLayout) {
        final StepStyles styles = stepLayout.styles;
        TextView textButton;
        textButton = createTextView(context);
        LinearLayout.LayoutParams textButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
        textButton.setLayoutParams(textButtonLayoutParams);
        setLayoutWidthAndHeight(textButton, getWidth(context, stepLayout.width), getHeight(context, stepLayout.height));

        String buttonText = getLiquidReplacedString(stepLayout.value, flowStep);
        if (buttonText == null)
            return null;

        // Animated styling is used only when requested and on API 21 and above. Otherwise,
        // setTextStyle applies the colours, border, font and text directly.
        if (styles.shouldAnimate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Utils.animateButton(context, stepLayout, styles, textButton, buttonText);
        } else {
            setTextStyle(context, stepLayout, styles, textButton, buttonText, false);
        }
        setLinearLayoutMarginAndPadding(textButton, textButtonLayoutParams, stepLayout);
        // Gravity is set on the params object already attached to the view, so it applies at the
        // next layout pass.
        textButtonLayoutParams.gravity = getLayoutGravity(stepLayout.alignX);

        // With an onAction, a null requireDismiss falls back to dismissLayout and a null isDismiss
        // to false. Without one, the listener still gets the step id, null action fields and
        // dismissLayout.
        if (stepLayout.onAction != null) {
            textButton.setOnClickListener(view -> {
                if (actionListener != null) {
                    actionListener.onAction(flowStep.stepId,
                            stepLayout.onAction.action,
                            stepLayout.onAction.effect,
                            stepLayout.onAction.target,
                            stepLayout.onAction.platform,
                            stepLayout.onAction.requireDismiss != null? stepLayout.onAction.requireDismiss: dismissLayout,
                            stepLayout.onAction.isDismiss != null? stepLayout.onAction.isDismiss: false);
                }
            });
        } else {
            textButton.setOnClickListener(view -> {
                if (actionListener != null) {
                    actionListener.onAction(flowStep.stepId, null, null, null, null, dismissLayout, false);
                }
            });
        }
        return textButton;
    }

    /**
     * Loads stepLayout.value into an ImageView stretched with FIT_XY. The click listener is always
     * attached, but it calls out only when the effect is not "NONE", and onAction must be non-null
     * by the time the image is tapped.
     */
    private static View buildImageLayout(Context context, StepLayout stepLayout, FlowStep flowStep, Flows.ActionListener actionListener, boolean dismissLayout) {
        final StepStyles styles = stepLayout.styles;
        ImageView imageView;
        imageView = new ImageView(context);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
        imageLayoutParams.gravity = getLayoutGravity(stepLayout.alignX);
        imageView.setLayoutParams(imageLayoutParams);
        setLinearLayoutMarginAndPadding(imageView, imageLayoutParams, stepLayout);
        setLayoutWidthAndHeight(imageView, getWidth(context, stepLayout.width), getHeight(context, stepLayout.height));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // A width or height of 0 leaves that side at WRAP_CONTENT, and adjustViewBounds then lets
        // it follow the image's aspect ratio. For example, width 200 and height 0 gives 200dp wide
        // with height scaled to match.
        if (stepLayout.width == 0 || stepLayout.height == 0)
            imageView.setAdjustViewBounds(true);
        if (PlotlineColors.checkColorHexCode(styles.bgColor)) {
            imageView.setBackgroundColor(Color.parseColor(styles.bgColor));
        }
        // PlotlineFlowUtils.loadImageIntoImageView takes the URL in stepLayout.value;
        // fetchImageResourcesList lists the same value for preloading.
        PlotlineFlowUtils.loadImageIntoImageView(stepLayout.value, context, imageView);

        imageView.setOnClickListener(view -> {
            if (actionListener != null && !Objects.equals(stepLayout.onAction.effect, "NONE")) {
                actionListener.onAction(flowStep.stepId,
                        stepLayout.onAction.action,
                        stepLayout.onAction.effect,
                        stepLayout.onAction.target,
                        stepLayout.onAction.platform,
                        stepLayout.onAction.requireDismiss != null? stepLayout.onAction.requireDismiss: dismissLayout,
                        stepLayout.onAction.isDismiss != null? stepLayout.onAction.isDismiss: false);
            }
        });
        return imageView;
    }

    /**
     * Videos are not built on API 23 or lower; the null return then removes any container or
     * carousel holding the video as well.
     */
    private static View buildVideoLayout(Context context, StepLayout stepLayout, FlowStep flowStep, Flows.ActionListener actionListener, boolean dismissLayout) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return null;
        }
        View overlayLayout = null;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
        layoutParams.gravity = getLayoutGravity(stepLayout.alignX);
        // videoSettings is read without a null check, so VIDEO layouts need it, and a corrupted
        // video also yields null.
        if (stepLayout.videoSettings.isCorrupted) {
            return null;
        }
        // Only the first child is used, as an overlay on top of the video. It is built with
        // isFrameLayout true, so a container child gets FrameLayout params. Other elements set
        // LinearLayout params, so their size and margins are copied into FrameLayout params.
        if (stepLayout.layouts.size() > 0) {
            overlayLayout = buildLayout(context, stepLayout.layouts.get(0), flowStep, actionListener, true, dismissLayout);
            if (overlayLayout == null) {
                return null;
            }
            // The copy constructor keeps the overlay's width, height and margins. The cast holds
            // because every builder here gives its view LinearLayout or FrameLayout params, both
            // of which are MarginLayoutParams.
            FrameLayout.LayoutParams overlayLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) overlayLayout.getLayoutParams());
            overlayLayoutParams.gravity = getLayoutGravity(stepLayout.layouts.get(0).alignX);
            overlayLayout.setLayoutParams(overlayLayoutParams);
        }
        // The callback is invoked by PlotlineVideoView with a watched percentage as a string, and
        // records it as a "videoWatched" flow action.
        PlotlineVideoView plotlineVideoView = new PlotlineVideoView(context, stepLayout, overlayLayout, flowStep, new VideoDepthCallback() {
            @Override
            public void onViewWatched(String percentage) {
                // The flow and journey ids are read when the callback fires, not when the view is
                // built. The event is sent only if both the flow id and the step id are non-empty,
                // while the journey id may be null.
                String activeFlowId = Plotline.getInstance().getFlowStore().activeFlowId;
                String activeJourneyId = Plotline.getInstance().getFlowStore().activeJourneyId;
                if (activeFlowId != null && !activeFlowId.isEmpty() && flowStep.stepId != null && !flowStep.stepId.isEmpty()) {
                    APIHelper.saveFlowAction(activeFlowId, flowStep.stepId, activeJourneyId, "videoWatched", percentage, false, null, null, null);
                }
            }
        }, actionListener);
        // The params are attached first so that the margin and size helpers below have an object
        // to write into.
        plotlineVideoView.setLayoutParams(layoutParams);
        setLinearLayoutMarginAndPadding(plotlineVideoView, layoutParams, stepLayout);
        setLayoutWidthAndHeight(plotlineVideoView, getWidth(context, stepLayout.width), getHeight(context, stepLayout.height));
        return plotlineVideoView;
    }

    /**
     * Like buildImageLayout, but the view supports rounded corners and has no click handling. It
     * returns null under legacy material, which also removes its parents.
     */
    private static View buildShapeableImageLayout(Context context, StepLayout stepLayout) {
        final StepStyles styles = stepLayout.styles;
        if (Plotline.getInstance().getShouldUseLegacyMaterial())
            return null;
        ShapeableImageView shapeableImageView = new ShapeableImageView(context);
        LinearLayout.LayoutParams shapeableImageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
        shapeableImageLayoutParams.gravity = getLayoutGravity(stepLayout.alignX);
        shapeableImageView.setLayoutParams(shapeableImageLayoutParams);
        setLinearLayoutMarginAndPadding(shapeableImageView, shapeableImageLayoutParams, stepLayout);
        setLayoutWidthAndHeight(shapeableImageView, getWidth(context, stepLayout.width), getHeight(context, stepLayout.height));

        if (styles.borderRadius != null) {
            // withCornerSize returns a new model with all four corners set to the converted
            // radius, and that model must be set back on the view to take effect.
            ShapeAppearanceModel appearanceModel = shapeableImageView.getShapeAppearanceModel().withCornerSize(PlotlineFlowUtils.pxFromDp(styles.borderRadius));
            shapeableImageView.setShapeAppearanceModel(appearanceModel);
        }
        if (PlotlineColors.checkColorHexCode(styles.bgColor)) {
            shapeableImageView.setBackgroundColor(Color.parseColor(styles.bgColor));
        }
        shapeableImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (stepLayout.width == 0 || stepLayout.height == 0)
            shapeableImageView.setAdjustViewBounds(true);
        PlotlineFlowUtils.loadImageIntoImageView(stepLayout.value, context, shapeableImageView);
        return shapeableImageView;
    }

    /**
     * Builds every child as a page and hands the list to PlotlineCarousel. It returns null under
     * legacy material, when there are no pages, or when any page fails to build.
     */
    private static View buildCarouselLayout(Context context, StepLayout stepLayout, FlowStep flowStep, Flows.ActionListener actionListener, boolean isFrameLayout, boolean dismissLayout) {
        if (Plotline.getInstance().getShouldUseLegacyMaterial())
            return null;
        ArrayList<View> viewList = new ArrayList<>();
        int numberOfPages = stepLayout.layouts.size();
        if (numberOfPages < 1) {
            return null;
        }

        for (int i = 0; i < numberOfPages; i++) {
            View view;
            view = buildLayout(context, stepLayout.layouts.get(i), flowStep, actionListener, false, dismissLayout);
            if (view == null) {
                return null;
            }
            viewList.add(view);
        }
        PlotlineCarousel plotlineCarousel = new PlotlineCarousel(context, stepLayout, viewList, flowStep, actionListener, isFrameLayout, dismissLayout);
        if (plotlineCarousel == null) {
            return null;
        }
        LinearLayout.LayoutParams carouselLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
        plotlineCarousel.setLayoutParams(carouselLayoutParams);
        // Margin and padding are summed per side and applied as padding, because the params get no
        // margins. For example, a left margin of 8 and a left padding of 4 give 12dp of left
        // padding.
        plotlineCarousel.setPadding((int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[3] + stepLayout.padding[3]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[0] + stepLayout.padding[0]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[1] + stepLayout.padding[1]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[2] + stepLayout.padding[2])
        );
        setLayoutWidthAndHeight(plotlineCarousel, getWidth(context, stepLayout.width), getHeight(context, stepLayout.height));
        return plotlineCarousel;
    }

    /**
     * Reuses the web view stored on the layout when one was preloaded (see fetchWebViewLayouts)
     * and otherwise creates a new one. The listener is set on every build, so a preloaded view
     * reports to the current flow.
     */
    private static View buildWebViewLayout(Context context, StepLayout stepLayout, Flows.ActionListener actionListener) {
        PlotlineWebView webView = stepLayout.webView;
        if (webView == null) {
            DebugHelper.log("Webview not preloaded, creating new one");
            webView = new PlotlineWebView(context, stepLayout);
        }
        webView.setActionListener(actionListener);
        webView.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
        webView.setLayoutParams(webViewParams);
        setLayoutWidthAndHeight(webView, getWidth(context, stepLayout.width), getHeight(context, stepLayout.height));
        setLinearLayoutMarginAndPadding(webView, webViewParams, stepLayout);
        webViewParams.gravity = getLayoutGravity(stepLayout.alignX);
        return webView;
    }

    /**
     * RewardsElement.getRewardsElement decides whether a reward can be shown, and its null result
     * is passed straight up to the parent.
     */
    private static View buildRewardLayout(Context context, StepLayout stepLayout, FlowStep flowStep, Flows.ActionListener actionListener) {
        LinearLayout.LayoutParams rewardsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
        rewardsLayoutParams.gravity = getLayoutGravity(stepLayout.alignX);
        RewardsElement rewardsElement = RewardsElement.getRewardsElement(context, stepLayout, flowStep, actionListener);
        if (rewardsElement != null) {
            rewardsElement.setLayoutParams(rewardsLayoutParams);
            setLinearLayoutMarginAndPadding(rewardsElement, rewardsLayoutParams, stepLayout);
            setLayoutWidthAndHeight(rewardsElement, getWidth(context, stepLayout.width), getHeight(context, stepLayout.height));
            return rewardsElement;
        } else {
            return null;
        }
    }

    /**
     * Plays a Lottie animation whose source is stepLayout.value; an empty or null value yields
     * null.
     */
    private static View buildLottieLayout(Context context, StepLayout stepLayout, FlowStep flowStep, Flows.ActionListener actionListener) {
        if (stepLayout.value == null || stepLayout.value.isEmpty())
            return null;
        LottieAnimationView lottieAnimationView = new LottieAnimationView(context);
        // A failure while installing the font delegate is logged and the animation is still built,
        // just without the delegate.
        try {
            if (stepLayout.lottieSettings != null && stepLayout.lottieSettings.shouldUseFontDelegate) {
                lottieAnimationView.setFontAssetDelegate(new PlotlineFontAssetDelegate(context.getAssets()));
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        // The cache is keyed by the same value that fetchLottieLayouts collects, so a preloaded
        // composition is applied immediately and anything else is fetched from the URL.
        final LottieComposition cachedComposition = LottieCache.getInstance().get(stepLayout.value);
        lottieAnimationView.setAdjustViewBounds(true);
        if (cachedComposition != null) {
            lottieAnimationView.setComposition(cachedComposition);
        } else {
            // not preloaded
            LottieCache.loadAnimationFromUrl(context, lottieAnimationView, stepLayout.value);
        }
        // repeat and speed are read from lottieSettings without the null check used above, so
        // LOTTIE layouts need lottieSettings set. A null repeat means the animation plays once.
        if (stepLayout.lottieSettings.repeat != null && stepLayout.lottieSettings.repeat) {
            lottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
        }
        lottieAnimationView.setSpeed(stepLayout.lottieSettings.speed);
        LinearLayout.LayoutParams lottieParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, stepLayout.layoutWeight);
        lottieAnimationView.setLayoutParams(lottieParams);
        setLayoutWidthAndHeight(lottieAnimationView, getWidth(context, stepLayout.width), getHeight(context, stepLayout.height));
        setLinearLayoutMarginAndPadding(lottieAnimationView, lottieParams, stepLayout);
        lottieParams.gravity = getLayoutGravity(stepLayout.alignX);
        lottieAnimationView.playAnimation();
        // A null requireDismiss defaults to true here, whatever dismissLayout is, and taps are
        // ignored when the effect is "NONE".
        lottieAnimationView.setOnClickListener(view -> {
            if (actionListener != null && !Objects.equals(stepLayout.onAction.effect, "NONE")) {
                actionListener.onAction(flowStep.stepId,
                        stepLayout.onAction.action,
                        stepLayout.onAction.effect,
                        stepLayout.onAction.target,
                        stepLayout.onAction.platform,
                        stepLayout.onAction.requireDismiss != null? stepLayout.onAction.requireDismiss: true,
                        stepLayout.onAction.isDismiss != null? stepLayout.onAction.isDismiss: false);
            }
        });
        return lottieAnimationView;
    }

    /**
     * replaceAttributes runs only when fetchLiquidAttributes finds at least one attribute;
     * otherwise the value is returned unchanged. The result is null when value is null and no
     * attributes are found, or when replaceAttributes returns null, and callers treat null as a
     * build failure.
     */
    private static String getLiquidReplacedString(String value, FlowStep flowStep) {
        String labelText = value;
        List<String> liquidAttributes = PlotlineFlowUtils.fetchLiquidAttributes(value);
        if (liquidAttributes.size() > 0) {
            labelText = PlotlineFlowUtils.replaceAttributes(value, flowStep.liquidTagReplacements);
        }
        return labelText;
    }

    /**
     * Maps alignment names to Gravity flags. Any other name gives 0, which is Gravity.NO_GRAVITY,
     * and a null name throws NullPointerException from the switch. The result serves as both
     * layout gravity and text gravity.
     */
    public static int getLayoutGravity(String layoutGravity) {
        switch (layoutGravity) {
            case "START":
                return Gravity.START;
            case "END":
                return Gravity.END;
            case "CENTER":
                return Gravity.CENTER;
            case "BOTTOM":
                return Gravity.BOTTOM;
            case "TOP":
                return Gravity.TOP;
            default:
                return 0;
        }
    }

    private static void setTextFontStyle(List<String> textDecoration, TextView materialTextView, String labelText) {
        materialTextView.setText(buildStyledText(textDecoration, labelText));
    }

    /**
     * Wraps the text in HTML tags for each decoration present and parses it. The loop repeats the
     * four checks once per list entry, so the tags repeat: ["BOLD", "ITALIC"] on "Hi" builds
     * <b><i><b><i>Hi</b></i></b></i>. Entries other than the four names add nothing, and an empty
     * list passes the text through plain.
     */
    public static CharSequence buildStyledText(List<String> textDecoration, String text) {
        StringBuilder startingTag = new StringBuilder();
        StringBuilder closingTag = new StringBuilder();
        for (int i = 0; i < textDecoration.size(); i++) {
            if (textDecoration.contains("BOLD")) {
                startingTag.append("<b>");
                closingTag.append("</b>");
            }
            if (textDecoration.contains("ITALIC")) {
                startingTag.append("<i>");
                closingTag.append("</i>");
            }
            if (textDecoration.contains("UNDERLINE")) {
                startingTag.append("<u>");
                closingTag.append("</u>");
            }
            if (textDecoration.contains("STRIKETHROUGH")) {
                startingTag.append("<s>");
                closingTag.append("</s>");
            }
        }
        // The text itself also goes through Html.fromHtml, so any markup or entities in the value
        // are interpreted rather than shown literally.
        return Html.fromHtml(startingTag + text + closingTag);
    }

    /**
     * Applies colour, border, line limit, size, spacing, alignment, decorations and font to a text
     * view. shouldHideBeforeLoading keeps the view invisible until a custom font finishes loading.
     */
    public static void setTextStyle(Context context, StepLayout stepLayout, StepStyles styles, TextView textView, String textValue, Boolean shouldHideBeforeLoading) {
        // The rounded background is drawn only when all four are present: valid bgColor,
        // borderSize, borderRadius and valid borderColor. A bgColor alone leaves the text view
        // without a background.
        if (PlotlineColors.checkColorHexCode(styles.bgColor) && styles.borderSize != null && styles.borderRadius != null && PlotlineColors.checkColorHexCode(styles.borderColor)) {
            textView.setBackground(PlotlineColors.setBothColorAndRadius(
                    context,
                    R.drawable.plotline_corner_radius,
                    styles.borderRadius,
                    Color.parseColor(styles.bgColor),
                    styles.borderSize,
                    Color.parseColor(styles.borderColor)
            ));
        }

        // 0 or a negative value means no line limit; otherwise the text is cut at that many lines
        // with a trailing ellipsis.
        if (styles.numberOfLines > 0) {
            textView.setMaxLines(styles.numberOfLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        // Using sp units makes the size follow the user's system font scale.
        if (styles.fontSize != null)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, styles.fontSize);
        if (PlotlineColors.checkColorHexCode(styles.fontColor)) {
            textView.setTextColor(Color.parseColor(styles.fontColor));
        }
        if (styles.fontSpacing != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.setLetterSpacing(styles.fontSpacing);
        }
        // Clears all-caps so the text appears exactly as written, after liquid replacement.
        textView.setAllCaps(false);
        textView.setGravity(getLayoutGravity(stepLayout.alignX));
        setTextFontStyle(styles.textDecoration, textView, textValue);
        PLFont plFont = new PLFont(styles);
        if (plFont.isValid()) {
            // When hiding is requested, the view stays invisible until the font load ends.
            if (shouldHideBeforeLoading) {
                textView.setVisibility(View.INVISIBLE);
            }
            // The callback sets the typeface only when it is non-null, but it always makes the
            // view visible, so a failed load still shows the text in the default font.
            FontHelper.loadTypeface(context, plFont, typeface -> {
                if (typeface != null) {
                    textView.setTypeface(typeface);
                }
                textView.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * A positive value is converted from dp to px, -1 becomes MATCH_PARENT, and 0 or other
     * negatives leave the params as they were, usually WRAP_CONTENT. For example, width 120 and
     * height -1 give pxFromDp(120) by MATCH_PARENT. The view must already have layout params.
     */
    private static void setLayoutWidthAndHeight(View view, float width, float height) {
        if (width > 0) {
            view.getLayoutParams().width = (int) PlotlineFlowUtils.pxFromDp(width);
        }
        if (height > 0) {
            view.getLayoutParams().height = (int) PlotlineFlowUtils.pxFromDp(height);
        }
        if (width == -1) {
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (height == -1) {
            view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Margins go on the params and padding on the view, both reordered from top, right, bottom,
     * left into Android's left, top, right, bottom.
     */
    private static void setLinearLayoutMarginAndPadding(View view, LinearLayout.LayoutParams layoutParams, StepLayout stepLayout) {
        layoutParams.setMargins(
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[3]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[0]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[1]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[2])
        );
        view.setPadding((int) PlotlineFlowUtils.pxFromDp(stepLayout.padding[3]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.padding[0]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.padding[1]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.padding[2])
        );
    }

    // Margins only apply when the card sits inside a LinearLayout
    private static void setMaterialCardLayoutMarginAndPadding(View view, ViewGroup.LayoutParams layoutParams, StepLayout stepLayout) {
        // FrameLayout params used for video overlays get no margins here, and buildVideoLayout
        // then copies those zero margins into the overlay's final params.
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(
                    (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[3]),
                    (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[0]),
                    (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[1]),
                    (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[2])
            );
        }
    }

    /**
     * Maps a direction name to a LinearLayout orientation. Anything other than "HORIZONTAL",
     * including unknown names, gives VERTICAL, while a null name throws NullPointerException.
     */
    private static int getLayoutDirection(String layoutDirection) {
        switch (layoutDirection) {
            case "VERTICAL":
                return LinearLayout.VERTICAL;
            case "HORIZONTAL":
                return LinearLayout.HORIZONTAL;
            default:
                return LinearLayout.VERTICAL;
        }
    }

    /**
     * Collects image URLs from the whole tree in pre-order, so a parent's URLs come before its
     * children's, and duplicates are kept. IMAGE and SHAPEABLEIMAGE values are added without an
     * empty check, and container background images only when their type is "IMAGE".
     */
    public static List<String> fetchImageResourcesList(StepLayout stepLayout) {
        List<String> resources = new ArrayList<>();
        if (stepLayout.layoutType.equals("IMAGE") || stepLayout.layoutType.equals("SHAPEABLEIMAGE")) {
            resources.add(stepLayout.value);
        }
        if (stepLayout.layoutType.equals("CONTAINER") && !stepLayout.styles.getBgImage().isEmpty() && Objects.equals(stepLayout.styles.bgImageType, "IMAGE")) {
            resources.add(stepLayout.styles.bgImage);
        }
        if (stepLayout.layoutType.equals("VIDEO") && stepLayout.videoSettings != null) {
            if (stepLayout.videoSettings.pauseButtonUrl != null && ! stepLayout.videoSettings.pauseButtonUrl.isEmpty()) {
                resources.add(stepLayout.videoSettings.pauseButtonUrl);
            }
            if (stepLayout.videoSettings.playButtonUrl != null && ! stepLayout.videoSettings.playButtonUrl.isEmpty()) {
                resources.add(stepLayout.videoSettings.playButtonUrl);
            }
            if (stepLayout.videoSettings.muteUrl != null && ! stepLayout.videoSettings.muteUrl.isEmpty()) {
                resources.add(stepLayout.videoSettings.muteUrl);
            }
            if (stepLayout.videoSettings.unmuteUrl != null && ! stepLayout.videoSettings.unmuteUrl.isEmpty()) {
                resources.add(stepLayout.videoSettings.unmuteUrl);
            }
            // Unlike the four icons above, expandUrl and minimizeUrl are checked only for
            // emptiness, so on a VIDEO layout they must be non-null.
            if (!stepLayout.videoSettings.expandUrl.isEmpty()) {
                resources.add(stepLayout.videoSettings.expandUrl);
            }
            if (!stepLayout.videoSettings.minimizeUrl.isEmpty()) {
                resources.add(stepLayout.videoSettings.minimizeUrl);
            }
        }
        // Every node's layouts list must be non-null, because leaves are walked too, and recursion
        // depth equals the tree's depth.
        for (StepLayout child: stepLayout.layouts) {
            resources.addAll(fetchImageResourcesList(child));
        }
        return resources;
    }

    /**
     * Returns the VIDEO layout nodes themselves rather than URLs, keeping only those with
     * videoSettings and a non-null value.
     */
    public static List<StepLayout> fetchVideoResources(StepLayout stepLayout) {
        List<StepLayout> resources = new ArrayList<>();
        if (stepLayout.layoutType.equals("VIDEO") && stepLayout.videoSettings != null && stepLayout.value != null) {
            resources.add(stepLayout);
        }
        for (StepLayout child: stepLayout.layouts) {
            resources.addAll(fetchVideoResources(child));
        }
        return resources;
    }

    /**
     * Gathers a PLFont for every node whose styles describe a valid font. A node with null styles
     * returns at once, so its children are not visited either.
     */
    public static List<PLFont> fetchFontResourcesList(StepLayout stepLayout) {
        List<PLFont> resources = new ArrayList<>();
        if (stepLayout.styles == null) {
            return resources;
        }
        PLFont plFont = new PLFont(stepLayout.styles);
        if (plFont.isValid())
            resources.add(plFont);

        for (StepLayout child: stepLayout.layouts) {
            resources.addAll(fetchFontResourcesList(child));
        }
        return resources;
    }

    /**
     * Depth-first search that returns the view itself if it is a PlotlineVideoView, or else the
     * first video view found in child order. It returns null when there is none or the view is
     * null.
     */
    public static PlotlineVideoView getVideoView(View view) {
        if (view == null) {
            return null;
        }
        if (view instanceof PlotlineVideoView) {
            return (PlotlineVideoView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                PlotlineVideoView videoView = getVideoView(viewGroup.getChildAt(i));
                if (videoView != null) {
                    return videoView;
                }
            }
        }
        return null;
    }

    /**
     * Only TEXT and BUTTON values are scanned, matching the only builders that call
     * getLiquidReplacedString.
     */
    public static List<String> fetchAttributesToReplace(StepLayout stepLayout) {
        List<String> resources = new ArrayList<>();
        if (stepLayout.layoutType.equals("TEXT") || stepLayout.layoutType.equals("BUTTON")) {
            resources.addAll(PlotlineFlowUtils.fetchLiquidAttributes(stepLayout.value));
        }

        for (StepLayout child: stepLayout.layouts) {
            resources.addAll(fetchAttributesToReplace(child));
        }
        return resources;
    }

    /**
     * Lists WEBVIEW layouts flagged for preloading; buildWebViewLayout later picks up the web view
     * stored on the same layout.
     */
    public static List<StepLayout> fetchWebViewLayouts(StepLayout stepLayout) {
        List<StepLayout> resources = new ArrayList<>();
        if (stepLayout.layoutType.equals("WEBVIEW") && stepLayout.preloadWebview) {
            resources.add(stepLayout);
        }

        for (StepLayout child: stepLayout.layouts) {
            resources.addAll(fetchWebViewLayouts(child));
        }
        return resources;
    }

    /**
     * Lists Lottie sources in pre-order: each LOTTIE value, and each container background whose
     * type is "LOTTIE". Values are not checked for null or emptiness here.
     */
    public static List<String> fetchLottieLayouts(StepLayout stepLayout) {
        List<String> resources = new ArrayList<>();
        if (stepLayout.layoutType.equals("LOTTIE")) {
            resources.add(stepLayout.value);
        }
        if (stepLayout.layoutType.equals("CONTAINER") && !stepLayout.styles.getBgImage().isEmpty() && Objects.equals(stepLayout.styles.bgImageType, "LOTTIE")) {
            resources.add(stepLayout.styles.bgImage);
        }
        for (StepLayout child: stepLayout.layouts) {
            resources.addAll(fetchLottieLayouts(child));
        }
        return resources;
    }

    /**
     * Arranges the children as horizontal rows inside a vertical layout, filling each row left to
     * right. It returns null when numCols is 0 or less, when there are no children, or when any
     * child fails to build. The row count rounds up: 7 items in 3 columns give 3 rows, with one
     * item in the last row.
     */
    private static LinearLayout buildGrid(Context context, FlowStep flowStep, StepLayout stepLayout, Flows.ActionListener actionListener, StepStyles styles, Boolean isScrollable) {
        LinearLayout outerLayout = new LinearLayout(context);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams outerLayoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        outerLayout.setLayoutParams(outerLayoutParams);

        GridSettings gridSettings = stepLayout.gridSettings;
        if (gridSettings.numCols <= 0 || stepLayout.layouts.isEmpty()) {
            return null;
        }

        int totalItems = stepLayout.layouts.size();
        int numCols = gridSettings.numCols;
        int numRows = (int) Math.ceil((double) totalItems / numCols);

        int itemIndex = 0;

        for (int row = 0; row < numRows; row++) {
            LinearLayout innerLayout = new LinearLayout(context);
            innerLayout.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams innerLayoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            innerLayout.setLayoutParams(innerLayoutParams);

            // Add all columns to this horizontal layout
            for (int col = 0; col < numCols; col++) {
                // The last row can hold fewer cells. With weight 1, a row's spare width is split
                // among the cells actually present, so a single item in the last row stretches
                // across it.
                if (itemIndex < totalItems) {
                    // Get the view to add from your data source
                    StepLayout childLayoutData = stepLayout.layouts.get(itemIndex++);
                    View childLayout;
                    // The five-argument overload is used, so grid children always get
                    // dismissLayout true, whatever the caller passed.
                    childLayout = buildLayout(context, childLayoutData, flowStep, actionListener, false);
                    if (childLayout == null) {
                        return null;
                    }

                    // LinearLayout params with weight to divide available width equally
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1.0f
                    );

                    // In scroll mode, each cell takes a fixed size from its item's first child
                    // instead of the weighted params, so every item must have at least one child,
                    // or get(0) throws.
                    if (isScrollable) {
                        int width = (int) PlotlineFlowUtils.pxFromDp(childLayoutData.layouts.get(0).width);
                        int height = (int) PlotlineFlowUtils.pxFromDp(childLayoutData.layouts.get(0).height);
                        layoutParams = new LinearLayout.LayoutParams(
                                width,
                                height
                        );
                    }

                    // The first child of a group cell, such as a container card's inner layout, is
                    // stretched to fill the cell. This replaces that child's own params, so any
                    // explicit size set by its builder is discarded.
                    if (childLayout instanceof ViewGroup && ((ViewGroup) childLayout).getChildCount() > 0) {
                        // It's a ViewGroup and has at least one child
                        ViewGroup childLayoutGroup = (ViewGroup) childLayout;

                        // Get the first child view
                        View childView = childLayoutGroup.getChildAt(0);

                        FrameLayout.LayoutParams layoutParamsInner = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        );
                        childView.setLayoutParams(layoutParamsInner);
                    }

                    int stepRightMargin = (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[1]);
                    int stepLeftMargin = (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[3]);
                    // Set margins for spacing between cells
                    int childLayoutLeftMargin = col != 0 ? (int) PlotlineFlowUtils.pxFromDp(gridSettings.hSpacing) : 0;
                    // The outer columns take the step's side margins only in scroll mode. For
                    // example, with 4 columns, hSpacing 8 and a left margin of 16, column 0 gets
                    // 16dp on the left, columns 1 to 3 get 8dp, and column 3 also gets margin[1]
                    // on the right.
                    childLayoutLeftMargin = isScrollable && col == 0 ? stepLeftMargin : childLayoutLeftMargin;
                    int childLayoutRightMargin = isScrollable && col == numCols - 1 ? stepRightMargin : 0;
                    // Vertical spacing is added above every row except the first, and no bottom
                    // margins are set.
                    int childLayoutTopMargin = row != 0 ? (int) PlotlineFlowUtils.pxFromDp(gridSettings.vSpacing) : 0;
                    layoutParams.setMargins(
                            childLayoutLeftMargin,  // left margin
                            childLayoutTopMargin,  // top margin
                            childLayoutRightMargin,  // right margin
                            0  // bottom margin
                    );

                    // These params overwrite whatever the child builder attached, so the child's
                    // own margins, weight and gravity do not apply inside a grid.
                    childLayout.setLayoutParams(layoutParams);

                    // Add the initialized view to the horizontal layout
                    innerLayout.addView(childLayout);
                }
            }

            // Add the horizontal layout to the main vertical layout
            outerLayout.addView(innerLayout);
        }
        // Padding, bgColor and size go on the outer vertical layout, so a background colour covers
        // the whole grid, including its padding.
        outerLayout.setPadding(
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.padding[3]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.padding[0]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.padding[1]),
                (int) PlotlineFlowUtils.pxFromDp(stepLayout.padding[2])
        );
        if (PlotlineColors.checkColorHexCode(styles.bgColor)) {
            outerLayout.setBackgroundColor(Color.parseColor(styles.bgColor));
        }
        // The outer layout got plain ViewGroup params above, and this call only rewrites their
        // width and height fields when a size or -1 is given.
        setLayoutWidthAndHeight(outerLayout, getWidth(context, stepLayout.width), getHeight(context, stepLayout.height));
        return outerLayout;
    }
}
