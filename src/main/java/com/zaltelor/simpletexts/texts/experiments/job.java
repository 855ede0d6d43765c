/*
 * Runs as a scheduled job that starts MyFirebaseMessagingService and calls rhome.schedule with the
 * application context. Any exception is logged under the "texts" tag instead of failing the job.
 */
package com.zaltelor.simpletexts.texts.experiments;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import com.zaltelor.simpletexts.texts.MyFirebaseMessagingService;
import com.zaltelor.simpletexts.texts.rhome;

public class job extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Log.d("texts", "job started");
            Intent startServiceIntent = new Intent(getApplicationContext(), MyFirebaseMessagingService.class);
            getApplicationContext().startService(startServiceIntent);
            rhome.schedule(getApplicationContext());
        } catch (Exception e) {
            Log.e("texts", "onStartJob: " + e.getLocalizedMessage());
        }
        // The work above is done, so false ends the job and releases its wakelock.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to retry the job if the system stops it before it
        // finishes.
        return true;
    }
}
