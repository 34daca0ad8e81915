// Stand-in for WorkManager's Worker: work done synchronously in doWork().
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context applicationContext;
    private final WorkerParameters workerParams;

    public Worker(Context context, WorkerParameters workerParams) {
        this.applicationContext = context.getApplicationContext();
        this.workerParams = workerParams;
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }

    public final Data getInputData() {
        return workerParams.inputData;
    }

    public abstract Result doWork();

    /** Stand-in for ListenableWorker.Result. */
    public static final class Result {
        private Result() {
        }

        /**
         * Only success() exists here, while the real Result also offers failure() and retry().
         */
        public static Result success() {
            return new Result();
        }
    }
}
