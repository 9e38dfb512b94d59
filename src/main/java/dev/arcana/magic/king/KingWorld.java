/*
 * Applies King spell effects to the world on the server: safe zones, landing points, block
 * destruction, damage and pushes. safety gathers nearby allies and non-focus marks into zones, and
 * breakBlock refuses any block inside them. The zone total stays within an Effect's 128-hole
 * limit. breakBlock shares one per-tick budget and one debris map across every caller, and clear
 * resets both.
 */
package dev.arcana.magic.king;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.sins.Sins;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Server-authoritative worldwork for King spells. */
public final class KingWorld {
    /**
     * Server tick last seen by breakBlock and the number of blocks changed during it; -1 forces a
     * reset on first use.
     */
    private static int tick = -1, changes;
    /**
     * Falling blocks spawned as debris, keyed by entity id and capped at 192.
     */
    private static final Map<UUID, FallingBlockEntity> DEBRIS = new LinkedHashMap<>();
    private KingWorld() { }
    public static List<KingVisuals.Zone> marks(ServerPlayer p, boolean focus) {
        ArrayList<KingVisuals.Zone> zones = new ArrayList<>();
        for (var e : KingData.get(p.server).players.entrySet()) {
            if (!e.getKey().equals(p.getUUID()) && !PartyService.areAllied(p.server, p.getUUID(), e.getKey())) { continue; }
            for (KingData.Mark m : e.getValue().marks) {
                // Zones sit at block centres, and collection stops at 64 however many marks
                // remain.
                if (m.focus() == focus && m.at().dimension().equals(p.level().dimension()) && zones.size() < 64) { zones.add(new KingVisuals.Zone(Vec3.atCenterOf(m.at().pos()), m.radius())); }
            }
        }
        return zones;
    }
    public static List<LivingEntity> allies(ServerPlayer p, Vec3 at, double radius) {
        // Vertical reach is a fixed 64 whatever the radius, and at most 96 allies are returned.
        return p.level().getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(radius, 64, radius), e -> e.isAlive() && SaintTargets.ally(p, e)).stream().limit(96).toList();
    }
    public static List<KingVisuals.Zone> safety(ServerPlayer p, Vec3 at, double radius, boolean marks) {
        ArrayList<KingVisuals.Zone> zones = new ArrayList<>();
        // Each ally gets a radius-4 zone one block above its position; searching 16 beyond the
        // radius catches allies just outside the area.
        for (LivingEntity ally : allies(p, at, radius + 16)) { zones.add(new KingVisuals.Zone(ally.position().add(0, 1, 0), 4)); }
        // Allies contribute at most 96 zones, so marks can always add at least 32 and the total
        // never passes 128.
        if (marks) { zones.addAll(marks(p, false).stream().limit(128 - zones.size()).toList()); }
        return zones;
    }
    public static boolean safe(Vec3 at, List<KingVisuals.Zone> zones) {
        for (KingVisuals.Zone z : zones) {
            Vec3 d = at.subtract(z.at());
            // For a radius-5 zone, an offset of (3, 10, 3) gives 9 + 9 = 18 < 25 and |10| < 32, so
            // the point is safe.
            if (d.x * d.x + d.z * d.z < z.radius() * z.radius() && Math.abs(d.y) < 32) { return true; }
        }
        return false;
    }
    public static Vec3 ground(ServerPlayer p, Vec3 near) {
        ServerLevel level = p.serverLevel();
        // Unloaded chunks are not ray-traced; the input point comes back unchanged, as it does
        // when the ray hits no block.
        if (!level.hasChunkAt(net.minecraft.core.BlockPos.containing(near))) { return near; }
        Vec3 from = near.add(0, 28, 0);
        net.minecraft.world.phys.BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(from, near.add(0, -24, 0), net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK ? hit.getLocation() : near;
    }
    public static boolean breakBlock(ServerPlayer p, net.minecraft.core.BlockPos pos, double hardness, boolean fall, Vec3 velocity, List<KingVisuals.Zone> safe) {
        // The first call on a new server tick resets the budget and drops debris entries whose
        // entities are removed.
        if (tick != p.server.getTickCount()) { tick = p.server.getTickCount(); changes = 0; DEBRIS.values().removeIf(Entity::isRemoved); }
        // At most 384 blocks change per tick across all players.
        if (changes >= 384 || safe(Vec3.atCenterOf(pos), safe) || !p.level().hasChunkAt(pos) || ProtectionShields.protects(p.level(), pos)) { return false; }
        BlockState state = p.level().getBlockState(pos);
        // Skips air, blocks holding fluid, blocks with negative destroy speed and blocks harder
        // than the limit; listeners can then cancel through a break event.
        if (state.isAir() || !state.getFluidState().isEmpty() || state.getDestroySpeed(p.level(), pos) < 0 || state.getDestroySpeed(p.level(), pos) > hardness || !SaintTargets.safeBlock(p, pos) || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(p.level(), pos, state, p)).isCanceled()) { return false; }
        changes++;
        // Only every fifth change (5, 10, 15…) becomes falling debris, and only while fewer than
        // 192 are tracked; the rest turn to air.
        if (fall && changes % 5 == 0 && DEBRIS.size() < 192) {
            FallingBlockEntity block = FallingBlockEntity.fall(p.serverLevel(), pos, state);
            block.dropItem = false; block.setDeltaMovement(velocity); block.getPersistentData().putBoolean("arcana_king_debris", true); DEBRIS.put(block.getUUID(), block);
        } else {
            p.level().setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            // The break effect fires only for changes 1, 33, 65… on ticks divisible by 4.
            if (changes % 32 == 1 && tick % 4 == 0) { p.level().levelEvent(2001, pos, Block.getId(state)); }
        }
        return true;
    }
    public static boolean hitAs(String spell, ServerPlayer p, LivingEntity target, Vec3 from, float amount, String type) { return hit(p, target, from, amount * (float) SpellOutput.factor(p, spell) * (float) Sins.spellFactor(p, spell), type); }

    public static boolean hit(ServerPlayer p, LivingEntity target, Vec3 from, float amount, String type) {
        if (!SaintTargets.enemy(p, target) || ProtectionShields.shelters(target, from, p) || KingCitadel.absorb(target, p, from, amount)) { return false; }
        net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> key = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, ResourceLocation.parse("arcana:king_" + type.toLowerCase(java.util.Locale.ROOT)));
        var holder = p.level().registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE).getHolder(key);
        // Uses the damage type arcana:king_<lower-cased type> if it is registered, else indirect
        // magic from the player.
        DamageSource source = holder.isPresent() ? new DamageSource(holder.get(), p, p) : p.damageSources().indirectMagic(p, p);
        boolean hurt = target.hurt(source, amount);
        // Only Fire hits that landed set the target burning.
        if (!hurt || !type.equals("Fire")) { return hurt; }
        target.igniteForSeconds(4);
        return true;
    }
    /**
     * Replaces the velocity rather than adding to it, and clears any fall distance built up so
     * far.
     */
    public static void push(Entity e, Vec3 velocity) { e.setDeltaMovement(velocity); e.hurtMarked = true; e.resetFallDistance(); }
    public static void clear() { DEBRIS.clear(); tick = -1; changes = 0; }
    public static List<String> discovered(ServerPlayer p) {
        // Arcane is always available; other types come from the player's known spells.
        TreeSet<String> result = new TreeSet<>(); result.add("Arcane");
        for (String id : MagicServer.INSTANCE.profile(p).spells) {
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
            if (spell != null) {
                String type = SpellTypes.of(spell);
                // Types outside this fixed list are ignored; the sorted set removes duplicates and
                // orders the result.
                if (Set.of("Arcane","Earth","Fire","Water","Wind","Lightning","Light","Nature","Radiation","Space","Time","Enhancement").contains(type)) { result.add(type); }
            }
        }
        return List.copyOf(result);
    }
}
