// Stand-in for Minecraft's EntityType: a registered kind of entity with its factory, category, size and flags.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static final EntityType<Allay> ALLAY = register("allay", Builder.<Allay>of(Allay::new, MobCategory.CREATURE).sized(0.35f, 0.6f));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5f, 1.975f));
    public static final EntityType<Arrow> ARROW = register("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5f, 0.5f));
    public static final EntityType<Blaze> BLAZE = register("blaze", Builder.<Blaze>of(Blaze::new, MobCategory.MONSTER).sized(0.6f, 1.8f).fireImmune());
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display", Builder.<Display.BlockDisplay>of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0f, 0.0f));
    public static final EntityType<Breeze> BREEZE = register("breeze", Builder.<Breeze>of(Breeze::new, MobCategory.MONSTER).sized(0.6f, 1.77f));
    public static final EntityType<Camel> CAMEL = register("camel", Builder.<Camel>of(Camel::new, MobCategory.CREATURE).sized(1.7f, 2.375f));
    public static final EntityType<Cat> CAT = register("cat", Builder.<Cat>of(Cat::new, MobCategory.CREATURE).sized(0.6f, 0.7f));
    public static final EntityType<Cow> COW = register("cow", Builder.<Cow>of(Cow::new, MobCategory.CREATURE).sized(0.9f, 1.4f));
    public static final EntityType<Creeper> CREEPER = register("creeper", Builder.<Creeper>of(Creeper::new, MobCategory.MONSTER).sized(0.6f, 1.7f));
    public static final EntityType<Drowned> DROWNED = register("drowned", Builder.<Drowned>of(Drowned::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<ElderGuardian> ELDER_GUARDIAN = register("elder_guardian", Builder.<ElderGuardian>of(ElderGuardian::new, MobCategory.MONSTER).sized(1.9975f, 1.9975f));
    public static final EntityType<Evoker> EVOKER = register("evoker", Builder.<Evoker>of(Evoker::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<EndCrystal> END_CRYSTAL = register("end_crystal", Builder.<EndCrystal>of(EndCrystal::new, MobCategory.MISC).sized(2.0f, 2.0f));
    public static final EntityType<EvokerFangs> EVOKER_FANGS = register("evoker_fangs", Builder.<EvokerFangs>of(EvokerFangs::new, MobCategory.MISC).sized(0.5f, 0.8f));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5f, 0.5f));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block", Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98f, 0.98f));
    public static final EntityType<LargeFireball> FIREBALL = register("fireball", Builder.<LargeFireball>of(LargeFireball::new, MobCategory.MISC).sized(1.0f, 1.0f));
    public static final EntityType<Ghast> GHAST = register("ghast", Builder.<Ghast>of(Ghast::new, MobCategory.MONSTER).sized(4.0f, 4.0f).fireImmune());
    public static final EntityType<Goat> GOAT = register("goat", Builder.<Goat>of(Goat::new, MobCategory.CREATURE).sized(0.9f, 1.3f));
    public static final EntityType<Interaction> INTERACTION = register("interaction", Builder.<Interaction>of(Interaction::new, MobCategory.MISC).sized(0.0f, 0.0f));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = register("item_display", Builder.<Display.ItemDisplay>of(Display.ItemDisplay::new, MobCategory.MISC).sized(0.0f, 0.0f));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).sized(0.0f, 0.0f).noSave());
    public static final EntityType<Phantom> PHANTOM = register("phantom", Builder.<Phantom>of(Phantom::new, MobCategory.MONSTER).sized(0.9f, 0.5f));
    public static final EntityType<Piglin> PIGLIN = register("piglin", Builder.<Piglin>of(Piglin::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<PiglinBrute> PIGLIN_BRUTE = register("piglin_brute", Builder.<PiglinBrute>of(PiglinBrute::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Pillager> PILLAGER = register("pillager", Builder.<Pillager>of(Pillager::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<ThrownPotion> POTION = register("potion", Builder.<ThrownPotion>of(ThrownPotion::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Builder.<Skeleton>of(Skeleton::new, MobCategory.MONSTER).sized(0.6f, 1.99f));
    public static final EntityType<SmallFireball> SMALL_FIREBALL = register("small_fireball", Builder.<SmallFireball>of(SmallFireball::new, MobCategory.MISC).sized(0.3125f, 0.3125f));
    public static final EntityType<Snowball> SNOWBALL = register("snowball", Builder.<Snowball>of(Snowball::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", Builder.<ThrownTrident>of(ThrownTrident::new, MobCategory.MISC).sized(0.5f, 0.5f));
    public static final EntityType<Warden> WARDEN = register("warden", Builder.<Warden>of(Warden::new, MobCategory.MONSTER).sized(0.9f, 2.9f).fireImmune());
    public static final EntityType<Witch> WITCH = register("witch", Builder.<Witch>of(Witch::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<WitherBoss> WITHER = register("wither", Builder.<WitherBoss>of(WitherBoss::new, MobCategory.MONSTER).sized(0.9f, 3.5f).fireImmune());
    public static final EntityType<WitherSkull> WITHER_SKULL = register("wither_skull", Builder.<WitherSkull>of(WitherSkull::new, MobCategory.MISC).sized(0.3125f, 0.3125f));
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = register("wither_skeleton", Builder.<WitherSkeleton>of(WitherSkeleton::new, MobCategory.MONSTER).sized(0.7f, 2.4f).fireImmune());
    public static final EntityType<Wolf> WOLF = register("wolf", Builder.<Wolf>of(Wolf::new, MobCategory.CREATURE).sized(0.6f, 0.85f));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<ZombifiedPiglin> ZOMBIFIED_PIGLIN = register("zombified_piglin", Builder.<ZombifiedPiglin>of(ZombifiedPiglin::new, MobCategory.MONSTER).sized(0.6f, 1.95f).fireImmune());
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>of(null, MobCategory.MISC).sized(0.6f, 1.8f).eyeHeight(1.62f).noSave().noSummon());
    /**
     * This type and the ones below it, except enderman and spider, are registered with a null
     * factory. So create gives null for them, spawn gives null, and loading a tag with their id
     * gives an empty result. In Minecraft, each of these types builds its own mob.
     */
    public static final EntityType<Mob> BOGGED = register("bogged", Builder.<Mob>of(null, MobCategory.MONSTER).sized(0.6f, 1.99f));
    public static final EntityType<Mob> DONKEY = register("donkey", Builder.<Mob>of(null, MobCategory.CREATURE).sized(1.4f, 1.5f));
    public static final EntityType<EnderMan> ENDERMAN = register("enderman", Builder.<EnderMan>of(EnderMan::new, MobCategory.MONSTER).sized(0.6f, 2.9f));
    public static final EntityType<Mob> HOGLIN = register("hoglin", Builder.<Mob>of(null, MobCategory.MONSTER).sized(1.3965f, 1.4f));
    public static final EntityType<Mob> HORSE = register("horse", Builder.<Mob>of(null, MobCategory.CREATURE).sized(1.3965f, 1.6f));
    public static final EntityType<Mob> HUSK = register("husk", Builder.<Mob>of(null, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Mob> LLAMA = register("llama", Builder.<Mob>of(null, MobCategory.CREATURE).sized(0.9f, 1.87f));
    public static final EntityType<Mob> MAGMA_CUBE = register("magma_cube", Builder.<Mob>of(null, MobCategory.MONSTER).sized(0.52f, 0.52f));
    public static final EntityType<Mob> MARKER = register("marker", Builder.<Mob>of(null, MobCategory.MISC).sized(0.0f, 0.0f));
    public static final EntityType<Mob> MOOSHROOM = register("mooshroom", Builder.<Mob>of(null, MobCategory.CREATURE).sized(0.9f, 1.4f));
    public static final EntityType<Mob> MULE = register("mule", Builder.<Mob>of(null, MobCategory.CREATURE).sized(1.4f, 1.6f));
    public static final EntityType<Mob> PARROT = register("parrot", Builder.<Mob>of(null, MobCategory.CREATURE).sized(0.5f, 0.9f));
    public static final EntityType<Mob> PIG = register("pig", Builder.<Mob>of(null, MobCategory.CREATURE).sized(0.9f, 0.9f));
    public static final EntityType<Mob> SHEEP = register("sheep", Builder.<Mob>of(null, MobCategory.CREATURE).sized(0.9f, 1.3f));
    public static final EntityType<Spider> SPIDER = register("spider", Builder.<Spider>of(Spider::new, MobCategory.MONSTER).sized(1.4f, 0.9f));
    public static final EntityType<Mob> STRAY = register("stray", Builder.<Mob>of(null, MobCategory.MONSTER).sized(0.6f, 1.99f));
    public static final EntityType<Mob> STRIDER = register("strider", Builder.<Mob>of(null, MobCategory.CREATURE).sized(0.9f, 1.7f));
    public static final EntityType<Mob> TRADER_LLAMA = register("trader_llama", Builder.<Mob>of(null, MobCategory.CREATURE).sized(0.9f, 1.87f));
    public static final EntityType<Mob> VINDICATOR = register("vindicator", Builder.<Mob>of(null, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Mob> ZOGLIN = register("zoglin", Builder.<Mob>of(null, MobCategory.MONSTER).sized(1.3965f, 1.4f));
    public static final EntityType<Mob> ZOMBIE_VILLAGER = register("zombie_villager", Builder.<Mob>of(null, MobCategory.MONSTER).sized(0.6f, 1.95f));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean canSerialize;
    private final boolean canSummon;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
                      boolean canSerialize, boolean canSummon, int clientTrackingRange, int updateInterval, String id) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.canSerialize = canSerialize;
        this.canSummon = canSummon;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.id = id;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(location);
    }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return byString(tag.getString("id")).map(type -> {
            Entity entity = type.create(level);
            if (entity != null) entity.load(tag);
            return entity;
        });
    }

    // Makes the entity a tag describes, with its saved passengers riding it; the function may swap or drop each one.
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        // A RuntimeException thrown while loading the tag propagates out of here. Minecraft
        // catches it on this path, logs a warning and treats the tag as giving no entity.
        Entity entity = create(tag, level).map(onLoad).orElse(null);
        if (entity == null || !tag.contains("Passengers")) return entity;
        var passengers = tag.getList("Passengers", 10);
        for (int i = 0; i < passengers.size(); i++) {
            Entity passenger = loadEntityRecursive(passengers.getCompound(i), level, onLoad);
            if (passenger != null) passenger.startRiding(entity, true);
        }
        return entity;
    }

    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    // Made, placed and set up through NeoForge's FinalizeSpawnEvent (a cancelled spawn is not added), then added to the level.
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        T entity = create(level);
        if (entity == null) return null;
        // Minecraft wraps this random yaw into the range -180 to 180 degrees, while this stub
        // leaves it anywhere from 0 up to 360.
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.random.nextFloat() * 360.0f, 0.0f);
        if (entity instanceof Mob mob) {
            mob.setYHeadRot(mob.getYRot());
            mob.yBodyRot = mob.getYRot();
            net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos), spawnType, null);
            if (mob.isSpawnCancelled()) return null;
        }
        // Only this entity is added, so passengers it already carries are not, no ambient sound is
        // played, and a failed add returns null. Minecraft adds the entity together with its
        // passengers through addFreshEntityWithPassengers, plays a mob's ambient sound and returns
        // the entity whatever the add did.
        return level.addFreshEntity(entity) ? entity : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) { return entity.getType() == this ? (T) entity : null; }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.getHolderOrThrow(ResourceKey.create(Registries.ENTITY_TYPE, getKey(this)));
    }

    public boolean is(TagKey<EntityType<?>> tag) { return builtInRegistryHolder().is(tag); }

    public MobCategory getCategory() { return category; }

    public EntityDimensions getDimensions() { return dimensions; }

    public float getWidth() { return dimensions.width(); }

    public float getHeight() { return dimensions.height(); }

    public AABB getSpawnAABB(double x, double y, double z) {
        float half = getWidth() / 2.0f;
        return new AABB(x - half, y, z - half, x + half, y + getHeight(), z + half);
    }

    public boolean fireImmune() { return fireImmune; }

    public boolean canSerialize() { return canSerialize; }

    public boolean canSummon() { return canSummon; }

    public String getDescriptionId() {
        ResourceLocation key = getKey(this);
        return key != null ? key.toLanguageKey("entity") : "entity." + id.replace(':', '.');
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public String toShortString() {
        ResourceLocation key = getKey(this);
        return key != null ? key.getPath() : id;
    }

    public ResourceKey<LootTable> getDefaultLootTable() {
        ResourceLocation key = getKey(this);
        return ResourceKey.create(Registries.LOOT_TABLE, key.withPrefix("entities/"));
    }

    @Override
    public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);
        private boolean fireImmune;
        private boolean serialize = true;
        private boolean summon = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }

        public Builder<T> noSave() {
            serialize = false;
            return this;
        }

        public Builder<T> noSummon() {
            summon = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            updateInterval = interval;
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, fireImmune, serialize, summon, clientTrackingRange, updateInterval, id);
        }
    }
}
