/*
 * Runs the boss's second phase. begin heals the boss and resets it; then tick drives a 70-tick
 * transformation (growth to 1.4 scale, a shockwave at tick 38, the shield at tick 70). After that,
 * tick keeps the shield alive, pushes close entities away, breaks blocks in the hitbox and keeps a
 * fake-player proxy aimed at the target. Hits go through absorb and projectiles through deflect;
 * both show a ripple and drain shield strength, and at zero shatter removes the shell visual and
 * calls shieldBroken. State is shared through the boss (shellVisual, shield(), phaseStart()), and
 * block breaking in this file goes through breakThrough, which checks the mob-griefing event
 * first.
 */
package dev.arcana.magic.lucifer;

import com.mojang.authlib.GameProfile;

import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.util.Guard;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Вторая фаза Люцифера: превращение, щит, прыжки и заклинания через прокси-игрока.
 */
final class LuciferPhaseTwo {

    static final String[] SPELLS = {
            "arcana:heavens_nail", "arcana:thunder_cathedral",
            "arcana:white_flame", "arcana:starfall_garden"
    };
    static final int EMPEROR = 100;

    /**
     * Offset in ticks that renewShell subtracts from the current game time when it re-sends the
     * shell record.
     */
    private static final int LEASE_AGE = 200;
    private static final int LEASE = 60;

    private LuciferPhaseTwo() {}

    /**
     * Plays at the vertical middle of the hitbox, so the height follows the boss's current scale;
     * the null player means every nearby listener hears it.
     */
    private static void sound(Lucifer boss, SoundEvent sound, float volume, float pitch) {
        boss.level().playSound(null, boss.getX(), boss.getY() + boss.getBbHeight() * 0.5,
                boss.getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /** Вход в фазу: полное лечение, снятие эффектов и звуки превращения. */
    static void begin(Lucifer boss) {
        boss.setHealth(boss.getMaxHealth());
        boss.removeAllEffects();
        boss.enterPhaseTwo();
        sound(boss, SoundEvents.TOTEM_USE, 4f, 0.45f);
        sound(boss, SoundEvents.WITHER_SPAWN, 4f, 0.4f);
        sound(boss, SoundEvents.GHAST_SCREAM, 4f, 0.35f);
    }

    /** Первые 70 тиков — превращение; дальше щит, снос блоков и наведение прокси. */
    static void tick(Lucifer boss, ServerLevel level) {
        // Ticks since the phase began. The transformation branch runs for 0..70 and returns early,
        // so shield upkeep, block breaking and aiming start only from tick 71.
        long rel = level.getGameTime() - boss.phaseStart();
        if (rel <= 70) { // превращение: рост, ударная волна и щит
            var scale = boss.getAttribute(Attributes.SCALE);
            if (scale != null) {
                // Growth runs from tick 20 to 50: for rel = 35, t = 0.5 and the scale is 1.2;
                // before tick 20 it stays 1.0 and from tick 50 on it holds 1.4.
                double t = Mth.clamp((rel - 20) / 30.0, 0, 1);
                scale.setBaseValue(1.0 + (1.4 - 1.0) * t);
            }
            // Пока идёт превращение, движение гасится.
            boss.setDeltaMovement(boss.getDeltaMovement().scale(0.5));
            // The equality checks fire once each, on the exact ticks 38 and 70, so the shield
            // appears on the last transformation tick.
            if (rel == 38) shockwave(boss, level);
            if (rel == 70) shell(boss, level);
            return;
        }
        if (boss.shielded()) {
            // Runs only while the boss reports its shield as up; renewShell also rebuilds the
            // visual whenever it is missing in that state.
            renewShell(boss, level);
            keepAway(boss);
        }
        // Блоки внутри хитбокса ломаются раз в 4 тика.
        if (boss.tickCount % 4 == 0) {
            // Inflating by 0.35 reaches blocks that just touch the hitbox; at most 48 are broken
            // per pass.
            breakThrough(boss, level, boss.getBoundingBox().inflate(0.35), 48);
        }

        // Прокси-заклинатель всё время смотрит на цель.
        LivingEntity target = boss.getTarget();
        // proxy is called on every tick that has a live target, which re-binds the fake player to
        // the boss each time.
        if (target != null && target.isAlive())
            aim(proxy(boss, level), boss, target);
    }

    /** Ударная волна: отбрасывает всех вокруг и ломает блоки рядом. */
    private static void shockwave(Lucifer boss, ServerLevel level) {
        var center = boss.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y, center.z,
                2, 1, 1, 1, 0);
        sound(boss, SoundEvents.GENERIC_EXPLODE.value(), 5f, 0.5f);
        sound(boss, SoundEvents.WARDEN_SONIC_BOOM, 4f, 0.45f);
        // Box of radius 12 around the hitbox centre; every living entity other than the boss is
        // pushed.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(12), e -> e != boss && e.isAlive())) {
            // The push is horizontal: Y is zeroed, then normalised to 1.6 outward plus 0.5 upward
            // and added to the existing motion. An entity exactly on the centre gets +X, so
            // normalize never sees a zero vector.
            var away = e.position().subtract(center).multiply(1, 0, 1);
            if (away.lengthSqr() < 1e-4) away = new Vec3(1, 0, 0);
            e.setDeltaMovement(e.getDeltaMovement().add(away.normalize().scale(1.6).add(0, .5, 0)));
            // hurtMarked makes the server send the changed velocity to clients.
            e.hurtMarked = true;
        }
        // Breaks up to 400 blocks within 5.5 of the centre, after the knockback.
        breakThrough(boss, level, new AABB(center, center).inflate(5.5), 400);
    }

    /** Создаёт визуал щита на 260 тиков, заменяя прежний. */
    private static void shell(Lucifer boss, ServerLevel level) {
        // Finishes any earlier shell visual first, so this call leaves only one.
        if (boss.shellVisual != null)
            ArtsVisuals.finish(boss.shellVisual, boss.position(), 6);
        // The returned id is stored on the boss; renewShell, shatter and release all reach the
        // shell through boss.shellVisual.
        boss.shellVisual = ArtsVisuals.make(level, 307)
                .owner(boss).target(boss).part(0).power(10, 2)
                .at(boss.position()).radius(1.2).duration(260).live().id();
        sound(boss, SoundEvents.BEACON_ACTIVATE, 3f, 1.4f);
        sound(boss, SoundEvents.AMETHYST_BLOCK_RESONATE, 3f, 0.5f);
    }

    /**
     * Продлевает живой визуал щита и переносит его к боссу; если визуал исчез —
     * строит новый.
     */
    private static void renewShell(Lucifer boss, ServerLevel level) {
        // A missing or dead visual is replaced at once, on any tick; the rest runs only on ticks
        // divisible by 20.
        if (boss.shellVisual == null || !ArtsVisuals.alive(boss.shellVisual)) { shell(boss, level); return; }
        if (boss.tickCount % 20 != 0) return; // обновляем раз в секунду
        var shell = ArtsVisuals.current(boss.shellVisual);
        long now = level.getGameTime();
        // Re-sends the record at the boss's current position with the same phase, vector and
        // points, now minus LEASE_AGE (200) and a duration of 260. Visuals younger than 20 ticks
        // are left alone.
        if (shell != null && now - shell.born() >= 20) // совсем свежий визуал не трогаем
            ArtsVisuals.update(
                    shell.with(shell.phase(), boss.position(), shell.vector(),
                            now - LEASE_AGE, 260, shell.points()),
                    level);
    }

    /**
     * Отталкивает всех, кто подошёл к щиту вплотную. Наблюдатели и игроки
     * в креативе не отталкиваются.
     */
    private static void keepAway(Lucifer boss) {
        AABB box = boss.getBoundingBox();
        Vec3 center = box.getCenter();
        // The box is the hitbox grown by 1.4; spectators and creative players are filtered out.
        for (LivingEntity e : boss.level().getEntitiesOfClass(LivingEntity.class, box.inflate(1.4),
                e -> e != boss && e.isAlive() && !e.isSpectator()
                        && (!(e instanceof Player p) || !p.isCreative()))) {
            Vec3 away = e.position().subtract(center).multiply(1, 0, 1);
            if (away.lengthSqr() < 1e-4) away = new Vec3(1, 0, 0);
            // Unlike the shockwave, this replaces the entity's motion with 0.45 outward plus 0.08
            // up on each tick it stays inside.
            e.setDeltaMovement(away.normalize().scale(0.45).add(0, 0.08, 0));
            e.hurtMarked = true;
        }
    }

    /** Удар принят щитом: рябь, отбрасывание близкого атакующего и расход прочности. */
    static void absorb(Lucifer boss, DamageSource source, float damage) {
        Vec3 center = boss.getBoundingBox().getCenter();
        // The hit origin falls back from the source position, to the direct entity's position, to
        // a point 3 blocks in front of the boss, so ripple always gets a direction.
        Vec3 from = source.getSourcePosition() != null ? source.getSourcePosition()
                : source.getDirectEntity() != null ? source.getDirectEntity().position()
                : center.add(boss.getLookAngle().scale(3));
        // Ripple size is 0.5 + damage/40, clamped to 0.5..1.8: damage 20 gives 1.0, and damage 100
        // caps at 1.8; damage above 150 also shows fracture shards.
        ripple(boss, from, Math.clamp(0.5 + damage / 40.0, 0.5, 1.8), damage > 150);
        // Атакующего вблизи отбрасывает от щита.
        if (source.getDirectEntity() instanceof LivingEntity e
                && e != boss && e.distanceToSqr(center) < 81) {
            var out = e.position().subtract(center).multiply(1, 0, 1);
            if (out.lengthSqr() > 1e-4) {
                e.setDeltaMovement(out.normalize().scale(1.1).add(0, 0.35, 0));
                e.hurtMarked = true;
            }
        }
        // Shield strength drops by the full damage, which may shatter the shield.
        drain(boss, damage);
    }

    /**
     * Отражает снаряд обратно в стрелка (или просто назад) с ускорением;
     * щит теряет прочность по силе снаряда.
     */
    static void deflect(Lucifer boss, Projectile projectile) {
        Vec3 in = projectile.getDeltaMovement();
        // Outgoing speed is at least 0.6, then 15% faster: an incoming 0.3 leaves at 0.69, and an
        // incoming 2.0 leaves at 2.3.
        double speed = Math.max(0.6, in.length()) * 1.15;

        // Живому стрелку рядом — в глаза, иначе разворот назад.
        Vec3 out = projectile.getOwner() instanceof LivingEntity shooter
                && shooter != boss && shooter.isAlive() && shooter.level() == boss.level()
                ? shooter.getEyePosition().subtract(projectile.position()) : in.scale(-1);
        // A zero-length direction falls back to the boss's look vector before normalising.
        if (out.lengthSqr() < 1e-6) out = boss.getLookAngle();
        out = out.normalize();

        // Сила стрелы зависит от её урона и скорости, прочие снаряды — 5.
        float damage = projectile instanceof AbstractArrow a
                ? (float) (a.getBaseDamage() * Math.max(1, in.length())) : 5f;

        projectile.setOwner(boss);
        projectile.setPos(projectile.position().add(out.scale(1.4))); // выносим за щит
        projectile.setDeltaMovement(out.scale(speed));
        projectile.hurtMarked = true;

        // The ripple is drawn at the projectile's moved position and always with fracture.
        ripple(boss, projectile.position(), 0.8, true);
        drain(boss, damage);
    }

    /**
     * Телепорт на 11–18 блоков вбок от цели. Делает до 8 попыток; без разрешения
     * на разрушение место должно быть свободно.
     */
    static void blink(Lucifer boss, ServerLevel level, LivingEntity lockTarget) {
        var random = boss.getRandom();
        Vec3 t = lockTarget.position();
        // Bearing of the boss as seen from the target. Candidates are turned 1 to 2.6 radians from
        // it to a random side, 11 to 18 blocks out.
        double fromAngle = Math.atan2(boss.getZ() - t.z, boss.getX() - t.x);
        Vec3 to = t;
        boolean landed = false;
        // With griefing allowed, the landing box may overlap blocks because breakThrough clears it
        // afterwards; otherwise noCollision must pass.
        boolean grief = EventHooks.canEntityGrief(level, boss);
        for (int i = 0; i < 8 && !landed; i++) {
            double dir = fromAngle + (1 + random.nextDouble() * 1.6) * (random.nextBoolean() ? 1 : -1);
            double dist = 11 + random.nextDouble() * 7;
            double x = t.x + Math.cos(dir) * dist;
            double z = t.z + Math.sin(dir) * dist;
            Vec3 candidate = new Vec3(x, LuciferFlight.altitude(boss, lockTarget, x, z, 8, 6, 6), z);
            AABB jump = boss.getBoundingBox().move(candidate.subtract(boss.position()));
            // The candidate's block must also be loaded. The loop stops at the first accepted
            // spot, and after 8 failures the blink is cancelled with no effects.
            if ((grief || level.noCollision(boss, jump)) && level.isLoaded(BlockPos.containing(candidate))) {
                to = candidate;
                landed = true;
            }
        }
        if (!landed) return;

        // from must be read before teleportTo; it feeds the departure particles and sound,
        // boss.blinked and the arrival box.
        Vec3 from = boss.position(); // до телепорта
        // The arrival box is the current hitbox shifted by the jump, computed before teleporting.
        AABB jump = boss.getBoundingBox().move(to.subtract(from));

        level.sendParticles(ParticleTypes.REVERSE_PORTAL, from.x, from.y + boss.getBbHeight() * .5,
                from.z, 60, 1.2, 2.2, 1.2, 0.05);
        boss.teleportTo(to.x, to.y, to.z);
        boss.blinked(from);
        // Расчищаем место прибытия.
        breakThrough(boss, level, jump.inflate(0.35), 200);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, to.x, to.y + boss.getBbHeight() * .5,
                to.z, 60, 1.2, 2.2, 1.2, 0.05);
        // The first teleport sound plays at the departure point; the next two play at the boss's
        // new position.
        level.playSound(null, from.x, from.y, from.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 3f, 0.45f);
        sound(boss, SoundEvents.ENDERMAN_TELEPORT, 3f, 0.4f);
        sound(boss, SoundEvents.ENDER_DRAGON_FLAP, 3f, 0.6f);
    }

    /** Рябь на поверхности щита со стороны удара; при надломе — с осколками. */
    private static void ripple(Lucifer boss, Vec3 from, double strength, boolean fracture) {
        var level = (ServerLevel) boss.level();
        Vec3 center = boss.getBoundingBox().getCenter();
        Vec3 out = from.subtract(center);
        // Direction from the centre to the hit point; a hit exactly at the centre uses the look
        // vector instead.
        if (out.lengthSqr() < 1e-6) out = boss.getLookAngle();
        out = out.normalize();

        // The ripple sits half the hitbox width plus 1.2 blocks from the centre, along that
        // direction.
        double reach = boss.getBbWidth() * 0.5 + 1.2; // чуть снаружи хитбокса
        ArtsVisuals.make(level, 307)
                .part(1).owner(boss).target(boss)
                .at(center.add(out.scale(reach))).vector(out)
                .radius(strength).points(fracture ? List.of(from) : List.of())
                .duration(fracture ? 30 : 24)
                .send();
        sound(boss, fracture ? SoundEvents.AMETHYST_BLOCK_BREAK : SoundEvents.AMETHYST_BLOCK_CHIME,
                1.6f, 0.45f + boss.getRandom().nextFloat() * 0.2f);
    }

    /** Снимает прочность щита; на нуле щит раскалывается. */
    private static void drain(Lucifer boss, float damage) {
        // Strength stops at zero: a shield of 30 hit for 50 becomes 0 and shatters.
        float next = Math.max(0, boss.shield() - damage);
        boss.setShield(next);
        if (next <= 0) shatter(boss);
    }

    /** Щит раскалывается: визуал гаснет, играет вспышка осколков. */
    private static void shatter(Lucifer boss) {
        var level = (ServerLevel) boss.level();
        Vec3 center = boss.getBoundingBox().getCenter();
        // The id is cleared, so renewShell builds a fresh shell if shielded() reports true again.
        if (boss.shellVisual != null) {
            ArtsVisuals.finish(boss.shellVisual, boss.position(), 14);
            boss.shellVisual = null;
        }
        ArtsVisuals.make(level, 307)
                .part(4).owner(boss).power(10, 2)
                .at(center).radius(1.2).duration(40).send();
        sound(boss, SoundEvents.GLASS_BREAK, 4f, 0.4f);
        sound(boss, SoundEvents.AMETHYST_CLUSTER_BREAK, 4f, 0.5f);
        sound(boss, SoundEvents.GHAST_HURT, 4f, 0.4f);
        boss.shieldBroken();
    }

    /** Убирает визуал щита и отвязывает прокси-игрока. */
    static void release(Lucifer boss) {
        // The visual is left untouched when shellVisual is already null; the proxy is unbound by
        // the same derived id that proxy binds.
        if (boss.shellVisual != null) {
            ArtsVisuals.finish(boss.shellVisual, boss.position(), 14);
            boss.shellVisual = null;
        }
        ArtsProxies.unbind(proxyId(boss));
    }

    /**
     * Ломает до {@code max} блоков в области, если мобам разрешено разрушение.
     * Неразрушимые и защищённые от визера блоки не трогаются.
     */
    static void breakThrough(Lucifer boss, ServerLevel level, AABB hitbox, int max) {
        // Checked once for the whole area; when griefing is off, nothing is broken.
        if (!EventHooks.canEntityGrief(level, boss)) return;
        int done = 0;
        // betweenClosed includes both corners, so a span from 0.2 to 1.8 covers blocks 0 and 1.
        for (BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(hitbox.minX), Mth.floor(hitbox.minY), Mth.floor(hitbox.minZ),
                Mth.floor(hitbox.maxX), Mth.floor(hitbox.maxY), Mth.floor(hitbox.maxZ))) {
            BlockState state = level.getBlockState(pos);
            // Skips blocks the wither may not destroy and unbreakable blocks (negative destroy
            // speed).
            if (!WitherBoss.canDestroy(state) || state.getDestroySpeed(level, pos) < 0) continue;
            // The block-destroy event can veto each block on its own.
            if (!EventHooks.onEntityDestroyBlock(boss, pos, state)) continue;
            // Drops are kept and the boss counts as the breaker; only blocks actually broken count
            // toward max.
            level.destroyBlock(pos, true, boss);
            if (++done >= max) return;
        }
    }

    /** Постоянный UUID прокси-игрока, выведенный из UUID босса. */
    private static UUID proxyId(Lucifer boss) {
        // Name-based UUID from a fixed prefix plus the boss UUID, so every call for the same boss
        // yields the same id and the same profile for FakePlayerFactory.
        return UUID.nameUUIDFromBytes(("arcana:lucifer-proxy:" + boss.getUUID())
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Фейковый игрок, от имени которого босс читает заклинания; привязан к боссу. */
    static ServerPlayer proxy(Lucifer boss, ServerLevel level) {
        FakePlayer fake = FakePlayerFactory.get(level, new GameProfile(proxyId(boss), "Lucifer"));
        // Binds on every call, so callers never bind separately.
        ArtsProxies.bind(fake, boss);
        return fake;
    }

    /** Ставит прокси в глаза босса и поворачивает его к цели. */
    private static void aim(ServerPlayer caster, Lucifer boss, LivingEntity target) {
        Vec3 eyes = boss.getEyePosition();
        // The aim point is 0.2 blocks above the target's feet, measured from the boss's eyes.
        Vec3 to = target.position().add(0, 0.2, 0).subtract(eyes);
        // 57.295776 converts radians to degrees. Yaw uses atan2(-x, z), and pitch is negative when
        // aiming upward.
        float yaw = (float) (Mth.atan2(-to.x, to.z) * 57.295776F);
        float pitch = (float) (-Mth.atan2(to.y, to.horizontalDistance()) * 57.295776F);
        // Feet are placed one eye height below the boss's eyes, so the caster's eyes sit exactly
        // at the boss's.
        caster.setPos(eyes.x, eyes.y - caster.getEyeHeight(), eyes.z);
        caster.setYRot(yaw);
        caster.setXRot(pitch);
        caster.setYHeadRot(yaw);
        // Previous-tick rotations are set too, so nothing interpolates from an older facing.
        caster.yRotO = yaw;
        caster.xRotO = pitch;
        caster.yBodyRot = yaw;
    }

    /**
     * Читает заклинание от имени прокси. Возвращает {@code false}, если ядро
     * отказало в касте.
     */
    static boolean cast(Lucifer boss, ServerLevel level, String spell, LivingEntity target) {
        ServerPlayer caster = proxy(boss, level);
        aim(caster, boss, target);
        // Ломать блоки прокси может, только если это разрешено мобам.
        caster.getAbilities().mayBuild = EventHooks.canEntityGrief(level, boss);
        try {
            // Any normal return counts as a cast; only these two exception types are treated as
            // refusal.
            ArtsSpells.fire(caster, spell, 10, 2);
            return true;
        } catch (IllegalStateException
                 | IllegalArgumentException e) {
            return false;
        }
    }

    static void guard(Runnable body) { Guard.run("Lucifer", body); }
}
