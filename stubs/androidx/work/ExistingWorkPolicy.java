/*
 * Stand-in for androidx.work.ExistingWorkPolicy (WorkManager is not served by the registries
 * here). Only the policy that this SDK uses.
 */
package androidx.work;

public enum ExistingWorkPolicy {
    /** Cancels pending work of the same name and schedules the new request. */
    REPLACE
}
