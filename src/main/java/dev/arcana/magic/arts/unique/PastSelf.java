package dev.arcana.magic.arts.unique;

import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.rebirth.RebirthData;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A remnant of one of the owner's past lives. It follows the owner, picks fights with the owner's
 * enemies, casts its own spells from a private pool, and crumbles when its time runs out, when it
 * falls, or when its owner is gone.
 */
public final class PastSelf extends PathfinderMob implements OwnableEntity, PastCasting.Body {

    /** The owner, synced. */
    static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(PastSelf.class, EntityDataSerializers.OPTIONAL_UUID);
    /** Soul color, synced for rendering. */
    static final EntityDataAccessor<Integer> SOUL = SynchedEntityData.defineId(PastSelf.class, EntityDataSerializers.INT);
    /** Game time of this rise. */
    static final EntityDataAccessor<Long> RISEN = SynchedEntityData.defineId(PastSelf.class, EntityDataSerializers.LONG);
    /** Game time the crumble started, else -1. */
    static final EntityDataAccessor<Long> CRUMBLED = SynchedEntityData.defineId(PastSelf.class, EntityDataSerializers.LONG);
    /** Cast window end + tint, for the client's casting visuals. */
    static final EntityDataAccessor<Long> CAST_UNTIL = SynchedEntityData.defineId(PastSelf.class, EntityDataSerializers.LONG);
    static final EntityDataAccessor<Integer> CAST_TINT = SynchedEntityData.defineId(PastSelf.class, EntityDataSerializers.INT);
    /** Eye-shadow mode, or -1 when off. */
    static final EntityDataAccessor<Integer> SHADOW_MODE = SynchedEntityData.defineId(PastSelf.class, EntityDataSerializers.INT);

    public static final int RISE_TICKS = 24;
    public static final int CRUMBLE_TICKS = 40;
    static final double KEEP_MIN = 6.0, KEEP_MAX = 14.0;   // casting-range band (spell-casting remnants)
    static final double SIGHT = 32.0;
    static final double FOLLOW = 4.0, CATCH_UP = 24.0, REACH = 2.6, ALLY_RANGE = 16.0;
    static final int MELEE_EVERY = 14, PICK_EVERY = 10, DEFEND_EVERY = 400, GAP_MIN = 18, GAP_MAX = 36;
    static final double HEAL_BELOW = 0.7;

    /** Why the remnant crumbled. */
    public enum Ending { TIME, FELL, OWNER_GONE, DISMISSED }

    /** This life's snapshot; null until the remnant has risen. */
    @Nullable RebirthData.PastLife life;
    /** The spells this life knew. */
    final List<RebirthData.PastSpell> spells = new ArrayList<>();
    /** This remnant's own pool — full on rise, drained by its casts. */
    double pool, poolMax;
    /** Server game time the life runs out. */
    long expires;
    /** Slot among the risen remnants: staggers the first cast and sets the follow station. */
    int index;
    /** Mastery and tier given at rise. */
    int mastery, tier;
    /** Private cooldown register: spell id -> game time it's ready. */
    final Map<String, Long> ready = new HashMap<>();
    /** Game times of the next considered cast, defense, melee swing, target pick and catch-up step. */
    long nextCast, nextDefense, nextMelee, nextPick, nextStep;
    /** The cast in flight. */
    @Nullable PastCasting.Cast casting;
    /** Last cast's spell id. */
    String last = "";
    /** Spell id excluded from own casting ("" for none). */
    String lent = "";
    /** Set when {@link #crumble} starts. */
    @Nullable Ending ending;

    public PastSelf(EntityType<? extends PastSelf> type, Level level) {
        super(type, level);
        setPersistenceRequired();     // never despawns while its life runs...
        setCanPickUpLoot(false);      // ...and never picks up items
        for (EquipmentSlot slot : EquipmentSlot.values()) setDropChance(slot, 0f);
    }

    /** The attribute set for the type builder. */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 1.0)   // a carried blade adds its own modifiers on equip
                .add(Attributes.ATTACK_KNOCKBACK, 0.4);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(SOUL, 0x8FD8FF);
        builder.define(RISEN, 0L);
        builder.define(CRUMBLED, -1L);
        builder.define(CAST_UNTIL, 0L);
        builder.define(CAST_TINT, 0xFFFFFF);
        builder.define(SHADOW_MODE, -1);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));         // the rest is driven from tick() (timed beats)
    }

    // ------------------------------------------------------------------ rise

    /** A remnant rises under its life's own title. */
    static PastSelf rise(ServerPlayer owner, RebirthData.PastLife life, int index,
                         int mastery, int tier, double health, double pool, int ticks, Vec3 at) {
        return rise(owner, life, null, index, mastery, tier, health, pool, ticks, at);
    }

    /** A remnant rises at the given point, under the given name or else its life's title. */
    static PastSelf rise(ServerPlayer owner, RebirthData.PastLife life, @Nullable Component name, int index,
                         int mastery, int tier, double health, double pool, int ticks, Vec3 at) {
        ServerLevel level = owner.serverLevel();
        PastSelf self = new PastSelf(TheOneIWasContent.PAST_SELF, level);
        self.life = life;
        self.index = index;
        self.mastery = mastery;
        self.tier = tier;
        for (RebirthData.PastSpell spell : life.spells()) self.spells.add(spell);
        self.poolMax = pool;
        self.pool = pool;
        long now = level.getGameTime();
        self.expires = now + ticks;
        // First cast waits out the 24-tick rise plus 6, then 7 more ticks per slot: index 0 is
        // ready at now+30, index 2 at now+44, so remnants risen together don't all cast on the
        // same tick.
        self.nextCast = now + RISE_TICKS + 6 + index * 7L;   // staggered, and never mid-materialize
        self.entityData.set(OWNER, Optional.of(owner.getUUID()));
        // the life's own soul color, or the owner's if the life has none
        int soul = life.soulColor() >= 0 ? life.soulColor() : TheOneIWas.soul(owner);
        self.entityData.set(SOUL, soul);
        self.entityData.set(RISEN, now);
        // max health as given, never below one heart
        AttributeInstance maxHealth = self.getAttribute(Attributes.MAX_HEALTH);
        // Health below 2.0 is raised to 2.0; setHealth then fills to that max, so a remnant always
        // starts full.
        if (maxHealth != null) maxHealth.setBaseValue(Math.max(2.0, health));
        self.setHealth(self.getMaxHealth());
        // carries a copy of the owner's held weapon, if it is one
        ItemStack weapon = owner.getMainHandItem();
        // The copy has a count of one, so the owner's stack is left as it was.
        if (weapon(weapon)) self.setItemSlot(EquipmentSlot.MAINHAND, weapon.copyWithCount(1));
        self.setCustomName(name != null ? name : title(life, soul));
        self.setCustomNameVisible(true);
        // placed exactly at the given point, facing the way the owner faces
        self.moveTo(at.x, at.y, at.z, owner.getYRot(), 0f);
        self.yHeadRot = self.yBodyRot = owner.getYRot();
        level.addFreshEntity(self);
        return self;
    }

    /** Whether a stack counts as a weapon: anything with real attack damage in the main hand. */
    static boolean weapon(ItemStack stack) {
        if (stack.isEmpty()) return false;
        boolean[] armed = {false};
        stack.getAttributeModifiers().forEach(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
            if (attribute.is(Attributes.ATTACK_DAMAGE) && modifier.amount() > 0) armed[0] = true;
        });
        return armed[0];
    }

    /** The life's own title if it has one, else its life number. */
    static Component title(RebirthData.PastLife life, int soul) {
        return life.title().isBlank()
                ? ArcanaText.tr("arcana.past_self.life", ArcanaText.num(life.life())).withColor(soul)
                : life.titleText().copy().withColor(life.titleColor());
    }

    public boolean rising() {
        return level().getGameTime() - entityData.get(RISEN) < RISE_TICKS;
    }

    /** Game time of this rise (synced). */
    public long risenAt() {
        return entityData.get(RISEN);
    }

    public int soulColor() {
        return entityData.get(SOUL);
    }

    /** Who this remnant belongs to (the {@link OwnableEntity} identity). */
    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return entityData.get(OWNER).orElse(null);
    }

    @Nullable ServerPlayer owner() {
        UUID id = getOwnerUUID();
        return id != null && level() instanceof ServerLevel level
                ? level.getServer().getPlayerList().getPlayer(id) : null;
    }

    public int lifeNumber() {
        return life == null ? 0 : life.life();
    }

    /** Eye-shadow mode, or -1 when off. */
    public int shadowMode() {
        return entityData.get(SHADOW_MODE);
    }

    // ---------------------------------------------------------------- crumble

    public boolean crumbling() {
        return entityData.get(CRUMBLED) >= 0L;
    }

    /** A crumbling remnant is already on its way out. */
    @Override
    public boolean departing() {
        return crumbling();
    }

    public long crumbledAt() {
        return entityData.get(CRUMBLED);
    }

    /** Begin the fade: stop moving, cancel any casts and report why. */
    public void crumble(Ending why) {
        // Idempotent and server-only: a second call keeps the first ending and does not report
        // twice.
        if (crumbling() || level().isClientSide) return;
        ending = why;
        // The CRUMBLED time is what crumbling() checks, and think() discards the entity
        // CRUMBLE_TICKS after it; every later check depends on this being set before the casts are
        // cancelled.
        entityData.set(CRUMBLED, level().getGameTime());
        getNavigation().stop();
        setTarget(null);
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        // Cancelling every cast registered to this body, not just the tracked one, so nothing
        // lands after the fade begins.
        for (PastCasting.Cast c : PastCasting.of(this)) PastCasting.cancel(c, "It crumbled.");
        casting = null;
        Guard.always("The One I Was", owner(), () -> TheOneIWas.crumbled(this, why));
    }

    /**
     * A lethal blow never kills outright: the remnant is held at a sliver of health and crumbles
     * instead.
     */
    @Override
    public void setHealth(float health) {
        // Only applies once a life is set and on the server; during construction and on clients a
        // zero value passes through unchanged.
        if (health <= 0F && life != null && !level().isClientSide) {
            // A lethal value is replaced by the current health clamped to 0.5..1, so the remnant
            // never reaches zero and never runs vanilla death; e.g. at 0.2 health it is held at
            // 0.5, at 3 it is held at 1.
            super.setHealth(Math.min(Math.max(getHealth(), 0.5F), 1F));
            crumble(Ending.FELL);
            return;
        }
        super.setHealth(health);
    }

    // -------------------------------------------------------------- invulnerable
    
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Returning false here means no damage and no knockback; isInvulnerableTo also reports
        // true while crumbling.
        if (crumbling() || (rising() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))) return false;		// untouchable while fading, and while rising unless the damage bypasses invulnerability
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.DROWN) || source.is(DamageTypes.CRAMMING)) return false;	// no fall, suffocation, drowning or cramming damage
        ServerPlayer owner = owner();
        Entity attacker = source.getEntity();	// the owner, itself and the owner's allies can't hurt it
        // Friendly fire is refused only when the owner is online; with no owner every source other
        // than the ones above applies.
        if (owner != null && attacker != null && (attacker == owner || attacker == this || ArtsTargets.ally(owner, attacker)))
            return false;
        return super.hurt(source, amount);
    }
    
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return crumbling() || super.isInvulnerableTo(source);
    }

    @Override
    public boolean isPickable() {
        return !crumbling() && super.isPickable();
    }

    @Override
    public boolean isPushable() {
        return !crumbling() && super.isPushable();
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void checkDespawn() {
        // lives until it crumbles — never despawns naturally
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    public boolean canPickUpLoot() {
        return false;
    }

    // -------------------------------------------------------------------- brain

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        // If think() fails, the remnant leaves by dismissal rather than staying stuck.
        if (!Guard.run("The One I Was", this::think)) crumble(Ending.DISMISSED);
    }

    @Override
    protected void customServerAiStep() {
        // Skipping the vanilla server AI step keeps navigation and look control frozen during the
        // rise and the fade.
        if (crumbling() || rising()) return;     // hover in place; crumble() owns the exit beat
        super.customServerAiStep();
    }

    private void think() {
        ServerLevel level = (ServerLevel) level();
        long now = level.getGameTime();
        if (crumbling()) {
            // Discard happens only after CRUMBLE_TICKS (40) so the client can play the whole fade
            // before removal.
            if (now - crumbledAt() >= CRUMBLE_TICKS) discard();
            return;
        }
        ServerPlayer owner = owner();
        // The owner must be online, alive, not spectating and in this same level; any miss ends
        // the remnant.
        if (owner == null || !owner.isAlive() || owner.isSpectator() || owner.level() != level) {
            crumble(Ending.OWNER_GONE);
            return;
        }
        if (now >= expires) {
            crumble(Ending.TIME);
            return;
        }
        if (rising()) {
            getNavigation().stop();              // materializing: stand still
            return;
        }
        // in eye-shadow mode the remnant is driven by EyeShadow instead
        if (shadowMode() >= 0) {
            EyeShadow.think(this, owner, now);
            return;
        }
        // a spell in progress owns me: aim stays locked, footwork stops for it
        if (casting != null) {
            if (!casting.done()) {
                hold(casting);
                return;
            }
            casting = null;
        }
        LivingEntity target = getTarget();
        // Targets are re-chosen every PICK_EVERY (10) ticks; between picks the current target is
        // only dropped if it stops being valid.
        if (now >= nextPick) {
            nextPick = now + PICK_EVERY;
            target = choose(owner);
            setTarget(target);
        } else if (target != null && !valid(owner, target)) {
            target = null;
            setTarget(null);
        }
        // A successful cast ends the beat; if nothing is cast the remnant moves instead.
        if (now >= nextCast && decide(owner, target, now)) return;
        move(owner, target, now);
    }

    /** Stand still and face the cast point, head and body, while the spell is in progress. */
    private void hold(PastCasting.Cast cast) {
        getNavigation().stop();
        Vec3 aim = cast.aimPoint;
        getLookControl().setLookAt(aim.x, aim.y, aim.z, 60f, 60f);
        Vec3 to = aim.subtract(getEyePosition());
        if (to.lengthSqr() > 1.0E-6) {
            // atan2 gives the angle from +X, while Minecraft yaw is measured from +Z, hence the
            // 90-degree shift; a direction shorter than about 0.001 is skipped so the facing is
            // not changed by a zero vector.
            float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90f;
            setYRot(yaw);
            yBodyRot = yaw;
            yHeadRot = yaw;
        }
    }

    /**
     * A valid target: alive, in this level, within sight (farther in eye-shadow mode) and an enemy of
     * the owner.
     */
    boolean valid(ServerPlayer owner, @Nullable LivingEntity e) {
        double sight = shadowMode() >= 0 ? 64.0 : SIGHT;
        return e != null && e != this && e.isAlive() && e.level() == level()
                && e.distanceToSqr(this) < sight * sight
                && ArtsTargets.enemy(owner, e);
    }

    /**
     * Fight what fought: the owner's recent attacker, then what the owner recently struck, then my own
     * recent attacker, then my current target, then the nearest hostile in sight.
     */
    @Nullable
    private LivingEntity choose(ServerPlayer owner) {
        int age = owner.tickCount;
        LivingEntity attacker = owner.getLastHurtByMob();
        // Recent means under 200 ticks old, measured against the owner's own tick count since the
        // timestamps are taken from it.
        if (valid(owner, attacker) && age - owner.getLastHurtByMobTimestamp() < 200) return attacker;
        LivingEntity struck = owner.getLastHurtMob();
        if (valid(owner, struck) && age - owner.getLastHurtMobTimestamp() < 200) return struck;
        LivingEntity mine = getLastHurtByMob();
        if (valid(owner, mine) && tickCount - getLastHurtByMobTimestamp() < 200) return mine;
        LivingEntity current = getTarget();
        if (valid(owner, current) && hasLineOfSight(current)) return current;
        // else the nearest hostile or mob with a target, weighted toward the owner
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(ALLY_RANGE),
                e -> valid(owner, e))) {
            if (e instanceof Enemy || (e instanceof Mob m && m.getTarget() != null)) {
                // Distance to the owner counts half, so a mob 4 from me and 10 from the owner
                // scores 16+50=66 and beats one 2 from me and 12 from the owner at 4+72=76.
                double d = e.distanceToSqr(this) + e.distanceToSqr(owner) * 0.5;
                if (d < bestDistance && hasLineOfSight(e)) {
                    bestDistance = d;
                    best = e;
                }
            }
        }
        return best;
    }

    /** My castable spells in a role that aren't in cooldown and that I can afford. */
    private List<RebirthData.PastSpell> usable(String role, long now) {
        ArrayList<RebirthData.PastSpell> out = new ArrayList<>();
        for (RebirthData.PastSpell spell : spells) {
            // A spell is usable only if it is in the role, not lent, castable, past its ready time
            // and within the pool; a spell with no cooldown entry counts as ready from time 0.
            if (spell.role().equals(role) && !spell.id().equals(lent) && PastCasting.castable(spell.id())
                    && ready.getOrDefault(spell.id(), 0L) <= now
                    && !(PastCasting.price(spell.id(), spell.tier()) > pool))
                out.add(spell);
        }
        return out;
    }

    /** Whether any of my castable spells fits my pool — decides between ranged and melee footwork. */
    boolean canCastAny() {
        for (RebirthData.PastSpell spell : spells) {
            if (!spell.id().equals(lent) && PastCasting.castable(spell.id())
                    && PastCasting.price(spell.id(), spell.tier()) <= pool) return true;
        }
        return false;
    }

    /**
     * Pick a spell to cast: heal the most-hurt ally below the threshold, guard the owner while
     * fighting, else open on the target with an attack spell.
     */
    private boolean decide(ServerPlayer owner, @Nullable LivingEntity target, long now) {
        List<RebirthData.PastSpell> heals = usable("healing", now);
        if (!heals.isEmpty()) {
            LivingEntity hurt = hurtAlly(owner);
            if (hurt != null && cast(owner, heals.getFirst(), hurt, PastCasting.Aim.CHEST, now)) return true;
        }
        // defensives go up while there's a target or right after the owner was hit
        boolean fighting = target != null
                || owner.tickCount - owner.getLastHurtByMobTimestamp() < 100 && owner.getLastHurtByMob() != null;
        if (fighting && now >= nextDefense) {
            List<RebirthData.PastSpell> guards = usable("defense", now);
            if (!guards.isEmpty()) {
                RebirthData.PastSpell spell = guards.get(level().random.nextInt(guards.size()));
                PastCasting.Aim aim = PastCasting.aimFor(spell.id());
                if (cast(owner, spell, owner, aim, now)) {
                    nextDefense = now + DEFEND_EVERY;  // at most every 20s
                    return true;
                }
            }
        }
        if (target != null && hasLineOfSight(target)) {
            List<RebirthData.PastSpell> attacks = usable("attack", now);
            if (attacks.isEmpty()) return false;
            // rotate the attacks: roughly longest-ready first, with a little randomness
            RebirthData.PastSpell pick = null;
            long oldest = Long.MAX_VALUE;
            for (RebirthData.PastSpell spell : attacks) {
                // Up to 19 ticks of random jitter on the ready time, so spells that came ready
                // together are not always picked in list order.
                long at = ready.getOrDefault(spell.id(), 0L) + level().random.nextInt(20);
                if (at < oldest) {
                    oldest = at;
                    pick = spell;
                }
            }
            return pick != null && cast(owner, pick, target, PastCasting.aimFor(pick.id()), now);
        }
        return false;
    }

    /** The most-hurt player (the owner or a party ally) below the heal threshold, in range and sight. */
    @Nullable
    private LivingEntity hurtAlly(ServerPlayer owner) {
        LivingEntity best = null;
        // Starting at the 0.7 threshold means only players under 70% health qualify, and ties keep
        // the first found.
        double worst = HEAL_BELOW;
        for (Player p : level().players()) {
            if (p instanceof ServerPlayer sp && sp.isAlive() && !sp.isSpectator()
                    && !(sp.distanceToSqr(this) > ALLY_RANGE * ALLY_RANGE) && (sp == owner
                            || PartyService.areAllied(sp.server, owner.getUUID(), sp.getUUID()))) {
                // The max health floor of 1 stops a division by zero.
                double share = sp.getHealth() / Math.max(1f, sp.getMaxHealth());
                if (share < worst && hasLineOfSight(sp)) {
                    worst = share;
                    best = sp;
                }
            }
        }
        return best;
    }

    /**
     * Cast a spell: charge the pool, begin it through {@link PastCasting} and book the cooldown. A
     * refused cast is refunded and the spell cools off briefly.
     */
    private boolean cast(ServerPlayer owner, RebirthData.PastSpell spell, LivingEntity at, PastCasting.Aim aim, long now) {
        double price = PastCasting.price(spell.id(), spell.tier());
        // The price is taken up front so begin() sees the reduced pool; it is given back only when
        // begin() refuses with one of the two caught exceptions.
        if (price > pool) return false;
        pool -= price;
        try {
            PastCasting.Cast c = PastCasting.begin(owner, spell.id(), spell.xp(), spell.tier(), this, this::spend,
                    at, PastCasting.point(at, aim), aim);
            casting = c;
            last = spell.id();
            int chant = c.invocation.step().castTicks();
            // The cooldown counts from the end of the chant: ready again at now + chant ticks +
            // the spell's cooldown.
            ready.put(spell.id(), now + chant + PastCasting.cooldown(spell.id()));
            // The next cast waits for the chant plus a random gap of 18..36 ticks inclusive.
            nextCast = now + chant + GAP_MIN + level().random.nextInt(GAP_MAX - GAP_MIN + 1);
            // clients show the casting for the chant window, in the spell's tint
            entityData.set(CAST_UNTIL, now + chant + 4);
            entityData.set(CAST_TINT, TheOneIWas.tint(spell.id(), soulColor()));
            TheOneIWas.chant(this, spell.id(), spell.tier(), chant, PastCasting.point(at, aim));
            return true;
        } catch (IllegalStateException | IllegalArgumentException refused) {
            pool += price;                // refund, and cool off so it isn't retried every beat
            ready.put(spell.id(), now + 40);
            return false;
        }
    }

    /** Draws from this remnant's own pool. */
    boolean spend(double depth) {
        // A tolerance of 1e-6 lets a draw equal to the pool pass despite rounding, and the result
        // is clamped so the pool never goes negative.
        if (depth > pool + 1.0E-6) return false;
        pool = Math.max(0.0, pool - depth);
        return true;
    }

    public boolean casting() {
        return level().getGameTime() < entityData.get(CAST_UNTIL);
    }

    public long castUntil() {
        return entityData.get(CAST_UNTIL);
    }

    public int castTint() {
        return entityData.get(CAST_TINT);
    }

    /** Footwork: keep casting distance if any spell is castable, else close to melee; too far from the owner, catch up first. */
    private void move(ServerPlayer owner, @Nullable LivingEntity target, long now) {
        double toOwner = distanceTo(owner);
        // Teleports are rate-limited by nextStep to one attempt every 40 ticks, even when all
        // eight tries fail.
        if (toOwner > CATCH_UP && now >= nextStep) {
            catchUp(owner, now);             // fell too far behind its owner
            return;
        }
        if (target != null) {
            double d = distanceTo(target);
            boolean ranged = canCastAny();
            getLookControl().setLookAt(target, 30f, 30f);
            if (ranged) {
                if (d > KEEP_MAX || !hasLineOfSight(target)) {
                    getNavigation().moveTo(target, 1.0);
                } else if (d < KEEP_MIN) {
                    // Backs off 4 blocks straight away from the target when closer than KEEP_MIN.
                    Vec3 away = position().subtract(target.position()).normalize().scale(4).add(position());
                    getNavigation().moveTo(away.x, away.y, away.z, 1.1);
                } else {
                    getNavigation().stop();   // plant to cast
                }
            } else if (d > REACH) {
                getNavigation().moveTo(target, 1.15);   // out of arm's reach: close in
            } else {
                getNavigation().stop();
                if (now >= nextMelee) {
                    nextMelee = now + MELEE_EVERY;
                    swing(InteractionHand.MAIN_HAND);
                    // Crediting the owner as the last attacker so kills count as player kills.
                    if (doHurtTarget(target)) target.setLastHurtByPlayer(owner);
                }
            }
            return;
        }
        // no fight: drift to my own station beside the owner (each index gets its own slot)
        double angle = owner.getYRot() * Mth.DEG_TO_RAD + Math.PI * (0.5 + 0.5 * index);
        Vec3 spot = owner.position().add(Math.cos(angle) * 2.2, 0, Math.sin(angle) * 2.2);
        // More than 10 blocks away it hurries at 1.25 speed; within FOLLOW it stands and watches
        // the owner.
        if (toOwner > FOLLOW) getNavigation().moveTo(spot.x, spot.y, spot.z, toOwner > 10 ? 1.25 : 1.0);
        else if (getNavigation().isDone()) getLookControl().setLookAt(owner, 20f, 20f);
    }

    /** Teleport to a clear spot with solid ground beside the owner, trying a few random angles. */
    private void catchUp(ServerPlayer owner, long now) {
        nextStep = now + 40L;
        Vec3 from = position();
        for (int i = 0; i < 8; i++) {
            double angle = level().random.nextDouble() * Math.PI * 2;
            Vec3 spot = owner.position().add(Math.cos(angle) * 2.5, 0, Math.sin(angle) * 2.5);
            // The current box is shifted to the candidate spot to check room for the whole body.
            AABB box = getBoundingBox().move(spot.subtract(position()));
            if (!level().noCollision(this, box)) continue;
            // The block under the spot must not be air, so it never lands over a drop.
            if (level().getBlockState(BlockPos.containing(spot).below()).isAir()) continue;   // no chasms
            getNavigation().stop();
            teleportTo(spot.x, spot.y, spot.z);
            TheOneIWas.stepped(this, from, spot);
            return;
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        ServerPlayer owner = owner();
        // Melee refuses non-enemies of the online owner, matching the spell targeting rule.
        if (owner != null && target instanceof LivingEntity l && !ArtsTargets.enemy(owner, l)) return false;
        return super.doHurtTarget(target);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recent) {
        // nothing to drop
    }

    @Override
    public ItemStack getPickResult() {
        return ItemStack.EMPTY;
    }

    // ------------------------------------------------------------------- teams

    @Override
    public boolean isAlliedTo(Entity other) {
        // the owner always counts as an ally
        UUID owner = getOwnerUUID();
        // Matched by UUID, so the owner counts as an ally even when offline.
        if (owner != null && other instanceof Player p && p.getUUID().equals(owner)) return true;
        return super.isAlliedTo(other);
    }
}
