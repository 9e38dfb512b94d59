package dev.arcana.magic.arts.shadowclone;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A copy of the caster that repeats its spell on whatever is nearby. */
public final class ShadowClone extends PathfinderMob implements OwnableEntity, PastCasting.Body {
    /** The current owner, synced to clients. */
    static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(ShadowClone.class,
            EntityDataSerializers.OPTIONAL_UUID);
    /** Game time the shadow rose at; drives the rise animation. */
    static final EntityDataAccessor<Long> RISEN = SynchedEntityData.defineId(ShadowClone.class, EntityDataSerializers.LONG);
    /** Game time it started to fade, or -1 while it is still here. */
    static final EntityDataAccessor<Long> FADED = SynchedEntityData.defineId(ShadowClone.class, EntityDataSerializers.LONG);
    /** Game time the current cast-and-hold window ends. */
    static final EntityDataAccessor<Long> CAST_UNTIL = SynchedEntityData.defineId(ShadowClone.class, EntityDataSerializers.LONG);

    /**
     * Rise and fade lengths in game ticks; 30 ticks is 1.5 seconds at 20 ticks per second.
     * rising() compares against RISE_TICKS and think() discards the entity FADE_TICKS after FADED.
     */
    public static final int RISE_TICKS = 30;
    public static final int FADE_TICKS = 40;

    /** How far the shadow looks for prey. */
    static final double SIGHT = 40.0;
    /** How close it stands to its post when it is not following. */
    static final double POST_SLACK = 1.2;
    /** It stops once it is this close to a followed caster. */
    static final double FOLLOW_NEAR = 3.0;
    /** It walks toward the caster once it is further off than this. */
    static final double FOLLOW_FAR = 6.0;
    /** Beyond this it blinks instead of walking. */
    static final double CATCH_UP = 28.0;

    /** Ticks between target choices. */
    static final int PICK_EVERY = 10;
    /** Bounds of the random pause after a chant before the next cast. */
    static final int GAP_MIN = 8;
    /**
     * The gap is drawn from GAP_MIN to GAP_MAX inclusive, so random.nextInt gets GAP_MAX - GAP_MIN
     * + 1, which is 17 values, 8 through 24.
     */
    static final int GAP_MAX = 24;

    /** Why a shadow faded; the owner is told for some endings. */
    public enum Ending {
        DISMISSED, REPLACED, TOO_FAR, OWNER_GONE, FELL
    }

    /**
     * Empty until summon sets it; cast() refuses to run on an empty spell, so a shadow with no
     * spell only moves.
     */
    String spell = "";
    boolean follow;
    boolean monsters = true;
    boolean players;
    /**
     * Registry keys such as "namespace:path" of entity types that are always wanted while
     * harmable, even with monsters off. The order is kept so saves write them back in the same
     * order.
     */
    final Set<String> types = new LinkedHashSet<>();

    /**
     * Where the shadow stands and which way it faces when not following; taken from the caster at
     * summon and restored from the save.
     */
    Vec3 post = Vec3.ZERO;
    float postYaw;
    float postPitch;
    long summoned;

    @Nullable
    PastCasting.Cast casting;
    /** When the shadow may begin its next cast. */
    long nextCast;
    /** When it may look for prey again. */
    long nextPick;
    /** When it may blink-step again. */
    long nextStep;
    /**
     * Per-spell game time before which the shadow may not cast it again; set to chant plus
     * cooldown, or 40 ticks after a refused cast.
     */
    final Map<String, Long> ready = new HashMap<>();

    @Nullable
    Ending ending;
    /** The particle aura that marks it, ended on fade. */
    @Nullable
    UUID aura;

    /**
     * Persistence is required so that the world never unloads it as an ordinary mob; removal
     * happens only through fade and discard.
     */
    public ShadowClone(EntityType<? extends ShadowClone> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        setCanPickUpLoot(false);
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(RISEN, 0L);
        builder.define(FADED, -1L);
        builder.define(CAST_UNTIL, 0L);
    }

    protected void registerGoals() {
        // Movement is driven by think(); the only goal keeps it afloat.
        goalSelector.addGoal(0, new FloatGoal(this));
    }

    // ── Setup ──────────────────────────────────────────────────────────────────────────────────

    /** Put a shadow in the caster's boots. */
    static ShadowClone summon(ServerPlayer owner, String spell) {
        ServerLevel level = owner.serverLevel();
        ShadowClone clone = new ShadowClone(ShadowCloneContent.SHADOW_CLONE, level);
        long now = level.getGameTime();

        // OWNER and RISEN are set before addFreshEntity so the first sync to clients already
        // carries them.
        clone.entityData.set(OWNER, Optional.of(owner.getUUID()));
        clone.entityData.set(RISEN, now);
        clone.spell = spell;
        clone.post = owner.position();
        clone.postYaw = owner.getYRot();
        clone.postPitch = owner.getXRot();
        clone.summoned = now;
        // The first cast waits for the rise plus four ticks, so a shadow never casts while it is
        // still forming.
        clone.nextCast = now + RISE_TICKS + 4L;

        clone.setCustomName(ArcanaText.tr("entity.arcana.shadow_clone.named",
                ArcanaText.user(owner.getGameProfile().getName())));

        clone.moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), owner.getXRot());
        clone.yHeadRot = clone.yBodyRot = owner.getYRot();
        level.addFreshEntity(clone);
        return clone;
    }

    // ── State the renderer and HUD read ────────────────────────────────────────────────────────

    /** True while it is still forming. */
    public boolean rising() {
        return level().getGameTime() - entityData.get(RISEN) < RISE_TICKS;
    }

    public long risenAt() {
        return entityData.get(RISEN);
    }

    public boolean fading() {
        return entityData.get(FADED) >= 0;
    }

    public long fadedAt() {
        return entityData.get(FADED);
    }

    @Override
    public boolean departing() {
        return fading();
    }

    /** True while it is standing still and working a spell. */
    public boolean casting() {
        return level().getGameTime() < entityData.get(CAST_UNTIL);
    }

    public long castUntil() {
        return entityData.get(CAST_UNTIL);
    }

    /** Start fading; casts in progress are cancelled. */
    public void fade(Ending why) {
        // Only the server starts a fade, and a second call is ignored, so the first ending wins
        // and the owner gets at most one message.
        if (fading() || level().isClientSide) return;
        ending = why;
        entityData.set(FADED, level().getGameTime());
        endAura(20);
        // Casts started by this body are cancelled before casting is cleared, so no chant finishes
        // from a shadow that is leaving.
        for (PastCasting.Cast c : PastCasting.of(this)) {
            PastCasting.cancel(c, "The shadow is gone.");
        }
        casting = null;
        getNavigation().stop();
        setTarget(null);

        ServerLevel level = (ServerLevel) level();
        ArtsVisuals.make(level, 219)
                .part(2)
                .target(this)
                .at(position())
                .duration(FADE_TICKS + 20)
                .send();
        level.playSound(null, getX(), getY() + 1, getZ(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 1.2f, 0.75f);
        level.playSound(null, getX(), getY() + 1, getZ(), SoundEvents.ILLUSIONER_MIRROR_MOVE,
                SoundSource.PLAYERS, 0.7f, 0.6f);

        // Replaced or dismissed shadows fade without a message.
        ServerPlayer owner = owner();
        if (owner != null && why != Ending.REPLACED && why != Ending.DISMISSED) {
            String key = switch (why) {
                case TOO_FAR -> "arcana.shadow_clone.faded.too_far";
                case FELL -> "arcana.shadow_clone.faded.fell";
                default -> "arcana.shadow_clone.faded";
            };
            owner.displayClientMessage(ArcanaText.tr(key), true);
        }
    }

    // ── Ownership and truces ───────────────────────────────────────────────────────────────────

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return entityData.get(OWNER).orElse(null);
    }

    @Nullable
    ServerPlayer owner() {
        UUID id = getOwnerUUID();
        // The server is null on the client, so owner() is always null there; it is also null while
        // the owner is offline.
        return id == null || level().getServer() == null ? null
                : level().getServer().getPlayerList().getPlayer(id);
    }

    /** Anyone the owner would not fight is safe from the shadow. */
    @Override
    public boolean isAlliedTo(Entity other) {
        if (other == null) return false;
        UUID id = getOwnerUUID();
        if (id != null && other.getUUID().equals(id)) return true;
        if (other instanceof ShadowClone clone && id != null && id.equals(clone.getOwnerUUID())) return true;
        ServerPlayer owner = owner();
        // The owner itself is left out here because the UUID check above already covers it.
        return (owner != null && other != owner && ArtsTargets.ally(owner, other)) || super.isAlliedTo(other);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Allies cannot hurt it, and it cannot be hurt while forming or fading.
        if (fading() || rising()) return false;
        Entity attacker = source.getEntity();
        if (attacker != null && isAlliedTo(attacker)) return false;
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        // Death is turned into a fade, so the vanilla death path, with its drops and removal,
        // never runs.
        fade(Ending.FELL);
    }

    @Override
    public void setHealth(float health) {
        // Anything that bypasses hurt() must not kill it outright; it fades instead.
        if (!level().isClientSide && health <= 0 && !fading()) {
            // Health is clamped to 1 rather than 0 so the entity stays alive through the fade
            // animation.
            super.setHealth(1f);
            fade(Ending.FELL);
            return;
        }
        super.setHealth(health);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return fading() || super.isInvulnerableTo(source);
    }

    @Override
    public boolean isPickable() {
        return !fading() && super.isPickable();
    }

    /** A shade does not shoulder people aside. */
    @Override
    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canBeLeashed() {
        return false;
    }

    /** It never despawns on its own. */
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    /**
     * Left empty so that despawn rules never remove it.
     */
    public void checkDespawn() {
    }

    public boolean shouldDropExperience() {
        return false;
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    public boolean canPickUpLoot() {
        return false;
    }

    public ItemStack getPickResult() {
        return ItemStack.EMPTY;
    }

    /** A shade does not follow its caster through a portal. */
    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    // ── The aura marker ────────────────────────────────────────────────────────────────────────

    private void endAura(int fadeTicks) {
        if (aura != null) ArtsVisuals.finish(aura, fadeTicks);
        aura = null;
    }

    @Override
    public void onRemovedFromLevel() {
        // The aura ends faster on removal than on fade, 10 ticks against 20; on the client there
        // is nothing to end.
        if (!level().isClientSide) endAura(10);
        super.onRemovedFromLevel();
    }

    // ── Interaction ────────────────────────────────────────────────────────────────────────────

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand counts. Without this, mobInteract fires from BOTH hands and every
        // right-click acts twice. The owner opens its menu; anyone else sees its name.
        if (fading() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client claims success so the hand swings; the real work happens only on the server.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            if (sp.getUUID().equals(getOwnerUUID())) {
                Guard.run("Shadow Clone", sp, () -> ShadowClones.open(sp, this));
            } else {
                sp.displayClientMessage(getName(), true);
            }
        }
        return InteractionResult.CONSUME;
    }

    // ── The mind ───────────────────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        // Any exception in think() is caught by Guard, and the shadow is then dismissed rather
        // than left thinking in a broken state.
        if (!Guard.run("Shadow Clone", this::think)) fade(Ending.DISMISSED);
    }

    /** Vanilla AI is switched off while it is forming or fading. */
    @Override
    protected void customServerAiStep() {
        if (fading() || rising()) return;
        super.customServerAiStep();
    }

    private void think() {
        ServerLevel level = (ServerLevel) level();
        long now = level.getGameTime();

        if (fading()) {
            // Discard happens only once the fade animation has fully played, FADE_TICKS after
            // FADED.
            if (now - fadedAt() >= FADE_TICKS) discard();
            return;
        }

        ServerPlayer owner = owner();
        if (owner == null) {
            fade(Ending.OWNER_GONE);
            return;
        }
        // 250000 is 500 squared: a shadow more than 500 blocks from its owner, or in another
        // dimension, fades.
        if (owner.level() != level || owner.distanceToSqr(this) > 250000.0) {
            fade(Ending.TOO_FAR);
            return;
        }
        if (!ShadowClones.keep(owner, this)) {
            fade(Ending.REPLACED);
            return;
        }

        // Stand still, facing the post, while still forming.
        if (rising()) {
            getNavigation().stop();
            face(postYaw, postPitch);
            return;
        }

        // The aura lasts 72000 ticks, one hour, and is remade whenever it has ended, so a lapsed
        // marker comes back on its own.
        if (aura == null || !ArtsVisuals.alive(aura)) {
            aura = ArtsVisuals.make(level, 219)
                    .part(4)
                    .owner(owner)
                    .target(this)
                    .at(position())
                    .duration(72000)
                    .live()
                    .id();
        }

        if (casting != null) {
            // While a chant runs, target choice and movement are skipped.
            if (casting.done()) casting = null; else { hold(casting); return; }
        }

        // With the owner dead, drop the target and only keep position.
        if (!owner.isAlive()) {
            setTarget(null);
            move(owner, null);
            return;
        }

        LivingEntity target = getTarget();
        // The target is re-chosen every PICK_EVERY ticks. Between choices, the kept target is only
        // checked for validity.
        if (now >= nextPick) {
            nextPick = now + PICK_EVERY;
            target = choose(owner);
            setTarget(target);
        } else if (target != null && !valid(owner, target)) {
            target = null;
            setTarget(null);
        }

        // A successful cast ends the tick, so the shadow does not walk on the tick it starts
        // chanting.
        if (target != null && now >= nextCast && cast(owner, target, now)) return;
        move(owner, target);
    }

    /** Plant and face it while the chant runs. The spell comes out of THERE. */
    private void hold(PastCasting.Cast cast) {
        getNavigation().stop();
        LivingEntity aim = getTarget();
        if (aim != null) look(aim.getEyePosition());
    }

    // ── Who is worth attacking ─────────────────────────────────────────────────────────────────

    /** Players only when enabled; listed types whenever harmable; other enemies when monsters is on. */
    boolean wanted(ServerPlayer owner, LivingEntity e) {
        if (e == this || e == owner || !e.isAlive() || e.isSpectator()) return false;
        if (e instanceof ShadowClone) return false;
        if (e instanceof Player) return players && ArtsTargets.enemy(owner, e);
        String key = EntityType.getKey(e.getType()).toString();
        if (types.contains(key)) return ShadowClones.harmable(owner, e);
        // Players were already handled above, so the final Player check never changes the result.
        return monsters && ArtsTargets.enemy(owner, e) && !(e instanceof Player);
    }

    boolean valid(ServerPlayer owner, @Nullable LivingEntity e) {
        return e != null
                && e.level() == level()
                && e.distanceToSqr(this) < SIGHT * SIGHT
                && wanted(owner, e);
    }

    /**
     * What the caster would be watching: whatever recently hit the caster, hit the shadow, or was
     * hit by the caster. Failing that, the current target, then the nearest valid one in sight.
     */
    @Nullable
    private LivingEntity choose(ServerPlayer owner) {
        LivingEntity attacker = owner.getLastHurtByMob();
        // 200 ticks is ten seconds. Each recent-hit source counts only if it is valid and in line
        // of sight.
        if (valid(owner, attacker) && owner.tickCount - owner.getLastHurtByMobTimestamp() < 200
                && hasLineOfSight(attacker)) return attacker;

        LivingEntity mine = getLastHurtByMob();
        if (valid(owner, mine) && tickCount - getLastHurtByMobTimestamp() < 200 && hasLineOfSight(mine)) return mine;

        LivingEntity struck = owner.getLastHurtMob();
        if (valid(owner, struck) && owner.tickCount - owner.getLastHurtMobTimestamp() < 200
                && hasLineOfSight(struck)) return struck;

        // Keep the current target while it is still valid and in sight.
        LivingEntity current = getTarget();
        if (valid(owner, current) && hasLineOfSight(current)) return current;

        LivingEntity best = null;
        double nearest = Double.MAX_VALUE;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(SIGHT), candidate -> valid(owner, candidate))) {
            double d = e.distanceToSqr(this);
            if (d < nearest && hasLineOfSight(e)) {
                nearest = d;
                best = e;
            }
        }
        return best;
    }

    // ── Casting ────────────────────────────────────────────────────────────────────────────────

    private boolean cast(ServerPlayer owner, LivingEntity target, long now) {
        if (spell.isEmpty() || !ShadowClones.eligible(owner, spell)) return false;
        // A spell missing from ready counts as ready, because the default is 0.
        if (ready.getOrDefault(spell, 0L) > now) return false;
        if (!hasLineOfSight(target)) return false;

        double price = PastCasting.price(spell, SpellEvolution.tier(owner, spell));
        if (!ManaPool.canAfford(owner, price)) {
            // Wait rather than cast for free.
            nextCast = now + 20L;
            return false;
        }

        PastCasting.Aim aim = PastCasting.aimFor(spell);
        try {
            int xp = MagicServer.INSTANCE.profile(owner).mastery.getOrDefault(spell, 0);
            PastCasting.Cast c = PastCasting.begin(owner, spell, xp,
                    SpellEvolution.tier(owner, spell), this, null, target,
                    PastCasting.point(target, aim), aim);
            casting = c;
            int chant = c.chant();
            // The cooldown is counted from the end of the chant, not from its start.
            ready.put(spell, now + chant + PastCasting.cooldown(spell));
            nextCast = now + chant + GAP_MIN + random.nextInt(GAP_MAX - GAP_MIN + 1);
            // CAST_UNTIL runs four ticks past the chant so the casting pose covers the release.
            entityData.set(CAST_UNTIL, now + chant + 4L);
            look(target.getEyePosition());

            ArtsVisuals.make((ServerLevel) level(), 219)
                    .part(5)
                    .owner(this)
                    .target(this)
                    .at(getEyePosition())
                    .vector(ShadowClones.rgb(ShadowClones.tint(spell)))
                    .duration(Math.max(8, chant + 8))
                    .points(List.of(PastCasting.point(target, aim)))
                    .send();

            level().playSound(null, getX(), getY() + 1, getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 0.8f, 0.55f + random.nextFloat() * 0.15f);
            return true;
        } catch (IllegalStateException | IllegalArgumentException refused) {
            // The cast was refused; try again later.
            ready.put(spell, now + 40L);
            return false;
        }
    }

    // ── Movement ───────────────────────────────────────────────────────────────────────────────

    private void move(ServerPlayer owner, @Nullable LivingEntity target) {
        if (follow) {
            double d = distanceTo(owner);
            if (d > CATCH_UP && level().getGameTime() >= nextStep) {
                catchUp(owner);
                return;
            }
            if (d > FOLLOW_FAR) getNavigation().moveTo(owner, 1.15);
            else if (d < FOLLOW_NEAR) getNavigation().stop();
        } else {
            // Stand at the post.
            double away = position().distanceTo(post);
            if (away > POST_SLACK) getNavigation().moveTo(post.x, post.y, post.z, 1.0);
            else getNavigation().stop();
        }

        if (target != null) look(target.getEyePosition());
        else if (!follow && getNavigation().isDone()) face(postYaw, postPitch);
    }

    /** Blink to just behind the owner. At most one step every two seconds. */
    private void catchUp(ServerPlayer owner) {
        nextStep = level().getGameTime() + 40L;
        ServerLevel level = (ServerLevel) level();
        // Only the horizontal part of the look vector is used, flipped, so the shadow lands 2
        // blocks behind the owner at the owner's height. Looking straight up or down leaves a zero
        // vector, so it lands on the owner.
        Vec3 behind = owner.position().add(owner.getLookAngle().multiply(-1, 0, -1).normalize().scale(2.0));
        ArtsVisuals.make(level, 219).part(3)
                .target(this).at(position()).duration(30).send();
        getNavigation().stop();
        teleportTo(behind.x, owner.getY(), behind.z);
        ArtsVisuals.make(level, 219).part(3)
                .target(this).at(position()).duration(30).send();
        level.playSound(null, getX(), getY() + 1, getZ(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    private void look(Vec3 at) {
        Vec3 to = at.subtract(getEyePosition());
        // A near-zero vector has no usable direction, so the facing is left as it is.
        if (to.lengthSqr() < 1e-6) return;
        // Minecraft yaw is measured from +Z, so 90 degrees is taken off atan2(z, x); pitch is
        // negated because looking up is negative.
        float yaw = (float) (Mth.atan2(to.z, to.x) * (180f / (float) Math.PI)) - 90f;
        float pitch = (float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * (180f / (float) Math.PI));
        face(yaw, pitch);
    }

    private void face(float yaw, float pitch) {
        setYRot(yaw);
        setXRot(pitch);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    // ── Persistence ────────────────────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID owner = getOwnerUUID();
        if (owner != null) tag.putUUID("ShadowOwner", owner);
        tag.putString("ShadowSpell", spell);
        tag.putBoolean("ShadowFollow", follow);
        tag.putBoolean("ShadowMonsters", monsters);
        tag.putBoolean("ShadowPlayers", players);

        ListTag list = new ListTag();
        for (String t : types) list.add(StringTag.valueOf(t));
        tag.put("ShadowTypes", list);

        tag.putDouble("ShadowPostX", post.x);
        tag.putDouble("ShadowPostY", post.y);
        tag.putDouble("ShadowPostZ", post.z);
        tag.putFloat("ShadowYaw", postYaw);
        tag.putFloat("ShadowPitch", postPitch);
        tag.putLong("ShadowSummoned", summoned);
        if (fading()) tag.putBoolean("ShadowGone", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("ShadowOwner")) entityData.set(OWNER, Optional.of(tag.getUUID("ShadowOwner")));
        spell = tag.getString("ShadowSpell");
        follow = tag.getBoolean("ShadowFollow");
        // A missing key means monsters is on, matching the field default; an explicit false is
        // kept.
        monsters = !tag.contains("ShadowMonsters") || tag.getBoolean("ShadowMonsters");
        players = tag.getBoolean("ShadowPlayers");

        types.clear();
        for (Tag t : tag.getList("ShadowTypes", Tag.TAG_STRING)) types.add(t.getAsString());

        post = new Vec3(tag.getDouble("ShadowPostX"), tag.getDouble("ShadowPostY"), tag.getDouble("ShadowPostZ"));
        postYaw = tag.getFloat("ShadowYaw");
        postPitch = tag.getFloat("ShadowPitch");
        summoned = tag.getLong("ShadowSummoned");

        // A loaded shadow has already risen: do not rise a second time.
        entityData.set(RISEN, -60L);
        // A shadow saved while fading has FADED set to 0, so the next think() discards it.
        if (tag.getBoolean("ShadowGone")) entityData.set(FADED, 0L);
    }
}
