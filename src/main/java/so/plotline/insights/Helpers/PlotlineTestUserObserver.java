/*
 * Callback that notifyObservers runs on each registered observer still reachable.
 */
package so.plotline.insights.Helpers;

public interface PlotlineTestUserObserver {
    void update();
}
