package app.crypto;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Executor;

/**
 * An executor that directs command execution to the given looper's thread
 */
public class MainThreadExecutor implements Executor {
    // Handler on the given looper, for posting
    public final Handler handler;

    public MainThreadExecutor(Looper looper) {
        // Initialize from the given looper
        handler = new Handler(looper, msg -> {
            // Only messages sent with what 0 and an ExecutorMessageTask reach this code; any other
            // code throws. Runnables from execute bypass it.
            switch (msg.what) {
                case 0:
                    ExecutorMessageTask task = (ExecutorMessageTask) msg.obj;

                    // Run the wrapped task
                    task.task.run();
                    break;
                default:
                    throw new IllegalStateException("Unrecognized message: " + msg.what);
            }
            // Message has been handled
            return true;
        });
    }

    /**
     * Commands run in posting order on the given looper's thread.
     */
    @Override
    public void execute(Runnable command) {
        // Post to the looper's thread
        handler.post(command);
    }

    /**
     * The handler runs the wrapped task field, never this class's own run method.
     */
    public class ExecutorMessageTask implements Runnable {
        public Runnable task;

        @Override
        public void run() {
            throw new NullPointerException();
        }
    }
}
