// Stand-in for Minecraft's SpawnEggItem: an egg that spawns one entity type; eggs are found by type.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
        if (type != null) BY_ID.put(type, this);
    }

    public static SpawnEggItem byId(EntityType<?> type) { return BY_ID.get(type); }

    public EntityType<?> getDefaultType() { return defaultType; }

    // Used on a block: the egg's type spawns beside the clicked face (in the clicked block's place when it has no collision)
    // through EntityType.spawn; a spawned one uses up an egg (the game mode gives it back in creative).
    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Clicking a mob spawner does not set its entity here, unlike Minecraft.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        BlockPos clicked = context.getClickedPos();
        BlockPos at = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty() ? clicked : clicked.relative(context.getClickedFace());
        if (getDefaultType().spawn(level, at, MobSpawnType.SPAWN_EGG) != null) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
