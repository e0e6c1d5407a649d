// Stand-in for the server's scheduler: one main thread, a pool for async tasks, and tick timers
// and delayed tasks that run only when advance(ticks) moves the tick count on. settle() waits
// until the main thread, the async pool and the common fork-join pool have nothing left to do.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class StandInScheduler implements BukkitScheduler {
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> daemon(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> daemon(r, "Scheduler async"));
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final List<Task> timers = new ArrayList<>();
    private long currentTick;

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private final class Task implements BukkitTask {
        final int id = nextId.getAndIncrement();
        final Plugin plugin;
        final Runnable runnable;
        final boolean isAsync;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, boolean isAsync, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.isAsync = isAsync;
            this.period = period;
            this.nextTick = currentTick + delay;
        }

        void run() {
            try {
                if (!cancelled) runnable.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", e);
            }
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public void cancel() { cancelled = true; }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        Task task = new Task(plugin, runnable, false, 0, -1);
        submitted.incrementAndGet();
        main.execute(task::run);
        return task;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        Task task = new Task(plugin, runnable, true, 0, -1);
        submitted.incrementAndGet();
        asyncRunning.incrementAndGet();
        async.execute(() -> {
            try {
                task.run();
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
        return task;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return addTimer(new Task(plugin, runnable, false, delay, -1));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        return addTimer(new Task(plugin, runnable, false, delay, period));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable runnable, long delay, long period) {
        return addTimer(new Task(plugin, runnable, true, delay, period));
    }

    private synchronized BukkitTask addTimer(Task task) {
        timers.add(task);
        return task;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        timers.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
        timers.removeIf(task -> task.plugin == plugin);
    }

    public synchronized long getCurrentTick() { return currentTick; }

    /** Moves the tick count on, running each timer as often as it falls due; call on the main thread. */
    public void advance(long ticks) throws InterruptedException, ExecutionException {
        long target;
        synchronized (this) {
            target = currentTick + ticks;
        }
        while (true) {
            Task due;
            synchronized (this) {
                timers.removeIf(task -> task.cancelled);
                due = timers.stream().filter(task -> task.nextTick <= target)
                        .min((a, b) -> Long.compare(a.nextTick, b.nextTick)).orElse(null);
                if (due == null) {
                    currentTick = target;
                    return;
                }
                currentTick = due.nextTick;
                if (due.period < 0) timers.remove(due);
                else due.nextTick += Math.max(1, due.period);
            }
            if (due.isAsync) async.submit(due::run).get();
            else due.run();
        }
    }

    /** Runs work on the main thread and waits for it. */
    public <T> T callOnMain(Callable<T> work) throws InterruptedException, ExecutionException {
        return main.submit(work).get();
    }

    /** Waits, at most about the given time, until no task is queued or running. */
    public void settle(long timeoutMillis) throws InterruptedException, ExecutionException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            long before = submitted.get();
            ForkJoinPool.commonPool().awaitQuiescence(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            while (asyncRunning.get() > 0 && System.currentTimeMillis() < end) Thread.sleep(5);
            callOnMain(() -> null);
            if (before == submitted.get() && asyncRunning.get() == 0 && ForkJoinPool.commonPool().isQuiescent()) return;
        }
    }

    public void shutdown() {
        main.shutdown();
        async.shutdownNow();
    }
}
