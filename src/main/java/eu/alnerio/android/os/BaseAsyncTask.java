/*
 * Runs AsyncTask work on one shared, bounded thread pool and keeps process-wide counts of running
 * tasks, which it reports to registered listeners. start() hands the task to the pool, or to
 * execute() on releases before Honeycomb. onPreExecute raises the counts, and onPostExecute or
 * onCancelled lowers them. Every task changes the total, but only tasks built as reportable change
 * the reportable count and notify listeners.
 */
package eu.alnerio.android.os;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wrapper for {@link AsyncTask} setting automaticaly proper executor and simple lookup for running
 * tasks.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String TAG = "BaseAsyncTask";

    /**
     * Number of tasks that have passed onPreExecute and not yet reached onPostExecute or
     * onCancelled. It is shared by every instance.
     */
    private static Integer totalTasks = 0;
    /**
     * The part of totalTasks made up of reportable tasks. Listeners receive both counts.
     */
    private static Integer reportableTasks = 0;
    /**
     * Copy-on-write, so a listener can add or remove listeners from inside a callback while the
     * loops below iterate.
     */
    private static List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();
    private boolean reportable = true;
    private boolean cancelable = true;

    /**
     * A task made with no argument counts toward the total but sends no listener callbacks,
     * whatever the field's default says.
     */
    public BaseAsyncTask() {
        this(false);
    }

    public BaseAsyncTask(boolean reportable) {
        this.reportable = reportable;
    }

    private static int CPU_CORES = Runtime.getRuntime().availableProcessors();

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public final Thread newThread(Runnable r) {
            return new Thread(r, "BaseAsyncTask #" + mCount.getAndIncrement());
        }
    };

    // limit queue
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(256);

    /**
     * Threads above the core count start only once the 256-slot queue is full. When both threads
     * and queue are at their limits, the default policy throws RejectedExecutionException out of
     * start.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(CPU_CORES + 1,
            (CPU_CORES + 1) * 2, 1, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /**
     * Start an {@code AsyncTask} with custom {@link ThreadPoolExecutor}
     *
     * @param params Array of arguments to be passed to underlying processor
     * @return {@code this} for convenient method chaining
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public final BaseAsyncTask<Params, Progress, Result> start(Params... params) {
        // executeOnExecutor exists only from Honeycomb on, so older releases use execute and the
        // platform's executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // purge removes cancelled tasks still waiting in the queue, which frees slots before
            // this one is added.
            executor.purge();
            return (BaseAsyncTask<Params, Progress, Result>)
                    this.executeOnExecutor(executor, params);
        } else {
            return (BaseAsyncTask<Params, Progress, Result>)
                    this.execute(params);
        }
    }

    @Override
    protected void onCancelled() {
        synchronized (totalTasks) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this undoes the
            // increment from onPreExecute.
            totalTasks--;      // count only active tasks
            if (reportable) {
                reportableTasks--;
                for (StateListener listener : stateListeners) {
                    listener.onAsyncTaskFinished(reportableTasks, totalTasks);
                }
            }
        }


        super.onCancelled();
    }

    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static void removeStateListener(StateListener listener) {
        if (stateListeners.contains(listener)) {
            stateListeners.remove(listener);
        }
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        synchronized (totalTasks) {
            // Counts rise on the UI thread before doInBackground runs. For example, with 2
            // reportable tasks and 1 other running, a new reportable task reports (3, 4).
            totalTasks++;
            if (reportable) {
                reportableTasks++;
                for (StateListener listener : stateListeners) {
                    listener.onAsyncTaskStarted(reportableTasks, totalTasks);
                }
            }
        }

    }

    @Override
    protected void onPostExecute(Result result) {
        synchronized (totalTasks) {
            // For example, when a reportable task finishes while the counts are (3, 4), it reports
            // (2, 3).
            totalTasks--;
            if (reportable) {
                reportableTasks--;
                for (StateListener listener : stateListeners) {
                    listener.onAsyncTaskFinished(reportableTasks, totalTasks);
                }
            }
        }


        super.onPostExecute(result);
    }

    /**
     * Implement for receiving updates on count of running tasks.
     */
    public static interface StateListener {
        /**
         * @param reportableCounter Count of reportable tasks running at some time.
         * @param totalCounter Count of all tasks running at some time.
         */
        void onAsyncTaskStarted(int reportableCounter, int totalCounter);
        void onAsyncTaskFinished(int reportableCounter, int totalCounter);
    }
}
