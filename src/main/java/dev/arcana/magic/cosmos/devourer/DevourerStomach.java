package dev.arcana.magic.cosmos.devourer;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// The interior of a Regolith Devourer.
///
/// Every worm owns its own slot in the stomach dimension, laid out along
/// X, and in the slot its own chamber. Swallowed players and creatures
/// are moved there and burned by acid; the chamber is emptied back into
/// the world when the worm releases it or goes missing for too long.
@EventBusSubscriber(modid = "arcana")
public final class DevourerStomach {
    private DevourerStomach() {}

    static final String FEATURE = "Regolith Devourer (stomach)";

    /// The stomach dimension.
    public static final ResourceKey<Level> STOMACH =
            ResourceKey.create(Registries.DIMENSION, MagicContent.id("devourer_stomach"));

    /// The stomach's acid, as a damage type.
    public static final ResourceKey<DamageType> ACID =
            ResourceKey.create(Registries.DAMAGE_TYPE, MagicContent.id("devourer_acid"));

    /// Slots are laid out along X, one every 4096 blocks.
    static final int SPACING = 4096;

    /// The height of every chamber's centre.
    static final int BASE_Y = 96;

    /// Acid damage dealt to players, once a second.
    static final float ACID_DAMAGE = 4.0f;

    /// Acid damage dealt to swallowed creatures, once a second.
    static final float CREATURE_ACID = 10.0f;

    /// How many ticks a chamber's worm may be missing before the chamber
    /// is emptied where the worm was last seen.
    static final int GRACE = 200;

    /// The centre of a slot's chamber, 2048 blocks into the slot on X and Z.
    public static BlockPos centre(int slot) {
        // Slot 3, for example, is centred at x = 3 * 4096 + 2048 = 14336, y = 96, z = 2048.
        return new BlockPos(slot * SPACING + 2048, BASE_Y, 2048);
    }

    static int slotAt(double x, double y, double z) {
        // Only X picks the slot; Y and Z must still fall near the chamber's centre. For x = 6150,
        // floorDiv gives slot 1, whose centre is at x = 6144.
        int slot = Math.floorDiv((int) Math.floor(x), SPACING);
        // Negative X lies left of slot 0 and belongs to no chamber.
        if (slot < 0) return -1;
        BlockPos c = centre(slot);
        // Strict bounds of 48 on X and 40 on Y and Z around the centre. A point in the right slot
        // but outside this box counts as being in no chamber, so it returns -1.
        return Math.abs(x - c.getX()) < 48 && Math.abs(z - c.getZ()) < 40
                && Math.abs(y - c.getY()) < 40 ? slot : -1;
    }

    static int slotAt(Entity e) {
        // Anything outside the stomach dimension is in no chamber, whatever its coordinates.
        return e.level().dimension().equals(STOMACH)
                ? slotAt(e.getX(), e.getY(), e.getZ()) : -1;
    }

    /// The bounds of a slot's chamber.
    static AABB box(int slot) {
        // The same extents as slotAt uses, so entity searches cover the same room that slotAt
        // recognises.
        return new AABB(centre(slot)).inflate(48.0, 40.0, 40.0);
    }

    /// Everything the stomach needs to remember across restarts: which
    /// worm owns which slot, what each chamber holds, and where swallowed
    /// players came from.
    static final class Data extends SavedData {
        /// worm -> slot.
        final Map<UUID, Integer> slots = new HashMap<>();

        /// slot -> chamber.
        final Map<Integer, Chamber> chambers = new HashMap<>();

        /// Player -> where he was swallowed from.
        final Map<UUID, Return> returns = new HashMap<>();

        /**
         * One chamber per slot. The entry stays in the map after the chamber is emptied, reset to
         * unbuilt and holding nothing.
         */
        static final class Chamber {
            /// Whether the room has been built.
            boolean built;

            /// Items collected in the chamber, dropped when it is emptied.
            final List<ItemStack> stash = new ArrayList<>();

            /// Experience collected in the chamber, awarded when it is emptied.
            int xp;

            /// The chamber's heart, while one is up.
            @Nullable UUID heart;

            /// Where the worm was last seen; the chamber is emptied there
            /// if the worm goes missing.
            @Nullable ResourceKey<Level> lastLevel;
            /**
             * Stays zero until the worm is first seen. It is only used when lastLevel is set.
             */
            Vec3 lastAt = Vec3.ZERO;
        }

        /// Where a swallowed player is sent back to.
        record Return(ResourceKey<Level> level, Vec3 at) {}

        Chamber chamber(int slot) {
            // Creates an empty chamber on first use, so callers never get null.
            return chambers.computeIfAbsent(slot, k -> new Chamber());
        }

        /// The worm that owns a slot, if any.
        @Nullable UUID worm(int slot) {
            // A linear search. slot() never gives one slot to two worms, so the first match is the
            // only one.
            for (var e : slots.entrySet()) if (e.getValue() == slot) return e.getKey();
            return null;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            // Entries absent from the tag simply produce empty maps, so a fresh tag loads as no
            // slots, no chambers and no returns.
            for (Tag t : tag.getList("Slots", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                data.slots.put(c.getUUID("Worm"), c.getInt("Slot"));
            }
            for (Tag t : tag.getList("Chambers", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                // Goes through chamber() so each saved slot gets exactly one Chamber, even if the
                // slot is listed twice.
                Chamber ch = data.chamber(c.getInt("Slot"));
                ch.built = c.getBoolean("Built");
                ch.xp = c.getInt("Xp");
                if (c.hasUUID("Heart")) ch.heart = c.getUUID("Heart");
                // Without a saved level the chamber has nowhere to be emptied, and burn() sends
                // its players home instead.
                if (c.contains("LastLevel")) {
                    ch.lastLevel = ResourceKey.create(Registries.DIMENSION,
                            ResourceLocation.parse(c.getString("LastLevel")));
                }
                ch.lastAt = new Vec3(c.getDouble("LastX"), c.getDouble("LastY"),
                        c.getDouble("LastZ"));
                // Stacks that fail to parse are dropped from the stash rather than aborting the
                // load.
                for (Tag s : c.getList("Stash", Tag.TAG_COMPOUND)) {
                    ItemStack.parse(registries, s).ifPresent(ch.stash::add);
                }
            }
            for (Tag t : tag.getList("Returns", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                data.returns.put(c.getUUID("Player"),
                        new Return(ResourceKey.create(Registries.DIMENSION,
                                ResourceLocation.parse(c.getString("Level"))),
                                new Vec3(c.getDouble("X"), c.getDouble("Y"),
                                        c.getDouble("Z"))));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Lists are written in HashMap order; load() does not depend on their order.
            ListTag slots = new ListTag();
            this.slots.forEach((worm, slot) -> {
                CompoundTag c = new CompoundTag();
                c.putUUID("Worm", worm);
                c.putInt("Slot", slot);
                slots.add(c);
            });
            tag.put("Slots", slots);

            ListTag chambers = new ListTag();
            this.chambers.forEach((slot, ch) -> {
                CompoundTag c = new CompoundTag();
                c.putInt("Slot", slot);
                c.putBoolean("Built", ch.built);
                c.putInt("Xp", ch.xp);
                if (ch.heart != null) c.putUUID("Heart", ch.heart);
                if (ch.lastLevel != null) {
                    c.putString("LastLevel", ch.lastLevel.location().toString());
                }
                c.putDouble("LastX", ch.lastAt.x);
                c.putDouble("LastY", ch.lastAt.y);
                c.putDouble("LastZ", ch.lastAt.z);
                ListTag stash = new ListTag();
                // Empty stacks are left out, so the stash only ever saves real items.
                for (ItemStack s : ch.stash) if (!s.isEmpty()) stash.add(s.save(registries));
                c.put("Stash", stash);
                chambers.add(c);
            });
            tag.put("Chambers", chambers);

            ListTag returns = new ListTag();
            this.returns.forEach((player, r) -> {
                CompoundTag c = new CompoundTag();
                c.putUUID("Player", player);
                c.putString("Level", r.level().location().toString());
                c.putDouble("X", r.at().x);
                c.putDouble("Y", r.at().y);
                c.putDouble("Z", r.at().z);
                returns.add(c);
            });
            tag.put("Returns", returns);
            return tag;
        }
    }

    static Data data(MinecraftServer server) {
        // The data lives in the overworld's storage, so every dimension shares one copy.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, null),
                "arcana_devourer_stomachs");
    }

    @Nullable
    static ServerLevel stomach(MinecraftServer server) {
        return server.getLevel(STOMACH);
    }

    /// The worm's slot, assigned on first need: the lowest free one.
    static int slot(RegolithDevourer worm) {
        // Needs a server. Unlike occupied() and inside(), there is no null check here.
        Data data = data(worm.getServer());
        Integer slot = data.slots.get(worm.getUUID());
        if (slot != null) return slot;
        // Takes the lowest index not yet held. With slots {0, 1, 3} taken, the new worm gets 2, so
        // freed slots are reused.
        int free = 0;
        while (data.slots.containsValue(free)) free++;
        data.slots.put(worm.getUUID(), free);
        data.setDirty();
        return free;
    }

    /// Whether any player is in the worm's chamber.
    static boolean occupied(RegolithDevourer worm) {
        MinecraftServer server = worm.getServer();
        ServerLevel level = server == null ? null : stomach(server);
        if (level == null || level.players().isEmpty()) return false;
        // A worm with no slot has no chamber, and this does not assign one.
        Integer slot = data(server).slots.get(worm.getUUID());
        if (slot == null) return false;
        for (ServerPlayer p : level.players()) {
            if (slotAt(p.getX(), p.getY(), p.getZ()) == slot) return true;
        }
        return false;
    }

    static List<ServerPlayer> inside(RegolithDevourer worm) {
        MinecraftServer server = worm.getServer();
        ServerLevel level = server == null ? null : stomach(server);
        if (level == null || level.players().isEmpty()) return List.of();
        Integer slot = data(server).slots.get(worm.getUUID());
        if (slot == null) return List.of();
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (slotAt(p.getX(), p.getY(), p.getZ()) == slot) result.add(p);
        }
        return result;
    }

    /// Records where the worm is, so its chamber can be emptied there if
    /// the worm goes missing.
    static void seen(RegolithDevourer worm, ServerLevel level) {
        Data data = data(level.getServer());
        Integer slot = data.slots.get(worm.getUUID());
        // Only records a position. A worm without a slot gets none here.
        if (slot == null) return;
        Data.Chamber chamber = data.chamber(slot);
        chamber.lastLevel = level.dimension();
        chamber.lastAt = worm.position();
        data.setDirty();
    }

    /// Builds the worm's chamber if it has not been built yet.
    static void prepare(RegolithDevourer worm) {
        MinecraftServer server = worm.getServer();
        ServerLevel level = server == null ? null : stomach(server);
        if (level == null) return;
        // Assigns a slot as a side effect if the worm had none.
        int slot = slot(worm);
        Data.Chamber chamber = data(server).chamber(slot);
        if (!chamber.built) DevourerChamber.build(level, slot, worm);
    }

    /// What can be swallowed: players outside creative and spectator, and
    /// unowned mobs that are not bosses, Devourers or hearts.
    static boolean swallowable(LivingEntity e) {
        // Players are checked first, so the size and rider limits below apply only to mobs.
        if (e instanceof Player p) return !p.isCreative() && !p.isSpectator();
        // Living entities that are not mobs are never swallowed.
        if (!(e instanceof Mob)) return false;
        if (ArtsTargets.boss(e) || e instanceof RegolithDevourer
                || e instanceof DevourerHeart) return false;
        if (e.getPersistentData().hasUUID("arcana_owner")) return false;
        if (e instanceof OwnableEntity o && o.getOwnerUUID() != null) return false;
        // Nothing bigger than four blocks, and nothing carrying a rider.
        return e.getBbHeight() <= 4.0f && e.getBbWidth() <= 4.0f && !e.isVehicle();
    }

    /// Puts something in. Players are teleported and remember where they
    /// came from; everything else changes dimension.
    static boolean swallow(RegolithDevourer worm, LivingEntity e) {
        MinecraftServer server = worm.getServer();
        ServerLevel stomach = server == null ? null : stomach(server);
        if (stomach == null) return false;
        if (!(worm.level() instanceof ServerLevel origin)) return false;
        int slot = slot(worm);
        Data data = data(server);
        Data.Chamber chamber = data.chamber(slot);
        if (!chamber.built) DevourerChamber.build(stomach, slot, worm);

        // The arrival point is drawn with the origin level's random.
        Vec3 arrival = DevourerChamber.arrival(slot, origin.random);
        // The noise of it, from the worm's mouth.
        Vec3 mouth = worm.mouth();
        origin.playSound(null, mouth.x, mouth.y, mouth.z,
                SoundEvents.GENERIC_DRINK, SoundSource.HOSTILE, 4.0f, 0.3f);
        origin.playSound(null, mouth.x, mouth.y, mouth.z,
                SoundEvents.PLAYER_BURP, SoundSource.HOSTILE, 3.0f, 0.4f);

        if (e instanceof ServerPlayer player) {
            worm.keepLoaded(origin);
            // Remember where the player was taken from before anything moves.
            data.returns.put(player.getUUID(),
                    new Data.Return(origin.dimension(),
                            new Vec3(e.getX(), e.getY(), e.getZ())));
            data.setDirty();
            player.stopRiding();
            // Cancel any channelled spell or ability before the move, not after it.
            Guard.run("Regolith Devourer (stomach) (spells)", () -> {
                MagicServer.INSTANCE.cancelChannel(player,
                        ArcanaText.tr("arcana.regolith_devourer.cancel.swallowed"));
                AbilityManager.INSTANCE.cancel(player,
                        ArcanaText.tr("arcana.regolith_devourer.cancel.swallowed"));
            });
            // Whatever screen the player had open stays behind.
            player.closeContainer();
            // An empty relative set makes the coordinates absolute. The pitch of 30 turns the
            // player to look downward on arrival.
            player.teleportTo(stomach, arrival.x, arrival.y, arrival.z, Set.of(),
                    player.getYRot(), 30.0f);
            // A small downward push on arrival. hurtMarked sends the new motion to the client.
            player.setDeltaMovement(0, -0.3, 0);
            player.hurtMarked = true;
            player.fallDistance = 0;
            // Thirty ticks of blindness, without ambient flag or particles.
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false));
            player.displayClientMessage(
                    Component.translatable(
                            "arcana.regolith_devourer.swallowed"), true);
            stomach.playSound(null, arrival.x, arrival.y, arrival.z,
                    SoundEvents.PLAYER_SPLASH_HIGH_SPEED,
                    SoundSource.HOSTILE, 1.5f, 0.6f);
            // True only if the teleport really put the player in the stomach. The return entry
            // above is kept either way.
            return player.level() == stomach;
        }

        // A creature keeps no way home.
        if (e.isPassenger()) e.stopRiding();
        // The rider is dropped first so the creature changes dimension on its own.
        Entity moved = e.changeDimension(new DimensionTransition(stomach, arrival,
                Vec3.ZERO, e.getYRot(), e.getXRot(), DimensionTransition.DO_NOTHING));
        return moved != null;
    }

    /// An item touched the worm: it goes into the chamber's stash.
    static void swallowItem(RegolithDevourer worm, ItemEntity item) {
        MinecraftServer server = worm.getServer();
        if (server == null || item.getItem().isEmpty()) return;
        Data data = data(server);
        // A copy is stored and the entity discarded, so the item exists only in the stash
        // afterwards.
        data.chamber(slot(worm)).stash.add(item.getItem().copy());
        data.setDirty();
        item.discard();
    }

    /// Out comes everything in the worm's chamber, at the given spot.
    static void release(RegolithDevourer worm, Vec3 at, Vec3 heading) {
        MinecraftServer server = worm.getServer();
        if (server == null || !(worm.level() instanceof ServerLevel surface)) return;
        Data data = data(server);
        // A worm that never got a slot has nothing to release.
        Integer slot = data.slots.get(worm.getUUID());
        if (slot == null) return;
        empty(server, slot, surface, at, heading);
    }

    /// Empties a chamber into the given level: players and creatures are
    /// thrown out along the heading, items and experience dropped, and the
    /// slot freed.
    private static void empty(MinecraftServer server, int slot, ServerLevel surface,
            Vec3 at, Vec3 heading) {
        Data data = data(server);
        Data.Chamber chamber = data.chamber(slot);
        ServerLevel stomach = stomach(server);
        // A zero or near-zero heading falls back to straight up, so normalize() is never applied
        // to a zero vector.
        Vec3 out = heading.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : heading.normalize();

        if (stomach != null) {
            // Iterates over a copy because spitOut moves players out of this level.
            for (ServerPlayer p : List.copyOf(stomach.players())) {
                if (slotAt(p.getX(), p.getY(), p.getZ()) == slot) spitOut(p, surface, at, out);
            }
            // Hearts and players are excluded, so the heart is handled on its own below.
            for (LivingEntity e : stomach.getEntitiesOfClass(LivingEntity.class, box(slot),
                    e -> !(e instanceof Player) && !(e instanceof DevourerHeart) && e.isAlive())) {
                // Each creature lands about a block away at random, so they do not all stack on
                // one spot.
                Vec3 to = safe(surface, at.add(surface.random.nextGaussian(), 0,
                        surface.random.nextGaussian()));
                Entity moved = e.changeDimension(new DimensionTransition(surface, to,
                        out.scale(0.8).add(0, 0.4, 0), e.getYRot(), e.getXRot(),
                        DimensionTransition.DO_NOTHING));
                if (moved != null) moved.hurtMarked = true;
            }
            // The heart does not leave the chamber.
            if (chamber.heart != null && stomach.getEntity(chamber.heart) instanceof DevourerHeart h) {
                h.discard();
            }
            // Loose items and orbs still in the room join the stash, so they are dropped on the
            // surface with the rest.
            for (ItemEntity item : stomach.getEntitiesOfClass(ItemEntity.class, box(slot), Entity::isAlive)) {
                chamber.stash.add(item.getItem().copy());
                item.discard();
            }
            for (ExperienceOrb xp : stomach.getEntitiesOfClass(ExperienceOrb.class, box(slot), Entity::isAlive)) {
                chamber.xp += xp.getValue();
                xp.discard();
            }
        }

        // If the stomach level is absent, only what was already stashed comes out.
        Vec3 spot = safe(surface, at);
        for (ItemStack s : chamber.stash) {
            if (s.isEmpty()) continue;
            ItemEntity item = new ItemEntity(surface, spot.x, spot.y, spot.z, s.copy());
            // Items drift along the heading at 0.1, spread by up to 0.08 each way sideways, and
            // rise between 0.08 and 0.22.
            item.setDeltaMovement(out.scale(0.1).add((surface.random.nextDouble() - 0.5) * 0.16,
                    0.08 + surface.random.nextDouble() * 0.14,
                    (surface.random.nextDouble() - 0.5) * 0.16));
            item.setDefaultPickUpDelay();
            surface.addFreshEntity(item);
        }
        // award() spawns the total as orbs at the spot.
        if (chamber.xp > 0) ExperienceOrb.award(surface, spot, chamber.xp);
        chamber.stash.clear();
        chamber.xp = 0;
        chamber.heart = null;
        chamber.built = false;
        // The slot is free for another worm.
        data.slots.values().removeIf(s -> s == slot);
        // Clears the missing count so a reused slot starts from zero.
        MISSING.remove(slot);
        data.setDirty();
    }

    private static void spitOut(ServerPlayer p, ServerLevel surface, Vec3 at, Vec3 out) {
        // A random offset of up to one block on X and Z.
        Vec3 to = safe(surface, at.add((surface.random.nextDouble() - 0.5) * 2.0, 0,
                (surface.random.nextDouble() - 0.5) * 2.0));
        p.teleportTo(surface, to.x, to.y, to.z, Set.of(), p.getYRot(), p.getXRot());
        // Vertical speed is at least 0.35. For heading (0, 1, 0) the player goes straight up at
        // 1.0.
        p.setDeltaMovement(out.x * 0.9, Math.max(0.35, out.y * 0.6 + 0.4), out.z * 0.9);
        p.hurtMarked = true;
        p.fallDistance = 0;
        // Back in the world: the way home is no longer needed.
        data(p.server).returns.remove(p.getUUID());
        data(p.server).setDirty();
        p.displayClientMessage(Component.translatable(
                "arcana.regolith_devourer.spat"), true);
        surface.playSound(null, to.x, to.y, to.z,
                SoundEvents.SLIME_SQUISH,
                SoundSource.PLAYERS, 2.0f, 0.5f);
    }

    /// Somewhere a thing can stand: the spot itself if it is clear and
    /// above the bottom of the world, else the ground near it. The chunk
    /// is loaded to look.
    static Vec3 safe(ServerLevel level, Vec3 at) {
        // Loads the chunk first, so the collision test sees real blocks.
        BlockPos bp = BlockPos.containing(at);
        level.getChunk(bp.getX() >> 4, bp.getZ() >> 4);
        // A player-sized box, 0.8 wide and 1.8 tall, standing at the point.
        AABB box = new AABB(at.x - 0.4, at.y, at.z - 0.4, at.x + 0.4, at.y + 1.8, at.z + 0.4);
        // A clear spot at or below the bottom of the world is not accepted.
        if (level.noCollision(box) && at.y > level.getMinBuildHeight()) return at;
        return ground(level, at.x, at.z);
    }

    /// The ground near a point: the median of nine height readings around
    /// it, so one odd column does not decide, then the nearest column not
    /// more than two blocks below that.
    static Vec3 ground(ServerLevel level, double x, double z) {
        List<Integer> heights = new ArrayList<>(9);
        // i = -1 reads the centre itself (r = 0). The other eight readings sit 10 blocks out at
        // 45-degree steps.
        for (int i = -1; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            double r = i < 0 ? 0.0 : 10.0;
            heights.add(top(level, (int) Math.floor(x + Math.cos(angle) * r),
                    (int) Math.floor(z + Math.sin(angle) * r)));
        }
        Collections.sort(heights);
        // Index 4 of 9 sorted readings is the median.
        int plain = heights.get(heights.size() / 2);

        // Rings at 0, 3, 6, 9, 12 and 15 blocks. The centre is tried once, then eight directions
        // per ring.
        for (int r = 0; r <= 15; r += 3) {
            for (int k = 0; k < (r == 0 ? 1 : 8); k++) {
                double angle = k * Math.PI / 4.0;
                int cx = (int) Math.floor(x + Math.cos(angle) * r);
                int cz = (int) Math.floor(z + Math.sin(angle) * r);
                int y = top(level, cx, cz);
                // The first column no more than two blocks below the median wins. With a median of
                // 70, heights of 68 and above are accepted.
                if (y >= plain - 2) return new Vec3(cx + 0.5, y, cz + 0.5);
            }
        }
        // If no column qualifies, this stays at least one block above the world's bottom.
        return new Vec3(x, Math.max(plain, level.getMinBuildHeight() + 1), z);
    }

    private static int top(ServerLevel level, int x, int z) {
        level.getChunk(x >> 4, z >> 4);
        // This heightmap gives the first free Y above the top block, ignoring leaves, so the
        // result is a standing height.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /// Sends a player back to where he was swallowed from, or to the world
    /// spawn if that level is gone.
    private static void sendBack(ServerPlayer player) {
        MinecraftServer server = player.server;
        Data data = data(server);
        // The entry is removed even when its level no longer exists.
        Data.Return back = data.returns.remove(player.getUUID());
        data.setDirty();
        ServerLevel level = back == null ? null : server.getLevel(back.level());
        Vec3 at;
        // No return entry, or its level is gone: the player goes to the overworld's shared spawn.
        if (level == null) {
            level = server.overworld();
            BlockPos spawn = level.getSharedSpawnPos();
            at = Vec3.atBottomCenterOf(spawn);
        } else {
            at = safe(level, back.at());
        }
        // The condition holds only when the saved level was found. The spawn position is still
        // brought down to the ground.
        Vec3 spot = back != null && level.dimension().equals(back.level())
                ? at : ground(level, at.x, at.z);
        player.teleportTo(level, spot.x, spot.y, spot.z, Set.of(), player.getYRot(), player.getXRot());
        player.setDeltaMovement(0, 0.5, 0);
        player.hurtMarked = true;
        player.fallDistance = 0;
        player.displayClientMessage(Component.translatable(
                "arcana.regolith_devourer.spat"), true);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Only the stomach dimension is processed.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.dimension().equals(STOMACH)) return;
        Guard.run(FEATURE, () -> burn(level));
    }

    private static void burn(ServerLevel level) {
        long gt = level.getGameTime();
        // Runs every five ticks; the acid bites once a second.
        if (gt % 5 != 0) return;

        Data data = data(level.getServer());
        // A multiple of 20 is also a multiple of 5, so the acid ticks always fall on a pass that
        // runs.
        boolean acid = gt % 20 == 0;
        DamageSource source = new DamageSource(
                level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(ACID));

        // Slots whose owning worm is not loaded right now.
        Set<Integer> lost = new HashSet<>();
        // The entities are copied because sendBack and discard take them out of this level during the loop.
        List<Entity> entities = new ArrayList<>();
        level.getAllEntities().forEach(entities::add);
        for (Entity entity : entities) {
            if (!(entity instanceof LivingEntity e) || !e.isAlive()) continue;
            if (e instanceof DevourerHeart) continue;
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            int slot = slotAt(e.getX(), e.getY(), e.getZ());
            UUID wormId = slot < 0 ? null : data.worm(slot);
            RegolithDevourer worm = wormId == null ? null
                    : RegolithDevourer.LOADED.get(wormId);
            // A worm that is dead but not yet removed still owns its chamber and is not counted
            // missing. The isAlive check below keeps it from dealing acid.
            if (worm == null || (!worm.isAlive() && worm.isRemoved())) {
                // A chamber whose worm is known but not here is counted as
                // missing; anyone outside an owned chamber is sent home, and
                // a creature there is discarded.
                if (slot >= 0 && wormId != null) {
                    lost.add(slot);
                } else if (e instanceof ServerPlayer sp) {
                    sendBack(sp);
                } else {
                    e.discard();
                }
                continue;
            }
            if (acid && worm.isAlive()) {
                // Cleared so the hurt cooldown does not swallow the once-a-second acid.
                e.invulnerableTime = 0;
                e.hurt(source, e instanceof Player ? ACID_DAMAGE : CREATURE_ACID);
                level.sendParticles(ParticleTypes.ITEM_SLIME,
                        e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                        6, e.getBbWidth() * 0.4, e.getBbHeight() * 0.3,
                        e.getBbWidth() * 0.4, 0.05);
                level.playSound(null, e.getX(), e.getY(), e.getZ(),
                        SoundEvents.LAVA_EXTINGUISH, SoundSource.HOSTILE,
                        0.5f, 1.6f + level.random.nextFloat() * 0.3f);
            }
        }

        // A chamber whose worm is back starts counting from nothing again.
        for (Integer s : data.chambers.keySet()) if (!lost.contains(s)) MISSING.remove((int) s);

        // A worm missing past the grace period has its chamber emptied
        // where it was last seen.
        for (int slot : lost) {
            // Adds five because a pass runs every five ticks. Reaching GRACE of 200 takes 40
            // passes, which is 200 ticks.
            int missed = MISSING.merge(slot, 5, Integer::sum);
            // Only chambers with something living inside are ever in lost. An empty chamber's
            // count is reset above and never reaches the grace period.
            if (missed < GRACE) continue;
            Data.Chamber chamber = data.chamber(slot);
            // If the last seen level is not loaded, the count keeps growing and players are sent
            // home on every pass. Creatures stay in the chamber.
            ServerLevel surface = chamber.lastLevel == null ? null
                    : level.getServer().getLevel(chamber.lastLevel);
            if (surface == null) {
                // Nowhere to empty it: send the players home instead.
                for (ServerPlayer p : List.copyOf(level.players())) {
                    if (slotAt(p.getX(), p.getY(), p.getZ()) == slot) sendBack(p);
                }
                continue;
            }
            // Emptied two blocks above the last seen position, thrown straight up.
            empty(level.getServer(), slot, surface,
                    chamber.lastAt.add(0, 2, 0), new Vec3(0, 1, 0));
        }
    }

    /// How many ticks each slot's worm has been missing. Not saved, so a
    /// restart starts the count again.
    private static final Map<Integer, Integer> MISSING = new HashMap<>();

    /// Drops of anything dying in a chamber go into its stash. LOWEST, so
    /// other handlers have their say first.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        LivingEntity dying = event.getEntity();
        if (!(dying.level() instanceof ServerLevel level)) return;
        // Deaths outside the stomach, or with nothing to drop, are left to other handlers.
        if (!level.dimension().equals(STOMACH) || event.getDrops().isEmpty()) return;
        Guard.run(FEATURE + " (drops)", () -> {
            int slot = slotAt(dying.getX(), dying.getY(), dying.getZ());
            if (slot < 0) return;
            Data data = data(level.getServer());
            Data.Chamber chamber = data.chamber(slot);
            for (ItemEntity item : event.getDrops()) chamber.stash.add(item.getItem().copy());
            // The drops are cleared and the event cancelled, so nothing spawns in the stomach and
            // the stash is the only copy.
            event.getDrops().clear();
            event.setCanceled(true);
            // A player who dies inside no longer has a way home recorded.
            if (dying instanceof Player) data.returns.remove(dying.getUUID());
            data.setDirty();
        });
    }

    /// Experience of anything dying in a chamber goes into its stash too.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void experience(LivingExperienceDropEvent event) {
        LivingEntity dying = event.getEntity();
        if (!(dying.level() instanceof ServerLevel level)) return;
        if (!level.dimension().equals(STOMACH) || event.getDroppedExperience() <= 0) return;
        Guard.run(FEATURE + " (drops)", () -> {
            int slot = slotAt(dying.getX(), dying.getY(), dying.getZ());
            if (slot < 0) return;
            Data data = data(level.getServer());
            data.chamber(slot).xp += event.getDroppedExperience();
            event.setDroppedExperience(0);
            data.setDirty();
        });
    }

    /// Items and experience orbs appearing in a chamber go straight into
    /// its stash instead of the world.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        // Entities loaded from saved chunks are skipped, so they are not stashed a second time.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.dimension().equals(STOMACH)) return;
        if (!(event.getEntity() instanceof ItemEntity)
                && !(event.getEntity() instanceof ExperienceOrb)) return;
        Guard.run(FEATURE + " (drops)", () -> {
            Entity e = event.getEntity();
            int slot = slotAt(e.getX(), e.getY(), e.getZ());
            if (slot < 0) return;
            Data data = data(level.getServer());
            Data.Chamber chamber = data.chamber(slot);
            if (e instanceof ItemEntity item) {
                chamber.stash.add(item.getItem().copy());
            } else if (e instanceof ExperienceOrb orb) {
                chamber.xp += orb.getValue();
            }
            // Cancelled so the entity never joins the level. Items and orbs outside any chamber
            // are let through.
            event.setCanceled(true);
            data.setDirty();
        });
    }

    /// A player who logs in inside the stomach is sent back.
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.level().dimension().equals(STOMACH)) return;
        Guard.run(FEATURE + " (login)", () -> sendBack(player));
    }

    /// Once a second, records where every loaded, living worm is.
    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        // Runs once a second, on the seventh tick of each twenty.
        if (event.getServer().getTickCount() % 20 != 7) return;
        Guard.run(FEATURE, () -> {
            // Iterates over a copy, so changes to LOADED during the pass do not disturb it.
            for (RegolithDevourer worm : List.copyOf(RegolithDevourer.LOADED.values())) {
                if (!worm.isAlive() || worm.isRemoved()) continue;
                if (!(worm.level() instanceof ServerLevel level)) continue;
                seen(worm, level);
            }
        });
    }

    /// The missing counts and the loaded worms do not outlive the server.
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Both maps are static, so without this they would carry over into the next server started
        // in the same JVM.
        MISSING.clear();
        RegolithDevourer.LOADED.clear();
    }
}
