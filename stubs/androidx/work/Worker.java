/*
 * Stand-in for androidx.work.Worker (WorkManager is not served by the registries here): the
 * members that this SDK's workers use.
 */
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context appContext;

    public Worker(Context context, WorkerParameters params) {
        appContext = context.getApplicationContext();
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public abstract Result doWork();

    public static final class Result {
        private Result() {}

        public static Result success() {
            return new Result();
        }
    }
}
