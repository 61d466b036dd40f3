/*
 * Runs Cabinet.sync in the background through JobScheduler, as a one-shot run shortly after
 * changes and as a six-hourly periodic run. Both jobs are persisted, need any network, and share
 * onStartJob, which does the work on Cabinet.NET and reports back on the main thread.
 */
package ru.raldara.cabinet;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Фоновая синхронизация через JobScheduler: разовая вскоре после изменений и периодическая.
 */
public final class SyncJob extends JobService {
	private static final int SOON = 27001;
	private static final int PERIODIC = 27002;
	private final Set<JobParameters> active = new HashSet<>();

	private static JobInfo.Builder builder(Context context, int id) {
		return new JobInfo.Builder(id, new ComponentName(context, SyncJob.class))
				.setPersisted(true)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
	}

	static void soon(Context context) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		// The one-shot job is scheduled only if none is pending, so a burst of changes leads to
		// one run about 15 seconds after the first change, retried with exponential backoff from
		// 30 seconds.
		if (scheduler.getPendingJob(SOON) == null)
			scheduler.schedule(builder(context, SOON)
					.setMinimumLatency(15_000)
					.setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
					.build());
	}

	static void periodic(Context context) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		if (scheduler.getPendingJob(PERIODIC) == null)
			scheduler.schedule(builder(context, PERIODIC).setPeriodic(6 * 60 * 60_000).build());
	}

	static void cancel(Context context) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		scheduler.cancel(SOON);
		scheduler.cancel(PERIODIC);
	}

	@Override
	public boolean onStartJob(JobParameters parameters) {
		// Returning true tells the system the work goes on after this method returns; the job ends
		// through jobFinished or onStopJob.
		active.add(parameters);
		Cabinet.NET.execute(() -> {
			boolean retry = false;
			try {
				Cabinet cabinet = Cabinet.instance(this);
				try {
					cabinet.sync();
				} finally {
					// needsRetry is read even when sync throws. If Cabinet.instance itself throws,
					// retry stays false.
					retry = cabinet.needsRetry();
				}
			} catch (Exception ignored) {
				// Ошибки не прерывают задание; решение о повторе берётся из needsRetry().
			}
			boolean shouldRetry = retry;
			// active меняется только на главном потоке, где вызываются onStartJob и onStopJob.
			mainHandler().post(() -> {
				// remove returns false once onStopJob has run, so jobFinished is never called for
				// a job the system already stopped.
				if (active.remove(parameters)) jobFinished(parameters, shouldRetry);
			});
		});
		return true;
	}

	private Handler mainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	@Override
	public boolean onStopJob(JobParameters parameters) {
		active.remove(parameters);
		// Returning true asks the system to reschedule the stopped job.
		return true;
	}
}
