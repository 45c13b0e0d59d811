/*
 * Shows a transparent, non-focusable dialog holding a capture button and an underlined cancel
 * link, which the user can drag around the screen. Each move event shifts the dialog window by the
 * finger's movement since the previous event. A touch that ends within 10 px of where it started
 * counts as a click and is forwarded to the frame layout's click listener. getInstance dismisses
 * and drops any earlier instance, and the static last position lets a new instance be placed where
 * the previous one was dragged.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Helpers.PlotlineTestUserObservable;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class FloatingPlotlineButton extends Dialog implements View.OnTouchListener {
    /**
     * Measured in raw screen pixels and checked on each axis separately.
     */
    private static final float CLICK_DRAG_TOLERANCE = 10; // Often, there will be a slight, unintentional, drag when the dialog is clicked. Using ClickDragTolerance we ignore that
    private int screenHeight, screenWidth;
    private static int buttonHeight, buttonWidth;
    private static float downRawX;
    private static float downRawY;
    /**
     * Static, so the last dragged position outlives a single instance and setResumedPosition can
     * restore it.
     */
    private static float lastPosX, lastPosY;
    /**
     * dX/dY keep the raw down position for the whole gesture, while downRawX/downRawY are reset on
     * every move, so ACTION_UP measures from the gesture start.
     */
    private float dX;
    private float dY;
    FrameLayout frameLayout;
    public LinearLayout captureButton;

    /**
     * Overwritten by each constructor; setUpDialogView reads the screen size from it.
     */
    private static Activity activity;

    private static FloatingPlotlineButton shared;

    public FloatingPlotlineButton(Context context) {
        super(context, R.style.plotline_pip_transparent);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // A not-focusable window does not take key input focus, so the app underneath keeps
        // receiving it.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        activity = (Activity) context;
        init();
    }

    public static FloatingPlotlineButton getInstance(Context context) {
        // A previous button is dismissed before it is replaced, so two floating buttons are never
        // left showing.
        if (shared != null) {
            if (shared.isShowing()) {
                shared.dismiss();
            }
            shared = null;
        }
        shared = new FloatingPlotlineButton(context);
        return shared;
    }

    public static boolean isButtonInitialised() {
        return shared != null;
    }

    public void setInitPosition() {
        lastPosX = 0;
        // Example: screenHeight 2000 and buttonHeight 100 give (2000 - 100) / 2 - 250 = 700.
        lastPosY = (screenHeight - buttonHeight) / 2.0F - 250;
        setDialogPosition((int) lastPosX, (int) lastPosY);
    }

    public void setResumedPosition() {
        setDialogPosition((int) lastPosX, (int) lastPosY);
    }

    private void init() {
        setUpDialogView();
    }

    /**
     * Changing the params alone does nothing; setAttributes must be called for the window to apply
     * them.
     */
    public void setDialogPosition(int x, int y) {
        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        wmlp.x = x;
        wmlp.y = y;
        this.getWindow().setAttributes(wmlp);
    }

    private void setUpDialogView() {
        screenHeight = PlotlineFlowUtils.getScreenHeight(activity, 0);
        screenWidth = PlotlineFlowUtils.getScreenWidth(activity, 0);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        setCancelable(false);
        View view = inflater.inflate(R.layout.plotline_floating_button_layout, null);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.gravity = Gravity.NO_GRAVITY;
        getWindow().setAttributes(lpWindow);

        getWindow().setLayout(view.getWidth(), view.getHeight());

        // Touches are taken on the inflated view, and clicks reach frameLayout's listener through
        // performClick on ACTION_UP.
        view.setOnTouchListener(this);
        frameLayout.addView(view);
        buttonHeight = frameLayout.getHeight();
        buttonWidth = frameLayout.getWidth();
        setContentView(frameLayout);
        setDialogPosition(0, (screenHeight / 2) - (buttonHeight / 2));
        captureButton = view.findViewById(R.id.plotlinefloatingbutton_capture_button);
        TextView cancelButton = view.findViewById(R.id.plotlinefloatingbutton_cancel_button);
        // ORing in the underline flag keeps the existing paint flags.
        cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the page-capture user and the test-user flag, notifies observers of the
                // change, then closes the button.
                APIHelper.removePageCaptureUser();
                Plotline.getInstance().setIsTestUser(false);
                PlotlineTestUserObservable.getInstance().notifyObservers();
                dismiss();
            }
        });
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        frameLayout.setOnClickListener(clickListener);
    }

    /**
     * Looks up views in frameLayout, which is created during construction, so this is valid once
     * the constructor returns.
     */
    @Override
    public <T extends View> T findViewById(int id) {
        return frameLayout.findViewById(id);
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        int eventAction = motionEvent.getAction();
        if (eventAction == MotionEvent.ACTION_DOWN) {
            downRawX = motionEvent.getRawX();
            downRawY = motionEvent.getRawY();
            dX = downRawX;
            dY = downRawY;
            // Returning true on ACTION_DOWN is what makes the later move and up events arrive
            // here.
            return true;
        } else if (eventAction == MotionEvent.ACTION_MOVE) {
            int x = (int) motionEvent.getRawX();
            int y = (int) motionEvent.getRawY();
            // Calculate move pixels.
            int moveX = (int) (x - downRawX);
            int moveY = (int) (y - downRawY);
            if (Math.abs(moveX) > 0 || Math.abs(moveY) > 0) {
                // Update dialog layout params.
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                layoutParams.x += moveX;
                layoutParams.y += moveY;
                // Update the layout with new X & Y coordinate.
                getWindow().setAttributes(layoutParams);
                // Reset position.
                downRawX = (int) motionEvent.getRawX();
                downRawY = (int) motionEvent.getRawY();
                // Saved so setResumedPosition and later instances reopen at the dragged spot.
                lastPosX = layoutParams.x;
                lastPosY = layoutParams.y;
            }
            return true;
        } else if (eventAction == MotionEvent.ACTION_UP) {
            float upRawX = motionEvent.getRawX();
            float upRawY = motionEvent.getRawY();
            float upDX = upRawX - dX;
            float upDY = upRawY - dY;
            // Example: down at (200,400) and up at (205,408) gives deltas of 5 and 8, both under
            // 10, so this is a click; an up at (200,415) is a drag.
            if (Math.abs(upDX) < CLICK_DRAG_TOLERANCE && Math.abs(upDY) < CLICK_DRAG_TOLERANCE) { // A click
                return frameLayout.performClick();
            } else { // A drag
                return true;
            }
        } else {
            // Other actions, such as ACTION_CANCEL, fall back to the dialog's default touch
            // handling.
            return super.onTouchEvent(motionEvent);
        }
    }

}
