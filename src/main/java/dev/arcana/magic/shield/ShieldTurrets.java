package dev.arcana.magic.shield;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Shield Turret: the Art that sets a turret inside a dome the caster may tend, the turret
 * numbers by upgrade level and form, the paid upgrades, and the saved record of who set which
 * turret.
 */
public final class ShieldTurrets {
    /**
     * check runs act as a dry pass and release runs it for real. Both go through the same
     * refusals, so a cast that passes check meets the same rules on release.
     */
    public static final String SPELL = "arcana:shield_turret";
    public static final int STYLE = 715;
    public static final double RANGE = 16.0;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.SURFACE, RANGE,
            ShieldTurrets::check, ShieldTurrets::release);

    /** Opens the turret screen; a no-op until the client installs the opener. */
    public static Consumer<BlockPos> screen = pos -> { };

    private ShieldTurrets() {
    }

    // ---- numbers ----

    /** Blocks of reach: 10 at level 0, 25 at level 5. */
    public static double range(int level) {
        // Each level adds 3 blocks. Levels outside 0..5 count as the nearest end.
        return 10.0 + 3.0 * Math.clamp(level, 0, 5);
    }

    /** Damage per hit; the lance hits 1.6 times and the ray 2.2 times as hard as the seeker. */
    public static double damage(int level, int form) {
        // The base runs from 3.0 at level 0 to 9.0 at level 5, so a level 5 ray hits for 9.0 * 2.2
        // = 19.8.
        double base = 3.0 + 1.2 * Math.clamp(level, 0, 5);
        return base * switch (Math.clamp(form, 0, 2)) {
            case 1 -> 1.6;
            case 2 -> 2.2;
            default -> 1.0;
        };
    }

    /** Ticks between shots: 30 at level 0, 10 at level 5. */
    public static int interval(int level) {
        // Each level takes 4 ticks off: at 20 ticks a second, that is 1.5 s down to 0.5 s.
        return 30 - 4 * Math.clamp(level, 0, 5);
    }

    /** Blocks per tick of a launched shot. */
    public static double speed(int level) {
        // 1.2 at level 0, 2.2 at level 5.
        return 1.2 + 0.2 * Math.clamp(level, 0, 5);
    }

    /** Dome fuel drawn per shot, by form and damage level. */
    public static double fuel(int form, int level) {
        // The form multiplies by 1, 2 or 3, from 0.5 (seeker, level 0) to 3.0 (ray, level 5).
        return (0.5 + 0.1 * Math.clamp(level, 0, 5)) * (1 + Math.clamp(form, 0, 2));
    }

    /** Magicule to raise a stat from this level. */
    public static int statMagicule(int level) {
        // Level 0 to 1 costs 40 and level 4 to 5 costs 160. Level 5 is the cap, so upgrade never
        // charges its 190.
        return 40 + 30 * Math.clamp(level, 0, 5);
    }

    /** Magicule crystals to raise a stat from this level; the first three levels need none. */
    public static int statCrystals(int level) {
        // 0, 0, 0, 1 and 2 crystals for levels 0 to 4.
        return Math.max(0, Math.clamp(level, 0, 5) - 2);
    }

    public static int formMagicule(int form) {
        // Seeker to lance costs 200; the step from form 1 on costs 500.
        return form <= 0 ? 200 : 500;
    }

    public static int formCrystals(int form) {
        // 4 crystals for the first form step, 12 for the next.
        return form <= 0 ? 4 : 12;
    }

    public static Component statText(int stat) {
        // Stat 0 is range and 1 is damage; any other number reads as speed.
        return Component.translatable(switch (stat) {
            case 0 -> "arcana.screen.shield_turret.stat.range";
            case 1 -> "arcana.screen.shield_turret.stat.damage";
            default -> "arcana.screen.shield_turret.stat.speed";
        });
    }

    public static Component formText(int form) {
        // Form 0 and any unknown number read as seeker.
        return Component.translatable(switch (form) {
            case 1 -> "arcana.screen.shield_turret.form.lance";
            case 2 -> "arcana.screen.shield_turret.form.ray";
            default -> "arcana.screen.shield_turret.form.seeker";
        });
    }

    /** How many turrets one caster may hold at once. */
    public static int most(int tier) {
        // 2 at tier 0, rising to 4 from tier 2; negative tiers count as 0.
        return 2 + Math.clamp(tier, 0, 2);
    }

    // ---- the saved record: turret position to the player who set it ----

    static final class Records extends SavedData {
        /** Any change through the map marks the record for saving. */
        final Map<Long, UUID> owners = new LinkedHashMap<>() {
            @Override
            public UUID put(Long key, UUID value) {
                // Every put marks the record dirty, even one that rewrites the same owner; remove
                // does so only when it took something out.
                Records.this.setDirty();
                return super.put(key, value);
            }

            @Override
            public UUID remove(Object key) {
                UUID out = super.remove(key);
                if (out != null) Records.this.setDirty();
                return out;
            }
        };

        static Records load(CompoundTag tag, HolderLookup.Provider lookup) {
            Records out = new Records();
            // Entries without an owner are skipped, and a missing pos reads as 0. The map keeps
            // the list's order, so a save writes turrets back in the order they were loaded.
            for (Tag t : tag.getList("turrets", Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) t;
                if (entry.hasUUID("owner")) out.owners.put(entry.getLong("pos"), entry.getUUID("owner"));
            }
            return out;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            ListTag list = new ListTag();
            owners.forEach((pos, owner) -> {
                CompoundTag entry = new CompoundTag();
                // The key is a BlockPos.asLong value.
                entry.putLong("pos", pos);
                entry.putUUID("owner", owner);
                list.add(entry);
            });
            tag.put("turrets", list);
            return tag;
        }
    }

    /** The level's turrets by packed position, each with the player who set it. */
    public static Map<Long, UUID> records(ServerLevel level) {
        // Each level holds its own record under this name. The null data-fix type means the record
        // is not run through data fixers.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Records::new, Records::load, null), "arcana_shield_turrets").owners;
    }

    /** Turrets one player holds, across all levels. */
    static int count(ServerLevel any, UUID player) {
        int n = 0;
        // Walks every level's record, so the cap in act holds across dimensions, not just the
        // level being cast in.
        for (ServerLevel level : any.getServer().getAllLevels()) {
            for (UUID owner : records(level).values()) {
                if (owner.equals(player)) n++;
            }
        }
        return n;
    }

    // ---- the Art ----

    static void check(ServerPlayer p, ArtsCast cast) {
        act(p, cast, false);
    }

    static void release(ServerPlayer p, ArtsCast cast) {
        act(p, cast, true);
    }

    /** Both passes run every check, so a refusal comes before anything changes. */
    private static void act(ServerPlayer p, ArtsCast cast, boolean real) {
        ServerLevel level = p.serverLevel();
        // Checked before the point is turned into a block position.
        if (cast.point == null) throw Refusal.of("arcana.shield_turret.refusal.no_point");
        BlockPos at = BlockPos.containing(cast.point);
        // The site must be replaceable and hold no fluid.
        if (!level.getBlockState(at).canBeReplaced() || !level.getBlockState(at).getFluidState().isEmpty()) {
            throw Refusal.of("arcana.shield_turret.refusal.blocked");
        }
        BlockPos below = at.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            throw Refusal.of("arcana.shield_turret.refusal.not_solid");
        }
        if (!ArtsTargets.safeBlock(p, at)) throw Refusal.of("arcana.shield_turret.refusal.protected");
        // Refuses unless a tendable dome covers the site. The turret is tied to that dome's
        // position.
        ShieldRecords.Dome dome = home(level, p, at);
        int most = most(cast.tier);
        int mine = count(level, p.getUUID());
        // mine counts turrets already held: with most at 3, a fourth cast is refused.
        if (mine >= most) throw Refusal.of("arcana.shield_turret.refusal.too_many", mine, most);
        ShieldSpells.mayBuild(p, at, ShieldTurretContent.TURRET.defaultBlockState());
        // The check pass stops here, after every refusal, with nothing placed.
        if (!real) return;

        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(at, ShieldTurretContent.TURRET.defaultBlockState(), 3);
        if (!(level.getBlockEntity(at) instanceof ShieldTurretBlockEntity turret)) {
            throw Refusal.of("arcana.shield_turret.refusal.ground_refused");
        }
        // Practice sets the starting stat levels: 0 below mastery 5, 1 from 5, 2 from 10.
        turret.setup(p, dome.pos(), Math.clamp(cast.mastery / 5, 0, 2), 0);
        // Recorded only after setup, keyed by the packed position.
        records(level).put(at.asLong(), p.getUUID());
        Vec3 center = turret.eye();
        ArtsTargets.sound(level, center, SoundEvents.AMETHYST_CLUSTER_PLACE, 1.4f, 0.8f);
        ArtsTargets.sound(level, center, SoundEvents.BEACON_ACTIVATE, 1.0f, 1.4f);
        // mine + 1 because the count was taken before this turret was set.
        MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.shield_turret.set", mine + 1, most));
    }

    /** The nearest lit dome the caster may tend that covers the site, with its core loaded and ready. */
    private static ShieldRecords.Dome home(ServerLevel level, ServerPlayer p, BlockPos at) {
        Vec3 site = at.getCenter();
        ShieldRecords.Dome best = null;
        double nearest = Double.MAX_VALUE;
        for (ShieldRecords.Dome dome : ProtectionShields.records(level).domes.values()) {
            double d = dome.block().getCenter().distanceTo(site);
            // The site must lie at least 1.5 blocks inside the edge.
            if (d >= dome.radius() - 1.5 || d >= nearest) continue;
            // Permission comes after distance, so a nearer dome the caster cannot tend is passed
            // over for a farther one they can.
            if (!ProtectionShields.mayTend(level.getServer(), dome, p.getUUID())) continue;
            best = dome;
            nearest = d;
        }
        if (best == null) throw Refusal.of("arcana.shield_turret.refusal.outside");
        // Only the chosen dome's core is tested. If it is unloaded or not ready, the cast is
        // refused with no fallback to another dome.
        if (!level.isLoaded(best.block()) || !(level.getBlockEntity(best.block()) instanceof ShieldCoreBlockEntity core)
                || !core.ready()) {
            throw Refusal.of("arcana.shield.place.core_unreachable");
        }
        return best;
    }

    // ---- upgrades ----

    private static Item crystal() {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse("arcana:magicule_crystal"));
    }

    /**
     * Raises one stat (kinds 0 to 2) or the form (kind 3), paid in magicule and crystals.
     * {@code expected} is the level the player saw; a turret that moved on since is refused.
     */
    public static void upgrade(ServerPlayer player, BlockPos pos, int kind, int expected) {
        ServerLevel level = player.serverLevel();
        if (!player.isAlive() || player.isSpectator()) throw Refusal.of("arcana.shield.tend.cannot");
        if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof ShieldTurretBlockEntity turret)) {
            throw Refusal.of("arcana.shield_turret.refusal.gone");
        }
        // Ten blocks, the same distance at which the screen closes.
        if (player.distanceToSqr(pos.getCenter()) > 100.0) throw Refusal.of("arcana.shield.tend.too_far");
        ShieldRecords.Dome dome = turret.dome(level);
        // A turret whose dome record is gone is refused like a missing turret.
        if (dome == null) throw Refusal.of("arcana.shield_turret.refusal.gone");
        if (!ProtectionShields.mayTend(level.getServer(), dome, player.getUUID())) {
            throw Refusal.of("arcana.shield.tend.not_allowed");
        }
        boolean form = kind == 3;
        int now = form ? turret.form() : turret.level(kind);
        // Two requests sent from the same screen state cannot both pay for one level.
        if (now != expected) throw Refusal.of("arcana.shield_turret.refusal.changed");
        // Forms stop at 2 (ray) and stats at 5.
        if (form ? now >= 2 : now >= 5) throw Refusal.of("arcana.shield_turret.refusal.highest");
        int magicule = form ? formMagicule(now) : statMagicule(now);
        int crystals = form ? formCrystals(now) : statCrystals(now);
        // Creative players pay nothing.
        if (!player.isCreative()) {
            // Crystals are counted before mana is spent, so a crystal refusal costs nothing.
            if (player.getInventory().countItem(crystal()) < crystals) {
                throw Refusal.of("arcana.shield_turret.refusal.crystals", crystals);
            }
            // Mana goes before crystals are taken. The count above lets the loop below take them
            // all.
            if (ManaPool.refresh(player) < magicule || !ManaPool.spendQuoted(player, magicule)) {
                throw Refusal.of("arcana.shield_turret.refusal.magicule", magicule);
            }
            int remaining = crystals;
            // Takes from the lowest slots first and stops once paid.
            for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (stack.is(crystal())) {
                    int take = Math.min(remaining, stack.getCount());
                    stack.shrink(take);
                    remaining -= take;
                }
            }
            player.getInventory().setChanged();
            MagicServer.INSTANCE.sync(player, false);
        }
        // Reached after payment, or directly for creative players.
        turret.raise(level, kind);
        ArtsTargets.sound(level, turret.eye(), SoundEvents.BEACON_POWER_SELECT, 1.0f, form ? 0.8f : 1.3f);
    }
}
