/*
 * Holds the visual style of one rendered element (background colour or image, border, font and
 * text layout), built from a JSON object. The JSON constructor copies each key that is present
 * over the field defaults. It derives the background media type from the image URL and records in
 * isInitialized whether parsing finished without a JSON error. The no-arg constructor and clone
 * supply default or copied instances for callers that need a style without JSON.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class StepStyles implements Cloneable {
    /**
     * True only after the JSON constructor gets past the font keys without a JSON error; it stays
     * false for the no-arg constructor.
     */
    public Boolean isInitialized = false;

    public static final String BG_TYPE_IMAGE = "IMAGE";
    public static final String BG_TYPE_LOTTIE = "LOTTIE";

    public static final String BG_FIT_CENTER_CROP = "CENTER_CROP";

    public String bgColor = "";

    public String bgImage = "";
    /**
     * Never read from JSON: the JSON constructor derives it from the bgImage file extension.
     */
    public String bgImageType = BG_TYPE_IMAGE;
    public String bgImageFit = BG_FIT_CENTER_CROP;
    public Integer borderSize = 0;
    public String borderColor = "";

    public Integer borderRadius = 0;
    public Float fontSize = 0f;
    public String fontColor = "";

    public Float fontSpacing = 0f;
    public Integer fontWeight = 0;

    public Integer lineHeight = 0;
    public List<String> textDecoration = new ArrayList<>();
    public String fontFamily = "";
    public String fontURL = "";
    public Boolean shouldAnimate = false;
    public Integer numberOfLines = 0;

    public StepStyles() {


    }

    /**
     * Null-safe read of bgImage, so callers can call string methods on the result without a check.
     */
    public String getBgImage() {
        if (bgImage == null) {
            return "";
        }
        return bgImage;
    }

    public StepStyles(JSONObject stylesObj) {
        try {
            if (stylesObj.has("bgColor")) {
                bgColor = stylesObj.getString("bgColor");
            }
            if (stylesObj.has("borderSize")) {
                borderSize = stylesObj.getInt("borderSize");
            }
            if (stylesObj.has("borderColor")) {
                borderColor = stylesObj.getString("borderColor");
            }
            if (stylesObj.has("borderRadius")) {
                borderRadius = stylesObj.getInt("borderRadius");
            }
            if (stylesObj.has("fontSize")) {
                fontSize = (float) stylesObj.getDouble("fontSize");
            }
            if (stylesObj.has("fontColor")) {
                fontColor = stylesObj.getString("fontColor");
            }
            if (stylesObj.has("fontSpacing")) {
                fontSpacing = (float) stylesObj.getDouble("fontSpacing");
            }
            if (stylesObj.has("fontWeight")) {
                fontWeight = stylesObj.getInt("fontWeight");
            }
            if (stylesObj.has("lineHeight")) {
                lineHeight = stylesObj.getInt("lineHeight");
            }

            // A present array replaces the default list with a fresh one, so earlier entries are
            // dropped; each element must be a string or the whole parse fails.
            if (stylesObj.has("textDecoration")) {
                JSONArray arr = stylesObj.getJSONArray("textDecoration");
                textDecoration = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    textDecoration.add(arr.getString(i));
                }
            }
            if (stylesObj.has("fontFamily")) {
                fontFamily = stylesObj.getString("fontFamily");
            }
            // The flag is set before the remaining keys are read, but a JSONException from any
            // later key still lands in the catch, which resets it to false.
            isInitialized = true;
            if (stylesObj.has("fontURL")) {
                fontURL = stylesObj.getString("fontURL");
            }
            // These two keys also accept an explicit JSON null, which keeps the default instead of
            // failing the parse.
            if (stylesObj.has("shouldAnimate") && !stylesObj.isNull("shouldAnimate")) {
                shouldAnimate = stylesObj.getBoolean("shouldAnimate");
            }
            if (stylesObj.has("numberOfLines") && !stylesObj.isNull("numberOfLines")) {
                numberOfLines = stylesObj.getInt("numberOfLines");
            }
            // bgImageFit is only read alongside bgImage, so a fit given without an image keeps
            // CENTER_CROP.
            if(stylesObj.has("bgImage")){
                this.bgImage = stylesObj.optString("bgImage","");
                this.bgImageFit = stylesObj.optString("bgImageFit", BG_FIT_CENTER_CROP);
                // Example: "intro.lottie" or "anim.json" gives LOTTIE, while "banner.png" gives
                // IMAGE; the suffix check is case-sensitive.
                this.bgImageType = (bgImage != null && (bgImage.endsWith(".lottie") || bgImage.endsWith(".json"))) ? BG_TYPE_LOTTIE : BG_TYPE_IMAGE;
            }
        } catch (JSONException e) {
            isInitialized = false;
            DebugHelper.printStackTrace(e);
        }
    }


    /**
     * Object.clone copies field references, so the clone shares the textDecoration list with the
     * original; the catch returns a default-styled instance instead of failing.
     */
    public StepStyles clone() {
        try {
            return (StepStyles)super.clone();
        } catch (CloneNotSupportedException e) {
            DebugHelper.printStackTrace(e);
            return new StepStyles();
        }
    }

}
