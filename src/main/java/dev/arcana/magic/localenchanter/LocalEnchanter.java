/*
 * Conjures an EnchanterAltar beside the caster and opens its enchanting menu once the altar has
 * formed. release configures and spawns the altar, then records a Forming entry keyed by the
 * player's UUID. Each server tick walks those entries, cancels any whose player left, died, turned
 * spectator, changed level or lost the altar, and opens the menu once its time is due. The altar
 * calls bound on each of its server ticks and dissolves once that returns false, so it lives only
 * while its entry exists or its owner holds a menu naming it.
 */
package dev.arcana.magic.localenchanter;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Summons an enchanting altar that exists only on command.
 *
 * <p>The conjured altar forms beside the caster, and its {@link LocalEnchanterMenu}
 * opens once it has formed. The altar is session-bound and closes when its
 * owner leaves the menu, dies, changes dimension, or disconnects, and on
 * server stop.
 */
@EventBusSubscriber(modid = "arcana")
public final class LocalEnchanter {
    /**
     * The key given to Guard here and in EnchanterAltar, so one switch and one failure report
     * cover the whole spell.
     */
    static final String FEATURE = "Local Enchanter";

    /** A summoned altar whose menu opens shortly after the altar forms. */
    private record Forming(ServerLevel level, UUID altar, long opens) {}

    /** One forming session per player. */
    private static final Map<UUID, Forming> FORMING = new HashMap<>();

    private LocalEnchanter() {
    }

    /**
     * Ability event handler: conjures the altar beside the caster and queues
     * its menu to open once the altar has formed.
     */
    public static void release(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex) {
        ServerPlayer player = cast.caster;
        // The same check runs again when the menu is due, and then the altar is closed instead of
        // opened.
        if (player.containerMenu != player.inventoryMenu) throw Refusal.of("arcana.local_enchanter.refusal.inventory_open");
        // Recasting replaces the earlier session: its entry is dropped and its altar, if found in
        // its recorded level, starts dissolving.
        Forming old = FORMING.remove(player.getUUID());
        if (old != null && old.level.getEntity(old.altar) instanceof EnchanterAltar altar) altar.close();

        ServerLevel level = player.serverLevel();
        EnchanterAltar altar = LocalEnchanterContent.ALTAR.create(level);
        if (altar == null) throw Refusal.of("arcana.local_enchanter.refusal.no_room");
        int mastery = SpellMastery.level(player, LocalEnchanterBalance.SPELL);
        int tier = SpellEvolution.tier(player, LocalEnchanterBalance.SPELL);
        // Power is 6 plus mastery, capped: mastery 4 gives 10, and mastery 12 is clamped to 10,
        // giving 16, then capped to 15.
        altar.configure(player.getUUID(), LocalEnchanterBalance.power(mastery), tier);
        Vec3 at = place(player);
        // Turns the altar to face the caster: the angle of the vector from altar to player, in
        // degrees, less 90 to match the entity yaw convention.
        float yaw = (float) Math.toDegrees(Math.atan2(player.getZ() - at.z, player.getX() - at.x)) - 90.0F;
        altar.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        if (!level.addFreshEntity(altar)) throw Refusal.of("arcana.local_enchanter.refusal.no_room");
        // Stamps the opening time FORM_TICKS (10) game ticks ahead, matching the altar's rise in
        // presence.
        FORMING.put(player.getUUID(), new Forming(level, altar.getUUID(),
                level.getGameTime() + LocalEnchanterBalance.FORM_TICKS));
        sound(altar, "local_enchanter_open", 1.0F, 1.0F);
    }

    /** Where the summon stands: ahead and off to one side, pulled in front of any block in the way. */
    private static Vec3 place(ServerPlayer player) {
        // Subtracting SIDE_DEGREES (24) swings the direction off to one side; (-sin, 0, cos) is
        // the horizontal facing for a yaw, so pitch is ignored.
        double yaw = Math.toRadians(player.getYRot() - LocalEnchanterBalance.SIDE_DEGREES);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 eye = player.getEyePosition();
        Vec3 wanted = eye.add(forward.scale(LocalEnchanterBalance.DISTANCE));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, wanted,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block within DISTANCE pulls the altar to 0.45 short of the hit, but never nearer than
        // 0.7: a wall 1.0 away gives max(0.7, 0.55) = 0.7.
        double reach = hit.getType() == HitResult.Type.BLOCK
                ? Math.max(0.7, eye.distanceTo(hit.getLocation()) - 0.45)
                : LocalEnchanterBalance.DISTANCE;
        Vec3 ahead = eye.add(forward.scale(reach));
        // Only the horizontal position comes from the ray; height is set from the feet, not the
        // eye.
        return new Vec3(ahead.x, player.getY() + 0.55, ahead.z);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (FORMING.isEmpty()) return;
        // Iterates a copy because entries are removed inside the loop, which would break iteration
        // over the live map.
        for (Map.Entry<UUID, Forming> entry : List.copyOf(FORMING.entrySet())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            Forming forming = entry.getValue();
            if (player == null) { FORMING.remove(entry.getKey()); discard(forming); continue; }
            boolean ran = Guard.run(FEATURE, player, () -> {
                if (!player.isAlive() || player.isSpectator() || player.serverLevel() != forming.level) {
                    FORMING.remove(entry.getKey());
                    discard(forming);
                    return;
                }
                Entity entity = forming.level.getEntity(forming.altar);
                if (!(entity instanceof EnchanterAltar altar) || !altar.isAlive()) {
                    FORMING.remove(entry.getKey()); // altar gone while forming: cancel the menu
                    discard(forming);
                    return;
                }
                // The entry stays until its time, and while it stays bound keeps the altar alive.
                if (forming.level.getGameTime() < forming.opens) return; // the altar is still forming
                // Removed before opening, so from here on bound depends on the player holding the
                // menu.
                FORMING.remove(entry.getKey());
                if (player.containerMenu != player.inventoryMenu) { altar.close(); return; }
                int experience = SpellMastery.level(player, LocalEnchanterBalance.SPELL);
                int tier = altar.tier();
                // Power is recomputed from current mastery, while the tier stays the one fixed on
                // the altar at summoning.
                int power = LocalEnchanterBalance.power(experience);
                boolean opened = player.openMenu(new SimpleMenuProvider(
                                (id, inventory, p) -> new LocalEnchanterMenu(id, inventory, altar, power, tier),
                                ArcanaText.tr("container.arcana.local_enchanter")),
                        buf -> buf.writeVarInt(altar.getId()).writeVarInt(power).writeVarInt(tier)).isPresent();
                if (!opened) altar.close();
            });
            // When the guarded body reports failure, any entry it did not already remove is
            // dropped and its altar closed.
            if (!ran && FORMING.remove(entry.getKey()) != null) discard(forming);
        }
    }

    private static void discard(Forming forming) {
        if (forming.level.getEntity(forming.altar) instanceof EnchanterAltar altar) altar.close();
    }

    /** Whether this altar is still serving: true while it forms or its player holds its menu. */
    static boolean bound(EnchanterAltar altar) {
        UUID owner = altar.owner();
        if (owner == null || altar.level().getServer() == null || Guard.off(FEATURE)) return false;
        Forming forming = FORMING.get(owner);
        // Matching the altar's UUID keeps a replaced session's old altar from being held alive by
        // the new entry.
        if (forming != null && forming.altar.equals(altar.getUUID())) return true; // still forming its menu
        ServerPlayer player = altar.level().getServer().getPlayerList().getPlayer(owner);
        // The menu must name this altar's entity id and still be valid for the player; otherwise
        // the altar closes.
        return player != null && player.containerMenu instanceof LocalEnchanterMenu menu
                && menu.altarId() == altar.getId() && menu.stillValid(player);
    }

    /** A sound from the altar, played at its position. */
    static void sound(EnchanterAltar altar, String name, float volume, float pitch) {
        if (altar == null || !(altar.level() instanceof ServerLevel level)) return;
        // Played 0.8 above the altar's base position.
        MagicSounds.at(level, altar.position().add(0, 0.8, 0), name, volume, pitch);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Only the entries are cleared; the altars are never saved, so none outlive the server.
        FORMING.clear();
    }

    /** Debug snapshot for the inspect command. */
    public static Map<String, Object> debug(ServerPlayer player) {
        // Insertion order keeps the snapshot's keys in a fixed order for the inspect output.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("forming", FORMING.containsKey(player.getUUID()));
        if (player.containerMenu instanceof LocalEnchanterMenu menu) {
            result.put("open", true);
            result.putAll(menu.debug(player));
            if (player.level().getEntity(menu.altarId()) instanceof EnchanterAltar altar) {
                result.put("altar", List.of(altar.getX(), altar.getY(), altar.getZ()));
                result.put("altarPhase", altar.phase());
                result.put("altarItem", altar.item().isEmpty() ? ""
                        : altar.item().getItem().builtInRegistryHolder().key().location().toString());
                result.put("altarLapis", altar.lapis());
                result.put("reveal", ArcanaText.english(altar.reveal()));
            }
        } else result.put("open", false);
        return result;
    }
}
