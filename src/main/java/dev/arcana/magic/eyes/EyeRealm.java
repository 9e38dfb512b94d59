/*
 * Moves players and other entities between their own world and a private realm dimension, dividing
 * horizontal position by SCALE on the way in and multiplying it back on the way out. enter, banish
 * and the gate loop in tick all go through enterAt, which stores return data in the entity's
 * persistent data before move teleports it. leave reads that data back, chooses a landing at the
 * exact origin or through safe, and restores the data if the teleport fails. ensure keeps the
 * realm's border and central fountain in place, and GATES is static state shared by enter and
 * tick.
 */
package dev.arcana.magic.eyes;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.newspells.SoulConcord;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldTravel;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Eye Realm: a small private dimension scaled 1:1000 against the world it is
 * entered from. The map is bounded by a world border, and a fountain at its centre
 * leads back to where the traveller came from.
 */
@EventBusSubscriber(modid = "arcana")
public final class EyeRealm {
    /**
     * Key of the realm dimension; inside compares an entity's level with it, and every lookup of
     * the realm passes it to server.getLevel, whose null result each caller checks.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("arcana", "eye_realm"));

    /** Source-world blocks per realm block. */
    public static final double SCALE = 1000;
    /** Width of the realm's world border, in realm blocks. */
    public static final double SIZE = 256;

    /**
     * A departure point left by enter: allied players who step within 1.6 blocks of at in level
     * are sent to entry in the realm until the overworld game time reaches until; visual is the id
     * of the effect shown there, ended when the gate is dropped.
     */
    private record Gate(UUID owner, ServerLevel level, Vec3 at, Vec3 entry, long until, UUID visual) {}

    /**
     * Live gates, pruned by tick; enter keeps at most one per owner by dropping the owner's older
     * gates before adding a new one.
     */
    private static final List<Gate> GATES = new ArrayList<>();

    /**
     * Persistent-data key of the compound holding the source dimension, the origin x, y and z, the
     * realm entry x and z, and the arrival time; leave needs it to find the way back, and tick
     * uses its presence to pick which non-player entities to send out.
     */
    private static final String RETURN = "arcana_eye_realm_return";
    /**
     * Persistent-data key of an overworld game time before which the gate loop ignores a player;
     * enterAt sets it 140 ticks ahead, so someone who just entered is not pulled through a gate
     * again at once.
     */
    private static final String GATE_DELAY = "arcana_eye_realm_gate_delay";
    /** The fountain plinth on the realm's centre: using it leads back out. */
    private static final BlockPos CENTER = new BlockPos(0, 1, 0);

    private EyeRealm() {}

    public static boolean inside(Entity entity) {
        return entity.level().dimension().equals(DIMENSION);
    }

    /**
     * English text of refusalText, or an empty string when entry is permitted.
     */
    public static String refusal(ServerPlayer p) {
        Component why = refusalText(p);
        return why == null ? "" : ArcanaText.english(why);
    }

    /** Returns localizable reason, or null when permitted. */
    public static @Nullable Component refusalText(ServerPlayer p) {
        // Checks run in a fixed order and the first failure wins: combat tag, then the protection
        // shield at the player's box, then riding, sleeping or a dimension change already under
        // way, then the realm level not being loaded.
        Component combat = CombatTag.refusalText(p);
        if (combat != null) return combat;
        if (!ProtectionShields.admits(p.serverLevel(), p, p.getBoundingBox()))
            return ArcanaText.tr("arcana.eye.realm.refusal.shield");
        // Riding is refused unless it is a Soul Concord pairing.
        if ((p.isPassenger() && !SoulConcord.co(p)) || p.isSleeping() || p.isChangingDimension())
            return ArcanaText.tr("arcana.eye.realm.refusal.busy");
        if (p.server.getLevel(DIMENSION) == null) return ArcanaText.tr("arcana.eye.realm.refusal.missing");
        return null;
    }

    /**
     * Toggles: inside the realm it leaves by the scaled route rather than by the fountain; outside
     * it runs refusalText itself before entering.
     */
    public static void enter(ServerPlayer p) {
        if (inside(p)) {
            leave(p, false);
            return;
        }
        ServerLevel realm = p.server.getLevel(DIMENSION);
        if (realm == null || refusalText(p) != null) return;
        // The scaled position is wrapped into the realm; arrivals too close to the fountain
        // are moved to a fixed spot beside it.
        ensure(realm);
        // Example: standing at x = 250000, z = -150000 gives 250 and -150, which wrap to 30 and
        // 70; every arrival is placed at y 1.05 whatever the source height.
        Vec3 at = new Vec3(wrap(p.getX() / SCALE), 1.05, wrap(p.getZ() / SCALE));
        // A squared horizontal distance below 100 means within 10 blocks of the realm's axis,
        // which covers the whole fountain; the fallback spot lies 10 blocks east of it.
        if (at.horizontalDistanceSqr() < 100) at = new Vec3(10.5, 1.05, 0.5);
        // A live gate stays at the departure point so allies can follow for a short while.
        ServerLevel source = p.serverLevel();
        // Captured before enterAt, since the player's level and position change once the teleport
        // succeeds.
        Vec3 origin = p.position();
        if (enterAt(p, realm, at)) {
            // Any earlier gate of this owner is dropped and its effect ended, so each player has
            // at most one live gate.
            GATES.removeIf(g -> {
                if (!g.owner.equals(p.getUUID())) return false;
                ArtsVisuals.finish(g.visual, 25);
                return true;
            });
            UUID visual = UUID.randomUUID();
            ArtsVisuals.make(source, 593)
                    .id(visual).part(7).at(origin).radius(1.3).duration(120).live();
            // The gate and its effect both last 120 ticks, measured on the overworld clock like
            // the checks in tick.
            GATES.add(new Gate(p.getUUID(), source, origin, at,
                    source.getServer().overworld().getGameTime() + 120, visual));
        }
    }

    /** Wraps a coordinate into the range [-110, 110). */
    private static double wrap(double v) {
        // Example: 250 gives floor(360 / 220) = 1, so 250 - 220 = 30; -150 gives floor(-40 / 220)
        // = -1, so -150 + 220 = 70. The result stays inside the 256-wide border centred on 0,
        // which reaches 128 each way.
        return v - Math.floor((v + 110.0) / 220.0) * 220.0;
    }

    /** Maps a realm position back to the source world at 1:1000 around the stored origin. */
    public static double translated(double origin, double entered, double current) {
        // Example: origin 250000, entered at 30, now at 32.5 gives 250000 + 2.5 × 1000 = 252500.
        return origin + (current - entered) * SCALE;
    }

    private static boolean enterAt(Entity entity, ServerLevel realm, Vec3 at) {
        // Store the return data before teleporting and erase it if the teleport fails.
        CompoundTag tag = new CompoundTag();
        // The origin is the entity's full position, height included, so the fountain route can try
        // to land exactly where it left.
        tag.putString("dimension", entity.level().dimension().location().toString());
        tag.putDouble("x", entity.getX());
        tag.putDouble("y", entity.getY());
        tag.putDouble("z", entity.getZ());
        tag.putDouble("entryX", at.x);
        tag.putDouble("entryZ", at.z);
        // Arrival time on the overworld clock; tick sends non-player entities out only once more
        // than 100 ticks have passed since it.
        tag.putLong("arrived", realm.getServer().overworld().getGameTime());
        entity.getPersistentData().put(RETURN, tag);
        // The delay is set even when the move below fails.
        entity.getPersistentData().putLong(GATE_DELAY, realm.getServer().overworld().getGameTime() + 140);
        Vec3 from = entity.position();
        ServerLevel old = (ServerLevel) entity.level();
        // The departure effect is sent before the move, so it shows even if the teleport is
        // refused.
        ArtsVisuals.make(old, 593).part(7)
                .at(from).radius(1.3).duration(30).send();
        if (!move(entity, realm, at)) {
            entity.getPersistentData().remove(RETURN);
            return false;
        }
        ArtsVisuals.make(realm, 593).part(7)
                .at(at).radius(1.3).duration(30).send();
        return true;
    }

    /**
     * Players go through teleportTo and success is judged by their level afterwards; other
     * entities go through changeDimension, which may return a different entity object, and success
     * needs a non-null result standing in the target level.
     */
    private static boolean move(Entity entity, ServerLevel realm, Vec3 at) {
        if (entity instanceof ServerPlayer p) {
            // Any channelled spell, active ability and skill training are stopped first, each with
            // the same interruption message.
            MagicServer.INSTANCE.cancelChannel(p, ArcanaText.tr("arcana.eye.realm.interrupted"));
            AbilityManager.INSTANCE.cancel(p, ArcanaText.tr("arcana.eye.realm.interrupted"));
            SkillTraining.stop(p);
            p.closeContainer();      // an open container must not follow you across
            p.teleportTo(realm, at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot());
            // Velocity and fall distance are reset so no momentum or fall damage carries over;
            // hurtMarked makes the server resend the player's motion to the client.
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0; p.hurtMarked = true;
            return p.serverLevel() == realm;
        }
        Entity arrived = entity.changeDimension(new DimensionTransition(realm, at, Vec3.ZERO,
                entity.getYRot(), entity.getXRot(), DimensionTransition.DO_NOTHING));
        return arrived != null && arrived.level() == realm;
    }

    /**
     * Returns true only when the entity was moved out; on false it stays in the realm with its
     * return data intact. fountain chooses the stored origin over the scaled walk.
     */
    public static boolean leave(Entity entity, boolean fountain) {
        if (!inside(entity) || !(entity.level() instanceof ServerLevel from) || !entity.isAlive()) return false;
        // getCompound yields an empty compound when the key is absent, so each read below has a
        // default: missing x or z fall back to the target's shared spawn, a missing y to 80, and
        // missing entry values read as 0.
        CompoundTag tag = entity.getPersistentData().getCompound(RETURN);
        ServerLevel to = null;
        try {
            to = from.getServer().getLevel(ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(tag.getString("dimension"))));
        } catch (IllegalArgumentException ignored) {}
        // A dimension id that cannot be parsed, is not loaded or names the realm itself sends the
        // entity to the overworld instead.
        if (to == null || to.dimension().equals(DIMENSION)) to = from.getServer().overworld();
        double originX = tag.contains("x") ? tag.getDouble("x") : to.getSharedSpawnPos().getX() + 0.5;
        double originZ = tag.contains("z") ? tag.getDouble("z") : to.getSharedSpawnPos().getZ() + 0.5;
        // The fountain returns to the stored origin; otherwise the distance walked in the
        // realm is scaled back up from the entry point.
        double x = fountain ? originX
                : translated(originX, tag.getDouble("entryX"), entity.getX());
        double z = fountain ? originZ
                : translated(originZ, tag.getDouble("entryZ"), entity.getZ());
        WorldBorder border = to.getWorldBorder();
        // Kept 2 blocks inside the target's world border so a long scaled walk cannot land past
        // it.
        x = Math.clamp(x, border.getMinX() + 2, border.getMaxX() - 2);
        z = Math.clamp(z, border.getMinZ() + 2, border.getMaxZ() - 2);
        double originalY = tag.contains("y") ? tag.getDouble("y") : 80;
        Vec3 at = null;
        if (fountain) {
            // The fountain route tries the stored origin, including its height, first.
            Vec3 entry = new Vec3(x, originalY, z);
            AABB entryBox = entity.getBoundingBox().move(entry.subtract(entity.position()));
            // The exact origin is taken only when the entity's box fits there without collision
            // and the block at its feet holds no lava; no ground check applies on this route.
            if (to.noCollision(entity, entryBox)
                    && !to.getFluidState(BlockPos.containing(entry)).is(FluidTags.LAVA)) at = entry;
        }
        // Otherwise search around the target for a safe landing.
        if (at == null) {
            at = safe(to, entity, x, originalY, z);
        }
        if (at == null) {
            if (entity instanceof ServerPlayer p)
                p.displayClientMessage(ArcanaText.tr("arcana.eye.realm.no_landing"), true);
            return false;
        }
        // The shield check runs again here because the exact-origin route never goes through safe,
        // the only other place it is checked.
        if (!ShieldTravel.permits(entity, to, at.x, at.y, at.z)) {
            if (entity instanceof ServerPlayer p)
                p.displayClientMessage(ArcanaText.tr("arcana.eye.realm.landing_sealed"), true);
            return false;
        }
        Vec3 departed = entity.position();
        // tag is the stored compound itself, so a copy is taken before the key is removed, and
        // that copy is what gets put back on failure.
        CompoundTag saved = tag.copy();
        // Restore the return data if the teleport is rejected, so the way back is not lost.
        entity.getPersistentData().remove(RETURN);
        if (!move(entity, to, at)) {
            entity.getPersistentData().put(RETURN, saved);
            return false;
        }
        ArtsVisuals.make(from, 593).part(7)
                .at(departed).radius(1.3).duration(30).send();
        ArtsVisuals.make(to, 593).part(7)
                .at(at).radius(1.3).duration(30).send();
        return true;
    }

    /**
     * Tries 25 columns in order: the target itself, then 8 points at 45° steps on circles of
     * radius 2, 6 and 16, returning the first that passes every check; null when none does.
     */
    private static Vec3 safe(ServerLevel level, Entity entity, double x, double oldY, double z) {
        for (int radius : new int[]{0, 2, 6, 16}) for (int i = 0; i < (radius == 0 ? 1 : 8); i++) {
            double a = i * Math.PI / 4;
            // Example: x = 100.3, radius 2, i = 1 gives angle π/4 and px = floor(100.3 + 1.414) =
            // 101.
            int px = (int) Math.floor(x + Math.cos(a) * radius);
            int pz = (int) Math.floor(z + Math.sin(a) * radius);
            // The border bounds only x and z, so the fixed y 64 does not change the result.
            if (!level.getWorldBorder().isWithinBounds(new BlockPos(px, 64, pz))) continue;
            // Landing height is the column's motion-blocking, non-leaf heightmap height plus one;
            // px >> 4 picks the chunk and px & 15 the column inside it, negative coordinates
            // included.
            int y = level.getChunk(px >> 4, pz >> 4).getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px & 15, pz & 15) + 1;
            // An empty column falls back to the stored height, kept inside the build limits.
            if (y <= level.getMinBuildHeight() + 1) y = (int) Math.clamp(oldY,
                    level.getMinBuildHeight() + 2, level.getMaxBuildHeight() - 4);
            // Centred in the block and raised 0.05 above the landing height.
            Vec3 at = new Vec3(px + 0.5, y + 0.05, pz + 0.5);
            // The entity's current box is shifted onto the candidate, so its own size decides
            // whether it fits.
            AABB box = entity.getBoundingBox().move(at.subtract(entity.position()));
            BlockPos below = BlockPos.containing(at).below();
            boolean flying = entity instanceof ServerPlayer p
                    && (WindFlight.active(p) || p.getAbilities().flying || p.isFallFlying());
            // Ground support is not required in space or for a flying player.
            if ((!level.dimension().equals(RealmTravel.SPACE)
                    && !flying
                    && level.getBlockState(below).getCollisionShape(level, below).isEmpty())
                    || !level.noCollision(entity, box) || level.containsAnyLiquid(box)
                    || level.getBlockState(BlockPos.containing(at).below()).is(Blocks.MAGMA_BLOCK)
                    || !ShieldTravel.permits(entity, level, at.x, at.y, at.z)) continue;
            return at;
        }
        return null;
    }

    /** Demon Eye realm banishment: a contested EP roll sends one aimed enemy into the realm. */
    public static void banish(ServerPlayer owner) {
        // The owner's eye state must give the realm side a value of zero or more, and the owner
        // must be alive and not a spectator.
        if (EyeService.state(owner).side("realm") < 0 || !owner.isAlive() || owner.isSpectator()) return;
        Entity target = DemonEyeExpansion.aimed(owner, 48);
        // The target must be a living enemy that the owner aims at within 48 blocks, outside the
        // realm and in line of sight, with neither side soul-anchored and the target not sheltered
        // from the owner's eye position.
        if (!(target instanceof LivingEntity living) || !ArtsTargets.enemy(owner, living)
                || inside(target) || !owner.hasLineOfSight(target)
                || ProtectionShields.anchorsSoul(owner) || ProtectionShields.anchorsSoul(target)
                || ProtectionShields.shelters(target, owner.getEyePosition(), owner)) return;
        // Mana is paid before the roll, so a resisted attempt still costs it.
        if (!ManaPool.pay(owner, "arcana:eye/realm_banish", 100, 200)) return;
        // Chance of success is the owner's EP over the target's, capped at 1: an owner at 60
        // against a target at 120 gets 0.5, and an owner at or above the target always succeeds.
        double ratio = Math.min(1, DemonEyeExpansion.ep(owner) / DemonEyeExpansion.ep(living));
        if (owner.getRandom().nextDouble() >= ratio) {
            owner.displayClientMessage(ArcanaText.tr("arcana.eye.realm.resisted"), true);
            return;
        }
        ServerLevel realm = owner.server.getLevel(DIMENSION);
        if (realm == null) return;
        ensure(realm);
        // The target lands on the fixed spot beside the fountain, and no gate is opened for it.
        enterAt(target, realm, new Vec3(10.5, 1.05, 0.5));
    }

    private static void ensure(ServerLevel l) {
        // Border centre and size are set on every call, before the built check, so they hold even
        // when the fountain already stands.
        l.getWorldBorder().setCenter(0, 0);
        l.getWorldBorder().setSize(SIZE);
        // Already built: the lantern and the rim are in place.
        if (l.getBlockState(CENTER.above(3)).is(Blocks.SEA_LANTERN)
                && l.getBlockState(CENTER.offset(4, 0, 0)).is(Blocks.SMOOTH_QUARTZ)) return;
        // Clear stray water outside the fountain basin.
        for (int x = -13; x <= 13; x++) for (int z = -13; z <= 13; z++) {
            BlockPos p = CENTER.offset(x, 0, z);
            // A squared distance above 20 lies beyond the rim, so only water outside the structure
            // is removed, within a 27 by 27 square at the basin's height.
            if (x * x + z * z > 20) {
                if (l.getBlockState(p).is(Blocks.WATER)) l.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            }
        }
        // Floor, quartz rim and the water basin around the plinth.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
            // Squared distance from the plinth sorts each column: 0 is the plinth, 1 to 9 water,
            // 10 to 20 rim, above 20 nothing. For example (3, 0) gives 9 and holds water, (4, 0)
            // gives 16 and is rim, and (4, 3) gives 25 and is left alone.
            double d = x * x + z * z;
            if (d <= 20) l.setBlockAndUpdate(CENTER.offset(x, -1, z), (d >= 10
                    ? Blocks.CHISELED_QUARTZ_BLOCK : Blocks.POLISHED_DEEPSLATE).defaultBlockState());
            if (d >= 10 && d <= 20) l.setBlockAndUpdate(CENTER.offset(x, 0, z), Blocks.SMOOTH_QUARTZ.defaultBlockState());
            if (d < 10 && d > 0) l.setBlockAndUpdate(CENTER.offset(x, 0, z), Blocks.WATER.defaultBlockState());
        }
        // Plinth column from y 1 to y 4; the lantern on top is one of the two blocks the built
        // check looks for.
        l.setBlockAndUpdate(CENTER, Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState());
        l.setBlockAndUpdate(CENTER.above(), Blocks.QUARTZ_PILLAR.defaultBlockState());
        l.setBlockAndUpdate(CENTER.above(2), Blocks.AMETHYST_BLOCK.defaultBlockState());
        l.setBlockAndUpdate(CENTER.above(3), Blocks.SEA_LANTERN.defaultBlockState());
    }

    @SubscribeEvent
    public static void fountain(PlayerInteractEvent.RightClickBlock event) {
        // Handles only a player inside the realm, standing within 8 blocks of the plinth base, who
        // right-clicks a block within √30 blocks of the plinth.
        if (!(event.getEntity() instanceof ServerPlayer p) || !inside(p)
                || event.getPos().distSqr(CENTER) > 30
                || p.position().distanceToSqr(Vec3.atBottomCenterOf(CENTER)) > 64) return;
        // A combat-tagged player cannot use the fountain to leave.
        Component combat = CombatTag.refusalText(p);
        if (combat != null) {
            p.displayClientMessage(combat, true);
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
            return;
        }
        // The event is cancelled only on success; when leave fails the click goes ahead as usual.
        if (leave(p, true)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    /**
     * Drives the arrival gates, letting allies near a live gate follow its owner, and sends
     * non-player entities that have stayed near the fountain long enough back out.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // All gate and arrival times in this class use the overworld's game time, so they are
        // compared on one clock.
        long now = server.overworld().getGameTime();
        Iterator<Gate> iterator = GATES.iterator();
        while (iterator.hasNext()) {
            Gate gate = iterator.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(gate.owner);
            // A gate ends when its time is up or its owner is offline or dead; removing it through
            // the iterator is what allows removal while the loop is running.
            if (gate.until <= now || owner == null || !owner.isAlive()) {
                ArtsVisuals.finish(gate.visual, 25);
                iterator.remove();
                continue;
            }
            ServerLevel realm = server.getLevel(DIMENSION);
            if (realm == null) continue;
            // The player list is copied because enterAt moves players out of the gate's level
            // during the loop.
            for (ServerPlayer nearby : List.copyOf(gate.level.players())) {
                if (!nearby.isAlive() || nearby.isSpectator()) continue;
                if (nearby.getPersistentData().getLong(GATE_DELAY) > now) continue;
                if (nearby.distanceToSqr(gate.at) > 1.6 * 1.6) continue;
                // Only allies of the owner follow, and only if they are not riding, are admitted
                // by the shield at their box, and are not Soul Concord allied with the owner.
                if (!ArtsTargets.ally(owner, nearby) || nearby.isPassenger()
                        || !ProtectionShields.admits(gate.level, nearby, nearby.getBoundingBox())
                        || SoulConcord.allied(owner.getUUID(), nearby.getUUID())) continue;
                enterAt(nearby, realm, gate.entry);
            }
        }
        ServerLevel realm = server.getLevel(DIMENSION);
        // Fountain upkeep and the sweep below run only on every 20th server tick.
        if (realm == null || server.getTickCount() % 20 != 0) return;
        ensure(realm);
        // The entities are copied because leave moves them out of this level during the loop.
        List<Entity> entities = new ArrayList<>();
        realm.getAllEntities().forEach(entities::add);
        for (Entity entity : entities) {
            // Players leave by the fountain themselves; only other entities carrying return data
            // are swept.
            if (entity instanceof ServerPlayer || !entity.getPersistentData().contains(RETURN)) continue;
            if (event.getServer().overworld().getGameTime()
                    - entity.getPersistentData().getCompound(RETURN).getLong("arrived") <= 100) continue;
            // Such an entity within 5 blocks of the plinth base is sent back by the fountain
            // route.
            if (entity.position().distanceToSqr(Vec3.atBottomCenterOf(CENTER)) < 25) {
                leave(entity, true);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Gates hold level references and owner ids from this server, so they are dropped when it
        // stops.
        GATES.clear();
    }
}
