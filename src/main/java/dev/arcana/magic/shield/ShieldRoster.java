package dev.arcana.magic.shield;

import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.arcana.magic.arts.gate.WorldGate;
import dev.arcana.magic.server.MagicServer;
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
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a player's Protection Shields across every loaded dimension, builds the
 * {@link ShieldPackets.Roster} for the player's screen, takes a shield down on behalf of
 * its Caster, and formats the rows shown in chat. The staff {@code /arcana shield} tree and
 * the Caster's {@code /arcana shields} live here too.
 *
 * <p><b>Cross-dimension.</b> A {@link ShieldRecords} store lives per dimension and a
 * player's shields may sit in several worlds, so we walk {@code server.getAllLevels()}.
 * That reaches only <em>loaded</em> worlds.
 *
 * <p><b>Indexing.</b> There is no owner index on a dome; we walk every world's records and
 * filter, then sort — O(worlds × shields).
 *
 * <p><b>Who may take a shield down.</b> A Caster may take down their own dome (by
 * {@code owner} UUID); staff may take down anyone's. Both read the owner from the record
 * rather than from a live player, so an offline Caster's shield still answers.
 */
@EventBusSubscriber(modid = "arcana")
public final class ShieldRoster {
    /** The {@link Guard} feature name for this roster's work. */
    static final String FEATURE = "Protection Shield (list)";

    private static final Logger LOG = LoggerFactory.getLogger("Arcana");

    /** Rows per page of the staff {@code /arcana shield list}. */
    private static final int PAGE = 8;

    /** {@code /arcana shield near}'s default reach. */
    private static final int NEAR = 64;

    /** The most {@code /arcana shield near} will reach. */
    private static final int FARTHEST = 512;

    /** Per player, the server tick before which another roster request is ignored.
     * {@code Long.MIN_VALUE} stands for "no request yet". */
    static final Map<UUID, Long> requests = new HashMap<>();

    private ShieldRoster() {}

    /** One shield found by a walk over the worlds: the world it stands in, and its dome. */
    record Found(ServerLevel level, ShieldRecords.Dome dome) {
        BlockPos pos() {
            return dome.block();
        }
    }

    /** What taking a shield down did: the core was loaded and is down <em>now</em>; the core
     * was not loaded and the shield was marked to fall <em>later</em>; or no core block stood
     * there and only the <em>record</em> was cleared. */
    enum Outcome {
        NOW,
        LATER,
        RECORD
    }

    /** The shields a player keeps, across every loaded world. Caps nothing — the caller does. */
    static List<Found> kept(MinecraftServer server, UUID owner) {
        var found = new ArrayList<Found>();
        for (ServerLevel level : server.getAllLevels()) {
            var domes = level.getDataStorage().get(ShieldRecords.FACTORY, "arcana_shields");
            if (domes == null) continue;

            for (var dome : domes.domes.values()) if (owner.equals(dome.owner)) found.add(new Found(level, dome));
        }
        return found;
    }

    /** Every shield on the server, across every loaded world. Only the staff commands walk this far. */
    private static List<Found> all(MinecraftServer server) {
        var found = new ArrayList<Found>();
        for (ServerLevel level : server.getAllLevels()) {
            var domes = level.getDataStorage().get(ShieldRecords.FACTORY, "arcana_shields");
            if (domes == null) continue;

            for (var dome : domes.domes.values()) found.add(new Found(level, dome));
        }
        return found;
    }

    /**
     * A shield's address, spelled out in English with dimension and coordinates — for the
     * console and the log.
     */
    static String where(ResourceKey<Level> world, BlockPos pos) {
        String at = " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
        // The Moon gets its own phrasing. Every other world, including the vanilla ones, is named
        // by WorldGate.
        return (world.location().toString().equals("arcana:moon") ? "on the Moon" : "in " + WorldGate.name(world)) + at;
    }

    /** The same address as a translated chat line; the English twin is {@link #where}. */
    static Component whereText(ResourceKey<Level> world, BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        return switch (world.location().toString()) {
            case "arcana:moon" -> ArcanaText.tr("arcana.shield.where.moon", x, y, z);
            case "minecraft:overworld" -> ArcanaText.tr("arcana.shield.where.overworld", x, y, z);
            case "minecraft:the_nether" -> ArcanaText.tr("arcana.shield.where.nether", x, y, z);
            case "minecraft:the_end" -> ArcanaText.tr("arcana.shield.where.end", x, y, z);
            default -> ArcanaText.tr("arcana.shield.where.world", ArcanaText.dimension(world), x, y, z);
        };
    }

    private static Component state(ShieldRecords.Dome dome) {
        if (dome.lit) return ArcanaText.tr("arcana.command.shield.list.state.standing");

        // Reasons 2 and 3 have their own state text. Any other reason on an unlit dome is shown as
        // dry.
        return switch (dome.reason) {
            case 2 -> ArcanaText.tr("arcana.command.shield.list.state.shattered");
            case 3 -> ArcanaText.tr("arcana.command.shield.list.state.lowered");
            default -> ArcanaText.tr("arcana.command.shield.list.state.dry");
        };
    }

    /**
     * Takes whatever stands at {@code pos} down. An unloaded core cannot be reached, so the
     * shield is marked through {@link ProtectionShields#fell} instead.
     *
     * <p>One path for both callers, so a shield is taken down one way wherever the action came
     * from.
     */
    static Outcome takeDown(ServerLevel level, BlockPos pos) {
        // The position is checked for loading before any block is read. An unloaded core cannot be
        // touched, so it is marked to fall when its chunk is loaded again.
        if (!level.isLoaded(pos)) {
            ProtectionShields.fell(level, pos);
            return Outcome.LATER;
        }

        // Whether a core block stands here decides the outcome. Without one, only the record is
        // cleared and the result is RECORD.
        boolean core = level.getBlockState(pos).getBlock() instanceof ShieldCoreBlock;

        // A core with its block entity vanishes itself; a bare core block is simply removed.
        var entity = level.getBlockEntity(pos);
        // The block entity is checked first, so a core that has its entity goes through vanish.
        // Removing the block directly is only for a core block without one.
        if (entity instanceof ShieldCoreBlockEntity core0) core0.vanish(level);
        else if (core) level.removeBlock(pos, false);
        // The record is cleared on every loaded path, including a bare core and an empty position.
        // The store therefore never keeps a dome whose takedown was reported.
        ProtectionShields.destroyed(level, pos);
        return core ? Outcome.NOW : Outcome.RECORD;
    }

    /** The caster's screen payload. {@code open} tells the screen whether this is the opening
     * send or a refresh after a request. */
    static ShieldPackets.Roster roster(ServerPlayer player, boolean open) {
        var kept = new ArrayList<ShieldPackets.Kept>();
        for (var found : kept(player.server, player.getUUID())) {
            // The screen payload holds at most 32 shields. The clamps below keep each field within
            // the range the payload expects: size 1–5, at most 64 guests, and at most 16 pylons.
            if (kept.size() >= 32) break;

            var dome = found.dome();
            kept.add(new ShieldPackets.Kept(found.level().dimension().location(),
                dome.pos, (byte) Math.clamp(dome.size, 1, 5),
                dome.reason, dome.lit, dome.fuel, dome.integrity,
                Math.min(dome.guests.size(), 64),
                Math.min(dome.pylons.length, 16),
                dome.name));
        }
        // The list is copied so the payload cannot change after it is built. The 3 passed here is
        // the same figure that the chat texts below send alongside the shield count.
        return new ShieldPackets.Roster(List.copyOf(kept), 3, open);
    }
    static void send(ServerPlayer player, boolean open) {
        PacketDistributor.sendToPlayer(player, roster(player, open));
    }

    static void request(ServerPlayer player, ShieldPackets.RosterRequest request) {
        long now = player.server.getTickCount();
        // Rate limit per player. A request arriving before the stored tick is dropped without any
        // answer. A player with no entry reads as Long.MIN_VALUE, so their first request always
        // passes.
        if (requests.getOrDefault(player.getUUID(), Long.MIN_VALUE) > now) return;

        // The next request is accepted 4 ticks from now. The stamp is written before any action
        // runs, so a request that is refused still starts the cooldown.
        requests.put(player.getUUID(), now + 4L);
        if (request.action() == 1) {
            try {
                takeDownOwn(player, request.dimension(), BlockPos.of(request.core()));
            } catch (IllegalStateException refused) {
                MagicServer.notice(player, "ERROR", ArcanaText.of(refused));
            }
        }

        // Every accepted request is answered with a fresh snapshot.
        send(player, false);
    }

    /**
     * The Caster takes their own shield down, checked against the {@code owner} on record.
     *
     * <p>The screen and the click are not the same instant, so this checks again — if the
     * world or the dome is gone we say so rather than tearing nothing down.
     */
    private static void takeDownOwn(ServerPlayer player, ResourceLocation dimension, BlockPos pos) {
        var level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        // An unknown or unloaded dimension is refused here, and this refusal is caught by request
        // as an IllegalStateException.
        if (level == null) throw Refusal.of("arcana.shield.list.world_gone");

        var dome = ProtectionShields.dome(level, pos);
        if (dome == null) throw Refusal.of("arcana.shield.list.already_down");

        // The owner on the record is the only one allowed to do this. A dome with a null owner
        // matches no player, because equals is called on the player's UUID.
        if (!player.getUUID().equals(dome.owner)) throw Refusal.of("arcana.shield.take_down.caster_only");

        takeDown(level, pos);
        String where = where(level.dimension(), pos);
        LOG.info("[Arcana] {} took down their own Protection Shield {} from their list", player.getGameProfile().getName(), where);
        MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.shield.list.taken_down", whereText(level.dimension(), pos)));
    }

    // ---- the staff commands ----

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Staff (permission 2): every loaded world, every owner.
        var staff = Commands.literal("shield")
            .requires(source -> source.hasPermission(2))

            .then(Commands.literal("list")
                .executes(c -> list(c, 1))

                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                    .executes(c -> list(c, IntegerArgumentType.getInteger(c, "page")))))

            .then(Commands.literal("owner")
                .then(Commands.argument("player", StringArgumentType.word())
                    .suggests(ShieldRoster::owners)
                    .executes(ShieldRoster::owner)))

            .then(Commands.literal("near")
                .executes(c -> near(c, NEAR))
                .then(Commands.argument("radius", IntegerArgumentType.integer(1, FARTHEST))
                    .executes(c -> near(c, IntegerArgumentType.getInteger(c, "radius")))))

            .then(Commands.literal("remove")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(c -> remove(c, c.getSource().getLevel()))
                    .then(Commands.argument("dimension", DimensionArgument.dimension())
                        .executes(c -> remove(c, DimensionArgument.getDimension(c, "dimension"))))));

        // The Caster's own: /arcana shields opens their roster screen.
        var mine = Commands.literal("shields")
            .executes(ShieldRoster::mine);

        event.getDispatcher().register(Commands.literal("arcana").then(staff).then(mine));
    }

    /** The Caster's side: sends their roster with the screen opening, and counts their shields. */
    private static int mine(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        if (!Guard.run(FEATURE, player, () -> send(player, true))) return 0;

        // Returns at least 1, so a Caster with no shields still has a command that counts as
        // succeeded. A Guard failure returns 0.
        return Math.max(1, kept(player.server, player.getUUID()).size());
    }

    private static int list(CommandContext<CommandSourceStack> context, int page) {
        var source = context.getSource();
        var found = all(source.getServer());
        // Sorted by recorded owner name, ignoring case, then by dimension id. Paging is stable
        // only while the set of shields stays the same between pages.
        found.sort(Comparator.comparing((Found f) -> f.dome().ownerName.toLowerCase(Locale.ROOT))
            .thenComparing(f -> f.level().dimension().location().toString()));

        // Ceiling division without floating point: 17 shields over pages of 8 gives (17 + 7) / 8 =
        // 3 pages. An empty server still counts as one page, so the header and the sublist below
        // never see zero pages.
        int pages = Math.max(1, (found.size() + PAGE - 1) / PAGE);
        // A page past the end is clamped to the last page rather than refused. Asking for page 9
        // of 3 shows page 3, and the header reports page 3.
        int shown = Math.min(page, pages);
        source.sendSuccess(() -> (pages > 1 ? ArcanaText.tr("arcana.command.shield.list.header_paged", found.size(), shown, pages) : ArcanaText.tr("arcana.command.shield.list.header", found.size()))
            .withStyle(ChatFormatting.GOLD), false);

        // Page 2 of 17 shields is the sublist [8, 16), and page 3 is [16, 17). Because of the
        // clamp above, the start index is always at most the list size, so subList never throws.
        // With an empty list the range is [0, 0).
        for (var f : found.subList((shown - 1) * PAGE, Math.min(found.size(), shown * PAGE))) source.sendSuccess(() -> line(f, null), false);
        // The next-page line runs the command on click rather than suggesting it, so one click
        // turns the page. It is only offered while a later page exists.
        if (shown < pages) source.sendSuccess(() -> ArcanaText.tr("arcana.command.shield.list.next_page")
                .withStyle(s -> s.withColor(ChatFormatting.AQUA)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/arcana shield list " + (shown + 1)))), false);
        return found.size();
    }

    /** Shields by owner: matched by the recorded name, or by UUID when the named player is online. */
    private static int owner(CommandContext<CommandSourceStack> context) {
        var source = context.getSource();
        String name = StringArgumentType.getString(context, "player");
        var online = source.getServer().getPlayerList().getPlayerByName(name);

        var found = new ArrayList<Found>();
        // A name typed now may differ from the name recorded at placement. The UUID match catches
        // shields whose owner is online but was later renamed.
        for (var f : all(source.getServer())) if (f.dome().ownerName.equalsIgnoreCase(name) || (online != null && online.getUUID().equals(f.dome().owner)))
                found.add(f);

        if (found.isEmpty()) {
            source.sendFailure(ArcanaText.tr("arcana.command.shield.owner.none", ArcanaText.user(name)));
            return 0;
        }
        // The header names the owner as recorded, falling back to what was typed.
        String shown = found.getFirst().dome().ownerName.isBlank() ? name : found.getFirst().dome().ownerName;
        source.sendSuccess(() -> ArcanaText.tr("arcana.command.shield.owner.header", ArcanaText.user(shown), found.size(), 3)
            .withStyle(ChatFormatting.GOLD), false);

        for (var f : found) source.sendSuccess(() -> line(f, null), false);
        return found.size();
    }

    /** Suggests every recorded owner name, so offline owners are offered too. */
    private static CompletableFuture<Suggestions> owners(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        var names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (var f : all(context.getSource().getServer())) if (!f.dome().ownerName.isBlank()) names.add(f.dome().ownerName);
        return SharedSuggestionProvider.suggest(names, builder);
    }

    /** Shields within {@code radius} of the caster, nearest first, in the caster's world.
     * Cores too: one that is not ready or has no record is listed as a stray. The scan reaches
     * only chunks already loaded. */
    private static int near(CommandContext<CommandSourceStack> context, int radius) {
        var source = context.getSource();
        var level = source.getLevel();
        var from = source.getPosition();

        var found = new ArrayList<Found>();
        var domes = ProtectionShields.records(level);

        // The records hold domes whether or not their chunk is loaded, so this part of the listing
        // reaches unloaded shields. Only the stray-core scan below is limited to loaded chunks.
        for (var dome : domes.domes.values()) if (dome.block().getCenter().distanceTo(from) <= radius) found.add(new Found(level, dome));
        found.sort(Comparator.comparingDouble(f -> f.pos().getCenter().distanceTo(from)));

        var kinds = new ArrayList<BlockPos>();
        // The number of chunks to walk on each side of the caster's chunk. A radius of 64 gives 64
        // >> 4 = 4, plus 1 = 5 chunks each way, an 11 × 11 square. The extra chunk covers a caster
        // standing near a chunk edge.
        int reach = (radius >> 4) + 1;
        // Floor comes before the shift so that negative coordinates land in the right chunk. For x
        // = -0.5, floor gives -1, and -1 >> 4 gives -1, which is chunk -1 and not chunk 0.
        int cx = (int) Math.floor(from.x) >> 4, cz = (int) Math.floor(from.z) >> 4;

        for (int x = cx - reach; x <= cx + reach; x++) {
            for (int z = cz - reach; z <= cz + reach; z++) {
                var chunk = level.getChunkSource().getChunkNow(x, z); // loaded only — never load a chunk to answer

                if (chunk == null) continue;

                // Only cores that do not match a standing record are collected here: cores that
                // are not ready, or that sit at a position with no dome in the records. Cores that
                // already have a record were listed from the records above, so no core is shown
                // twice.
                for (var entity : chunk.getBlockEntities().values()) if (entity instanceof ShieldCoreBlockEntity core && core.getBlockPos().getCenter().distanceTo(from) <= radius && (!core.ready() || !domes.domes.containsKey(core.getBlockPos().asLong())))
                        kinds.add(core.getBlockPos());
            }
        }

        if (found.isEmpty() && kinds.isEmpty()) {
            source.sendFailure(ArcanaText.tr("arcana.command.shield.near.none", radius));
            return 0;
        }

        source.sendSuccess(() -> ArcanaText.tr("arcana.command.shield.near.header", radius, found.size() + kinds.size()).withStyle(ChatFormatting.GOLD), false);
        for (var f : found) source.sendSuccess(() -> line(f, from), false);
        for (var pos : kinds) source.sendSuccess(() -> kind(level, pos, from), false);

        return found.size() + kinds.size();
    }

    /** {@code /arcana shield remove} — takes down anyone's shield, or a stray core with no
     * record. No confirmation: the owner is told, now or when they next log in. */
    private static int remove(CommandContext<CommandSourceStack> context, ServerLevel level) throws CommandSyntaxException {
        var source = context.getSource();
        var pos = BlockPosArgument.getBlockPos(context, "pos");

        // Everything about the place is read before the takedown.
        String where = where(level.dimension(), pos);
        String by = source.getTextName();
        Component place = whereText(level.dimension(), pos);

        var dome = ProtectionShields.dome(level, pos);
        if (dome == null) {
            // No record — but a core block may still stand here; take it down.
            if (level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof ShieldCoreBlock) {
                takeDown(level, pos);
                LOG.info("[Arcana] {} removed a Protection Shield core with no shield on record {}", by, where);
                source.sendSuccess(() -> ArcanaText.tr("arcana.command.shield.remove.stray", place), true);
                return 1;
            }
            // Already marked as fallen: nothing left to do.
            if (ProtectionShields.fallen(level, pos)) {
                source.sendSuccess(() -> ArcanaText.tr("arcana.command.shield.remove.already_down"), false);
                return 1;
            }
            source.sendFailure(ArcanaText.tr("arcana.command.shield.remove.none", place));
            return 0;
        }

        // The owner is read off the record before it is cleared. The count of shields left is
        // taken after the takedown, so the shield just removed is not included in it.
        UUID owner = dome.owner;
        String name = dome.ownerName.isBlank() ? "someone" : dome.ownerName;
        Component whose = dome.ownerName.isBlank() ? ArcanaText.tr("arcana.command.shield.remove.someone") : ArcanaText.user(dome.ownerName);

        Outcome outcome = takeDown(level, pos);
        // When the core was unloaded and the shield falls later, the record may still be present.
        // The count then reflects the records as they stand at this moment.
        int left = ProtectionShields.count(source.getServer(), owner);
        LOG.info("[Arcana] {} took down {}'s Protection Shield {}", by, name, where);

        source.sendSuccess(() -> ArcanaText.tr(outcome == Outcome.LATER ? "arcana.command.shield.remove.done_later" : "arcana.command.shield.remove.done", whose, place, left, 3), true);
        tell(source.getServer(), owner, ArcanaText.tr("arcana.shield.list.staff_took_down", place, left, 3));
        return 1;
    }

    // ---- the chat rows ----

    private static MutableComponent line(Found found, Vec3 from) {
        var dome = found.dome();
        var pos = dome.block();

        String world = found.level().dimension().location().toString();

        // The owner's name, or the translated "no name" text when none is recorded.

        var name = (dome.ownerName.isBlank() ? ArcanaText.tr("arcana.command.shield.list.no_name") : ArcanaText.user(dome.ownerName)).withStyle(ChatFormatting.GOLD);
        // Fuel is shown as a percentage. A fuel of 0.456 rounds to 46.
        long fuel = Math.round(dome.fuel * 100F);

        MutableComponent facts = from == null ? ArcanaText.tr("arcana.command.shield.list.facts", dome.size, state(dome), fuel) : ArcanaText.tr("arcana.command.shield.list.facts_near", dome.size, state(dome), fuel, (int) pos.getCenter().distanceTo(from));

        return Component.literal(" ").append(ArcanaText.tr("arcana.command.shield.list.row", name, place(world, pos), facts.withStyle(ChatFormatting.GRAY), removal(world, pos)));
    }

    /** A stray core. {@code remove} takes it down the same way; the line only has to
     * say plainly what is standing there. */
    private static MutableComponent kind(ServerLevel level, BlockPos pos, Vec3 from) {
        String world = level.dimension().location().toString();
        // The core may have lost its block entity since the scan. In that case it is listed as
        // ownerless instead of reading a null.
        var core = level.getBlockEntity(pos) instanceof ShieldCoreBlockEntity found ? found : null;
        MutableComponent what = core != null && core.ready() ? ArcanaText.tr("arcana.command.shield.list.owned_stray", ArcanaText.user(core.ownerName())) : ArcanaText.tr("arcana.command.shield.list.ownerless");

        return Component.literal(" ").append(ArcanaText.tr("arcana.command.shield.list.row", what.withStyle(ChatFormatting.RED), place(world, pos), ArcanaText.tr("arcana.command.shield.list.distance", (int) pos.getCenter().distanceTo(from)).withStyle(ChatFormatting.GRAY), removal(world, pos)));
    }

    private static Component label(ResourceKey<Level> world) {
        return switch (world.location().toString()) {
            case "minecraft:overworld" -> ArcanaText.tr("arcana.command.shield.world.overworld");
            case "minecraft:the_nether" -> ArcanaText.tr("arcana.command.shield.world.nether");
            case "minecraft:the_end" -> ArcanaText.tr("arcana.command.shield.world.end");
            case "arcana:moon" -> ArcanaText.tr("arcana.command.shield.world.moon");
            default -> ArcanaText.dimension(world);
        };
    }

    /** The place as clickable coordinates: click to fill in the teleport that reaches it,
     * hover for a hint. Suggest, never run. */
    private static MutableComponent place(String world, BlockPos pos) {
        MutableComponent text = ArcanaText.tr("arcana.command.shield.list.place", label(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(world))), pos.getX(), pos.getY(), pos.getZ());

        text.withStyle(s -> s
                .withColor(ChatFormatting.AQUA)
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/execute in " + world + " run tp @s " + pos.getX() + " " + (pos.getY() + 1) + " " + pos.getZ()))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, ArcanaText.tr("arcana.command.shield.list.place_hover"))));
        return text;
    }

    /** A clickable "take down" that fills in the {@code remove} command for this shield. */
    private static MutableComponent removal(String world, BlockPos pos) {
        return ArcanaText.tr("arcana.command.shield.list.take_down").withStyle(s -> s
                .withColor(ChatFormatting.RED)
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                    "/arcana shield remove " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + world))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, ArcanaText.tr("arcana.command.shield.list.take_down_hover"))));
    }

    // ---- being told ----

    /** Tells a shield's owner: at once if online, otherwise the line is kept
     * until they log back in. */
    static void tell(MinecraftServer server, UUID owner, Component text) {
        // A dome with no owner has nobody to tell, so nothing is stored for it.
        if (owner == null) return;

        var online = server.getPlayerList().getPlayer(owner);
        if (online != null) {
            online.sendSystemMessage(text.copy().withStyle(ChatFormatting.GOLD));
            return;
        }

        Notices.of(server).add(owner, text);
    }

    /**
     * Lines waiting on an offline owner, handed over when the owner logs back in.
     *
     * <p>Saved data of its own, stored with the overworld.
     */
    static final class Notices extends SavedData {
        static final String NAME = "arcana_shield_notices";
        static final SavedData.Factory<Notices> FACTORY = new SavedData.Factory<>(Notices::new, Notices::load);

        /** The most lines kept per owner; the oldest is dropped first. */
        private static final int MOST = 8;

        /** English fallback lines longer than this are cut. */
        private static final int LONGEST = 240;

        /** Insertion-ordered, per owner. */
        final Map<UUID, List<Component>> waiting = new LinkedHashMap<>();

        /**
         * The pending lines, read from the overworld's storage: one store shared across worlds,
         * whichever world the command was run from.
         */
        static Notices of(MinecraftServer server) {
            // The store always lives in the overworld's data storage. Lines written from any
            // dimension therefore end up in one place and are read back at login.
            return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
        }

        void add(UUID owner, Component text) {
            var list = waiting.computeIfAbsent(owner, id -> new ArrayList<>());
            // Once an owner has 8 lines, the oldest is dropped before the new one is added. A
            // ninth notice therefore replaces the first.
            if (list.size() >= MOST) list.removeFirst();

            list.add(text);
            setDirty();
        }

        /**
         * Hands an owner their lines and forgets them.
         */
        List<Component> take(UUID owner) {
            // The lines are removed before they are handed over, so each line is delivered at most
            // once. The store is marked dirty only when something was actually waiting.
            var list = waiting.remove(owner);
            if (list == null) return List.of();
            setDirty();
            return list;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            var all = new ListTag();
            waiting.forEach((owner, lines) -> {
                var entry = new CompoundTag();
                entry.putUUID("owner", owner);
                var texts = new ListTag();
                var json = new ListTag();
                for (var line : lines) {
                    // Each line is stored twice, at the same index: as English and as its JSON form.
                    texts.add(StringTag.valueOf(ArcanaText.english(line)));
                    json.add(StringTag.valueOf(ArcanaText.json(line, registries).toString()));
                }
                entry.put("lines", texts);
                entry.put("linesJson", json);
                all.add(entry);
            });
            tag.put("waiting", all);
            return tag;
        }

        static Notices load(CompoundTag tag, HolderLookup.Provider registries) {
            var notices = new Notices();

            for (var raw : tag.getList("waiting", Tag.TAG_COMPOUND)) {
                var entry = (CompoundTag) raw;
                if (!entry.hasUUID("owner")) continue;

                var texts = entry.getList("lines", Tag.TAG_STRING);
                var json = entry.getList("linesJson", Tag.TAG_STRING);
                var lines = new ArrayList<Component>();
                // Loading stops at 8 lines, matching add. A missing JSON entry at an index falls
                // back to that line's English copy. The English list sets the count, so any extra
                // JSON entries are ignored.
                for (int i = 0; i < texts.size() && lines.size() < MOST; i++) lines.add(saved(texts.getString(i), i < json.size() ? json.getString(i) : "", registries));

                // An owner whose lines all came back empty gets no entry, so take returns an empty
                // list for them.
                if (!lines.isEmpty()) notices.waiting.put(entry.getUUID("owner"), lines);
            }
            return notices;
        }

        /**
         * A line reads back from its JSON form when that reads and is not blank; otherwise it
         * falls back to its English, cut to {@link #LONGEST}.
         */
        private static Component saved(String english, String json, HolderLookup.Provider registries) {
            if (!json.isEmpty()) {
                try {
                    var line = ArcanaText.read(JsonParser.parseString(json), registries);
                    if (!ArcanaText.blank(line)) return line;
                } catch (RuntimeException unreadable) { // bad JSON or a failed decode; either way the English stands
                    LOG.warn("[Arcana] A kept shield notice did not read back; showing its English", unreadable);
                }
            }
            // Only the fallback is cut, to 240 characters. A line read from JSON keeps its full
            // length.
            return Component.literal(english.length() > LONGEST ? english.substring(0, LONGEST) : english);
        }
    }

    /**
     * Delivers the lines that waited on a player while they were offline.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // PlayerLoggedInEvent's entity is a Player. Only a ServerPlayer can read the server's
        // store.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Guard.always(FEATURE, player, () -> {
            for (var text : Notices.of(player.server).take(player.getUUID())) {
                player.sendSystemMessage(text.copy().withStyle(ChatFormatting.GOLD));
            }
        });
    }

    // ---- pruning ----

    /** Drop the request cooldown when the player logs out. */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The entry is removed on logout so the cooldown map does not grow with every player who
        // has ever sent a request.
        requests.remove(event.getEntity().getUUID());
    }

    /** A server can stop and start without restarting the process; no earlier cooldown survives into the next server. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The map is static and outlives a server started again in the same process. Its tick
        // stamps would be compared against a tick count that starts over, and stale high stamps
        // could block requests.
        requests.clear();
    }
}
