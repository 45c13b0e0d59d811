/*
 * Sends the SDK's HTTP requests through Retrofit. Each public method creates an APIInterface
 * service from APIClient (the normal client or the high-timeout one), builds a JSON body that is
 * sent as a string, attaches the headers from getHeaders, and enqueues the call so it runs
 * asynchronously. Most calls ignore the reply. init, triggerCampaign, uploadScreenshotImage and
 * trackEvent hand results to callbacks or background tasks, and several action savers push a
 * returned "nextFlow" into the flow store. Several methods also emit an internal Plotline event
 * right after enqueueing, whether or not the request succeeds. Shared state lives in the Plotline
 * singleton (study-shown flag, endpoint, flow store) and in PlotlineSharedPrefs.
 */
package so.plotline.insights.Network;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Database.Attribute;
import so.plotline.insights.Database.InitData;
import so.plotline.insights.Database.PatchJSONAndUpdateDBTask;
import so.plotline.insights.Database.PlotlineSharedPrefs;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AsyncTaskHelper;
import so.plotline.insights.Tasks.AttributeFetchTask;
import so.plotline.insights.Tasks.DeleteFileTask;

public class APIHelper {

    /**
     * Logs to Logcat under the "Plotline" tag as "Error in <api>: <error>". The init, screenshot
     * upload and remove-page-capture callbacks use it for error bodies, read failures and network
     * failures.
     */
    public static void printAPIRequestError(String api, String errorString) {
        /*
            This function is to be called when the API calls fails for any valid call.
         */
        Log.e("Plotline", "Error in " + api + ": " + errorString);
    }


    /**
     * Builds a new header map on every call from the Plotline singleton's current state. The
     * context is used only to fall back to shared prefs for an empty api key or app version. Most
     * callers pass null, so only registerToken and savePushNotificationAction get that fallback.
     * Header values are strings, so numbers and booleans are converted with String.valueOf.
     */
    public static Map<String, String> getHeaders(Context context) {
        Map<String, String> headerMap = new HashMap<>();
        Plotline p = Plotline.getInstance();
        String apiKey = p.getApiKey();
        // With a null context the empty key is sent as is, because the prefs lookup needs a
        // context.
        if(apiKey.isEmpty() && context != null) {
            // Fall back to the value stored in shared prefs
            apiKey = PlotlineSharedPrefs.getValue(context, "apiKey", "");
        }
        headerMap.put("api-key", apiKey);
        String userId = p.getIdentityManager().getUserId();
        // An empty user id leaves the "ref-id" header out entirely rather than sending an empty
        // value.
        if(!userId.isEmpty())
            headerMap.put("ref-id", userId);
        String deviceId = p.getIdentityManager().getDeviceId();
        headerMap.put("device-id", deviceId);
        try {
            // The zone ID comes from the JVM default, e.g. "Europe/London". If reading it throws,
            // the header is simply left out and the other headers are still built.
            headerMap.put("timezone", TimeZone.getDefault().getID());
        } catch (Exception e) {} // Catch for safety
        String locale = Plotline.getInstance().getsLocale();
        headerMap.put("locale", locale);
        // Also adding a few more properties
        String sdkVersion = p.getDefaultAttributes().getSdkVersion();
        headerMap.put("sdk", sdkVersion);
        headerMap.put("platform", p.getDefaultAttributes().getOs());
        String appVersion = p.getDefaultAttributes().getAppVersion();
        // Same fallback rule as the api key: it applies only when a context was passed in.
        if(appVersion.isEmpty() && context != null) {
            // Fall back to the value stored in shared prefs
            appVersion = PlotlineSharedPrefs.getValue(context, "appVersion", "");
        }
        headerMap.put("app-version", appVersion);
        // Add the test user flag for the header
        headerMap.put("test-user", p.getIsTestUserHeader());
        // Adding display metrics data as well
        headerMap.put("screen-height-dp", String.valueOf(PlotlineFlowUtils.getScreenHeightDisplayMetricsInDp()));
        headerMap.put("screen-width-dp", String.valueOf(PlotlineFlowUtils.getScreenWidthDisplayMetricsInDp()));
        headerMap.put("screen-orientation", Utils.getScreenOrientation());
        headerMap.put("is-tablet", String.valueOf(Utils.isTablet()));
        headerMap.put("screen-density", String.valueOf(Utils.getScreenDensity()));
        // Android version
        headerMap.put("androidVersion", Plotline.getInstance().getDefaultAttributes().getAndroidVersion());
        // Getting the activity and finding the ram details
        Activity activity = Plotline.getInstance().getResumedActivity();
        // The resumed activity is passed on unchecked. When getDeviceRam returns null, both RAM
        // headers are left out together rather than sent half-filled.
        Utils.DeviceRam deviceRam = Utils.getDeviceRam(activity);
        if(deviceRam != null) {
            headerMap.put("availableRam", String.valueOf(deviceRam.availMB));
            headerMap.put("totalRam", String.valueOf(deviceRam.totalMB));
        }
        return headerMap;
    }

    // API Functions
    public static void init(final APICompletionCallback callback) {
        // Each call creates a fresh service from the standard client; nothing is cached in this
        // class.
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        JSONObject params = new JSONObject();

        String cachedInitData = null;
        // The last stored init response, if any, is sent to the server as "oldResponseBody". The
        // same string is also passed to the database task so that it works from the same base the
        // request described.
        InitData initdata = PatchJSONAndUpdateDBTask.getInitData();
        if(initdata != null) {
            cachedInitData = initdata.initData;
        }
        try {
            if(cachedInitData != null) {
                params.put("oldResponseBody", cachedInitData);
            }
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
        // A final copy is needed because cachedInitData is reassigned above, so it is not
        // effectively final and cannot be captured by the anonymous callback.
        final String finalCachedInitData = cachedInitData;
        // Uses a null context, so no shared-prefs fallback is applied to the init headers.
        final Call<ResponseBody> call = apiService.init(APIHelper.getHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A response with no body is not passed on to the database task. Init failure
                    // callbacks fire when an error body is present, or below when the body can't
                    // be read as JSON.
                    if(response.body() == null) {
                        if(response.errorBody()!= null) {
                            String responseErrorString = response.errorBody().string();
                            printAPIRequestError("Init API", responseErrorString);
                            Utils.callInitFailureCallbacks(responseErrorString);
                        }
                        return;
                    }
                    // OkHttp response bodies can be read only once, so the string is read a single
                    // time and then parsed.
                    String responseString = response.body().string();
                    JSONObject responseJSON = new JSONObject(responseString);
                    // The caller's callback is not invoked here. It is handed to
                    // PatchJSONAndUpdateDBTask, which runs on the async helper together with the
                    // cached base and the new JSON.
                    AsyncTaskHelper.executeAsyncTask(new PatchJSONAndUpdateDBTask(finalCachedInitData, responseJSON, callback));
                } catch (IOException | JSONException e) {
                    printAPIRequestError("Init API", e.toString());
                    DebugHelper.printStackTrace(e);
                    Utils.callInitFailureCallbacks(e.toString());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody>call, Throwable t) {
                // A null throwable triggers neither the log line nor the init failure callbacks.
                if(t != null) {
                    printAPIRequestError("Init API", t.toString());
                    Utils.callInitFailureCallbacks(t.toString());
                }
            }
        });
    }

    /**
     * Reports an event's schema, not an occurrence. A null list or activity name leaves that key
     * out of the body, while an empty list sends an empty array. A JSONException still sends
     * whatever was added before it. The reply and any failure are ignored.
     */
    public static void registerEvent(String eventName, List<String> propertyKeys, String actvityClassName, List<String> androidIds) {
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        JSONObject params = new JSONObject();
        try {
            params.put("eventName", eventName);
            if(propertyKeys != null) {
                JSONArray jsonPropertyKeys = new JSONArray();
                for(String propertyKey: propertyKeys) {
                    jsonPropertyKeys.put(propertyKey);
                }
                params.put("propertyKeys", jsonPropertyKeys);
            }
            if(actvityClassName != null) {
                params.put("activityName", actvityClassName);
            }
            if(androidIds != null) {
                JSONArray jsonAndroidIds = new JSONArray();
                for(String androidId: androidIds) {
                    jsonAndroidIds.put(androidId);
                }
                params.put("androidIds", jsonAndroidIds);
            }
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }

        final Call<ResponseBody> call = apiService.registerEvent(APIHelper.getHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody>call, Throwable t) {
            }
        });
    }

    /**
     * The caller's array is nested under "attributes". If the put fails, an empty object is still
     * sent, and the outcome is never reported.
     */
    public static void registerAttributes(JSONArray attributes) {
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        JSONObject params = new JSONObject();
        try {
            params.put("attributes", attributes);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }

        final Call<ResponseBody> call = apiService.registerAttribute(APIHelper.getHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody>call, Throwable t) {
            }
        });
    }

    /**
     * Posts one answer for a study question. Android's JSONObject.put removes the key when the
     * value is null, so a null isCompleted or answer is simply absent from the body.
     */
    public static void sendResponse(String studyID, String questionID, JSONArray response, Boolean isCompleted) {
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        JSONObject params = new JSONObject();
        try {
            params.put("studyId", studyID);
            params.put("questionId", questionID);
            params.put("answer", response);
            params.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }

        final Call<ResponseBody> call = apiService.sendResponse(APIHelper.getHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody>call, Throwable t) {
            }
        });
    }

    /**
     * Uploads in two requests: first it asks the server for an upload URL using the test-user
     * token, then it sends the file at imgPath to that URL. Both use the high-timeout client. The
     * callback receives the "data" object from the first reply, not anything from the upload
     * itself.
     */
    public static void uploadScreenshotImage(String clientPageId, String imgPath, final APICompletionCallback callback) {
        APIInterface apiService = APIClient.getClientHighTimeout().create(APIInterface.class);
        Plotline p = Plotline.getInstance();
        JSONObject params = new JSONObject();

        try {
            params.put("clientPageId", clientPageId);
            params.put("operation", "putObject");
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
        // The operation is fixed to "putObject" and keyed by clientPageId. The token is passed as
        // its own argument alongside the headers.
        final Call<ResponseBody> urlCall = apiService.getImageUploadUrl(APIHelper.getHeaders(null), p.getTestUserToken(), params.toString());
        urlCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.body() == null) {
                    return;
                }
                try {
                    // Parsing needs a top-level "data" object with a "url" string. If either is
                    // missing, a JSONException goes to the catch below, which deletes the file and
                    // sends nothing.
                    JSONObject json = new JSONObject(response.body().string());
                    final JSONObject data = json.getJSONObject("data");
                    APIInterface apiService = APIClient.getClientHighTimeout().create(APIInterface.class);
                    RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), new File(imgPath));
                    final Call<ResponseBody> call2 = apiService.uploadFileToS3(data.getString("url"), requestFile);
                    call2.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call2, Response<ResponseBody> response) {
                            // Delete the file here
                            new DeleteFileTask(imgPath).execute();

                            callback.onCompletion(data);
                        }

                        @Override
                        public void onFailure(Call<ResponseBody>call, Throwable t) {
                            // On a network failure the local file is still deleted and only a log
                            // line is written; the callback is not invoked.
                            new DeleteFileTask(imgPath).execute();
                            printAPIRequestError("Screenshot Image Upload", t.toString());
                        }
                    });
                } catch (JSONException e) {
                    DebugHelper.printStackTrace(e);
                    new DeleteFileTask(imgPath).execute();
                } catch (IOException e) {
                    DebugHelper.printStackTrace(e);
                    new DeleteFileTask(imgPath).execute();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody>call, Throwable t) {
                // Delete the file here
                new DeleteFileTask(imgPath).execute();
            }
        });
    }

    /**
     * Registers a captured page layout. The value passed as imgPath is sent under "pageImage"
     * exactly as given. Failures are written only at debug log level, and success is ignored.
     */
    public static void registerPage(String imgPath, String clientPageId, int pageHeight, int pageWidth, JSONArray pageElements, String pageOrientation) {
        APIInterface apiService = APIClient.getClientHighTimeout().create(APIInterface.class);
        JSONObject params = new JSONObject();

        try {
            params.put("clientPageId", clientPageId);
            params.put("pageImage", imgPath);
            params.put("pageHeight", pageHeight);
            params.put("pageWidth", pageWidth);
            params.put("pageElements", pageElements);
            params.put("pageOrientation", pageOrientation);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }

        final Call<ResponseBody> registerPageCall = apiService.registerPage(APIHelper.getHeaders(null), params.toString());
        registerPageCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody>call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody>call, Throwable t) {
                Log.d("Plotline", "Error in Page Register" + t.toString());
            }
        });
    }

    /**
     * Asks the server which of the candidate campaigns to show for an event. First it gathers the
     * union of user-attribute names and merges the event-attribute name maps across all campaigns,
     * so each name is fetched once. The values are then fetched on a background task, and the
     * request is built and sent from that task's callback.
     */
    public static void triggerCampaign(List<Campaign> campaigns, String event, JSONObject eventProperties, final APICompletionCallback callback) {
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);

        // A Set removes duplicate attribute names shared by several campaigns before they are
        // turned into the list given to AttributeFetchTask.
        Set<String> userAttributeNames = new HashSet<>();
        HashMap<String, Set<String>> eventAttributeNames = new HashMap<>();
        for(Campaign campaign: campaigns) {
            userAttributeNames.addAll(campaign.userAttributes);
            HashMap<String, Set<String>> campaignEventAttributeNames = Utils.getHashMapFromJSONObject(campaign.eventAttributes);
            Utils.mergeMaps(eventAttributeNames, campaignEventAttributeNames);
        }
        // When concurrent triggers are not allowed, the study-shown flag is set before any
        // fetching. It acts as a busy marker until the reply or the failure below clears it.
        if(!Plotline.getInstance().getShouldAllowConcurrentTriggers()) {
            Plotline.getInstance().setStudyShown(true);
        }

        AsyncTaskHelper.executeAsyncTask(new AttributeFetchTask(new ArrayList<>(userAttributeNames), eventAttributeNames, (attributesData, eventAttributesData) -> {
            JSONObject params = new JSONObject();
            JSONArray jsonFlowIds = new JSONArray();
            JSONArray jsonJourneyFlows = new JSONArray();
            JSONArray jsonStudyIds = new JSONArray();
            JSONArray jsonJourneyIds = new JSONArray();
            JSONObject attributesDataJSON = new JSONObject();

            try {
                for (Campaign campaign : campaigns) {
                    // Sorts campaign ids by type. For example, flows f1 (journey j1) and f2 plus
                    // study s1 produce journeyFlowIds [{journeyId:j1, flowId:f1}], flowIds [f2],
                    // studyIds [s1] and journeyIds []. A type outside these three cases is not
                    // sent.
                    switch (campaign.campaignType) {
                        case "FLOW":
                            // The cast assumes every "FLOW" campaign object is a Flow instance.
                            Flow flow = (Flow) campaign;
                            if(flow.journeyId != null) {
                                JSONObject journeyFlow = new JSONObject();
                                journeyFlow.put("journeyId", flow.journeyId);
                                journeyFlow.put("flowId", flow.id);
                                jsonJourneyFlows.put(journeyFlow);
                            } else {
                                jsonFlowIds.put(flow.id);
                            }
                            break;
                        case "STUDY":
                            jsonStudyIds.put(campaign.id);
                            break;
                        case "JOURNEY":
                            jsonJourneyIds.put(campaign.id);
                            break;
                    }
                }

                // Attribute values are keyed by name, so a repeated name keeps the last value in
                // the list.
                for (Attribute attribute : attributesData) {
                    attributesDataJSON.put(attribute.attributeName, attribute.attributeValue);
                }

                JSONObject eventsDataJSON = new JSONObject(eventAttributesData);

                params.put("flowIds", jsonFlowIds);
                params.put("studyIds", jsonStudyIds);
                params.put("journeyIds", jsonJourneyIds);
                params.put("journeyFlowIds", jsonJourneyFlows);
                params.put("triggerEvent", event);
                // The server always receives a "properties" object; a null argument becomes {}.
                if (eventProperties != null) {
                    params.put("properties", eventProperties);
                } else {
                    params.put("properties", new JSONObject());
                }
                params.put("userAttributes", attributesDataJSON);
                params.put("eventAttributes", eventsDataJSON);

            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }

            final Call<ResponseBody> call = apiService.triggerCampaign(APIHelper.getHeaders(null), params.toString());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The busy flag is cleared before the body check, so an empty or unreadable
                    // reply still releases it.
                    if (!Plotline.getInstance().getShouldAllowConcurrentTriggers()) {
                        Plotline.getInstance().setStudyShown(false);
                    }
                    if(response.body() == null) {
                        return;
                    }
                    try {
                        String responseString = response.body().string();
                        JSONObject responseJSON = new JSONObject(responseString);
                        // The callback gets the whole parsed reply, and only when the body is
                        // present and is valid JSON. Failures and parse errors do not notify the
                        // caller.
                        callback.onCompletion(responseJSON);
                    } catch (IOException | JSONException e) {
                        DebugHelper.printStackTrace(e);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Network failure clears the busy flag the same way, so a later trigger is not
                    // blocked.
                    if (!Plotline.getInstance().getShouldAllowConcurrentTriggers()) {
                        Plotline.getInstance().setStudyShown(false);
                    }
                }
            });
        }));
    }

    // Overloaded save action when no userRewardId
    public static void saveFlowAction(String flowId, String stepID, String journeyId, String actionType, String actionId, Boolean isCompleted, String actionProperties, String captureEffect, String captureTarget) {
        // Sends no reward ids and no labels, so the full version looks the labels up in the flow
        // store.
        saveFlowAction(flowId, stepID, journeyId, actionType, actionId, isCompleted, actionProperties, null, null, captureEffect, captureTarget, null);
    }
    // Same function as above only but with the labels for the flow
    public static void saveFlowAction(String flowId, String stepID, String journeyId, String actionType, String actionId, Boolean isCompleted, String actionProperties, String captureEffect, String captureTarget, JSONObject flowLabels) {
        // Sends explicit labels but still no reward ids.
        saveFlowAction(flowId, stepID, journeyId, actionType, actionId, isCompleted, actionProperties, null, null, captureEffect, captureTarget, flowLabels);
    }

    /**
     * Records one action on a flow step and then emits a matching internal event. The network call
     * and the event are independent: the event is sent right after enqueueing and does not wait
     * for, or depend on, the reply.
     */
    public static void saveFlowAction(String flowId, String stepID, String journeyId, String actionType, String actionId, Boolean isCompleted, String actionProperties, String userRewardId, String rewardId, String captureEffect, String captureTarget, JSONObject flowLabels) {
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        // First calculate the API time and page load time
        Long apiTime = null;
        Long pageLoadTime = null;
        try {
            // Only a "show" action ends load-time tracking for this flow. A returned pair is read
            // as (apiTime, pageLoadTime). A null pair or any exception leaves both null, so
            // neither timing field is sent.
            if(actionType != null && actionType.equals("show")) {
                Pair<Long, Long> times = Utils.endLoadTimeTracking(flowId);
                if(times != null) {
                    apiTime = times.first;
                    pageLoadTime = times.second;
                }
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        JSONObject params = new JSONObject();
        try {
            params.put("flowId", flowId);
            params.put("stepId", stepID);
            params.put("actionType", actionType);
            params.put("action", actionId);
            params.put("isCompleted", isCompleted);
            // Optional fields are added only when they are non-null and, for strings, non-empty.
            // The server therefore sees missing keys rather than empty values.
            if(actionProperties != null && !actionProperties.isEmpty())
                params.put("actionProperties", actionProperties);
            if(userRewardId != null && !userRewardId.isEmpty())
                params.put("userRewardId", userRewardId);
            if(rewardId != null && !rewardId.isEmpty())
                params.put("rewardId", rewardId);
            if(journeyId != null && !journeyId.isEmpty())
                params.put("journeyId", journeyId);
            if(apiTime != null)
                params.put("apiTime", apiTime);
            if(pageLoadTime != null)
                params.put("loadTime", pageLoadTime);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
        final Call<ResponseBody> call = apiService.saveFlowAction(APIHelper.getHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.body() == null) {
                    return;
                }
                try {
                    String responseString = response.body().string();
                    JSONObject responseJSON = new JSONObject(responseString);
                    // The reply must hold data.nextFlow. That object is wrapped in a one-element
                    // array because addData takes an array. A missing key throws into the catch,
                    // and then the store is not updated.
                    JSONObject json = responseJSON.getJSONObject("data");
                    // Send the flow data to store
                    JSONObject nextFlowJSON = json.getJSONObject("nextFlow");
                    JSONArray nextFlowData = new JSONArray();
                    nextFlowData.put(nextFlowJSON);

                    Plotline.getInstance().getFlowStore().addData(nextFlowData);
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody>call, Throwable t) {
            }
        });
        // Sending an inbuilt Plotline event for this flow action
        try {
            JSONObject modifiedFlowLabels = flowLabels;
            // Labels given by the caller win. Otherwise the flow currently in the store supplies
            // them, and if the flow is not stored the event is sent with null labels.
            if(modifiedFlowLabels == null) {
                // Let's try to extract the labels from the flow in store
                Flow flow = Plotline.getInstance().getFlowStore().flows.get(flowId);
                if(flow != null) {
                    modifiedFlowLabels = flow.labels;
                }
            }
            String eventName = "Plotline Flow Shown";
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("flowId", flowId);
            eventProperties.put("stepId", stepID);
            if(captureEffect != null) {
                eventProperties.put("effect", captureEffect);
            }
            if(captureTarget != null) {
                eventProperties.put("target", captureTarget);
            }
            // A "show" produces "Plotline Flow Shown" with the timings. Any other type produces
            // "Plotline Flow Action" with the action type, id and optional reward id. A null
            // actionType throws here, and the outer catch means no event is sent.
            if(!actionType.equals("show")) {
                eventName = "Plotline Flow Action";
                eventProperties.put("actionType", actionType);
                eventProperties.put("actionId", actionId);
                // Adding the rewardId parameter
                if(rewardId != null && !rewardId.isEmpty()) {
                    eventProperties.put("rewardId", rewardId);
                }
            } else {
                // We want to add the API time and pageLoadTime here
                if(apiTime != null) {
                    eventProperties.put("apiTime", apiTime);
                }
                if(pageLoadTime != null) {
                    eventProperties.put("loadTime", pageLoadTime);
                }
            }
            // actionProperties must be a JSON object string. Each value is read with getString,
            // which coerces non-strings, so {"coins":5} adds "coins":"5". A key that matches an
            // existing property such as flowId overwrites it.
            if (actionProperties != null && !actionProperties.isEmpty()) {
                JSONObject actionPropertiesJson = new JSONObject(actionProperties);
                Iterator<String> actionPropertiesKeys = actionPropertiesJson.keys();
                while (actionPropertiesKeys.hasNext()) {
                    String rewardKey = actionPropertiesKeys.next();
                    String rewardValue = actionPropertiesJson.getString(rewardKey);
                    eventProperties.put(rewardKey, rewardValue);
                }
            }
            Utils.sendPlotlineEvent(eventName, eventProperties, modifiedFlowLabels);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Reuses the flow-action endpoint to place the user in the control group for a widget. The
     * widget id is sent as both flowId and stepId, with a "show" action, an empty action id and
     * isCompleted false. No load-time tracking is ended.
     */
    public static void saveWidgetControlGroup(String widgetId) {
        // Make a call saying that we should assign this user to control group for this widget
        // and send a plotline event saying that we assigned u to the control group
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        JSONObject params = new JSONObject();
        try {
            params.put("flowId", widgetId);
            params.put("stepId", widgetId);
            params.put("actionType", "show");
            // We will set the action key to empty string
            params.put("action", "");
            params.put("isCompleted", false);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
        final Call<ResponseBody> call = apiService.saveFlowAction(APIHelper.getHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Handles the reply like saveFlowAction: data.nextFlow, if present, is stored as a
                // one-element array, and any parsing error only prints a stack trace.
                if(response.body() == null) {
                    return;
                }
                try {
                    String responseString = response.body().string();
                    JSONObject responseJSON = new JSONObject(responseString);
                    JSONObject json = responseJSON.getJSONObject("data");
                    // Send the flow data to store
                    JSONObject nextFlowJSON = json.getJSONObject("nextFlow");
                    JSONArray nextFlowData = new JSONArray();
                    nextFlowData.put(nextFlowJSON);

                    Plotline.getInstance().getFlowStore().addData(nextFlowData);
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody>call, Throwable t) {
            }
        });

        // Send a plotline event saying that we assigned u to the control group
        try {
            // Labels come only from the flow store here. When the widget is not stored, the event
            // is sent with null labels.
            Flow flow = Plotline.getInstance().getFlowStore().flows.get(widgetId);
            JSONObject flowLabels = null;
            if(flow != null) {
                flowLabels = flow.labels;
            }
            String eventName = "Plotline Control Group Assigned";
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("flowId", widgetId);
            Utils.sendPlotlineEvent(eventName, eventProperties, flowLabels);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Sends story actions to the flow-action endpoint using "storyId" and "slideId" keys instead
     * of flow keys. The reply is ignored, and the internal event is sent with no labels.
     */
    public static void saveStoryAction(String storyId, String storyUnitId, String actionType, String actionId, Boolean isCompleted) {
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);

        JSONObject params = new JSONObject();
        try {
            params.put("storyId", storyId);
            params.put("slideId", storyUnitId);
            params.put("actionType", actionType);
            params.put("action", actionId);
            params.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }

        final Call<ResponseBody> call = apiService.saveFlowAction(APIHelper.getHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody>call, Throwable t) {
            }
        });
        try {
            String eventName = "Plotline Story Shown";
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("storyId", storyId);
            eventProperties.put("slideId", storyUnitId);
            // Only a non-"show" action adds actionType and actionId and switches the event name. A
            // null actionType throws into the catch, so no event is sent.
            if(!actionType.equals("show")) {
                eventName = "Plotline Story Action";
                eventProperties.put("actionType", actionType);
                eventProperties.put("actionId", actionId);
            }
            Utils.sendPlotlineEvent(eventName, eventProperties, null);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Sends a batch of events and reports the outcome. With a null callback the reply is never
     * read.
     */
    public static void trackEvent(JSONArray eventDataList, final APICompletionCallbackWithFailure callback) {
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        JSONObject params = new JSONObject();
        try {
            params.put("eventsData", eventDataList);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
        final Call<ResponseBody> call = apiService.trackEvent(APIHelper.getHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(callback != null) {
                    try {
                        // An unsuccessful HTTP reply has a null body in Retrofit, so this line
                        // throws and the catch below reports failure.
                        String responseString = response.body().string();
                        JSONObject responseJSON = new JSONObject(responseString);
                        // A missing "status" defaults to "error", so only an explicit "success"
                        // counts as completion.
                        String status = responseJSON.optString("status", "error");
                        if(status.equals("success")) {
                            callback.onCompletion(responseJSON);
                        } else {
                            callback.onFailure();
                        }
                    } catch (Exception e) {
                        DebugHelper.printStackTrace(e);
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody>call, Throwable t) {
                if(callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Registers a push token. It can run without the SDK having started, because it reads the
     * endpoint from shared prefs and initializes the identity manager with the given context
     * before reading the identity. An empty stored endpoint means nothing is sent.
     */
    public static void registerToken(final Context context, final String token, final String platform) {
        final Plotline instance = Plotline.getInstance();
        instance.getIdentityManager().initialize(context);
        final String endpoint = PlotlineSharedPrefs.getValue(context, "endpoint", "");
        String lastUserId = PlotlineSharedPrefs.getValue(context, "lastKnownUserId" + platform, "");
        // We want to get endpoint from shared preferences and assign it
        if(endpoint.isEmpty()) {
            // We haven't ever initialized Plotline Insights on this app yet -> so return
            return;
        }
        // The stored endpoint is placed on the singleton before the API client is created further
        // down.
        Plotline.getInstance().setEndpoint(endpoint);
        // Now we need to check if we need to register the token or not
        String currentToken = "";
        // Getting the old Token
        switch (platform) {
            case "fcm" :
                currentToken = PlotlineSharedPrefs.getValue(context, "fcmToken", "");
                break;
            case "huawei" :
                currentToken = PlotlineSharedPrefs.getValue(context, "huaweiToken", "");
                break;
        }
        // If the fcm token or identifier have changed or this is the first time this token is being registered, we'll make the API call
        if(!currentToken.equals(token) || !lastUserId.equals(instance.getIdentityManager().getIdentity())) {
            // We should call the register token API
            JSONObject params = new JSONObject();
            try {
                params.put("token", token);
                params.put("platform", platform);
            }catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
            APIInterface apiService = APIClient.getClient().create(APIInterface.class);
            // Passes the context so the headers can fall back to the stored api key and app
            // version.
            final Call<ResponseBody> call = apiService.registerToken(APIHelper.getHeaders(context), params.toString());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                    // Saving the token in the respective key
                    if(response.isSuccessful()) {
                        switch (platform) {
                            case "fcm" :
                                PlotlineSharedPrefs.storeValue(context, "fcmToken", token);
                                break;
                            case "huawei" :
                                PlotlineSharedPrefs.storeValue(context, "huaweiToken", token);
                                break;
                        }
                        // We have successfully stored it. Send the Plotline event
                        JSONObject properties = new JSONObject();
                        try {
                            properties.put("platform", platform);
                            properties.put("token", token);
                        } catch (JSONException e) {}
                        // Sent only after the token has been stored, with the platform and token
                        // as properties.
                        Plotline.track("Default: Push Token Registered", properties);
                        // Storing the last userId for which we've registered the push token
                        PlotlineSharedPrefs.storeValue(context, "lastKnownUserId" + platform, instance.getIdentityManager().getIdentity());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody>call, Throwable t) {

                }
            });
        }
    }

    /**
     * Reports the push permission state on the high-timeout client. The outcome is not used.
     */
    public static void setPushPermissionGranted(Boolean permissionGranted) {
        APIInterface apiService = APIClient.getClientHighTimeout().create(APIInterface.class);
        JSONObject params = new JSONObject();
        try {
            params.put("granted", permissionGranted);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }

        final Call<ResponseBody> call = apiService.setPushPermissionGranted(APIHelper.getHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody>call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody>call, Throwable t) {
            }
        });
    }


    /**
     * Records a push notification action, for example from outside a running SDK session. The
     * identity manager is initialized from the given context first. If the endpoint or app version
     * is missing from shared prefs, neither the request nor the event is sent.
     */
    public static void savePushNotificationAction(final Context context ,String notificationId, String campaignId, String actionType) {
        Plotline instance = Plotline.getInstance();
        instance.getIdentityManager().initialize(context);
        final String endpoint = PlotlineSharedPrefs.getValue(context, "endpoint", "");
        final String appVersion = PlotlineSharedPrefs.getValue(context, "appVersion", "");
        if(!endpoint.isEmpty() && !appVersion.isEmpty()) {
            Plotline.getInstance().setEndpoint(endpoint);
            JSONObject params = new JSONObject();
            try {
                params.put("campaignId", campaignId);
                params.put("notificationId", notificationId);
                params.put("actionType", actionType);
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
            APIInterface apiService = APIClient.getClient().create(APIInterface.class);
            // Headers get the context so the stored api key and app version can fill in empty
            // values.
            final Call<ResponseBody> call = apiService.savePushNotificationAction(APIHelper.getHeaders(context), params.toString());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody>call, Response<ResponseBody> response) {
                    try {
                        if(response.body() == null) {
                            return;
                        }
                        String responseString = response.body().string();
                        JSONObject responseJSON = new JSONObject(responseString);
                        // As in saveFlowAction, a data.nextFlow object in the reply is added to
                        // the flow store as a one-element array. Anything else is caught and only
                        // printed.
                        JSONObject json = responseJSON.getJSONObject("data");
                        // Send the flow data to store
                        JSONObject nextFlowJSON = json.getJSONObject("nextFlow");
                        JSONArray nextFlowData = new JSONArray();
                        nextFlowData.put(nextFlowJSON);

                        Plotline.getInstance().getFlowStore().addData(nextFlowData);
                    } catch (Exception e) {
                        DebugHelper.printStackTrace(e);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody>call, Throwable t) {

                }
            });

            // Sending Plotline Event
            try {
                String eventName = "Plotline Push Notification Shown";
                JSONObject eventProperties = new JSONObject();
                eventProperties.put("campaignId", campaignId);
                eventProperties.put("notificationId", notificationId);
                // "show" produces "Plotline Push Notification Shown"; any other action produces
                // "Plotline Push Notification Clicked" and carries the action type.
                if(!actionType.equals("show")) {
                    eventName = "Plotline Push Notification Clicked";
                    eventProperties.put("actionType", actionType);
                }
                Utils.sendPlotlineEvent(eventName, eventProperties, null);
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }
    }

    /**
     * Sends an empty JSON object "{}" as the body. Only error bodies, read errors and network
     * failures are acted on, by logging them; a successful reply is ignored.
     */
    public static void removePageCaptureUser() {
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        JSONObject params = new JSONObject();
        final Call<ResponseBody> call = apiService.removePageCaptureUser(APIHelper.getHeaders(null), params.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if(response.body() == null) {
                        if(response.errorBody()!= null) {
                            String responseErrorString = response.errorBody().string();
                            printAPIRequestError("Remove Page Capture User API", responseErrorString);
                        }
                        return;
                    }
                } catch (Exception e) {
                    printAPIRequestError("Remove Page Capture User API", e.toString());
                    DebugHelper.printStackTrace(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody>call, Throwable t) {
                if(t != null) {
                    printAPIRequestError("Remove Page Capture User API", t.toString());
                }
            }
        });
    }

    /**
     * Reports changed feature flags. updatedFlagIds must be non-null, because length() is called
     * outside any try. An empty array skips the request, but the internal event below is still
     * sent with the given properties.
     */
    public static void saveFeatureFlagUpdates(JSONArray updatedFlagIds, JSONObject properties) {
        // Make API call
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        if(updatedFlagIds.length() > 0) {
            JSONObject params = new JSONObject();
            try {
                params.put("updatedFlags", updatedFlagIds);
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
            final Call<ResponseBody> call = apiService.saveFeatureFlagAction(APIHelper.getHeaders(null), params.toString());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

                @Override
                public void onFailure(Call<ResponseBody>call, Throwable t) {}
            });
        }
        // Now sending out the Plotline event
        try {
            String eventName = "Plotline Feature Flags Updated";
            Utils.sendPlotlineEvent(eventName, properties, null);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }
}
