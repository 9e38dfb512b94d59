package dev.arcana.magic.arts.intermediate;

import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.pressure.PressureSpells;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;

/**
 * What UndertowWard sees about an explosion: which sort of blast it is, who caused it,
 * whether it is too strong to swallow, and reflective access to the explosion's
 * {@link DamageSource} and its sound &amp; particle fields.
 */
final class UndertowWardBlast {

    /** The sort of blast. */
    enum Kind { CREEPER, TNT, FIREBALL, CRYSTAL, RESPAWN, SPELL, OTHER }

    /** A blast's classification. */
    record Blast(Kind kind, @Nullable MagicCatalog.Rank rank, @Nullable LivingEntity by,
                 boolean boss, float power, double reach, String origin) {

        /** Whether the ward handles this blast at all. */
        boolean counts() {
            // Unclassified blasts are ignored unless a boss is involved.
            return kind != Kind.OTHER || boss;
        }

        /** Why the blast is too strong to swallow — null means the ward holds. */
        @Nullable String pops(ServerPlayer owner) {
            // Boss blasts always break the ward, before rank or EP are compared.
            if (boss) return "boss";
            // A spell of a higher rank than the ward swallows.
            if (kind == Kind.SPELL && rank != null && rank.ordinal() > UndertowWard.SWALLOW_RANK.ordinal()) {
                return "rank " + rank.label();
            }
            // A player or spell caster other than the owner with more EP than the owner.
            if (by != null && by != owner && (by instanceof Player || kind == Kind.SPELL)
                    && PressureSpells.ep(by) > PressureSpells.ep(owner)) {
                return "ep";
            }
            return null;
        }

        /** Whether the blast's cause is hostile to the owner. */
        boolean hostile(ServerPlayer owner) {
            // Allies are excluded first, so an allied player is never hostile even though players
            // otherwise are.
            if (by == null || by == owner || ArtsTargets.ally(owner, by)) return false;
            return by instanceof Player || by instanceof net.minecraft.world.entity.monster.Enemy
                    || ArtsTargets.enemy(owner, by);
        }

        String label() {
            String who = by == null ? "none" : BuiltInRegistries.ENTITY_TYPE.getKey(by.getType()).toString();
            // Power is rounded to one decimal, so 3.14 shows as 3.1.
            return kind.name().toLowerCase(Locale.ROOT) + (rank == null ? "" : " " + rank.label())
                    + " power " + Math.round(power * 10) / 10.0 + " by " + who + (boss ? " boss" : "")
                    + " from " + origin;
        }
    }

    /** Whose code started the blast, found from the call stack. */
    private record Origin(boolean arcana, @Nullable MagicCatalog.Rank rank, boolean crater, String from) {}

    /**
     * Shared default for blasts with no Arcana caller; not a spell, no rank, full reach.
     */
    private static final Origin VANILLA = new Origin(false, null, false, "vanilla");

    private static final String HOOKS = "net.neoforged.neoforge.event.EventHooks";
    /** Frames that only relay the explosion, never start it. */
    private static final Set<String> PLUMBING = Set.of(
            "net.minecraft.world.level.Explosion",
            "net.minecraft.world.level.Level",
            "net.minecraft.server.level.ServerLevel",
            "dev.arcana.magic.earthprison.EarthPrisonBlock");
    /** When this is the first caller, the blast reaches only its own radius. */
    private static final String CRATER = "dev.arcana.magic.explosionshot.ExplosionShotBlast";
    /** Shared blast helpers: as first caller they mark an Arcana spell of unknown rank. */
    private static final List<String> SHARED = List.of(
            "dev.arcana.magic.server.ArcanaExplosions",
            "dev.arcana.magic.explosionshot.ExplosionShotBlast",
            "dev.arcana.magic.arts.ArtsBlast");

    /** Class-name prefixes of Arcana code that starts blasts, with their rank. Checked in order;
     *  a null rank marks frames that carry no rank. */
    private static final Map<String, MagicCatalog.Rank> RANKS = new java.util.LinkedHashMap<>();

    static {
        // The ward's own class carries no rank and must be inserted before the intermediate
        // package prefix, since lookup is first-match.
        RANKS.put("dev.arcana.magic.arts.intermediate.UndertowWard", null);       // the ward itself
        RANKS.put("dev.arcana.magic.arts.intermediate.", MagicCatalog.Rank.INTERMEDIATE);
        RANKS.put("dev.arcana.magic.arts.advanced.", MagicCatalog.Rank.ADVANCED);
        RANKS.put("dev.arcana.magic.arts.saint.", MagicCatalog.Rank.SAINT);
        RANKS.put("dev.arcana.magic.arts.emperor.", MagicCatalog.Rank.EMPEROR);
        RANKS.put("dev.arcana.magic.arts.god.", MagicCatalog.Rank.GOD);
        RANKS.put("dev.arcana.magic.arts.godtier.", MagicCatalog.Rank.GOD);
        RANKS.put("dev.arcana.magic.arts.unique.", MagicCatalog.Rank.GOD);
        RANKS.put("dev.arcana.magic.arts.gate.", MagicCatalog.Rank.GOD);
        RANKS.put("dev.arcana.magic.beamingsky.", MagicCatalog.Rank.EMPEROR);
        RANKS.put("dev.arcana.magic.flameemperor.", MagicCatalog.Rank.EMPEROR);
        RANKS.put("dev.arcana.magic.meteor.", MagicCatalog.Rank.KING);
        RANKS.put("dev.arcana.magic.ritual.", MagicCatalog.Rank.KING);
        RANKS.put("dev.arcana.magic.server.ArcanaWitherSkull", MagicCatalog.Rank.KING);
        RANKS.put("dev.arcana.magic.crossfirebeam.", MagicCatalog.Rank.SAINT);
        RANKS.put("dev.arcana.magic.cosmic.", MagicCatalog.Rank.SAINT);
        RANKS.put("dev.arcana.magic.firepillar.", MagicCatalog.Rank.ADVANCED);
        RANKS.put("dev.arcana.magic.explosionshot.ExplosionShotProjectile", MagicCatalog.Rank.ADVANCED);
        RANKS.put("dev.arcana.magic.arrows.", MagicCatalog.Rank.ADVANCED);
        RANKS.put("dev.arcana.magic.mobspells.", MagicCatalog.Rank.ADVANCED);
        RANKS.put("dev.arcana.magic.blockblow.", MagicCatalog.Rank.INTERMEDIATE);
        RANKS.put("dev.arcana.magic.server.WildShape", MagicCatalog.Rank.INTERMEDIATE);
        RANKS.put("dev.arcana.magic.server.ArcanaFireball", MagicCatalog.Rank.BEGINNER);
        RANKS.put("dev.arcana.ability.server.RayAbilityAction", MagicCatalog.Rank.BEGINNER);
        RANKS.put("dev.arcana.magic.deflectingaura.", MagicCatalog.Rank.BEGINNER);
    }

    /**
     * Each field handle is null when the explosion class lacks that field; the readers below then
     * report failure instead of throwing.
     */
    private static final Field SOURCE = field("damageSource");
    private static final Field SMALL = field("smallExplosionParticles");
    private static final Field LARGE = field("largeExplosionParticles");
    private static final Field SOUND = field("explosionSound");

    private UndertowWardBlast() {}

    private static Field field(String name) {
        try {
            Field f = Explosion.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            return null; // field missing or inaccessible
        }
    }

    /** The blast's DamageSource — null when it couldn't be read. */
    static @Nullable DamageSource damageSource(Explosion x) {
        try {
            return SOURCE == null ? null : (DamageSource) SOURCE.get(x);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Removes the blast's particles and replaces its sound.
     * @param silent true for no sound at all; false for a splash sound.
     * @return false when the fields could not be set.
     */
    static boolean muffle(Explosion x, boolean silent) {
        // All three fields must resolve; otherwise nothing is changed.
        if (SMALL == null || LARGE == null || SOUND == null) return false;
        try {
            // A block particle of air serves as the empty particle, since both particle fields
            // need a non-null value.
            ParticleOptions none = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.AIR.defaultBlockState());
            Holder<SoundEvent> sound = silent
                    ? Holder.direct(net.minecraft.sounds.SoundEvents.EMPTY)
                    : BuiltInRegistries.SOUND_EVENT.wrapAsHolder(net.minecraft.sounds.SoundEvents.PLAYER_SPLASH_HIGH_SPEED);
            // If a set throws partway, earlier fields stay changed while false is returned.
            SMALL.set(x, none);
            LARGE.set(x, none);
            SOUND.set(x, sound);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    static Blast of(Explosion x) {
        Entity direct = x.getDirectSourceEntity();
        DamageSource source = damageSource(x);
        LivingEntity by = x.getIndirectSourceEntity();
        // The explosion's own indirect entity wins; the damage source's causing entity is used
        // only when that is null and is living.
        if (by == null && source != null && source.getEntity() instanceof LivingEntity l) {
            by = l;
        }
        // Either the direct or the causing entity being a boss marks the blast, which makes
        // counts() true even for kind OTHER and makes pops() give way.
        boolean boss = (direct != null && ArtsTargets.boss(direct)) || (by != null && ArtsTargets.boss(by));
        Origin origin = origin();
        Kind kind;
        if (origin.arcana) {
            kind = Kind.SPELL;
        } else if (direct instanceof Creeper) {
            kind = Kind.CREEPER;
        } else if (direct instanceof PrimedTnt || direct instanceof MinecartTNT) {
            kind = Kind.TNT;
        } else if (direct instanceof LargeFireball) {
            kind = Kind.FIREBALL;
        } else if (direct instanceof EndCrystal) {
            kind = Kind.CRYSTAL;
        } else if (direct == null && (source != null ? source.is(DamageTypes.BAD_RESPAWN_POINT) : x.radius() == 5.0F)) {
            kind = Kind.RESPAWN; // bad-respawn-point damage, or radius 5 when the source can't be read
        } else {
            kind = Kind.OTHER;
        }
        // Blasts started by the explosion shot reach their own radius; all others twice as far.
        double reach = origin.crater ? x.radius() : 2 * x.radius();
        return new Blast(kind, origin.rank, by, boss, x.radius(), reach, origin.from);
    }

    /** The blast's direct and causing entities — from the DamageSource when it can be read. */
    static Entity[] parties(Explosion x) {
        // The damage source is preferred because its entities may differ from the ones the
        // explosion exposes; the explosion's own getters are the fallback.
        DamageSource src = damageSource(x);
        if (src != null) {
            return new Entity[] {src.getDirectEntity(), src.getEntity()};
        }
        return new Entity[] {x.getDirectSourceEntity(), x.getIndirectSourceEntity()};
    }

    private static Origin origin() {
        return StackWalker.getInstance().walk(frames -> {
            boolean past = false;
            String first = null;
            int seen = 0;
            // The walk skips every frame until the NeoForge EventHooks frame, so only frames below
            // the event dispatch are judged; at most 512 frames are scanned, and a stack without
            // that hook yields the vanilla origin.
            for (Iterator<StackWalker.StackFrame> it = frames.iterator(); it.hasNext() && seen < 512; ++seen) {
                String c = it.next().getClassName();
                if (!past) {
                    past = c.equals(HOOKS);
                    continue;
                }
                if (first == null) {
                    // Relay frames and JDK frames are skipped so that the first counted frame is
                    // the code that asked for the explosion, not the level or explosion machinery.
                    if (PLUMBING.contains(c) || c.startsWith("java.") || c.startsWith("jdk.")) continue;
                    first = c;
                    if (!c.startsWith("dev.arcana.")) {
                        // The first real caller is outside Arcana: not a spell.
                        return new Origin(false, null, false, c.substring(c.lastIndexOf('.') + 1));
                    }
                }
                // Prefixes are matched in insertion order and the first match wins, so the exact
                // ward entry must stay ahead of the broader intermediate package prefix; otherwise
                // the ward's own blasts would be ranked intermediate.
                for (Map.Entry<String, MagicCatalog.Rank> e : RANKS.entrySet()) {
                    if (c.startsWith(e.getKey())) {
                        if (e.getValue() != null) {
                            // The crater flag follows the first caller, not the ranked frame: a
                            // ranked projectile that relays through the explosion shot helper
                            // still reaches only its own radius.
                            return new Origin(true, e.getValue(),
                                    first.startsWith(CRATER),
                                    c.substring(c.lastIndexOf('.') + 1));
                        }
                        // A null-rank match stops the scan of this frame only; the walk goes on to
                        // deeper frames, which may still find the spell that drove the ward.
                        break; // the ward's own frames carry no rank
                    }
                }
            }
            // No frame after the hook qualified, so nothing but relay or JDK code was found and
            // the blast is treated as vanilla.
            if (first == null) return VANILLA;
            // Shared blast helpers count as Arcana spells of unknown rank.
            for (String s : SHARED) {
                if (first.startsWith(s)) return new Origin(true, null,
                        first.startsWith(CRATER), first.substring(first.lastIndexOf('.') + 1));
            }
            // A first caller inside Arcana that matches neither a rank prefix nor a shared helper
            // is not treated as a spell.
            return new Origin(false, null, false, first.substring(first.lastIndexOf('.') + 1));
        });
    }
}
