package so.plotline.insights.FlowViews.CoachmarkViews;

import android.content.Context;
import android.util.TypedValue;

/**
 * Various shortcuts to common UI library functions
 *
 */

class UiUtil {
    /**
     * Convert dp to pixels
     */
    static int dp(Context c, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    /**
     * Same scaling as dp() but for sp, which also follows the user's font size setting; the result
     * is truncated toward zero.
     */
    static int sp(Context c, float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, c.getResources().getDisplayMetrics());
    }

    /**
     * Set alpha between 0 and 1 for any color
     */
    static int setAlpha(int color, float intensity) {
        if (intensity > 1) {
            intensity = 1;
        } else if (intensity <= 0) {
            intensity = 0;
        }

        // Scale the existing alpha and keep the RGB part unchanged
        int opaqueOffset = 24;
        // Unsigned shift keeps alpha in 0..255; a signed shift would give a negative value for
        // alpha >= 128. Example: alpha 0xCC (204) at 0.5 becomes 102 (0x66).
        int newAlpha = (int) ((color >>> opaqueOffset) * intensity);

        return (newAlpha << opaqueOffset) | (color & 0xffffff);
    }
}
