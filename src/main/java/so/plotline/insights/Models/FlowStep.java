/*
 * Turns one flow step, given as a JSON object, into public fields that FlowStore and the display
 * code read, and defines the type, transition and element-type constants that steps are compared
 * with. Keys read with get methods are required: a missing or mistyped one throws, the
 * constructor's catch handles it, and isInitialized stays false. Keys read behind has checks or
 * through opt methods are optional and keep the field defaults when absent. FlowStore.addQueue
 * keeps only steps whose isInitialized is true, so that flag is the one signal that a step is
 * usable.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;

public class FlowStep {
    public final static String TRANSITION_FADE = "FADE";
    public final static String TRANSITION_SCALE = "SCALE";
    public final static String TRANSITION_NONE = "NONE";
    public final static String PLOTLINE_AUDIO_PREFIX = "FCD9AHG11";

    /**
     * False until the JSON constructor reaches its last statement; the no-argument constructor
     * never sets it, so a step built that way counts as unusable.
     */
    public Boolean isInitialized = false;

    public String stepId = "";
    public String stepType = "";
    public List<String> triggerEvents = new ArrayList<>();
    public String clientElementId = "";
    public ClientElementSelector clientElementSelector;
    public boolean enablePagePopScroll = true;
    public String clientFragmentId = "";
    public JSONArray marginFilter;
    public Integer delay = 0;
    public Integer dismissAfter = 0;
    public Boolean showBackdrop = false;
    public String backdropColor = "#000000";
    public Boolean shouldDisableHighlightedButton = false;

    public Boolean showCloseButton = false;
    public String closeButtonColor = "#000000";
    public Integer closeButtonSize = 0;
    public Integer closeButtonPadding = 8;


    public String position = "TOP";
    public String userRewardId = null;
    public String transitionIn = "";
    public String transitionOut = "";
    public Integer arrowWidth = 0;
    public Integer arrowHeight = 0;
    public StepLayout layout = new StepLayout();
    public Boolean showAnimation = false;

    // Type specific attributes
    public Boolean isSticky = false;
    public String rewardId = "";
    public Integer spotlightRadius = 3;
    public Integer spotlightPadding = 0;

    public String audioUrl = "";
    public Boolean audioRepeat = false;
    public HapticSettings hapticSettings = new HapticSettings();
    public Boolean isAudioCorrupted = true;
    /**
     * 86400000 is 24 × 60 × 60 × 1000, one day if read as milliseconds; it is replaced only when
     * the JSON has a ttl key.
     */
    public Long ttl = 86400000L;
    public List<String> liquidAttributes = new ArrayList<>();
    public Map<String, String> liquidTagReplacements = new HashMap<>();
    public Boolean isClaimsPageStep = false;
    public StepAction dismissAction = new StepAction();

    public final static String TYPE_TOOLTIP = "TOOLTIP";
    public final static String TYPE_MODAL = "MODAL";
    public final static String TYPE_BADGE = "BADGE";
    public final static String TYPE_BOTTOMSHEET = "BOTTOMSHEET";
    public final static String TYPE_COACHMARK = "COACHMARK";
    public static final String TYPE_SPOTLIGHT = "SPOTLIGHT";
    public static final String TYPE_BANNER = "BANNER";
    public static final String TYPE_FULLPAGEMODAL = "FULLPAGEMODAL";
    public static final String TYPE_FULLPAGECONTENT = "FULLPAGECONTENT";
    public static final String TYPE_PIP_VIDEO = "PIPVIDEO";
    public static final String TYPE_FLOATER = "FLOATER";
    public static final String TYPE_WIDGET = "WIDGET";
    public static final String TYPE_ACTIVITY = "ACTIVITY";

    public static final int DISMISS_DISABLED = -1;

    /**
     * Arrays.asList returns a fixed-size list, so add or remove on this shared constant throws
     * UnsupportedOperationException; it groups five of the type constants: tooltip, coachmark,
     * badge, spotlight and banner.
     */
    public final static List<String> TYPES_ELEMENT = Arrays.asList(TYPE_TOOLTIP, TYPE_COACHMARK, TYPE_BADGE, TYPE_SPOTLIGHT, TYPE_BANNER);

    public FlowStep() {
    }

    /**
     * Null-safe read of the id, used by FlowStore to build debug event maps when the active step
     * may be missing.
     */
    public static String getStepId(FlowStep flowStep) {
        if (flowStep == null) {
            return null;
        } else {
            return flowStep.stepId;
        }
    }

    public FlowStep(JSONObject stepData) {
        try {
            // Required keys start here: the first missing one throws, skips every later assignment
            // including the optional ones, and ends in the catch with isInitialized false.
            this.stepId = stepData.getString("stepId");
            this.stepType = stepData.getString("stepType");
            this.triggerEvents = Utils.getListFromJSONArray(stepData.getJSONArray("triggerEvents"));
            this.clientElementId = stepData.getString("clientElementId");
            // A JSON null can come back from getString as the text "null"; mapping it to empty
            // makes FlowStore's isEmpty checks treat the step as having no element id.
            if (clientElementId.equals("null")) clientElementId = "";
            if (stepData.has("clientFragmentId"))
                this.clientFragmentId = stepData.getString("clientFragmentId");
            // Unlike the empty-string defaults elsewhere, an absent userRewardId becomes null.
            this.userRewardId = stepData.optString("userRewardId", null);
            this.delay = stepData.getInt("delay");
            this.dismissAfter = stepData.getInt("dismissAfter");
            this.showBackdrop = stepData.getBoolean("showBackdrop");
            this.backdropColor = stepData.getString("backdropColor");
            this.showCloseButton = stepData.getBoolean("showCloseButton");
            this.closeButtonColor = stepData.getString("closeButtonColor");
            // optInt falls back to 0 when the key is absent or not numeric, so this key never
            // fails the step.
            this.closeButtonSize = stepData.optInt("closeButtonSize", 0);;
            // Without the key the padding keeps its default of 8.
            if (stepData.has("closeButtonPadding")) {
                this.closeButtonPadding = stepData.getInt("closeButtonPadding");
            }
            this.position = stepData.getString("position");
            this.transitionIn = stepData.getString("transitionIn");
            this.transitionOut = stepData.getString("transitionOut");
            this.arrowHeight = stepData.getInt("arrowHeight");
            this.arrowWidth = stepData.getInt("arrowWidth");
            this.showAnimation = stepData.getBoolean("showAnimation");
            if (stepData.has("shouldDisableHighlightedButton")) {
                this.shouldDisableHighlightedButton = stepData.getBoolean("shouldDisableHighlightedButton");
            }
            if (stepData.has("spotlightRadius")) {
                this.spotlightRadius = stepData.getInt("spotlightRadius");
            }
            if (stepData.has("spotlightPadding")) {
                this.spotlightPadding = stepData.getInt("spotlightPadding");
            }

            this.layout = new StepLayout(stepData.getJSONObject("layout"));
            // An uninitialised layout stops parsing early: marginFilter, audio, ttl, haptics,
            // selector, dismissAction and the other later fields keep their defaults, and the step
            // is rejected.
            if (!this.layout.isInitialized) {
                this.isInitialized = false;
                return;
            }

            if (stepData.has("marginFilter")) {
                this.marginFilter = stepData.getJSONArray("marginFilter");
            }

            // Optionals
            if (stepData.has("audioUrl")) {
                this.audioUrl = stepData.getString("audioUrl");
            }
            if (stepData.has("audioRepeat")) {
                this.audioRepeat = stepData.getBoolean("audioRepeat");
            }
            if (stepData.has("ttl")) {
                this.ttl = stepData.getLong("ttl");
            }
            this.isClaimsPageStep = stepData.optBoolean("isClaimsPageStep", false);

            // optJSONObject returns null for a JSON null or a non-object value, so only a real
            // object replaces the default, which has haptics disabled.
            if (stepData.has("hapticSettings") && stepData.optJSONObject("hapticSettings") != null) {
                this.hapticSettings = new HapticSettings(stepData.getJSONObject("hapticSettings"));
            }
            // Otherwise the selector stays null; FlowStore tests it with
            // ClientElementSelector.isValid rather than with a null check.
            if (stepData.has("clientElementSelector") && !stepData.isNull("clientElementSelector")) {
                this.clientElementSelector = new ClientElementSelector(stepData.getJSONObject("clientElementSelector"));
            }
            this.isSticky = stepData.optBoolean("isSticky", false);
            if (stepData.has("dismissAction")) {
                // A malformed dismissAction is caught here, so the step keeps the default
                // StepAction instead of failing as a whole.
                try {
                    this.dismissAction = new StepAction(stepData.getJSONObject("dismissAction"));
                } catch (JSONException e) {

                }
            }
            this.enablePagePopScroll = stepData.optBoolean("enablePagePopScroll", true);

            // Reached only after every required key has parsed and the layout has initialised.
            this.isInitialized = true;

        } catch (JSONException e) {
            // Fields assigned before the failing key keep their parsed values; only the flag marks
            // the step unusable.
            this.isInitialized = false;
            DebugHelper.printStackTrace(e);
        }
    }
}
