/*
 * Keeps one 108-slot container per owner UUID in world-saved data in the overworld. open checks
 * that the player is alive, not a spectator and knows the spell. It takes a capacity from spell
 * mastery and evolution tier, plus three flags from PocketRifts, and opens a PocketMenu on the
 * owner's container. The same values are written into the menu's extra data. Containers are
 * created on first use with a listener that marks the data dirty, so any change to their items is
 * saved.
 */
package dev.arcana.magic.pocket;

import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.saveddata.SavedData;

public final class PocketStorage extends SavedData {
    /**
     * The same id string as PocketSpell.ID.
     */
    public static final String SPELL = "arcana:pocket_dimension";
    public static final int MAX_SLOTS = 108;
    private static final Factory<PocketStorage> FACTORY =
        new Factory<>(PocketStorage::new, PocketStorage::load);

    /**
     * Insertion order is kept, so save writes pockets in the order they were first created.
     */
    private final Map<UUID, SimpleContainer> pockets = new LinkedHashMap<>();

    public static PocketStorage get(ServerPlayer player) {
        return player.server.overworld().getDataStorage()
            .computeIfAbsent(FACTORY, "arcana_pocket_inventory");
    }

    public static int capacity(ServerPlayer player) {
        return capacity(SpellMastery.level(player, SPELL), SpellEvolution.tier(player, SPELL));
    }

    /** Slot count for a mastery level and evolution tier. */
    public static int capacity(int mastery, int tier) {
        // Tier 2 and above give all 108 slots, and tier 1 gives 81. Below that, mastery is clamped
        // to 0..10 and mapped with integer division: 0 gives 18, 3 gives 18 + 9 * 1 = 27, 5 gives
        // 36 and 10 gives 54.
        if (tier >= 2) return MAX_SLOTS;
        if (tier == 1) return 81;
        return 18 + 9 * (Math.clamp(mastery, 0, 10) * 4 / 10);
    }

    public static boolean learned(ServerPlayer player) {
        return MagicServer.INSTANCE.profile(player).spells.contains(SPELL);
    }

    public static boolean open(ServerPlayer player) {
        // Dead players, spectators and players who have not learned the spell get no menu, and the
        // method returns false.
        if (!player.isAlive() || player.isSpectator() || !learned(player)) return false;
        // The capacity and the three flags are worked out once, so the server menu and the extra
        // data carry the same values.
        int capacity = capacity(player);
        boolean maximum = PocketRifts.maximum(player);
        boolean inside = PocketRifts.isInside(player);
        boolean ownCurrentSanctuary = !inside || PocketRifts.ownsCurrentRealm(player);
        // The full 108-slot container is passed whatever the capacity is.
        SimpleContainer storage = get(player).inventory(player.getUUID());
        // openMenu returns an OptionalInt, which is present only when the menu actually opened.
        // The extra data is written as capacity, then maximum, inside and ownCurrentSanctuary.
        boolean opened = player.openMenu(
            new SimpleMenuProvider((id, inventory, openingPlayer) ->
                new PocketMenu(id, inventory, storage, player.getUUID(), capacity, maximum,
                    inside, ownCurrentSanctuary),
                ArcanaText.tr("container.arcana.pocket")),
            buffer -> buffer.writeVarInt(capacity)
                .writeBoolean(maximum)
                .writeBoolean(inside)
                .writeBoolean(ownCurrentSanctuary)).isPresent();
        // The opening is bound only after a menu has opened.
        if (opened) PocketRifts.bindOpening(player);
        return opened;
    }

    SimpleContainer inventory(UUID owner) {
        // Containers are made lazily. The listener marks the data dirty on every change so edits
        // made in an open menu are saved.
        return pockets.computeIfAbsent(owner, ignored -> {
            SimpleContainer container = new SimpleContainer(MAX_SLOTS);
            container.addListener(changed -> setDirty());
            return container;
        });
    }

    static PocketStorage load(CompoundTag tag, HolderLookup.Provider registries) {
        PocketStorage storage = new PocketStorage();
        ListTag pockets = tag.getList("Pockets", Tag.TAG_COMPOUND);
        for (int i = 0; i < pockets.size(); i++) {
            // Entries without an Owner are skipped. Items load into a container made through
            // inventory, so the dirty listener is attached.
            CompoundTag pocket = pockets.getCompound(i);
            if (pocket.hasUUID("Owner"))
                ContainerHelper.loadAllItems(pocket,
                    storage.inventory(pocket.getUUID("Owner")).getItems(), registries);
        }
        return storage;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag pockets = new ListTag();
        this.pockets.forEach((owner, inventory) -> {
            CompoundTag pocket = new CompoundTag();
            pocket.putUUID("Owner", owner);
            ContainerHelper.saveAllItems(pocket, inventory.getItems(), registries);
            pockets.add(pocket);
        });
        // A Version number is written next to the list of pockets.
        tag.putInt("Version", 1);
        tag.put("Pockets", pockets);
        return tag;
    }
}
