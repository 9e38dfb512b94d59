package dev.arcana.magic.clash;

import dev.arcana.magic.data.MagicCatalog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <b>The ledger.</b> Remembers, per caster and per spell, what a cast actually cost, so a clash can
 * weigh each shot by what was paid for it. {@link #paid} records a real payment; {@link #stamp}
 * counts shots against it, or opens an unpaid entry at a fallback price when nothing current is
 * recorded.
 *
 * <p>The price is spread over the cast's shots. Entries go stale: a paid entry after {@link #FRESH}
 * ticks, an unpaid one after {@link #VOLLEY}. Old entries are swept periodically and everything is
 * cleared when the server stops.
 */
@EventBusSubscriber(modid = "arcana")
public final class ClashLedger {

    /** How long a paid entry stays current, in ticks. */
    static final int FRESH = 200;
    /** How long an unpaid entry keeps gathering shots, in ticks. */
    static final int VOLLEY = 10;

    /**
     * One cast in the air: its price, and how many shots carry it.
     *
     * <p>{@link #paid} says whether a real payment was recorded, rather than a fallback price.
     */
    public static final class Entry {

        /** The spell that is resolving. */
        final String spell;
        /** Ethos spent on the whole cast. */
        final double amount;
        /** Game time it was recorded. */
        final long tick;
        /** Whether this was an actual payment rather than a fallback price. */
        final boolean paid;
        /** Projectiles it has fired — the stake is spread across them. */
        int shots;

        Entry(String spell, double amount, long tick, boolean paid) {
            this.spell = spell;
            this.amount = amount;
            this.tick = tick;
            this.paid = paid;
        }

        /** What this one projectile contests with — what was invested in it, not in the whole cast. */
        public double share() {
            // Zero shots divides by one, so an entry read before any shot is stamped reports its
            // whole amount.
            return amount / Math.max(1, shots);
        }
    }

    /**
     * Caster UUID to spell id to entry. A plain HashMap with no locking, so it is meant to be
     * touched only from the server thread.
     */
    private static final Map<UUID, Map<String, Entry>> PAID = new HashMap<>();

    private ClashLedger() {}

    // ---------- recording ----------------------------------------------------------------

    /**
     * A cast for exactly {@code price} Ethos just resolved — record it. A cast costing nothing puts
     * nothing down.
     */
    public static void paid(ServerPlayer p, String ability, double price) {
        // Zero, negative, NaN or infinite prices are dropped, so every paid entry holds a positive
        // finite amount.
        if (price <= 0 || !Double.isFinite(price) || ability == null) return;
        // Time is always read from the overworld, so entries from every dimension share one clock.
        long now = p.server.overworld().getGameTime();
        Map<String, Entry> mine = PAID.computeIfAbsent(p.getUUID(), k -> new HashMap<>());
        // Entered under both the ability id and the catalogue id, so either name finds the same entry.
        Entry entry = new Entry(ability, price, now, true);
        // A new payment replaces any earlier entry for the same spell, and its shot count starts
        // again from zero.
        mine.put(ability, entry);
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(ability);
        // The same Entry object goes under both keys, so shots stamped under either id count
        // against one shared total.
        if (spell != null && !spell.id().equals(ability)) mine.put(spell.id(), entry);
    }

    /** A paid entry written directly, as {@link #paid} writes it. */
    static void record(UUID caster, String spell, double amount, long now) {
        // This has the same guard as paid, but it stores under one key only, with no catalogue
        // alias.
        if (amount <= 0 || !Double.isFinite(amount)) return;
        PAID.computeIfAbsent(caster, k -> new HashMap<>())
                .put(spell, new Entry(spell, amount, now, true));
    }

    // ---------- reading ------------------------------------------------------------------

    /**
     * Counts one shot against the caster's entry for this spell. When there is none, or it has gone
     * stale ({@link #FRESH} for paid entries, {@link #VOLLEY} for unpaid ones), a new unpaid entry is
     * opened at {@code fallback} (at least 0.1).
     */
    static Entry stamp(UUID caster, String spell, long now, double fallback) {
        // This makes a per-caster map even for a caster who never paid, and the periodic sweep
        // removes it again later.
        Map<String, Entry> mine = PAID.computeIfAbsent(caster, k -> new HashMap<>());
        Entry entry = mine.get(spell);
        // A tick earlier than the entry's own tick means the clock went backwards, for example
        // after a time change. Such an entry counts as stale rather than living on.
        if (entry == null || now - entry.tick > (entry.paid ? FRESH : VOLLEY) || now < entry.tick) {
            // The floor keeps a fallback of zero or below from giving a projectile no weight in a
            // clash.
            entry = new Entry(spell, Math.max(0.1, fallback), now, false);
            mine.put(spell, entry);
        }
        // The shot is counted after any replacement, so a fresh entry starts at one shot. For
        // example, 30 Ethos over three stamps gives a share of 10 each.
        entry.shots++;
        return entry;
    }

    /**
     * The caster's most recent paid entry that is still within {@link #FRESH} ticks.
     *
     * @return the entry, or {@code null} if there is none
     */
    @Nullable
    static Entry latest(UUID caster, long now) {
        Map<String, Entry> mine = PAID.get(caster);
        if (mine == null) return null;
        Entry fresh = null;
        for (Entry e : mine.values()) {
            // Unpaid fallback entries are skipped, so only real payments are returned.
            if (!e.paid || now - e.tick > FRESH || now < e.tick) continue;
            // On equal ticks the first one met wins. HashMap order is unspecified, so which of two
            // same-tick entries is returned is not fixed.
            if (fresh == null || e.tick > fresh.tick) fresh = e;
        }
        return fresh;
    }

    /**
     * The catalogue price of a spell, never negative. Unknown is free.
     */
    static double price(String spell) {
        MagicCatalog.Spell s = spell(spell);
        return s == null ? 0 : Math.max(0, s.manaCost());
    }

    /** The catalogued spell behind an id in either face — by catalogue id, or by resolving id. */
    @Nullable
    static MagicCatalog.Spell spell(String id) {
        // Null and empty ids are caught here so the catalogue is never asked about them.
        if (id == null || id.isEmpty()) return null;
        MagicCatalog.Spell s = MagicCatalog.INSTANCE.spell(id);
        // The catalogue id is tried first; the resolving ability id is only the fallback.
        return s != null ? s : MagicCatalog.INSTANCE.forAbility(id);
    }

    // ---------- housekeeping -------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        // The sweep runs every 600 server ticks (30 seconds at 20 ticks per second).
        if (e.getServer().getTickCount() % 600 != 0 || PAID.isEmpty()) return;
        long now = e.getServer().overworld().getGameTime();
        PAID.values().forEach(mine -> mine.values()
                .removeIf(g -> now - g.tick > FRESH * 3 || now < g.tick));
        // Empty caster maps are pruned afterwards so the outer map does not grow with every caster
        // ever seen.
        PAID.values().removeIf(Map::isEmpty);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Entries hold only UUIDs and numbers, but clearing here stops one world's ledger leaking
        // into the next server run in the same JVM.
        PAID.clear();
    }

    static void clear() {
        PAID.clear();
    }
}
