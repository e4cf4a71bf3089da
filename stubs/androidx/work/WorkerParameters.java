/*
 * Stand-in for androidx.work.WorkerParameters (WorkManager is not served by the registries
 * here). It carries nothing: the workers of this SDK read no parameters.
 */
package androidx.work;

public final class WorkerParameters {
    WorkerParameters() {}
}
