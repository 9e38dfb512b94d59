/*
 * Gives a wandering gummy mob a colour, one of six, held in synced entity data. The colour is
 * saved by name, picks the loot table, and is set at random at spawn. The colour's int is always
 * taken modulo the colour count, so any int, however stored, maps to a valid name. The Silly goal
 * idles the bear: it rolls for a sit or a hop, shows the matching action id for its length, and on
 * stop clears only those two ids. Damage resets the action id to 0, and canContinueToUse ends the
 * goal early.
 */
package dev.arcana.magic.candy;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Gummy bears in six colours, each with its own loot table. They wander
 * around and every so often sit down or hop in place.
 */
public final class GummyBear extends CandyCritter {

    // Action ids:
    public static final int SIT = 1;    // short squish-sit
    public static final int HOP = 2;    // little hop on the spot
    /**
     * Length of a hop in goal ticks; the sit length is rolled in Silly.start.
     */
    public static final int HOP_TICKS = 20;

    /** Colour names; saved by name and used in the per-colour loot table paths. */
    public static final String[] COLOURS =
            {"red", "orange", "yellow", "green", "blue", "purple"};

    /**
     * Synced so clients can read the colour; the raw int is reduced by floorMod on every get and
     * set.
     */
    private static final EntityDataAccessor<Integer> COLOUR =
            SynchedEntityData.defineId(GummyBear.class, EntityDataSerializers.INT);

    public GummyBear(EntityType<? extends GummyBear> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(COLOUR, 0);   // set in finalizeSpawn; 0 is a real colour
    }

    /**
     * floorMod keeps the index in 0..5 even for negatives: 7 gives 1 (orange) and -1 gives 5
     * (purple).
     */
    public int colour() { return Math.floorMod(this.entityData.get(COLOUR), COLOURS.length); }
    public void setColour(int colour) { this.entityData.set(COLOUR, Math.floorMod(colour, COLOURS.length)); }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.7));
        this.goalSelector.addGoal(2, new Silly());
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /** Spawn colour is random. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level,
            DifficultyInstance difficulty, MobSpawnType reason,
            @org.jetbrains.annotations.Nullable SpawnGroupData data) {
        // Random index 0..5, set before the superclass spawn logic runs.
        this.setColour(level.getRandom().nextInt(COLOURS.length));
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Colour", COLOURS[colour()]);   // by name, so reorders don't rewrite worlds
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing or unknown name matches no entry, which leaves the current colour in place.
        for (int i = 0; i < COLOURS.length; i++) {
            if (COLOURS[i].equals(tag.getString("Colour"))) this.setColour(i);
        }
    }

    @Override
    protected ResourceKey<LootTable> getDefaultLootTable() {
        // Example: colour 2 resolves to arcana:entities/gummy_bear/yellow.
        return ResourceKey.create(Registries.LOOT_TABLE,
                ResourceLocation.fromNamespaceAndPath(
                        "arcana", "entities/gummy_bear/" + COLOURS[colour()]));
    }

    @Override
    public int deathTicks() { return 38; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hit = super.hurt(source, amount);
        // Only on the server, after damage has landed, and while the mob is still alive; this
        // clears a sit or hop id, and the goal then ends through hurtTime.
        if (hit && !this.level().isClientSide && this.isAlive()) this.act(0);
        return hit;
    }

    // Squishy noises.
    @Override protected SoundEvent getAmbientSound() { return SoundEvents.SLIME_SQUISH_SMALL; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.SLIME_HURT_SMALL; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.SLIME_DEATH_SMALL; }
    @Override protected float getSoundVolume() { return 0.5F; }
    @Override public int getAmbientSoundInterval() { return 160; }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) { this.squeak(SoundEvents.SLIME_SQUISH_SMALL, 0.12F, 1.8F); }

    /** The idling goal: sit down for a few seconds or hop in place. Rolls more
     *  often while a player is within 6 blocks. The sit holds action 1, the hop
     *  action 2 for HOP_TICKS. */
    private final class Silly extends Goal {
        /**
         * Ticks left in the current sit or hop.
         */
        private int left;

        /**
         * No LOOK flag, so the look-at-player and look-around goals can still turn the head during
         * a sit or hop.
         */
        Silly() { this.setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP)); }

        @Override public boolean canUse() {
            if (!GummyBear.this.onGround() || GummyBear.this.isInWater() || GummyBear.this.hurtTime > 0) return false;
            // Skips idling for 200 ticks after being hurt by a mob.
            if (GummyBear.this.getLastHurtByMob() != null
                    && GummyBear.this.tickCount - GummyBear.this.getLastHurtByMobTimestamp() < 200) return false;  // recently hurt
            boolean audience = GummyBear.this.level().getNearestPlayer(GummyBear.this, 6) != null;
            // One chance in 140 per check with a player within 6 blocks, otherwise one in 420.
            int odds = audience ? 140 : 420;
            return GummyBear.this.random.nextInt(odds) == 0;
        }

        @Override public void start() {
            GummyBear.this.getNavigation().stop();
            // nextInt(5) gives 0..4, and only 0 and 1 pass, so two chances in five.
            boolean sit = GummyBear.this.random.nextInt(5) < 2;          // 40 % sit, 60 % hop
            GummyBear.this.act(sit ? SIT : HOP);
            // A sit lasts 70 + 0..109, so 70 to 179 ticks.
            this.left = sit ? 70 + GummyBear.this.random.nextInt(110)
                            : HOP_TICKS;
            if (sit) GummyBear.this.squeak(SoundEvents.SLIME_SQUISH_SMALL, 0.4F, 1.4F);
            else GummyBear.this.squeak(SoundEvents.SLIME_JUMP_SMALL, 0.45F, 1.7F);
        }
        @Override public boolean canContinueToUse() {
            return this.left > 0 && GummyBear.this.hurtTime == 0 && GummyBear.this.isAlive();
        }
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void tick() {
            this.left--;
            // left is decremented first, so from 20 it reaches 5 on the 15th tick.
            if (GummyBear.this.action() == HOP && this.left == 5) {
                // second squish near the end of the hop
                GummyBear.this.squeak(SoundEvents.SLIME_SQUISH_SMALL, 0.4F, 1.9F);
            }
        }
        @Override public void stop() {
            // Any other action id set while the goal ran is left as it is.
            if (GummyBear.this.action() == SIT || GummyBear.this.action() == HOP) GummyBear.this.act(0);
        }
    }
}
