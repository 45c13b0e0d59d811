/*
 * Wraps a single drawable resource id for the small icon, checked by the @DrawableRes annotation.
 */
package so.plotline.insights.Models;

import androidx.annotation.DrawableRes;

public class PlotlineNotificationConfig {
    @DrawableRes
    public int smallIcon;

    public PlotlineNotificationConfig(@DrawableRes int smallIcon) {
        this.smallIcon = smallIcon;
    }
}
