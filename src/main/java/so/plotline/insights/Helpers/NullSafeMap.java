package so.plotline.insights.Helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Small maps for debug event metadata. Unlike Map.of, values may be null.
 */
public class NullSafeMap {
    public static Map<String, String> of(String k1, String v1) {
        Map<String, String> map = new HashMap<>();
        map.put(k1, v1);
        return map;
    }

    public static Map<String, String> of(String k1, String v1, String k2, String v2) {
        Map<String, String> map = of(k1, v1);
        map.put(k2, v2);
        return map;
    }
}
