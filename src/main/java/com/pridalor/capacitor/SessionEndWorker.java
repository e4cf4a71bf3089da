package com.pridalor.capacitor;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Ends the session once 30 s have passed with nothing in the foreground. */
public final class SessionEndWorker extends Worker {
    public SessionEndWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        SessionTracker.getInstance().endSessionFromWorker(getApplicationContext());
        return Result.success();
    }
}
