/*
 * Stand-in for androidx.work.WorkManager (WorkManager is not served by the registries here).
 * Unique work runs in this process only, posted on the main looper after its initial delay; it
 * does not survive a process restart as the real scheduler's does.
 */
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class WorkManager {
    private static final Map<String, Runnable> PENDING = new HashMap<>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Context appContext;

    private WorkManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public static WorkManager getInstance(Context context) {
        return new WorkManager(context);
    }

    public void enqueueUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        synchronized (PENDING) {
            // REPLACE, the only policy: the pending work of this name gives way to the new one.
            cancelUniqueWork(name);
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    synchronized (PENDING) {
                        PENDING.remove(name, this);
                    }
                    try {
                        request.workerClass
                                .getConstructor(Context.class, WorkerParameters.class)
                                .newInstance(appContext, new WorkerParameters())
                                .doWork();
                    } catch (Exception e) {
                        Log.w("WorkManager", "work " + name + " failed: " + e);
                    }
                }
            };
            PENDING.put(name, run);
            HANDLER.postDelayed(run, request.delayMs);
        }
    }

    public void cancelUniqueWork(String name) {
        synchronized (PENDING) {
            Runnable run = PENDING.remove(name);
            if (run != null) {
                HANDLER.removeCallbacks(run);
            }
        }
    }
}
