/*
 * Runs as a scheduled job: it initialises entitlements and the content store, then starts
 * fetchContent with a NarrationDownloader holding these job parameters.
 */
package ir.fenrirel.poetbooks;

import app.billing.ContentStore;
import app.billing.Entitlements;
import app.billing.NarrationDownloader;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class NevaMessageJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Entitlements.init(this);
        ContentStore.init(this);
        ContentStore.fetchContent(new NarrationDownloader(this, params));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the stopped job.
        return true;
    }
}
