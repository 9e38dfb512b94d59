// Stand-in for Minecraft's GameEvent: a kind of world event (a step, an explosion...) and how far it is heard, registered with vanilla's tags.
package net.minecraft.world.level.gameevent;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.GameEventTags;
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
    public static final Holder<GameEvent> PROJECTILE_SHOOT = register("projectile_shoot");
    public static final Holder<GameEvent> STEP = register("step");

    // Vanilla's game event tags, for the events above: a warden hears them all; a sneaking maker's steps, landings and shots go unheard.
    static {
        MappedRegistry<GameEvent> registry = (MappedRegistry<GameEvent>) BuiltInRegistries.GAME_EVENT;
        registry.bindTag(GameEventTags.WARDEN_CAN_LISTEN, List.of(BLOCK_DESTROY, BLOCK_PLACE, EAT, ENTITY_DAMAGE, ENTITY_DIE, EXPLODE,
                HIT_GROUND, PRIME_FUSE, PROJECTILE_SHOOT, STEP));
        registry.bindTag(GameEventTags.IGNORE_VIBRATIONS_SNEAKING, List.of(HIT_GROUND, PROJECTILE_SHOOT, STEP));
    }

    // Registered under its vanilla id, heard within 16 blocks as most vanilla game events are.
    private static Holder<GameEvent> register(String name) {
        return Registry.registerForHolder(BuiltInRegistries.GAME_EVENT, ResourceLocation.withDefaultNamespace(name), new GameEvent(16));
    }

    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity source) {
            return new Context(source, null);
        }

        public static Context of(Entity source, BlockState state) {
            return new Context(source, state);
        }
    }
}
