// Stand-in for Minecraft's GameEvent: a kind of world event (a step, an explosion...) and how far it is heard; the level only names them.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_DESTROY = event();
    public static final Holder<GameEvent> BLOCK_PLACE = event();
    public static final Holder<GameEvent> EAT = event();
    public static final Holder<GameEvent> ENTITY_DAMAGE = event();
    public static final Holder<GameEvent> ENTITY_DIE = event();
    public static final Holder<GameEvent> EXPLODE = event();
    public static final Holder<GameEvent> HIT_GROUND = event();
    public static final Holder<GameEvent> PRIME_FUSE = event();
    public static final Holder<GameEvent> STEP = event();

    // Heard within 16 blocks, as most vanilla game events are.
    private static Holder<GameEvent> event() {
        return Holder.direct(new GameEvent(16));
    }

    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity source) {
            return new Context(source, null);
        }

        public static Context of(BlockState state) {
            return new Context(null, state);
        }

        public static Context of(Entity source, BlockState state) {
            return new Context(source, state);
        }
    }
}
