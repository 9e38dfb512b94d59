package dev.arcana.magic.localenchanter;

import dev.arcana.util.Guard;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The enchanting table, but made of magic. It is a conjured object: never saved,
 * closed as soon as its owner stops using it, and not attackable.
 * Server state is the live truth; the client mirrors it.
 */
public final class EnchanterAltar extends Entity {
    /**
     * Phase codes are stored in the synced PHASE value; the client reads them through phase(), so
     * renumbering changes what both sides agree on.
     */
    public static final int IDLE = 0;
    public static final int CHARGING = 1;
    public static final int BURST = 2;

    /**
     * Every piece of state lives in synced entity data rather than plain fields, so the client
     * renderer sees the same values the server writes.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(EnchanterAltar.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<ItemStack> ITEM =
            SynchedEntityData.defineId(EnchanterAltar.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Integer> LAPIS =
            SynchedEntityData.defineId(EnchanterAltar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(EnchanterAltar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE_AGE =
            SynchedEntityData.defineId(EnchanterAltar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(EnchanterAltar.class, EntityDataSerializers.INT);
    /**
     * CLOSING holds the AGE at which dissolution began, or -1 while the altar is open; any value
     * of zero or more means closing.
     */
    private static final EntityDataAccessor<Integer> CLOSING =
            SynchedEntityData.defineId(EnchanterAltar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> OPTION =
            SynchedEntityData.defineId(EnchanterAltar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Component> REVEAL =
            SynchedEntityData.defineId(EnchanterAltar.class, EntityDataSerializers.COMPONENT);
    private static final EntityDataAccessor<Integer> POWER =
            SynchedEntityData.defineId(EnchanterAltar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TIER =
            SynchedEntityData.defineId(EnchanterAltar.class, EntityDataSerializers.INT);

    /**
     * No physics and no gravity keep the altar floating exactly where it was placed, even beside
     * or inside blocks.
     */
    public EnchanterAltar(EntityType<? extends EnchanterAltar> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(OWNER, Optional.empty());
        data.define(ITEM, ItemStack.EMPTY);
        data.define(LAPIS, 0);
        data.define(PHASE, IDLE);
        data.define(PHASE_AGE, 0);
        data.define(AGE, 0);
        data.define(CLOSING, -1);
        data.define(OPTION, 0);
        data.define(REVEAL, Component.empty());
        // Defaults to the power for mastery 0, which is 6, until configure runs.
        data.define(POWER, LocalEnchanterBalance.power(0));
        data.define(TIER, 0);
    }

    /** Binds the altar to its owner and fixes its power and tier. */
    void configure(UUID owner, int experience, int tier) {
        this.entityData.set(OWNER, Optional.of(owner));
        // The result is clamped to 0..15 again; callers pass LocalEnchanterBalance.power, which
        // already tops out at 15.
        this.entityData.set(POWER, Math.clamp(experience, 0, 15));
        this.entityData.set(TIER, LocalEnchanterBalance.tier(tier));
    }

    /** The item and lapis in the menu, mirrored for the renderer. */
    void show(ItemStack item, int lapis) {
        // Writes only on a real change, so synced data is not re-marked dirty every time the menu
        // refreshes; the copy keeps later menu edits from changing the shown stack.
        if (!ItemStack.matches(this.entityData.get(ITEM), item)) this.entityData.set(ITEM, item.copy());
        if (this.entityData.get(LAPIS) != lapis) this.entityData.set(LAPIS, lapis);
    }

    /** The gathering light around the chosen option. */
    void charge(int option) {
        // Clamped to the three offer slots, 0..2.
        this.entityData.set(OPTION, Math.clamp(option, 0, 2));
        phase(CHARGING);
    }

    /** The shining that reveals what the enchantments are. */
    void burst(Component inscriptions) {
        this.entityData.set(REVEAL, inscriptions);
        phase(BURST);
    }

    /** Back to resting light. */
    void idle() {
        phase(IDLE);
    }

    /**
     * Records the AGE at which a phase starts, so phaseAge counts from zero for each phase.
     */
    private void phase(int value) {
        this.entityData.set(PHASE, value);
        this.entityData.set(PHASE_AGE, this.entityData.get(AGE));
    }

    /** Starts the dissolution; the altar discards itself once it has faded. */
    void close() {
        // Closing is one-way and starts once; a second call must not push back the fade start.
        if (this.entityData.get(CLOSING) >= 0) return;
        // A charge cut short falls back to idle so the fade does not show half-gathered light.
        if (this.entityData.get(PHASE) == CHARGING) idle();
        this.entityData.set(CLOSING, this.entityData.get(AGE));
    }

    public UUID owner() {
        return this.entityData.get(OWNER).orElse(null);
    }

    public ItemStack item() {
        return this.entityData.get(ITEM);
    }

    public int lapis() {
        return this.entityData.get(LAPIS);
    }

    public int phase() {
        return this.entityData.get(PHASE);
    }

    public int option() {
        return this.entityData.get(OPTION);
    }

    public Component reveal() {
        return this.entityData.get(REVEAL);
    }

    public int power() {
        return this.entityData.get(POWER);
    }

    public int tier() {
        return this.entityData.get(TIER);
    }

    /** Float age, so the client can interpolate the rise, breathing and fade. */
    public float age(float partialTick) {
        return this.entityData.get(AGE) + partialTick;
    }

    /** Ticks since the current phase began. */
    public float phaseAge(float partialTick) {
        // Both terms use synced values, so the client gets the same count; for example AGE 40 with
        // PHASE_AGE 30 and partialTick 0.5 gives 10.5.
        return this.entityData.get(AGE) - this.entityData.get(PHASE_AGE) + partialTick;
    }

    /** Full presence: 0 (not yet formed / fully dissolved) to 1. */
    public float presence(float partialTick) {
        // Fades in over FORM_TICKS and out over CLOSE_TICKS, multiplying the two. For example at
        // age 5 the value is 0.5, and six ticks into a close it is 1 - 6/12 = 0.5.
        float age = this.age(partialTick);
        float in = Mth.clamp(age / (float) LocalEnchanterBalance.FORM_TICKS, 0.0F, 1.0F);
        int closing = this.entityData.get(CLOSING);
        if (closing < 0) return in;
        float out = Mth.clamp(1.0F - (age - closing) / (float) LocalEnchanterBalance.CLOSE_TICKS, 0.0F, 1.0F);
        return in * out;
    }

    public boolean closing() {
        return this.entityData.get(CLOSING) >= 0;
    }

    @Override
    public void tick() {
        super.tick();
        // All lifetime decisions are made on the server; the client only advances the base entity
        // tick.
        if (!(this.level() instanceof ServerLevel)) return; // client mirrors only
        try {
            // If the feature is switched off or its guard refuses, the altar is removed at once;
            // any failure is reported and the altar is removed as well.
            if (!Guard.enter(LocalEnchanter.FEATURE)) { this.discard(); return; }
            this.serverTick();
        } catch (Throwable failure) {
            Guard.caught(LocalEnchanter.FEATURE, failure);
            this.discard();
        }
    }

    private void serverTick() {
        // AGE advances only here on the server and reaches the client through sync. The client
        // interpolates between updates using partialTick.
        int age = this.entityData.get(AGE) + 1;
        this.entityData.set(AGE, age);
        if (this.owner() == null) { this.discard(); return; } // never bound to an owner: never trust it
        int closing = this.entityData.get(CLOSING);
        if (closing >= 0) {
            // Discards only after the fade has fully played, so presence has reached 0 first.
            if (age - closing >= LocalEnchanterBalance.CLOSE_TICKS) this.discard();
            return;
        }
        // The altar starts to dissolve once it is neither forming nor held open in its owner's
        // menu.
        if (!LocalEnchanter.bound(this)) { this.close(); return; }
        // A burst ends by itself after REVEAL_TICKS; the other phases persist until they are
        // changed.
        if (this.phase() == BURST && age - this.entityData.get(PHASE_AGE) >= LocalEnchanterBalance.REVEAL_TICKS) {
            this.idle(); // the reveal has run its course
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Never restored: an altar without an owner is discarded on its first tick.
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Never saved — see shouldBeSaved.
    }
}
