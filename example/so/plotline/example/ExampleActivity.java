package so.plotline.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;
import so.plotline.insights.R;

/**
 * A short host app: its layout holds a PlotlineWidget, and it makes the calls an app makes.
 * The API server's URL comes from the system property plotline.server.
 */
public class ExampleActivity extends Activity {
    PlotlineWidget widget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any view is built, as views read theme attributes when they are created.
        setTheme(R.style.plotline_modal);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Example app home");
        layout.addView(title);
        // The widget is created and placed in the layout before Plotline.init runs.
        widget = new PlotlineWidget(this, "home_widget");
        layout.addView(widget);
        setContentView(layout);
        // System.getProperty gives null when plotline.server is not set.
        Plotline.init(this, "example-key", "example-user", System.getProperty("plotline.server"));
    }

    /** What a user does after start: says who they are, then does something that has a survey. */
    void identifyAndTrack() throws Exception {
        Plotline.identify(new JSONObject().put("plan", "pro"));
        Plotline.track("show_survey");
    }
}
