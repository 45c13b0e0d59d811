/*
 * Bundles a fragment id, a rectangle and a timestamp, all assigned once from the constructor
 * arguments as given.
 */
package so.plotline.insights.Models;

import android.graphics.RectF;

public class ComposeCoordinates {
    public Long timestamp;
    public String fragmentId;
    public RectF coordinates;

    public ComposeCoordinates(String fragmentIdIn, RectF coordinatesIn, Long timestampIn) {
        fragmentId = fragmentIdIn;
        coordinates = coordinatesIn;
        timestamp = timestampIn;
    }
}
