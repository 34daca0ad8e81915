// Stand-in for WorkManager's OneTimeWorkRequest: a worker class to run once, with its input.
package androidx.work;

public final class OneTimeWorkRequest {
    final Class<? extends Worker> workerClass;
    /**
     * The request carries only the worker class and its input, while the real one also has an id,
     * tags and constraints.
     */
    final Data inputData;

    private OneTimeWorkRequest(Class<? extends Worker> workerClass, Data inputData) {
        this.workerClass = workerClass;
        this.inputData = inputData;
    }

    /** Stand-in for OneTimeWorkRequest.Builder. */
    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private Data inputData = new Data.Builder().build();

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, inputData);
        }
    }
}
