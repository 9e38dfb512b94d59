package dev.arcana.magic.arts;

import dev.arcana.util.Guard;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

/**
 * Cast interlocks. Every registered gate is asked before a cast; a gate refuses
 * by throwing {@link IllegalStateException}.
 */
public final class ArtsGates {
    public interface Gate {
        /**
         * Returns normally to allow the cast; throws {@link IllegalStateException}
         * to refuse it, its message being the reason. Any other exception is a
         * faulty gate and is recovered from without refusing the cast.
         */
        void check(ServerPlayer caster, String spellId);
    }

    /**
     * A copy-on-write list lets a gate register another gate while validate is iterating.
     */
    private static final List<Gate> GATES = new CopyOnWriteArrayList<>();

    public static void register(Gate g) {
        if (!GATES.contains(g)) GATES.add(g);
    }

    public static void validate(ServerPlayer caster, String spellId) {
        for (Gate g : GATES) {
            try {
                g.check(caster, spellId);
            } catch (IllegalStateException refusal) {
                // Only IllegalStateException refuses; it is rethrown at once, so later gates are
                // not asked.
                throw refusal;
            } catch (Throwable failure) {
                // Any other throwable, errors included, is logged and the loop continues, so a
                // broken gate never blocks casting.
                Guard.recovered("Arcana Arts (cast gates)", failure, caster);
            }
        }
    }

    private ArtsGates() {}
}
