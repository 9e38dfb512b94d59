/*
 * Each second, every online player records the profile of every other player they can currently
 * see into persistent data. If the target is disguised, the viewer records the disguise it wears.
 * Entries are keyed by UUID string and capped at 512. A request either sends the sorted list to
 * the client or makes one entry the SELECTED choice and switches the spell variant. apply copies
 * the selected profile into the player's disguise tag, which appearance and name read back for the
 * tab list. The Disguise behaviour applies that tag while the form lasts and clears it on leave.
 * Clone events carry both keys across respawn.
 */
package dev.arcana.magic.server;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Remembers the players each player has seen and applies a chosen one as a
 * cosmetic Wild Shape disguise.
 */
@EventBusSubscriber(modid = "arcana")
public final class WildShapeDisguises {
    /** Persistent key of the remembered appearances. */
    public static final String SAVED = "arcana_seen_shapes";

    /** Persistent id of the remembered player used while Wild Shaped. */
    public static final String SELECTED = "arcana_disguise_choice";

    /** Most appearances a player remembers. */
    private static final int SEEN_CAP = 512;

    /**
     * Maps a player's UUID to the tick value of their last handled request, so a second request in
     * the same tick is dropped; entries are removed on logout.
     */
    private static final Map<UUID, Long> REQUESTS = new HashMap<>();

    private WildShapeDisguises() {
    }

    /**
     * Stores id, name and every "textures" property; a missing signature is left out, so
     * readProfile reads it back as empty and restores null.
     */
    public static CompoundTag writeProfile(GameProfile profile) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", profile.getId());
        tag.putString("Name", profile.getName());
        ListTag textures = new ListTag();
        for (Property property : profile.getProperties().get("textures")) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Value", property.value());
            if (property.signature() != null) {
                entry.putString("Signature", property.signature());
            }
            textures.add(entry);
        }
        tag.put("Textures", textures);
        return tag;
    }

    public static Optional<GameProfile> readProfile(CompoundTag tag) {
        // A missing id or a name outside 1 to 16 letters, digits or underscores, such as "a-b",
        // yields empty, which every caller treats as no profile.
        if (!tag.hasUUID("Id") || !tag.getString("Name").matches("[A-Za-z0-9_]{1,16}")) {
            return Optional.empty();
        }
        GameProfile profile = new GameProfile(tag.getUUID("Id"), tag.getString("Name"));
        ListTag textures = tag.getList("Textures", Tag.TAG_COMPOUND);
        // Only the first two texture entries are read. Entries with a value over 16384 characters
        // or a signature over 8192 are skipped, but the profile is still returned.
        for (int i = 0; i < Math.min(2, textures.size()); i++) {
            CompoundTag e = textures.getCompound(i);
            String v = e.getString("Value");
            String sig = e.getString("Signature");
            if (v.length() <= 16384 && sig.length() <= 8192) {
                profile.getProperties().put("textures",
                        new Property("textures", v, sig.isEmpty() ? null : sig));
            }
        }
        return Optional.of(profile);
    }

    public static GameProfile appearance(Player player) {
        // The stored disguise only counts while the current form is cosmetic; an empty or
        // unparsable tag also gives null.
        if (!WildShape.current(player).cosmetic()) {
            return null;
        }
        CompoundTag tag = ((Shapeshifter) player).arcana$disguise();
        return tag.isEmpty() ? null : readProfile(tag).orElse(null);
    }

    public static Component name(Player player) {
        GameProfile profile = appearance(player);
        return profile == null ? null : ArcanaText.user(profile.getName());
    }

    public static boolean hasSelection(ServerPlayer player) {
        return selected(player) != null;
    }

    private static GameProfile selected(ServerPlayer player) {
        // With no selection the key is empty and the lookup returns an empty compound with no Id,
        // so readProfile gives empty and this returns null.
        String key = player.getPersistentData().getString(SELECTED);
        return readProfile(player.getPersistentData().getCompound(SAVED).getCompound(key)).orElse(null);
    }

    public static boolean canSee(ServerPlayer viewer, ServerPlayer target) {
        // Self, dead, spectating or invisible targets and targets in another level are never
        // remembered.
        if (viewer == target || !target.isAlive() || target.isSpectator()
                || target.isInvisibleTo(viewer) || viewer.level() != target.level()) {
            return false;
        }
        Vec3 delta = target.getEyePosition().subtract(viewer.getEyePosition());
        // The squared distance avoids a square root, so a target 30 blocks away passes with 900 ≤
        // 2304. A dot product above 0.45 keeps targets within about 63 degrees of where the viewer
        // is looking.
        return delta.lengthSqr() <= 48.0 * 48.0 && delta.normalize().dot(viewer.getLookAngle()) > 0.45
                && viewer.hasLineOfSight(target);
    }

    public static void remember(ServerPlayer viewer, ServerPlayer target) {
        if (!canSee(viewer, target)) {
            return;
        }
        GameProfile profile = appearance(target);
        if (profile == null) {
            profile = target.getGameProfile();
        }
        // A target disguised as the viewer, or the viewer's own profile, is not stored.
        if (profile.getId().equals(viewer.getUUID())) {
            return;
        }
        CompoundTag memories = viewer.getPersistentData().getCompound(SAVED);
        // At 512 entries new ids are dropped, but an id already stored is still refreshed with its
        // latest appearance.
        if (memories.size() >= SEEN_CAP && !memories.contains(profile.getId().toString())) {
            return;
        }
        memories.put(profile.getId().toString(), writeProfile(profile));
        // The compound is put back because getCompound hands out a new, unattached tag when the
        // key is absent.
        viewer.getPersistentData().put(SAVED, memories);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs once every 20 ticks and checks every ordered pair of online players, so 10 players
        // cost 100 checks.
        if (event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        List<ServerPlayer> players = event.getServer().getPlayerList().getPlayers();
        for (ServerPlayer viewer : players) {
            for (ServerPlayer target : players) {
                remember(viewer, target);
            }
        }
    }

    /** An empty target sends the remembered choices; otherwise that id is chosen. At most once per tick. */
    public static void request(ServerPlayer player, String target) {
        long now = VanillaWildShapes.now(player);
        if (REQUESTS.getOrDefault(player.getUUID(), Long.MIN_VALUE) == now) {
            return;
        }
        // The tick is recorded before the learned check, so even a refused request uses up that
        // tick.
        REQUESTS.put(player.getUUID(), now);
        if (!MagicServer.INSTANCE.profile(player).spells.contains("arcana:wild_shape")) {
            throw Refusal.of("arcana.wild_shape.disguise.not_learned");
        }
        if (target.isEmpty()) {
            sendChoices(player);
            return;
        }
        choose(player, UUID.fromString(target));
    }

    public static void sendChoices(ServerPlayer player) {
        CompoundTag memories = player.getPersistentData().getCompound(SAVED);
        ArrayList<WildShapeDisguisePackets.Choice> rows = new ArrayList<>();
        for (String key : memories.getAllKeys()) {
            readProfile(memories.getCompound(key)).ifPresent(p ->
                    rows.add(new WildShapeDisguisePackets.Choice(p.getId(), p.getName())));
        }
        rows.sort(Comparator.comparing(WildShapeDisguisePackets.Choice::name, String.CASE_INSENSITIVE_ORDER));
        PacketDistributor.sendToPlayer(player, new WildShapeDisguisePackets.Choices(rows));
    }

    /** Selects a remembered appearance, applying it at once when already disguised. */
    public static void choose(ServerPlayer player, UUID target) {
        CompoundTag data = player.getPersistentData();
        // Only ids gathered by remember can be chosen.
        if (!data.getCompound(SAVED).contains(target.toString())) {
            throw Refusal.of("arcana.wild_shape.disguise.unseen");
        }
        String old = data.getString(SELECTED);
        // The cooldown only blocks switching while already disguised; choosing in another form is
        // always allowed past this check.
        if (WildShape.current(player).cosmetic()) {
            if (cooldownRemaining(player) > 0) {
                throw Refusal.of("arcana.wild_shape.disguise.cooldown");
            }
        }
        // SELECTED is written before the variant switch and restored to the old value if that
        // switch throws, so a failed switch leaves the previous choice in place.
        data.putString(SELECTED, target.toString());
        try {
            SpellVariants.choose(player, MagicServer.INSTANCE.profile(player),
                    "arcana:wild_shape", "player_disguise");
        } catch (RuntimeException failure) {
            data.putString(SELECTED, old);
            throw failure;
        }
        // When the player is in the cosmetic form, the new appearance takes effect now and starts
        // a 200-tick cooldown, which is 10 seconds at 20 ticks per second.
        if (WildShape.current(player).cosmetic()) {
            apply(player);
            ManaPool.cooldown(player, "arcana:wild_shape", 10 * 20);
        }
        MagicServer.INSTANCE.sync(player, true);
    }

    private static long cooldownRemaining(ServerPlayer p) {
        return ManaPool.remaining(p, "arcana:wild_shape");
    }

    private static void apply(ServerPlayer player) {
        GameProfile profile = selected(player);
        ((Shapeshifter) player).arcana$disguise(profile == null ? new CompoundTag() : writeProfile(profile));
        // Both names are refreshed so the tab list event runs again and picks up the new name.
        player.refreshDisplayName();
        player.refreshTabListName();
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        for (String key : List.of(SAVED, SELECTED)) {
            if (event.getOriginal().getPersistentData().contains(key)) {
                event.getEntity().getPersistentData().put(key,
                        event.getOriginal().getPersistentData().get(key).copy());
            }
        }
    }

    /** Applies the selected cosmetic identity for its lifetime only. */
    public static final class Disguise implements WildShape.Behaviour {
        @Override
        public void become(ServerPlayer p, int tier) {
            apply(p);
        }

        /**
         * Using the form's action resends the remembered list, so the client can open the chooser.
         */
        @Override
        public void act(ServerPlayer p, int tier) {
            sendChoices(p);
        }

        @Override
        public void leave(ServerPlayer p) {
            ((Shapeshifter) p).arcana$disguise(new CompoundTag());
            p.refreshDisplayName();
            p.refreshTabListName();
        }
    }

    /**
     * The handler runs at LOWEST priority, after the other handlers, so the disguise name replaces
     * theirs, but only while a disguise is active.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tab(PlayerEvent.TabListNameFormat event) {
        Component name = name(event.getEntity());
        if (name != null) {
            event.setDisplayName(name);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        REQUESTS.remove(event.getEntity().getUUID());
    }
}
