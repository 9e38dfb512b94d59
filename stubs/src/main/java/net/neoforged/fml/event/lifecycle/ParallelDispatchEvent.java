// Stand-in for FML's ParallelDispatchEvent: a setup event whose enqueued work runs after every listener has seen it.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class ParallelDispatchEvent extends Event implements IModBusEvent {
    private record Work(Runnable work, CompletableFuture<Void> done) {}
    private final List<Work> queued = new ArrayList<>();

    /**
     * Only queues; the work runs when runEnqueuedWork is called, not by a loader.
     */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queued.add(new Work(work, done));
        return done;
    }

    // Runs the queued work in order; returns what failed.
    public List<Throwable> runEnqueuedWork() {
        List<Throwable> failures = new ArrayList<>();
        for (int i = 0; i < queued.size(); i++) {
            Work w = queued.get(i);
            try {
                w.work.run();
                w.done.complete(null);
            } catch (Throwable t) {
                w.done.completeExceptionally(t);
                failures.add(t);
            }
        }
        queued.clear();
        return failures;
    }
}
