/*
 * Registers the four candy critter entity types, their spawn eggs and the candy foods, gives each
 * type its attributes, and lists eggs and candy in the mod's creative tab. On a fixed server tick
 * schedule, roam picks players in the Candy realm who have few live critters nearby and searches
 * for a usable spot with ground. It hands that spot to group, which rolls a species and herd size
 * and places each member through spawn. Both ground and spawn return null for an unsuitable
 * position, and callers then try another spot. debug builds a per-critter snapshot of the critters
 * around a player.
 */
package dev.arcana.magic.candy;

import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The Candy Kingdom's critters and everything they drop, plus the little herds that wander it.
 */
@EventBusSubscriber(modid = "arcana")
public final class CandyCritters {
    public static EntityType<GummyBear> GUMMY_BEAR;
    public static EntityType<GingerbreadMan> GINGERBREAD_MAN;
    public static EntityType<Mallow> MALLOW;
    public static EntityType<PeppermintSnail> PEPPERMINT_SNAIL;

    /**
     * Holds one food item per gummy colour, filled in index order during item registration so that
     * GUMMY[i] matches GummyBear.COLOURS[i].
     */
    public static final Item[] GUMMY = new Item[GummyBear.COLOURS.length];
    public static Item GINGERBREAD_COOKIE, MARSHMALLOW, TOASTED_MARSHMALLOW, PEPPERMINT;

    private static final List<Item> EGGS = new ArrayList<>();
    private static final List<Item> CANDY = new ArrayList<>();

    // Herd spawning: how often, how far around a player to count, and the most allowed near one.
    static final int EVERY = 60;
    /**
     * The player's box is inflated by 64 blocks on each side, so the counted area is roughly 128
     * blocks across.
     */
    static final int NEAR = 64;
    static final int MOST = 10;
    static final int LEAVE = 96;

    private CandyCritters() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The spawn eggs below take suppliers, so they read GUMMY_BEAR and the other type fields
        // when needed rather than when each egg is constructed.
        event.register(Registries.ENTITY_TYPE, helper -> {
            GUMMY_BEAR = type(helper, "gummy_bear", GummyBear::new, 0.6f, 1.0f, 0.78f);
            GINGERBREAD_MAN = type(helper, "gingerbread_man", GingerbreadMan::new, 0.6f, 1.0f, 0.84f);
            MALLOW = type(helper, "mallow", Mallow::new, 0.8f, 0.85f, 0.55f);
            PEPPERMINT_SNAIL = type(helper, "peppermint_snail", PeppermintSnail::new, 0.7f, 0.8f, 0.5f);
        });
        event.register(Registries.ITEM, helper -> {
            // Spawn egg base and spot colours.
            egg(helper, "gummy_bear", () -> GUMMY_BEAR, 15022155, 16241980);
            egg(helper, "gingerbread_man", () -> GINGERBREAD_MAN, 11887915, 16774374);
            egg(helper, "mallow", () -> MALLOW, 16774894, 16169167);
            egg(helper, "peppermint_snail", () -> PEPPERMINT_SNAIL, 16052462, 13904442);
            // Every colour gets a fast-eating gummy that grants Jump Boost for 300 ticks.
            for (int i = 0; i < GUMMY.length; i++) {
                GUMMY[i] = candy(helper, "gummy_bear_" + GummyBear.COLOURS[i],
                        food(2, 0.3f).fast(), new MobEffectInstance(MobEffects.JUMP, 300, 0));
            }
            GINGERBREAD_COOKIE = candy(helper, "gingerbread_cookie", food(4, 0.5f), null);
            MARSHMALLOW = candy(helper, "marshmallow", food(2, 0.2f).fast(),
                    new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0));
            TOASTED_MARSHMALLOW = candy(helper, "toasted_marshmallow", food(5, 0.6f),
                    new MobEffectInstance(MobEffects.SLOW_FALLING, 400, 0));
            PEPPERMINT = candy(helper, "peppermint", food(1, 0.2f).fast(),
                    new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 300, 0));
        });
    }

    private static <T extends CandyCritter> EntityType<T> type(RegisterEvent.RegisterHelper<EntityType<?>> helper,
            String name, EntityType.EntityFactory<T> factory, float width, float height, float eye) {
        EntityType<T> type = EntityType.Builder.of(factory, MobCategory.CREATURE)
                .sized(width, height).eyeHeight(eye).clientTrackingRange(8).build("arcana:" + name);
        helper.register(MagicContent.id(name), type);
        return type;
    }

    private static void egg(RegisterEvent.RegisterHelper<Item> helper, String name,
            Supplier<? extends EntityType<? extends CandyCritter>> type, int base, int spots) {
        DeferredSpawnEggItem egg = new DeferredSpawnEggItem(type, base, spots, new Item.Properties());
        helper.register(MagicContent.id(name + "_spawn_egg"), egg);
        EGGS.add(egg);
    }

    private static FoodProperties.Builder food(int nutrition, float saturation) {
        // alwaysEdible lets a player eat candy even with a full hunger bar.
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturation).alwaysEdible();
    }

    private static Item candy(RegisterEvent.RegisterHelper<Item> helper, String name,
            FoodProperties.Builder food, MobEffectInstance effect) {
        // A chance of 1.0 applies the effect every time the food is eaten; a null effect leaves
        // plain food, as with the cookie.
        if (effect != null) food.effect(effect, 1.0f);
        Item item = new Item(new Item.Properties().food(food.build()));
        helper.register(MagicContent.id(name), item);
        CANDY.add(item);
        return item;
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Each type registered above needs its attribute set put here, so adding a species means
        // adding a line in both places.
        event.put(GUMMY_BEAR, GummyBear.attributes().build());
        event.put(GINGERBREAD_MAN, GingerbreadMan.attributes().build());
        event.put(MALLOW, Mallow.attributes().build());
        event.put(PEPPERMINT_SNAIL, PeppermintSnail.attributes().build());
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Eggs and candy go only into the tab whose id is MagicContent.id("arcana"), with eggs
        // listed before candy.
        if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) return;
        EGGS.forEach(event::accept);
        CANDY.forEach(event::accept);
    }

    /**
     * The herds. Every {@link #EVERY} ticks, near each player in the Candy realm with fewer than
     * {@link #MOST} critters around, may spawn a herd 18 to 44 blocks away.
     */
    @SubscribeEvent
    public static void roam(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every EVERY ticks, only on ticks where the counter modulo 60 equals 7, for
        // example ticks 7, 67 and 127.
        if (server.getTickCount() % EVERY != 7) return;
        ServerLevel level = server.getLevel(RealmTravel.CANDY);
        if (level == null) return;
        if (level.players().isEmpty()) return;
        // Nothing spawns when the realm has no players or the mob spawning game rule is off.
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;
        Guard.run("Candy critters", () -> {
            for (ServerPlayer player : List.copyOf(level.players())) {
                if (!player.isAlive() || player.isSpectator()) continue;
                // Only living critters count, so dying ones do not hold back new herds.
                int near = level.getEntitiesOfClass(CandyCritter.class,
                        player.getBoundingBox().inflate(NEAR), LivingEntity::isAlive).size();
                // nextInt(1) is always 0, so with fewer than 4 critters nearby a herd is always
                // attempted. With 4 to 9 critters it is attempted one time in three, and with 10
                // or more it is never attempted.
                if (near >= MOST || level.random.nextInt(near < 4 ? 1 : 3) != 0) continue;
                for (int attempt = 0; attempt < 8; attempt++) {
                    double angle = level.random.nextDouble() * Math.PI * 2;
                    // Candidate spots lie on a ring from 18 to just under 44 blocks from the
                    // player, at a random angle.
                    double dist = 18 + level.random.nextDouble() * 26;
                    int x = (int) Math.floor(player.getX() + Math.cos(angle) * dist);
                    int z = (int) Math.floor(player.getZ() + Math.sin(angle) * dist);
                    BlockPos spot = ground(level, x, z, player.getY());
                    // Up to eight spots are tried, and the search stops at the first one where at
                    // least one critter actually spawned.
                    if (spot != null && group(level, spot) > 0) break;
                }
            }
        });
    }

    /** Spawns a herd of one random species around {@code at}; returns how many spawned. */
    static int group(ServerLevel level, BlockPos at) {
        int roll = level.random.nextInt(100);
        // A roll of 0 to 99 gives gummy bears 35 percent, mallows 30, peppermint snails 20 and
        // gingerbread men 15. For example, a roll of 70 fails the <35 and <65 tests, passes <85,
        // and yields a snail.
        EntityType<? extends CandyCritter> type = roll < 35 ? GUMMY_BEAR
                : roll < 65 ? MALLOW : roll < 85 ? PEPPERMINT_SNAIL : GINGERBREAD_MAN;
        // Herd sizes are 2 to 4 gummy bears, 1 to 3 mallows, 1 or 2 snails, or a lone gingerbread
        // man.
        int count = type == GUMMY_BEAR ? 2 + level.random.nextInt(3)
                : type == MALLOW ? 1 + level.random.nextInt(3)
                : type == PEPPERMINT_SNAIL ? 1 + level.random.nextInt(2) : 1;
        int made = 0;
        // Makes up to three times the herd size in attempts, so a herd of 3 gets at most 9 tries.
        // The first member uses at itself, and the rest re-pick ground within 3 blocks in x and z,
        // using at's height as the reference.
        for (int i = 0; i < count * 3 && made < count; i++) {
            BlockPos spot = i == 0 ? at : ground(level,
                    at.getX() + level.random.nextInt(7) - 3, at.getZ() + level.random.nextInt(7) - 3, at.getY());
            if (spot != null && spawn(level, type, spot) != null) made++;
        }
        return made;
    }

    public static <T extends CandyCritter> T spawn(ServerLevel level, EntityType<T> type, BlockPos at) {
        // Refuses positions in unloaded chunks, beyond the world border, or where the type's spawn
        // box would collide with blocks.
        if (!level.hasChunkAt(at) || !level.getWorldBorder().isWithinBounds(at)) return null;
        if (!level.noCollision(type.getSpawnAABB(at.getX() + 0.5, at.getY(), at.getZ() + 0.5))) return null;
        T critter = type.create(level);
        if (critter == null) return null;
        critter.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.random.nextFloat() * 360, 0);
        critter.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.NATURAL, null);
        // A null result means nothing was added; group counts only non-null returns.
        return level.addFreshEntity(critter) ? critter : null;
    }

    /** A dry, flat-ish place for something small to stand — or null, and nothing spawns. */
    static BlockPos ground(ServerLevel level, int x, int z, double near) {
        // Checks that the column's chunk is loaded before any heightmap read.
        if (!level.hasChunk(x >> 4, z >> 4)) return null;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // y is the block just above the highest motion-blocking non-leaf block. A column is
        // rejected if y is within two blocks of the world floor, or more than 32 blocks above or
        // below near, the player's height.
        if (y <= level.getMinBuildHeight() + 2 || Math.abs(y - near) > 32) return null;
        BlockPos at = new BlockPos(x, y, z);
        BlockPos below = at.below();
        // The spot itself and the block below must hold no fluid, and the block below must have a
        // sturdy top face.
        if (!level.getFluidState(at).isEmpty() || !level.getFluidState(below).isEmpty()
                || !level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return null;
        // Reject cliff edges: ground four blocks away in any direction must be within three blocks of height.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            int nx = x + side.getStepX() * 4, nz = z + side.getStepZ() * 4;
            // A neighbour in an unloaded chunk is skipped rather than treated as a cliff.
            if (!level.hasChunk(nx >> 4, nz >> 4)) continue;
            // For example, with y at 70, a neighbour height of 74 differs by 4 and rejects the
            // spot, while 73 passes.
            if (Math.abs(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, nx, nz) - y) > 3) return null;
        }
        return at;
    }

    /** The state of the critters near a player, for debugging. */
    public static Map<String, Object> debug(ServerPlayer player) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, Object>> near = new ArrayList<>();
        // The filter accepts every critter, including dying ones that roam leaves out of its
        // count.
        for (CandyCritter critter : player.serverLevel().getEntitiesOfClass(CandyCritter.class,
                player.getBoundingBox().inflate(NEAR), e -> true)) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("id", critter.getId());
            one.put("type", BuiltInRegistries.ENTITY_TYPE.getKey(critter.getType()).getPath());
            // Coordinates are rounded to one decimal: 12.345 becomes 123.45, which rounds to 123
            // and gives 12.3.
            one.put("pos", List.of(Math.round(critter.getX() * 10) / 10.0, Math.round(critter.getY() * 10) / 10.0,
                    Math.round(critter.getZ() * 10) / 10.0));
            one.put("health", Math.round(critter.getHealth() * 10) / 10.0);
            one.put("action", critter.action());
            // With a partial tick of 0, this reports the ticks since the action began, truncated
            // to a long.
            one.put("age", (long) critter.actionAge(0.0f));
            one.put("dying", critter.deathTime);
            one.put("fire", critter.isOnFire());
            // Only gummy bears report a colour, read from COLOURS by their colour index.
            if (critter instanceof GummyBear bear) one.put("colour", GummyBear.COLOURS[bear.colour()]);
            near.add(one);
        }
        out.put("critters", near);
        return out;
    }
}
