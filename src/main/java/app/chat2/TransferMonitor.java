/*
 * Tracks upload and download progress objects in a shared map keyed by a string, so that observers
 * such as views can attach by key. Progress objects are Observables: the code doing the transfer
 * sets totals and done counts, and observers are told on each done update. A progress object must
 * be added with putProgress before addProgressObserver can find it, and it stays in the map until
 * it is removed.
 */
package app.chat2;

import android.util.Log;

import app.core.IMKit;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class TransferMonitor{
    public static TransferMonitor instance;

    /**
     * Holds one TransferProgress per key; a later put with the same key replaces the earlier
     * entry.
     */
    public final Map<String, TransferProgress> progressMap;

    public TransferMonitor() {
        progressMap = new HashMap<>();
    }

    public static TransferMonitor getInstance() {
        if (instance == null) {
            instance = new TransferMonitor();
        }
        return instance;
    }

    /**
     * Observers added before the key is registered are only logged and dropped; they are not
     * queued for later.
     */
    public void addProgressObserver(String key, Observer observer) {
        IMKit.logDebug("TransferMonitor", "addProgressObserver key=" + key);
        if (!progressMap.containsKey(key)) {
            Log.e("TransferMonitor", "No TransferProgress with key: " + key);
        } else {
            TransferProgress progress = progressMap.get(key);
            if (progress != null) {
                progress.addObserver(observer);
            } else {
                Log.e("TransferMonitor", "null TransferProgress with key: " + key);
            }
        }
    }

    public void putProgress(TransferProgress progress) {
        IMKit.logDebug("TransferMonitor", "putProgress: " + progress.getKey());
        this.progressMap.put(progress.key, progress);
    }

    public void removeProgressByKey(String key) {
        this.progressMap.remove(key);
    }

    public void removeProgress(TransferProgress progress) {
        this.removeProgressByKey(progress.key);
    }

    /**
     * Tracks two parts, base and added, and reports both as one combined percentage.
     */
    public static class TransferProgress extends Observable {

        public String key;
        public long addedTotal;
        public long addedDone;
        public long baseTotal;
        public long baseDone;

        public TransferProgress(String key) {
            IMKit.logDebug("TransferMonitor", "new TransferProgress with key: " + key);
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        /**
         * Example: base 50 of 100 plus added 25 of 100 gives 75 of 200, which is 37.5 and
         * truncates to 37; a total of 0 gives 0 rather than dividing by zero.
         */
        public int getPercent() {
            long total = this.baseTotal + this.addedTotal;
            long done = this.baseDone + this.addedDone;
            return total == 0L ? 0 : (int) ((double) done / (double) total * 100.0D);
        }

        /**
         * Setting a total marks the object changed without notifying, so observers see the new
         * total with the next done update.
         */
        public void setAddedTotal(long addedTotal) {
            this.addedTotal = addedTotal;
            this.setChanged();
        }

        /**
         * Notifies observers synchronously on the calling thread with no argument, so they read
         * the values through getPercent or the fields.
         */
        public void setAddedDone(long addedDone) {
            this.addedDone = addedDone;
            this.setChanged();
            this.notifyObservers();
        }

        public void setBaseTotal(long total) {
            this.baseTotal = total;
            this.setChanged();
        }

        public void setBaseDone(long done) {
            this.baseDone = done;
            this.setChanged();
            this.notifyObservers();
        }
    }
}
