/*
 * Resolves the font family names that Lottie animations ask for into Typefaces. fetchFont first
 * looks in the app's "fonts" asset folder for a file named family + ".ttf", matched
 * case-insensitively. It then asks FontHelper for an already loaded typeface described by a
 * StepStyles carrying that family. Otherwise it returns Typeface.DEFAULT, which is also the result
 * after any exception.
 */
package so.plotline.insights.Helpers;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.airbnb.lottie.FontAssetDelegate;

import so.plotline.insights.Models.PLFont;
import so.plotline.insights.Models.StepStyles;

public class PlotlineFontAssetDelegate extends FontAssetDelegate {
    private final AssetManager assetManager;

    public PlotlineFontAssetDelegate(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    @Override
    public Typeface fetchFont(String fontFamily) {
        try {
            String[] assets = assetManager.list("fonts");
            if (assets != null) {
                for (String asset : assets) {
                    // Example: "Inter" matches "inter.TTF", but an ".otf" file of that family is
                    // never matched.
                    if (asset.equalsIgnoreCase(fontFamily+".ttf")) {
                        return Typeface.createFromAsset(assetManager, "fonts/" + asset);
                    }
                }
            }
            StepStyles stepStyles = new StepStyles();
            stepStyles.fontFamily = fontFamily;
            PLFont plFont = new PLFont(stepStyles);
            Typeface customFont = FontHelper.getLoadedTypeface(plFont);
            if(customFont != null) {
                return customFont;
            }
        } catch (Exception e) {
        }
        return Typeface.DEFAULT;
    }
}
