/*
 * Runs the server side of parties: it handles party actions that arrive as packets or chat
 * commands, finds owned companions in loaded levels, and sends each player a paged State packet
 * with their party, companions, players they can invite, pending invites and a short notice. All
 * state is held in static maps keyed by UUID. They are emptied per player on logout and fully when
 * the server stops. A request first passes the rate limits, then changes PartyData, and if the
 * data revision changed, invites are pruned, buffs are told and every online player is resynced.
 * Otherwise only the requester is resynced. A tick handler runs the same companion scan and resync
 * once every 20 server ticks.
 */
package dev.arcana.magic.party;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.magic.arts.newspells.SoulConcord;
import dev.arcana.magic.buffs.BuffSpells;
import dev.arcana.magic.king.RuptureSummons;
import dev.arcana.magic.team.TeamAlliances;
import dev.arcana.magic.team.TeamData;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only event subscriber. Its methods share the maps below, so ordering between request,
 * sync and the tick scan matters only through those maps and PartyData.
 */
@EventBusSubscriber(modid = "arcana")
public final class PartyService {
    /**
     * Page indexes a player last asked for. sync clamps them to the current list sizes and writes
     * the clamped values back.
     */
    private record Pages(int members, int companions, int candidates) {
    }

    /**
     * Status text for the party screen. sync shows it only while the overworld game time is below
     * until, and shows an empty component after that.
     */
    private record Notice(Component text, long until) {
    }

    private static final PartyInvites invites = new PartyInvites();
    private static final Map<UUID, Pages> pages = new HashMap<>();
    /**
     * Game time before which any further request from that player is dropped without a reply. Each
     * accepted request sets it 4 ticks ahead.
     */
    private static final Map<UUID, Long> requests = new HashMap<>();
    /**
     * Game time before which state-changing actions are refused with a wait notice. It is set 40
     * ticks ahead after an invite and 10 ticks ahead after any other non-refresh action.
     */
    private static final Map<UUID, Long> mutations = new HashMap<>();
    private static final Map<UUID, Notice> notices = new HashMap<>();
    /**
     * Live companion entities found by the latest scan or join event. companion() reads this to
     * show current health instead of the saved snapshot.
     */
    private static final Map<UUID, LivingEntity> loadedCompanions = new HashMap<>();
    /**
     * Server tick counter used only to run the scan every 20th tick. It is reset when the server
     * stops.
     */
    private static long tick;

    private PartyService() {
    }

    /**
     * Treats players as allied when they are party members by any source or their teams have an
     * alliance. It returns false when there is no server.
     */
    public static boolean areAllied(MinecraftServer server, UUID first, UUID second) {
        return server != null && (members(server, first, second) || TeamAlliances.allies(server, first, second));
    }

    /**
     * Checks three membership sources in turn: the SoulConcord link, the party data and the team
     * data.
     */
    public static boolean members(MinecraftServer server, UUID first, UUID second) {
        return server != null && (SoulConcord.allied(first, second)
                || PartyData.get(server).areAllied(first, second)
                || TeamData.get(server).areAllied(first, second));
    }

    /**
     * Finds who an entity belongs to, in this order: a player owns itself, and environmental
     * rupture summons have no owner. Next comes the arcana_owner tag, then the vanilla owner of an
     * ownable mob or horse. For example, a tamed wolf that also carries arcana_owner reports the
     * tag's UUID, not its taming owner.
     */
    public static UUID ownerId(Entity entity) {
        if (entity instanceof Player) {
            return entity.getUUID();
        }
        if (RuptureSummons.environmental(entity)) {
            return null;
        }
        if (entity.getPersistentData().hasUUID("arcana_owner")) {
            return entity.getPersistentData().getUUID("arcana_owner");
        }
        if (entity instanceof OwnableEntity ownable) {
            return ownable.getOwnerUUID();
        }
        if (entity instanceof AbstractHorse horse) {
            return horse.getOwnerUUID();
        }
        return null;
    }

    /**
     * A null entity is never an ally. Otherwise the entity's owner, which may be null, is compared
     * with the player.
     */
    public static boolean isAlly(ServerPlayer player, LivingEntity entity) {
        return entity != null && areAllied(player.server, player.getUUID(), ownerId(entity));
    }

    /**
     * Applies two limits before any action runs. For example, a request at time 100 sets the
     * request limit to 104, so a second one at 102 is ignored and gets no sync. If the first was
     * an invite, the mutation limit becomes 140, so a kick at 120 gets the wait notice and a
     * resync instead. Refresh requests pass the mutation limit but still renew the 4-tick window.
     */
    public static void request(ServerPlayer player, PartyPackets.Request request) {
        long now = player.server.overworld().getGameTime();
        UUID id = player.getUUID();
        // Long.MIN_VALUE as the default lets a player's first request through.
        if (now < requests.getOrDefault(id, Long.MIN_VALUE)) {
            return;
        }
        requests.put(id, now + 4L);
        if (!request.action().equals("refresh")) {
            if (now < mutations.getOrDefault(id, Long.MIN_VALUE)) {
                notice(player, ArcanaText.tr("arcana.party.wait"), false);
                sync(player);
                return;
            }
            mutations.put(id, now + (request.action().equals("invite") ? 40 : 10));
        }
        // Page choices are stored before the action runs, so whichever sync runs afterwards uses
        // them.
        pages.put(id, new Pages(request.page(), request.companionPage(), request.candidatePage()));
        PartyData data = PartyData.get(player.server);
        // Snapshot of the data revision. It is compared after the switch to decide whether
        // everyone or only this player must be resynced.
        long revision = data.revision();
        try {
            switch (request.action()) {
                case "refresh" -> {
                }
                case "create" -> {
                    data.create(id, player.getGameProfile().getName());
                    notice(player, ArcanaText.tr("arcana.party.created"), true);
                }
                case "invite" -> {
                    // The invite target must be online, must not be the inviter and must not be in
                    // a party. An inviter without a party gets one created first, so the offer has
                    // a party to refer to.
                    ServerPlayer target = player.server.getPlayerList().getPlayer(request.target());
                    if (target == null) {
                        throw Refusal.of("arcana.party.offline");
                    }
                    if (id.equals(target.getUUID())) {
                        throw Refusal.of("arcana.party.invite_self");
                    }
                    if (data.partyId(target.getUUID()) != null) {
                        throw Refusal.of("arcana.party.target_in_party");
                    }
                    if (data.partyId(id) == null) {
                        data.create(id, player.getGameProfile().getName());
                    }
                    PartyInvites.Offer offer = invites.offer(data, id, target.getUUID(), now);
                    notice(player, ArcanaText.tr("arcana.party.invited", ArcanaText.user(target.getGameProfile().getName())), true);
                    notice(target, ArcanaText.tr("arcana.party.invited_you", ArcanaText.user(player.getGameProfile().getName())), false);
                    // The chat message carries clickable accept and decline buttons. They run the
                    // party command with the party UUID, which invitationCommand parses back.
                    target.sendSystemMessage(ArcanaText.tr("arcana.party.invited_you.chat",
                            ArcanaText.user(player.getGameProfile().getName()),
                            ArcanaText.tr("arcana.party.accept_button")
                                    .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                                            .withClickEvent(new ClickEvent(
                                                    ClickEvent.Action.RUN_COMMAND,
                                                    "/arcana party accept " + offer.party()))),
                            ArcanaText.tr("arcana.party.decline_button")
                                    .withStyle(style -> style.withColor(ChatFormatting.GRAY)
                                            .withClickEvent(new ClickEvent(
                                                    ClickEvent.Action.RUN_COMMAND,
                                                    "/arcana party decline " + offer.party()))))
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                    // Resyncs the target so the invite appears in their pending list even if the
                    // data revision did not change.
                    sync(target);
                }
                case "accept" -> {
                    // For accept, the request's target field carries the party UUID, not a player
                    // UUID.
                    PartyInvites.Offer offer = invites.accept(
                            data,
                            id,
                            request.target(),
                            player.getGameProfile().getName(),
                            now);
                    partyNotice(player.server, offer.party(), ArcanaText.tr(
                            "arcana.party.joined",
                            ArcanaText.user(player.getGameProfile().getName())));
                }
                case "decline" -> {
                    invites.decline(id, request.target());
                    notice(player, ArcanaText.tr("arcana.party.declined"), false);
                }
                case "leave" -> {
                    // The party is captured before leaving so its id can still be used.
                    // partyNotice then reads the roster as it stands after the leave.
                    PartyData.Party previous = data.partyOf(id);
                    data.leave(id);
                    notice(player, ArcanaText.tr("arcana.party.you_left"), true);
                    if (previous != null) {
                        partyNotice(player.server, previous.id(), ArcanaText.tr(
                                "arcana.party.left",
                                ArcanaText.user(player.getGameProfile().getName())));
                    }
                }
                case "kick" -> {
                    PartyData.Party previous = data.partyOf(id);
                    // The member's name is read from the roster before the kick, while the kicked
                    // player is still listed.
                    Component name = memberName(previous, request.target());
                    data.kick(id, request.target());
                    ServerPlayer target = player.server.getPlayerList().getPlayer(request.target());
                    if (target != null) {
                        notice(target, ArcanaText.tr("arcana.party.you_were_removed"), true);
                    }
                    partyNotice(player.server, previous.id(), ArcanaText.tr("arcana.party.removed", name));
                }
                case "disband" -> {
                    // Members are captured before disbanding because the party can no longer be
                    // looked up afterwards. Each online member gets the disbanded notice.
                    PartyData.Party previous = data.partyOf(id);
                    data.disband(id);
                    if (previous != null) {
                        for (PartyData.Member member : previous.members()) {
                            ServerPlayer target = player.server.getPlayerList().getPlayer(member.id());
                            if (target != null) {
                                notice(target, ArcanaText.tr("arcana.party.disbanded"), true);
                            }
                        }
                    }
                }
                default -> throw Refusal.of("arcana.party.unknown_action");
            }
        } catch (IllegalStateException exception) {
            notice(player, ArcanaText.of(exception), true);
        }
        // When party data changed, the invites are pruned against the new data. Buff spells are
        // told, and every online player gets a fresh state, since any roster may have changed.
        if (data.revision() != revision) {
            invites.prune(data, now);
            BuffSpells.partyChanged(player.server);
            for (ServerPlayer online : player.server.getPlayerList().getPlayers()) {
                sync(online);
            }
            return;
        }
        sync(player);
    }

    /**
     * Notices last 120 game ticks. Only the latest notice per player is kept, and chat=true also
     * sends it as a chat line.
     */
    private static void notice(ServerPlayer player, Component text, boolean chat) {
        notices.put(player.getUUID(), new Notice(text, player.server.overworld().getGameTime() + 120L));
        if (chat) {
            player.sendSystemMessage(ArcanaText.tr("arcana.party.line", text).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Sends a notice to each online member of the party as it is now. A missing party sends
     * nothing.
     */
    private static void partyNotice(MinecraftServer server, UUID id, Component text) {
        PartyData.Party party = PartyData.get(server).party(id);
        if (party == null) {
            return;
        }
        for (PartyData.Member member : party.members()) {
            ServerPlayer player = server.getPlayerList().getPlayer(member.id());
            if (player != null) {
                notice(player, text, true);
            }
        }
    }

    /**
     * Returns the name saved in the party roster, or null when the party is null or the UUID is
     * not a member.
     */
    private static String storedName(PartyData.Party party, UUID id) {
        return party == null ? null : party.members().stream()
                .filter(member -> member.id().equals(id)).map(PartyData.Member::name)
                .findFirst().orElse(null);
    }

    private static Component memberName(PartyData.Party party, UUID id) {
        String name = storedName(party, id);
        return name == null ? ArcanaText.tr("arcana.party.unknown_player") : ArcanaText.user(name);
    }

    /**
     * Clamps a requested page to the range 0 to the last page. With 40 items and size 16, the last
     * page is 39/16 = 2, so a request for page 5 gives 2 and a request for -1 gives 0. With 0
     * items, (0-1)/16 truncates to 0, so the result is page 0.
     */
    public static int page(int requested, int total, int size) {
        return Math.max(0, Math.min(requested, Math.max(0, (total - 1) / size)));
    }

    /**
     * Returns a subList view of one page. Since the page is clamped, from never passes the list
     * size: 40 items on page 2 give indexes 32 to 40, and an empty list gives 0 to 0.
     */
    public static <T> List<T> slice(List<T> values, int requested, int size) {
        int page = page(requested, values.size(), size);
        int from = page * size;
        return values.subList(from, Math.min(values.size(), from + size));
    }

    /**
     * Builds and sends the full State for one player. The roster is paged by 16. Candidates are
     * every other online player, sorted by name ignoring case and paged by 16. The clamped page
     * indexes are written back so the next request starts from valid pages.
     */
    private static void sync(ServerPlayer player) {
        PartyData data = PartyData.get(player.server);
        PartyData.Party party = data.partyOf(player.getUUID());
        Pages preferred = pages.getOrDefault(player.getUUID(), new Pages(0, 0, 0));
        List<PartyData.Member> roster = party == null ? List.of() : party.members();
        int memberPage = page(preferred.members, roster.size(), 16);
        var members = new ArrayList<PartyPackets.Member>();
        var companions = new ArrayList<PartyPackets.Companion>();
        // Companions are collected only for members on the current member page. The companion list
        // and its total therefore describe that page's members, not the whole party.
        for (PartyData.Member member : slice(roster, memberPage, 16)) {
            ServerPlayer online = player.server.getPlayerList().getPlayer(member.id());
            List<PartyPackets.Companion> pets = data.companions(member.id()).stream().map(PartyService::companion).toList();
            companions.addAll(pets);
            // Offline members get an empty dimension and zero health. Each member entry carries
            // its pet count plus at most its first three pets.
            members.add(new PartyPackets.Member(
                    member.id(),
                    member.name(),
                    online != null,
                    online == null ? "" : online.level().dimension().location().toString(),
                    online == null ? 0.0f : online.getHealth(),
                    online == null ? 0.0f : online.getMaxHealth(),
                    pets.size(),
                    pets.subList(0, Math.min(3, pets.size()))));
        }
        int companionPage = page(preferred.companions, companions.size(), 32);
        // Each candidate's flag is true when that player is not in any party, that is, when they
        // can be invited.
        List<PartyPackets.Candidate> candidates = player.server.getPlayerList().getPlayers().stream()
                .filter(target -> !target.getUUID().equals(player.getUUID()))
                .sorted(Comparator.comparing(target -> target.getGameProfile().getName(), String.CASE_INSENSITIVE_ORDER))
                .map(target -> new PartyPackets.Candidate(
                        target.getUUID(),
                        target.getGameProfile().getName(),
                        data.partyId(target.getUUID()) == null))
                .toList();
        int candidatePage = page(preferred.candidates, candidates.size(), 16);
        long now = player.server.overworld().getGameTime();
        // The time left on each invite is turned into whole seconds, rounded up. 21 ticks left
        // gives (21+19)/20 = 2, 20 ticks gives 1, and a past expiry clamps to 0. A name missing
        // from the inviting party's roster becomes an empty string.
        var pending = invites.current(data, player.getUUID(), now).stream().map(offer -> {
            PartyData.Party inviting = data.party(offer.party());
            String name = storedName(inviting, offer.inviter());
            return new PartyPackets.Invite(
                    offer.party(),
                    offer.inviter(),
                    name == null ? "" : name,
                    (int) Math.max(0L, (offer.expires() - now + 19L) / 20L));
        }).toList();
        Notice message = notices.get(player.getUUID());
        Component text = message != null && now < message.until ? message.text : Component.empty();
        pages.put(player.getUUID(), new Pages(memberPage, companionPage, candidatePage));
        PacketDistributor.sendToPlayer(player, new PartyPackets.State(
                data.revision(),
                party == null ? PartyPackets.NONE : party.id(),
                party == null ? PartyPackets.NONE : party.leader(),
                memberPage,
                roster.size(),
                members,
                companionPage,
                companions.size(),
                slice(companions, companionPage, 32),
                candidatePage,
                candidates.size(),
                slice(candidates, candidatePage, 16),
                pending,
                text));
    }

    /**
     * Uses the live entity only if it is still alive, not removed and still owned by the recorded
     * owner. Otherwise name and health come from the saved record.
     */
    private static PartyPackets.Companion companion(PartyData.Companion data) {
        LivingEntity entity = loadedCompanions.get(data.id());
        boolean loaded = entity != null && entity.isAlive() && !entity.isRemoved()
                && data.owner().equals(ownerId(entity));
        return new PartyPackets.Companion(
                data.id(),
                data.owner(),
                data.type(),
                loaded ? entity.getName() : savedName(data),
                loaded,
                data.summon(),
                loaded ? entity.getHealth() : data.health(),
                loaded ? entity.getMaxHealth() : data.maxHealth());
    }

    /**
     * If the saved name equals the English name of the mob type, the translatable type name is
     * sent so clients see it in their own language. Any other name is sent as user text.
     */
    private static Component savedName(PartyData.Companion data) {
        Component kind = ArcanaText.mob(data.type());
        return data.name().equals(ArcanaText.english(kind))
                ? kind
                : ArcanaText.user(data.name());
    }

    /**
     * Records an owned living non-player entity as a companion. Entities with no owner, dead or
     * removed ones, and ones tagged arcana_return_start are forgotten instead. Non-finite health,
     * or a max health of zero or less, skips the update but keeps any older record. Names are cut
     * to 64 characters, and the summon flag is set when the arcana_owner tag is present.
     */
    private static void discover(ServerLevel level, Entity entity) {
        if (!(entity instanceof LivingEntity living) || entity instanceof Player) {
            return;
        }
        UUID owner = ownerId(entity);
        PartyData data = PartyData.get(level.getServer());
        if (owner == null || !living.isAlive() || entity.isRemoved()
                || entity.getPersistentData().contains("arcana_return_start")) {
            data.forget(entity.getUUID());
            loadedCompanions.remove(entity.getUUID());
            return;
        }
        float hp = living.getHealth();
        float max = living.getMaxHealth();
        if (!Float.isFinite(hp) || !Float.isFinite(max) || max <= 0.0f) {
            return;
        }
        String name = ArcanaText.english(entity.getName());
        if (name.length() > 64) {
            name = name.substring(0, 64);
        }
        data.remember(new PartyData.Companion(
                entity.getUUID(),
                owner,
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                name,
                entity.getPersistentData().hasUUID("arcana_owner"),
                hp,
                max));
        loadedCompanions.put(entity.getUUID(), living);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs once every 20 ticks. The live map is cleared and rebuilt from every level, so
        // entities that vanished without a leave event drop out. Then invites are pruned and every
        // online player is resynced.
        if ((tick += 1L) % 20L != 0L) {
            return;
        }
        MinecraftServer server = event.getServer();
        loadedCompanions.clear();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                discover(level, entity);
            }
        }
        invites.prune(PartyData.get(server), server.overworld().getGameTime());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Newly joined entities are recorded right away, but only once the server's overworld
        // exists.
        if (event.getLevel() instanceof ServerLevel level && level.getServer().overworld() != null) {
            discover(level, event.getEntity());
        }
    }

    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.getServer().overworld() == null) {
            return;
        }
        Entity entity = event.getEntity();
        loadedCompanions.remove(entity.getUUID());
        Entity.RemovalReason reason = entity.getRemovalReason();
        if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED) {
            PartyData.get(level.getServer()).forget(entity.getUUID());
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PartyData.get(player.server).rename(player.getUUID(), player.getGameProfile().getName());
            sync(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        pages.remove(id);
        requests.remove(id);
        mutations.remove(id);
        notices.remove(id);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        pages.clear();
        requests.clear();
        mutations.clear();
        notices.clear();
        loadedCompanions.clear();
        invites.clear();
        tick = 0L;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("arcana").then(command("party")));
        event.getDispatcher().register(command("party"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> command(String name) {
        return Commands.literal(name)
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    request(player, new PartyPackets.Request("refresh", PartyPackets.NONE, 0, 0, 0));
                    player.sendSystemMessage(ArcanaText.tr("arcana.party.help"));
                    return 1;
                })
                .then(Commands.literal("create")
                        .executes(context -> commandRequest(context.getSource(), "create", PartyPackets.NONE)))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> commandRequest(
                                        context.getSource(),
                                        "invite",
                                        EntityArgument.getPlayer(context, "player").getUUID()))))
                .then(Commands.literal("accept")
                        .executes(context -> invitationCommand(context.getSource(), "accept", null))
                        .then(Commands.argument("party", StringArgumentType.word())
                                .executes(context -> invitationCommand(
                                        context.getSource(),
                                        "accept",
                                        StringArgumentType.getString(context, "party")))))
                .then(Commands.literal("decline")
                        .executes(context -> invitationCommand(context.getSource(), "decline", null))
                        .then(Commands.argument("party", StringArgumentType.word())
                                .executes(context -> invitationCommand(
                                        context.getSource(),
                                        "decline",
                                        StringArgumentType.getString(context, "party")))))
                .then(Commands.literal("leave")
                        .executes(context -> commandRequest(context.getSource(), "leave", PartyPackets.NONE)))
                .then(Commands.literal("disband")
                        .executes(context -> commandRequest(context.getSource(), "disband", PartyPackets.NONE)))
                .then(Commands.literal("kick")
                        .then(Commands.argument("member", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    // Suggests the names of the caller's party members other than
                                    // the caller. It suggests nothing when there is no player or
                                    // no party.
                                    ServerPlayer player = context.getSource().getPlayer();
                                    PartyData.Party party = player == null ? null
                                            : PartyData.get(player.server).partyOf(player.getUUID());
                                    return SharedSuggestionProvider.suggest(party == null ? List.<String>of()
                                            : party.members().stream()
                                            .filter(member -> !member.id().equals(player.getUUID()))
                                            .map(PartyData.Member::name).toList(), builder);
                                })
                                .executes(context -> {
                                    // The argument matches a member by name, ignoring case, or by
                                    // exact UUID string, and the first match wins. A player not in
                                    // a party always gets the not_member notice.
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    PartyData.Party party = PartyData.get(player.server).partyOf(player.getUUID());
                                    String argument = StringArgumentType.getString(context, "member");
                                    UUID target = party == null ? null : party.members().stream()
                                            .filter(member -> member.name().equalsIgnoreCase(argument)
                                                    || member.id().toString().equals(argument))
                                            .map(PartyData.Member::id).findFirst().orElse(null);
                                    if (target == null) {
                                        notice(player, ArcanaText.tr("arcana.party.not_member"), true);
                                        return 0;
                                    }
                                    return commandRequest(context.getSource(), "kick", target);
                                })));
    }

    /**
     * Sends the action through the same path as the packet. All page indexes are passed as 0, so
     * commands move the screen back to first pages.
     */
    private static int commandRequest(CommandSourceStack source, String action, UUID target)
            throws CommandSyntaxException {
        request(source.getPlayerOrException(), new PartyPackets.Request(action, target, 0, 0, 0));
        return 1;
    }

    /**
     * With no argument, exactly one current offer must exist. No offers and several offers each
     * get their own notice. A given argument must parse as a UUID. It is not checked against the
     * offers here, and request handles the rest.
     */
    private static int invitationCommand(CommandSourceStack source, String action, String supplied)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        List<PartyInvites.Offer> offers = invites.current(
                PartyData.get(player.server),
                player.getUUID(),
                player.server.overworld().getGameTime());
        UUID party;
        if (supplied == null) {
            if (offers.size() != 1) {
                notice(
                        player,
                        ArcanaText.tr(offers.isEmpty() ? "arcana.party.no_invitation" : "arcana.party.choose_invitation"),
                        true);
                return 0;
            }
            party = offers.getFirst().party();
        } else {
            try {
                party = UUID.fromString(supplied);
            } catch (IllegalArgumentException exception) {
                notice(player, ArcanaText.tr("arcana.party.invalid_invitation"), true);
                return 0;
            }
        }
        return commandRequest(source, action, party);
    }
}
