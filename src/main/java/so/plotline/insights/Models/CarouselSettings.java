/*
 * Holds display settings for a carousel and its page indicators, filled either from field defaults
 * or from a JSON settings object.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

// Carousel
public class CarouselSettings {
    public int activeSize = 10;
    public int inactiveSize = 8;
    public String activeColor = "#000000";
    public String inactiveColor = "#E2E2E2";
    public int indicatorSpacing = 12;
    public int selectedIndex = 0;
    public int indicatorTopMargin = 8;
    public int indicatorBottomMargin = 8;
    public Boolean autoScroll = false;
    public int autoScrollDelay = 2000;
    public Boolean showIndicators = true;
    public Boolean interceptTouch = true;
    public Boolean overlayIndicators = false;
    public Boolean circularScroll = true;
    public Boolean showAdjacentCards = false;
    public Double cardWidth = 0.8;
    public int cardPadding = 8;
    public Boolean wrapCarouselHeight = true;
    /**
     * Leaves every field at its declared initial value.
     */
    public CarouselSettings () {}

    /**
     * Each key is read with an opt* call whose fallback equals the field's initial value, so a
     * missing or non-convertible key gives the same result as the no-arg constructor and bad
     * values never throw; settings itself must not be null. optInt truncates numbers, so an
     * activeSize of 10.7 becomes 10, and selectedIndex is taken as given with no range check.
     */
    public CarouselSettings (JSONObject settings) {
        this.activeSize = settings.optInt("activeSize", 10);
        this.inactiveSize = settings.optInt("inactiveSize", 8);
        this.indicatorSpacing = settings.optInt("indicatorSpacing", 12);
        this.activeColor = settings.optString("activeColor", "#000000");
        this.inactiveColor = settings.optString("inactiveColor", "#E2E2E2");
        this.selectedIndex = settings.optInt("selectedIndex", 0);
        this.indicatorTopMargin = settings.optInt("indicatorTopMargin", 8);
        this.indicatorBottomMargin = settings.optInt("indicatorBottomMargin", 8);
        this.autoScroll = settings.optBoolean("autoScroll", false);
        this.autoScrollDelay = settings.optInt("autoScrollDelay", 2000);
        this.showIndicators = settings.optBoolean("showIndicators", true);
        this.overlayIndicators = settings.optBoolean("overlayIndicators", false);
        this.circularScroll = settings.optBoolean("circularScroll", true);
        this.interceptTouch = settings.optBoolean("interceptTouch", true);
        this.showAdjacentCards = settings.optBoolean("showAdjacentCards", false);
        // optDouble also accepts a numeric string such as "0.9"; anything else falls back to 0.8.
        this.cardWidth = settings.optDouble("cardWidth", 0.8);
        this.cardPadding = settings.optInt("cardPadding", 8);
        this.wrapCarouselHeight = settings.optBoolean("wrapCarouselHeight", true);
    }

}
