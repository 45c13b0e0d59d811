/*
 * Keeps a process-wide list of observers that notifyObservers calls back. Each observer is held
 * through a WeakReference, so registering it doesn't keep it alive, and ones that have been
 * collected are skipped.
 */
package so.plotline.insights.Helpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlotlineTestUserObservable {
    private static PlotlineTestUserObservable instance;
    private List<WeakReference<PlotlineTestUserObserver>> observers = new ArrayList<>();

    private PlotlineTestUserObservable() {}

    public static PlotlineTestUserObservable getInstance() {
        if(instance == null) {
           instance = new PlotlineTestUserObservable();
        }
        return instance;
    }

    /**
     * Entries are never removed, so cleared references stay in the list, and an observer added
     * twice is called twice per notification.
     */
    public void addObserver(WeakReference<PlotlineTestUserObserver> observer) {
        observers.add(observer);
    }

    public void notifyObservers() {
        try {
            // An exception from one observer ends the loop, so the observers after it miss that
            // notification.
            for(WeakReference<PlotlineTestUserObserver> observerRef : observers) {
                PlotlineTestUserObserver observer = observerRef.get();
                if(observer != null) {
                    observer.update();
                }
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }
}
