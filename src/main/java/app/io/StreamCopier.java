package app.io;

/**
 * Holds the callback of a copy loop that reports its progress.
 */
public final class StreamCopier {

    private StreamCopier() {
    }

    public interface ProgressListener {

        /**
         * @param total        bytes copied so far
         * @param currentBytes size of the chunk just copied
         */
        void onProgress(long total, int currentBytes);

    }

}
