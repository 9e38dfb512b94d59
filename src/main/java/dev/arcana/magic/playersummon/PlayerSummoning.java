/*
 * Runs a spell that pulls other online players to a spot in front of the caster, on the server.
 * The flow goes: the caster opens a paged roster of candidates, picks targets, and a Plan is
 * created. Targets that need consent get clickable invites. Once no reply is pending, the plan is
 * marked ready and the spell is handed to the ability system. When the cast releases, each
 * remaining target is teleported onto a safe landing site and pinned there briefly while an
 * emergence effect plays. Static maps shared across players hold all pending state. A per-tick
 * handler and the logout, dimension-change and death events drop stale entries.
 */
package dev.arcana.magic.playersummon;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.combo.ComboService;
import dev.arcana.magic.eyes.EyeRealm;
import dev.arcana.magic.playersummon.PlayerSummonPackets.Candidate;
import dev.arcana.magic.playersummon.PlayerSummonPackets.Emergence;
import dev.arcana.magic.playersummon.PlayerSummonPackets.Request;
import dev.arcana.magic.playersummon.PlayerSummonPackets.Ritual;
import dev.arcana.magic.playersummon.PlayerSummonPackets.Roster;
import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.rebirth.RebirthHold;
import dev.arcana.magic.server.EpOutput;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana")
public final class PlayerSummoning {
    /**
     * Roster session for one caster. A Request is honoured only if its session id matches id and
     * the overworld game time has not passed expires.
     */
    private static final record Menu(UUID id, long expires) {}

    /**
     * Per-target state inside a Plan. The token is the secret carried by that target's
     * accept/decline chat buttons. The circle is the last source-circle packet sent for the
     * target, kept so later phases reuse its centre, radius and colour.
     */
    private static final class Target {
        final UUID id;
        final UUID token = UUID.randomUUID();
        Ritual circle;
        // 0 = no consent needed, 1 = awaiting reply, 2 = accepted, 3 = declined or dropped
        int response;

        /**
         * A target is created awaiting a reply (1) only when request is true. Otherwise it needs
         * no consent (0).
         */
        Target(UUID id, boolean request) {
            this.id = id;
            response = request ? 1 : 0;
        }
    }

    /**
     * One caster's pending or active summon. A plan moves through these stages: waiting for
     * replies (cast null, not ready), ready (start passed), cast (begin recorded the ability id),
     * releasing, then released. The flags and cast field together tell the tick handler which
     * stage applies.
     */
    private static final class Plan {
        final UUID owner;
        final ResourceKey<Level> dimension;
        /**
         * The origin is where the caster stood when the plan was made. The caster must stay within
         * 2 blocks of it (squared distance 4) until the cast starts. The anchor is the landing
         * point the targets are brought to.
         */
        final Vec3 origin, anchor;
        final int tier;
        /**
         * Consent deadline, 600 game ticks after creation. When it passes, the tick handler turns
         * every still-pending reply into a drop.
         */
        final long expires;
        /**
         * Insertion order follows the request's player list. release walks targets in this order,
         * so it decides which target gets which landing offset.
         */
        final LinkedHashMap<UUID, Target> targets = new LinkedHashMap<>();
        /**
         * Set by begin to the ability instance id. It stays null while the plan is only waiting or
         * ready, and release and ended compare against it.
         */
        @Nullable UUID cast;
        /**
         * The duration of 100 is only a placeholder until quote recomputes it. The cost is the
         * summed mana price, and strongest is the highest shown EP among counted targets, which
         * also sizes the ritual circle.
         */
        int duration = 100, cost, strongest;
        /**
         * Overworld game time when the cast began. Elapsed times for the visuals are measured from
         * it.
         */
        long started;
        boolean ready, releasing, released;

        Plan(ServerPlayer p, Vec3 anchor, int tier) {
            this.owner = p.getUUID();
            this.dimension = p.level().dimension();
            this.origin = p.position();
            this.anchor = anchor;
            this.tier = tier;
            this.expires = now(p) + 600L;
        }
    }

    /**
     * Open roster sessions, keyed by caster UUID. Entries are removed on close, on a successful
     * request, on cancel, or once expired by the tick handler.
     */
    private static final Map<UUID, Menu> menus = new HashMap<>();
    /**
     * Last game tick in which each caster asked for a roster page. It limits page refreshes to one
     * per tick.
     */
    private static final Map<UUID, Long> lastRequest = new HashMap<>();
    /**
     * Active plans keyed by caster UUID. There is at most one per caster, because open and request
     * refuse while busy.
     */
    private static final Map<UUID, Plan> plans = new HashMap<>();
    /**
     * Maps a target UUID to the caster whose plan holds it, so a player can be in only one plan at
     * a time. Removals use remove(key, owner), which leaves the entry alone when another caster
     * now owns it.
     */
    private static final Map<UUID, UUID> reservations = new HashMap<>();
    /**
     * A just-summoned player's landing point, dimension, start tick and effect colour. The tick
     * handler uses it to hold the player in place for 40 ticks.
     */
    private static final record Rising(ResourceKey<Level> dimension, Vec3 position, long started, int color) {}
    /**
     * Keyed by the risen player's UUID. Such players count as busy and are not available as
     * targets.
     */
    private static final Map<UUID, Rising> rising = new HashMap<>();

    private PlayerSummoning() {}

    /**
     * Uses the overworld clock so that plans, menus and risings opened in any dimension share one
     * time base.
     */
    private static long now(ServerPlayer p) {
        return p.server.overworld().getGameTime();
    }

    /**
     * The spell's evolution tier is clamped to 0..2. Tier 2 is the only tier that allows targets
     * in another dimension.
     */
    private static int tier(ServerPlayer p) {
        return Math.clamp(SpellEvolution.tier(p, "arcana:summon_player"), 0, 2);
    }

    /**
     * True while the player owns a plan or is still rising from a summon. open and request refuse
     * a new summon in either case.
     */
    public static boolean busy(ServerPlayer p) {
        return plans.containsKey(p.getUUID()) || rising.containsKey(p.getUUID());
    }

    /**
     * True only between start marking the plan ready and begin recording a cast id.
     */
    public static boolean prepared(ServerPlayer p) {
        Plan plan = plans.get(p.getUUID());
        return plan != null && plan.ready && plan.cast == null;
    }

    /**
     * Java precedence reads this as shield OR (skill learned AND skill enabled). A learned but
     * disabled soul anchor skill does not count.
     */
    public static boolean anchored(ServerPlayer p) {
        MagicProfile data = MagicServer.INSTANCE.profile(p);
        return ProtectionShields.anchorsSoul(p)
                || data.skills.contains("arcana:soul_anchor")
                && data.enabledSkills.contains("arcana:soul_anchor");
    }

    /**
     * A target behind a soul-anchoring shield can never be bypassed. Otherwise PlayerSummonBalance
     * decides from the tier and the two players' maximum mana.
     */
    private static boolean bypass(ServerPlayer caster, ServerPlayer target, int tier) {
        return !ProtectionShields.anchorsSoul(target)
                && PlayerSummonBalance.bypass(tier, ManaPool.maximum(caster), ManaPool.maximum(target));
    }

    /**
     * With no plan, reports a baseline price for a zero-EP target at the current tier. With a
     * plan, it reports the plan's quoted total.
     */
    public static int price(ServerPlayer p) {
        Plan plan = plans.get(p.getUUID());
        return plan == null
                ? PlayerSummonBalance.cost(0, tier(p))
                : plan.cost;
    }

    /**
     * With no plan, reports the duration for one zero-EP target at the current mastery and tier.
     * With a plan, it reports the quoted or combo-adjusted duration.
     */
    public static int duration(ServerPlayer p) {
        Plan plan = plans.get(p.getUUID());
        return plan == null
                ? PlayerSummonBalance.duration(
                        0, SpellMastery.level(p, "arcana:summon_player"), tier(p), 1)
                : plan.duration;
    }

    /**
     * Inverse of duration, scaled so that 100 ticks gives 4.0 and 200 ticks gives 2.0.
     */
    public static float speed(ServerPlayer p) {
        return 400.0f / duration(p);
    }

    /**
     * Decides who appears in the roster at all: every other online player not in creative or
     * spectator mode. Live state such as death or travel is checked separately by available.
     */
    private static boolean listed(ServerPlayer caster, ServerPlayer target) {
        return target != caster && !target.isCreative() && !target.isSpectator()
                && !target.hasDisconnected();
    }

    /**
     * Adds the live checks needed to actually summon someone. The target must be alive, in the
     * world, not mid-travel, not already rising, and not held by RebirthHold.
     */
    private static boolean available(ServerPlayer caster, ServerPlayer target) {
        return listed(caster, target) && target.isAlive() && !target.isRemoved()
                && !target.isChangingDimension() && !rising.containsKey(target.getUUID())
                && !RebirthHold.held(target);
    }

    /**
     * Returns the first refusal reason in a fixed order, or null when nothing blocks. The order
     * is: the target's combat tag, either player in the eye realm, a shielded caster, a shielded
     * target, a target in space or on the moon, and finally a different dimension below tier 2.
     */
    @Nullable static Component blockedText(ServerPlayer caster, ServerPlayer target, int tier) {
        Component combat = CombatTag.refusalForText(target);
        if (combat != null) return combat;
        if (EyeRealm.inside(caster) || EyeRealm.inside(target))
            return ArcanaText.tr("arcana.player_summon.refusal.eye_realm");
        if (ProtectionShields.anchorsSoul(caster))
            return ArcanaText.tr("arcana.player_summon.refusal.caster_shielded");
        if (ProtectionShields.anchorsSoul(target))
            return ArcanaText.tr("arcana.player_summon.refusal.target_shielded");
        var dim = target.level().dimension();
        if (dim == RealmTravel.SPACE || dim == RealmTravel.MOON)
            return ArcanaText.tr("arcana.player_summon.refusal.space");
        if (dim != caster.level().dimension() && tier < 2)
            return ArcanaText.tr("arcana.player_summon.refusal.other_dimension");
        return null;
    }

    /**
     * Same check as blockedText, rendered as English text. It returns an empty string when nothing
     * blocks.
     */
    static String blocked(ServerPlayer caster, ServerPlayer target, int tier) {
        Component why = blockedText(caster, target, tier);
        return why == null ? "" : ArcanaText.english(why);
    }

    /**
     * A missing or unavailable target gives the generic "target gone" refusal before the more
     * specific blockedText reasons are consulted.
     */
    private static void requireTarget(ServerPlayer caster, @Nullable ServerPlayer target, int tier) {
        if (target == null || !available(caster, target)) {
            throw Refusal.of("arcana.player_summon.refusal.target_gone");
        }
        Component reason = blockedText(caster, target, tier);
        if (reason != null) throw Refusal.of(reason);
    }

    /**
     * The circle is sealed if the caster is in the eye realm, is shielded, or if any
     * soul-anchoring shield covers the landing box at the anchor (sized for the caster).
     */
    private static boolean sealed(ServerPlayer caster, Plan plan) {
        return EyeRealm.inside(caster)
                || ProtectionShields.anchorsSoul(caster)
                || ProtectionShields.anchorsSoul(caster.serverLevel(), box(plan.anchor, caster));
    }

    /**
     * Caster checks shared by open, request, start and validate. They run in order: the caster's
     * bodily state, the spell being learned, the caster's own shield, being inside a pocket rift,
     * and finally the global switch for this spell.
     */
    private static void casterReady(ServerPlayer p) {
        if (!p.isAlive() || p.isRemoved() || p.hasDisconnected() || p.isSpectator()
                || p.isPassenger() || p.isSleeping() || WildShape.shaped(p)) {
            throw Refusal.of("arcana.player_summon.refusal.unable");
        }
        if (!MagicServer.INSTANCE.profile(p).spells.contains("arcana:summon_player")) {
            throw Refusal.of("arcana.player_summon.refusal.not_learned");
        }
        if (ProtectionShields.anchorsSoul(p)) {
            throw Refusal.of("arcana.player_summon.refusal.caster_shielded");
        }
        if (PocketRifts.isInside(p)) {
            throw Refusal.of("arcana.player_summon.refusal.sanctuary");
        }
        if (Guard.off("Summon Player")) {
            throw Refusal.of("arcana.player_summon.refusal.switched_off");
        }
    }
    /**
     * Opening a roster requires the caster to be able to cast, to own no plan, and to have no
     * remaining cooldown for this spell. A fresh session id and a 2400-tick lifetime are stored
     * before the first page is sent.
     */
    public static void open(ServerPlayer p) {
        casterReady(p);
        if (busy(p)) throw Refusal.of("arcana.player_summon.refusal.pending");
        if (ManaPool.remaining(p, "arcana:summon_player") > 0) {
            throw Refusal.of("arcana.player_summon.refusal.cooldown");
        }
        Menu menu = new Menu(UUID.randomUUID(), now(p) + 2400);
        menus.put(p.getUUID(), menu);
        roster(p, menu, 0, "", true);
    }

    /**
     * Builds one roster page and sends it. The list is every listed player whose name contains the
     * filter (case-insensitive), sorted by name ignoring case, four rows per page.
     */
    private static void roster(ServerPlayer p, Menu menu, int page, String filter, boolean open) {
        String query = filter.toLowerCase(Locale.ROOT);
        List<ServerPlayer> all = p.server.getPlayerList().getPlayers().stream()
                .filter(t -> listed(p, t)
                        && t.getGameProfile().getName().toLowerCase(Locale.ROOT)
                        .contains(query))
                .sorted(Comparator.comparing(
                        t -> t.getGameProfile().getName(), String.CASE_INSENSITIVE_ORDER))
                .toList();
        // The page is clamped to the last page that exists. For example, 9 matches give (9-1)/4 =
        // 2, so pages 0..2 are valid. 0 matches give (-1)/4 = 0 in Java integer division, so page
        // 0 is used.
        page = Math.clamp(page, 0, Math.max(0, (all.size() - 1) / 4));
        int tier = tier(p);
        int level = SpellMastery.level(p, "arcana:summon_player");
        List<Candidate> rows = all.stream().skip(page * 4L).limit(4).map(t -> {
            int ep = EpOutput.shown(t);
            Component reason = blockedText(p, t, tier);
            // A target with no hard refusal is still shown as unselectable when it fails available
            // or is already reserved by another plan. The reason then reads as busy.
            if (reason == null && (!available(p, t) || reservations.containsKey(t.getUUID()))) {
                reason = ArcanaText.tr("arcana.player_summon.unavailable_busy");
            }
            // Distance is measured from the caster's current position, since no anchor exists yet.
            // It is rounded and capped at 60,000,000 before the int cast so that huge
            // cross-dimension values cannot overflow.
            int blocks = (int) Math.min(60_000_000L, Math.round(reach(p, p.position(), t)));
            // The row's price is the EP-based cost plus the distance cost, passed through
            // ManaPool.cost and rounded up to a whole number.
            int cost = (int) Math.ceil(ManaPool.cost(p,
                    PlayerSummonBalance.cost(ep, tier)
                            + PlayerSummonBalance.distanceCost(blocks)));
            return new Candidate(t.getUUID(),
                    t.getGameProfile().getName(), ep, cost,
                    PlayerSummonBalance.duration(ep, level, tier, 1),
                    anchored(t),
                    bypass(p, t, tier),
                    reason == null, reason == null ? Component.empty() : reason, blocks);
        }).toList();
        // The open flag tells the client whether this is a fresh menu or a page refresh. The total
        // count and the tier's target limit are sent with the four rows.
        PacketDistributor.sendToPlayer(p, new Roster(menu.id, open, page, all.size(),
                PlayerSummonBalance.limit(tier), rows));
    }

    /**
     * Handles every roster action. Valid actions are close, page, or a summon with a list of
     * players. Nothing is stored in plans or reservations until every check has passed, so a
     * refusal part-way leaves no state behind.
     */
    public static void request(ServerPlayer p, Request r) {
        try {
            Menu menu = menus.get(p.getUUID());
            // A stale, foreign or expired session is refused before any action, including close,
            // is honoured.
            if (menu == null || !menu.id.equals(r.session()) || now(p) > menu.expires) {
                throw Refusal.of("arcana.player_summon.menu.expired");
            }
            if (r.action().equals("close")) {
                menus.remove(p.getUUID());
                return;
            }
            casterReady(p);
            // Page requests are throttled. If the stored tick equals the current tick, the request
            // is dropped silently, so repeated filter typing in one tick sends one page.
            if (r.action().equals("page")) {
                long tick = now(p);
                Long last = lastRequest.put(p.getUUID(), tick);
                if (last != null && last == tick) return;
                roster(p, menu, r.page(), r.filter(), false);
                return;
            }
            // The caster must not already own a plan, be channelling another spell, or have an
            // active ability.
            if (busy(p) || MagicServer.INSTANCE.channelling(p)
                    || AbilityManager.INSTANCE.isActive(p.getUUID())) {
                throw Refusal.of("arcana.player_summon.refusal.casting");
            }
            if (ManaPool.remaining(p, "arcana:summon_player") > 0) {
                throw Refusal.of("arcana.player_summon.refusal.cooldown");
            }
            // Both an empty selection and one larger than the tier's limit get the same plural
            // refusal text, which names the limit.
            if (r.players().isEmpty() || r.players().size() > PlayerSummonBalance.limit(tier(p))) {
                throw Refusal.of(ArcanaText.plural("arcana.player_summon.refusal.too_many",
                        PlayerSummonBalance.limit(tier(p))));
            }
            // The anchor is found first because quote measures each target's distance cost from
            // it. If no safe ground is found within reach, the request is refused here.
            Vec3 anchor = anchor(p);
            Plan plan = new Plan(p, anchor, tier(p));
            for (UUID id : r.players()) {
                ServerPlayer target = p.server.getPlayerList().getPlayer(id);
                requireTarget(p, target, plan.tier);
                if (reservations.containsKey(id)) {
                    throw Refusal.of("arcana.player_summon.refusal.reserved");
                }
                // Consent is needed only for a soul-anchored target whose protection this caster
                // cannot bypass. Such a target starts at response 1.
                plan.targets.put(id, new Target(id, anchored(target) && !bypass(p, target, plan.tier)));
            }
            quote(p, plan);
            // The affordability check is skipped whenever ComboService.awaiting reports true for
            // this spell. Otherwise the refusal shows the adjusted price rounded up.
            if (!ComboService.awaiting(p, "arcana:summon_player")
                    && !ManaPool.canAfford(p, plan.cost)) {
                throw Refusal.of("arcana.player_summon.refusal.unpaid",
                        ArcanaText.num((long) Math.ceil(ManaPool.cost(p, plan.cost))));
            }
            // From here the plan is committed. The menu is closed, the plan is stored and every
            // target is reserved to this caster before any invite goes out.
            menus.remove(p.getUUID());
            plans.put(p.getUUID(), plan);
            plan.targets.keySet().forEach(id -> reservations.put(id, p.getUUID()));
            for (Target entry : plan.targets.values()) {
                if (entry.response == 1) {
                    invite(p, p.server.getPlayerList().getPlayer(entry.id), entry);
                }
            }
            // With any reply pending, the caster is told to wait and the tick handler or respond
            // later calls start. Otherwise the plan starts at once.
            if (plan.targets.values().stream().anyMatch(t -> t.response == 1)) {
                MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.player_summon.waiting"));
            } else {
                start(p, plan);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            MagicServer.notice(p, "ERROR", ArcanaText.of(e));
        } catch (Throwable e) {
            cancel(p);
            Guard.caught("Summon Player", e, p);
        }
    }

    /**
     * Sends a chat invite whose accept and decline parts run /arcana summon accept|decline with
     * this target's token, then plays a request sound for the target.
     */
    private static void invite(ServerPlayer caster, ServerPlayer target, Target entry) {
        MutableComponent accept = ArcanaText.tr("arcana.player_summon.invite.accept")
                .withStyle(s -> s.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/arcana summon accept " + entry.token)));
        MutableComponent decline = ArcanaText.tr("arcana.player_summon.invite.decline")
                .withStyle(s -> s.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/arcana summon decline " + entry.token)));
        MutableComponent text = ArcanaText.tr("arcana.player_summon.invite",
                caster.getName(), accept, decline,
                ArcanaText.tr("arcana.player_summon.invite.expires").withStyle(ChatFormatting.GRAY))
                .withStyle(ChatFormatting.LIGHT_PURPLE);
        target.sendSystemMessage(text);
        MagicSounds.at(target, "player_summon_request");
    }

    /**
     * Replies are honoured only while the entry is still awaiting, the token matches, and the
     * plan's 600-tick deadline has not passed. Any other case gets an expired notice and changes
     * nothing.
     */
    public static void respond(ServerPlayer target, UUID token, boolean accept) {
        UUID owner = reservations.get(target.getUUID());
        Plan plan = plans.get(owner);
        Target entry = plan == null ? null : plan.targets.get(target.getUUID());
        if (entry == null || entry.response != 1 || !entry.token.equals(token)
                || now(target) > plan.expires) {
            target.sendSystemMessage(ArcanaText.tr("arcana.player_summon.request.expired")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        ServerPlayer caster = target.server.getPlayerList().getPlayer(owner);
        // The target is re-checked with the lower of the plan's tier and the caster's current
        // tier, so a caster whose tier dropped cannot pull across dimensions. A failed check drops
        // the target whether it accepted or not.
        if (caster == null || !available(caster, target)
                || blockedText(caster, target, Math.min(plan.tier, tier(caster))) != null
                || sealed(caster, plan)) {
            entry.response = 3;
            reservations.remove(target.getUUID(), owner);
            target.sendSystemMessage(ArcanaText.tr("arcana.player_summon.request.unavailable"));
            return;
        }
        // The answer is recorded. When this was the last pending reply, start runs immediately
        // instead of waiting for the next tick.
        entry.response = accept ? 2 : 3;
        target.sendSystemMessage(ArcanaText.tr(accept
                ? "arcana.player_summon.request.accepted"
                : "arcana.player_summon.request.declined").withStyle(ChatFormatting.GRAY));
        if (plan.targets.values().stream().noneMatch(t -> t.response == 1)) {
            start(caster, plan);
        }
    }

    /**
     * Handles the token-less command form. It looks up the target's own entry in whichever plan
     * reserves them and answers with that entry's token.
     */
    private static void respondCurrent(ServerPlayer target, boolean accept) {
        Plan plan = plans.get(reservations.get(target.getUUID()));
        Target entry = plan == null ? null : plan.targets.get(target.getUUID());
        respond(target, entry == null ? new UUID(0, 0) : entry.token, accept);
    }

    static double reach(ServerPlayer caster, Vec3 from, ServerPlayer target) {
        if (target.level() == caster.level()) return from.distanceTo(target.position());
        double a = caster.level().dimensionType().coordinateScale();
        double b = target.level().dimensionType().coordinateScale();
        return Math.hypot(from.x * a - target.getX() * b, from.z * a - target.getZ() * b);
    }

    /**
     * Recomputes cost, strongest EP and duration from scratch. Declined or dropped entries and
     * offline targets add nothing. Duration is based on the strongest target and the number of
     * entries still in the plan.
     */
    private static void quote(ServerPlayer p, Plan plan) {
        plan.cost = 0;
        plan.strongest = 0;
        for (Target entry : plan.targets.values()) {
            if (entry.response == 3) continue;
            ServerPlayer target = p.server.getPlayerList().getPlayer(entry.id);
            if (target == null) continue;
            int ep = EpOutput.shown(target);
            plan.strongest = Math.max(plan.strongest, ep);
            plan.cost += PlayerSummonBalance.cost(ep, plan.tier)
                    + PlayerSummonBalance.distanceCost(reach(p, plan.anchor, target));
        }
        plan.duration = PlayerSummonBalance.duration(plan.strongest,
                SpellMastery.level(p, "arcana:summon_player"), plan.tier, plan.targets.size());
    }

    /**
     * Final gate before casting. It prunes refusals, re-checks everything that could have changed
     * while waiting for replies, requotes, then marks the plan ready and hands it to the ability
     * system.
     */
    private static void start(ServerPlayer p, Plan plan) {
        try {
            // Declined entries are removed from the plan, and their reservations are released only
            // if this plan still owns them.
            plan.targets.values().removeIf(t -> {
                boolean remove = t.response == 3;
                if (remove) reservations.remove(t.id, plan.owner);
                return remove;
            });
            // If every target declined or dropped, the plan is cancelled and the caster told no
            // one accepted.
            if (plan.targets.isEmpty()) {
                cancel(p);
                MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.player_summon.none_accepted"));
                return;
            }
            casterReady(p);
            // The caster must still be in the plan's dimension, within 2 blocks of where they
            // stood (squared distance 4), and at the same tier the plan was priced for.
            if (p.level().dimension() != plan.dimension
                    || p.position().distanceToSqr(plan.origin) > 4.0
                    || tier(p) != plan.tier) {
                throw Refusal.of("arcana.player_summon.refusal.interrupted");
            }
            if (sealed(p, plan)) throw Refusal.of("arcana.player_summon.refusal.circle_sealed");
            for (Target entry : plan.targets.values()) {
                requireTarget(p, p.server.getPlayerList().getPlayer(entry.id), plan.tier);
            }
            // Requoting after pruning makes declined targets stop adding to cost and duration, and
            // picks up EP changes since the request.
            quote(p, plan);
            plan.ready = true;
            MagicServer.INSTANCE.beginPlayerSummon(p);
        } catch (IllegalArgumentException | IllegalStateException e) {
            cancel(p);
            MagicServer.notice(p, "ERROR", ArcanaText.of(e));
        } catch (Throwable e) {
            cancel(p);
            Guard.caught("Summon Player", e, p);
        }
    }

    /**
     * Pre-cast check for this spell's id only. It requires a prepared plan quoted at the caster's
     * current tier and within its target limit, an unsealed circle, and every target still
     * summonable.
     */
    public static void validate(ServerPlayer p, String id) {
        if (!id.equals("arcana:summon_player")) return;
        casterReady(p);
        Plan plan = plans.get(p.getUUID());
        if (!prepared(p) || plan.tier != tier(p)
                || plan.targets.size() > PlayerSummonBalance.limit(tier(p))) {
            throw Refusal.of("arcana.player_summon.refusal.no_plan");
        }
        if (sealed(p, plan)) throw Refusal.of("arcana.player_summon.refusal.circle_sealed");
        for (Target target : plan.targets.values()) {
            requireTarget(p, p.server.getPlayerList().getPlayer(target.id), plan.tier);
        }
    }

    /**
     * Called when the cast starts. It lets ComboContext adjust the duration, records the cast id
     * and start tick, and sends phase-0 visuals. Each online target gets a source circle at its
     * current position, a sound and a message.
     */
    public static void begin(AbilityInstance cast) {
        if (!cast.ability.definition().id().equals("arcana:summon_player")) return;
        Plan plan = plans.get(cast.caster.getUUID());
        plan.duration = ComboContext.castTicks(cast.caster, plan.duration);
        plan.cast = cast.id;
        plan.started = now(cast.caster);
        visual(cast.caster.server, plan, 0, 0);
        MagicSounds.at(cast.caster.serverLevel(), plan.anchor, "player_summon_begin", 0.9f, 0.8f);
        for (Target entry : plan.targets.values()) {
            ServerPlayer target = cast.caster.server.getPlayerList().getPlayer(entry.id);
            if (target == null) continue;
            sourceCircle(cast.caster.server, plan, entry, 0, 0);
            MagicSounds.at(target, "player_summon_begin");
            target.sendSystemMessage(ArcanaText
                    .tr("arcana.player_summon.drawing_you", cast.caster.getName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Registered in setup as the ability event for this spell. It teleports each still-eligible
     * target to a free landing spot near the anchor. The releasing flag makes cancel leave the
     * plan alone while this runs, and the finally block releases every reservation regardless of
     * outcome.
     */
    private static void release(
            AbilityInstance cast, AbilityDefinition.Action action, int index) {
        ServerPlayer caster = cast.caster;
        Plan plan = plans.get(caster.getUUID());
        // A release is accepted only for the exact cast that begin recorded, and at most once.
        if (plan == null || !cast.id.equals(plan.cast) || plan.released) {
            throw Refusal.of("arcana.player_summon.refusal.not_ready");
        }
        plan.releasing = true;
        int arrived = 0;
        ArrayList<AABB> occupied = new ArrayList<>();
        try {
            // A circle sealed at release time fails the whole summon. The main visual switches to
            // phase 2 and no one moves.
            if (sealed(caster, plan)) {
                plan.released = true;
                visual(caster.server, plan, 2, plan.duration);
                MagicServer.notice(caster, "ERROR",
                        ArcanaText.tr("arcana.player_summon.sealed"));
                return;
            }
            // Iterates over a copy of the entries so that side effects of cancelling a target's
            // channel or ability cannot disturb the loop.
            for (Target entry : List.copyOf(plan.targets.values())) {
                if (entry.response == 3) continue;
                ServerPlayer target = caster.server.getPlayerList().getPlayer(entry.id);
                if (target == null || !available(caster, target)) continue;
                // Targets are re-checked at the lower of the plan's and the caster's current tier.
                // A blocked target is reported to the caster and skipped.
                Component reason = blockedText(caster, target, Math.min(plan.tier, tier(caster)));
                if (reason != null) {
                    MagicServer.notice(caster, "INFO", reason);
                    continue;
                }
                // An anchored target who did not explicitly accept (response 2) resists, unless
                // the caster can bypass at the effective tier.
                if (anchored(target) && entry.response != 2
                        && !bypass(caster, target, Math.min(plan.tier, tier(caster)))) {
                    MagicServer.notice(caster, "INFO", ArcanaText
                            .tr("arcana.player_summon.resisted", target.getName()));
                    continue;
                }
                // A single target lands on the anchor. Several targets land on a spiral 1.6 blocks
                // out, indexed by arrivals so far, so skipped targets do not leave gaps. Arrival 0
                // lands at offset (0, +1.6). Arrival 1 lands at about (+1.08, -1.18).
                Vec3 desired = plan.targets.size() == 1
                        ? plan.anchor
                        : plan.anchor.add(Math.sin(arrived * 2.4) * 1.6, 0,
                                Math.cos(arrived * 2.4) * 1.6);
                // The occupied list holds the boxes of targets already landed in this release, so
                // two targets never get overlapping sites.
                Vec3 at = findSite(caster.serverLevel(), target, desired, occupied);
                if (at == null) {
                    MagicServer.notice(caster, "ERROR", ArcanaText
                            .tr("arcana.player_summon.no_landing", target.getName()));
                    continue;
                }
                // The target's own spell, ability, sleep, mount and open container are all ended
                // before moving, so none of them continues across the teleport.
                MagicServer.INSTANCE.cancelChannel(
                        target, ArcanaText.tr("arcana.player_summon.interrupted_spell"));
                AbilityManager.INSTANCE.cancel(
                        target, ArcanaText.tr("arcana.player_summon.interrupted_spell"));
                if (target.isSleeping()) {
                    target.stopSleepInBed(true, true);
                }
                target.stopRiding();
                target.closeContainer();
                Vec3 old = target.position();
                ServerLevel oldLevel = target.serverLevel();
                // The source circle is set to phase 1 and the departure sound plays at the old
                // spot before teleporting, while the old position is still known.
                sourceCircle(caster.server, plan, entry, 1, plan.duration);
                MagicSounds.at(
                        oldLevel, old, "player_summon_depart", 0.65f, 1.05f);
                boolean moved = target.teleportTo(caster.serverLevel(), at.x, at.y, at.z,
                        Set.of(), target.getYRot(), target.getXRot());
                // The teleport only counts if it reports success and the target ended up in the
                // caster's level within 1 block of the site. Otherwise that target's circle fails
                // and the target is skipped.
                if (!moved || target.level() != caster.level()
                        || target.position().distanceToSqr(at) > 1.0) {
                    sourceCircle(caster.server, plan, entry, 2, plan.duration);
                    continue;
                }
                // Velocity and fall distance are cleared, and hurtMarked is set so the zeroed
                // motion is sent to the client.
                target.setDeltaMovement(Vec3.ZERO);
                target.fallDistance = 0f;
                target.hurtMarked = true;
                occupied.add(box(at, target));
                arrived++;
                // The new rising entry holds the target on the site for 40 ticks. It uses the
                // caster's soul colour for the emergence effect, which is sent immediately at
                // elapsed 0.
                Rising emergence = new Rising(target.level().dimension(), at, now(target),
                        MagicServer.INSTANCE.profile(caster).soulColor);
                rising.put(target.getUUID(), emergence);
                sendRise(caster.server, target.getUUID(), emergence, 0);
                target.sendSystemMessage(ArcanaText
                        .tr("arcana.player_summon.summoned_by", caster.getName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                MagicSounds.at(target, "player_summon_arrive");
            }
            plan.released = true;
            // The main circle ends in phase 1 if anyone arrived and phase 2 otherwise. Mastery is
            // awarded at 6 points per arrival.
            visual(caster.server, plan, arrived > 0 ? 1 : 2, plan.duration);
            if (arrived > 0) {
                SpellMastery.award(caster, "arcana:summon_player", 6 * arrived);
                MagicServer.notice(caster, "INFO", ArcanaText
                        .plural("arcana.player_summon.answered", arrived));
            } else {
                MagicServer.notice(caster, "INFO",
                        ArcanaText.tr("arcana.player_summon.none_entered"));
            }
        } finally {
            plan.releasing = false;
            // Every target's reservation is released. Source circles still in phase 0 (targets
            // that were skipped before departure) are switched to phase 2.
            for (Target entry : plan.targets.values()) {
                reservations.remove(entry.id, plan.owner);
                if (entry.circle != null && entry.circle.phase() == 0) {
                    sourceCircle(caster.server, plan, entry, 2, plan.duration);
                }
            }
        }
    }

    /**
     * When this spell's ability ends, the matching plan is removed. It is marked cancelled only if
     * it never released.
     */
    public static void ended(AbilityInstance cast, AbilityState state) {
        if (!cast.ability.definition().id().equals("arcana:summon_player")) return;
        Plan plan = plans.get(cast.caster.getUUID());
        if (plan != null && cast.id.equals(plan.cast)) {
            remove(cast.caster.server, plan, !plan.released);
        }
    }

    /**
     * Closes any menu and removes the plan, unless a release is in progress. In that case
     * release's finally block does the cleanup.
     */
    public static void cancel(ServerPlayer p) {
        menus.remove(p.getUUID());
        Plan plan = plans.get(p.getUUID());
        if (plan != null && !plan.releasing) remove(p.server, plan, !plan.released);
    }

    /**
     * Stops the caster's channel and ability with the given reason, drops the plan, and tells the
     * caster why.
     */
    private static void interrupt(ServerPlayer p, Component reason) {
        MagicServer.INSTANCE.cancelChannel(p, reason);
        AbilityManager.INSTANCE.cancel(p, reason);
        cancel(p);
        MagicServer.notice(p, "INFO", reason);
    }

    /**
     * plans.remove(owner, plan) removes the map entry only if it still holds this exact plan. For
     * a cancellation, phase-0 source circles and (once cast) the main circle switch to phase 2.
     * The elapsed value is clamped to 0..duration, so a plan that never started reports the full
     * duration.
     */
    private static void remove(MinecraftServer server, Plan plan, boolean cancelled) {
        plans.remove(plan.owner, plan);
        for (UUID id : plan.targets.keySet()) reservations.remove(id, plan.owner);
        if (cancelled) {
            for (Target entry : plan.targets.values()) {
                if (entry.circle != null && entry.circle.phase() == 0) {
                    sourceCircle(server, plan, entry, 2, Math.min(plan.duration,
                            (int) Math.max(0, server.overworld().getGameTime() - plan.started)));
                }
            }
        }
        if (cancelled && plan.cast != null) visual(server, plan, 2, Math.min(plan.duration,
                (int) Math.max(0, server.overworld().getGameTime() - plan.started)));
    }

    /**
     * Runs on logout, dimension change and death. It ends the player's rising hold with an
     * elapsed-40 packet, clears their menu and throttle, cancels any plan they own, and marks them
     * dropped in any plan that reserves them. The last step is skipped while that plan is
     * releasing.
     */
    private static void invalidate(ServerPlayer p) {
        Rising rise = rising.remove(p.getUUID());
        if (rise != null) sendRise(p.server, p.getUUID(), rise, 40);
        menus.remove(p.getUUID());
        lastRequest.remove(p.getUUID());
        cancel(p);
        Plan plan = plans.get(reservations.get(p.getUUID()));
        if (plan != null && !plan.releasing) {
            Target t = plan.targets.get(p.getUUID());
            if (t != null) {
                t.response = 3;
                if (t.circle != null) {
                    sourceCircle(p.server, plan, t, 2,
                            Math.min(plan.duration, (int) Math.max(0, now(p) - plan.started)));
                }
            }
            reservations.remove(p.getUUID(), plan.owner);
        }
    }

    /**
     * Sends the main ritual circle to every player in the plan's dimension within 128 blocks of
     * the anchor (16384 = 128 squared). Its radius comes from the strongest EP and the number of
     * targets.
     */
    private static void visual(
            MinecraftServer server, Plan plan, int phase, int elapsed) {
        ServerPlayer owner = server.getPlayerList().getPlayer(plan.owner);
        // Falls back to a fixed colour when the caster is offline.
        int color = owner == null ? 0xAB80EA
                : MagicServer.INSTANCE.profile(owner).soulColor;
        Ritual packet = new PlayerSummonPackets.Ritual(plan.cast, plan.dimension.location(),
                plan.anchor, PlayerSummonBalance.radius(plan.strongest, plan.targets.size()),
                plan.tier, elapsed, plan.duration, phase, color);
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (viewer.level().dimension() == plan.dimension
                    && viewer.position().distanceToSqr(plan.anchor) < 16384.0) {
                PacketDistributor.sendToPlayer(viewer, packet);
            }
        }
    }

    /**
     * Tests whether the target has left its source circle. A different dimension counts as
     * outside. Otherwise only the horizontal distance from the centre is compared with the radius,
     * so height is ignored.
     */
    private static boolean outside(ServerPlayer target, Ritual circle) {
        if (!target.level().dimension().location().equals(circle.dimension())) {
            return true;
        }
        double dx = target.getX() - circle.center().x;
        double dz = target.getZ() - circle.center().z;
        return dx * dx + dz * dz
                > (double) circle.radius() * circle.radius();
    }

    /**
     * Creates or updates a target's source circle and broadcasts it within 128 blocks of its
     * centre. The first packet fixes the centre, radius and colour. Later calls only change phase,
     * elapsed, tier and duration. A phase-2 request never creates a new circle, and with no target
     * online and no previous circle nothing is sent.
     */
    private static void sourceCircle(
            MinecraftServer server, Plan plan, Target entry, int phase, int elapsed) {
        ServerPlayer player = server.getPlayerList().getPlayer(entry.id);
        Ritual previous = entry.circle;
        if (previous != null) {
            entry.circle = new Ritual(entry.id, previous.dimension(),
                    previous.center(), previous.radius(), plan.tier, elapsed, plan.duration,
                    phase, previous.color());
        } else if (player != null && phase != 2) {
            MagicProfile soul = MagicServer.INSTANCE.profile(player);
            // Radius grows with the square root of shown EP. EP 0 gives 1.1, which is clamped up
            // to 1.2. EP 10000 gives 1.1 + 100 * 0.008 = 1.9. The ceiling is 3.5.
            float radius = (float) Math.clamp(1.1
                    + Math.sqrt(EpOutput.shown(soul)) * 0.008, 1.2, 3.5);
            entry.circle = new Ritual(entry.id, player.level().dimension().location(),
                    player.position(), radius, plan.tier, elapsed, plan.duration, phase,
                    soul.soulColor);
        } else {
            return;
        }
        Ritual packet = entry.circle;
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (viewer.level().dimension().location().equals(packet.dimension())
                    && viewer.position().distanceToSqr(packet.center()) < 16384.0) {
                PacketDistributor.sendToPlayer(viewer, packet);
            }
        }
    }

    /**
     * Per-server-tick upkeep, run in this order: expire menus, maintain rising holds, then advance
     * or tear down plans. Each entry runs inside Guard.run, so one failing player does not stop
     * the rest.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        menus.entrySet().removeIf(e -> now > e.getValue().expires);
        // Iterates over copies of rising and plans so entries can be removed while iterating.
        for (Map.Entry<UUID, Rising> entry : List.copyOf(rising.entrySet())) {
            Guard.run("Summon Player", () -> {
                ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
                Rising rise = entry.getValue();
                // Math.clamp(long, int, int) yields an int between 0 and 40, so a start tick in
                // the future reads as 0.
                int elapsed = Math.clamp(now - rise.started, 0, 40);
                // The hold ends early if the player is gone, dead, in spectator or creative mode,
                // in another dimension, or more than 8 blocks away (squared distance 64). It also
                // ends once 40 ticks have passed. Every exit sends elapsed 40 so clients stop the
                // effect.
                if (p == null || !p.isAlive() || p.isSpectator() || p.isCreative()
                        || p.level().dimension() != rise.dimension
                        || p.position().distanceToSqr(rise.position) > 64
                        || elapsed >= 40) {
                    rising.remove(entry.getKey());
                    sendRise(server, entry.getKey(), rise, 40);
                    return;
                }
                // The hold also ends if the landing box is no longer free or the block below no
                // longer has a sturdy top face.
                if (!p.serverLevel().noCollision(p, box(rise.position, p))
                        || !p.serverLevel().getBlockState(
                                BlockPos.containing(rise.position).below()).isFaceSturdy(
                                p.serverLevel(), BlockPos.containing(rise.position).below(),
                                Direction.UP)) {
                    rising.remove(entry.getKey());
                    sendRise(server, entry.getKey(), rise, 40);
                    return;
                }
                // A player who drifted from the site is snapped back onto it, and motion and fall
                // distance are zeroed each tick.
                if (p.position().distanceToSqr(rise.position) > 1.0e-4) {
                    p.teleportTo(p.serverLevel(), rise.position.x, rise.position.y,
                            rise.position.z, Set.of(), p.getYRot(), p.getXRot());
                }
                p.setDeltaMovement(Vec3.ZERO);
                p.fallDistance = 0f;
                // Ongoing emergence packets are sent every fifth tick rather than each tick.
                if (now % 5 == 0) sendRise(server, entry.getKey(), rise, elapsed);
            });
        }
        for (Plan plan : List.copyOf(plans.values())) {
            Guard.run("Summon Player", () -> {
                ServerPlayer p = server.getPlayerList().getPlayer(plan.owner);
                // A plan whose caster is offline, dead, in spectator mode or out of the plan's
                // dimension is removed as cancelled.
                if (p == null || !p.isAlive() || p.isSpectator() || p.hasDisconnected()
                        || p.level().dimension() != plan.dimension) {
                    remove(server, plan, true);
                    return;
                }
                // Until release, the plan is checked each tick. A sealed circle interrupts it, and
                // targets that become unsummonable or leave their source circle are dropped.
                if (!plan.released) {
                    if (sealed(p, plan)) {
                        interrupt(p,
                                ArcanaText.tr("arcana.player_summon.sealed"));
                        return;
                    }
                    Component stepped = null;
                    for (Target entry : plan.targets.values()) {
                        if (entry.response == 3) continue;
                        ServerPlayer t = server.getPlayerList().getPlayer(entry.id);
                        // Target health is re-checked at the lower of the plan's and the caster's
                        // tier. A target that fails is marked dropped and its reservation
                        // released.
                        boolean gone = t == null || !available(p, t)
                                || blockedText(p, t, Math.min(plan.tier, tier(p))) != null;
                        if (gone) {
                            entry.response = 3;
                            reservations.remove(entry.id, plan.owner);
                            if (entry.circle != null) {
                                sourceCircle(server, plan, entry, 2,
                                        Math.clamp(now - plan.started, 0, plan.duration));
                            }
                        } else if (entry.circle != null && entry.circle.phase() == 0
                                && outside(t, entry.circle)) {
                            entry.response = 3;
                            reservations.remove(entry.id, plan.owner);
                            sourceCircle(server, plan, entry, 2,
                                    Math.clamp(now - plan.started, 0, plan.duration));
                            t.sendSystemMessage(ArcanaText
                                    .tr("arcana.player_summon.stepped_out.you")
                                    .withStyle(ChatFormatting.GRAY));
                            stepped = ArcanaText.tr(
                                    "arcana.player_summon.stepped_out.caster", t.getName());
                            MagicServer.notice(p, "INFO", stepped);
                        }
                    }
                    // When every target is dropped, the caster's cast is interrupted. The reason
                    // is the last stepped-out message if there was one, otherwise a generic
                    // out-of-reach message.
                    if (plan.targets.values().stream().allMatch(t -> t.response == 3)) {
                        interrupt(p, stepped != null ? stepped : ArcanaText
                                        .tr("arcana.player_summon.out_of_reach"));
                        return;
                    }
                }
                // Before the cast exists, the caster must stay within 2 blocks of the origin. Once
                // the consent deadline passes, pending replies become drops. With nothing pending,
                // start is attempted, and it is retried each tick until it readies or cancels the
                // plan.
                if (plan.cast == null) {
                    if (p.position().distanceToSqr(plan.origin) > 4.0) {
                        cancel(p);
                        MagicServer.notice(p, "INFO",
                                ArcanaText.tr("arcana.player_summon.left_circle"));
                        return;
                    }
                    if (now >= plan.expires) {
                        plan.targets.values().forEach(t -> {
                            if (t.response == 1) t.response = 3;
                        });
                    }
                    if (plan.targets.values().stream().noneMatch(t -> t.response == 1)) {
                        start(p, plan);
                    }
                } else if (!plan.released && now % 5 == 0) {
                    int elapsed = Math.clamp(now - plan.started, 0, plan.duration);
                    visual(server, plan, 0, elapsed);
                    for (Target entry : plan.targets.values()) {
                        if (entry.response != 3) {
                            sourceCircle(server, plan, entry, 0, elapsed);
                        }
                    }
                }
            });
        }
    }

    /**
     * Picks the landing point. It casts a ray 8 blocks along the caster's view against block
     * colliders, ignoring fluids. On a hit, the point is the bottom centre of the block above the
     * hit. On a miss, it is 3 blocks ahead horizontally by yaw. findSite then moves the point to
     * the nearest safe spot, and the request is refused if there is none.
     */
    private static Vec3 anchor(ServerPlayer p) {
        Vec3 start = p.getEyePosition();
        BlockHitResult hit = p.level().clip(new ClipContext(start,
                start.add(p.getLookAngle().scale(8.0)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        Vec3 desired = hit.getType() == HitResult.Type.BLOCK
                ? Vec3.atBottomCenterOf(hit.getBlockPos().above())
                : p.position().add(-Math.sin(Math.toRadians(p.getYRot())) * 3.0, 0,
                        Math.cos(Math.toRadians(p.getYRot())) * 3.0);
        Vec3 at = findSite(p.serverLevel(), p, desired, List.of());
        if (at == null) {
            throw Refusal.of("arcana.player_summon.refusal.aim_ground");
        }
        return at;
    }

    /**
     * Broadcasts an emergence packet in the rise's dimension. The risen player always receives it,
     * and others receive it within 128 blocks. An elapsed value of 40 marks the end of the hold.
     */
    private static void sendRise(
            MinecraftServer server, UUID id, Rising rise, int elapsed) {
        Emergence packet = new PlayerSummonPackets.Emergence(
                id, rise.dimension.location(), rise.position, elapsed, rise.color);
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (viewer.level().dimension() == rise.dimension
                    && (viewer.getUUID().equals(id)
                    || viewer.position().distanceToSqr(rise.position) < 16384.0)) {
                PacketDistributor.sendToPlayer(viewer, packet);
            }
        }
    }

    /**
     * Landing box standing on at, padded 0.1 sideways and 0.15 upward, with a minimum half-width
     * of 0.45 and a minimum height of 2.1. A standard 0.6 by 1.8 player gets half-width max(0.45,
     * 0.4) = 0.45 and height max(2.1, 1.95) = 2.1.
     */
    static AABB box(Vec3 at, ServerPlayer target) {
        double half = Math.max(0.45, target.getBbWidth() * 0.5 + 0.1);
        double height = Math.max(2.1, target.getBbHeight() + 0.15);
        return new AABB(at.x - half, at.y, at.z - half,
                at.x + half, at.y + height, at.z + half);
    }

    /**
     * Searches outward from the desired block in square rings of Chebyshev radius 0 to 4. For each
     * ring, heights are tried in the order 0, +1, -1 up to ±4. The first position that passes
     * every check is returned as the bottom centre of its block. Null means no safe site exists
     * within that 9 by 9 by 9 block region.
     */
    private static Vec3 findSite(
            ServerLevel level, ServerPlayer target, Vec3 desired, List<AABB> occupied) {
        BlockPos base = BlockPos.containing(desired);
        for (int radius = 0; radius <= 4; radius++) {
            for (int dy : new int[] { 0, 1, -1, 2, -2, 3, -3, 4, -4 }) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Only cells on the current ring's edge are tried, so inner cells are not
                        // retested at larger radii.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                        Vec3 at = Vec3.atBottomCenterOf(base.offset(dx, dy, dz));
                        BlockPos pos = BlockPos.containing(at);
                        AABB box = box(at, target);
                        // The site must be in a loaded chunk, above the minimum build height, at
                        // least 3 blocks below the maximum build height, and its box must lie
                        // inside the world border.
                        if (!level.hasChunkAt(pos) || at.y <= level.getMinBuildHeight()
                                || at.y + 3 >= level.getMaxBuildHeight()
                                || !level.getWorldBorder().isWithinBounds(box)) continue;
                        // The floor below must have a sturdy top face and must not be magma, a
                        // campfire, a soul campfire or cactus.
                        BlockState floor = level.getBlockState(pos.below());
                        if (!floor.isFaceSturdy(level, pos.below(), Direction.UP)
                                || floor.is(Blocks.MAGMA_BLOCK) || floor.is(Blocks.CAMPFIRE)
                                || floor.is(Blocks.SOUL_CAMPFIRE) || floor.is(Blocks.CACTUS)) continue;
                        // Every block the box covers is scanned for fire, soul fire, sweet berry
                        // bushes, wither roses and powder snow. Any of them rejects the site.
                        if (BlockPos.betweenClosedStream(box).anyMatch(block -> {
                            BlockState state = level.getBlockState(block);
                            return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                                    || state.is(Blocks.SWEET_BERRY_BUSH)
                                    || state.is(Blocks.WITHER_ROSE)
                                    || state.is(Blocks.POWDER_SNOW);
                        })) continue;
                        // The site must not overlap an already chosen landing, must be
                        // collision-free for this player, and must hold no liquid.
                        if (occupied.stream().anyMatch(box::intersects)
                                || !level.noCollision(target, box) || level.containsAnyLiquid(box)) {
                            continue;
                        }
                        // Sites under a soul-anchoring shield, or inside any shield that does not
                        // admit this player, are rejected.
                        if (ProtectionShields.anchorsSoul(level, box)
                                || !ProtectionShields.admits(level, target, box)) {
                            continue;
                        }
                        return at;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Snapshot for diagnostics. Without a plan it reports only the count of active risings. With a
     * plan it reports readiness, duration, cost, target UUIDs, the number of pending replies, and
     * whether the plan has released.
     */
    public static Map<String, Object> debug(ServerPlayer p) {
        Plan plan = plans.get(p.getUUID());
        if (plan == null) return Map.of("pending", false, "rising", rising.size());
        return Map.of("pending", true, "ready", plan.ready, "duration", plan.duration,
                "cost", plan.cost, "targets", plan.targets.keySet().stream()
                        .map(UUID::toString).toList(),
                "waiting", plan.targets.values().stream().filter(t -> t.response == 1).count(),
                "released", plan.released);
    }

    /**
     * Registers release as the ability event for this spell. The registration is queued with
     * enqueueWork rather than run directly inside the setup event.
     */
    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> AbilityManager.INSTANCE.events()
                .register("arcana:summon_player", PlayerSummoning::release));
    }

    /**
     * Adds /arcana summon accept and decline. The token-less forms answer the caller's current
     * reservation, and the forms with a UUID must match the entry's token in respond.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("arcana")
                .then(Commands.literal("summon")
                        .then(Commands.literal("accept")
                                .executes(c -> {
                                    respondCurrent(c.getSource().getPlayerOrException(), true);
                                    return 1;
                                })
                                .then(Commands.argument("request", UuidArgument.uuid())
                                        .executes(c -> {
                                            respond(c.getSource().getPlayerOrException(),
                                                    UuidArgument.getUuid(c, "request"), true);
                                            return 1;
                                        })))
                        .then(Commands.literal("decline")
                                .executes(c -> {
                                    respondCurrent(c.getSource().getPlayerOrException(), false);
                                    return 1;
                                })
                                .then(Commands.argument("request", UuidArgument.uuid())
                                        .executes(c -> {
                                            respond(c.getSource().getPlayerOrException(),
                                                    UuidArgument.getUuid(c, "request"), false);
                                            return 1;
                                        })))));
    }

    /**
     * Logout, dimension change and death all run the same invalidate cleanup for the player.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) invalidate(p);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) invalidate(p);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) invalidate(p);
    }

    /**
     * Drops all menus, throttles, plans, reservations and risings at once without sending any
     * packets.
     */
    public static void clear() {
        menus.clear();
        lastRequest.clear();
        plans.clear();
        reservations.clear();
        rising.clear();
    }

    /**
     * Clears all state when the server stops, so nothing carries over to the next server start in
     * the same process.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        clear();
    }
}
