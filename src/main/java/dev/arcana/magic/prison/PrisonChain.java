/*
 * Drives a server-side chain entity through three synced phases: it climbs from a fixed anchor
 * toward a point by the rider's feet, follows that point while latched, then sinks back and
 * removes itself. create fills in the rider and anchor before the caller spawns it, and tick moves
 * it on each server tick. PrisonChains reads latched() to total drag and is told by die() when a
 * chain breaks. Phase and the game time of its last change live in synced data so clients see the
 * same state, while the rider's UUID is a server-only field.
 */
package dev.arcana.magic.prison;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A chain that rises from its anchor and latches onto the rider's feet. It lets
 * go and sinks back once the rider is no longer riding; killing it breaks the hold.
 */
public final class PrisonChain extends LivingEntity implements Enemy {
    /**
     * Stored as floats, so create narrows the Vec3's double coordinates and anchor() widens them
     * back.
     */
    private static final EntityDataAccessor<Vector3f> ANCHOR = SynchedEntityData.defineId(PrisonChain.class,
            EntityDataSerializers.VECTOR3);
    /**
     * Network id of the rider, synced for clients; -1 until create sets it. The server finds the
     * rider by the UUID field instead.
     */
    private static final EntityDataAccessor<Integer> RIDER = SynchedEntityData.defineId(PrisonChain.class, EntityDataSerializers.INT);
    /**
     * Holds RISING, LATCHED or RETRACTING; only defineSynchedData and the private phase setter
     * write it.
     */
    private static final EntityDataAccessor<Byte> PHASE = SynchedEntityData.defineId(PrisonChain.class, EntityDataSerializers.BYTE);
    /**
     * The game time at the last phase change. Retracting uses it to give up after 80 ticks.
     */
    private static final EntityDataAccessor<Integer> SINCE = SynchedEntityData.defineId(PrisonChain.class, EntityDataSerializers.INT);
    /**
     * Tint, masked to the low 24 bits by create; the default from defineSynchedData holds until
     * then.
     */
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.defineId(PrisonChain.class, EntityDataSerializers.INT);

    /**
     * Starting phase: the chain climbs toward the shackle point.
     */
    public static final byte RISING = 0;
    /** It holds the player's feet. */
    public static final byte LATCHED = 1;
    /** It lets go and sinks back to its anchor. */
    public static final byte RETRACTING = 2;

    /** How far the chain climbs per tick; within this it latches. */
    static final double RISE = 2.4;
    /** How far it sinks per tick once it lets go. */
    static final double SINK = 1.5;
    /** Longest stretch of the body from the shackle toward the anchor. */
    static final double BELOW = 1.3;
    /**
     * position() is the entity's bottom, so adding this gives its middle, which is the point all
     * movement code steers.
     */
    static final double HALF_HEIGHT = 0.65;

    /**
     * Set only by create and never saved; a chain built any other way has null here, so its first
     * server tick sends it straight to RETRACTING.
     */
    private UUID rider;

    public PrisonChain(EntityType<? extends PrisonChain> type, Level level) {
        super(type, level);
        // With gravity off and motion zeroed each tick, place is what moves the chain.
        setNoGravity(true);
        // Lets the renderer draw it even when its bounding box is outside the view.
        noCulling = true;
    }

    public static AttributeSupplier.Builder attributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 4.0);
    }

    /**
     * Builds but does not spawn the chain. SINCE starts at spawn time, and the entity is placed so
     * its middle sits at the anchor, ready for the first RISING step.
     */
    static PrisonChain create(ServerLevel level, ServerPlayer holder, Vec3 anchor, float hp, int color) {
        PrisonChain chain = new PrisonChain(PrisonEntities.CHAIN, level);
        chain.rider = holder.getUUID();
        chain.entityData.set(ANCHOR, new Vector3f((float) anchor.x, (float) anchor.y, (float) anchor.z));
        chain.entityData.set(RIDER, holder.getId());
        chain.entityData.set(COLOR, color & 0xFFFFFF);
        chain.entityData.set(SINCE, (int) level.getGameTime());
        // Max health is raised first, or setHealth would clamp hp to the 100 default.
        AttributeInstance max = chain.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) {
            max.setBaseValue(hp);
        }
        chain.setHealth(hp);
        chain.setPos(anchor.x, anchor.y - HALF_HEIGHT, anchor.z);
        return chain;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ANCHOR, new Vector3f());
        builder.define(RIDER, -1);
        builder.define(PHASE, RISING);
        builder.define(SINCE, 0);
        builder.define(COLOR, 0x8F5BD7);
    }

    public Vec3 anchor() {
        Vector3f a = entityData.get(ANCHOR);
        return new Vec3(a.x, a.y, a.z);
    }

    public int riderId() {
        return entityData.get(RIDER);
    }

    public byte phase() {
        return entityData.get(PHASE);
    }

    public int since() {
        return entityData.get(SINCE);
    }

    public int color() {
        return entityData.get(COLOR);
    }

    public UUID rider() {
        return rider;
    }

    /** Alive and holding the rider's feet. */
    public boolean latched() {
        return isAlive() && phase() == LATCHED;
    }

    /**
     * Each phase change also stamps SINCE, which the RETRACTING timeout counts from.
     */
    private void phase(byte phase) {
        entityData.set(PHASE, phase);
        entityData.set(SINCE, (int) level().getGameTime());
    }

    /** Where the chain grips the feet: nudged toward the anchor, a little above the feet. */
    public static Vec3 shackle(Vec3 feet, Vec3 anchor) {
        // Only the horizontal offset to the anchor counts; under 0.01 blocks it is dropped rather
        // than normalized. Example: feet (0,70,0) and anchor (3,65,4) give (0.6,0,0.8) scaled to
        // (0.132,0,0.176), so the shackle is (0.132,70.35,0.176).
        Vec3 side = new Vec3(anchor.x - feet.x, 0.0, anchor.z - feet.z);
        side = side.lengthSqr() < 1.0E-4 ? Vec3.ZERO : side.normalize().scale(0.22);
        return feet.add(side).add(0.0, 0.35, 0.0);
    }

    /** The chain entity itself: from the shackle down toward the anchor, never below it. */
    static Vec3 body(Vec3 shackle, Vec3 anchor) {
        Vec3 down = anchor.subtract(shackle);
        double length = down.length();
        // Steps up to BELOW from the shackle toward the anchor, or lands on the anchor if it is
        // nearer; a zero length keeps the shackle to avoid dividing by zero.
        Vec3 at = length < 1.0E-4 ? shackle : shackle.add(down.scale(Math.min(BELOW, length) / length));
        // The middle stays at least HALF_HEIGHT above the anchor so the bottom never drops under
        // it; a shackle 0.5 straight above the anchor yields a middle at anchor.y + 0.65.
        return new Vec3(at.x, Math.max(at.y, anchor.y + HALF_HEIGHT), at.z);
    }

    @Override
    public void tick() {
        super.tick();
        // Cleared on both sides every tick so no push carries over.
        setDeltaMovement(Vec3.ZERO);
        if (level().isClientSide || !isAlive()) {
            return;
        }
        Player player = rider == null ? null : level().getPlayerByUUID(rider);
        // The rider must be a live server player in this same level and still riding per
        // PrisonElevator.riding; failing any of these lets go.
        boolean holding = player instanceof ServerPlayer sp
                && sp.isAlive()
                && !sp.isRemoved()
                && sp.level() == level()
                && PrisonElevator.riding(sp);
        // Runs before the switch, so RISING and LATCHED are reached only while holding is true,
        // which means player is not null there.
        if (!holding && phase() != RETRACTING) {
            phase(RETRACTING);
        }
        Vec3 anchor = anchor();
        switch (phase()) {
            case RISING -> {
                // The goal is recomputed from the rider's current position each tick, so a moving
                // rider is chased.
                Vec3 target = body(shackle(player.position(), anchor), anchor);
                Vec3 head = position().add(0.0, HALF_HEIGHT, 0.0);
                Vec3 to = target.subtract(head);
                double distance = to.length();
                // Within one step it snaps to the goal and latches; otherwise it climbs exactly
                // RISE along the line. A goal 6 blocks off is 3.6 away after one tick, 1.2 after
                // two, and latched on the third.
                if (distance <= RISE) {
                    place(target);
                    phase(LATCHED);
                    sound(PrisonChains.sound("prison_chain_latch"), 1.0F, 0.8F + random.nextFloat() * 0.2F);
                } else {
                    place(head.add(to.scale(RISE / distance)));
                }
            }
            // While latched the body follows the feet every tick with no speed limit.
            case LATCHED -> place(body(shackle(player.position(), anchor), anchor));
            default -> {
                Vec3 head = position().add(0.0, HALF_HEIGHT, 0.0);
                Vec3 to = anchor.subtract(head);
                double distance = to.length();
                // Removed once its middle is within one SINK step of the anchor, or more than 80
                // ticks after it began retracting, whichever comes first.
                if (distance <= SINK || (int) level().getGameTime() - since() > 80) {
                    discard();
                } else {
                    place(head.add(to.scale(SINK / distance)));
                }
            }
        }
    }

    /** Places the entity so its middle sits at the given point. */
    private void place(Vec3 center) {
        setPos(center.x, center.y - HALF_HEIGHT, center.z);
    }

    void retract() {
        // Guarded so repeat calls do not reset SINCE and push back the 80-tick timeout.
        if (isAlive() && phase() != RETRACTING) {
            phase(RETRACTING);
        }
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        // The lookup by name can yield null when the sound is not registered; then nothing plays.
        if (sound != null) {
            level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.HOSTILE, volume, pitch);
        }
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        // Removes the corpse on the 16th death tick, on the server only; the isRemoved check stops
        // a second removal.
        if (deathTime >= 16 && !level().isClientSide() && !isRemoved()) {
            remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void die(DamageSource damageSource) {
        super.die(damageSource);
        // PrisonChains then delays this rider's next chain to at least 30 ticks from now.
        if (!level().isClientSide) {
            PrisonChains.broken(this);
        }
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.CHAIN_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        SoundEvent s = PrisonChains.sound("prison_chain_break");
        // Falls back to the stock chain break sound when the custom one is missing.
        return s != null ? s : SoundEvents.CHAIN_BREAK;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so the in-memory rider UUID needs no saving.
        return false;
    }

    /**
     * Not pushable, and knockback and entity pushing are empty, so only place moves the chain.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean isInWall() {
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    @Override
    public boolean canFreeze() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders within 160 blocks, compared squared.
        return distance < 160.0 * 160.0;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    static boolean holds(PrisonChain chain, Player player) {
        // A chain with no rider holds nobody.
        return chain.rider != null && chain.rider.equals(player.getUUID());
    }

    static String typeId() {
        // Registry name of the chain entity type, as a string.
        return BuiltInRegistries.ENTITY_TYPE.getKey(PrisonEntities.CHAIN).toString();
    }
}
