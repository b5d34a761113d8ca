/*
 * Hands tasks to one shared cached thread pool, which reuses idle threads or starts new ones;
 * execute returns at once.
 */
package com.tt.ug.le.game;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程执行任务，结果由任务自己抛回主线程
 */
final class ThreadExecutor {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
