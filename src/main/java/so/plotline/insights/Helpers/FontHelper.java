/*
 * Turns a PLFont into a Typeface and reports it through FontListener, trying sources in order: an
 * in-memory map, the app's assets and font resources, a download from the font's URL, or a
 * downloadable-fonts request to the Google Play services provider when no URL is given. The map
 * lives in a lazily created singleton and is keyed by family name for local fonts and by URL for
 * downloaded ones; provider results are not stored. Downloads run in DownloadFontTask off the main
 * thread, reuse files already cached in the app cache's fonts directory, keep that directory near
 * 15 files and record the result once back on the main thread.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Models.PLFont;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.AsyncTaskHelper;

public class FontHelper {
    private static FontHelper fontHelper;

    private static class DownloadFontTask extends AsyncTask<Void, Void, Typeface>  {
        Context context = null;
        String fontUrl = "";
        FontListener fontListener = null;
        /**
         * Eviction threshold; trimming runs before the new file is written, so up to 16 files can
         * remain after a download.
         */
        int maxNumberOfFilesToBeCached = 15;

        public DownloadFontTask(Context context, String fontUrl, FontListener fontListener) {
            this.context = context;
            this.fontUrl = fontUrl;
            this.fontListener = fontListener;
        }

        /**
         * Returns null when the URL cannot be split into a file name and extension, when the name
         * is empty, or when any step throws; a cached file whose name matches is returned without
         * any network access.
         */
        @Override
        protected Typeface doInBackground(Void... params) {
            try {
                URL urlObj = new URL(fontUrl);
                String fileName = "";
                String extension = "";
                Pair<String, String> filePathAndExt = PlotlineFlowUtils.getPlotlineFontFileNameAndExtension(fontUrl);
                if (filePathAndExt != null) {
                    fileName = filePathAndExt.first;
                    extension = filePathAndExt.second;
                } else {
                    return null;
                }
                File fileSystemCacheDir = context.getCacheDir();
                File fontDirectory = new File(fileSystemCacheDir,"fonts");
                if (!fontDirectory.exists()) {
                    if(!fontDirectory.mkdirs()) {
                        DebugHelper.log("Failed to create font directory");
                    }
                }
                // listFiles returns null if the directory could not be created or read; both the
                // cache lookup and the trimming are then skipped.
                File[] listOfFiles = fontDirectory.listFiles();
                if (listOfFiles != null) {
                    DebugHelper.log("Number of fonts in cache " + String.valueOf(listOfFiles.length));
                    for (File file: listOfFiles) {
                        DebugHelper.log("Font Name " + file.getName());
                        // createTempFile below puts a random number between the file name and the
                        // extension, so only that form matches, not another font whose name
                        // starts with this one.
                        if (file.isFile() && file.getName().matches(Pattern.quote(fileName) + "-?\\d+" + Pattern.quote(extension))) {
                            DebugHelper.log("Font File Exists in Cache");
                            try {
                                return Typeface.createFromFile(file);
                            } catch (Exception ex) {
                                DebugHelper.printStackTrace(ex);
                            }
                        }
                    }
                }
                DebugHelper.log("Font Downloading");
                try {
                    // Files are sorted newest first by modification time and those from index 15
                    // on, the oldest, are deleted.
                    if (listOfFiles != null && listOfFiles.length > maxNumberOfFilesToBeCached) {
                        Arrays.sort(listOfFiles, new Comparator<File>() {
                            public int compare(File f1, File f2) {
                                long l1 = f1.lastModified();
                                long l2 = f2.lastModified();
                                return Long.compare(l2, l1);
                            }
                        });
                        // Example: with 18 cached files the range is indices 15 to 17, so the
                        // three oldest are deleted and the 15 newest stay.
                        listOfFiles = Arrays.copyOfRange(listOfFiles, maxNumberOfFilesToBeCached, listOfFiles.length);
                        for (File file: listOfFiles) {
                            DebugHelper.log("Deleting File");
                            if (!file.delete()) {
                                DebugHelper.log("Error Removing File:" + file.getPath());
                            }
                        }
                    }
                } catch (Exception ex) {
                    DebugHelper.printStackTrace(ex);
                }

                // File.createTempFile needs a prefix of at least three characters and throws
                // otherwise; that exception is caught below and yields null.
                if (extension == null || fileName == null || fileName.isEmpty()) {
                    return null;
                }
                // The created name is fileName, a random number, then extension, which is the form
                // the cache lookup above matches on later calls.
                File fontFile = File.createTempFile(fileName, extension, fontDirectory);
                OutputStream output = new FileOutputStream(fontFile);
                byte data[] = new byte[1024];
                InputStream input = new BufferedInputStream(urlObj.openStream());
                int count;
                // Copies in 1 KB chunks until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                return Typeface.createFromFile(fontFile);
            } catch (Exception ex) {
                DebugHelper.printStackTrace(ex);
            }
            return null;
        }

        /**
         * Runs on the main thread. The result is stored under the URL even when it is null; a
         * stored null reads the same as no entry in getLoadedTypeface, so a later call tries
         * again.
         */
        @Override
        protected void onPostExecute(Typeface typeface) {
            super.onPostExecute(typeface);
            FontHelper.getInstance().loadedTypefaces.put(fontUrl, typeface);
            if (this.fontListener != null) {
                this.fontListener.onFontLoaded(typeface);
            }
        }
    }

    public interface FontListener {
        void onFontLoaded(Typeface typeface);
    }

    public static FontHelper getInstance() {
        if (fontHelper == null) {
            fontHelper = new FontHelper();
        }
        return fontHelper;
    }

    /**
     * Keys are font family names or font URLs; values may be null after a failed download.
     */
    private Map<String, Typeface> loadedTypefaces = new HashMap<>();

    /**
     * Looks up the family name before the URL, so a font first found locally wins over a download
     * of the same family.
     */
    public static Typeface getLoadedTypeface(PLFont plFont) {
        if (plFont == null) {
            return null;
        }
        if (getInstance().loadedTypefaces.containsKey(plFont.fontFamily)) {
            return getInstance().loadedTypefaces.get(plFont.fontFamily);
        } else if (getInstance().loadedTypefaces.containsKey(plFont.fontUrl)) {
            return getInstance().loadedTypefaces.get(plFont.fontUrl);
        }
        return null;
    }

    /**
     * Tries assets/fonts/<family>.ttf, then .otf, then a res/font resource of that name. A missing
     * asset makes createFromAsset throw, which is caught so the next source is tried; a missing
     * resource gives id 0, for which getFont throws, and the method returns null.
     */
    public static Typeface getTypefaceFromLocalFiles(Context context, PLFont plFont) {
        if (plFont == null || context == null) {
            return null;
        }
        String plwebFont = plFont.fontFamily;
        if (plwebFont.equals("")) {
            return null;
        }
        Typeface newTf;
        try {
            newTf = Typeface.createFromAsset(context.getAssets(), "fonts/" + plwebFont + ".ttf");
            if (newTf != null) {
                return newTf;
            }
        } catch (Exception ex) {
            DebugHelper.printStackTrace(ex);
        }
        try {
            newTf = Typeface.createFromAsset(context.getAssets(), "fonts/" + plwebFont + ".otf");
            if (newTf != null) {
                return newTf;
            }
        } catch (Exception ex) {
            DebugHelper.printStackTrace(ex);
        }
        try {
            int resourceId = context.getResources().getIdentifier(plwebFont, "font", context.getPackageName());
            newTf = ResourcesCompat.getFont(context, resourceId);
            if (newTf != null) {
                return newTf;
            }
        } catch (Exception ex) {
            DebugHelper.printStackTrace(ex);
        }
        return null;
    }

    /**
     * Any exception before the task is queued, such as from a null font, reports null to the
     * listener at once; otherwise the task reports from onPostExecute.
     */
    public static void loadTypefaceFromUrl(Context context, PLFont plFont, FontListener fontListener) {
        try {
            String fontUrl = plFont.fontUrl;
            AsyncTaskHelper.executeAsyncTask(new DownloadFontTask(context, fontUrl, fontListener));
        } catch (Exception ex) {
            DebugHelper.printStackTrace(ex);
            fontListener.onFontLoaded(null);
        }
    }

    public static void loadTypefaceFromGoogleFonts(Context context, PLFont plFont, FontListener fontListener) {
        try {
            String familyName = plFont.fontFamily;
            Float width = null;
            Integer weight = null;
            Float italic = null;
            Boolean bestEffort = true;
            // Example: textDecoration containing both BOLD and ITALIC gives weight 700 and italic
            // 1.0; a positive fontWeight such as 500 then overrides the weight.
            if (plFont.textDecoration.contains("BOLD")) {
                weight = 700;
            }
            if (plFont.textDecoration.contains("ITALIC")) {
                italic = 1.0f;
            }
            if (plFont.fontWeight != null && plFont.fontWeight > 0) {
                weight = plFont.fontWeight;
            }
            String query = FontHelper.buildFontQuery(familyName, width, weight, italic, bestEffort);
            // new Handler() binds to the calling thread's Looper and throws on a thread without
            // one; that is caught below and reported as null.
            Handler handler = new Handler();
            // Request to the Google Play services font provider, naming its package and the
            // certificate array resource the provider must match.
            FontRequest request =
                    new FontRequest(
                            "com.google.android.gms.fonts",
                            "com.google.android.gms",
                            query,
                            R.array.com_google_android_gms_fonts_certs_plotline);
            FontsContractCompat.FontRequestCallback callback = new FontsContractCompat.FontRequestCallback() {
                @Override
                public void onTypefaceRetrieved(Typeface typeface) {
                    // A retrieved typeface is handed on through the handler, while a failure is
                    // reported directly from the callback.
                    handler.post(new Runnable(){
                        @Override public void run() {
                            try {
                                fontListener.onFontLoaded(typeface);
                            } catch (Exception ex) {
                                DebugHelper.printStackTrace(ex);
                                fontListener.onFontLoaded(null);
                            }
                        }
                    });
                }
                @Override public void onTypefaceRequestFailed(int reason) {
                    fontListener.onFontLoaded(null);
                }
            };
            FontsContractCompat.requestFont(context, request, callback, handler);
        } catch (Exception ex) {
            DebugHelper.printStackTrace(ex);
            fontListener.onFontLoaded(null);
        }
    }

    /**
     * Entry point. Nothing happens without a listener; a missing context or font, or one failing
     * isValid, reports null at once. Fonts found in memory or locally are reported synchronously,
     * downloads and provider requests later.
     */
    public static void loadTypeface(Context context, PLFont plFont, FontListener fontListener) {
        if (fontListener == null) {
            return;
        }
        if (context == null || plFont == null || !plFont.isValid()) {
            fontListener.onFontLoaded(null);
            return;
        }
        Typeface tf;
        tf = getLoadedTypeface(plFont);
        if (tf != null) {
            fontListener.onFontLoaded(tf);
            return;
        }
        tf = getTypefaceFromLocalFiles(context, plFont);
        if (tf != null) {
            getInstance().loadedTypefaces.put(plFont.fontFamily, tf);
            fontListener.onFontLoaded(tf);
            return;
        }
        // A non-empty URL always takes the download path, even if the provider could also serve
        // the family.
        if (!plFont.fontUrl.equals("")) {
            loadTypefaceFromUrl(context, plFont, fontListener);
        } else {
            loadTypefaceFromGoogleFonts(context, plFont, fontListener);
        }
        return;
    }

    /**
     * With all options null the bare family name is the query; otherwise it is name=value pairs
     * joined by &. Example: Roboto, weight 700, italic 1.0 and bestEffort true give
     * name=Roboto&weight=700&italic=1.0&besteffort=true. loadTypefaceFromGoogleFonts always passes
     * bestEffort true, so it always gets the pair form.
     */
    public static String buildFontQuery(String familyName, @Nullable Float width, @Nullable Integer weight,
                                         @Nullable Float italic, @Nullable Boolean bestEffort) {
        if (weight == null && width == null && italic == null && bestEffort == null) {
            return familyName;
        }
        StringBuilder query = new StringBuilder();
        query.append("name").append("=").append(familyName);
        if (weight != null) {
            query.append("&").append("weight").append("=").append(weight);
        }
        if (width != null) {
            query.append("&").append("width").append("=").append(width);
        }
        if (italic != null) {
            query.append("&").append("italic").append("=").append(italic);
        }
        if (bestEffort != null) {
            query.append("&").append("besteffort").append("=").append(bestEffort);
        }
        return query.toString();
    }
}
