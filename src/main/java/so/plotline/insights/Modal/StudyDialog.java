/*
 * Shows a study's questions one at a time inside a bottom-sheet dialog and, after each answer,
 * applies that question's skip logic to choose the next question and run side effects (event
 * tracking, user identification, host callback, URL redirect). It then sends the response and
 * either shows the next question, a thank-you panel, or dismisses. Callers use newInstance, or the
 * constructor followed by setQuestions, which stores the study data and calls setupView. setupView
 * builds the single answerListener that each QuestionModal and the ThankYou panel call back into.
 * The static fetch methods scan the questions for images, fonts, webviews and Lottie layouts that
 * can be loaded before display.
 */
package so.plotline.insights.Modal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.PLFont;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.StepStyles;
import so.plotline.insights.Models.Study;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class StudyDialog extends BottomSheetDialog {

    /**
     * answerListener - Callback to the host modal/bottomsheet that one of the questions has been answered.
     * isdone - if true, modal/bottomsheet is to be dismissed
     */
    QuestionModal currentQuestion;
    /**
     * Shared callback handed to every QuestionModal and to the ThankYou panel, so every answer in
     * the study returns to the same handler built in setupView.
     */
    AnswerListener answerListener;
    /**
     * Study id used when sending each response and when looking up the study's labels for the
     * completion event.
     */
    String surveyId;
    private List<Question> questionList;
    /**
     * Decides whether finishing the last question shows the ThankYou panel or dismisses the dialog
     * straight away.
     */
    private Boolean showThankYouScreen;
    private String thankYouScreenText;
    private Boolean hidePlotline;

    /**
     * The layout must be set as content here, before setupView runs, because setupView locates the
     * scroll view and question container by id.
     */
    public StudyDialog(@NonNull Context context) {
        super(context, R.style.plotline_study_bg);
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.plotline_dialog_layout, null);
        setContentView(view);
        // Any dismissal of this dialog, whatever the path, clears the study-shown flag on the
        // Plotline singleton.
        setOnDismissListener(dialog -> Plotline.getInstance().setStudyShown(false));
    }

    /**
     * Collects each question's image URL, then the icon URL of each option that has a non-null
     * icon, in question order. For example, one question with an image and two options, one of
     * which has an icon, yields two URLs. A JSONException stops the scan and returns only the URLs
     * gathered so far.
     */
    public static List<String> fetchImageResourcesList(List<Question> questions) {
        List<String> resources = new ArrayList<>();
        try {
            for (Question question : questions) {
                if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
                    resources.add(question.imageUrl);
                }
                for (int i = 0; i < question.options.length(); i++) {
                    JSONObject option = question.options.getJSONObject(i);
                    if (option.has("icon") && !option.isNull("icon")) {
                        JSONObject icon = option.getJSONObject("icon");
                        String url = icon.getString("url");
                        resources.add(url);
                    }
                }
            }
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
        return resources;
    }

    /**
     * Builds a PLFont for each of the title, description, option and button styles, in that order,
     * keeping only styles that are set and whose font is valid.
     */
    public static List<PLFont> fetchFontResourcesList() {
        List<PLFont> resources = new ArrayList<>();
        List<StepStyles> fontResources = Arrays.asList(
                PlotlineColors.studyTitleStyle,
                PlotlineColors.studyDescriptionStyle,
                PlotlineColors.studyOptionStyle,
                PlotlineColors.studyButtonStyle);
        for (StepStyles fontResource : fontResources) {
            if (fontResource != null) {
                PLFont plFont = new PLFont(fontResource);
                if (plFont.isValid()) {
                    resources.add(plFont);
                }
            }
        }
        return resources;
    }

    /**
     * Keeps only WEBVIEW content that is flagged for preloading; other layout types and webviews
     * without the flag are ignored.
     */
    public static List<StepLayout> fetchWebviewsList(List<Question> questions) {
        List<StepLayout> resources = new ArrayList<>();
        for (Question question : questions) {
            if (question.content != null && Objects.equals(question.content.layoutType, "WEBVIEW")
                    && question.content.preloadWebview) {
                resources.add(question.content);
            }
        }
        return resources;
    }

    public static List<String> fetchLottieLayouts(List<Question> questions) {
        List<String> resources = new ArrayList<>();
        for (Question question : questions) {
            if (question.content != null && Objects.equals(question.content.layoutType, "LOTTIE")) {
                resources.add(question.content.value);
            }
        }
        return resources;
    }

    /**
     * The fields must be assigned before setupView, because the answer handler and the
     * first-question setup read them.
     */
    public void setQuestions(String studyId, List<Question> questionList, Boolean showThankYouScreen, String thankYouScreenText, Boolean hidePlotline) {
        this.surveyId = studyId;
        this.questionList = questionList;
        this.showThankYouScreen = showThankYouScreen;
        this.thankYouScreenText = thankYouScreenText;
        this.hidePlotline = hidePlotline;
        setupView();
    }

    public static StudyDialog newInstance(Context context, String studyId, List<Question> questionList, Boolean showThankYouScreen, String thankYouScreenText, Boolean hidePlotline) {
        StudyDialog dialog = new StudyDialog(context);
        dialog.setQuestions(studyId, questionList, showThankYouScreen, thankYouScreenText, hidePlotline);
        return dialog;
    }

    /**
     * Exceptions from dismiss are logged, not thrown, so the answer-handling paths that call this
     * can continue.
     */
    public void dismissDialog() {
        try{
            this.dismiss();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public void setupView() {
        NestedScrollView scrollView = findViewById(R.id.plotline_scrollview);
        LinearLayout dialogLayout = findViewById(R.id.ll_dialog_layout);
        dialogLayout.setBackgroundColor(Color.TRANSPARENT);
        // Gives currentQuestion a value before any real question is built.
        currentQuestion = new QuestionModal();

        answerListener = (questionType, questionIndex, isDone, answer) -> {
            // A done signal, such as the one the ThankYou panel sends, only closes the dialog; no
            // skip logic runs and no response is sent.
            if (isDone) {
                dismissDialog();
                return;
            }
            JSONArray skipLogic = questionList.get(questionIndex).skipLogic;

            // Without a matching rule, the study moves to the next question in list order.
            int nextQuestionIndex = questionIndex + 1;
            String effect = null;
            String target = null;

            String actionInternal;
            String effectInternal;
            String platformInternal;

            try {
                // Rules are checked in order, and a later match overwrites an earlier one, so the
                // last matching rule decides the effect. "SUBMIT" matches any answer, while any
                // other action must equal one of the answer strings. REDIRECT and CALLBACK count
                // only when the platform is ANDROID. All effects except END also need a target. A
                // missing key throws, which ends the scan but keeps the matches found so far.
                for (int i = 0; i < skipLogic.length(); i++) {
                    JSONObject logic = skipLogic.getJSONObject(i);
                    actionInternal = logic.getString("action");
                    effectInternal = logic.getString("effect");
                    platformInternal = logic.getString("platform");
                    if (actionInternal.equals("SUBMIT")) {
                        if (effectInternal.equals("SKIP") || effectInternal.equals("TRACK_EVENT") || effectInternal.equals("IDENTIFY_USER")
                                || ((effectInternal.equals("REDIRECT") || effectInternal.equals("CALLBACK")) && platformInternal.equals("ANDROID"))) {
                            if (logic.has("target")) {
                                effect = effectInternal;
                                target = logic.getString("target");
                            }
                        } else if (effectInternal.equals("END")) {
                            effect = effectInternal;
                        }
                    } else {
                        for (String answerItem : answer) {
                            if (actionInternal.equals(answerItem)) {
                                if (effectInternal.equals("SKIP") || effectInternal.equals("TRACK_EVENT") || effectInternal.equals("IDENTIFY_USER")
                                        || ((effectInternal.equals("REDIRECT") || effectInternal.equals("CALLBACK")) && platformInternal.equals("ANDROID"))) {
                                    if (logic.has("target")) {
                                        effect = effectInternal;
                                        target = logic.getString("target");
                                    }
                                } else if (effectInternal.equals("END")) {
                                    effect = effectInternal;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }

            if (effect != null) {
                switch (effect) {
                    // Jumps to the question whose id equals the target. With questions
                    // [q1,q2,q3,q4], answering index 0 with target "q4" gives index 3, skipping q2
                    // and q3. If no id matches, the sequential index stays.
                    case "SKIP":
                        if (target != null) {
                            for (Question question : questionList) {
                                if (question.questionId.equals(target)) {
                                    nextQuestionIndex = questionList.indexOf(question);
                                }
                            }
                        }
                        break;
                    case "END":
                        // Setting the index to the list size marks the study as completed below.
                        nextQuestionIndex = questionList.size();
                        break;
                    case "REDIRECT":
                        if (target != null) {
                            // The redirect also ends the study; the URL is opened after the
                            // response is sent.
                            nextQuestionIndex = questionList.size();
                        }
                        break;
                    case "TRACK_EVENT":
                        // The target is a JSON string holding eventName and optional properties.
                        // The next question stays sequential.
                        if (target != null) {
                            try {
                                JSONObject eventsJSON = new JSONObject(target);
                                String eventName = eventsJSON.getString("eventName");
                                JSONObject properties = new JSONObject();
                                if (eventsJSON.has("properties")) {
                                    properties = eventsJSON.getJSONObject("properties");
                                }
                                Plotline.track(eventName, properties);
                            } catch (Exception e) {
                                DebugHelper.printStackTrace(e);
                            }
                        }
                        break;
                    case "IDENTIFY_USER":
                        if (target != null) {
                            try {
                                JSONObject userAttributes = new JSONObject(target);
                                Plotline.identify(userAttributes);
                            } catch (Exception e) {
                                DebugHelper.printStackTrace(e);
                            }
                        }
                        break;
                    case "CALLBACK":
                        // The target is a JSON object whose values are read as strings and passed
                        // to the host's redirect listener as a map. Nothing is sent if no listener
                        // is registered.
                        if (target != null) {
                            try {
                                JSONObject keyValuePairsJSON = new JSONObject(target);
                                if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                    HashMap<String, String> keyValuePairs = new HashMap<>();
                                    Iterator<String> keys = keyValuePairsJSON.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        keyValuePairs.put(key, keyValuePairsJSON.getString(key));
                                    }
                                    Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(keyValuePairs);
                                }
                            } catch (Exception e) {
                                DebugHelper.printStackTrace(e);
                            }
                        }
                        break;
                }
            }

            if (!isDone) {
                // The study is complete when the next index lands exactly past the end. For
                // example, with 3 questions, answering index 2 gives 3, which equals the size.
                Boolean isCompleted = nextQuestionIndex == questionList.size();

                JSONArray answerArray = new JSONArray();
                for (String answerItem : answer) {
                    answerArray.put(answerItem);
                }

                // The response is sent before any navigation, so redirect and completion paths
                // still record the answer.
                APIHelper.sendResponse(surveyId, questionList.get(questionIndex).questionId, answerArray, isCompleted);
                if (isCompleted) {
                    try {
                        Study study = Plotline.getInstance().getStudyStore().studies.get(surveyId);
                        // Labels are null when the study is missing from the store; the completion
                        // event is sent either way.
                        JSONObject labels = study != null ? study.labels : null;
                        String plotlineEventName = "Plotline Study Completed";
                        JSONObject plotlineEventProperties = new JSONObject();
                        plotlineEventProperties.put("studyId", surveyId);
                        Utils.sendPlotlineEvent(plotlineEventName, plotlineEventProperties, labels);
                    } catch (Exception e) {
                        DebugHelper.printStackTrace(e);
                    }
                }
            }

            // The dialog is dismissed before the URL is opened with ACTION_VIEW. The return skips
            // the thank-you panel. If starting the activity fails, control falls through to the
            // end-of-study handling below.
            if (effect != null && effect.equals("REDIRECT") && target != null) {
                try {
                    dismissDialog();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(target));
                    getContext().startActivity(intent);
                    return;
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            }

            if (nextQuestionIndex >= questionList.size()) {
                if (!showThankYouScreen) {
                    dismissDialog();
                } else {
                    // ThankYou receives the last question's index and this same listener, and
                    // later calls back with isDone true to close the dialog.
                    dialogLayout.removeView(currentQuestion.getQuestionLayout());
                    LinearLayout thankYou = new ThankYou(getContext(), questionList.size() - 1, thankYouScreenText, answerListener, hidePlotline);
                    // Fade transitions need API 21 or newer; older devices swap views without
                    // animation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Fade mFade = new Fade(Fade.IN);
                        TransitionManager.beginDelayedTransition(dialogLayout, mFade);
                    }
                    dialogLayout.addView(thankYou);
                }
            } else {
                dialogLayout.removeView(currentQuestion.getQuestionLayout());
                currentQuestion = new QuestionModal(getContext(), nextQuestionIndex, questionList, answerListener, hidePlotline);
                // Whether the dialog can be cancelled, by outside touch or back, follows the new
                // question's disableDismiss setting.
                setCanceledOnTouchOutside(!questionList.get(nextQuestionIndex).disableDismiss);
                setCancelable(!questionList.get(nextQuestionIndex).disableDismiss);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Fade mFade = new Fade(Fade.IN);
                    TransitionManager.beginDelayedTransition(dialogLayout, mFade);
                }
                // A null layout means the question could not be built, so the dialog closes
                // instead of showing an empty sheet.
                if (currentQuestion.getQuestionLayout() != null) {
                    dialogLayout.addView(currentQuestion.getQuestionLayout());
                    try {
                        // Resets scrolling so the new question starts at its top instead of
                        // keeping the previous scroll offset.
                        scrollView.scrollTo(0, 0);
                    } catch (Exception e) {
                        DebugHelper.printStackTrace(e);
                    }
                } else {
                    dismissDialog();
                }
            }
        };
        // With no questions, the dialog dismisses itself without showing anything.
        if (questionList == null || questionList.size() == 0) {
            dismissDialog();
        } else {
            currentQuestion = new QuestionModal(getContext(), 0, questionList, answerListener, hidePlotline);
            if (currentQuestion.getQuestionLayout() != null) {
                dialogLayout.addView(currentQuestion.getQuestionLayout());
                setCanceledOnTouchOutside(!questionList.get(0).disableDismiss);
                setCancelable(!questionList.get(0).disableDismiss);
                try {
                    // In legacy material mode, the sheet keeps its default state and has no width
                    // cap.
                    if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                        return;
                    }
                    // Opens the sheet fully, not at its collapsed peek height.
                    getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                    // A landscape width of -1 means no cap. Otherwise the value is treated as dp
                    // and converted to pixels for the sheet's maximum width.
                    if (Plotline.getInstance().getStudyLandscapeWidth() != -1 && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        int widthInPx = (int) PlotlineFlowUtils.pxFromDp(Plotline.getInstance().getStudyLandscapeWidth());
                        getBehavior().setMaxWidth(widthInPx);
                    }
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            } else {
                dismissDialog();
            }
        }
    }
}
