/*
 * Stand-in for androidx.work.OneTimeWorkRequest (WorkManager is not served by the registries
 * here): a worker class and its initial delay.
 */
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest {
    final Class<? extends Worker> workerClass;
    final long delayMs;

    private OneTimeWorkRequest(Class<? extends Worker> workerClass, long delayMs) {
        this.workerClass = workerClass;
        this.delayMs = delayMs;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private long delayMs = 0L;

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInitialDelay(long duration, TimeUnit unit) {
            delayMs = unit.toMillis(duration);
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, delayMs);
        }
    }
}
