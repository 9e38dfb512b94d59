package dev.arcana.magic.voidthief;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.EnumSet;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The Void Thief.
 *
 * A shadow mage that blinks up behind a player, snatches the held item or an item
 * from the hotbar, then blinks away and keeps its distance while carrying it.
 */
public final class VoidThief extends Monster {
    public static final String FEATURE = "Void Thief";
    /**
     * Entity event ids sent through broadcastEntityEvent; handleEntityEvent maps each to a client
     * timestamp, and any other id goes to the superclass, so these must not collide with ids it
     * already handles.
     */
    public static final byte LEAVE_EVENT = 91, ARRIVE_EVENT = 92, SNATCH_EVENT = 93;
    /**
     * Ticks from death until tickDeath removes the body.
     */
    public static final int DEATH_TICKS = 32;
    /** Ticks between vanishing and reappearing. */
    public static final int BLINK_TICKS = 7;
    /** Blinks it can make before it tires. */
    public static final int BLINKS = 6;
    /** How long it stays tired after using up its blinks. */
    public static final int TIRED_TICKS = 200;
    /**
     * Ticks after any blink is scheduled before another may start; checked against game time in
     * canBlink and Prowl.
     */
    public static final int BLINK_COOLDOWN = 60;
    /** Stand-off distance to our prey while prowling. */
    static final double PROWL_NEAR = 9;
    /** The victim closer than this makes it blink away. */
    static final double FLEE_NEAR = 5;
    /**
     * Range of distances from the victim for an escape blink, passed to safe as min and max.
     */
    static final double AWAY_MIN = 12, AWAY_MAX = 20;
    /** The loot it carries, synced to the client. */
    private static final EntityDataAccessor<ItemStack> LOOT =
            SynchedEntityData.defineId(VoidThief.class, EntityDataSerializers.ITEM_STACK);

    /** Client-side effects hook — set from the client only. */
    public static Consumer<VoidThief> clientTick = t -> {};

    /**
     * Set only by a successful snatch or by loading saved data; used to find the player who gets
     * the loot back and to flee from.
     */
    @Nullable
    private UUID victim;
    /** Blink cooldowns, as game-time timestamps. */
    private long blinkReady, tiredUntil;
    /** When we began prowling the current target. */
    private long prowlSince = -1;
    /** The blink in progress: ticks until the reappearance. */
    private int blinkIn = -1, blinksLeft = BLINKS;
    /**
     * Destination of the pending blink; arrive clears it before teleporting, so a blink is never
     * applied twice.
     */
    @Nullable
    private Vec3 blinkTo;
    /** The {@link #blinkIn} reappearance ends in a snatch. */
    private boolean snatching;
    /** Client: when each effect last fired ({@code Long.MIN_VALUE} if it never has). */
    public long leaveTime = Long.MIN_VALUE, arriveTime = Long.MIN_VALUE,
            snatchTime = Long.MIN_VALUE;

    public VoidThief(EntityType<? extends VoidThief> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 24)
                .add(Attributes.ATTACK_DAMAGE, 2)
                .add(Attributes.MOVEMENT_SPEED, 0.38)
                .add(Attributes.FOLLOW_RANGE, 40)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LOOT, ItemStack.EMPTY);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Prowl());
        goalSelector.addGoal(2, new Keep());
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    public ItemStack loot() {
        return entityData.get(LOOT);
    }

    public boolean holding() {
        return !loot().isEmpty();
    }

    /** Never despawns while it holds someone's property. */
    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // Loot is held only in this entity, so despawning it would destroy the item.
        return !holding() && super.removeWhenFarAway(distSqr);
    }

    @Override
    public boolean requiresCustomPersistence() {
        return holding() || super.requiresCustomPersistence();
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Client-side: records when each effect fired so the effects hook can time animations from
        // game time.
        long now = level().getGameTime();
        switch (id) {
            case LEAVE_EVENT -> leaveTime = now;
            case ARRIVE_EVENT -> arriveTime = now;
            case SNATCH_EVENT -> snatchTime = now;
            default -> super.handleEntityEvent(id);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // The client stops here; all behaviour below runs on the server only.
            Guard.run("Void Thief (effects)", () -> clientTick.accept(this));
            return;
        }
        Guard.run("Void Thief", this::serverTick);
    }

    private void serverTick() {
        // Falling into the void: blink back to safe ground near the victim or here,
        // otherwise give the loot back.
        if (getY() < level().getMinBuildHeight() + 12 && !onGround()) {
            // Within 12 blocks of the bottom of the world and airborne counts as falling into the
            // void; a rescue is tried near the victim first, then near itself.
            ServerPlayer v = victim();
            boolean saved = v != null && blinkNear(v.position(), 16)
                    || blinkNear(position(), 24);
            // Loot goes back before discarding, so remove() finds nothing left to return.
            if (holding() && !saved) returnLoot();
            // The thief is discarded only within 2 blocks of the floor; above that it keeps
            // falling and tries again next tick.
            if (!saved && getY() < level().getMinBuildHeight() + 2) discard();
            return;
        }
        if (blinkIn >= 0) {
            // Between worlds: do not walk, do not pick targets.
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            // Post-decrement: with BLINK_TICKS 7 the arrival fires on the eighth tick after
            // blinkTo.
            if (blinkIn-- == 0) arrive();
            return;
        }
        // Retargeting every 10 ticks, and only while empty-handed; a thief with loot keeps its
        // victim.
        if (tickCount % 10 == 0 && !holding()) choosePrey();
    }

    // ---------- hunting ----------

    /** A living, reachable survival player in this level within 40 blocks. */
    private boolean prey(@Nullable Entity e) {
        return e instanceof ServerPlayer p && p.isAlive() && !p.isRemoved()
                && p.level() == level() && !p.isCreative() && !p.isSpectator()
                && distanceToSqr(p) < 40 * 40;
    }

    private void choosePrey() {
        // Keeps the current target while it is still valid, so the choice does not jump between
        // players.
        if (getTarget() != null && prey(getTarget())) return;
        if (!(level() instanceof ServerLevel sl)) return;
        ServerPlayer best = null;
        // Starts at 32 blocks, so new prey must be nearer than that even though prey() accepts up
        // to 40.
        double bd = 32 * 32;
        for (ServerPlayer p : sl.players()) {
            if (!prey(p) || !worthTaking(p)) continue;
            double d = distanceToSqr(p);
            if (d < bd) { bd = d; best = p; }
        }
        setTarget(best);
    }

    /** Something in the main hand or the hotbar. */
    private static boolean worthTaking(ServerPlayer p) {
        if (!p.getMainHandItem().isEmpty()) return true;
        // Slots 0 to 8 are the hotbar.
        for (int i = 0; i < 9; i++) {
            if (!p.getInventory().getItem(i).isEmpty()) return true;
        }
        return false;
    }

    private void blinkTo(Vec3 dest, boolean snatch) {
        blinkTo = dest;
        snatching = snatch;
        blinkIn = BLINK_TICKS;
        level().broadcastEntityEvent(this, LEAVE_EVENT);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 0.8f, 1.6f);
    }

    private void arrive() {
        Vec3 to = blinkTo;
        blinkTo = null;
        // Null means no blink is pending; nothing happens.
        if (to == null) return;
        teleportTo(to.x, to.y, to.z);
        // The teleport may drop it from a height, so the fall that led here must not hurt it.
        this.resetFallDistance();
        level().broadcastEntityEvent(this, ARRIVE_EVENT);
        level().playSound(null, to.x, to.y, to.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.HOSTILE, 0.8f, 1.8f);
        // Snatch on arrival: it materialises at our elbow and takes from our hands.
        if (snatching && getTarget() instanceof ServerPlayer p && distanceTo(p) < 3.5) {
            snatch(p);
        }
        snatching = false;
    }

    /**
     * A spot {@code min}–{@code max} blocks from {@code near}, on the surface, with a
     * sturdy block below, no fluid at the spot and room for the thief.
     */
    @Nullable
    Vec3 safe(Vec3 near, double min, double max) {
        // Tries 24 random points on a ring and returns null if none fits; callers must handle
        // null.
        for (int i = 0; i < 24; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = min + random.nextDouble() * (max - min);
            int x = Mth.floor(near.x + Math.cos(a) * d);
            int z = Mth.floor(near.z + Math.sin(a) * d);
            // Unloaded columns are skipped so the search never loads chunks.
            if (!level().isLoaded(new BlockPos(x, 0, z))) continue;
            int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Rejects columns too near the world floor, and drops or climbs of more than 12 blocks
            // from near.
            if (y <= level().getMinBuildHeight() + 2 || Math.abs(y - near.y) > 12) continue;
            BlockPos ground = new BlockPos(x, y - 1, z);
            if (!level().getBlockState(ground)
                    .isFaceSturdy(level(), ground, Direction.UP)
                    || !level().getFluidState(ground.above()).isEmpty()) continue;
            Vec3 p = new Vec3(x + 0.5, y, z + 0.5);
            // Moves the current bounding box to the candidate to test whether the body fits there.
            if (level().noCollision(this, getBoundingBox().move(p.subtract(position()))))
                return p;
        }
        return null;
    }

    private boolean blinkNear(Vec3 near, double dist) {
        // Unlike blinkTo this teleports at once, since a falling thief cannot wait out the blink
        // delay.
        Vec3 p = safe(near, 4, dist);
        if (p == null) return false;
        teleportTo(p.x, p.y, p.z);
        setDeltaMovement(Vec3.ZERO);
        this.resetFallDistance();
        level().broadcastEntityEvent(this, ARRIVE_EVENT);
        return true;
    }

    // ---------- snatching and fleeing ----------

    /**
     * Steal from the player: the stack is removed from their inventory, then the thief
     * blinks away.
     */
    private void snatch(ServerPlayer p) {
        Inventory inv = p.getInventory();
        // Held-first policy: prefer the selected slot, else uniformly random filled slot.
        int slot = !p.getMainHandItem().isEmpty() ? inv.selected : -1;
        if (slot < 0) {
            int n = 0;
            for (int i = 0; i < 9; i++) {
                if (!inv.getItem(i).isEmpty() && random.nextInt(++n) == 0) slot = i;
            }
        }
        if (slot < 0) return;

        ItemStack stolen = inv.removeItemNoUpdate(slot);
        if (stolen.isEmpty()) return;
        // removeItemNoUpdate does not notify the client, so the open menu is pushed to the player
        // here.
        p.containerMenu.broadcastChanges();
        entityData.set(LOOT, stolen);
        victim = p.getUUID();
        // A fresh snatch resets the blink budget.
        blinksLeft = BLINKS;
        swing(InteractionHand.MAIN_HAND);
        level().broadcastEntityEvent(this, SNATCH_EVENT);
        p.displayClientMessage(ArcanaText.tr("arcana.void_thief.snatched",
                        stolen.getHoverName())
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        playSound(SoundEvents.ITEM_PICKUP, 1f, 0.6f);
        playSound(SoundEvents.WITCH_CELEBRATE, 1f, 1.7f);
        // If no escape spot is found the thief stays put holding the loot, and Keep takes over.
        Vec3 away = safe(p.position(), AWAY_MIN, AWAY_MAX);
        if (away != null) {
            blinkReady = level().getGameTime() + BLINK_COOLDOWN;
            blinkTo(away, false);
        }
    }

    /**
     * Give the loot back — or drop it into the world if the victim is gone. Called when
     * it falls into the void, on death in the void or by an unblockable cause, and when
     * it is discarded: the stolen item must never be lost.
     */
    void returnLoot() {
        // Copy before clearing, so the stack handed out is not the one held in synced data.
        ItemStack loot = loot().copy();
        if (loot.isEmpty()) return;
        entityData.set(LOOT, ItemStack.EMPTY);
        ServerPlayer v = victim != null && level() instanceof ServerLevel sl
                ? sl.getServer().getPlayerList().getPlayer(victim) : null;
        if (v != null && v.isAlive()) {
            // A full inventory drops the item at the player instead of losing it.
            if (!v.getInventory().add(loot)) v.drop(loot, false);
            v.displayClientMessage(ArcanaText.tr("arcana.void_thief.returned")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            return;
        }
        // Victim offline or dead: drop it on safe ground, or float it in place.
        Vec3 safeSpot = safe(position(), 0, 16);
        Vec3 at = safeSpot != null ? safeSpot : position();
        ItemEntity drop = new ItemEntity(level(), at.x,
                Math.max(at.y, level().getMinBuildHeight() + 8), at.z, loot);
        // Without safe ground the item floats where it is, and unlimited lifetime keeps it from
        // despawning.
        drop.setNoGravity(safeSpot == null);
        drop.setUnlimitedLifetime();
        level().addFreshEntity(drop);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hit = super.hurt(source, amount);
        // A 30% chance per hit to blink away, only when no blink is pending and the cooldowns
        // allow.
        if (hit && isAlive() && !level().isClientSide && blinkIn < 0
                && random.nextFloat() < 0.3f && canBlink()) {
            getaway();
        }
        return hit;
    }

    private boolean canBlink() {
        long now = level().getGameTime();
        return now >= blinkReady && now >= tiredUntil;
    }

    /** The signature escape: blink away from the victim; tires after {@link #BLINKS} blinks. */
    private void getaway() {
        Vec3 from = victim() != null ? victim().position() : position();
        Vec3 to = safe(from, AWAY_MIN, AWAY_MAX);
        if (to == null) return;
        long now = level().getGameTime();
        blinkReady = now + BLINK_COOLDOWN;
        // The sixth blink makes it tired for TIRED_TICKS and refills the budget for afterwards.
        if (--blinksLeft <= 0) {
            tiredUntil = now + TIRED_TICKS;
            blinksLeft = BLINKS;
        }
        blinkTo(to, false);
    }

    @Nullable
    private ServerPlayer victim() {
        // Null when the victim is offline or in another dimension.
        return victim != null && level() instanceof ServerLevel sl
                && sl.getServer().getPlayerList().getPlayer(victim) instanceof ServerPlayer p
                && p.level() == level() ? p : null;
    }

    /** A slain thief drops its loot where it stands, unless it dies in the deep void. */
    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide && holding()) {
            // Damage that bypasses invulnerability, such as the void, or dying within 8 blocks of
            // the floor, returns the loot to the victim instead of dropping it where it might be
            // lost.
            if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                    || getY() < level().getMinBuildHeight() + 8) {
                returnLoot();
            } else {
                ItemEntity drop = new ItemEntity(level(), getX(), getY() + 0.5, getZ(), loot().copy());
                drop.setDefaultPickUpDelay();
                level().addFreshEntity(drop);
                // Cleared after the drop so remove() on this body does not return a second copy.
                entityData.set(LOOT, ItemStack.EMPTY);
            }
        }
        super.die(source);
    }

    /** A discarded thief gives its stolen goods back instead of eating them. */
    @Override
    public void remove(RemovalReason reason) {
        // Only DISCARDED returns loot; a kill has already handled it in die.
        if (!level().isClientSide && holding() && reason == RemovalReason.DISCARDED) {
            Guard.run("Void Thief", this::returnLoot);
        }
        super.remove(reason);
    }

    /** Vanish after {@link #DEATH_TICKS} without the vanilla death poof. */
    @Override
    protected void tickDeath() {
        // Vanilla's death removal is not called, so the poof particles never spawn.
        deathTime++;
        if (deathTime >= DEATH_TICKS && !level().isClientSide && !isRemoved())
            remove(RemovalReason.KILLED);
    }

    // ---------- sounds ----------

    @Override
    protected SoundEvent getAmbientSound() {
        return holding() ? SoundEvents.WITCH_CELEBRATE : SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ENDERMITE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ENDERMAN_DEATH;
    }

    /** High-pitched. */
    @Override
    public float getVoicePitch() {
        return 1.5f + random.nextFloat() * 0.2f;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (holding()) tag.put("Stolen", loot().save(registryAccess()));
        if (victim != null) tag.putUUID("Victim", victim);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing tag means empty-handed, so loading always overwrites the loot.
        entityData.set(LOOT, tag.contains("Stolen")
                ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Stolen"))
                : ItemStack.EMPTY);
        victim = tag.hasUUID("Victim") ? tag.getUUID("Victim") : null;
    }

    // ---------- goals ----------

    /** Hunting: stalk the target, then blink in behind it to snatch. */
    private final class Prowl extends Goal {
        Prowl() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Never runs while carrying loot or mid-blink.
            return !holding() && blinkIn < 0 && prey(getTarget());
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void stop() {
            // Resets the loitering clock so the next hunt starts fresh.
            prowlSince = -1;
        }

        @Override
        public void tick() {
            if (!(getTarget() instanceof ServerPlayer p)) return;
            long now = level().getGameTime();
            if (prowlSince < 0) prowlSince = now;
            getLookControl().setLookAt(p, 30, 30);
            double d = distanceTo(p);
            // Do not strike while being watched — unless we have been loitering.
            Vec3 toMe = position().subtract(p.getEyePosition()).normalize();
            // The player is watching when the thief lies roughly within a 57° cone of their view
            // with clear sight.
            boolean watched = p.getLookAngle().dot(toMe) > 0.55 && p.hasLineOfSight(VoidThief.this);
            // Blinks in when within 14 blocks and off cooldown, either unseen or after 8 seconds
            // (160 ticks) of loitering.
            if (d <= 14 && now >= blinkReady && (!watched || now - prowlSince > 160)) {
                // Blink in just behind the target.
                Vec3 look = p.getLookAngle();
                Vec3 behind = p.position().subtract(
                        new Vec3(look.x, 0, look.z).normalize().scale(1.4));
                Vec3 to = safe(behind, 0, 1.5);
                if (to != null) {
                    blinkReady = now + BLINK_COOLDOWN;
                    blinkTo(to, true);
                    return;
                }
            }
            // Repaths every 10 ticks while far away so it keeps following a moving target.
            if (d > PROWL_NEAR && (getNavigation().isDone() || tickCount % 10 == 0)) {
                getNavigation().moveTo(p, 1.0);
            } else if (d <= PROWL_NEAR) {
                // In blink range: stand still and let the next decision fire.
                getNavigation().stop();
            }
        }
    }

    /** Carrying loot: keep away from the victim, blinking off when it gets close. */
    private final class Keep extends Goal {
        Keep() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return holding() && blinkIn < 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            ServerPlayer p = victim();
            if (p == null) {
                // Victim gone (offline / other dimension): stay put.
                getNavigation().stop();
                return;
            }
            getLookControl().setLookAt(p, 30, 30);
            double d = distanceTo(p);
            // Closer than FLEE_NEAR blinks away when allowed; otherwise it walks off.
            if (d < FLEE_NEAR && canBlink()) { getaway(); return; }
            if (d < 10 && (getNavigation().isDone() || tickCount % 8 == 0)) {
                // Walk away from the victim, slower while tired.
                Vec3 away = position().subtract(p.position()).multiply(1, 0, 1);
                // When standing exactly on the victim the direction is undefined, so +X is used.
                away = away.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : away.normalize();
                Vec3 to = position().add(away.scale(8));
                getNavigation().moveTo(to.x, to.y, to.z,
                        level().getGameTime() < tiredUntil ? 0.8 : 1.15);
            } else if (d >= 10) {
                getNavigation().stop();
            }
        }
    }

    /** Holding loot and standing still. */
    public boolean taunting() {
        // Counts as standing still below about 0.045 blocks per tick of horizontal speed.
        return holding() && getDeltaMovement().horizontalDistanceSqr() < 0.002;
    }
}
