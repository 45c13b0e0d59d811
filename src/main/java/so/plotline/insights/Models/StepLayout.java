/*
 * Parses a recursive layout tree from JSON, where each node holds geometry, alignment, a value,
 * styles, an optional action and per-type settings objects. Each node's constructor builds its
 * children first by calling itself. isInitialized becomes true only when the node and every
 * descendant parse fully. A missing required key, a child that did not initialize, or styles that
 * report not initialized all leave isInitialized false and stop filling the remaining fields.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Helpers.DebugHelper;

public class StepLayout {
    public static String DISTRIBUTION_TYPE_EQUAL = "EQUAL";
    public static String DISTRIBUTION_TYPE_UNEQUAL = "UNEQUAL";

    /**
     * False for the no-argument constructor and for any parse that stopped early; true only once
     * the JSON constructor reaches its end.
     */
    public Boolean isInitialized = false;
    public Integer offsetX = 0;
    public Integer offsetY = 0;
    /**
     * Four slots each; a JSON array with fewer entries leaves the remaining slots at 0.
     */
    public float[] margin = new float[4];
    public float[] padding = new float[4];
    public Float width = 0.0f;
    public Float height = 0.0f;
    public Integer landscapeWidth = 400;
    public String alignX = "";
    public String alignY = "";
    public String layoutDirection = "";
    public String value = "";
    public String layoutType = "";
    public String distribution = DISTRIBUTION_TYPE_UNEQUAL;
    public StepStyles styles = new StepStyles();
    public Integer layoutWeight = 1;
    public List<StepLayout> layouts = new ArrayList<StepLayout>();
    public StepAction onAction = new StepAction();
    public VideoSettings videoSettings = new VideoSettings();
    public CarouselSettings carouselSettings = new CarouselSettings();
    public GridSettings gridSettings = new GridSettings();
    public FloaterSettings floaterSettings = new FloaterSettings();
    public LottieSettings lottieSettings = new LottieSettings();
    public RewardSettings rewardSettings = new RewardSettings();
    public WebViewSettings webViewSettings = new WebViewSettings();
    public boolean preloadWebview = false;
    /**
     * Neither constructor sets it, so it starts null.
     */
    public PlotlineWebView webView;

    public StepLayout(){

    }

    public StepLayout(JSONObject layoutObject){
        try {
            // offsetX through layoutWeight and the layouts array are required; a missing one
            // throws into the outer catch before any child is parsed.
            this.offsetX = layoutObject.getInt("offsetX");
            this.offsetY = layoutObject.getInt("offsetY");
            JSONArray marginData = layoutObject.getJSONArray("margin");
            this.margin = new float[4];
            for(int i=0; i<marginData.length(); i++){
                this.margin[i] = (float) marginData.getDouble(i);
            }
            JSONArray paddingData = layoutObject.getJSONArray("padding");
            this.padding = new float[4];
            for(int i=0; i<paddingData.length(); i++){
                this.padding[i] = (float) paddingData.getDouble(i);
            }
            this.width = (float) layoutObject.getDouble("width");
            this.height = (float) layoutObject.getDouble("height");
            if (layoutObject.has("landscapeWidth")) {
                this.landscapeWidth = layoutObject.getInt("landscapeWidth");
            }
            this.alignX = layoutObject.getString("alignX");
            this.alignY = layoutObject.getString("alignY");
            this.layoutDirection = layoutObject.getString("layoutDirection");
            this.value = layoutObject.getString("value");
            this.layoutType = layoutObject.getString("layoutType");
            this.layoutWeight = layoutObject.getInt("layoutWeight");
            JSONArray layoutsArray = layoutObject.getJSONArray("layouts");
            
            // onAction has its own catch, so a value that is not an object is ignored and the
            // default empty StepAction stays.
            if(layoutObject.has("onAction")){
                try
                {
                    this.onAction = new StepAction(layoutObject.getJSONObject("onAction"));
                } catch (JSONException e) {}
            }

            // Children are kept in JSON order; the first child that fails to initialize marks this
            // node uninitialized and returns, so the settings and styles below are never read for
            // it.
            this.layouts.clear();
            for(int i=0; i<layoutsArray.length(); i++){
                StepLayout stepLayout = new StepLayout(layoutsArray.getJSONObject(i));
                if(!stepLayout.isInitialized){
                    this.isInitialized = false;
                    return;
                }else{
                    this.layouts.add(stepLayout);
                }
            }

            if (layoutObject.has("videoSettings")) {
                this.videoSettings = new VideoSettings(layoutObject.getJSONObject("videoSettings"));
            }

            // Styles are parsed only when present, but the check below runs either way, so a node
            // whose styles object reports not initialized fails as a whole.
            if (layoutObject.has("styles")) {
                this.styles = new StepStyles(layoutObject.getJSONObject("styles"));
            }

            if (!this.styles.isInitialized) {
                this.isInitialized = false;
                return;
            }


            // Each settings object is replaced only when its key exists; otherwise the instance
            // created at the field declaration stays.
            if (layoutObject.has("carouselSettings")) {
                this.carouselSettings = new CarouselSettings(layoutObject.getJSONObject("carouselSettings"));
            }

            if (layoutObject.has("gridSettings")) {
                this.gridSettings = new GridSettings(layoutObject.getJSONObject("gridSettings"));
            }

            if (layoutObject.has("floaterSettings")) {
                this.floaterSettings = new FloaterSettings(layoutObject.getJSONObject("floaterSettings"));
            }

            if (layoutObject.has("rewardSettings")) {
                this.rewardSettings = new RewardSettings(layoutObject.getJSONObject("rewardSettings"));
            }

            if (layoutObject.has("webViewSettings")) {
                this.webViewSettings = new WebViewSettings(layoutObject.getJSONObject("webViewSettings"));
            }

            if (layoutObject.has("distribution")) {
                this.distribution = layoutObject.getString("distribution");
            }

            // Unlike the other settings, lottieSettings is also skipped when its key holds JSON
            // null.
            if(layoutObject.has("lottieSettings") && !layoutObject.isNull("lottieSettings")) {
                this.lottieSettings = new LottieSettings(layoutObject.getJSONObject("lottieSettings"));
            }

            this.preloadWebview = layoutObject.optBoolean("preloadWebview", false);
            this.isInitialized = true;
        } catch (JSONException e) {
            this.isInitialized = false;
            DebugHelper.printStackTrace(e);
        }
    }
}
