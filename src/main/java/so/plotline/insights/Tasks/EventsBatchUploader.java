/*
 * Buffers tracked events in a local database and uploads them in batches. addEvent hands each
 * event to a single-thread executor that writes a StoredEvent row. A one-thread scheduler reads up
 * to maxEventsBatch rows, first after 5 seconds and then maxEventsWaitTime seconds after each run
 * ends, sends them through APIHelper.trackEvent, and deletes them only after a successful
 * response. flushEvents runs the same upload on the executor, and one ReentrantLock keeps inserts,
 * scheduled uploads and flushes from overlapping. stopBatchUploader shuts both executors down and
 * removes the instance from Plotline.
 */
package so.plotline.insights.Tasks;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.StoredEvent;
import so.plotline.insights.Database.StoredEventDao;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.EventObject;
import so.plotline.insights.Network.APICompletionCallbackWithFailure;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;

public class EventsBatchUploader {
    /**
     * The upper limit on rows read from the database for a single upload.
     */
    private final int maxEventsBatch;
    /**
     * Seconds between the end of one scheduled upload and the start of the next.
     */
    private final int maxEventsWaitTime;
    /**
     * Held for an entire insert or upload, including the network wait in sendEventsToServer, so
     * new inserts queue behind an upload in progress.
     */
    private final ReentrantLock lock;
    private final ScheduledExecutorService scheduler;
    private final ExecutorService executorService;
    StoredEventDao storedEventDao;

    /**
     * Drops the event when no uploader is registered, for example after stopBatchUploader.
     */
    public static void insertEvent(EventObject eventObject) {
        if (Plotline.getInstance().getEventsBatchUploader() != null) {
            Plotline.getInstance().getEventsBatchUploader().addEvent(eventObject);
        }
    }


    public EventsBatchUploader(int maxEventsBatch, int maxEventsWaitTime) {
        this.maxEventsBatch = maxEventsBatch;
        this.maxEventsWaitTime = maxEventsWaitTime;
        lock = new ReentrantLock();
        scheduler = Executors.newScheduledThreadPool(1);
        executorService = Executors.newSingleThreadExecutor();
        storedEventDao = Plotline.getInstance().getDb().storedEventDao();
        DebugHelper.log("Events Batch Uploader initialized with maxEventsBatch: " + maxEventsBatch + " and maxEventsWaitTime: " + maxEventsWaitTime);
        scheduleUpload();
    }

    /**
     * Returns at once, and the database write happens on the executor thread. After shutdown,
     * execute throws RejectedExecutionException, which is caught and logged, and the event is
     * lost.
     */
    public void addEvent(EventObject event) {
        try {
            executorService.execute(() -> {
                lock.lock();
                DebugHelper.log("Event added: " + event.eventName);
                try {
                    insertEventIntoDB(event);
                } finally {
                    lock.unlock();
                }
            });
        }
        catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * The timestamp records when the row is written, not when the event was created. Properties
     * are stored as JSON text and parsed back when a batch is built.
     */
    public void insertEventIntoDB(EventObject eventObject) {
        try {
            StoredEvent storedEvent = new StoredEvent();
            storedEvent.eventName = eventObject.eventName;
            storedEvent.eventProperties = eventObject.properties.toString();
            storedEvent.timestamp = System.currentTimeMillis();
            storedEventDao.insertAll(storedEvent);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    private void scheduleUpload() {
        try {
            // scheduleWithFixedDelay suppresses all later runs once a run throws, so exceptions
            // are caught inside the task to keep the schedule alive.
            scheduler.scheduleWithFixedDelay(() -> {
                lock.lock();
                try {
                    uploadEvents();
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                } finally {
                    lock.unlock();
                }
            }, 5, maxEventsWaitTime, TimeUnit.SECONDS);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    private void uploadEvents() {
        try {
            List<StoredEvent> eventsToUpload = storedEventDao.getBatch(maxEventsBatch);
            if (eventsToUpload.isEmpty()) {
                return;
            }
            DebugHelper.log("Uploading events: " + eventsToUpload.size());
            sendEventsToServer(eventsToUpload);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    private void sendEventsToServer(List<StoredEvent> eventsToUpload) {
        JSONArray eventsData = new JSONArray();
        List<Integer> eventsIdsToDelete = new ArrayList<>();
        Boolean shouldDeleteEvents = true;

        for (StoredEvent storedEvent: eventsToUpload) {
            JSONObject eventData = new JSONObject();
            //send event.eventName, event.properties, event.timestamp to server
            eventsIdsToDelete.add(storedEvent.eventId);
            try {
                eventData.put("eventName", storedEvent.eventName);
                eventData.put("properties", new JSONObject(storedEvent.eventProperties));
                eventData.put("timestamp", storedEvent.timestamp);
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
            eventsData.put(eventData);
        }

        // Below API 24 nothing is sent, so the batch is kept rather than deleted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The future turns the asynchronous API callback into a blocking wait, so the calling
            // thread holds the lock until onCompletion or onFailure fires.
            CompletableFuture<Void> future = new CompletableFuture<>();
            APIHelper.trackEvent(eventsData, new APICompletionCallbackWithFailure() {
                @Override
                public void onCompletion(JSONObject jsonresult) {
                    future.complete(null);
                }
                @Override
                public void onFailure() {
                    future.completeExceptionally(new Exception("Upload failed"));
                }
            });
            try {
                // On failure, join throws a CompletionException. The rows then stay in the
                // database and are retried on a later cycle.
                future.join();
            } catch (Exception e) {
                shouldDeleteEvents = false;
            }
        } else {
            shouldDeleteEvents = false;
        }
        if (shouldDeleteEvents) {
            try {
                storedEventDao.deleteStoredEvents(eventsIdsToDelete);
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }

    }

    public void flushEvents() {
        try {
            executorService.execute(() -> {
                lock.lock();
                DebugHelper.log("Flushing Events");
                try {
                uploadEvents();
            } finally {
                lock.unlock();
            }
        });
    } catch (Exception e) {
        DebugHelper.printStackTrace(e);
    }
    }

    /**
     * Tasks already queued may still run, but new ones are rejected, so later addEvent or
     * flushEvents calls are logged and dropped.
     */
    public void shutdown() {
        scheduler.shutdown();
        executorService.shutdown();
    }
    /**
     * Also clears the singleton's reference, so insertEvent does nothing until a new uploader is
     * set.
     */
    public static void stopBatchUploader() {
        if (Plotline.getInstance().getEventsBatchUploader() != null) {
            try {
                Plotline.getInstance().getEventsBatchUploader().shutdown();
                Plotline.getInstance().setEventsBatchUploader(null);
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }
    }
}
