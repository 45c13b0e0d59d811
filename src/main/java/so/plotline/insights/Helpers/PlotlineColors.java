/*
 * Holds the survey theme as mutable static state: hex color strings, StepStyles for title,
 * description, option and button, and four-value margin and padding arrays seeded with defaults.
 * setColor overwrites this state from a JSON theme object. The static helpers turn colors into
 * drawables and tints by loading a drawable resource, casting it to GradientDrawable or
 * LayerDrawable, and setting stroke, fill, corner radius or tint. checkColorHexCode gates both
 * theme reading and getAlpha. Because every field is static, setColor on any instance changes what
 * all later readers see, and colors missing from a new theme keep their earlier values.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Models.StepStyles;
import so.plotline.insights.R;

public class PlotlineColors {
    /**
     * Each color field is null until setColor assigns it a string that passed checkColorHexCode,
     * so it is either "#RRGGBB" or "#AARRGGBB".
     */
    public static String background;
    public static String description;
    public static String title;
    public static String optionText;
    public static String optionBackground;
    public static String optionBorder;
    public static String buttonBackground;
    public static String buttonText;
    public static String progressValue;
    public static String progressBackground;
    public static String asteriskColor;
    public static String disabledButtonText;
    public static String disabledButtonBackground;
    public static StepStyles studyTitleStyle = new StepStyles();
    public static StepStyles studyDescriptionStyle = new StepStyles();
    public static StepStyles studyOptionStyle = new StepStyles();
    public static StepStyles studyButtonStyle = new StepStyles();
    /**
     * Unlike the colors, backgroundRadius, buttonWidth and poweredFontSize are reassigned on every
     * setColor call, falling back to 0, 0 and 16 when their key is absent.
     */
    public static int backgroundRadius = 0;
    public static int buttonWidth = 0;
    /**
     * setColor overwrites these arrays index by index. A shorter JSON array changes only the
     * leading entries, and a longer one throws out of range, which setColor's catch absorbs after
     * the earlier entries are written.
     */
    public static float[] buttonMargin = {20f,0f,0f,0f};
    public static float[] buttonPadding = {10f,25f,10f,25f};
    public static float[] optionMargin = {12f,0f,0f,0f};
    public static float[] optionPadding = {6f,0f, 6f, 6f};
    public static float[] titleMargin = {0f,0f, 0f, 0f};
    public static float[] descriptionMargin = {5f,0f, 8f, 0f};
    public static float[] progressMargin = {20f,60f, 10f, 60f};
    public static float[] backgroundPadding = {24f,20f,20f ,20f};
    public static float[] contentMargin = {0f,0f,20f ,0f};
    public static float[] closeButtonMargin = {4f,4f,0f ,0f};
    public static float poweredFontSize = 16;

    public static boolean checkColorHexCode(String color) {
        if(color == null) {
            return false;
        }
        // Only '#' followed by exactly 6 or 8 hex digits passes, so "#FFF" and "FF0000" both fail.
        // The pattern is compiled again on each call.
        String regex = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(color);
        return m.matches();
    }

    public static int getAlpha(String color) {
        if(!checkColorHexCode(color)) {
            return 0;
        }
        // Example: "#80FF0000" yields "80", which is 128, while the six-digit "#FF0000" has no
        // alpha byte and counts as fully opaque, 255.
        if(color.length() != 9) {
            return 255;
        }
        String alphaHex = color.substring(1, 3);
        return Integer.parseInt(alphaHex, 16);
    }
    public static Drawable setBothColorAndStroke(Context context, int drawable, int strokeColor, int strokeWidthInDp, int backgroundColor) {
        // A null radius leaves the corners as the resource defines them.
        return setBothColorAndStroke(context, drawable, strokeColor, strokeWidthInDp, backgroundColor, null);
    }

    /**
     * The drawable resource must be a GradientDrawable, otherwise the cast throws. It is
     * mutated, so the stroke and color stay off other users of the same resource. If the
     * resource is missing, the returned blank drawable gets only the radius. The radius is in dp.
     */
    public static Drawable setBothColorAndStroke(Context context, int drawable, int strokeColor, int strokeWidthInDp, int backgroundColor, Integer radius) {
        Drawable iDrawable = AppCompatResources.getDrawable(context, drawable);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The dp-to-px result is truncated, so 1dp at density 2.75 becomes 2px.
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,strokeWidthInDp, dm);
        GradientDrawable gradientDrawable;
        if (iDrawable != null) {
            gradientDrawable = (GradientDrawable) iDrawable.mutate();
            gradientDrawable.setStroke(strokeWidth , strokeColor);
            gradientDrawable.setColor(backgroundColor);
        } else {
            gradientDrawable = new GradientDrawable();
        }
        if(radius != null) {
            gradientDrawable.setCornerRadius(PlotlineFlowUtils.pxFromDp(radius));
        }
        return gradientDrawable;
    }

    /**
     * Unlike setBothColorAndStroke there is no mutate() here, so the radius is set on the very
     * drawable AppCompatResources returned. The resource must be a GradientDrawable, or the cast
     * throws.
     */
    public static Drawable setRadius(Context context, int drawable, Integer radius) {
        Drawable iDrawable = AppCompatResources.getDrawable(context, drawable);
        GradientDrawable gradientDrawable;
        if (iDrawable != null) {
            gradientDrawable = (GradientDrawable) iDrawable;
        } else {
            gradientDrawable = new GradientDrawable();
        }
        if(radius != null) {
            gradientDrawable.setCornerRadius(PlotlineFlowUtils.pxFromDp(radius));
        }
        return gradientDrawable;
    }


    /**
     * Unlike most other helpers, this mutates a fresh copy so the shared resource stays unchanged.
     * A missing resource throws on getConstantState before the null check is reached.
     */
    public static Drawable setBothColorAndRadius(Context context, int drawable, int radiusInDp, int backgroundColor, int strokeWidthInDp, int strokeColor){
        Drawable originalDrawable = AppCompatResources.getDrawable(context, drawable);
        Drawable iDrawable = originalDrawable.getConstantState().newDrawable().mutate();
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The radius and, below, the stroke width are converted to px and then truncated to int
        // before use.
        int radius = (int) PlotlineFlowUtils.pxFromDp(radiusInDp);
        if (iDrawable != null) {
            gradientDrawable = (GradientDrawable) iDrawable;
            gradientDrawable.setColor(backgroundColor);
            gradientDrawable.setCornerRadius(radius);
            gradientDrawable.setStroke( (int) PlotlineFlowUtils.pxFromDp(strokeWidthInDp), strokeColor);
        } else {
            gradientDrawable = new GradientDrawable();
        }
        return gradientDrawable;
    }

    /**
     * The tint is applied through the DrawableCompat wrapper, but the unwrapped drawable object is
     * what gets returned. A missing resource yields an empty GradientDrawable.
     */
    public static Drawable setDrawableColor(Context context, int drawable, int color) {
        Drawable imageDrawable = AppCompatResources.getDrawable(context, drawable);
        if(imageDrawable != null) {
            Drawable drawableWrap = DrawableCompat.wrap(imageDrawable);
            DrawableCompat.setTint(drawableWrap, color);
            return imageDrawable;
        }
        else {
            return new GradientDrawable();
       }
    }

    /**
     * The resource must be a LayerDrawable, or the cast throws; a missing resource makes
     * findDrawableByLayerId throw on null.
     */
    public static Drawable setLayeredDrawableColor(Context context, int drawable, int color) {
        LayerDrawable layerDrawable = (LayerDrawable) AppCompatResources.getDrawable(context, drawable);
        Drawable inner_circle = layerDrawable.findDrawableByLayerId(R.id.inner_circle);
        Drawable outer_circle = layerDrawable.findDrawableByLayerId(R.id.outer_circle);
        // If either the inner_circle or the outer_circle layer is missing, the drawable is
        // returned uncolored.
        if(inner_circle != null && outer_circle != null) {
            inner_circle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            GradientDrawable gradientDrawable = (GradientDrawable) outer_circle;
            // The ring stroke is 2 raw pixels, not converted from dp.
            gradientDrawable.setStroke(2, color);
        }
        return layerDrawable;
    }

    public static Drawable setDrawableStroke(Context context, int drawable, int strokeColor, int strokeWidthInDp) {
        Drawable iDrawable = AppCompatResources.getDrawable(context, drawable);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The stroke width is converted from dp exactly as in setBothColorAndStroke. Unlike there,
        // the drawable is not mutated before the stroke is set.
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,strokeWidthInDp, dm);
        GradientDrawable gradientDrawable;
        if (iDrawable != null) {
            gradientDrawable = (GradientDrawable) iDrawable;
            gradientDrawable.setStroke(strokeWidth, strokeColor);
        } else {
            gradientDrawable = new GradientDrawable();
        }
        return gradientDrawable;
    }

    public static void setProgressBarBackground(ProgressBar progressBar, int color) {
        // Below API 21 the tint calls don't exist, so the bar keeps its default look.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(color));
            // SRC mode makes the tint color fully replace the track's pixels instead of keeping
            // its shape alpha as the default SRC_IN does. It is applied only once a
            // progressBackground theme color has been set.
            if (progressBackground != null) {
                progressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC);
            }
        }
    }

    public static void setProgressBarValue(ProgressBar progressBar, int color) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(color));
        }
    }
    public static void setCheckBoxColor(CheckBox checkBox, int color) {
        // The same color is given for the unchecked and the checked state, so the box keeps one
        // hue in both.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        color, color
                }
        );

        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
    }
    public void setColor(JSONObject jsonObject) {
        // Each key is tried on its own: an unknown key or a value that fails checkColorHexCode is
        // ignored, and a JSONException only skips that key.
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                String color = jsonObject.getString(key);
                if (checkColorHexCode(color)) {
                    switch (key) {
                        case "background":
                            background = color;
                            break;
                        case "description":
                            description = color;
                            break;
                        case "title":
                            title = color;
                            break;
                        case "optionText":
                            optionText = color;
                            break;
                        case "optionBackground":
                            optionBackground = color;
                            break;
                        case "optionBorder":
                            optionBorder = color;
                            break;
                        case "buttonBackground":
                            buttonBackground = color;
                            break;
                        case "buttonText":
                            buttonText = color;
                            break;
                        case "progressValue":
                            progressValue = color;
                            break;
                        case "progressBackground":
                            progressBackground = color;
                            break;
                        case "asteriskColor":
                            asteriskColor = color;
                            break;
                        case "disabledButtonBackground":
                            disabledButtonBackground = color;
                            break;
                        case "disabledButtonText":
                            disabledButtonText = color;
                            break;
                    }
                }
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }

        // studyStyles
        try {
            // All of the following steps share one try, so an exception at any step skips the
            // remaining ones while the assignments already made stay in place.
            if(jsonObject.has("studyTitleStyle")) {
                studyTitleStyle = new StepStyles(jsonObject.getJSONObject("studyTitleStyle"));
            }
            if(jsonObject.has("studyDescriptionStyle")) {
                studyDescriptionStyle = new StepStyles(jsonObject.getJSONObject("studyDescriptionStyle"));
            }

            if(jsonObject.has("studyOptionStyle")) {
                studyOptionStyle = new StepStyles(jsonObject.getJSONObject("studyOptionStyle"));
            }
            // These fallbacks run after the color loop, so they see colors from this same JSON
            // object. An empty bgColor takes optionBackground, and an empty borderColor takes
            // optionText, not optionBorder.
            if(studyOptionStyle != null && studyOptionStyle.bgColor.isEmpty()) {
               studyOptionStyle.bgColor = optionBackground;
            }
            if(studyOptionStyle != null && studyOptionStyle.borderColor.isEmpty()) {
                studyOptionStyle.borderColor = optionText;
            }
            if(jsonObject.has("studyButtonStyle")) {
                studyButtonStyle = new StepStyles(jsonObject.getJSONObject("studyButtonStyle"));
            }
            // Calling optInt on a missing key resets the value to 0 instead of keeping the
            // previous theme's value.
            backgroundRadius = jsonObject.optInt("backgroundRadius", 0);
            buttonWidth = jsonObject.optInt("buttonWidth", 0);

             if(jsonObject.has("buttonMargin")) {
                 JSONArray marginData = jsonObject.getJSONArray("buttonMargin");
                 for(int i = 0; i < marginData.length(); i++) {
                     buttonMargin[i] = (float)marginData.getDouble(i);
                 }
             }
            if(jsonObject.has("buttonPadding")) {
                JSONArray marginData = jsonObject.getJSONArray("buttonPadding");
                for(int i = 0; i < marginData.length(); i++) {
                    buttonPadding[i] = (float)marginData.getDouble(i);
                }
            }
            if(jsonObject.has("optionMargin")) {
                JSONArray marginData = jsonObject.getJSONArray("optionMargin");
                for(int i = 0; i < marginData.length(); i++) {
                    optionMargin[i] = (float)marginData.getDouble(i);
                }
            }
            if(jsonObject.has("optionPadding")) {
                JSONArray marginData = jsonObject.getJSONArray("optionPadding");
                for(int i = 0; i < marginData.length(); i++) {
                    optionPadding[i] = (float)marginData.getDouble(i);
                }
            }
            if(jsonObject.has("descriptionMargin")) {
                JSONArray marginData = jsonObject.getJSONArray("descriptionMargin");
                for(int i = 0; i < marginData.length(); i++) {
                    descriptionMargin[i] = (float)marginData.getDouble(i);
                }
            }
            if(jsonObject.has("titleMargin")) {
                JSONArray marginData = jsonObject.getJSONArray("titleMargin");
                for(int i = 0; i < marginData.length(); i++) {
                    titleMargin[i] = (float)marginData.getDouble(i);
                }
            }
            if(jsonObject.has("progressMargin")) {
                JSONArray marginData = jsonObject.getJSONArray("progressMargin");
                for(int i = 0; i < marginData.length(); i++) {
                    progressMargin[i] = (float)marginData.getDouble(i);
                }
            }
            if(jsonObject.has("backgroundPadding")) {
                JSONArray marginData = jsonObject.getJSONArray("backgroundPadding");
                for(int i = 0; i < marginData.length(); i++) {
                    backgroundPadding[i] = (float)marginData.getDouble(i);
                }
            }
            if(jsonObject.has("contentMargin")) {
                JSONArray marginData = jsonObject.getJSONArray("contentMargin");
                for(int i = 0; i < marginData.length(); i++) {
                    contentMargin[i] = (float)marginData.getDouble(i);
                }
            }
            if(jsonObject.has("closeButtonMargin")) {
                JSONArray marginData = jsonObject.getJSONArray("closeButtonMargin");
                for(int i = 0; i < marginData.length(); i++) {
                    closeButtonMargin[i] = (float)marginData.getDouble(i);
                }
            }
            // Without a "poweredFontSize" key, the size returns to 16 on every call.
            poweredFontSize = (float)jsonObject.optDouble("poweredFontSize", 16);

        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }
    public static int checkForPlotlineColors(Context context, String setSelectedColor, int defaultBackgroundColor) {
        if(setSelectedColor == null || setSelectedColor.isEmpty()) {
          // "#%08x" formats the int as unsigned ARGB hex, so opaque red 0xFFFF0000 becomes
          // "#ffff0000", and parseColor reads it back to the same int.
          setSelectedColor =  String.format("#%08x", ContextCompat.getColor(context, defaultBackgroundColor));
        }
        // Color.parseColor throws IllegalArgumentException for a non-empty string that isn't a
        // recognized color.
        return Color.parseColor(setSelectedColor);
    }
}
