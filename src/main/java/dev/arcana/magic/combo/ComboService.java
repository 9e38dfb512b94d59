/*
 * Runs combo spells for players and writes the spell books that hold them. `create` checks
 * materials, levels and magicule, then charges for and hands out a book for a recipe. `start`
 * checks the player, then takes the combo's cost and cooldown up front and records a Running
 * entry. The server tick then begins each step once the combo's age reaches that step's start or
 * release tick, always inside the step's own ComboContext invocation, and drops the run when every
 * step is done. Passives started by a step get a lease in PASSIVES that the same tick ends when
 * its time runs out or its owner dies. `cancel`, `left`, dimension changes and server shutdown
 * clear this shared state.
 */
package dev.arcana.magic.combo;

import dev.arcana.ability.data.AbilityCatalog;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arrows.ArrowEnchantments;
import dev.arcana.magic.arrows.ArrowSpells;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.earthmovement.EarthMovement;
import dev.arcana.magic.fallmagic.FallMagic;
import dev.arcana.magic.floatitem.FloatItem;
import dev.arcana.magic.mending.SelfRegen;
import dev.arcana.magic.playersummon.PlayerSummoning;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.rifttravel.RiftTravel;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Writes combo spell books and runs combo spells step by step, including the passives they leave behind.
 */
@EventBusSubscriber(modid = "arcana")
public final class ComboService {
    /**
     * At most one running combo per player UUID. `busy` reads it, and an entry leaves only through
     * `cancel` or the completion check in `tick`.
     */
    private static final Map<UUID, Running> RUNNING = new HashMap<>();

    /**
     * The invocation that owns a combo passive, the overworld game time at which the lease ends,
     * and the dimension it was started in.
     */
    private record Lease(ComboContext.Invocation invocation, long ends, ResourceKey<Level> dimension) {
    }

    /**
     * Per player, a map from spell id to its lease; `passiveEnded` removes a player's inner map
     * once it becomes empty.
     */
    private static final Map<UUID, Map<String, Lease>> PASSIVES = new HashMap<>();

    /**
     * Progress of one recipe step: `started` is set once the step has begun, `done` makes `tick`
     * skip it and counts toward finishing the run, and `waiting` marks an interactive step that is
     * paused until `resumeSelection` runs.
     */
    private static final class Part {
        final ComboContext.Invocation invocation;
        boolean started;
        boolean done;
        boolean waiting;

        /**
         * Each part gets its own invocation when the run is built, so every later call for this
         * step can re-enter the same context.
         */
        Part(ServerPlayer player, ComboRecipe.Step step) {
            this.invocation = ComboContext.create(player, step);
        }
    }

    /**
     * `born` is the start time that step timings are measured against, and `paid` is the magicule
     * taken so far, so `resumeSelection` only charges the part of a higher quote not yet paid.
     */
    private static final class Running {
        final ServerPlayer player;
        final ComboRecipe recipe;
        final long born;
        final ResourceKey<Level> dimension;
        final List<Part> parts;
        int paid;

        Running(ServerPlayer p, ComboRecipe r) {
            this.player = p;
            this.recipe = r;
            this.born = now(p);
            this.dimension = p.level().dimension();
            // Parts follow the recipe's step order, and `toList` makes the list unmodifiable.
            this.parts = r.steps().stream().map(s -> new Part(p, s)).toList();
        }
    }

    private ComboService() {
    }

    /**
     * Every timestamp here uses overworld game time, so ages and lease ends share one clock
     * whatever dimension the player is in.
     */
    private static long now(ServerPlayer p) {
        return p.server.overworld().getGameTime();
    }

    public static boolean busy(ServerPlayer p) {
        return RUNNING.containsKey(p.getUUID());
    }

    /**
     * Charge the creation fee and write an already validated recipe into a new spell book.
     */
    public static ComboLibrary.Entry create(ServerPlayer p, ComboRecipe recipe) {
        // Every check runs before anything is recorded or charged; creative players skip both the
        // material checks and the charges.
        if (!p.isAlive() || p.isSpectator()) throw Refusal.of("arcana.combo.cannot_write_now");
        ComboMenu.require(p);
        ComboBalance.CreationFee fee = ComboBalance.quote(p, recipe).creation();
        Item ink = material("arcane_ink"), crystal = material("magicule_crystal");
        if (!p.isCreative()) {
            // Needs one vanilla book, one arcane ink and as many magicule crystals as the fee asks
            // for.
            if (p.getInventory().countItem(Items.BOOK) < 1 || p.getInventory().countItem(ink) < 1
                    || p.getInventory().countItem(crystal) < fee.crystals())
                throw Refusal.of("arcana.combo.needs_materials", ArcanaText.num(fee.crystals()));
            if (p.experienceLevel < fee.levels())
                throw Refusal.of("arcana.combo.needs_levels", ArcanaText.num(fee.levels()));
            // `refresh` only reads the current pool here; the actual spend below is checked a
            // second time.
            if (ManaPool.refresh(p) < fee.magicule())
                throw Refusal.of("arcana.combo.needs_magicule", ArcanaText.num(fee.magicule()));
        }
        ComboLibrary.Entry entry = ComboLibrary.get(p.server).add(p, recipe);
        if (!p.isCreative()) {
            if (!ManaPool.spendQuoted(p, fee.magicule())) throw Refusal.of("arcana.combo.not_enough_magicule");
            p.giveExperienceLevels(-fee.levels());
            consume(p, Items.BOOK, 1);
            consume(p, ink, 1);
            consume(p, crystal, fee.crystals());
        }
        ItemStack stack = SpellBooks.stack(entry.spell());
        // When the inventory has no room, the book is dropped at the player instead.
        if (!p.getInventory().add(stack)) p.drop(stack, false);
        ExplorationAchievements.award(p, "spellweaver");
        MagicServer.INSTANCE.sync(p, true);
        MagicServer.notice(p, "LEARNED", ArcanaText.tr("arcana.combo.created", ArcanaText.user(recipe.name())));
        return entry;
    }

    private static Item material(String id) {
        // Looks the item up in the item registry under the arcana namespace.
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse("arcana:" + id));
    }

    private static void consume(ServerPlayer p, Item item, int amount) {
        // Walks the slots in order and shrinks matching stacks until the amount is taken. Example:
        // with 5 wanted and stacks of 3 and 4, the first stack is emptied and the second drops to
        // 2. If too few are found, the rest is simply not taken.
        for (int i = 0; i < p.getInventory().getContainerSize() && amount > 0; i++) {
            ItemStack stack = p.getInventory().getItem(i);
            if (!stack.is(item)) continue;
            int take = Math.min(amount, stack.getCount());
            stack.shrink(take);
            amount -= take;
        }
        // Marks the inventory dirty and pushes the change to any open container menu.
        p.getInventory().setChanged();
        p.containerMenu.broadcastChanges();
    }

    /**
     * Check that every combo spell in the book still exists in this world and can be quoted.
     */
    public static void requireBook(ServerPlayer p, MagicCatalog.Tome tome) {
        for (String id : tome.spells()) {
            // Ordinary spells in the book are not checked. For combos, a missing library entry
            // refuses, and a recipe that can't be quoted throws from `quote`.
            if (!ComboRecipe.isCombo(id)) continue;
            ComboLibrary.Entry entry = ComboLibrary.get(p.server).entry(id);
            if (entry == null) throw Refusal.of("arcana.combo.unavailable_world");
            ComboBalance.quote(p, entry.recipe());
        }
    }

    /**
     * Begin a playable combo. Costs are spent immediately and every component must already be unlocked.
     */
    public static void start(ServerPlayer p, String id) {
        // A combo cannot be started from inside a step that is already running in a combo context.
        if (ComboContext.active(p)) throw Refusal.of("arcana.combo.nested");
        ComboLibrary.Entry entry = ComboLibrary.get(p.server).entry(id);
        if (entry == null) throw Refusal.of("arcana.combo.unavailable");
        if (!p.isAlive() || p.isSpectator() || p.isPassenger() || p.isRemoved())
            throw Refusal.of("arcana.combo.cannot_cast_state");
        if (busy(p) || AbilityManager.INSTANCE.isActive(p.getUUID()) || MagicServer.INSTANCE.channelling(p))
            throw Refusal.of("arcana.combo.busy");
        TimeStop.validate(p, id);
        PrisonRealms.validateSpell(p, id);
        PrisonCapture.validate(p, id);
        Rebirth.validate(p, id);
        RankProgression.require(p, id);
        // Every validation and quote comes before the cost is spent, so a refusal up to this point
        // takes nothing from the player.
        ComboBalance.Quote quote = ComboBalance.quote(p, entry.recipe());
        for (ComboRecipe.Step step : entry.recipe().steps())
            RankProgression.require(p, step.spell());
        long cooldown = ManaPool.remaining(p, entry.recipe().cooldownKey());
        // The cooldown is kept in ticks and shown in seconds, e.g. 50 ticks shows as 2.5.
        if (cooldown > 0) throw Refusal.of("arcana.combo.cooldown", ArcanaText.dec(cooldown / 20.0, 1));
        if (!ManaPool.spendQuoted(p, quote.cost())) throw Refusal.of("arcana.combo.costs", ArcanaText.num(quote.cost()));
        // The cooldown starts as soon as the cost is paid, not when the combo finishes.
        ManaPool.cooldown(p, entry.recipe().cooldownKey(), entry.recipe().cooldownTicks());
        SkillTraining.stop(p);
        Running run = new Running(p, entry.recipe());
        // Records the full start cost so that later surcharges are measured against it.
        run.paid = quote.cost();
        RUNNING.put(p.getUUID(), run);
        MagicServer.INSTANCE.sync(p, false);
    }

    /**
     * Cancel the whole sequence and its currently prepared/instantiated component.
     * Spent costs and the combo cooldown are kept.
     */
    public static void cancel(ServerPlayer p) {
        // The run is removed first, so `busy` is already false while its parts are being torn
        // down.
        Running run = RUNNING.remove(p.getUUID());
        if (run == null) return;
        for (Part part : run.parts)
            try (ComboContext ignored = ComboContext.enter(part.invocation)) {
                // `forget` runs in `finally`, so each part's invocation is released even if one of
                // the cancel calls throws.
                try {
                    cancelSelection(p, part);
                    MagicServer.INSTANCE.cancelChannel(p, ArcanaText.tr("arcana.combo.interrupted"));
                    AbilityManager.INSTANCE.cancel(p, ArcanaText.tr("arcana.combo.interrupted"));
                } finally {
                    ComboContext.forget(part.invocation);
                }
            }
        MagicServer.INSTANCE.sync(p, false);
    }

    /**
     * Interrupts only steps that are running and not waiting on a selection, and only when their
     * ability is defined as cancelled by damage. Such a step is marked done while the rest of the
     * run carries on. A spell or ability missing from the catalogs is ignored.
     */
    public static void damaged(ServerPlayer p) {
        Running run = RUNNING.get(p.getUUID());
        if (run == null) return;
        for (Part part : run.parts) {
            if (!part.started || part.done || part.waiting) continue;
            try (ComboContext ignored = ComboContext.enter(part.invocation)) {
                MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(part.invocation.step().spell());
                AbilityCatalog.Loaded ability = spell == null ? null : AbilityCatalog.INSTANCE.get(spell.ability());
                if (ability != null && ability.definition().cancelOnDamage()) {
                    MagicServer.INSTANCE.cancelChannel(p, ArcanaText.tr("arcana.combo.damage_interrupted"));
                    AbilityManager.INSTANCE.cancel(p, ArcanaText.tr("arcana.combo.casting_interrupted"));
                    part.done = true;
                }
            }
        }
    }

    /** Selection packets resume only the exact waiting component inside the active combo. */
    public static boolean resumeSelection(ServerPlayer p, String spell, Runnable action) {
        Running run = RUNNING.get(p.getUUID());
        if (run == null) return false;
        for (Part part : run.parts) {
            // Only the first waiting part for this spell is resumed.
            if (!part.waiting || !part.invocation.step().spell().equals(spell)) continue;
            // Quotes the whole recipe again and charges only any increase, never refunding a drop.
            // Example: with 40 paid and a new quote of 55, it charges 15 and `paid` becomes 55.
            ComboBalance.Quote quote = ComboBalance.quote(p, run.recipe);
            int difference = Math.max(0, quote.cost() - run.paid);
            if (difference > 0 && !ManaPool.spendQuoted(p, difference))
                throw Refusal.of("arcana.combo.selection_surcharge", ArcanaText.num(difference));
            run.paid += difference;
            try (ComboContext ignored = ComboContext.enter(part.invocation)) {
                action.run();
                // `waiting` is cleared only after the action returns normally; if the action
                // throws, the surcharge stays paid and the part keeps waiting.
                part.waiting = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the same match as `resumeSelection`, but charges nothing and changes nothing.
     */
    public static boolean awaiting(ServerPlayer p, String spell) {
        Running run = RUNNING.get(p.getUUID());
        return run != null && run.parts.stream().anyMatch(part ->
                part.waiting && part.invocation.step().spell().equals(spell));
    }

    /**
     * Register a pre-paid passive started by a combo step. Outside a combo no lease is kept.
     */
    public static void passiveStarted(ServerPlayer p, MagicCatalog.Spell spell) {
        if (!ComboContext.active(p)) {
            // Outside a combo, any stale lease for this spell is dropped instead of a new one
            // being recorded.
            passiveEnded(p, spell.id());
            return;
        }
        ComboContext.Invocation invocation = ComboContext.current();
        // A buffTicks of 0 means 600 ticks; e.g. at time 1000 with 0 buff ticks, the lease ends at
        // 1600.
        int ticks = invocation.step().buffTicks() == 0
                ? 600 : invocation.step().buffTicks();
        // A new lease for the same spell replaces the old one.
        PASSIVES.computeIfAbsent(p.getUUID(), k -> new HashMap<>())
                .put(spell.id(), new Lease(invocation, now(p) + ticks, p.level().dimension()));
    }

    public static void passiveEnded(ServerPlayer p, String spell) {
        Map<String, Lease> map = PASSIVES.get(p.getUUID());
        if (map == null) return;
        map.remove(spell);
        if (map.isEmpty()) PASSIVES.remove(p.getUUID());
    }

    /** Clear stale state before recording a genuinely new ordinary/pre-paid enablement. */
    public static void toggleChanged(ServerPlayer p, String spell, boolean enabled) {
        // A lease is recorded only when enabling a spell that the context reports as prepaid;
        // every other change drops the lease.
        if (enabled && ComboContext.prepaid(p, spell)) passiveStarted(p, MagicCatalog.INSTANCE.spell(spell));
        else passiveEnded(p, spell);
    }

    private static void endLease(ServerPlayer p, String spell) {
        // Non-toggle passives are ended through MagicServer. An instant toggle that is still
        // enabled is flipped off by its own toggle for a living, non-spectating player. Otherwise
        // it is removed straight from the saved profile. A toggle that is already off needs
        // nothing more.
        passiveEnded(p, spell);
        if (!instantToggle(spell))
            MagicServer.INSTANCE.endPassive(p, spell, false, null);
        else if (toggleEnabled(p, spell)) {
            if (p.isAlive() && !p.isSpectator()) {
                if (ArrowSpells.isArrowSpell(spell)) ArrowEnchantments.toggle(p, spell);
                else if (spell.equals("arcana:earth_movement")) EarthMovement.toggle(p);
                else if (spell.equals("arcana:float_item")) FloatItem.toggle(p);
                else if (spell.equals("arcana:impact_boots")) FallMagic.toggle(p);
                else if (spell.equals("arcana:self_regeneration")) SelfRegen.toggle(p);
            }
            else {
                MagicProfile profile = MagicServer.INSTANCE.profile(p);
                profile.toggles.remove(spell);
                profile.arrowEnchantments.remove(spell);
                profile.save(p);
            }
        }
    }

    public static void left(ServerPlayer p) {
        // The lease keys are copied because `endLease` removes entries from the map being walked.
        cancel(p);
        for (String spell : List.copyOf(PASSIVES.getOrDefault(p.getUUID(), Map.of()).keySet()))
            endLease(p, spell);
    }

    /**
     * Combo-owned passives use the tier of their combo step; otherwise the normal tier applies.
     */
    public static int passiveTier(ServerPlayer p, String spell, int normal) {
        // Looks up the lease by spell id; without one, the caller's normal tier is returned.
        Lease lease = PASSIVES.getOrDefault(p.getUUID(), Map.of()).get(spell);
        return lease == null ? normal : lease.invocation.step().tier();
    }

    /** Drive a periodic passive inside its combo invocation, or normally when no combo lease holds it. */
    public static boolean passiveSecond(ServerPlayer p, MagicCatalog.Spell spell, BooleanSupplier action) {
        Lease lease = PASSIVES.getOrDefault(p.getUUID(), Map.of()).get(spell.id());
        if (lease == null) return action.getAsBoolean();
        // With a lease, the action runs under the lease's invocation through `maintain`.
        return ComboContext.maintain(lease.invocation, action);
    }

    private static boolean interactive(String id) {
        // These two spells need the client to choose a target before they can go on.
        return id.equals("arcana:summon_player") || id.equals("arcana:rift_travel");
    }

    private static boolean selectionPrepared(ServerPlayer p, String spell) {
        // True when the spell's selection is already prepared, so the step does not have to wait.
        return spell.equals("arcana:summon_player") ? PlayerSummoning.prepared(p)
                : spell.equals("arcana:rift_travel") && RiftTravel.prepared(p);
    }

    private static void cancelSelection(ServerPlayer p, Part part) {
        // Only a part that is waiting has a selection to cancel; the pending summon or rift
        // selection is then dropped.
        if (!part.waiting) return;
        if (part.invocation.step().spell().equals("arcana:summon_player")) PlayerSummoning.cancel(p);
        if (part.invocation.step().spell().equals("arcana:rift_travel")) RiftTravel.cancel(p);
        part.waiting = false;
    }

    private static boolean instantToggle(String id) {
        return ArrowSpells.isArrowSpell(id) || id.equals("arcana:earth_movement") || id.equals("arcana:float_item")
                || id.equals("arcana:impact_boots") || id.equals("arcana:self_regeneration");
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates over a copy because `cancel` and the completion check remove entries from
        // RUNNING.
        for (Running run : List.copyOf(RUNNING.values())) {
            ServerPlayer p = run.player;
            // Any of these states ends the whole combo, including leaving the dimension the run
            // began in.
            if (!p.isAlive() || p.isRemoved() || p.hasDisconnected() || p.isSpectator()
                    || p.level().dimension() != run.dimension || TimeStop.frozen(p)
                    || PrisonCapture.restrained(p)) {
                cancel(p);
                continue;
            }
            long age = now(p) - run.born;
            for (Part part : run.parts) {
                if (part.done) continue;
                ComboRecipe.Step step = part.invocation.step();
                // Instant toggles begin at their release tick and other spells at their start
                // tick; e.g. a step with startTicks 20 is skipped while the age is 15.
                if (age < (instantToggle(step.spell()) ? step.releaseTick() : step.startTicks())) continue;
                try {
                    try (ComboContext ignored = ComboContext.enter(part.invocation)) {
                        if (!part.started) {
                            // The step's rank and the recipe's quote are checked again when it
                            // begins; the quote runs outside the combo context, and a failure here
                            // lands in the catch below.
                            RankProgression.require(p, step.spell());
                            ComboContext.without(() -> ComboBalance.quote(p, run.recipe));
                            part.started = true;
                            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(step.spell());
                            // An already-active passive or an already-enabled toggle is only put
                            // under a lease. Any other spell is begun as a combo step and waits
                            // when it is interactive with no selection prepared.
                            if (spell.kind() == MagicCatalog.Kind.PASSIVE
                                    && MagicServer.INSTANCE.profile(p).passives.contains(step.spell()))
                                passiveStarted(p, spell);
                            else if (instantToggle(step.spell()) && toggleEnabled(p, step.spell()))
                                passiveStarted(p, spell);
                            else {
                                part.waiting = interactive(step.spell()) && !selectionPrepared(p, step.spell());
                                MagicServer.INSTANCE.beginComboStep(p, step.spell());
                            }
                        }
                        if (part.waiting) {
                            // A waiting step gets 1200 ticks after its start; e.g. with startTicks
                            // 40, an age of 1241 refuses.
                            if (age > step.startTicks() + 1200)
                                throw Refusal.of("arcana.combo.selection_timeout");
                            continue;
                        }
                        // The step is done once neither an ability nor a channel is active for the
                        // player.
                        MagicServer.INSTANCE.tickComboChannel(p);
                        if (!AbilityManager.INSTANCE.isActive(p.getUUID())
                                && !MagicServer.INSTANCE.channelling(p)) part.done = true;
                        // A step still running 1200 ticks past its release tick is stopped.
                        if (age > step.releaseTick() + 1200)
                            throw Refusal.of("arcana.combo.step_timeout");
                    }
                } catch (IllegalArgumentException | IllegalStateException failure) {
                    try (ComboContext ignored = ComboContext.enter(part.invocation)) {
                        cancelSelection(p, part);
                        MagicServer.INSTANCE.cancelChannel(p, ArcanaText.tr("arcana.combo.step_stopped"));
                        AbilityManager.INSTANCE.cancel(p, ArcanaText.tr("arcana.combo.step_stopped"));
                    }
                    part.done = true;
                    MagicServer.notice(p, "ERROR", ArcanaText.tr("arcana.combo.step_failed",
                            ArcanaText.spell(MagicCatalog.INSTANCE.spell(step.spell())),
                            ArcanaText.of(failure)));
                } catch (Throwable failure) {
                    Guard.recovered("Combo spell", failure, p);
                    cancel(p);
                    break;
                }
            }
            if (run.parts.stream().allMatch(part -> part.done)) {
                // The two-argument remove only drops the entry if it still maps to this run.
                RUNNING.remove(p.getUUID(), run);
                run.parts.forEach(part -> ComboContext.forget(part.invocation));
                MagicServer.INSTANCE.sync(p, false);
            }
        }
        for (UUID owner : List.copyOf(PASSIVES.keySet())) {
            // A lease whose owner is no longer online is dropped without ending its passive.
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(owner);
            if (p == null) { PASSIVES.remove(owner); continue; }
            // A lease ends when its end time is reached, or when the player is dead, unless
            // `wonGame` is set.
            for (var row : List.copyOf(PASSIVES.getOrDefault(owner, Map.of()).entrySet()))
                if (now(p) >= row.getValue().ends || (!p.isAlive() && !p.wonGame))
                    endLease(p, row.getKey());
        }
    }

    private static boolean toggleEnabled(ServerPlayer p, String spell) {
        // A spell counts as enabled when it is in either the profile's arrow enchantments or its
        // toggles.
        MagicProfile profile = MagicServer.INSTANCE.profile(p);
        return profile.arrowEnchantments.contains(spell) || profile.toggles.contains(spell);
    }

    /** Add combo entries, quotes, cooldowns, running state and owned combo books to the client state. */
    public static void snapshot(ServerPlayer p, Map<String, Object> state, Map<String, Long> cooldowns) {
        // Remaining cooldowns are given per combo id, keyed by the recipe id rather than the
        // cooldown key.
        List<ComboLibrary.Entry> entries = ComboLibrary.get(p.server).visible(p);
        state.put("combos", entries);
        LinkedHashMap<String, Object> quotes = new LinkedHashMap<>();
        for (ComboLibrary.Entry entry : entries) {
            String id = entry.recipe().id();
            cooldowns.put(id, ManaPool.remaining(p, entry.recipe().cooldownKey()));
            // recipes that cannot be quoted right now are left without a quote
            try { quotes.put(id, ComboBalance.quote(p, entry.recipe())); } catch (RuntimeException ignored) {}
        }
        state.put("comboQuotes", quotes);
        Running run = RUNNING.get(p.getUUID());
        state.put("comboRunning", run == null ? "" : run.recipe.name());
        if (run != null) {
            state.put("casting", true);
            state.put("channelSpell", run.recipe.id());
            // Progress is age divided by recipe length, clamped to 0..1; e.g. age 30 of length 60
            // gives 0.5, and `max(1, …)` guards against a zero length.
            state.put("channelProgress", Math.clamp((double) (now(p) - run.born) / Math.max(1, run.recipe.length()), 0.0, 1.0));
        }
        ArrayList<String> books = new ArrayList<>();
        // Books already in the state are kept as strings, and owned combo books are appended after
        // them.
        Object existing = state.get("ownedBooks");
        if (existing instanceof Collection<?> list) for (Object item : list) books.add(item.toString());
        for (ComboLibrary.Entry entry : entries) {
            MagicCatalog.Tome book = MagicCatalog.INSTANCE.tome(SpellBooks.id(entry.recipe().id()));
            if (book != null && MagicServer.INSTANCE.owns(p, book)) books.add(book.id());
        }
        state.put("ownedBooks", books);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Every online player goes through `left`; clearing afterwards also drops any leases of
        // players who are not online.
        for (ServerPlayer p : List.copyOf(event.getServer().getPlayerList().getPlayers())) left(p);
        PASSIVES.clear();
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only the running combo is cancelled here; passive leases stay until `tick` ends them.
        if (event.getEntity() instanceof ServerPlayer p) cancel(p);
    }
}
