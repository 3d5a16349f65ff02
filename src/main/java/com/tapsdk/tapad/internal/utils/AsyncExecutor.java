/*
 * Runs SDK background work on a shared bounded thread pool and delivers results on the main
 * thread. executeIO wraps a Callable so that its result or exception is posted through runOnMain.
 * Submission goes through tryExecute, which turns a rejection into a telemetry report and a false
 * return. Pool threads come from a factory that names them and reports their uncaught exceptions
 * through the same telemetry path.
 */
package com.tapsdk.tapad.internal.utils;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * SDK 内部通用后台任务的统一入口。
 *
 * 线程池通过 newBoundedExecutor 使用有界队列，饱和时由 AbortPolicy 抛出
 * RejectedExecutionException，而不是无界堆积。
 * 工作线程的未捕获异常与被拒绝的任务都会上报。
 */
public final class AsyncExecutor {

    /**
     * IO 池的规模由 CPU 数量派生。
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * IO_QUEUE_CAPACITY 是 IO 池的排队上限，超出的任务被直接拒绝。
     */
    private static final int IO_CORE_THREADS = Math.max(2, Math.min(CPU_COUNT / 2, 4));
    /**
     * Worked sizes: with 8 CPUs the pool has 4 core threads, 8 maximum threads and a 32-slot
     * queue; with 2 CPUs it has 2, 4 and 16.
     */
    private static final int IO_MAX_THREADS = Math.max(4, Math.min(CPU_COUNT, 8));
    private static final int IO_QUEUE_CAPACITY = Math.max(16, Math.min(CPU_COUNT * 4, 32));

    /**
     * ThreadPoolExecutor starts threads beyond the core count only once the queue is full. Tasks
     * are rejected only when the queue is full and the maximum number of threads are busy.
     */
    private static final ThreadPoolExecutor IO_EXECUTOR = newBoundedExecutor(
            IO_CORE_THREADS,
            IO_MAX_THREADS,
            IO_QUEUE_CAPACITY,
            "TapAd-IO"
    );

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface ResultCallback<T> {
        /** 后台任务成功完成的回调，可在其中访问运行结果。 */
        void onSuccess(T data);

        /** 后台任务抛出的异常回调。 */
        void onError(Exception error);
    }

    /**
     * 在 IO 池提交一个后台任务，回调在主线程执行。
     * 任务为空或线程池饱和时回调 onError。
     */
    public static <T> void executeIO(Callable<T> task, ResultCallback<T> callback) {
        if (task == null) {
            if (callback != null) {
                // runOnMain runs the task inline when called on the main thread, so there onError
                // fires before executeIO returns.
                runOnMain(() -> callback.onError(new IllegalArgumentException("IO task is null")));
            }
            return;
        }
        if (!tryExecuteIO(() -> {
            // Only Exception is caught here. An Error thrown by the task reaches the worker
            // thread's uncaught-exception handler, and no callback runs.
            try {
                T result = task.call();
                if (callback != null) {
                    runOnMain(() -> callback.onSuccess(result));
                }
            } catch (Exception e) {
                if (callback != null) {
                    runOnMain(() -> callback.onError(e));
                }
            }
        })) {
            // tryExecute has already reported the rejection; this only informs the caller.
            if (callback != null) {
                runOnMain(() -> callback.onError(new RejectedExecutionException("TapAd IO executor is saturated")));
            }
        }
    }

    public static ThreadPoolExecutor newBoundedExecutor(
            int coreThreads,
            int maxThreads,
            int queueCapacity,
            String threadName
    ) {
        // Threads above the core count exit after 60 seconds idle; core threads stay alive.
        return new ThreadPoolExecutor(
                coreThreads,
                maxThreads,
                60L,
                TimeUnit.SECONDS,
                // 有界工作队列：饱和时由 AbortPolicy 拒绝任务
                new LinkedBlockingQueue<>(queueCapacity),
                threadFactory(threadName),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    /**
     * 上报线程池相关的故障：被拒绝的任务或工作线程未捕获的异常。
     */
    private static void reportThreadPoolException(Throwable error, String threadName) {
        HashMap<String, Object> param = new HashMap<>();
        // String.valueOf turns a null message into the text "null" instead of failing.
        param.put("error_msg", String.valueOf(error.getMessage()));
        param.put("error_stack_trace", Arrays.toString(error.getStackTrace()));
        param.put("thread_name", threadName == null ? "" : threadName);
        CoreMediationTelemetryBridge.reportFact(
                DirichletProtocol.MediationLifecycleFact.THREAD_POOL_EXCEPTION, param);
    }

    public static void runOnMain(Runnable task) {
        // Comparing loopers tells whether the caller is already on the main thread, where no
        // posting is needed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    private static ThreadFactory threadFactory(String threadName) {
        return runnable -> {
            // Every thread from one factory gets the same name, so reports identify the pool
            // rather than a single thread.
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(false);
            thread.setUncaughtExceptionHandler((failedThread, error) -> {
                reportThreadPoolException(error, failedThread.getName());
            });
            return thread;
        };
    }

    /**
     * 以失败容忍的方式提交任务：执行器饱和时上报并返回 false，而不是抛出。
     * 只捕获 RejectedExecutionException。
     */
    public static boolean tryExecute(ThreadPoolExecutor executor, Runnable task) {
        if (task == null) {
            return false;
        }
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            // The name recorded is the submitting thread's, because rejection happens in the
            // caller.
            reportThreadPoolException(e, Thread.currentThread().getName());
            return false;
        }
    }

    public static boolean tryExecuteIO(Runnable task) {
        return tryExecute(IO_EXECUTOR, task);
    }
}
