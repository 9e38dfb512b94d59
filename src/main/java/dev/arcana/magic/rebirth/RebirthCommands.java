/*
 * Builds the admin command tree under build rebirth and carries out each subcommand against the
 * targeted player's rebirth data and magic profile. Most handlers follow one pattern: resolve the
 * player, read or change RebirthState and the MagicProfile, save what changed, sync the client,
 * and report through done or fail. The genesis word subcommand does not act at once; it queues a
 * Rehearsal in a static list that the server tick handler advances and retires. The Dawn
 * subcommands found, list and end counted fields held by GenesisDawns.
 */
package dev.arcana.magic.rebirth;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.rebirth.genesis.GenesisBalance;
import dev.arcana.magic.rebirth.genesis.GenesisDawn;
import dev.arcana.magic.rebirth.genesis.GenesisDawns;
import dev.arcana.magic.rebirth.genesis.GenesisWord;
import dev.arcana.magic.server.MagicCommandTargets;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * QA and recovery tooling for the Rebirth system: {@code build rebirth}.
 * Gameplay confers Insight by killing things; these set the score directly so
 * QA can reach the thresholds without farming, and can rebuild a character in
 * the field.
 *
 * <p>{@code ready}/{@code transcend} move the score; {@code now} runs the rail
 * immediately (but never past the refusals); {@code
 * ceremony [tier]} shows the rail without changing anything; {@code cycle
 * <n>} sets the cycle count (and recalls with it); {@code grant
 * <unique>} hands out a unique; {@code roll} draws and grants one random
 * past spell now; {@code lives} lists the sealed past lives, {@code record}
 * seals the current life into the archive, {@code clear} empties it;
 * {@code recalls <n>} sets charges (0-9); {@code ledger} lists
 * what the protagonist remembers; {@code anchor <spell>} marks one; {@code
 * echo} charges Remembrance; {@code cooldown} clears
 * the Genesis cooldown; {@code insight} prints the rate math; {@code clear}
 * erases the rebirth record.
 */
@EventBusSubscriber(modid = "arcana")
public final class RebirthCommands {
    /** How long a rehearsal runs, in ticks. */
    private static final int REHEARSAL_TICKS = 20 * 20;
    /** Most rehearsals kept at once; the oldest is dropped first. */
    private static final int MAX_REHEARSALS = 4;

    /**
     * One queued word rehearsal. It fixes the caster, dimension, centre, Aeon and mastery at queue
     * time, so moving afterwards does not move the effect. The two random ids name the chant
     * effect and the working effect for GenesisWord.
     */
    private static final class Rehearsal {
        final UUID chant = UUID.randomUUID();
        final UUID working = UUID.randomUUID();
        final UUID caster;
        final ResourceKey<Level> dimension;
        final Vec3 center;
        final int aeon;
        final int level;
        /**
         * Overworld game time when queued. The tick handler measures age against this same clock.
         */
        final long started;
        /**
         * Starts false; the first tick that processes the rehearsal speaks the chant and sets it.
         */
        boolean spoken;

        Rehearsal(ServerPlayer player, int aeon, int level, long started) {
            caster = player.getUUID();
            dimension = player.serverLevel().dimension();
            center = player.position();
            this.aeon = aeon;
            this.level = level;
            this.started = started;
        }
    }

    /** The running word rehearsals, advanced each server tick. */
    private static final java.util.List<Rehearsal> REHEARSALS = new java.util.ArrayList<>();

    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private RebirthCommands() {}

    /**
     * Attaches the whole tree under the build literal through MagicCommandTargets. The permission
     * level 2 check sits on the rebirth node, so it covers every subcommand below it. A handler's
     * return value is its Brigadier result: 1 on success, 0 from fail.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Argument ranges are enforced by Brigadier before any handler runs: tier 1 to 2, cycles 0
        // to 4096, charges 0 to 9. The Dawn seconds limit is the tick count from
        // GenesisBalance.dawnTicks(10, 3) divided by 20. Omitting the tier makes now pass 0,
        // meaning pick automatically, while ceremony defaults to 1.
        MagicCommandTargets.registerBuild(event, Commands.literal("build")
                .then(Commands.literal("rebirth")
                        .requires(source -> source.hasPermission(2))
                .then(Commands.literal("show").executes(RebirthCommands::show))
                .then(Commands.literal("ready").executes(c -> at(c, 50_000)))
                .then(Commands.literal("transcend").executes(c -> at(c, 100_000)))
                .then(Commands.literal("now")
                        .executes(c -> now(c, 0))
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 2))
                                .executes(c -> now(c, IntegerArgumentType.getInteger(c, "tier")))))
                .then(Commands.literal("ceremony")
                        .executes(c -> ceremony(c, 1))
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 2))
                                .executes(c -> ceremony(c, IntegerArgumentType.getInteger(c, "tier")))))
                .then(Commands.literal("cycle")
                        .then(Commands.argument("cycles", IntegerArgumentType.integer(0, 4096))
                                .executes(c -> cycle(c, IntegerArgumentType.getInteger(c, "cycles")))))
                .then(Commands.literal("grant")
                        .then(Commands.argument("unique", ResourceLocationArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(uniques(), builder))
                                .executes(c -> grant(c, ResourceLocationArgument.getId(c, "unique").toString()))))
                .then(Commands.literal("roll")
                        .executes(RebirthCommands::roll))
                .then(Commands.literal("lives")
                        .executes(RebirthCommands::lives)
                        .then(Commands.literal("record")
                                .executes(RebirthCommands::recordLife))
                        .then(Commands.literal("clear")
                                .executes(RebirthCommands::clearLives)))
                .then(Commands.literal("recalls")
                        .then(Commands.argument("charges", IntegerArgumentType.integer(0, 9))
                                .executes(c -> recalls(c, IntegerArgumentType.getInteger(c, "charges")))))
                .then(Commands.literal("ledger")
                        .executes(RebirthCommands::ledger))
                .then(Commands.literal("anchor")
                        .then(Commands.argument("spell", ResourceLocationArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(spells(), builder))
                                .executes(c -> anchor(c, ResourceLocationArgument.getId(c, "spell").toString()))))
                .then(Commands.literal("echo")
                        .executes(RebirthCommands::echo))
                .then(Commands.literal("cooldown")
                        .executes(RebirthCommands::cooldown))
                .then(Commands.literal("insight")
                        .executes(RebirthCommands::insight))
                .then(Commands.literal("clear")
                        .executes(RebirthCommands::clear))
                .then(Commands.literal("genesis")
                        // Genesis rehearsals and the counted Dawn fields.
                        .then(Commands.literal("word")
                                .executes(RebirthCommands::word))
                        .then(Commands.literal("dawn")
                                .executes(c -> dawn(c, 0))
                                .then(Commands.argument("seconds",
                                                IntegerArgumentType.integer(1, GenesisBalance.dawnTicks(10, 3) / 20))
                                        .executes(c -> dawn(c, IntegerArgumentType.getInteger(c, "seconds")))))
                        .then(Commands.literal("dawns")
                                .executes(RebirthCommands::dawns)
                                .then(Commands.literal("clear")
                                        .executes(RebirthCommands::dawnsClear))))));
    }
    // Rehearses the Genesis word at the player's feet for 20 seconds, at their
    // Aeon and Genesis mastery.
    private static int word(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Resolves the target, which may be another player named in the command, and throws a
        // syntax error if none resolves.
        ServerPlayer player = player(c);
        RebirthData data = RebirthState.of(player);
        while (REHEARSALS.size() >= MAX_REHEARSALS) REHEARSALS.removeFirst();
        // Drops the oldest entries until there is room, so adding this one leaves at most
        // MAX_REHEARSALS. For example, with four running, the first is removed before the fifth is
        // appended.
        REHEARSALS.add(new Rehearsal(player, data.aeon, SpellMastery.level(player, "arcana:genesis"),
                player.server.overworld().getGameTime()));
        // The 20 in the message matches REHEARSAL_TICKS of 400 divided by 20 ticks per second.
        return done(c, ArcanaText.tr("arcana.command.rebirth.word", 20));
    }

    /**
     * Runs after every server tick and advances each queued rehearsal by its age in overworld
     * ticks.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Returns early so idle ticks do not look up the server clock.
        if (REHEARSALS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();

        // Uses an explicit iterator so finished entries can be removed during the loop without a
        // concurrent modification error.
        for (var it = REHEARSALS.iterator(); it.hasNext(); ) {
            Rehearsal r = it.next();
            // Age is the number of ticks since queueing. A value below 0 means the stored start is
            // later than the current time, and that entry is dropped below.
            int age = (int) (now - r.started);
            ServerPlayer caster = server.getPlayerList().getPlayer(r.caster);
            ServerLevel level = server.getLevel(r.dimension);
            // Ends the rehearsal after 400 ticks, or sooner if the caster has gone offline or is
            // no longer in the rehearsal's dimension. The working is closed only when that
            // dimension's level is loaded, because closing needs the level.
            if (age < 0 || age >= REHEARSAL_TICKS || caster == null || caster.serverLevel() != level) {
                if (level != null) GenesisWord.close(r.working, level);
                it.remove();
                continue;
            }
            // The lambda below needs an effectively final copy of the loop variable.
            final int age_ = age;
            // 160 ticks of chant, then the working, which blooms at its 160th tick.
            Guard.always("Genesis (word)", caster, () -> {
                // The chant is spoken once, on the first processed tick. The age checks apply only
                // from the next tick on.
                if (!r.spoken) {
                    r.spoken = true;
                    GenesisWord.speak(r.chant, caster, r.center, r.aeon, r.level);
                } else if (age_ < 160) {
                    // Chant phase: ages 1 to 159 advance the chant with phase 0 and a span of 160.
                    GenesisWord.advance(r.chant, caster, r.center, 0, age_,
                            160, r.aeon, r.level);
                } else if (age_ - 160 == 160) {
                    // At age 320, which is 160 ticks into the working, the working blooms in place
                    // of a regular advance.
                    GenesisWord.bloomed(r.working, caster.serverLevel(), r.center, 0);
                } else {
                    // Working phase: since is the age minus 160. For ages 160 to 319 it runs 0 to
                    // 159 with phase 1. After the bloom it is 161 to 239 with phase 3, always
                    // below the 400-tick cutoff.
                    int since = age_ - 160;
                    GenesisWord.advance(r.working, caster, r.center,
                            since < 160 ? 1 : 3, since,
                            240, r.aeon, r.level);
                }
            });
        }
    }

    // Founds a real, counted Dawn field at the player's feet, at their Aeon and
    // Genesis mastery.
    private static int dawn(CommandContext<CommandSourceStack> c, int seconds) throws CommandSyntaxException {
        // Founds a real field, so it counts toward the live fields listed by dawns. Seconds become
        // ticks; the bare command passes 0 seconds and leaves the duration to GenesisDawns.found.
        ServerPlayer player = player(c);
        RebirthData data = RebirthState.of(player);
        int aeon = data.aeon;
        int level = SpellMastery.level(player, "arcana:genesis");
        // The returned id is used to find the new field in GenesisDawns.all for the radius and
        // time-left report.
        java.util.UUID id = GenesisDawns.found(player, player.serverLevel(), player.position(), aeon, level, seconds * 20);
        long now = player.server.overworld().getGameTime();
        var field = GenesisDawns.all().stream().filter(f -> f.id().equals(id)).findFirst().orElse(null);
        // No field with that id means found did not create one, and the command reports failure.
        if (field == null) return fail(c, ArcanaText.tr("arcana.command.rebirth.dawn.none_founded"));
        // Radius is shown to one decimal place and time left in whole seconds. For example, 199
        // ticks left shows as 9 by integer division.
        return done(c, ArcanaText.tr("arcana.command.rebirth.dawn.founded",
                ArcanaText.dec(field.radius(), 1), field.left(now) / 20, aeon, level));
    }

    // Lists every active field (or only the selected player's) with centre,
    // radius, time left, Aeon and caster, so QA can see concurrency.
    private static int dawns(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Null when no player was named explicitly. In that case every field on the server is
        // listed, not just the sender's.
        ServerPlayer selected = MagicCommandTargets.explicitPlayer(c);
        java.util.List<GenesisDawn.Field> all = GenesisDawns.all().stream()
                .filter(f -> selected == null || f.caster().equals(selected.getUUID()))
                .toList();
        if (all.isEmpty()) return done(c, ArcanaText.tr("arcana.command.rebirth.dawns.none"));
        // Time left is measured against overworld game time, the same clock the fields are read
        // with here.
        long now = c.getSource().getServer().overworld().getGameTime();
        line(c, all.size() + " of 6 Dawns standing");
        for (var f : all) {
            // Coordinates are cut to integers by casts, and durations are shown in whole seconds.
            // For example, a centre x of 10.9 prints as 10.
            line(c, "  " + f.dimension().location() + " " + (int) f.center().x + ", " + (int) f.center().y + ", "
                    + (int) f.center().z + " - radius " + String.format("%.1f", f.radius())
                    + " / " + f.left(now) / 20 + "s of " + f.total() / 20 + "s left / Aeon " + f.aeon()
                    + " at mastery " + f.level() + " / caster " + f.caster());
        }
        return 1;
    }

    // Ends every active field, or only the selected player's.
    private static int dawnsClear(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // As in dawns, a null selection widens the action to every field.
        ServerPlayer selected = MagicCommandTargets.explicitPlayer(c);
        // Counts matching fields before ending them, so the message can report how many were
        // standing.
        int standing = (int) GenesisDawns.all().stream()
                .filter(f -> selected == null || f.caster().equals(selected.getUUID()))
                .count();
        // With no player named, every field is cleared. Otherwise only that caster's fields end,
        // with the admin_cleared reason.
        if (selected == null) GenesisDawns.clear();
        else GenesisDawns.endFor(selected.getUUID(), "admin_cleared");
        return done(c, standing == 0 ? ArcanaText.tr("arcana.command.rebirth.dawns.none_cleared")
                : ArcanaText.plural("arcana.command.rebirth.dawns.cleared", standing));
    }

    /** The current rebirth record, one line per concern. */
    private static int show(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Read-only report; it saves and syncs nothing.
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        RebirthData data = RebirthState.of(player);
        // Shows the cycle count, transcendences, Aeon and current tier, with a ready mark when
        // Rebirth.eligible passes.
        line(c, "Cycle " + data.rebirths + " / " + data.transcendences + " transcended / Aeon " + data.aeon
                + " / tier " + Rebirth.tier(profile) + (Rebirth.eligible(player) ? " (ready)" : ""));
        line(c, "Insight " + profile.knowledge + " / EP " + profile.existence()
                + " (floor " + profile.growth.epFloor + ") / " + profile.maxMagicule()
                + " magicule / reserve " + (int) profile.growth.reserve);
        line(c, "Spells " + profile.spells.size() + " / tomes " + profile.books.size()
                + " / skills " + profile.skills.size() + " / defeated " + profile.defeatedMobs.size()
                + " / discoveries " + profile.growth.discoveries.size());
        line(c, "Uniques " + (data.held().isEmpty() ? "none" : String.join(", ", data.held()))
                + " / ledger " + data.ledger.size()
                + " / recalls " + data.recalls
                + " / anchors " + (data.anchors.isEmpty() ? "none" : String.join(", ", data.anchors))
                + " of " + data.anchorSlots());
        // Counts how many rolled uniques the player holds, and separately how many of them have a
        // spell entry in the loaded catalog.
        line(c, "Rolled uniques " + RebirthUnique.ROLLED.stream().filter(data.uniqueSpells::contains).count()
                + " of " + RebirthUnique.ROLLED.size() + " held, "
                + RebirthUnique.ROLLED.stream().filter(id -> MagicCatalog.INSTANCE.spell(id) != null).count()
                + " in this build"
                + " / past lives " + data.pastLives.size() + " of 10");
        // The ceremony beat and elapsed time are only looked up while a ceremony tier is set, that
        // is, nonzero.
        line(c, "Noticed tier " + data.noticedTier + " / ceremony tier " + data.ceremonyTier
                + (data.ceremonyTier == 0 ? "" : " (" + RebirthCeremony.beat(player) + " at "
                + RebirthCeremony.elapsed(player) + ")"));
        return 1;
    }

    /** Set Insight to the given score and top up EP for its tier. */
    private static int at(CommandContext<CommandSourceStack> c, int score) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        RebirthData data = RebirthState.of(player);
        // Overwrites Insight outright, with no ratio or carried fraction applied.
        profile.knowledge = score;
        // Give at least the EP the tier requires, so the EP refusal does not
        // block the QA run.
        int tier = score >= 100_000 ? 2 : 1;
        // Takes the higher of the current EP and the tier's requirement, so this never lowers EP
        // that is already above it.
        profile.rebaseExistence(Math.max(profile.existence(), RebirthBalance.epRequired(tier)));
        // Reset the notice watermark so reaching the tier is surfaced again.
        data.noticedTier = 0;
        // Both records are saved before the sync, so the client receives the saved values.
        profile.save(player);
        RebirthState.save(player);
        MagicServer.INSTANCE.sync(player, false);
        return done(c, ArcanaText.tr("arcana.command.rebirth.thresholds", score, profile.existence()));
    }

    /** Run the rail right now, unless a refusal applies. */
    private static int now(CommandContext<CommandSourceStack> c, int tier) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // An explicit tier is used as given. With 0, the profile's own tier is used, raised to at
        // least 1, so a tier-0 profile still tries tier 1 and gets the matching refusal.
        int chosen = tier == 0 ? Math.max(1, Rebirth.tier(profile)) : tier;
        Component refusal = Rebirth.blockedText(player, profile, chosen);
        // Any refusal from Rebirth.blockedText stops the command before Rebirth.request, so this
        // path cannot bypass the gameplay checks.
        if (refusal != null) return fail(c, refusal);
        Rebirth.request(player, chosen);
        return done(c, ArcanaText.tr("arcana.command.rebirth.now", chosen));
    }

    /** Show the rail without changing anything. */
    private static int ceremony(CommandContext<CommandSourceStack> c, int tier) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        // Only displays the rail. The reply also quotes the ceremony length in ticks from
        // RebirthBalance.
        RebirthCeremony.show(player, tier);
        return done(c, ArcanaText.tr("arcana.command.rebirth.ceremony", tier, RebirthBalance.ceremonyTicks(tier)));
    }

    /** Set the cycle count (and the recalls that come with it). */
    private static int cycle(CommandContext<CommandSourceStack> c, int cycles) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        RebirthData data = RebirthState.of(player);
        // Keeps transcendences no greater than cycles, and Aeon equal to transcendences capped at
        // 3. For example, cycles 2 with 5 transcendences gives 2 transcendences and Aeon 2; cycles
        // 10 with 5 gives Aeon 3.
        data.rebirths = cycles;
        data.transcendences = Math.min(data.transcendences, cycles);
        data.aeon = Math.min(3, data.transcendences);
        // Recall charges are recomputed from the new cycle count, replacing any value set earlier
        // with the recalls subcommand.
        data.recalls = RebirthBalance.recallCharges(cycles);
        RebirthState.save(player);
        // Sends the halo packet along with the general sync, so the new cycle count shows on the
        // client.
        RebirthPackets.halo(player);
        MagicServer.INSTANCE.sync(player, false);
        return done(c, ArcanaText.tr("arcana.command.rebirth.cycle", cycles, data.transcendences, data.recalls));
    }

    /** Hand out a unique by id (rolled uniques must exist in this build). */
    private static int grant(CommandContext<CommandSourceStack> c, String id) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        RebirthData data = RebirthState.of(player);
        // A rolled unique whose spell is missing from the loaded catalog is refused before
        // grantOne is reached.
        if (RebirthUnique.isRolled(id)
                && MagicCatalog.INSTANCE.spell(id) == null) {
            return fail(c, ArcanaText.tr("arcana.command.rebirth.grant.no_entry", id));
        }
        // A false return from grantOne is reported as not a unique, and the message lists every id
        // that uniques currently allows.
        if (!RebirthRewards.grantOne(player, data, id)) {
            return fail(c, ArcanaText.tr("arcana.command.rebirth.grant.not_unique",
                    String.join(", ", uniques().toList())));
        }
        // Granting Sovereign Soul by hand also marks the character as
        // transcended, with the cycle count and Aeon to match.
        if ("arcana:sovereign_soul".equals(id)) {
            // Example: a fresh record at 0 cycles and 0 transcendences becomes 1 transcendence, 1
            // cycle and Aeon 1. Higher existing counts are kept, with Aeon still capped at 3.
            data.transcendences = Math.max(1, data.transcendences);
            data.rebirths = Math.max(data.rebirths, data.transcendences);
            data.aeon = Math.min(3, data.transcendences);
        }
        // Both records are saved because grantOne takes the player as well as the rebirth data.
        RebirthState.save(player);
        MagicServer.INSTANCE.profile(player).save(player);
        MagicServer.INSTANCE.sync(player, false);
        return done(c, ArcanaText.tr("arcana.command.rebirth.grant.done", id));
    }

    /** Draw and grant one random past spell now. */
    private static int roll(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        RebirthData data = RebirthState.of(player);
        // A null id means nothing could be drawn; the failure happens before restore or any save.
        String id = RebirthRewards.roll(player, data, 1);
        if (id == null) return fail(c, ArcanaText.tr("arcana.command.rebirth.roll.none"));
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // Restore runs straight after the roll, so the drawn spell is applied to the profile
        // within this same command.
        RebirthRewards.restore(player, data, profile);
        RebirthState.save(player);
        profile.save(player);
        MagicServer.INSTANCE.sync(player, false);
        return done(c, ArcanaText.tr("arcana.command.rebirth.roll.done", id, data.rebirths));
    }

    /* ---------------- past lives archive ----------------
       The record sealed for each completed cycle. */

    /** List the sealed past lives, newest first. */
    private static int lives(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        // Reads the archive through PastLives, which the header says is ordered newest first.
        java.util.List<RebirthData.PastLife> lives = PastLives.of(player);
        if (lives.isEmpty()) return done(c, ArcanaText.tr("arcana.command.rebirth.lives.none"));
        line(c, lives.size() + " of 10 past lives, newest first");
        for (RebirthData.PastLife life : lives) {
            java.util.ArrayList<String> spells = new java.util.ArrayList<>();
            for (RebirthData.PastSpell spell : life.spells()) {
                spells.add(spell.id() + " (" + spell.role() + ", xp " + spell.xp() + ", tier "
                        + spell.tier() + ")");
            }
            // An ended code of 2 prints as transcended; any other value prints as reborn. The rank
            // is an index into the Rank enum's declaration order.
            line(c, "  Life " + life.life() + (life.ended() == 2 ? " transcended" : " reborn")
                    + " / " + MagicCatalog.Rank.values()[life.rank()].label()
                    + " / title " + (life.title().isEmpty() ? "none" : life.title())
                    + " / soul " + (life.soulColor() < 0 ? "none"
                            : String.format("#%06X", life.soulColor()))
                    + " / " + (spells.isEmpty() ? "no spells" : String.join(", ", spells)));
        }
        return 1;
    }

    /** Seal the current life into the archive right now. */
    private static int recordLife(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        RebirthData data = RebirthState.of(player);
        // Seals the current profile into the archive at once, then saves the rebirth state that
        // holds it.
        PastLives.record(player, MagicServer.INSTANCE.profile(player), data, 1);
        RebirthState.save(player);
        // Reads back the newest entry. If the archive is still empty, the reply says that nothing
        // was recorded.
        RebirthData.PastLife life = PastLives.latest(player);
        return done(c, life == null ? ArcanaText.tr("arcana.command.rebirth.lives.record_none")
                : ArcanaText.plural("arcana.command.rebirth.lives.recorded",
                life.spells().size(), life.life()));
    }

    /** Erase the whole archive. */
    private static int clearLives(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        RebirthData data = RebirthState.of(player);
        // Counts before clearing, so the reply can say how many lives were removed or that there
        // were none.
        int count = data.pastLives.size();
        data.pastLives.clear();
        RebirthState.save(player);
        return done(c, count == 0 ? ArcanaText.tr("arcana.command.rebirth.lives.clear_none")
                : ArcanaText.plural("arcana.command.rebirth.lives.cleared", count));
    }

    /** Set the recall charges. */
    private static int recalls(CommandContext<CommandSourceStack> c, int charges) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        // Brigadier has already limited the value to 0 to 9. This overwrites whatever cycle set
        // earlier.
        RebirthState.of(player).recalls = charges;
        RebirthState.save(player);
        MagicServer.INSTANCE.sync(player, false);
        return done(c, ArcanaText.tr("arcana.command.rebirth.recalls", charges));
    }

    /** List the ledger. */
    private static int ledger(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        RebirthData data = RebirthState.of(player);
        if (data.ledger.isEmpty()) return done(c, ArcanaText.tr("arcana.command.rebirth.ledger.empty"));
        // Prints the entry count, a fixed 128, and the remaining recall charges.
        line(c, "Ledger " + data.ledger.size() + " of 128"
                + ", " + data.recalls + " recalls left");
        for (var entry : data.ledger.entrySet()) {
            // Ledger keys can be missing from the loaded catalog. Such entries print their raw id,
            // and the recall cost is asked for with a null rank.
            var spell = MagicCatalog.INSTANCE.spell(entry.getKey());
            line(c, "  " + (spell == null ? entry.getKey() : spell.name())
                    + " - xp " + entry.getValue().xp() + " / tier " + entry.getValue().tier()
                    + " / recall " + RebirthBalance.recallCost(spell == null ? null : spell.rank())
                    + (data.anchors.contains(entry.getKey()) ? " / anchored" : ""));
        }
        return 1;
    }

    /** Mark a remembered spell as an anchor. */
    private static int anchor(CommandContext<CommandSourceStack> c, String spell) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        RebirthData data = RebirthState.of(player);
        // The refusal check from SovereignSoul runs first. Anchoring happens only when it returns
        // null.
        Component refusal = SovereignSoul.refuseAnchorText(player, data, spell);
        if (refusal != null) return fail(c, refusal);
        SovereignSoul.anchor(player, spell);
        return done(c, ArcanaText.tr("arcana.command.rebirth.anchor", spell));
    }

    /** Charge Remembrance. */
    private static int echo(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        Remembrance.charge(player);
        MagicServer.INSTANCE.sync(player, false);
        return done(c, ArcanaText.tr("arcana.command.rebirth.echo"));
    }

    /** Clear the Genesis cooldown only. */
    private static int cooldown(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        // Clears the Genesis cooldown only; any other cooldowns are left alone.
        ManaPool.clearCooldown(player, "arcana:genesis");
        MagicServer.INSTANCE.sync(player, false);
        return done(c, ArcanaText.tr("arcana.command.rebirth.cooldown"));
    }

    /** Print the gain-rate math. */
    private static int insight(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        RebirthData data = RebirthState.of(player);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // The multipliers come from the current cycle count. The reference lines use a fixed kill
        // of 2000 EP repeated 40 times, at 240 kills an hour.
        line(c, "Karmic x" + String.format("%.2f", RebirthBalance.karmic(data.rebirths))
                + " / carried fraction " + String.format("%.3f", data.insightFraction)
                + " / Insight " + profile.knowledge);
        line(c, "EP gain x" + String.format("%.2f", RebirthBalance.epGain(data.rebirths)) + " (essence and meditation)");
        line(c, "Reference kill: EP 2000, 40 repeats = "
                + String.format("%.2f", RebirthBalance.harvest(2000, 40)) + " Insight");
        line(c, "At 240 kills an hour: "
                + String.format("%.1f", RebirthBalance.hoursTo(50_000, 240, 2000, 40, data.rebirths))
                + " hours to 50,000, "
                + String.format("%.1f", RebirthBalance.hoursTo(100_000, 240, 2000, 40, data.rebirths))
                + " to 100,000");
        line(c, "This session: " + RebirthInsight.debug(player));
        return 1;
    }

    /** Strip all rebirth state. */
    private static int clear(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        // Rebirth.clear does the reset. Here the command only syncs the client afterwards.
        Rebirth.clear(player);
        MagicServer.INSTANCE.sync(player, false);
        return done(c, ArcanaText.tr("arcana.command.rebirth.clear"));
    }

    /** Every grantable unique: the skill bank and the spell bank. */
    private static java.util.stream.Stream<String> uniques() {
        // Feeds both grant's suggestions and its failure listing. A rolled spell unique counts
        // only when its spell exists in the loaded catalog, so this matches the check in grant.
        return java.util.stream.Stream.concat(
                RebirthUnique.SKILLS.stream(),
                // Rolled uniques are only usable when this build has their spell.
                RebirthUnique.SPELLS.stream().filter(id ->
                        !RebirthUnique.isRolled(id) || MagicCatalog.INSTANCE.spell(id) != null));
    }

    /**
     * Suggestion source for anchor: the id of every spell in the loaded catalog.
     */
    private static java.util.stream.Stream<String> spells() {
        return MagicCatalog.INSTANCE.data().spells().stream().map(spell -> spell.id());
    }

    /**
     * Resolves the command's target through MagicCommandTargets and throws a syntax error if there
     * is none.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return MagicCommandTargets.player(c);
    }

    /**
     * Sends a plain-text line as command feedback, not broadcast to operators, after
     * MagicCommandTargets.feedback has worded it.
     */
    private static void line(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendSuccess(() -> Component.literal(MagicCommandTargets.feedback(c, text)), false);
    }

    private static void line(CommandContext<CommandSourceStack> c, Component text) {
        c.getSource().sendSuccess(() -> feedback(c, text), false);
    }

    /**
     * Sends the message and returns 1, the success count that Brigadier reports.
     */
    private static int done(CommandContext<CommandSourceStack> c, Component text) {
        line(c, text);
        return 1;
    }

    /**
     * Sends the text as a failure message and returns 0, so the command counts as unsuccessful.
     */
    private static int fail(CommandContext<CommandSourceStack> c, Component text) {
        c.getSource().sendFailure(text);
        return 0;
    }

    /**
     * Prefixes translated feedback with the target player's name. If no player resolves, the
     * syntax error is caught and the bare text is returned.
     */
    private static Component feedback(CommandContext<CommandSourceStack> c, Component text) {
        try {
            return ArcanaText.tr("arcana.command.feedback.player", player(c).getName(), text);
        } catch (CommandSyntaxException invalid) {
            return text;
        }
    }
}
