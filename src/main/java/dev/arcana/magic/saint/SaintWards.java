/*
 * Keeps in-memory, server-wide registries of placed wards, phoenix marks on allies and short
 * post-revival burning buffs, all driven by event handlers. start and mark register entries and
 * send visuals. Each server tick expires stale entries and resyncs visuals; for the air bastion,
 * the tick also deflects or swallows projectiles and shoves airborne enemies away. The mirror
 * handler lets a mirror ward absorb part of some damage types dealt to allies, reflect it and
 * record echoes. When a tier 2+ ward is unleashed, end relaunches its captured shots or replays
 * its echoes. The phoenix handler turns lethal damage on a marked ally into a revival, and every
 * map is cleared when the server stops.
 */
package dev.arcana.magic.saint;

import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jetbrains.annotations.Nullable;

/** Server-side state for the saint wards and phoenix marks. */
@EventBusSubscriber(modid = "arcana")
public final class SaintWards {
    /**
     * One hit absorbed by a mirror ward: the attacker, the amount blocked and a saved copy of the
     * direct projectile, or null when the direct entity was not a projectile or failed to save.
     */
    private record Echo(UUID attacker, float damage, CompoundTag projectile) {}

    /**
     * A live ward fixed at the caster's position, whose lists and maps are changed by tick and
     * mirror and read by end.
     */
    private static final class Ward {
        final UUID id, owner;
        final ServerLevel level;
        final String spell;
        final int mastery, tier;
        final Vec3 at;
        final double radius;
        final long born, expires;
        /**
         * Saved NBT of enemy projectiles swallowed by a tier 2+ air bastion, capped at 48 in tick.
         */
        final List<CompoundTag> captured = new ArrayList<>();
        /**
         * Capped at 32 entries in mirror.
         */
        final List<Echo> echoes = new ArrayList<>();
        /**
         * Hit counts per damage message id; at tier 1+ each earlier hit of the same kind raises
         * mirror's block ratio by 0.025, up to 0.22.
         */
        final Map<String, Integer> adaptation = new HashMap<>();
        /**
         * Projectile UUID to the game time until which tick ignores it, so a deflected shot is not
         * turned again on every tick.
         */
        final Map<UUID, Long> deflected = new HashMap<>();
        /**
         * Pool that mirror drains by each blocked amount; at zero or below, the ward ends with
         * unleash.
         */
        float health;

        Ward(ServerPlayer p, SaintSpells.Plan plan) {
            id = plan.id(); owner = p.getUUID(); level = p.serverLevel();
            spell = plan.spell(); mastery = plan.mastery(); tier = plan.tier();
            at = p.position().add(0, 0.15, 0); radius = SaintBalance.radius(spell, mastery, tier);
            born = level.getGameTime();
            expires = born + ComboContext.buffTicks(p, SaintBalance.duration(spell, mastery, tier));
            // Example: with strength 1.0 and tier 2, health = 65 * 1.0 * (1 + 1.2) = 143.
            health = (float) (65.0 * SaintBalance.strength(mastery) * (1 + 0.6 * tier));
        }
    }
    private record Mark(UUID id, UUID owner, UUID target, ServerLevel level, Vec3 at,
                        long born, long expires, int mastery, int tier) {}
    /**
     * Insertion order makes tick and mirror visit the oldest wards first, and mirror stops at the
     * first ward that matches.
     */
    private static final Map<UUID, Ward> WARDS = new LinkedHashMap<>();
    /**
     * Keyed by target UUID, so a target carries at most one mark.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    private record Burning(UUID owner, long expires) {}
    /**
     * Keyed by the revived entity; expiry is compared against overworld game time, whatever level
     * the entity is in.
     */
    private static final Map<UUID, Burning> BURNING = new HashMap<>();
    /**
     * Set while this class deals its own damage, so mirror ignores those hits instead of
     * reflecting its own reflections.
     */
    private static boolean reflecting;

    public static void start(ServerPlayer p, SaintSpells.Plan plan) {
        // Ending any older ward of the same spell first, without unleash, leaves the player at
        // most one ward per spell.
        dismiss(p, plan.spell(), false);
        Ward w = new Ward(p, plan);
        WARDS.put(w.id, w);
        sync(p, w, 1);
        sound(p, w.at, SoundEvents.BEACON_ACTIVATE, 0.9f, 0.72f);
    }

    public static void mark(ServerPlayer p, LivingEntity target, SaintSpells.Plan plan) {
        if (!SaintTargets.ally(p, target)) {
            throw Refusal.of("arcana.saint.phoenix_mark.not_ally");
        }
        long now = p.level().getGameTime();
        Mark m = new Mark(plan.id(), p.getUUID(), target.getUUID(), p.serverLevel(), target.position(),
                now, now + ComboContext.buffTicks(p, SaintBalance.duration("arcana:phoenix_mark", plan.mastery(), plan.tier())),
                plan.mastery(), plan.tier());
        // The replaced mark goes through removeMark, so its end visual is sent before the new mark
        // is stored.
        Mark previous = MARKS.get(target.getUUID());
        if (previous != null) removeMark(previous);
        MARKS.put(target.getUUID(), m);
        markSync(p, m);
        sound(p, target.position(), SoundEvents.BLAZE_SHOOT, 0.75f, 0.75f);
    }

    private static void sync(ServerPlayer p, Ward w, int phase) {
        SaintVisuals.send(p, w.id, null, w.spell, phase, w.at, w.radius, w.born,
                (int) (w.expires - w.born), List.of(new Vec3(w.health, w.captured.size(), w.echoes.size())));
    }

    private static void markSync(ServerPlayer p, Mark m) {
        // Nothing is sent while the target is not loaded in the mark's level.
        Entity e = m.level.getEntity(m.target);
        if (e != null) SaintVisuals.send(m.level, p, m.id, m.target, "arcana:phoenix_mark",
                1, e.position(), 1.0, m.born, (int) (m.expires - m.born),
                m.mastery, m.tier, List.of());
    }

    @SubscribeEvent
    public static void arrived(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity target)) return;
        // An entity that enters a prison level or is captured loses every mark it owns or carries.
        if (PrisonRealms.isPrison(level) || PrisonRealms.captured(target)) {
            for (Mark mark : List.copyOf(MARKS.values())) {
                if (mark.owner.equals(target.getUUID()) || mark.target.equals(target.getUUID())) {
                    removeMark(mark);
                }
            }
            return;
        }
        Mark old = MARKS.get(target.getUUID());
        // Nothing changes when there is no mark or the mark already belongs to this level.
        if (old == null || old.level == level) return;
        // Levels keep separate clocks, so born and expires are moved onto the new clock to keep
        // the remaining time. Example: old level at 1000, new level at 5000, expires 1200 becomes
        // 5200, still 200 ticks left.
        long shift = level.getGameTime() - old.level.getGameTime();
        removeMark(old);
        Mark moved = new Mark(old.id, old.owner, old.target, level, target.position(),
                old.born + shift, old.expires + shift, old.mastery, old.tier);
        MARKS.put(target.getUUID(), moved);
        // An offline owner still gets the moved mark stored, but no visual is sent.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(old.owner);
        if (owner != null) markSync(owner, moved);
    }

    public static void dismiss(ServerPlayer p, String spell, boolean unleash) {
        // Iterates a copy because end removes from WARDS.
        for (Ward w : List.copyOf(WARDS.values()))
            if (w.owner.equals(p.getUUID()) && w.spell.equals(spell)) end(p, w, unleash);
    }

    private static void end(@Nullable ServerPlayer p, Ward w, boolean unleash) {
        // A ward already removed returns here, so a second end call from tick, mirror or logout
        // does nothing.
        if (WARDS.remove(w.id) == null) return;
        // Unleash effects need tier 2+ and an online owner standing in the ward's level.
        if (unleash && w.tier >= 2 && p != null && p.level() == w.level) {
            if (w.spell.equals("arcana:air_bastion")) {
                for (CompoundTag saved : w.captured) {
                    // Enemies are queried again for each captured shot, so every shot picks a
                    // random current enemy; the loop stops once none remain.
                    List<LivingEntity> enemies = SaintTargets.enemies(p, w.at, w.radius + 40, 12);
                    if (enemies.isEmpty()) break;
                    LivingEntity target = enemies.get(p.getRandom().nextInt(enemies.size()));
                    // The UUID is stripped so the loaded copy gets a new identity instead of
                    // clashing with the saved one.
                    CompoundTag tag = saved.copy(); tag.remove("UUID");
                    Entity entity = EntityType.loadEntityRecursive(tag, w.level, spawned -> spawned);
                    if (entity instanceof Projectile shot) {
                        // Aims from two blocks above the center and spawns the shot at 0.8 of the
                        // radius along that line, inside the ward's edge.
                        Vec3 dir = target.getEyePosition().subtract(w.at.add(0, 2, 0)).normalize();
                        shot.setPos(w.at.add(0, 2, 0).add(dir.scale(w.radius * 0.8)));
                        shot.setOwner(p);
                        shot.shoot(dir.x, dir.y, dir.z, 2.8f, 0);
                        w.level.addFreshEntity(shot);
                        SaintVisuals.burst(p, w.spell, shot.position(), 1.2, List.of(target.getEyePosition()));
                    }
                }
            } else {
                // The flag keeps replayed and direct hits out of mirror; finally clears it even if
                // a hit throws.
                reflecting = true;
                try {
                    for (Echo echo : w.echoes) {
                        Entity attacker = w.level.getEntity(echo.attacker);
                        if (attacker instanceof LivingEntity e && SaintTargets.enemy(p, e)
                                && e.distanceToSqr(w.at) < 128 * 128) {
                            // Replays the stored projectile; when there is none or it fails to
                            // spawn, deals direct damage capped at 40.
                            if (!replay(p, w, e, echo.projectile)) SaintTargets.hit(p, e, w.at, Math.min(40, echo.damage));
                            SaintVisuals.burst(p, w.spell, w.at, 2.0, List.of(e.getEyePosition()));
                        }
                    }
                } finally { reflecting = false; }
            }
        }
        // The end visual and sound run on every end, whether or not the ward was unleashed.
        SaintVisuals.end(w.level, w.id, w.owner, null, w.spell, w.at, w.radius, w.mastery, w.tier, List.of());
        w.level.playSound(null, w.at.x, w.at.y, w.at.z,
                w.spell.equals("arcana:air_bastion") ? SoundEvents.BREEZE_WIND_CHARGE_BURST.value() : SoundEvents.GLASS_BREAK,
                SoundSource.PLAYERS, 1.0f, 0.7f);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Ward w : List.copyOf(WARDS.values())) {
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(w.owner);
            long now = w.level.getGameTime();
            // A missing owner reaches end as null, which skips the unleash branch.
            if (p == null || !p.isAlive() || p.level() != w.level) { end(p, w, false); continue; }
            if (now >= w.expires) { end(p, w, false); continue; }
            // Resyncs visuals once every 20 game ticks.
            if (now % 20 == 0) sync(p, w, 1);
            // Drops deflection cooldowns that have run out.
            w.deflected.values().removeIf(t -> t <= now);
            if (!w.spell.equals("arcana:air_bastion")) continue;
            // Scans a cube of half-size radius + 4 around the center, excluding the owner.
            for (Entity entity : w.level.getEntities(p, new AABB(w.at, w.at).inflate(w.radius + 4),
                    it -> it instanceof Projectile || it instanceof FallingBlockEntity || it instanceof LivingEntity)) {
                Vec3 center = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
                Vec3 delta = center.subtract(w.at);
                double dist = delta.length();
                if (entity instanceof Projectile shot) {
                    Vec3 next = center.add(shot.getDeltaMovement());
                    // The closest point of this tick's flight path to the center decides whether
                    // the shot touches the ward, so fast shots cannot skip across the boundary.
                    double nearest = distanceSegment(w.at, center, next);
                    if (nearest > w.radius + 0.6 || w.deflected.containsKey(shot.getUUID())) continue;
                    boolean allied = SaintTargets.ally(p, shot);
                    // The shot counts as leaving when its motion points away from the center (dot
                    // product >= 0).
                    boolean leaving = delta.dot(shot.getDeltaMovement()) >= 0;
                    // At tier 1+, allied shots heading outward pass; at tier 0, allied shots are
                    // bounced like any other.
                    if (allied && w.tier >= 1 && leaving) continue;
                    // At tier 2+, a non-allied shot is discarded, and saved for unleash only while
                    // fewer than 48 are stored and the save succeeds.
                    if (w.tier >= 2 && !allied) {
                        if (w.captured.size() < 48) {
                            CompoundTag tag = new CompoundTag();
                            if (shot.save(tag)) w.captured.add(tag);
                        }
                        shot.discard();
                        SaintVisuals.burst(p, w.spell, center, 0.9, List.of());
                    } else {
                        Vec3 n = delta.normalize();
                        // Sends the shot straight out from the center at its own speed, but never
                        // slower than 1.
                        shot.setDeltaMovement(n.scale(Math.max(1, shot.getDeltaMovement().length())));
                        // hurtMarked makes the server send the new velocity to clients.
                        shot.hurtMarked = true;
                        // An 8-tick cooldown stops the same shot being turned on the next ticks.
                        w.deflected.put(shot.getUUID(), now + 8);
                    }
                } else if (dist < w.radius + 1.5 && (entity instanceof FallingBlockEntity
                        || entity instanceof LivingEntity living && SaintTargets.enemy(p, living) && !living.onGround())) {
                    // Pushes radially outward with a small lift. Example: tier 1 and strength 1.0
                    // give 0.45 + 0.18 = 0.63 outward plus 0.08 up.
                    entity.setDeltaMovement(delta.normalize().scale((0.45 + 0.18 * w.tier) * SaintBalance.strength(w.mastery)).add(0, 0.08, 0));
                    entity.hurtMarked = true;
                }
            }
        }
        for (Mark m : List.copyOf(MARKS.values())) {
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(m.owner);
            ServerPlayer traveller = event.getServer().getPlayerList().getPlayer(m.target);
            // The target is looked up first as an online player, then as an entity in the mark's
            // level.
            Entity target = traveller != null ? traveller : m.level.getEntity(m.target);
            long now = m.level.getGameTime();
            // && binds tighter than ||, so a dead owner or target that is a player who won the
            // game still keeps the mark.
            if (p == null || !p.isAlive() && !p.wonGame || now >= m.expires || target == null
                    || !target.isAlive() && !(target instanceof ServerPlayer player && player.wonGame)
                    || !SaintTargets.ally(p, target)) {
                removeMark(m); continue;
            }
            // Resyncs every 40 ticks, skipped while the target player has won the game.
            if (now % 40 == 0 && (traveller == null || !traveller.wonGame)) markSync(p, m);
        }
        // Burning buffs are purged against overworld time, matching how they are stamped.
        BURNING.values().removeIf(t -> t.expires <= event.getServer().overworld().getGameTime());
    }

    private static void removeMark(Mark m) {
        MARKS.remove(m.target);
        // The end visual uses the live position when the target is loaded, else the stored one.
        Entity entity = m.level.getEntity(m.target);
        SaintVisuals.end(m.level, m.id, m.owner, m.target, "arcana:phoenix_mark",
                entity == null ? m.at : entity.position(), 1.0, m.mastery, m.tier, List.of());
    }

    private static @Nullable CompoundTag copy(Entity entity) {
        // Only projectiles are saved; null means the echo will fall back to direct damage.
        if (!(entity instanceof Projectile)) return null;
        CompoundTag tag = new CompoundTag();
        return entity.save(tag) ? tag : null;
    }

    /**
     * Returns true only when the copied projectile was actually added to the level.
     */
    private static boolean replay(ServerPlayer p, Ward w, LivingEntity target, @Nullable CompoundTag saved) {
        if (saved == null) return false;
        CompoundTag tag = saved.copy(); tag.remove("UUID");
        Entity entity = EntityType.loadEntityRecursive(tag, w.level, e -> e);
        if (!(entity instanceof Projectile shot)) return false;
        Vec3 from = w.at.add(0, 2, 0);
        Vec3 dir = target.getEyePosition().subtract(from).normalize();
        shot.setPos(from);
        shot.setOwner(p);
        shot.shoot(dir.x, dir.y, dir.z, 2.5f, 0);
        // Replayed arrows cannot be picked up.
        if (shot instanceof AbstractArrow arrow) arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        return w.level.addFreshEntity(shot);
    }

    /**
     * Distance from p to segment a-b, with t clamped to [0, 1]; a near-zero segment uses a.
     * Example: p (0,0,0), a (-1,1,0), b (1,1,0) gives t = 2 / 4 = 0.5, the point (0,1,0) and
     * distance 1.
     */
    private static double distanceSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 d = b.subtract(a);
        double t = d.lengthSqr() < 1.0e-8 ? 0 : Math.clamp(p.subtract(a).dot(d) / d.lengthSqr(), 0, 1);
        return p.distanceTo(a.add(d.scale(t)));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void mirror(LivingIncomingDamageEvent event) {
        // Skips the hits this class deals while reflecting.
        if (reflecting || !(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        // Only projectile, magic, indirect magic, lightning and explosion damage is mirrored.
        if (!(source.is(DamageTypeTags.IS_PROJECTILE) || source.is(DamageTypes.MAGIC)
                || source.is(DamageTypes.INDIRECT_MAGIC) || source.is(DamageTypes.LIGHTNING_BOLT)
                || source.is(DamageTypeTags.IS_EXPLOSION))) return;
        for (Ward w : List.copyOf(WARDS.values())) {
            // Only mirror wards in the victim's level whose radius covers the victim are used.
            if (!w.spell.equals("arcana:mirror_ward") || w.level != level
                    || victim.distanceToSqr(w.at) > w.radius * w.radius) continue;
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(w.owner);
            if (p == null || !SaintTargets.ally(p, victim)) continue;
            Entity attacker = source.getEntity();
            // Hits from allies of the owner are not absorbed, while hits with no attacker entity
            // are.
            if (attacker != null && SaintTargets.ally(p, attacker)) continue;
            int hits = w.adaptation.getOrDefault(source.getMsgId(), 0);
            // Example: mastery 5, tier 1 and 4 earlier hits of this kind give 0.25 + 0.10 + 0.10 =
            // 0.45; the ratio never exceeds 0.82.
            float ratio = (float) Math.min(0.82, 0.25 + w.mastery * 0.02 + (w.tier >= 1 ? Math.min(0.22, hits * 0.025) : 0));
            // The block is limited by the ward's remaining health.
            float blocked = Math.min(w.health, event.getAmount() * ratio);
            event.setAmount(event.getAmount() - blocked);
            w.health -= blocked;
            // Counted after the ratio, so the first hit of a kind gets no adaptation bonus.
            w.adaptation.merge(source.getMsgId(), 1, Integer::sum);
            if (attacker instanceof LivingEntity enemy && SaintTargets.enemy(p, enemy)) {
                if (w.echoes.size() < 32) w.echoes.add(new Echo(enemy.getUUID(), blocked, copy(source.getDirectEntity())));
                reflecting = true;
                // Reflects the full blocked amount onto the attacker, with the flag keeping that
                // hit out of mirror.
                try { SaintTargets.hit(p, enemy, victim.position(), blocked); }
                finally { reflecting = false; }
            }
            SaintVisuals.burst(p, w.spell, victim.getEyePosition(), 1.7,
                    attacker == null ? List.of() : List.of(attacker.position()));
            if (w.health <= 0) end(p, w, true);
            // Only the first matching ward handles a hit.
            break;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void phoenix(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        // Acts only on lethal damage that does not bypass invulnerability; LOWEST priority lets
        // other handlers adjust the amount first.
        if (!(target.level() instanceof ServerLevel level) || event.getNewDamage() < target.getHealth()
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        Mark m = MARKS.get(target.getUUID());
        if (m == null || m.level != level || m.expires <= level.getGameTime()) return;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(m.owner);
        if (p == null || !SaintTargets.ally(p, target)) return;
        // The mark is consumed without removeMark, and its phase-3 visual is sent instead of an
        // end visual.
        MARKS.remove(m.target);
        event.setNewDamage(0);
        // Example: mastery 10 restores 8 + 12 = 20 health, capped at max health.
        target.setHealth(Math.min(target.getMaxHealth(), (float) (8 + 1.2 * m.mastery)));
        target.clearFire(); target.invulnerableTime = 40;
        SaintVisuals.send(level, p, m.id, m.target, "arcana:phoenix_mark", 3,
                target.position(), 1.0, level.getGameTime(), 60, m.mastery, m.tier, List.of());
        SaintVisuals.send(level, p, UUID.randomUUID(), null, "arcana:phoenix_mark",
                2, target.position(), 6 + m.tier * 2.0, level.getGameTime(), 80, m.mastery, m.tier, List.of());
        if (m.tier >= 1) {
            // Tier 1+ strikes at most 32 enemies inside the inflated box and within 8 blocks (64
            // squared).
            for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(8),
                    e -> SaintTargets.enemy(p, e, level) && e.distanceToSqr(target) <= 64).stream().limit(32).toList()) {
                // Enemies sheltered from the revived target are skipped, and fire is set only when
                // the hit lands.
                if (!ProtectionShields.shelters(enemy, target.position(), p) && enemy.hurt(ArtsDamage.magic(p), 10 + m.mastery)) enemy.igniteForSeconds(6);
            }
        }
        if (m.tier >= 2) {
            target.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 300));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 1));
            // Starts a 200-tick burning buff on overworld time, matching the checks in tick and
            // burning.
            BURNING.put(target.getUUID(), new Burning(p.getUUID(), level.getServer().overworld().getGameTime() + 200));
        }
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.2f, 0.65f);
    }

    @SubscribeEvent
    public static void burning(LivingDamageEvent.Post event) {
        // While the buff lasts, any damage the buffed entity deals to an enemy of the owner sets
        // that enemy on fire for 5 seconds.
        if (event.getNewDamage() <= 0
                || !(event.getSource().getEntity() instanceof LivingEntity e)
                || !(e.level() instanceof ServerLevel l)) return;
        Burning buff = BURNING.get(e.getUUID());
        if (buff == null || buff.expires <= l.getServer().overworld().getGameTime()) return;
        ServerPlayer p = l.getServer().getPlayerList().getPlayer(buff.owner);
        if (p != null && SaintTargets.enemy(p, event.getEntity(), l)) event.getEntity().igniteForSeconds(5);
    }

    private static void sound(ServerPlayer p, Vec3 at, SoundEvent sound, float volume, float pitch) {
        p.serverLevel().playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // A logout ends the player's wards without unleash and drops marks the player owns or
        // carries.
        for (Ward w : List.copyOf(WARDS.values())) if (w.owner.equals(id)) end(null, w, false);
        for (Mark m : List.copyOf(MARKS.values()))
            if (m.owner.equals(id) || m.target.equals(id)) {
                removeMark(m);
            }
        BURNING.remove(id);
    }
    /**
     * Static state outlives levels, so it is cleared on server stop, together with the reflecting
     * flag.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { WARDS.clear(); MARKS.clear(); BURNING.clear(); reflecting = false; }

    /**
     * Debug view of the player's wards (spell, health, captured count, radius) and the number of
     * marks they own.
     */
    public static Map<String, Object> debug(ServerPlayer p) {
        return Map.of("active", WARDS.values().stream().filter(w -> w.owner.equals(p.getUUID())).map(w -> Map.of(
                "spell", w.spell, "health", w.health, "captured", w.captured.size(), "radius", w.radius)).toList(),
                "marks", MARKS.values().stream().filter(m -> m.owner.equals(p.getUUID())).count());
    }
    private SaintWards() {}
}
