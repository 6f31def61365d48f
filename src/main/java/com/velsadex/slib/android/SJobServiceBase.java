package com.velsadex.slib.android;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.SparseArray;

/**
 * A periodic job that calls the handler given to schedule() (kept for the life of the process).
 */
public class SJobServiceBase extends JobService {
    private static final long PERIOD_MS = 15 * 60 * 1000;
    private static final SparseArray<EventHandler> sHandlers = new SparseArray<>();

    public interface EventHandler {
        void onJob(Context context);
    }

    /**
     * Schedules job jobId on service cls; false when the system refused it.
     */
    public static boolean schedule(Context context, int jobId, Class<? extends SJobServiceBase> cls, EventHandler handler) {
        sHandlers.put(jobId, handler);
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(jobId, new ComponentName(context, cls)).setPeriodic(PERIOD_MS).build();
        return js.schedule(job) == JobScheduler.RESULT_SUCCESS;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        EventHandler h = sHandlers.get(params.getJobId());
        if (h != null)
            h.onJob(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
