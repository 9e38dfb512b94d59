package dev.arcana.magic.fire;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.PassiveHooks;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Fire Fist's {@link PassiveHooks}. This object is stable and delegates every call to the
 * implementation installed through {@link #fist(PassiveHooks)}, so the implementation can be
 * swapped without changing the hooks' identity.
 */
public final class FirePassives {

    /**
     * Volatile, so a newly installed implementation is seen by the server thread on its next call
     * without locking; it starts as NONE, so calls before install do nothing NONE does not do.
     */
    private static volatile PassiveHooks fist = PassiveHooks.NONE;

    private FirePassives() {}

    /** Installed implementation of the Fire Fist passives. Last writer wins. */
    public static void fist(PassiveHooks hooks) {
        // Null is rejected here, so the delegating methods never meet a null implementation.
        fist = Objects.requireNonNull(hooks);
    }

    /**
     * Every method reads the field afresh, so a call made during a swap reaches either the old or
     * the new implementation, never a mix.
     */
    public static final PassiveHooks FIRE_FIST = new PassiveHooks() {
        @Override
        public void enable(ServerPlayer player, MagicCatalog.Spell spell) {
            fist.enable(player, spell);
        }

        @Override
        public boolean tick(ServerPlayer player) {
            return fist.tick(player);
        }

        @Override
        public boolean survivesRiding(ServerPlayer player) {
            return fist.survivesRiding(player);
        }

        @Override
        public boolean second(ServerPlayer player, MagicCatalog.Spell spell) {
            return fist.second(player, spell);
        }

        @Override
        public void disable(ServerPlayer player, boolean recoil, boolean quiet) {
            fist.disable(player, recoil, quiet);
        }

        @Override
        public String released(MagicCatalog.Spell spell, boolean recoil) {
            return fist.released(spell, recoil);
        }

        @Override
        public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
            return fist.releasedText(spell, recoil);
        }
    };
}
