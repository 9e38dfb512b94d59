// Stand-in for Minecraft's GameEvent: a kind of world event (a step, an explosion...) and how far it is heard; the level only names them.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_DESTROY = register("block_destroy");
    public static final Holder<GameEvent> BLOCK_PLACE = register("block_place");
    public static final Holder<GameEvent> EAT = register("eat");
    public static final Holder<GameEvent> ENTITY_DAMAGE = register("entity_damage");
    public static final Holder<GameEvent> ENTITY_DIE = register("entity_die");
    public static final Holder<GameEvent> EXPLODE = register("explode");
    public static final Holder<GameEvent> HIT_GROUND = register("hit_ground");
    public static final Holder<GameEvent> PRIME_FUSE = register("prime_fuse");
    public static final Holder<GameEvent> STEP = register("step");

    private static Holder<GameEvent> register(String name) {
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
