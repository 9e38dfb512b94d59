package dev.arcana.magic.arts;

import dev.arcana.magic.arts.newspells.SoulConcord;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * One engine for every spell that does something over time. Tasks are stepped once per server
 * tick, each under its caster's casting context, and are finished with a {@link Reason} when
 * they stop. Tasks live in memory only and are dropped when the server stops.
 *
 * <p>Tasks started during a tick are queued and join the running set at the start of the next
 * tick.
 */
@EventBusSubscriber(modid = "arcana")
public final class ArtsTasks {

    /** One scheduled effect. Anything that must outlive the running code lives in {@link #data}. */
    public static final class Task {
        public final java.util.UUID id = java.util.UUID.randomUUID();
        /** Who is running it, and the spell they are running. The caster is looked up again every tick. */
        public final java.util.UUID owner;
        public final String spell;
        public ServerLevel level;
        public long born;
        public final int duration;
        final Step step;
        final End end;
        boolean ended;
        /** Whatever the task needs to recall between steps or at its end. */
        public final Map<String, Object> data = new HashMap<>();
        /** Keeps the task running while its caster is offline, dead or in another level. */
        public boolean detached;
        /** Called when the caster changes dimension; see {@link #followsCaster}. */
        private java.util.function.Consumer<ServerPlayer> travel;

        /** The casting context captured when the task was created; restored around each step and the ending. */
        final Object past = PastCasting.capture();

        Task(ServerPlayer owner, String spell, int duration, Step step, End end) {
            this.owner = owner.getUUID();
            this.spell = spell;
            this.level = owner.serverLevel();
            this.born = level.getGameTime();
            this.duration = duration;
            this.step = step;
            this.end = end;
        }

        /** Ticks since it began. */
        public int age() { return (int) (level.getGameTime() - born); }

        @SuppressWarnings("unchecked")
        public <T> T get(String key) { return (T) data.get(key); }

        public Task put(String key, Object value) { data.put(key, value); return this; }

        /**
         * Keep this task running when its caster changes dimension.
         *
         * <p>Without it a task ends once its caster leaves the level it started in. With it,
         * {@code travel} is called with the caster in their new dimension and the task moves
         * there. The task is cancelled instead when the caster enters a prison realm or is
         * captured, and a task holding a captured casting context never follows.
         */
        public Task followsCaster(java.util.function.Consumer<ServerPlayer> relocate) {
            this.travel = relocate;
            return this;
        }
    }

    /** @return true to keep running. */
    public interface Step { boolean run(Task task, ServerPlayer caster, int age); }

    public interface End { void run(Task task, ServerPlayer caster, Reason reason); }

    public enum Reason { DONE, EXPIRED, CASTER_GONE, CANCELLED, FAILED }

    private static final java.util.List<Task> TASKS = new java.util.ArrayList<>();
    private static final java.util.List<Task> ADDED = new java.util.ArrayList<>();

    public static Task start(ServerPlayer caster, String spell, int duration, Step step, End end) {
        // Tasks go into ADDED, never straight into TASKS, so a task started from inside a step
        // does not change the running list; it joins at the start of the next tick. A duration
        // below 1 is raised to 1, and a null ending becomes one that does nothing, so finish never
        // needs a null check.
        Task task = new Task(caster, spell, Math.max(1, duration), step, end == null ? (t, c, r) -> {} : end);
        ADDED.add(task);
        return task;
    }

    /** A task that merely waits: the common case for an effect that fires once, later. */
    public static Task later(ServerPlayer caster, String spell, int delay, Step action) {
        // The task lasts delay + 1 ticks so the step at age == delay runs before expiry. With
        // delay 20, the action fires at age 20, and the step returns false, which ends the task as
        // DONE rather than EXPIRED.
        return start(caster, spell, delay + 1, (t, c, age) -> {
            if (age >= delay) { action.run(t, c, age); return false; }
            return Boolean.TRUE;
        }, null);
    }

    public static void cancel(Task task) {
        if (task == null) return;
        // The task is taken out of the queue before finishing. finish also removes it, but a
        // queued task still ends only once, because ended is set first.
        ADDED.remove(task);
        finish(task, task.level.getServer(), Reason.CANCELLED);
    }

    public static void cancel(java.util.UUID owner, String spell) {
        // A copy is iterated because finish removes the task from TASKS, and an ending may start
        // or cancel other tasks.
        for (Task t : java.util.List.copyOf(TASKS)) {
            if (!t.ended && t.owner.equals(owner) && t.spell.equals(spell)) finish(t, t.level.getServer(), Reason.CANCELLED);
        }
        // Queued tasks are matched without the ended check. A queued task that was already
        // finished is removed from ADDED by finish, so it cannot still be here.
        for (Task t : java.util.List.copyOf(ADDED)) {
            if (t.owner.equals(owner) && t.spell.equals(spell)) { ADDED.remove(t); finish(t, t.level.getServer(), Reason.CANCELLED); }
        }
    }

    /** The tasks belonging to this caster for this spell. Empty when there are none. */
    public static List<Task> of(UUID owner, String spell) {
        var all = new ArrayList<Task>();
        for (Task t : TASKS) {
            if (!t.ended && t.owner.equals(owner) && t.spell.equals(spell)) all.add(t);
        }
        // Tasks queued this tick count too, so running() is true straight after start().
        for (Task t : ADDED) {
            if (t.owner.equals(owner) && t.spell.equals(spell)) all.add(t);
        }
        return all;
    }

    public static boolean running(UUID owner, String spell) { return !of(owner, spell).isEmpty(); }

    private static void finish(Task t, net.minecraft.server.MinecraftServer server, Reason reason) {
        // Setting ended before anything else makes finish run only once per task. If the ending
        // cancels the same task again, that call returns here.
        if (t.ended) return;
        t.ended = true;
        TASKS.remove(t); ADDED.remove(t);
        var caster = ArtsProxies.player(server, t.owner);
        // caster may be null when the caster is offline. The casting context is then not resumed,
        // and the ending gets a null caster.
        Guard.always("Arcana Arts (" + t.spell + ") ending", () -> {
            // The ending runs under the same casting context as the steps.
            try (var here = caster == null ? null : PastCasting.resume(t.past);
                    var concord = SoulConcord.aim(caster, t.spell)) {
                t.end.run(t, caster, reason);
            } catch (Exception e) {
                throw e instanceof RuntimeException r ? r : new IllegalStateException(e);
            }
        });
    }

    @SubscribeEvent
    public static void tick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        var server = event.getServer();
        // Queued tasks join here, before stepping, so a task started during the last tick gets its
        // first step now with age 0 on the same clock.
        if (!ADDED.isEmpty()) { TASKS.addAll(ADDED); ADDED.clear(); }
        for (Task t : java.util.List.copyOf(TASKS)) {
            if (t.ended) continue;
            var caster = ArtsProxies.player(server, t.owner);
            // While the caster is leaving the End, tasks that follow them wait for the return.
            boolean awaitingReturn = caster != null && caster.wonGame && t.travel != null;
            if (awaitingReturn) continue;
            // Ends when the caster is offline, dead or in another level, unless the task is detached.
            boolean present = caster != null && caster.isAlive() && caster.serverLevel() == t.level;
            // A detached task keeps stepping even when caster is null, so its step must accept a
            // null caster.
            if (!present && !t.detached) { finish(t, server, Reason.CASTER_GONE); continue; }
            int age = t.age();
            // Expiry is checked before the step, so a task of duration N steps at ages 0 to N-1
            // and then ends as EXPIRED.
            if (age >= t.duration) { finish(t, server, Reason.EXPIRED); continue; }
            // A one-element array lets the lambda hand back the step's result. The result stays
            // false if Guard.run fails before the step returns.
            boolean[] keep = new boolean[]{false};
            // Each step runs with the task's casting context restored and aimed for its caster.
            boolean ok = Guard.run("Arcana Arts (" + t.spell + ")", () -> {
                try (var here = caster == null ? null : PastCasting.resume(t.past);
                        var concord = SoulConcord.aim(caster, t.spell)) {
                    keep[0] = t.step.run(t, caster, age);
                } catch (Exception e) {
                    throw e instanceof RuntimeException r ? r : new IllegalStateException(e);
                }
            });
            // A step that throws ends its task as FAILED; the other tasks still run this tick.
            if (!ok) { finish(t, server, Reason.FAILED); continue; }
            if (!keep[0]) finish(t, server, Reason.DONE);
        }
    }

    /**
     * Moves tasks set up with {@link Task#followsCaster} into the caster's new dimension. Tasks
     * are cancelled instead when the caster lands in a prison realm or has been captured.
     */
    @SubscribeEvent
    public static void changed(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        var tasks = new ArrayList<Task>(TASKS);
        tasks.addAll(ADDED);
        for (Task t : tasks) {
            // Only tasks with a travel callback follow the caster. A captured casting context
            // (past not null) never follows, and a task already in the caster's level is left
            // alone. Queued tasks are included so that a task started this tick also moves.
            if (t.ended || t.travel == null || t.past != null || !t.owner.equals(p.getUUID()) || t.level == p.level()) continue;
            if (dev.arcana.magic.prison.PrisonRealms.isPrison(p.level()) || dev.arcana.magic.prison.PrisonRealms.captured(p)) {
                finish(t, p.server, Reason.CANCELLED);
                continue;
            }
            t.travel.accept(p);
            // Shift the start onto the new level's clock so the age carries over.
            t.born += (p.level().getGameTime() - t.level.getGameTime());
            // born is shifted before level is replaced, because the shift reads the old level's
            // clock.
            t.level = p.serverLevel();
        }
    }

    /**
     * Leaving the End through its exit portal is reported as a respawn; treat it as a dimension
     * change.
     */
    @SubscribeEvent
    public static void respawned(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (event.isEndConquered()) {
            // A dimension-change event is built from the End to the player's current dimension so
            // the same rules apply.
            changed(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(
                    event.getEntity(), net.minecraft.world.level.Level.END, event.getEntity().level().dimension()));
        }
    }

    @SubscribeEvent
    public static void stopped(net.neoforged.neoforge.event.server.ServerStoppedEvent e) { TASKS.clear(); ADDED.clear(); }

    /**
     * Queued tasks are counted as well.
     */
    public static int count() { return TASKS.size() + ADDED.size(); }

    private ArtsTasks() {}
}
