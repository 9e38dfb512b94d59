package dev.arcana.magic.wands;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Wands and staves: a focus held in the main hand with a rank-based number of spell slots, each
 * holding one spell, and rank-based cuts to cast time and cost.
 */
@EventBusSubscriber(modid = "arcana")
public final class Wands {
    public static final String FEATURE = "Wands";
    /** The custom-data key the slot ids live under. */
    public static final String DATA = "arcana_wand";

    /** The two kinds of focus; {@link #label} is the display name. */
    public enum Kind {
        WAND("Wand"), STAFF("Staff");
        /** The text shown to the user. */
        public final String label;

        Kind(String label) { this.label = label; }

        /** A lowercase id, safe for language keys. */
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /** Slot count by kind and rank. */
    private static final int[] WAND_SLOTS = { 2, 2, 3, 4, 4, 5, 6 };
    private static final int[] STAFF_SLOTS = { 3, 3, 4, 5, 5, 6, 6 };

    /** The two styles priced side by side: a wand casts faster and costs more syrup, a staff the reverse. */
    private static final double[] QUICK = { 0.08, 0.12, 0.16, 0.22, 0.28, 0.34, 0.42 };
    private static final double[] THRIFT = { 0.04, 0.06, 0.08, 0.11, 0.14, 0.17, 0.21 };

    /** Which slot each player has selected. */
    private static final Map<UUID, Integer> SELECTED = new HashMap<>();
    /** The held wand's state as last seen ("" for none); a change triggers a sync. */
    private static final Map<UUID, String> HELD = new HashMap<>();
    /** Persistent-data keys for the ids of the last staff and wand held. */
    private static final String LAST_STAFF = "arcana_stowed_staff";
    private static final String LAST_WAND = "arcana_stowed_wand";

    private Wands() {}

    /** A wand's slot count. */
    public static int slots(Kind kind, MagicCatalog.Rank rank) {
        // Indexed by rank ordinal, so each table needs one entry per rank; the seven entries here
        // fit a seven-rank enum, and a new rank without a new entry throws out of bounds.
        return (kind == Kind.WAND ? WAND_SLOTS : STAFF_SLOTS)[rank.ordinal()];
    }

    /** The cast-time cut of a wand this rank (the staff's is the smaller of the pair). */
    public static double castCut(Kind kind, MagicCatalog.Rank rank) {
        // A wand's cast cut comes from QUICK and a staff's from THRIFT, so at the first rank a
        // wand casts 8% faster and a staff 4% faster.
        return (kind == Kind.WAND ? QUICK : THRIFT)[rank.ordinal()];
    }

    /** The syrup cut of a wand this rank (a wand's is the smaller of the pair). */
    public static double costCut(Kind kind, MagicCatalog.Rank rank) {
        // The tables are swapped against castCut: at the top rank a wand saves 21% syrup and a
        // staff 42%.
        return (kind == Kind.WAND ? THRIFT : QUICK)[rank.ordinal()];
    }

    /** The highest spell rank a wand of this rank holds - one above its own, capped at GOD. */
    public static MagicCatalog.Rank capacity(MagicCatalog.Rank wand) {
        // Assumes GOD is the last rank: the top rank maps to itself instead of stepping past the
        // end of values().
        return MagicCatalog.Rank.values()[Math.min(wand.ordinal() + 1, MagicCatalog.Rank.GOD.ordinal())];
    }

    /** The rank a wielder must have reached to use a wand of this rank. */
    public static MagicCatalog.Rank wielder(MagicCatalog.Rank wand) {
        // The lowest rank asks for itself, since the index is floored at zero.
        return MagicCatalog.Rank.values()[Math.max(0, wand.ordinal() - 1)];
    }

    /** Whether a wand of this rank can hold the spell. */
    public static boolean holds(MagicCatalog.Rank wand, MagicCatalog.Spell spell) {
        // A spell id the catalog does not know gives null, which is never held.
        return spell != null && spell.rank().ordinal() <= capacity(wand).ordinal();
    }

    /** Can a wielder of this rank hold a tool this tier. */
    public static boolean wieldable(MagicCatalog.Rank wielder, MagicCatalog.Rank wand) {
        // Mirrors wielder(): a wielder may use a tool up to one rank above their own, so a
        // first-rank wand is usable by everyone.
        return wand.ordinal() <= wielder.ordinal() + 1;
    }

    /**
     * The slot ids of a wand stack, padded to the wand's slot count ("" is an empty slot).
     * Empty for anything that is not a wand.
     */
    public static List<String> spells(ItemStack wand) {
        // Kind and rank come from the item itself, while the slot ids come from the stack's custom
        // data.
        if (!(wand.getItem() instanceof WandItem item)) return List.of();
        int count = slots(item.kind, item.rank);
        ArrayList<String> out = new ArrayList<>(count);
        // An absent component or key reads as an empty compound, so an unwritten wand shows all
        // its slots empty.
        CompoundTag data = wand.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(DATA);
        ListTag list = data.getList("spells", Tag.TAG_STRING);
        // Stored lists shorter than the slot count are padded with "", and entries past the count
        // are dropped, so the result is always exactly slots() long.
        for (int i = 0; i < count; i++) out.add(i < list.size() ? list.getString(i) : "");
        return out;
    }

    /** Writes a wand's slot ids (null is stored as an empty slot). */
    public static void spells(ItemStack wand, List<String> spells) {
        ListTag list = new ListTag();
        // The list is written as given, with no trimming or padding to the slot count;
        // spells(ItemStack) evens out the length on read.
        for (String id : spells) list.add(StringTag.valueOf(id == null ? "" : id));
        CustomData.update(DataComponents.CUSTOM_DATA, wand, tag -> {
            // Updates the existing compound in place so other keys stored under DATA survive.
            CompoundTag data = tag.getCompound(DATA);
            data.put("spells", list);
            tag.put(DATA, data);
        });
    }

    /** The wand a player is HOLDING this instant, or null. */
    public static WandItem wand(Player player) {
        return player.getMainHandItem().getItem() instanceof WandItem wand ? wand : null;
    }

    /** The main-hand wand if the player's rank can wield it, else null. */
    public static ItemStack active(ServerPlayer player) {
        if (player == null) return null;
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof WandItem wand)) return null;
        // A wand held above the wielder's reach counts as no wand, so every factor below drops to
        // 1.0.
        return wieldable(MagicServer.INSTANCE.profile(player).rank, wand.rank) ? stack : null;
    }

    /** Whether the spell is in the player's usable wand and within that wand's capacity. */
    public static boolean allows(ServerPlayer player, String spellId) {
        ItemStack wand = active(player);
        if (wand == null || spellId == null || spellId.isBlank()) return false;
        // The spell must be slotted in the wand as well as fit its capacity; having only one of
        // the two is not enough.
        if (!spells(wand).contains(spellId)) return false;
        return holds(((WandItem) wand.getItem()).rank, MagicCatalog.INSTANCE.spell(spellId));
    }

    /** The wand's cast-time multiplier for a spell (1.0 off a wand). */
    public static double castFactor(ServerPlayer player, String spellId) {
        ItemStack wand = active(player);
        // Only slotted spells get the cut; a cast off the wand keeps the full cast time even while
        // one is held.
        if (wand == null || !spells(wand).contains(spellId)) return 1.0;
        WandItem item = (WandItem) wand.getItem();
        return 1.0 - castCut(item.kind, item.rank);
    }

    /**
     * The wand's cast-time multiplier for an ABILITY - a wand stores spells, not abilities, so this
     * finds a slotted spell that grants that ability and prices it like {@link #castFactor}.
     */
    public static double castFactorForAbility(ServerPlayer player, String abilityId) {
        ItemStack wand = active(player);
        if (wand == null || abilityId == null) return 1.0;
        // The first slotted spell that grants the ability decides, but every cut is the same for
        // the whole wand, so the order does not change the result.
        for (String circle : spells(wand)) {
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(circle);
            if (spell != null && abilityId.equals(spell.ability())) return castFactor(player, circle);
        }
        return 1.0;
    }

    /** The wand's syrup multiplier for any cast (1.0 off a wand). */
    public static double costFactor(ServerPlayer player) {
        ItemStack wand = active(player);
        // Unlike castFactor, this cut applies to every cast made with a usable wand in hand,
        // slotted or not.
        if (wand == null) return 1.0;
        WandItem item = (WandItem) wand.getItem();
        return 1.0 - costCut(item.kind, item.rank);
    }

    /** The spell in the given slot (0-based) of the player's usable wand, or null. */
    public static MagicCatalog.Spell spell(ServerPlayer player, int slot) {
        ItemStack wand = active(player);
        if (wand == null) return null;
        List<String> circles = spells(wand);
        // Out-of-range and blank slots both give null, as do ids the catalog does not know.
        return slot >= 0 && slot < circles.size() && !circles.get(slot).isBlank()
                ? MagicCatalog.INSTANCE.spell(circles.get(slot)) : null;
    }

    /** Selects a slot (clamped to the wand's count at read time). */
    public static void select(ServerPlayer player, int slot) {
        // Only the lower bound is applied here; the upper bound depends on the wand in hand and is
        // applied in snapshot.
        SELECTED.put(player.getUUID(), Math.max(0, slot));
    }

    /** The held wand, its slots and its terms, for the client. Empty when no wand is held. */
    public static Map<String, Object> snapshot(ServerPlayer player) {
        ItemStack hand = player.getMainHandItem();
        // Uses the raw main hand instead of active(), so the client still sees a wand it cannot
        // wield, with usable set to false.
        if (!(hand.getItem() instanceof WandItem item)) return Map.of();
        MagicCatalog.Rank rank = MagicServer.INSTANCE.profile(player).rank;
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        List<String> slots = spells(hand);
        out.put("kind", item.kind.id());
        out.put("rank", item.rank.name());
        out.put("slots", slots);
        // The selection is clamped into range here; for a wand with no slots both bounds are 0.
        out.put("selected", Math.clamp(SELECTED.getOrDefault(player.getUUID(), 0), 0, Math.max(0, slots.size() - 1)));
        out.put("usable", wieldable(rank, item.rank));
        out.put("needs", wielder(item.rank).label());
        out.put("capacity", capacity(item.rank).label());
        out.put("cast", castCut(item.kind, item.rank));
        out.put("cost", costCut(item.kind, item.rank));
        return out;
    }

    /**
     * Every two ticks: updates the stowed pair, and when the held wand, its slots or its usability
     * changed, resets the selection and syncs the player.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Runs on every second tick only, and never on the client side.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 2 != 0) return;
        Guard.run("Wands (stowed)", player, () -> stow(player));
        Guard.run("Wands", player, () -> {
            ItemStack hand = player.getMainHandItem();
            // The string covers the kind, rank, slot ids and usability, so any one of them
            // changing counts as a new wand and forces a resync.
            String held = hand.getItem() instanceof WandItem item
                    ? item.kind.id() + item.rank.name() + spells(hand) + (active(player) != null) : "";
            if (held.equals(HELD.getOrDefault(player.getUUID(), ""))) return;
            HELD.put(player.getUUID(), held);
            // A selection left from another wand could point at a slot it lacks, so the selection
            // is reset before the sync.
            SELECTED.remove(player.getUUID());
            MagicServer.INSTANCE.sync(player, false);
        });
    }

    /** Forgets the session's selection and watch marker. */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SELECTED.remove(event.getEntity().getUUID());
        HELD.remove(event.getEntity().getUUID());
        // Forgets the stowed pair too, so the first tick after the next login sends it again.
        STOWED.remove(event.getEntity().getUUID());
    }

    // ---- the stowed pair: the last staff and wand carried outside the hand, told to watchers ----

    /** The pair last sent to watchers, per player. */
    private static final Map<UUID, ItemStack[]> STOWED = new HashMap<>(); // [staff, wand]

    /** A copy of the first wand outside the selected slot whose id matches the remembered one. */
    private static ItemStack carried(ServerPlayer player, String key) {
        // Holds the registry id of the item type only, so any stack of that type matches, whatever
        // spells it holds.
        String id = player.getPersistentData().getString(key);
        if (id.isEmpty()) return ItemStack.EMPTY;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.items.size(); i++) {
            ItemStack stack = inv.items.get(i);
            // The selected hotbar slot is skipped because that wand is in hand rather than stowed.
            if (i == inv.selected || !(stack.getItem() instanceof WandItem)) continue;
            if (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(id))
                return stack.copy();
        }
        return ItemStack.EMPTY;
    }

    /** Remembers the wand in hand, then sends the carried pair to watchers when it changed. */
    private static void stow(ServerPlayer player) {
        ItemStack hand = player.getMainHandItem();
        if (hand.getItem() instanceof WandItem held) {
            // Staves and wands are remembered under separate keys so both sides of the pair can be
            // filled at once.
            player.getPersistentData().putString(held.kind == Kind.STAFF ? LAST_STAFF : LAST_WAND,
                    BuiltInRegistries.ITEM.getKey(held).toString());
        }
        WandPackets.Stowed state = stowed(player);
        ItemStack[] told = STOWED.get(player.getUUID());
        // ItemStack.matches also compares components, so editing a stowed wand's spells triggers a
        // resend as well.
        if (told != null && ItemStack.matches(told[0], state.staff()) && ItemStack.matches(told[1], state.wand()))
            return;
        STOWED.put(player.getUUID(), new ItemStack[]{ state.staff(), state.wand() });
        // Both the player and everyone tracking them receive the packet.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state);
    }

    /** The player's carried staff and wand as a packet. */
    public static WandPackets.Stowed stowed(ServerPlayer player) {
        return new WandPackets.Stowed(player.getId(),
                carried(player, LAST_STAFF), carried(player, LAST_WAND));
    }

    /** Sends a player's stowed pair to a new watcher. */
    @SubscribeEvent
    public static void seen(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer target) || !(event.getEntity() instanceof ServerPlayer to)) return;
        Guard.run("Wands (stowed)", () -> {
            ItemStack[] told = STOWED.get(target.getUUID());
            // Nothing is sent when both are empty or nothing was recorded yet; the next change
            // reaches the watcher through stow's broadcast.
            if (told != null && (!told[0].isEmpty() || !told[1].isEmpty()))
                PacketDistributor.sendToPlayer(to,
                        new WandPackets.Stowed(target.getId(), told[0], told[1]));
        });
    }

    /** Forgets the sent pair on respawn, so it is sent again. */
    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // Clearing the pair makes the next stow resend it to the new set of watchers.
        STOWED.remove(event.getEntity().getUUID());
    }

    /** Forgets the sent pair on dimension change, so it is sent again. */
    @SubscribeEvent
    public static void travel(PlayerEvent.PlayerChangedDimensionEvent event) {
        STOWED.remove(event.getEntity().getUUID());
    }
}
