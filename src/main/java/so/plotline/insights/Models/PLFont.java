/*
 * Copies four font fields from a StepStyles and checks whether they describe a usable font; a null
 * styles leaves every field null.
 */
package so.plotline.insights.Models;

import java.util.List;

public class PLFont {
    public String fontFamily;
    public List<String> textDecoration;
    public Integer fontWeight;
    public String fontUrl;

    public PLFont(StepStyles styles) {
        if (styles != null) {
            fontFamily = styles.fontFamily;
            textDecoration = styles.textDecoration;
            fontWeight = styles.fontWeight;
            fontUrl = styles.fontURL;
        }
    }

    /**
     * Needs all four fields non-null plus a non-empty family or URL: empty family with empty URL
     * fails, empty family with a URL passes.
     */
    public boolean isValid() {
        if (fontFamily == null || textDecoration == null || fontWeight == null || fontUrl == null) {
            return false;
        }
        if (fontFamily.equals("") && fontUrl.equals("")) {
            return false;
        }
        return true;
    }
}
