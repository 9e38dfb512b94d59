/*
 * Runs the server side of the Rift Travel spell: it answers menu requests that edit a player's
 * saved marks, and turns a travel or invade request into a Plan that is advanced once per tick
 * until the spell's cast tears it open. A Plan is kept in PLANS under its owner's UUID and moves
 * from ATTUNING (destination chunks held by a region ticket and loaded, origin and landing chosen,
 * near seam spawned) to READY (cast being started) to REACHING (cast running) before the tear
 * action opens the far gate and starts the passage. The ability hooks validate, begin, tear and
 * ended tie the plan to the ability system, and every early exit heals the seam and releases the
 * ticket. PLANS, SESSIONS and LAST_REQUEST are static maps shared by all of these paths.
 */
package dev.arcana.magic.rifttravel;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.data.AbilityCatalog;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.blockmimic.BlockMimicry;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.combo.ComboService;
import dev.arcana.magic.pocket.PocketInvasion;
import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.rebirth.RebirthHold;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The whole of Rift Travel on the server: the spell's plans, the menu's replies and the tear
 * itself.
 */
public final class RiftTravel {
    /**
     * Key passed to Guard to check whether the feature is switched on and to report caught
     * failures; cleanup paths report under this name with " (cleanup)" added.
     */
    public static final String FEATURE = "Rift Travel";
    public static final String MENU = "Rift Travel (menu)";
    public static final String PASSAGE = "Rift Travel (passage)";
    public static final String GATES = "Rift Travel (gates)";
    public static final String RULES = "Rift Travel (rules)";

    /**
     * Stages run only forward: attune sets READY just before it starts the cast, and begin sets
     * REACHING; every other exit removes the plan.
     */
    private enum Stage {
        ATTUNING,
        READY,
        REACHING
    }

    /** Everything a preparing rift is waiting to learn, from the menu's press to the tear. */
    private static final class Plan {
        /**
         * UUID of the caster; the key under which the plan sits in PLANS.
         */
        final UUID owner;
        /**
         * Random per plan, used as the region ticket's value so that adding and removing the
         * ticket always pair with this plan and no other.
         */
        final UUID ticket = UUID.randomUUID();
        final ResourceKey<Level> dimension;
        final Vec3 from;
        final RiftTravelData.Mark mark;
        /**
         * Pocket owner for an invasion and null for a mark journey; exactly one of mark and invade
         * is set, and many branches test invade to choose the invasion path.
         */
        final UUID invade;
        final int tier;
        final int level;
        /**
         * Base price from RiftTravelBalance.cost(distance), before ManaPool scaling; refund passes
         * it through ManaPool.activationCost.
         */
        final int quote;
        /**
         * Game time at creation, measured against ATTUNE_TICKS and shown as the plan's age in
         * debug.
         */
        final long started;
        /**
         * Chunk the region ticket is placed on and whose 3x3 neighbourhood must be loaded before
         * attuning goes on.
         */
        final ChunkPos chunk;
        Stage stage = Stage.ATTUNING;
        /**
         * Id of the ability instance that began this plan; tear and ended act only on an instance
         * with this id.
         */
        UUID cast;
        /**
         * Set by begin; a REACHING plan older than 200 ticks from here is cancelled.
         */
        long reachStart;
        long lastTicket;
        /**
         * True while this plan owns a region ticket; cleared when the ticket is removed or handed
         * to a gate pair, so nothing releases it twice.
         */
        boolean ticketHeld;
        /**
         * Loaded chunk count from the last attune tick, out of 9; only reported by debug.
         */
        int chunks;
        RiftSites.Origin origin;
        RiftSites.Landing landing;
        /**
         * The near-end gate spawned while attuning, or null before that; claims finds plans by
         * identity on this field.
         */
        RiftGate seam;

        Plan(ServerPlayer player, RiftTravelData.Mark mark, UUID invade, int tier, int level, int quote, long now) {
            owner = player.getUUID();
            dimension = player.level().dimension();
            from = player.position();
            this.mark = mark;
            this.invade = invade;
            this.tier = tier;
            this.level = level;
            this.quote = quote;
            started = now;
            // An invasion has no mark; its ticket chunk is where the caster stands.
            chunk = mark == null ? player.chunkPosition()
                    : new ChunkPos(Mth.floor(mark.x()) >> 4, Mth.floor(mark.z()) >> 4);
        }
    }

    /**
     * At most one plan per player. Removals use remove(owner, plan), so a stale plan object never
     * removes a newer plan stored under the same owner.
     */
    private static final Map<UUID, Plan> PLANS = new HashMap<>();

    private RiftTravel() {}

    // ===================================================================================
    // Facts, effective against the caster's own mastery and tree
    // ===================================================================================

    static long now(ServerPlayer player) {
        // The overworld's game time is the clock for every plan, session and gate call here, so
        // ages compare across dimensions.
        return player.server.overworld().getGameTime();
    }

    static int tier(ServerPlayer player) {
        // Maps the spell's evolution tier onto the balance table's tier.
        return RiftTravelBalance.tier(SpellEvolution.tier(player, "arcana:rift_travel"));
    }

    static int level(ServerPlayer player) {
        return SpellMastery.level(player, "arcana:rift_travel");
    }

    /** How many marks the current practice holds. */
    static int capacity(ServerPlayer player) {
        // Capacity depends on both mastery level and current tier; marks at or above it are
        // sealed, not lost.
        return RiftTravelBalance.slots(level(player), tier(player));
    }

    /** The unlocked tree promises more marks than the tier currently in effect can hold. */
    private static boolean formSealed(ServerPlayer player) {
        // Compares the capacity under the unlocked tier with the capacity under the tier in
        // effect; true means choosing the unlocked form would open more slots.
        int promised = RiftTravelBalance.slots(level(player),
                RiftTravelBalance.tier(SpellEvolution.unlocked(player, "arcana:rift_travel")));
        return promised > capacity(player);
    }

    static String display(RiftTravelData.Mark mark) {
        // Marks with an empty name get an automatic name from their slot index.
        return mark.name().isEmpty() ? RiftTravelData.autoName(mark.index()) : mark.name();
    }

    static Component displayText(RiftTravelData.Mark mark) {
        return mark.name().isEmpty() ? RiftTravelData.autoNameText(mark.index()) : ArcanaText.user(mark.name());
    }

    /** Plays a named spell sound; stays silent when the name is unknown. */
    public static void sound(ServerLevel level, Vec3 at, String event, float volume, float pitch) {
        SoundEvent sound = MagicSounds.sound(event);
        if (sound != null) {
            level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
        }
    }

    /**
     * Give back the mana spent on a cast that never opened. The standing cool-down is cleared
     * first and replaced by the short one.
     */
    static void refund(ServerPlayer player, int quote) {
        // A zero or negative quote restores nothing. The quote is a base cost and is turned into
        // the actual amount by activationCost before being restored.
        if (quote > 0) {
            ManaPool.restore(player, ManaPool.activationCost(player, quote));
        }
        // Clearing first makes the 100-tick (five second) cool-down replace any longer one already
        // running, such as the full cool-down set just before the tear.
        ManaPool.clearCooldown(player, "arcana:rift_travel");
        ManaPool.cooldown(player, "arcana:rift_travel", 100);
    }

    /** Whether the player has a plan in progress. */
    static boolean planning(ServerPlayer player) {
        return PLANS.containsKey(player.getUUID());
    }

    /** Is this seam part of somebody's live plan? */
    static boolean claims(RiftGate gate) {
        // Compares by identity, so only the exact seam object a plan holds counts.
        for (var plan : PLANS.values()) {
            if (plan.seam == gate) return true;
        }
        return false;
    }

    // ===================================================================================
    // Guards
    // ===================================================================================

    /** The English form of {@link #casterProblemText}, or null when the caster may go. */
    static String casterProblem(ServerPlayer player, boolean midCast) {
        // Both forms share one check list, so a refusal reads the same in the menu and in English
        // log or command text.
        Component problem = casterProblemText(player, midCast);
        return problem == null ? null : ArcanaText.english(problem);
    }

    /** Why the caster may not go anywhere, translated at the point of speaking. */
    static Component casterProblemText(ServerPlayer player, boolean midCast) {
        // Checks run in a fixed order and the first failing one is the reason given; a dead,
        // removed, disconnected or spectating player gets the generic unable text before anything
        // more specific.
        if (!player.isAlive() || player.isRemoved() || player.hasDisconnected() || player.isSpectator()) {
            return ArcanaText.tr("arcana.rift_travel.refusal.unable");
        }
        Component taggedIn = CombatTag.refusalText(player);
        if (taggedIn != null) return taggedIn;
        if (player.isPassenger()) return ArcanaText.tr("arcana.rift_travel.refusal.mounted");
        if (player.isSleeping()) return ArcanaText.tr("arcana.rift_travel.refusal.sleeping");
        if (PocketRifts.isInside(player) || PrisonRealms.isPrison(player.level())) {
            return ArcanaText.tr("arcana.rift_travel.refusal.no_rifts_here");
        }
        if (PrisonRealms.captured(player) || PrisonCapture.restrained(player)) {
            return ArcanaText.tr("arcana.rift_travel.refusal.bound");
        }
        if (TimeStop.frozen(player)) return ArcanaText.tr("arcana.rift_travel.refusal.time_stopped");
        if (RiftPassages.active(player)) return ArcanaText.tr("arcana.rift_travel.refusal.already_between");
        if (RebirthHold.held(player) || Rebirth.ceremonial(player)) {
            return ArcanaText.tr("arcana.rift_travel.refusal.held");
        }
        if (WildShape.shaped(player)) return ArcanaText.tr("arcana.rift_travel.refusal.wild_shape");
        if (BlockMimicry.active(player)) return ArcanaText.tr("arcana.rift_travel.refusal.block_mimicry");
        // The tear itself runs inside this spell's own cast, so only a fresh request checks for one.
        if (!midCast && (MagicServer.INSTANCE.channelling(player)
                || AbilityManager.INSTANCE.isActive(player.getUUID()))) {
            return ArcanaText.tr("arcana.rift_travel.refusal.casting");
        }
        // Liquid is checked before grounding, so a swimmer hears about the liquid rather than
        // about not standing on ground.
        if (player.isInWater() || player.isInLava()) return ArcanaText.tr("arcana.rift_travel.refusal.liquid");
        if (!player.onGround()) return ArcanaText.tr("arcana.rift_travel.refusal.not_grounded");
        return null;
    }

    /** Where a rift may not be made or opened, against THIS level's rules. */
    static Component placeProblem(ServerLevel level, double x, double y, double z, boolean surface) {
        // Pocket and prison dimensions can never hold an end of a rift.
        if (PocketRifts.DIMENSION.equals(level.dimension()) || PrisonRealms.isPrison(level)) {
            return ArcanaText.tr("arcana.rift_travel.refusal.unreachable");
        }
        // Only x and z are tested against the world border.
        if (!level.getWorldBorder().isWithinBounds(x, z)) {
            return ArcanaText.tr("arcana.rift_travel.refusal.border");
        }
        DimensionType type = level.dimensionType();
        // A surface mark has no stored height, so only a ceilinged dimension is refused, since
        // there is no open top to land on.
        if (surface) {
            return type.hasCeiling() ? ArcanaText.tr("arcana.rift_travel.coords.ceiling_surface") : null;
        }
        // Both build limits are excluded and two blocks of headroom are kept: with limits -64 and
        // 320, y must be above -64 and below 318, and the message reports -64 and 318.
        if (y <= level.getMinBuildHeight() || y + 2 >= level.getMaxBuildHeight()) {
            return ArcanaText.tr("arcana.rift_travel.coords.height",
                    String.valueOf(level.getMinBuildHeight()),
                    String.valueOf(level.getMaxBuildHeight() - 2));
        }
        // Under a ceiling the logical height caps the usable space: with min 0 and logical height
        // 128, any y above 126 is refused.
        if (type.hasCeiling() && y > level.getMinBuildHeight() + type.logicalHeight() - 2) {
            return ArcanaText.tr("arcana.rift_travel.coords.ceiling");
        }
        return null;
    }

    // ===================================================================================
    // The menu
    // ===================================================================================

    private static double distance(ServerPlayer player, RiftTravelData.Mark mark) {
        // A surface mark has no meaningful y, so its distance is horizontal only; other marks use
        // full 3D distance.
        double dx = mark.x() - player.getX();
        double dz = mark.z() - player.getZ();
        if (mark.surface()) return Math.sqrt(dx * dx + dz * dz);
        double dy = mark.y() - player.getY();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static boolean here(ServerPlayer player, RiftTravelData.Mark mark) {
        // Compares the mark's stored dimension id string with the id of the level the player is
        // in.
        return mark.dimension().equals(player.level().dimension().location().toString());
    }

    /**
     * One menu session per player: its id must match every request, it expires at a game tick, and
     * it remembers the last status line and when it was set.
     */
    private record Session(UUID id, long expires, Component status, long statusAt) {}

    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Tick of each player's last counted menu request, used to refuse a second request in the same
     * tick.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();

    /** How long a player's last request tick is remembered. */
    private static final long REPLAY_WINDOW = 20;

    /** Opens the menu with a fresh session, or tears an invader out of the pocket they are in. */
    public static void open(ServerPlayer player) {
        try {
            // A false answer from Guard.enter means the feature is switched off, and the menu is
            // refused.
            if (!Guard.enter(FEATURE)) {
                throw Refusal.of("arcana.rift_travel.refusal.switched_off");
            }
            if (!MagicServer.INSTANCE.profile(player).spells.contains("arcana:rift_travel")) {
                throw Refusal.of("arcana.rift_travel.refusal.not_learned");
            }
            // An invader pressing the menu key is pulled back out of the pocket instead of seeing
            // the menu.
            if (PocketInvasion.invader(player)) {
                PocketInvasion.tearOut(player);
                return;
            }
            long now = now(player);
            // Sessions last 2400 ticks, two minutes at 20 ticks per second. Storing a new one
            // replaces the old id, so requests still carrying it are answered as expired.
            Session session = new Session(UUID.randomUUID(), now + 2400, Component.empty(), now);
            SESSIONS.put(player.getUUID(), session);
            menu(player, session, true, Component.empty());
        } catch (IllegalStateException | IllegalArgumentException refused) {
            throw refused;
        } catch (Throwable failure) {
            Guard.caught(FEATURE, failure, player);
            throw Refusal.of("arcana.rift_travel.refusal.broke");
        }
    }

    /** Answers one menu request, which must carry the live session's id. */
    public static void request(ServerPlayer player, RiftTravelPackets.Request request) {
        long now = now(player);
        Session session = SESSIONS.get(player.getUUID());
        // A missing, mismatched or expired session rejects the request; a close on such a session
        // is dropped quietly, since the client is leaving anyway.
        if (session == null || !session.id().equals(request.session()) || now > session.expires()) {
            if (!request.action().equals("close")) {
                MagicServer.notice(player, "ERROR", ArcanaText.tr("arcana.rift_travel.menu.expired"));
            }
            return;
        }
        // Close is handled before the one-per-tick check, so it is never refused by it.
        if (request.action().equals("close")) {
            SESSIONS.remove(player.getUUID());
            return;
        }

        // At most one request per player per tick.
        Long last = LAST_REQUEST.put(player.getUUID(), now);
        if (last != null && last == now) return;

        // A journey that cannot begin is also announced as an error notice, since the menu closes
        // behind a successful one.
        Component status;
        if (request.action().equals("refresh")) {
            // A refresh keeps a recent status line rather than wiping it.
            status = now - session.statusAt() <= 100 ? session.status() : Component.empty();
        } else {
            try {
                status = act(player, request.action(), request.slot(), request.text());
            } catch (IllegalStateException | IllegalArgumentException falsePromise) {
                status = refusal(falsePromise);
                // Travel and invade refusals are also sent as error notices, because these actions
                // may end the menu.
                if (request.action().equals("travel") || request.action().equals("invade")) {
                    MagicServer.notice(player, "ERROR", status);
                }
            }
        }
        // Any plan now present ends the session without a reply, which lets the client's menu
        // close. The check is on any plan, so a travel refused because one was already pending
        // ends the session too.
        if ((request.action().equals("travel") || request.action().equals("invade"))
                && PLANS.containsKey(player.getUUID())) {
            SESSIONS.remove(player.getUUID());
            return;
        }
        // The session keeps its id and gains a fresh 2400-tick expiry; statusAt moves to now
        // except on a refresh.
        Session next = new Session(session.id(), now + 2400, status,
                request.action().equals("refresh") ? session.statusAt() : now);
        SESSIONS.put(player.getUUID(), next);
        menu(player, next, false, status);
    }

    static Component act(ServerPlayer player, String action, int slot, String text) {
        // A null text becomes the empty string for the text actions. An unknown action throws an
        // IllegalArgumentException that request shows as the status line.
        return switch (action) {
            case "save" -> save(player, slot);
            case "import" -> importMark(player, slot, text == null ? "" : text);
            case "rename" -> rename(player, slot, text == null ? "" : text);
            case "clear" -> clear(player, slot);
            case "travel" -> travel(player, slot);
            case "invade" -> invade(player, text == null ? "" : text);
            case "follow" -> follow(player, text == null ? "" : text);
            case "refresh" -> Component.empty();
            default -> throw new IllegalArgumentException("Unknown rift action.");
        };
    }

    /** A refusal without a message falls back to the generic failure text. */
    static Component refusal(RuntimeException falsePromise) {
        // A message-less exception gets the menu's generic failed text; otherwise ArcanaText.of
        // turns the exception into text.
        return falsePromise.getMessage() == null ? ArcanaText.tr("arcana.rift_travel.menu.failed") : ArcanaText.of(falsePromise);
    }

    private static void requireSlot(ServerPlayer player, int slot, boolean writing) {
        // Slots 0 through 23 exist whatever the capacity; anything else is refused before capacity
        // is considered.
        if (slot < 0 || slot >= 24) {
            throw Refusal.of("arcana.rift_travel.refusal.choose_mark");
        }
        // Only writing needs the slot to be within the current capacity.
        if (writing && slot >= capacity(player)) {
            RiftTravelData data = RiftTravelData.of(player);
            boolean rewriting = data.mark(slot) != null;
            // Four refusals: whether the unlocked form would open the slot, and whether the write
            // would overwrite an existing mark or fill an empty slot.
            if (formSealed(player)) {
                throw Refusal.of(rewriting
                        ? "arcana.rift_travel.refusal.form_reopen"
                        : "arcana.rift_travel.refusal.form_more");
            }
            throw Refusal.of(rewriting
                    ? "arcana.rift_travel.refusal.sealed"
                    : "arcana.rift_travel.refusal.practice_more");
        }
    }

    private static void requireLearned(ServerPlayer player) {
        if (!MagicServer.INSTANCE.profile(player).spells.contains("arcana:rift_travel")) {
            throw Refusal.of("arcana.rift_travel.refusal.not_learned");
        }
    }

    /**
     * Saves the player's own position and facing into a slot.
     */
    private static Component save(ServerPlayer player, int slot) {
        requireLearned(player);
        requireSlot(player, slot, true);
        // Saving while between rifts is refused, since the position then lies inside a passage.
        if (RiftPassages.active(player)) {
            throw Refusal.of("arcana.rift_travel.refusal.between");
        }
        // The player's current spot is checked as a non-surface point under this level's rules.
        Component problem = placeProblem(player.serverLevel(), player.getX(), player.getY(), player.getZ(), false);
        if (problem != null) throw Refusal.of(problem);
        RiftTravelData data = RiftTravelData.of(player);
        RiftTravelData.Mark old = data.mark(slot);
        // An existing name is kept when overwriting a slot; the mark is stored as neither a
        // surface mark nor imported, with yaw wrapped into -180 to 180.
        RiftTravelData.Mark mark = new RiftTravelData.Mark(slot, old == null ? "" : old.name(),
                player.level().dimension().location().toString(),
                player.getX(), player.getY(), player.getZ(), false,
                Mth.wrapDegrees(player.getYRot()), false);
        data.put(mark);
        RiftTravelData.save(player, data);
        return ArcanaText.tr("arcana.rift_travel.status.saved", displayText(data.mark(slot)));
    }

    /**
     * Stores typed coordinates in a slot after parsing them and checking them against the target
     * level's limits.
     */
    private static Component importMark(ServerPlayer player, int slot, String query) {
        requireLearned(player);
        requireSlot(player, slot, true);

        RiftCoordinates.Parsed parsed = RiftCoordinates.syntax(query);
        if (!parsed.ok()) throw Refusal.of(parsed.errorText());
        RiftCoordinates.Point point = parsed.point();

        ServerLevel level = player.serverLevel();
        // An explicit dimension must parse as a resource id and name a loaded level; either
        // failure gives the same dimension refusal.
        if (point.dimension() != null) {
            ResourceLocation id = ResourceLocation.tryParse(point.dimension());
            level = id == null ? null : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            if (level == null) throw Refusal.of("arcana.rift_travel.coords.dimension");
        }
        if (PocketRifts.DIMENSION.equals(level.dimension()) || PrisonRealms.isPrison(level)) {
            throw Refusal.of("arcana.rift_travel.refusal.unreachable");
        }
        DimensionType type = level.dimensionType();
        // The parser's bounds check runs first with the target level's heights, then the shared
        // placeProblem rules.
        Component bounds = RiftCoordinates.boundsText(point, level.getMinBuildHeight(), level.getMaxBuildHeight(),
                type.hasCeiling(), level.getMinBuildHeight() + type.logicalHeight());
        if (bounds != null) throw Refusal.of(bounds);
        Component problem = placeProblem(level, point.x(), point.y(), point.z(), point.surface());
        if (problem != null) throw Refusal.of(problem);

        RiftTravelData data = RiftTravelData.of(player);
        RiftTravelData.Mark old = data.mark(slot);
        // Coordinates without a facing take the player's current one.
        float yaw = Float.isFinite(point.yaw()) ? point.yaw() : Mth.wrapDegrees(player.getYRot());
        data.put(new RiftTravelData.Mark(slot, old == null ? "" : old.name(),
                level.dimension().location().toString(),
                point.x(), point.surface() ? 0 : point.y(), point.z(), point.surface(), yaw, true));
        RiftTravelData.save(player, data);
        return ArcanaText.tr("arcana.rift_travel.status.imported", displayText(data.mark(slot)));
    }

    private static Component rename(ServerPlayer player, int slot, String text) {
        requireLearned(player);
        // Naming depends on tier alone and is checked before the slot.
        if (!RiftTravelBalance.names(tier(player))) {
            throw Refusal.of("arcana.rift_travel.refusal.names_master");
        }
        // Not a write, so marks in sealed slots can still be renamed.
        requireSlot(player, slot, false);
        RiftTravelData data = RiftTravelData.of(player);
        RiftTravelData.Mark mark = data.mark(slot);
        if (mark == null) throw Refusal.of("arcana.rift_travel.refusal.nothing_to_name");
        // Sanitising may leave an empty name, which restores the automatic name and is reported as
        // such.
        String name = RiftTravelData.sanitizeName(text);
        data.put(new RiftTravelData.Mark(slot, name, mark.dimension(), mark.x(), mark.y(), mark.z(),
                mark.surface(), mark.yaw(), mark.imported()));
        RiftTravelData.save(player, data);
        return name.isEmpty()
                ? ArcanaText.tr("arcana.rift_travel.status.name_restored", RiftTravelData.autoNameText(slot))
                : ArcanaText.tr("arcana.rift_travel.status.named", ArcanaText.user(name));
    }

    /**
     * Clearing needs neither the spell learned nor capacity, so sealed marks can always be
     * removed.
     */
    private static Component clear(ServerPlayer player, int slot) {
        requireSlot(player, slot, false);
        RiftTravelData data = RiftTravelData.of(player);
        RiftTravelData.Mark mark = data.mark(slot);
        if (mark == null) throw Refusal.of("arcana.rift_travel.refusal.already_empty");
        data.remove(slot);
        RiftTravelData.save(player, data);
        return ArcanaText.tr("arcana.rift_travel.status.cleared", displayText(mark));
    }

    private static Component follow(ServerPlayer player, String name) {
        requireLearned(player);
        if (!RiftTravelBalance.lingers(level(player))) {
            throw Refusal.of("arcana.rift_travel.refusal.follow_practice");
        }
        RiftTravelData data = RiftTravelData.of(player);
        final RiftTravelData.Follow next;
        // Trimmed and lower-cased with the root locale so matching does not depend on the server's
        // language.
        String asked = name.trim().toLowerCase(Locale.ROOT);
        if (asked.isEmpty()) {
            // No choice given: cycle to the next setting.
            RiftTravelData.Follow[] all = RiftTravelData.Follow.values();
            // An empty choice advances by ordinal and wraps with modulo, so the last setting goes
            // back to the first.
            next = all[(data.follow().ordinal() + 1) % all.length];
        } else {
            // Only ids listed in RiftTravelPackets.FOLLOW are accepted before lookup.
            if (!RiftTravelPackets.FOLLOW.contains(asked)) {
                throw Refusal.of("arcana.rift_travel.refusal.follow_choice");
            }
            next = RiftTravelData.Follow.of(asked);
        }
        data.follow(next);
        RiftTravelData.save(player, data);
        return ArcanaText.tr(switch (next) {
            case ANYONE -> "arcana.rift_travel.status.follow.anyone";
            case ALLIES -> "arcana.rift_travel.status.follow.allies";
            case NONE -> "arcana.rift_travel.status.follow.none";
        });
    }

    /**
     * Builds and sends the full menu: one row per stored mark, this level's height limits, follow
     * setting, mana, cool-down, status line and invasion targets.
     */
    private static void menu(ServerPlayer player, Session session, boolean first, Component status) {
        ServerLevel level = player.serverLevel();
        DimensionType type = level.dimensionType();
        int lvl = level(player);
        int tier = tier(player);
        int capacity = RiftTravelBalance.slots(lvl, tier);
        RiftTravelData data = RiftTravelData.of(player);
        ArrayList<RiftTravelPackets.Row> rows = new ArrayList<>();
        for (RiftTravelData.Mark mark : data.marks()) {
            boolean local = here(player, mark);
            // A mark at or above the current capacity is shown as sealed.
            boolean sealed = mark.index() >= capacity;
            int metres = -1;
            int quote = -1;
            // Distance and price are worked out only for unsealed marks in this dimension; the
            // rest send -1 for both.
            if (local && !sealed) {
                double range = distance(player, mark);
                // Rounded to whole metres and clamped so a huge distance does not overflow int.
                metres = (int) Math.min(Integer.MAX_VALUE, Math.round(range));
                // The price shown is the scaled cost rounded up, as the refusal in travel reports
                // it.
                quote = (int) Math.ceil(ManaPool.cost(player, RiftTravelBalance.cost(range)));
            }
            rows.add(new RiftTravelPackets.Row(mark.index(), displayText(mark),
                    !mark.name().isEmpty(), mark.dimension(),
                    Mth.floor(mark.x()), mark.surface() ? 0 : Mth.floor(mark.y()), Mth.floor(mark.z()),
                    mark.surface(), local, sealed, metres, quote));
        }

        // Plain status lines longer than 96 characters are cut to fit the packet.
        Component line = status == null ? Component.empty() : status;
        // Only literal text is cut to 96 characters; translated components are sent whole.
        if (line.getContents() instanceof PlainTextContents plain
                && plain.text().length() > 96) {
            line = Component.literal(plain.text().substring(0, 96));
        }
        PacketDistributor.sendToPlayer(player, new RiftTravelPackets.Menu(session.id(), first, capacity, tier, lvl,
                RiftTravelBalance.names(tier), RiftTravelBalance.lingers(lvl),
                data.follow().id(), level.dimension().location().toString(),
                level.getMinBuildHeight(), level.getMaxBuildHeight(), type.hasCeiling(),
                level.getMinBuildHeight() + type.logicalHeight(),
                (int) Math.max(0, Math.floor(ManaPool.refresh(player))),
                (int) Math.min(Integer.MAX_VALUE, ManaPool.remaining(player, "arcana:rift_travel")),
                line, rows, invasions(player)));
    }

    /** The pockets the player could invade, with their prices. */
    private static List<RiftTravelPackets.Invasion> invasions(ServerPlayer player) {
        ArrayList<RiftTravelPackets.Invasion> rows = new ArrayList<>();
        // One row per invadable pocket, priced by its distance in the same way as marks.
        for (PocketInvasion.Target target : PocketInvasion.targets(player)) {
            rows.add(new RiftTravelPackets.Invasion(target.owner(), target.name(), target.distance(),
                    (int) Math.ceil(ManaPool.cost(player, RiftTravelBalance.cost(target.distance())))));
        }
        return rows;
    }

    // ===================================================================================
    // The journey
    // ===================================================================================

    private static Component travel(ServerPlayer player, int slot) {
        // Starts a journey to a mark: all checks run first, and only when every one passes is a
        // plan stored and a chunk ticket taken.
        requireLearned(player);
        if (Guard.off(FEATURE)) {
            throw Refusal.of("arcana.rift_travel.refusal.switched_off");
        }
        // Only one plan per player; a second travel while one exists is refused.
        if (PLANS.containsKey(player.getUUID())) {
            throw Refusal.of("arcana.rift_travel.refusal.pending");
        }
        Component problem = casterProblemText(player, false);
        if (problem != null) throw Refusal.of(problem);
        requireSlot(player, slot, false);
        RiftTravelData data = RiftTravelData.of(player);
        RiftTravelData.Mark mark = data.mark(slot);
        if (mark == null) throw Refusal.of("arcana.rift_travel.refusal.mark_empty");
        int lvl = level(player);
        int tier = tier(player);
        // requireSlot did not check capacity because travel is not a write, so the sealed case is
        // refused here with its own messages.
        if (slot >= RiftTravelBalance.slots(lvl, tier)) {
            throw Refusal.of(formSealed(player)
                    ? "arcana.rift_travel.refusal.form_reopen"
                    : "arcana.rift_travel.refusal.sealed");
        }
        if (!here(player, mark)) throw Refusal.of("arcana.rift_travel.refusal.other_world");
        problem = placeProblem(player.serverLevel(), mark.x(), mark.y(), mark.z(), mark.surface());
        if (problem != null) throw Refusal.of(problem);
        double distance = distance(player, mark);
        // Marks closer than 8 blocks are refused.
        if (distance < 8.0) throw Refusal.of("arcana.rift_travel.refusal.too_close");
        long cooldown = ManaPool.remaining(player, "arcana:rift_travel");
        if (cooldown > 0) {
            // Ticks are shown as whole seconds rounded up: 21 ticks gives (21 + 19) / 20 = 2.
            throw Refusal.of("arcana.rift_travel.refusal.cooldown", ArcanaText.num((cooldown + 19) / 20));
        }
        int quote = RiftTravelBalance.cost(distance);
        // When a combo is waiting on this spell, affordability is not checked.
        if (!ComboService.awaiting(player, "arcana:rift_travel") && !ManaPool.canAfford(player, quote)) {
            throw Refusal.of("arcana.rift_travel.refusal.unpaid",
                    ArcanaText.num((long) Math.ceil(ManaPool.cost(player, quote))));
        }
        // Throws when no origin can be stood on here, before any plan exists.
        RiftSites.origin(player, lvl, tier);
        long now = now(player);
        Plan plan = new Plan(player, mark, null, tier, lvl, quote, now);
        PLANS.put(player.getUUID(), plan);
        // The ticket is taken at once so the destination starts loading during the first attune
        // tick.
        refreshTicket(player.serverLevel(), plan, now);
        player.displayClientMessage(ArcanaText.tr("arcana.rift_travel.reaching"), true);
        return ArcanaText.tr("arcana.rift_travel.status.reaching", displayText(mark));
    }

    /**
     * Starts an invasion of another player's pocket; the text is the pocket owner's UUID.
     */
    private static Component invade(ServerPlayer player, String text) {
        requireLearned(player);
        if (Guard.off(FEATURE)) {
            throw Refusal.of("arcana.rift_travel.refusal.switched_off");
        }
        if (PLANS.containsKey(player.getUUID())) {
            throw Refusal.of("arcana.rift_travel.refusal.pending");
        }
        Component problem = casterProblemText(player, false);
        if (problem != null) throw Refusal.of(problem);
        UUID owner;
        try {
            // An unparseable UUID is turned into the choose-pocket refusal rather than passed on
            // raw.
            owner = UUID.fromString(text.trim());
        } catch (IllegalArgumentException unreadable) {
            throw Refusal.of("arcana.rift_travel.refusal.choose_pocket");
        }
        // The target lookup also supplies the distance that sets the price.
        PocketInvasion.Target target = PocketInvasion.target(player, owner);
        long cooldown = ManaPool.remaining(player, "arcana:rift_travel");
        if (cooldown > 0) {
            throw Refusal.of("arcana.rift_travel.refusal.cooldown", ArcanaText.num((cooldown + 19) / 20));
        }
        int quote = RiftTravelBalance.cost(target.distance());
        if (!ComboService.awaiting(player, "arcana:rift_travel") && !ManaPool.canAfford(player, quote)) {
            throw Refusal.of("arcana.rift_travel.refusal.unpaid",
                    ArcanaText.num((long) Math.ceil(ManaPool.cost(player, quote))));
        }
        int lvl = level(player);
        int tier = tier(player);
        RiftSites.origin(player, lvl, tier);
        long now = now(player);
        // An invasion plan carries no mark, so its ticket chunk is the caster's own and no ticket
        // is taken here.
        PLANS.put(player.getUUID(), new Plan(player, null, owner, tier, lvl, quote, now));
        player.displayClientMessage(ArcanaText.tr("arcana.rift_travel.status.reaching_pocket",
                ArcanaText.user(target.name())), true);
        return ArcanaText.tr("arcana.rift_travel.status.reaching_pocket", ArcanaText.user(target.name()));
    }

    /** Keeps the destination's chunks loaded, renewing the ticket every five seconds. */
    private static void refreshTicket(ServerLevel level, Plan plan, long now) {
        // A held ticket younger than 100 ticks is left alone; otherwise the ticket is added, at
        // distance 1 on the plan's chunk.
        if (plan.ticketHeld && now - plan.lastTicket < 100) return;
        level.getChunkSource().addRegionTicket(RiftGates.TICKET, plan.chunk, 1, plan.ticket);
        plan.ticketHeld = true;
        plan.lastTicket = now;
    }

    private static void removeTicket(MinecraftServer server, Plan plan) {
        // The flag is cleared before the level lookup, so a second call does nothing even when the
        // level is gone and the removal was skipped.
        if (!plan.ticketHeld) return;
        plan.ticketHeld = false;
        ServerLevel level = server.getLevel(plan.dimension);
        if (level != null) {
            level.getChunkSource().removeRegionTicket(RiftGates.TICKET, plan.chunk, 1, plan.ticket);
        }
    }

    /** How many of the 3x3 chunks around the centre are loaded right now. */
    private static int loadedChunks(ServerLevel level, ChunkPos centre) {
        // getChunkNow reports only chunks already loaded and loads nothing, so this counts
        // progress without forcing any load.
        int loaded = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (level.getChunkSource().getChunkNow(centre.x + dx, centre.z + dz) != null) loaded++;
            }
        }
        return loaded;
    }

    /** Ticks from the cast's start to its release, at the caster's speed. */
    private static int expectedReach(ServerPlayer player) {
        // Falls back to a 30-tick release and speed 1 when the catalog has no entry.
        AbilityCatalog.Loaded loaded = AbilityCatalog.INSTANCE.get("arcana:rift_travel");
        float release = loaded == null ? 30.0f : loaded.releaseTick();
        float speed = (loaded == null ? 1.0f : loaded.definition().animationSpeed())
                * SpellMastery.speed(player, "arcana:rift_travel");
        // Release over speed, rounded up: release 30 at animation speed 1 and mastery speed 1.5
        // gives 20 ticks. Speed is floored at 0.05, so the longest wait is 600 ticks, and the
        // shortest is 1.
        return Math.max(1, (int) Math.ceil(release / Math.max(0.05f, speed)));
    }

    /**
     * Advances every plan by one tick. Each plan runs guarded; a plan whose tick threw is torn
     * down through {@link #failed}.
     */
    static void tickPlans(MinecraftServer server, long now) {
        // Iterates a copy because ticking a plan may remove it from PLANS.
        for (Plan plan : List.copyOf(PLANS.values())) {
            // Skips a plan removed or replaced earlier in this pass.
            if (PLANS.get(plan.owner) != plan) continue;
            // Null when the owner is not online; tickPlan then drops the plan.
            ServerPlayer player = server.getPlayerList().getPlayer(plan.owner);
            // Guard.run reports false when the tick threw, and the plan is then cleaned up through
            // failed.
            if (!Guard.run(FEATURE, player, () -> tickPlan(server, player, plan, now))) {
                failed(server, player, plan);
            }
        }
        // Expired sessions and stale request ticks are pruned here rather than on each request.
        SESSIONS.values().removeIf(session -> now > session.expires());
        LAST_REQUEST.values().removeIf(tick -> now - tick > REPLAY_WINDOW);
    }

    private static void tickPlan(MinecraftServer server, ServerPlayer player, Plan plan, long now) {
        // An offline owner's plan is dropped silently and its ticket released.
        if (player == null) {
            drop(server, plan, null, null, false);
            return;
        }
        switch (plan.stage) {
            case ATTUNING -> attune(server, player, plan, now);
            case READY -> {
                // A plan still READY at its next tick never had its cast begin.
                drop(server, plan, player, ArcanaText.tr("arcana.rift_travel.drop.could_not_open"), false);
            }
            case REACHING -> {
                // Keep the destination loaded until the tear; an invasion's destination is a pocket
                // and holds no ticket.
                ServerLevel level = server.getLevel(plan.dimension);
                if (level != null && plan.invade == null) refreshTicket(level, plan, now);
                // A cast that stopped, or one still running after ten seconds, never reached the tear.
                if (!AbilityManager.INSTANCE.isActive(player.getUUID()) || now - plan.reachStart > 200) {
                    reachCancelled(server, plan, player);
                }
            }
        }
    }

    /** Five seconds for the destination to load before the plan is given up. */
    private static final long ATTUNE_TICKS = 100;

    private static void attune(MinecraftServer server, ServerPlayer player, Plan plan, long now) {
        if (plan.invade != null) {
            attuneInvasion(server, player, plan, now);
            return;
        }
        ServerLevel level = server.getLevel(plan.dimension);
        // A missing level or a caster who changed dimension counts as leaving the world; otherwise
        // the usual caster checks apply.
        Component problem = level == null || player.level() != level
                ? ArcanaText.tr("arcana.rift_travel.drop.left_world")
                : casterProblemText(player, false);
        if (problem != null) {
            drop(server, plan, player, problem, false);
            return;
        }
        // Squared distance 0.25 allows half a block of drift from where the request was made.
        if (player.position().distanceToSqr(plan.from) > 0.25) {
            drop(server, plan, player, ArcanaText.tr("arcana.rift_travel.drop.moved"), false);
            return;
        }
        if (now - plan.started >= ATTUNE_TICKS) {
            // The destination did not load in time; the ticket is left to run out on its own.
            drop(server, plan, player, ArcanaText.tr("arcana.rift_travel.drop.still_forming"), true);
            return;
        }

        refreshTicket(level, plan, now);
        // The reaching hint is repeated once a second, at ages 19, 39, 59 and so on.
        if ((now - plan.started) % 20 == 19) {
            player.displayClientMessage(ArcanaText.tr("arcana.rift_travel.reaching"), true);
        }

        plan.chunks = loadedChunks(level, plan.chunk);
        // All nine chunks around the destination must be loaded before anything is placed.
        if (plan.chunks < 9) return;

        final RiftSites.Origin origin;
        try {
            // The origin is chosen again now, as the caster's surroundings may have changed since
            // the request.
            origin = RiftSites.origin(player, plan.level, plan.tier);
        } catch (IllegalStateException impossible) {
            drop(server, plan, player, reason(impossible), false);
            return;
        }

        RiftTravelData.Mark mark = plan.mark;
        // The desired point uses y 0 for surface marks, while the floor used for the occupancy
        // check takes its height from the heightmap, ignoring leaves.
        Vec3 desired = new Vec3(mark.x(), mark.surface() ? 0 : mark.y(), mark.z());
        Vec3 floor = mark.surface()
                ? new Vec3(mark.x(), level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(mark.x()), Mth.floor(mark.z())), mark.z())
                : desired;
        // The landing must stay clear of travellers already near the floor, of the origin's own
        // footprint, and of arrivals other plans have already claimed.
        List<AABB> keepOut = RiftPassages.occupied(level, floor, player.getUUID());
        keepOut.addAll(RiftSites.footprint(origin));
        keepOut.addAll(claimedArrivals(level, player.getUUID()));
        // Two players casting at one seat must not both be told it is free.
        RiftSites.Landing landing = RiftSites.resolve(level, player, desired, mark.surface(),
                mark.yaw(), plan.level, plan.tier, keepOut, player.getUUID());
        if (landing == null) {
            drop(server, plan, player, ArcanaText.tr("arcana.rift_travel.drop.no_landing", displayText(mark)), false);
            return;
        }
        // A landing under 4 blocks from where the caster stands is refused as too close.
        if (landing.arrival().distanceTo(origin.stand()) < 4) {
            drop(server, plan, player, ArcanaText.tr("arcana.rift_travel.refusal.too_close"), false);
            return;
        }
        plan.origin = origin;
        plan.landing = landing;

        // Grow the near end of the rift as a seam that tears when the cast is expected to release.
        plan.seam = RiftGates.spawn(level, origin.gate(), player.getUUID(), false, origin.yaw(),
                origin.width(), origin.height(), plan.tier,
                MagicServer.INSTANCE.profile(player).soulColor, RiftGate.State.SEAM, now);
        if (plan.seam == null) {
            drop(server, plan, player, ArcanaText.tr("arcana.rift_travel.drop.could_not_open_here"), false);
            return;
        }
        // The seam's tear time is set to match when the cast is expected to release.
        plan.seam.tearAt(now + expectedReach(player));
        // Set before starting the cast, because validate and begin accept only a READY plan.
        plan.stage = Stage.READY;
        try {
            MagicServer.INSTANCE.beginRiftTravel(player);
        } catch (IllegalStateException | IllegalArgumentException cannotStart) {
            drop(server, plan, player, reason(cannotStart), false);
            return;
        }
        // Starting the cast should have moved the plan to REACHING through begin().
        if (plan.stage != Stage.REACHING && PLANS.get(plan.owner) == plan) {
            drop(server, plan, player, ArcanaText.tr("arcana.rift_travel.drop.could_not_open"), false);
        }
    }

    /**
     * Same checks as attune, except that an invasion waits for no chunks and chooses no landing;
     * the pocket is re-checked instead.
     */
    private static void attuneInvasion(MinecraftServer server, ServerPlayer player, Plan plan, long now) {
        ServerLevel level = server.getLevel(plan.dimension);
        Component problem = level == null || player.level() != level
                ? ArcanaText.tr("arcana.rift_travel.drop.left_world")
                : casterProblemText(player, false);
        if (problem != null) {
            drop(server, plan, player, problem, false);
            return;
        }
        if (player.position().distanceToSqr(plan.from) > 0.25) {
            drop(server, plan, player, ArcanaText.tr("arcana.rift_travel.drop.moved_pocket"), false);
            return;
        }
        // The pocket must still be a valid target.
        try {
            // The target must still be valid; its refusal text becomes the drop message.
            PocketInvasion.target(player, plan.invade);
        } catch (IllegalStateException gone) {
            drop(server, plan, player, reason(gone), false);
            return;
        }

        final RiftSites.Origin origin;
        try {
            origin = RiftSites.origin(player, plan.level, plan.tier);
        } catch (IllegalStateException impossible) {
            drop(server, plan, player, reason(impossible), false);
            return;
        }
        plan.origin = origin;
        plan.seam = RiftGates.spawn(level, origin.gate(), player.getUUID(), false, origin.yaw(),
                origin.width(), origin.height(), plan.tier,
                MagicServer.INSTANCE.profile(player).soulColor, RiftGate.State.SEAM, now);
        if (plan.seam == null) {
            drop(server, plan, player, ArcanaText.tr("arcana.rift_travel.drop.could_not_open_here"), false);
            return;
        }
        plan.seam.tearAt(now + expectedReach(player));
        plan.stage = Stage.READY;
        try {
            MagicServer.INSTANCE.beginRiftTravel(player);
        } catch (IllegalStateException | IllegalArgumentException cannotStart) {
            drop(server, plan, player, reason(cannotStart), false);
            return;
        }
        if (plan.stage != Stage.REACHING && PLANS.get(plan.owner) == plan) {
            drop(server, plan, player, ArcanaText.tr("arcana.rift_travel.drop.could_not_open"), false);
        }
    }

    /** A refusal's text, or null when it carries none. */
    private static Component reason(RuntimeException falsePromise) {
        // Unlike refusal, a message-less exception yields null, and drop then sends no notice.
        return falsePromise.getMessage() == null ? null : ArcanaText.of(falsePromise);
    }

    /** Drops a plan with an error notice. */
    private static void drop(MinecraftServer server, Plan plan, ServerPlayer player, Component message, boolean spent) {
        drop(server, plan, player, "ERROR", message, spent);
    }

    /**
     * Drops a plan: heals its seam, releases its ticket unless asked to keep it, and tells the
     * player why under the given notice kind. No mana is moved.
     */
    private static void drop(MinecraftServer server, Plan plan, ServerPlayer player, String level,
                             Component message, boolean spent) {
        // Removes only this plan object, then heals its seam at the overworld's current time.
        PLANS.remove(plan.owner, plan);
        if (plan.seam != null) RiftGates.heal(plan.seam, server.overworld().getGameTime());
        // When spent is true the ticket is kept and ticketHeld stays set.
        if (!spent) {
            removeTicket(server, plan);
        }
        // A null player or message means no notice is sent.
        if (player != null && message != null) MagicServer.notice(player, level, message);
    }

    /**
     * Ends a plan whose cast stopped before the tear: heals the seam, releases the ticket and
     * restarts the short cool-down.
     */
    private static void reachCancelled(MinecraftServer server, Plan plan, ServerPlayer player) {
        // Unlike tear's failure path, no mana is restored here; only the short cool-down is set.
        PLANS.remove(plan.owner, plan);
        if (plan.seam != null) RiftGates.heal(plan.seam, server.overworld().getGameTime());
        removeTicket(server, plan);
        if (player != null) {
            ManaPool.clearCooldown(player, "arcana:rift_travel");
            ManaPool.cooldown(player, "arcana:rift_travel", 100);
        }
    }

    /**
     * Cleans up after a tick that threw: drops the plan and, for a reaching plan, cancels its
     * cast. Guarded, since the cleanup itself may throw.
     */
    private static void failed(MinecraftServer server, ServerPlayer player, Plan plan) {
        try {
            // A reaching plan has a running cast, so besides the plan being ended the ability
            // itself is cancelled.
            boolean reaching = plan.stage == Stage.REACHING;
            if (reaching) reachCancelled(server, plan, player);
            else drop(server, plan, player, null, false);
            if (reaching && player != null) {
                AbilityManager.INSTANCE.cancel(player, ArcanaText.tr("arcana.rift_travel.cancel.broke_off"));
            }
        } catch (Throwable again) {
            PLANS.remove(plan.owner, plan);
            Guard.recovered(FEATURE + " (cleanup)", again, player);
        }
    }

    /** Whether the player's plan is waiting for its cast to begin. */
    public static boolean prepared(ServerPlayer player) {
        // True only between attune marking the plan READY and begin moving it to REACHING.
        Plan plan = PLANS.get(player.getUUID());
        return plan != null && plan.stage == Stage.READY;
    }

    /** Whether the player is currently between rifts. */
    public static boolean inPassage(ServerPlayer player) {
        return RiftPassages.active(player);
    }

    // ===================================================================================
    // Ability hooks
    // ===================================================================================

    /**
     * Refuses a cast that does not fit the player's plan or passage: Rift Travel itself only when
     * a plan is ready for it, anything else not while a plan or passage is running.
     */
    public static void validate(ServerPlayer player, String ability) {
        // For this spell, a missing plan also passes here; begin then refuses it for having no
        // plan.
        Plan plan = PLANS.get(player.getUUID());
        if ("arcana:rift_travel".equals(ability)) {
            if (RiftPassages.active(player)) {
                throw Refusal.of("arcana.rift_travel.refusal.already_between");
            }
            if (plan != null && plan.stage == Stage.ATTUNING) {
                throw Refusal.of("arcana.rift_travel.refusal.attuning");
            }
            if (plan != null && plan.stage == Stage.REACHING) {
                throw Refusal.of("arcana.rift_travel.refusal.reaching");
            }
            return;
        }
        // Any other ability is refused while between rifts or while any plan exists.
        if (RiftPassages.active(player)) {
            throw Refusal.of("arcana.rift_travel.refusal.between");
        }
        if (plan != null) {
            throw Refusal.of("arcana.rift_travel.refusal.pending");
        }
    }

    /** A cast is under way. This is how a ready plan becomes a reaching one. */
    public static void begin(AbilityInstance ability) {
        // Called for every ability; only this spell's casts are handled.
        if (!"arcana:rift_travel".equals(ability.ability.definition().id())) return;
        ServerPlayer player = ability.caster;
        Plan plan = PLANS.get(player.getUUID());
        // Only a READY plan may begin; any other state is refused.
        if (plan == null || plan.stage != Stage.READY) {
            throw Refusal.of("arcana.rift_travel.refusal.no_plan");
        }
        plan.cast = ability.id;
        plan.stage = Stage.REACHING;
        plan.reachStart = now(player);
        // The reach sound plays at the seam's centre with a pitch between 0.95 and 1.05.
        if (plan.seam != null && player.level() instanceof ServerLevel level) {
            sound(level, RiftGates.centre(plan.seam), "rift_travel_reach", 0.8f,
                    0.95f + level.random.nextFloat() * 0.1f);
        }
    }

    /**
     * The teleport step: opens the far side and starts the passage. Every failure rolls back what
     * was opened, refunds the quote and throws a refusal.
     */
    public static void tear(AbilityInstance ability, AbilityDefinition.Action action, int index) {
        ServerPlayer player = ability.caster;
        MinecraftServer server = player.server;
        Plan plan = PLANS.get(player.getUUID());
        // The plan must be REACHING and owned by this very cast, so a stray or stale cast cannot
        // open it.
        if (plan == null || plan.stage != Stage.REACHING || !ability.id.equals(plan.cast)) {
            throw Refusal.of("arcana.rift_travel.refusal.slipped");
        }
        long now = now(player);
        ServerLevel from = player.serverLevel();

        if (plan.invade != null) {
            tearInvasion(player, plan, now);
            return;
        }

        RiftSites.Landing landing = plan.landing;
        // The caster must still be in the plan's dimension and fit to go, checked with midCast so
        // the running cast does not refuse itself, and the seam must still be alive.
        boolean ready = player.level().dimension() == plan.dimension
                && casterProblemText(player, true) == null
                && RiftGates.alive(plan.seam);
        if (ready) {
            // The landing may have been built over since the plan chose it; look again if so.
            List<AABB> keepOut = RiftPassages.occupied(from, landing.arrival(), player.getUUID());
            keepOut.addAll(RiftSites.footprint(plan.origin));
            if (!RiftSites.still(from, player, landing, keepOut, player.getUUID())) {
                landing = RiftSites.resolve(from, player, landing.arrival(), false,
                        landing.yaw(), plan.level, plan.tier, keepOut, player.getUUID());
            }
            ready = landing != null && originStill(from, player, plan.origin);
        }
        // On failure the quote is refunded with the short cool-down, the seam healed and the
        // ticket released before the refusal is thrown.
        if (!ready) {
            PLANS.remove(plan.owner, plan);
            refund(player, plan.quote);
            RiftGates.heal(plan.seam, now);
            removeTicket(server, plan);
            throw Refusal.of("arcana.rift_travel.refusal.far_side_closed");
        }

        // The plan is removed before opening, so ended later finds no plan and does not cancel the
        // journey.
        PLANS.remove(plan.owner, plan);
        ManaPool.clearCooldown(player, "arcana:rift_travel");
        // Success replaces any cool-down with the full one for this level and tier.
        ManaPool.cooldown(player, "arcana:rift_travel",
                RiftTravelBalance.cooldown(plan.level, plan.tier));

        int colour = MagicServer.INSTANCE.profile(player).soulColor;
        RiftGate far = null;
        RiftGates.Pair pair = null;
        try {
            RiftGates.setState(plan.seam, RiftGate.State.OPEN, now);
            plan.seam.tearAt(now);
            // The far gate is spawned at the landing in the DORMANT state.
            far = RiftGates.spawn(from, landing.gate(), player.getUUID(), true, landing.yaw(),
                    landing.width(), landing.height(), plan.tier,
                    colour, RiftGate.State.DORMANT, now);
            if (far == null) throw Refusal.of("arcana.rift_travel.refusal.far_side_refused");

            // The plan's chunk ticket is handed over to the pair.
            pair = RiftGates.open(player, plan.seam, far, plan.origin, landing, plan.tier, plan.level, colour,
                    plan.chunk, plan.ticket, plan.ticketHeld, plan.lastTicket, now);
            plan.ticketHeld = false;

            // Close any open screen and face the caster along the origin's yaw.
            player.closeContainer();
            // Teleports to the current position only to set the origin's yaw, keeping the caster's
            // pitch.
            player.connection.teleport(player.getX(), player.getY(), player.getZ(),
                    plan.origin.yaw(), player.getXRot());
            RiftPassages.startCaster(player, pair, plan.quote, now);
            sound(from, RiftGates.centre(plan.seam), "rift_travel_tear", 1.0f,
                    0.95f + from.random.nextFloat() * 0.1f);
            sound(from, player.position(), "rift_travel_enter", 0.9f,
                    0.95f + from.random.nextFloat() * 0.1f);
            return;
        } catch (Throwable collapsed) {
            // Roll back: end the passage or refund the quote, and close both ends.
            if (RiftPassages.active(player)) RiftPassages.end(player, RiftPassages.Ending.MOVED);
            else refund(player, plan.quote);
            try { RebirthHold.release(player); } catch (Throwable alreadyStanding) {
                // Best effort; the rollback goes on regardless.
            }
            // Both ends are closed, the pair is marked released, and the ticket is removed if the
            // plan still holds it.
            RiftGates.close(plan.seam, now);
            RiftGates.heal(far, now);
            if (pair != null) pair.released = true;
            removeTicket(server, plan);
            // An IllegalStateException is rethrown unchanged; anything else is reported to Guard
            // and replaced by the collapsed refusal.
            if (collapsed instanceof IllegalStateException refusal) throw refusal;
            Guard.caught(FEATURE, collapsed, player);
            throw Refusal.of("arcana.rift_travel.refusal.collapsed");
        }
    }

    /** The tear for an invasion: opens the seam and sends the caster into the chosen pocket. */
    private static void tearInvasion(ServerPlayer player, Plan plan, long now) {
        // The origin check is part of readiness here, and the pocket is validated last, keeping
        // its refusal text as the reason.
        ServerLevel from = player.serverLevel();
        Component why = null;
        boolean ready = player.level().dimension() == plan.dimension
                && casterProblemText(player, true) == null
                && RiftGates.alive(plan.seam)
                && originStill(from, player, plan.origin);
        if (ready) {
            try {
                PocketInvasion.target(player, plan.invade);
            } catch (IllegalStateException closed) {
                ready = false;
                why = reason(closed);
            }
        }
        // The plan is removed whether or not the tear goes ahead; an invasion holds no ticket to
        // release.
        PLANS.remove(plan.owner, plan);
        if (!ready) {
            refund(player, plan.quote);
            RiftGates.heal(plan.seam, now);
            throw Refusal.of("arcana.rift_travel.refusal.refunded",
                    why == null ? ArcanaText.tr("arcana.rift_travel.refusal.pocket_slipped") : why);
        }
        // The full cool-down starts before entry; refund resets it to the short one if entry
        // fails.
        ManaPool.clearCooldown(player, "arcana:rift_travel");
        ManaPool.cooldown(player, "arcana:rift_travel", RiftTravelBalance.cooldown(plan.level, plan.tier));
        int colour = MagicServer.INSTANCE.profile(player).soulColor;
        // Open the seam now and keep it a little longer than its ordinary life.
        RiftGates.setState(plan.seam, RiftGate.State.OPEN, now);
        plan.seam.tearAt(now);
        // keep holds the open seam until 12 ticks from now.
        RiftGates.keep(plan.seam, now + 12);
        sound(from, RiftGates.centre(plan.seam), "rift_travel_tear", 1.0f,
                0.95f + from.random.nextFloat() * 0.1f);
        sound(from, player.position(), "rift_travel_enter", 0.9f,
                0.95f + from.random.nextFloat() * 0.1f);
        boolean heading;
        try {
            // enter reports whether the caster is on the way; a refusal supplies its text, and any
            // other failure is reported to Guard.
            heading = PocketInvasion.enter(player, plan.invade, plan.seam.position(), plan.origin.yaw(),
                    plan.tier, plan.level, colour);
        } catch (IllegalStateException closed) {
            heading = false;
            why = reason(closed);
        } catch (Throwable late) {
            Guard.caught(FEATURE, late, player);
            heading = false;
        }
        if (!heading) {
            refund(player, plan.quote);
            throw Refusal.of("arcana.rift_travel.refusal.refunded",
                    why == null ? ArcanaText.tr("arcana.rift_travel.refusal.pocket_refused") : why);
        }
    }

    /** Whether the caster still stands at the origin with a clear path into the rift. */
    private static boolean originStill(ServerLevel level, ServerPlayer player, RiftSites.Origin origin) {
        // Within one block of the stand point, by squared distance 1.0, and with a follower path
        // from the caster to the crawl-in end.
        return player.position().distanceToSqr(origin.stand()) <= 1.0
                && RiftSites.followerPath(level, player, player.position(), origin.crawlInEnd());
    }

    /** Lets go of the player's plan on request. */
    public static void cancel(ServerPlayer player) {
        // A READY plan is left alone, since its cast is being started in the same tick.
        Plan plan = PLANS.get(player.getUUID());
        if (plan == null) return;
        if (plan.stage == Stage.ATTUNING) {
            // A let-go plan gets an INFO notice rather than an error.
            drop(player.server, plan, player, "INFO", ArcanaText.tr("arcana.rift_travel.drop.let_go"), false);
        } else if (plan.stage == Stage.REACHING) {
            reachCancelled(player.server, plan, player);
        }
    }

    /** Ends a reaching plan whose cast stopped before the tear. */
    public static void ended(AbilityInstance ability, AbilityState state) {
        if (!"arcana:rift_travel".equals(ability.ability.definition().id())) return;
        Plan plan = PLANS.get(ability.caster.getUUID());
        // Acts only on the REACHING plan tied to this cast; after a successful tear the plan is
        // already gone.
        if (plan == null || plan.stage != Stage.REACHING || !ability.id.equals(plan.cast)) return;
        reachCancelled(ability.caster.server, plan, ability.caster);
    }

    /** Drops every plan, healing live seams and releasing their tickets. */
    public static void clearPlans() {
        // Iterates a copy because plans are removed inside the loop.
        for (Plan plan : List.copyOf(PLANS.values())) {
            RiftGate seam = plan.seam;
            PLANS.remove(plan.owner, plan);
            try {
                // A plan without a live seam in a server level is only removed; its ticket is not
                // released on this path.
                if (!RiftGates.alive(seam) || !(seam.level() instanceof ServerLevel level)) continue;
                RiftGates.heal(seam, level.getGameTime());
                if (plan.ticketHeld) {
                    level.getChunkSource().removeRegionTicket(RiftGates.TICKET, plan.chunk, 1, plan.ticket);
                }
            } catch (Throwable shutdown) {
                // One failed seam must not keep the others standing.
                Guard.recovered(FEATURE + " (cleanup)", shutdown, null);
            }
        }
    }

    /** Being hurt while attuning drops the plan. */
    static void damaged(ServerPlayer player) {
        // Only attuning plans are dropped by damage; ready and reaching ones carry on.
        Plan plan = PLANS.get(player.getUUID());
        if (plan != null && plan.stage == Stage.ATTUNING) {
            drop(player.server, plan, player, ArcanaText.tr("arcana.rift_travel.drop.hit"), false);
        }
    }

    /**
     * Drops the plan silently, or ends it with the short cool-down if reaching, and forgets the
     * player's session and request tick.
     */
    static void forget(ServerPlayer player) {
        Plan plan = PLANS.get(player.getUUID());
        if (plan != null) {
            if (plan.stage == Stage.REACHING) {
                reachCancelled(player.server, plan, player);
            } else {
                drop(player.server, plan, null, null, false);
            }
        }
        SESSIONS.remove(player.getUUID());
        LAST_REQUEST.remove(player.getUUID());
    }

    /**
     * Empties all three maps without healing seams or releasing tickets.
     */
    static void clear() {
        PLANS.clear();
        SESSIONS.clear();
        LAST_REQUEST.clear();
    }

    /** The quote of a ready or reaching plan, or the base cost without one. */
    public static int price(ServerPlayer player) {
        // Without a ready or reaching plan, including while attuning, the price is the base cost
        // at distance 0.
        Plan plan = PLANS.get(player.getUUID());
        return plan == null || (plan.stage != Stage.READY && plan.stage != Stage.REACHING)
                ? RiftTravelBalance.cost(0) : plan.quote;
    }

    /** A debug snapshot of the player's Rift Travel state. */
    public static Map<String, Object> debug(ServerPlayer player) {
        // Keys are kept in insertion order so the snapshot reads the same each time.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        long now = now(player);
        int lvl = level(player);
        int tier = tier(player);
        int capacity = RiftTravelBalance.slots(lvl, tier);
        RiftTravelData data = RiftTravelData.of(player);
        out.put("tier", tier);
        out.put("mastery", lvl);
        out.put("capacity", capacity);
        out.put("follow", data.follow().id());
        out.put("cooldown", ManaPool.remaining(player, "arcana:rift_travel"));
        ArrayList<Map<String, Object>> marks = new ArrayList<>();
        for (RiftTravelData.Mark mark : data.marks()) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("i", mark.index());
            row.put("name", display(mark));
            row.put("dim", mark.dimension());
            row.put("x", mark.x());
            row.put("y", mark.y());
            row.put("z", mark.z());
            row.put("surface", mark.surface());
            row.put("sealed", mark.index() >= capacity);
            marks.add(row);
        }
        out.put("marks", marks);
        Plan plan = PLANS.get(player.getUUID());
        if (plan != null) {
            LinkedHashMap<String, Object> mine = new LinkedHashMap<>();
            mine.put("state", plan.stage.name());
            mine.put("slot", plan.mark == null ? -1 : plan.mark.index());
            if (plan.invade != null) mine.put("invade", plan.invade.toString());
            mine.put("quote", plan.quote);
            mine.put("age", now - plan.started);
            mine.put("chunks", plan.chunks);
            mine.put("landing", plan.landing == null ? null : List.of(
                    plan.landing.arrival().x, plan.landing.arrival().y, plan.landing.arrival().z));
            out.put("plan", mine);
        } else out.put("plan", null);

        out.put("passage", RiftPassages.debug(player, now));
        out.put("pair", RiftGates.debug(player, now));
        RiftTravelData.Recovery recovery = data.recovery();
        if (recovery != null) {
            LinkedHashMap<String, Object> back = new LinkedHashMap<>();
            back.put("dim", recovery.dimension());
            back.put("x", recovery.x());
            back.put("y", recovery.y());
            back.put("z", recovery.z());
            back.put("phase", recovery.phase());
            back.put("at", recovery.at());
            out.put("recovery", back);
        } else out.put("recovery", null);
        out.put("held", RebirthHold.held(player));
        RiftGates.Pair mine = RiftGates.latest(player.getUUID());
        // && binds tighter than ||: true when the player's plan holds a ticket, or when their
        // latest gate pair does.
        out.put("ticket", plan != null && plan.ticketHeld || mine != null && mine.ticketHeld);
        out.put("pairs", RiftGates.count());
        out.put("travellers", RiftPassages.count());
        return out;
    }

    /** Cancels the player's live plan; false when there is none. */
    static boolean cancelPlan(ServerPlayer player) {
        // A reaching plan's ability is cancelled instead of the plan itself; once the ability is
        // no longer active, the next tick's REACHING check ends the plan with reachCancelled.
        if (!PLANS.containsKey(player.getUUID())) return false;
        Plan plan = PLANS.get(player.getUUID());
        if (plan.stage == Stage.REACHING) {
            AbilityManager.INSTANCE.cancel(player, ArcanaText.tr("arcana.rift_travel.cancel.cancelled"));
        } else {
            cancel(player);
        }
        return true;
    }

    /**
     * The arrivals other players' plans have claimed in one dimension, so a second caster is not
     * told a spot is clear that somebody else is already heading for.
     */
    static List<AABB> claimedArrivals(ServerLevel level, UUID except) {
        // Plans of other owners in this dimension that already chose a landing contribute the body
        // box at their arrival point.
        ArrayList<AABB> keepOut = new ArrayList<>();
        for (var plan : PLANS.values()) {
            // ResourceKey instances are compared by reference here.
            if (plan.owner.equals(except) || plan.dimension != level.dimension() || plan.landing == null) continue;
            keepOut.add(RiftSites.body(plan.landing.arrival()));
        }
        return keepOut;
    }
}
