/*
 * Keeps a shield turret bound to one dome core, with its owner, three upgrade levels and a form,
 * and each server tick decides whether it may fire. Every 40 ticks the tick checks whether the
 * bound core is gone, and if so removes the turret. Otherwise it needs an online shooter and a
 * ready core with enough fuel, or it drops its target and sleeps. Targets are re-chosen every 10
 * ticks, and each shot draws fuel before launching a homing shot (forms 0 and 1) or a bouncing ray
 * (form 2). setup, raise, aim and wake all go through sync, which pushes an update tag carrying
 * the target id and awake flag to clients.
 */
package dev.arcana.magic.shield;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.party.PartyService;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server state for the shield turret. Runtime state syncs to trackers for the beam. */
public final class ShieldTurretBlockEntity extends BlockEntity {
    /**
     * Packed block position of the bound core, used both as the dome key in the shield records and
     * for BlockPos.of. Long.MIN_VALUE means unbound: dome returns null and orphaned removes the
     * turret.
     */
    private long core = Long.MIN_VALUE;

    /**
     * Set by setup and tried first by shooter, before the dome owner. It stays null if the saved
     * tag had no owner.
     */
    @Nullable
    private UUID owner;

    /**
     * Profile name copied at setup and sent to clients inside the update tag. It is empty until
     * setup runs.
     */
    private String ownerName = "";
    /** Upgrade levels: 0 range, 1 damage, 2 fire interval. */
    private final int[] levels = new int[3];
    /**
     * Clamped to 0..2. 0 is a plain shot, 1 a lance (1.5x speed, pierce 2) and 2 a ray. It also
     * feeds damage, fuel cost and visuals.
     */
    private int form;
    /**
     * Earliest game tick for the next shot, advanced by interval() only when a shot fires. It is
     * not saved, so it starts at 0 after a reload.
     */
    private long nextShot;
    /**
     * Next game tick at which choose runs again, 10 ticks after the last time it ran.
     */
    private long nextLook;
    /**
     * Live server-side reference. It is never saved, and clients only see targetId.
     */
    @Nullable private LivingEntity target;
    /**
     * Entity id of target, or -1 for none. The server sends it in the update tag and clients read
     * it back in loadAdditional.
     */
    private int targetId = -1;
    /**
     * True while the tick found a shooter and enough fuel. It is synced only when it flips.
     */
    private boolean awake;

    public float eyeYaw;

    public float eyePitch;
    public double eyeTime = Double.NaN;

    public ShieldTurretBlockEntity(BlockPos pos, BlockState state) {
        super(ShieldTurretContent.TURRET_ENTITY, pos, state);
    }

    public int level(int stat) {
        // The index is clamped, so out-of-range stats read the nearest end: level(-1) reads range
        // and level(9) reads fire interval.
        return levels[Math.clamp(stat, 0, 2)];
    }

    public int form() {
        return form;
    }

    public String ownerName() {
        return ownerName;
    }

    public int targetId() {
        return targetId;
    }

    public boolean awake() {
        return awake;
    }

    public double range() {
        return ShieldTurrets.range(levels[0]);
    }

    public double damage() {
        return ShieldTurrets.damage(levels[1], form);
    }

    public int interval() {
        return ShieldTurrets.interval(levels[2]);
    }

    /** Muzzle position. */
    public Vec3 eye() {
        // Muzzle sits 0.86 above the block's bottom centre. It is the origin for range checks,
        // line of sight, shots and rays.
        return Vec3.atBottomCenterOf(worldPosition).add(0, 0.86, 0);
    }

    /**
     * Binds the turret to a core and owner. Every stat starts at start clamped to 0..5, so start 7
     * gives {5, 5, 5}.
     */
    void setup(ServerPlayer setter, long core, int start, int form) {
        this.core = core;
        this.owner = setter.getUUID();
        this.ownerName = setter.getGameProfile().getName();
        for (int i = 0; i < levels.length; i++) levels[i] = Math.clamp(start, 0, 5);
        this.form = Math.clamp(form, 0, 2);
        sync();
    }

    void raise(ServerLevel level, int kind) {
        // Kind 3 raises form, capped at 2. Kinds 0 to 2 index levels directly, capped at 5, so
        // callers must keep kind within 0..3.
        if (kind == 3) form = Math.min(2, form + 1);
        else levels[kind] = Math.min(5, levels[kind] + 1);
        sync();
    }

    /** The dome this turret belongs to, or null when unbound. */
    @Nullable
    ShieldRecords.Dome dome(ServerLevel level) {
        // Looked up by the packed core position in this level's shield records. The result is null
        // if the record is gone.
        return core == Long.MIN_VALUE
                ? null : ProtectionShields.records(level).domes.get(core);
    }

    static void serverTick(Level level, BlockPos pos, BlockState state,
                           ShieldTurretBlockEntity blockEntity) {
        // Client levels do nothing here. Only the server runs the turret logic.
        if (level instanceof ServerLevel server) {
            Guard.run("Shield Turret", () -> blockEntity.tick(server));
        }
    }

    private void tick(ServerLevel level) {
        long now = level.getGameTime();
        ShieldRecords.Dome dome = dome(level);

        // Turrets belong to one core; every 40 ticks, remove this one if that core is gone.
        if (Math.floorMod(now + worldPosition.asLong(), 40) == 0
                && orphaned(level, dome)) {
            fadeAway(level);
            return;
        }

        // The core block is checked for loaded first, so an unloaded or not-ready core counts as
        // no home and the turret idles.
        ShieldCoreBlockEntity home = dome == null || !level.isLoaded(dome.block()) ? null
                : level.getBlockEntity(dome.block()) instanceof ShieldCoreBlockEntity c && c.ready() ? c : null;
        // A shooter is only sought when the dome is lit and its core is ready.
        ServerPlayer shooter = dome == null || !dome.lit() || home == null ? null : shooter(level, dome);
        // Uses the same cost that draw takes below, so a ready turret can always pay for its next
        // shot.
        boolean ready = shooter != null && home.fuel() >= ShieldTurrets.fuel(form, levels[1]);

        // Idle turrets drop their target and go to sleep.
        if (!ready) {
            aim(null);
            wake(false);
            return;
        }
        wake(true);

        // Between full searches the current target is still checked every tick, so one that dies,
        // leaves range or breaks sight is dropped at once.
        if (now >= nextLook) {
            nextLook = now + 10L;
            aim(choose(level, shooter, dome));
        } else if (target != null && !valid(level, shooter, dome, target)) {
            aim(null);
        }
        // nextShot moves only when a shot fires, so after an idle spell the turret fires on the
        // first tick it has a target.
        if (target == null || now < nextShot) return;
        nextShot = now + interval();
        // Fuel is drawn before the shot is built.
        home.draw(ShieldTurrets.fuel(form, levels[1]));
        fire(level, shooter, dome, target);
    }

    private boolean orphaned(ServerLevel level, @Nullable ShieldRecords.Dome dome) {
        // && binds tighter than ||, so a core that is merely unloaded never orphans the turret.
        // Only a loaded position without a ready core entity does, or a missing binding or dome
        // record.
        return core == Long.MIN_VALUE
                || dome == null
                || level.isLoaded(BlockPos.of(core))
                && (!(level.getBlockEntity(BlockPos.of(core))
                instanceof ShieldCoreBlockEntity c) || !c.ready());
    }

    /**
     * Shows particles and a break sound at the muzzle, then removes the turret block.
     */
    private void fadeAway(ServerLevel level) {
        Vec3 at = eye();
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 14, 0.2, 0.3, 0.2, 0.02);
        level.playSound(null, at.x, at.y, at.z,
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_BREAK,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 0.8F);
        level.removeBlock(worldPosition, false);
    }

    /** Online setter first, then the dome owner. */
    @Nullable
    private ServerPlayer shooter(ServerLevel level, ShieldRecords.Dome dome) {
        // Setter first, then dome owner. Null ids are skipped, and a player must be alive, not
        // spectating and in this same level.
        for (UUID id : new UUID[]{owner, dome.owner()}) {
            if (id == null) continue;
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.isAlive() && !p.isSpectator() && p.serverLevel() == level) return p;
        }
        return null;
    }

    /** Players and owned pets allied with the dome are friendly. */
    static boolean friendly(ServerLevel level, ShieldRecords.Dome dome, LivingEntity e) {
        // Players are keyed by their own UUID and other entities by PartyService.ownerId. A null
        // keeper is never friendly.
        UUID keeper = e instanceof Player p ? p.getUUID() : PartyService.ownerId(e);
        return keeper != null && ProtectionShields.allied(level.getServer(), dome, keeper);
    }

    private boolean valid(ServerLevel level, ServerPlayer shooter,
                          ShieldRecords.Dome dome, LivingEntity e) {
        double range = range();
        // Range is compared squared from the muzzle, so range 8 accepts distanceToSqr up to 64.
        return e.isAlive() && !e.isRemoved() && e.level() == level
                && e.distanceToSqr(eye()) <= range * range
                && !friendly(level, dome, e)
                && ArtsTargets.enemy(shooter, e) && seen(level, e);
    }

    /** Whether the muzzle has a clear line of sight to the target. */
    private boolean seen(ServerLevel level, LivingEntity e) {
        Vec3 from = eye();
        Vec3 to = e.getBoundingBox().getCenter();
        Vec3 dir = to.subtract(from);
        // A target centred at the muzzle counts as seen, which also avoids normalising a zero
        // vector.
        if (dir.lengthSqr() < 1.0e-6) return true;
        // Clear our own full collision before raycasting outward.
        Vec3 start = from.add(dir.normalize().scale(0.35));
        // Only block collision shapes stop the ray and fluids are ignored. MISS means nothing
        // solid lies between muzzle and target centre.
        return level.clip(new ClipContext(start, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, e)).getType() == HitResult.Type.MISS;
    }

    @Nullable
    private LivingEntity choose(ServerLevel level, ServerPlayer shooter, ShieldRecords.Dome dome) {
        // A still-valid current target is kept even if something nearer has appeared.
        if (target != null && valid(level, shooter, dome, target)) return target;
        Vec3 eye = eye();
        double range = range();
        LivingEntity best = null;
        double nearest = Double.MAX_VALUE;
        // The inflated box is a cube, so the filter trims it to the range sphere. Strict < keeps
        // the first entity found when distances tie.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, eye).inflate(range),
                e -> e.distanceToSqr(eye) <= range * range)) {
            double d = e.distanceToSqr(eye);
            if (d < nearest && valid(level, shooter, dome, e)) {
                best = e;
                nearest = d;
            }
        }
        return best;
    }

    /**
     * Sync is sent only when the id changes, so re-aiming at the same entity costs no update
     * packet.
     */
    private void aim(@Nullable LivingEntity next) {
        target = next;
        int id = next == null ? -1 : next.getId();
        if (id != targetId) {
            targetId = id;
            sync();
        }
    }

    /**
     * Like aim, sync runs only on a real change.
     */
    private void wake(boolean on) {
        if (awake != on) {
            awake = on;
            sync();
        }
    }

    private void fire(ServerLevel level, ServerPlayer shooter,
                      ShieldRecords.Dome dome, LivingEntity at) {
        Vec3 eye = eye();
        // Aims at the target's bounding-box centre at the moment of firing. Homing then follows it
        // in flight.
        Vec3 dir = at.getBoundingBox().getCenter().subtract(eye).normalize();
        float damage = (float) damage();
        ArtsVisuals.Spec flash = ArtsVisuals.make(level, 715)
                .part(4).power(levels[1], form).at(eye).vector(dir).duration(10);
        flash.send();

        if (form >= 2) {
            ray(level, shooter, dome, eye, dir, damage);
            level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.BLOCKS, 0.6F, 1.9F);
            return;
        }

        boolean lance = form == 1;
        double speed = ShieldTurrets.speed(levels[2]) * (lance ? 1.5 : 1.0);
        // Lifetime covers 1.6x the range plus 40 ticks. For example, range 16 at speed 2 gives
        // ceil(12.8) + 40 = 53 ticks.
        int life = (int) Math.ceil(range() * 1.6 / speed) + 40;
        // Compared by UUID in the target filter below.
        UUID setter = shooter.getUUID();
        // Lance and plain shots differ in radius, pierce, homing strength and fade. Damage and
        // power come from the current levels.
        ArtsShots.shot(shooter, "arcana:shield_turret", 715,
                        lance ? 2 : 1, eye.add(dir.scale(0.3)), dir.scale(speed))
                .radius(lance ? 0.22 : 0.3).pierce(lance ? 2 : 1).life(life)
                .threat(damage).power(levels[1], form)
                .homing(at, lance ? 0.35 : 0.25)
                .protectionShields().fade(lance ? 6 : 8)
                .targets((o, e) -> o.getUUID().equals(setter)
                        // Only the turret's own shooter spares the dome's allies; a reflected shot doesn't.
                        ? !friendly(level, dome, e) && ArtsTargets.enemy(o, e)
                        : ArtsTargets.enemy(o, e))
                .onHit((o, s, t, hitAt) -> {
                    // hurt reports whether the hit landed damage, and the trace marks unhurt hits.
                    boolean hurt = ArtsTargets.hit(o, "arcana:shield_turret", t, hitAt,
                            damage, ArtsDamage.ARCANE);
                    trace("turret_hit", s.reflections, o,
                            ArcanaText.english(t.getName()) + (hurt ? "" : " (unhurt)"));
                })
                .onEnd((o, s, endAt, ending) -> trace("turret_shot_end", s.reflections, o,
                        ending.name() + " after " + s.age + " ticks"))
                .launch();
        // Plain shots vary pitch between 1.4 and 1.7.
        level.playSound(null, eye.x, eye.y, eye.z, lance
                        ? SoundEvents.TRIDENT_THROW.value() : SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, lance ? 0.5F : 0.9F,
                lance ? 1.6F : 1.4F + level.random.nextFloat() * 0.3F);
    }

    private void ray(ServerLevel level, ServerPlayer shooter, ShieldRecords.Dome dome,
                     Vec3 eye, Vec3 dir, float damage) {
        // owner switches to the defender's owner after each reflection, so later segments use that
        // player for targeting and damage.
        var owner = shooter;
        Vec3 from = eye.add(dir.scale(0.3));
        Vec3 direction = dir;
        // The total path budget is range + 2 blocks, shared by every bounce.
        double remaining = range() + 2;
        ArrayList<Vec3> segments = new ArrayList<>();
        segments.add(from);
        try {
            // At most five segments, bounce 0 to 4. The loop stops early once under 0.01 blocks
            // remain.
            for (int bounce = 0; bounce <= 4 && remaining > 0.01; bounce++) {
                var o = owner;
                // Dome allies are spared only while the shooter still owns the beam. Reflected
                // segments use plain enemy rules.
                SpellRays.Contact contact = SpellRays.traceTargets(o, from, from.add(direction.scale(remaining)),
                        0.2, e -> o == shooter
                                ? !friendly(level, dome, e) && ArtsTargets.enemy(o, e)
                                : ArtsTargets.enemy(o, e), true);
                Vec3 transmuted = dev.arcana.magic.butterfly.ButterflyAegis.travel(
                        o, from, contact.at(), 0.2);
                // A non-null point from ButterflyAegis ends the beam there.
                if (transmuted != null) {
                    segments.add(transmuted);
                    break;
                }
                // Clashes with other beams are checked only on the first segment.
                if (bounce == 0) {
                    Vec3 clashed = dev.arcana.magic.clash.SpellClash.beam(
                            o, "arcana:shield_turret", from, contact.at(),
                            0.4, damage);
                    if (clashed != null) {
                        segments.add(clashed);
                        break;
                    }
                }
                segments.add(contact.at());
                remaining -= from.distanceTo(contact.at());
                // A defense is only asked for when the segment touched a target. With no defense
                // the target takes the hit and the beam stops.
                SpellRays.Defense defense = contact.target() == null ? null
                        : SpellRays.defend(o, contact.target(), direction, contact.at(),
                        damage, AuraAttack.beam("arcana:shield_turret"));
                if (defense == null) {
                    if (contact.target() != null)
                        ArtsTargets.hit(o, "arcana:shield_turret", contact.target(),
                                from, damage, ArtsDamage.ARCANE);
                    break;
                }
                // The beam stops when there is no outgoing direction or after the fifth segment.
                if (defense.outgoing() == null || bounce == 4) break;
                owner = defense.owner();
                direction = defense.outgoing().normalize();
                // Small nudge past the contact point; the next trace handles walls.
                from = contact.at().add(direction.scale(0.08));
                remaining -= 0.08;
            }
        } finally {
            // finally sends the beam visual with the points collected so far, even if a step
            // threw.
            ArtsVisuals.make(level, 715).part(3)
                    .power(levels[1], form).at(eye).points(List.copyOf(segments))
                    .radius(1.0).duration(12).send();
        }
    }

    private static void trace(String kind, int reflections, @Nullable ServerPlayer owner, String what) {
        // Map.of rejects null values, so a missing owner becomes an empty name.
        CombatTrace.record(Map.of("kind", kind, "reflections", reflections,
                "owner", owner == null ? "" : owner.getGameProfile().getName(), "what", what));
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // Flag 2 sends the block update to clients, which then fetch getUpdateTag.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag);
    }

    /**
     * Shared by disk saves and the client update tag. owner is left out when null.
     */
    private void write(CompoundTag tag) {
        tag.putLong("core", core);
        if (owner != null) tag.putUUID("owner", owner);
        tag.putString("ownerName", ownerName);
        tag.putIntArray("levels", levels);
        tag.putInt("form", form);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing core key loads as unbound.
        core = tag.contains("core") ? tag.getLong("core") : Long.MIN_VALUE;
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        ownerName = tag.getString("ownerName");
        // A missing or short array fills the remaining stats with 0, and stored values are clamped
        // to 0..5.
        int[] saved = tag.getIntArray("levels");
        for (int i = 0; i < levels.length; i++) {
            levels[i] = i < saved.length ? Math.clamp(saved[i], 0, 5) : 0;
        }
        form = Math.clamp(tag.getInt("form"), 0, 2);
        // target and awake come only from the update tag, so a disk load leaves them at their
        // defaults.
        if (tag.contains("target")) targetId = tag.getInt("target");
        if (tag.contains("awake")) awake = tag.getBoolean("awake");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag);
        tag.putInt("target", targetId);
        tag.putBoolean("awake", awake);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
