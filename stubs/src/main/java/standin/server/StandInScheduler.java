// Stand-in for the Paper server: the scheduler that ticks the server thread 20 times a second.
package standin.server;

import java.util.Comparator;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * One server thread runs the tasks that are due at each tick, in tick order and then in the
 * order they were scheduled. Between ticks it runs the console's work, so a command typed on
 * the console runs on the server thread as it would on a real server.
 */
public final class StandInScheduler implements BukkitScheduler {

    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final Logger log;
    private final Object lock = new Object();
    private final PriorityQueue<Task> pending = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.dueTick).thenComparingInt(task -> task.id));
    private final BlockingQueue<Runnable> consoleWork = new LinkedBlockingQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "Server async worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread thread;
    private volatile boolean running;
    /** The tick being run, or the last one run between ticks: delays count from it. */
    private long currentTick;
    /** The last tick whose due tasks have all run. */
    private long completedTick;

    StandInScheduler(final Logger log) {
        this.log = Objects.requireNonNull(log, "log");
        this.thread = new Thread(this::loop, "Server thread");
        thread.setDaemon(true);
    }

    void start() {
        running = true;
        thread.start();
    }

    /** Stops ticking; tasks still pending are dropped, as when a real server shuts down. */
    void stop() {
        running = false;
        if (Thread.currentThread() != thread) {
            try {
                thread.join(5_000);
            } catch (final InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        async.shutdown();
        synchronized (lock) {
            pending.clear();
            lock.notifyAll();
        }
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == thread;
    }

    /** Blocks the calling thread until the server thread has run {@code ticks} more ticks. */
    void waitTicks(final long ticks) throws InterruptedException {
        synchronized (lock) {
            final long target = completedTick + ticks;
            while (running && completedTick < target) {
                lock.wait();
            }
        }
    }

    /** Runs the work on the server thread and waits for its result. */
    <T> T callOnServerThread(final Callable<T> work) {
        if (isPrimaryThread()) {
            try {
                return work.call();
            } catch (final Exception exception) {
                throw exception instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception);
            }
        }
        final FutureTask<T> future = new FutureTask<>(work);
        consoleWork.add(future);
        try {
            while (true) {
                try {
                    return future.get(100, TimeUnit.MILLISECONDS);
                } catch (final TimeoutException notYet) {
                    // Once the server thread has ended nobody else will run it.
                    if (!thread.isAlive()) {
                        future.run();
                    }
                }
            }
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the server thread", interrupted);
        } catch (final ExecutionException failed) {
            throw failed.getCause() instanceof RuntimeException runtime
                    ? runtime : new IllegalStateException(failed.getCause());
        }
    }

    @Override
    public BukkitTask runTask(final Plugin plugin, final Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(final Plugin plugin, final Runnable task, final long delay) {
        final Task scheduled = new Task(checked(plugin), task, true);
        synchronized (lock) {
            // A delay below one tick still waits for the next tick, as on a real server.
            scheduled.dueTick = currentTick + Math.max(1, delay);
            pending.add(scheduled);
        }
        return scheduled;
    }

    @Override
    public BukkitTask runTaskAsynchronously(final Plugin plugin, final Runnable task) {
        final Task scheduled = new Task(checked(plugin), task, false);
        async.execute(() -> {
            if (!scheduled.cancelled) {
                scheduled.runLogged();
            }
        });
        return scheduled;
    }

    private Plugin checked(final Plugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register a task while disabled: " + plugin.getName());
        }
        return plugin;
    }

    private void loop() {
        long nextTick = System.nanoTime();
        while (running) {
            final long tick;
            synchronized (lock) {
                tick = ++currentTick;
            }
            while (true) {
                final Task due;
                synchronized (lock) {
                    due = pending.peek() != null && pending.peek().dueTick <= tick ? pending.poll() : null;
                }
                if (due == null || !running) {
                    break;
                }
                if (!due.cancelled) {
                    due.runLogged();
                }
            }
            synchronized (lock) {
                completedTick = tick;
                lock.notifyAll();
            }
            nextTick += TICK_NANOS;
            runConsoleWorkUntil(nextTick);
        }
    }

    private void runConsoleWorkUntil(final long deadline) {
        while (running) {
            final long left = deadline - System.nanoTime();
            if (left <= 0) {
                return;
            }
            try {
                final Runnable work = consoleWork.poll(left, TimeUnit.NANOSECONDS);
                if (work != null) {
                    work.run();
                }
            } catch (final InterruptedException interrupted) {
                return;
            }
        }
    }

    /** A scheduled task; cancelling it before it runs keeps it from running. */
    private final class Task implements BukkitTask {

        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable work;
        private final boolean sync;
        private long dueTick;
        private volatile boolean cancelled;

        private Task(final Plugin owner, final Runnable work, final boolean sync) {
            this.owner = owner;
            this.work = Objects.requireNonNull(work, "task");
            this.sync = sync;
        }

        private void runLogged() {
            try {
                work.run();
            } catch (final Throwable failure) {
                log.log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", failure);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            if (sync) {
                synchronized (lock) {
                    pending.remove(this);
                }
            }
        }
    }
}
