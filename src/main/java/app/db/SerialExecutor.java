/*
 * Runs submitted tasks one at a time on a wrapped executor. Each task is wrapped so that, when it
 * ends, the next queued task is handed over. The lock guards both the queue and activeTask, and a
 * null activeTask means nothing is running or scheduled.
 */
package app.db;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import core.UnitValue;

import runtime.NullChecks;

public final class SerialExecutor implements Executor {
    private final Executor executor;
    private final ArrayDeque tasks;
    private Runnable activeTask;
    private final Object lock;

    public SerialExecutor(Executor executor) {
        NullChecks.checkParameterNotNull(executor, "executor");
        this.executor = executor;
        tasks = new ArrayDeque();
        lock = new Object();
    }

    private static final void runAndScheduleNext(Runnable command, SerialExecutor serialExecutor) {
        NullChecks.checkParameterNotNull(command, "$command");
        NullChecks.checkParameterNotNull(serialExecutor, "this$0");
        // The finally block lets the queue advance even when a task throws; without it, later
        // tasks would wait forever.
        try {
            command.run();
        } finally {
            serialExecutor.scheduleNext();
        }
    }

    public final void scheduleNext() {
        synchronized (lock) {
            Object next = tasks.poll();
            // activeTask becomes null when the queue is empty, which lets the next execute call
            // start the chain again.
            this.activeTask = (Runnable) next;
            if (next != null) {
                executor.execute((Runnable) this.activeTask);
            }
            UnitValue unit = UnitValue.INSTANCE;
        }
    }

    @Override
    public void execute(final Runnable command) {
        NullChecks.checkParameterNotNull(command, "command");
        synchronized (lock) {
            tasks.offer((Runnable) () -> runAndScheduleNext(command, this));
            // A chain is started only when none is running; otherwise the running task's finally
            // block picks this one up.
            if (activeTask == null) {
                scheduleNext();
            }
            UnitValue unit = UnitValue.INSTANCE;
        }
    }
}
