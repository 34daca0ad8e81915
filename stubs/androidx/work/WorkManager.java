// Stand-in for WorkManager (the real library's resources clash with the support library's in the
// build). Work has no constraints here: each enqueued request is run once, in order, on one
// background thread, by a new instance of its Worker class built with the application context.
// enqueue returns the run, so a caller can wait for it.
package androidx.work;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public final class WorkManager {
    private static WorkManager instance;

    private final Context context;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "WorkManager");
            thread.setDaemon(true);
            return thread;
        }
    });

    private WorkManager(Context context) {
        this.context = context;
    }

    /** The instance of the running application (which the real library sets up at start). */
    public static synchronized WorkManager getInstance() {
        Context application = ActivityThread.currentApplication();
        if (instance == null || instance.context != application) {
            instance = new WorkManager(application);
        }
        return instance;
    }

    public Future<?> enqueue(final OneTimeWorkRequest request) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Worker worker = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                            .newInstance(context, new WorkerParameters(request.inputData));
                    worker.doWork();
                } catch (ReflectiveOperationException e) {
                    Log.e("WorkManager", "Could not create worker " + request.workerClass.getName(), e);
                }
            }
        });
    }
}
