/*
 * Downloads an HLS master playlist with an HTTP GET and lists the variants it declares as width,
 * height and bandwidth. parseM3U8 reads the playlist line by line, keeping the latest value from
 * extractBandwidth. Each line that holds RESOLUTION= yields a VideoQuality paired with that
 * last-seen bandwidth. Lines whose resolution fails to parse are skipped, and a bad bandwidth
 * becomes 0. Network errors propagate as IOException after the reader and the connection are
 * closed.
 */
package so.plotline.insights.Helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class M3U8Parser {

    private static final String RESOLUTION_TAG = "RESOLUTION=";
    private static final String BANDWIDTH_TAG = "BANDWIDTH=";

    public static class VideoQuality {
        public final int width;
        public final int height;
        public final int bandwidth;

        public VideoQuality(int width, int height, int bandwidth) {
            this.width = width;
            this.height = height;
            this.bandwidth = bandwidth;
        }
    }

    public static List<VideoQuality> parseM3U8(String m3u8Url) throws IOException {
        List<VideoQuality> qualities = new ArrayList<>();
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        // A null URL returns the empty list without opening a connection.
        if (m3u8Url == null) {
            return qualities;
        }

        try {
            URL url = new URL(m3u8Url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Both timeouts are 5 seconds; when one expires, the resulting SocketTimeoutException
            // leaves this method as an IOException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            // The bandwidth is checked before the resolution on each line, so when both tags share
            // one line they pair up. A resolution line without BANDWIDTH= reuses the previous
            // value, or 0 before any has been seen.
            int currentBandwidth = 0;

            while ((line = reader.readLine()) != null) {
                if (line.contains(BANDWIDTH_TAG)) {
                    currentBandwidth = extractBandwidth(line);
                }
                if (line.contains(RESOLUTION_TAG)) {
                    int[] resolution = extractResolution(line);
                    if (resolution != null) {
                        qualities.add(new VideoQuality(
                                resolution[0],
                                resolution[1],
                                currentBandwidth
                        ));
                    }
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return qualities;
    }

    private static int[] extractResolution(String line) {
        try {
            // Find the resolution substring
            int resStart = line.indexOf(RESOLUTION_TAG) + RESOLUTION_TAG.length();
            // Example: "BANDWIDTH=1280000,RESOLUTION=1280x720,CODECS=..." gives the substring
            // "1280x720", which splits into 1280 and 720.
            int resEnd = line.indexOf(",", resStart);
            if (resEnd == -1) {
                resEnd = line.length();
            }

            String resolution = line.substring(resStart, resEnd);
            // When the split yields fewer than two parts, or a part is not a number, the exception
            // is caught and null is returned, so the caller skips the line.
            String[] dimensions = resolution.split("[:x]"); // Handle both : and x separators

            return new int[]{
                    Integer.parseInt(dimensions[0]),
                    Integer.parseInt(dimensions[1])
            };
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        return null;
    }

    private static int extractBandwidth(String line) {
        try {
            int bwStart = line.indexOf(BANDWIDTH_TAG);
            // AVERAGE-BANDWIDTH= may come first; it holds the average, not the declared peak.
            while (bwStart > 0 && line.charAt(bwStart - 1) == '-') {
                // Example: in "AVERAGE-BANDWIDTH=900000,BANDWIDTH=1280000" the first match at
                // index 8 follows '-', so the search resumes and finds the second tag at index 25,
                // giving 1280000.
                bwStart = line.indexOf(BANDWIDTH_TAG, bwStart + 1);
            }
            bwStart += BANDWIDTH_TAG.length();
            int bwEnd = line.indexOf(",", bwStart);
            if (bwEnd == -1) {
                bwEnd = line.length();
            }

            String bandwidth = line.substring(bwStart, bwEnd);
            // A value above 2147483647 overflows int and throws NumberFormatException, which ends
            // up as 0.
            return Integer.parseInt(bandwidth);
        } catch (Exception e) {
        }
        // Any parse failure gives 0, the same value as when no bandwidth has been seen.
        return 0;
    }
}
