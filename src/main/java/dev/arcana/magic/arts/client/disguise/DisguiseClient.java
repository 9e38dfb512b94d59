package dev.arcana.magic.arts.client.disguise;

import dev.arcana.magic.arts.disguise.Disguise;
import dev.arcana.magic.arts.disguise.DisguisePackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

/** The client's view of disguises: who is nameless, how far the void coat has spread over each
 * player, and the motes shed as parts change.
 *
 * All of it is keyed by player UUID and wiped on logout. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class DisguiseClient {
    static final String EFFECTS = "Disguise (effects)";

    private DisguiseClient() {
    }

    /** What this client knows about one player's disguise. */
    private static final class Seen {
        boolean nameless;
        /** Whether the coat is on or coming on; changedAt is the tick its sweep started. */
        boolean coated;
        long changedAt;
        /** Coverage at the last client tick, -1 before the first. */
        double last = -1;
    }

    /**
     * Keys are player UUIDs. An entry exists only while the player is nameless, coated, or still
     * has coverage left to sweep down.
     */
    private static final Map<UUID, Seen> SEEN = new HashMap<>();
    /** Coat changes received so far, for debugging. */
    private static int sweeps;

    /** Ticks a full sweep from bare to coated (or back) takes. */
    public static final double SWEEP = 16;

    public enum Part {
        LEGS(0.04, 0.45, 0), BODY(0.30, 1.05, 0),
        RIGHT_ARM(0.50, 1.15, -0.36), LEFT_ARM(0.56, 1.15, 0.36),
        HEAD(0.78, 1.60, 0);

        final double at, height, side;

        Part(double at, double height, double side) {
            this.at = at;
            this.height = height;
            this.side = side;
        }
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            DisguisePackets.client(DisguiseClient::receive);
            // Hooks for the shared disguise rules: who is nameless, and who may see through it.
            Disguise.clientNameless = player -> nameless(player.getUUID());
            Disguise.clientSeesThrough = player ->
                    seesThrough(player.getUUID());
        });
    }

    private static void receive(DisguisePackets.State state) {
        Seen seen = SEEN.computeIfAbsent(state.player(), uuid -> new Seen());
        // The name flag changed, so the player's display name must be rebuilt further down.
        boolean bodiless = seen.nameless != state.nameless();
        if (seen.coated != state.coated()) {
            // Recast mid-sweep: keep wherever the edges actually are, then climb (or fall) from
            // there.
            double now = time(), at = coverage(seen, now);
            seen.coated = state.coated();
            // A negative changedAt is passed through unchanged. With it, now - changedAt exceeds
            // the sweep, so coverage clamps to its end state at once. Otherwise changedAt is
            // back-dated so the new direction starts from the current coverage. Example: if
            // coating begins at coverage 0.25 with now = 100, then changedAt = floor(100 - 4) =
            // 96, which gives 4/16 = 0.25.
            seen.changedAt = state.changedAt() < 0
                    ? state.changedAt()
                    : (long) Math.floor(now - (seen.coated ? at : 1 - at) * SWEEP);
            sweeps++;
        } else if (state.changedAt() < 0) {
            seen.changedAt = state.changedAt();
        }
        seen.nameless = state.nameless();
        // Only a player whose last coverage has reached 0 is dropped. One still sweeping down
        // stays, so the tick can shed its final motes.
        if (!seen.nameless && !seen.coated && seen.last <= 0) {
            SEEN.remove(state.player()); // not disguised and never covered: nothing to track
        }
        if (bodiless) {
            refresh(state.player());
        }
    }

    public static boolean nameless(UUID uuid) {
        Seen seen = SEEN.get(uuid);
        return seen != null && seen.nameless;
    }

    public static boolean seesThrough(UUID uuid) {
        LocalPlayer local = Minecraft.getInstance().player;
        // The player themselves, or anyone with permission level 2 or higher.
        return local != null && (local.getUUID().equals(uuid) || local.hasPermissions(2));
    }

    private static void refresh(UUID uuid) {
        ClientLevel level = Minecraft.getInstance().level;
        Player player = level == null ? null : level.getPlayerByUUID(uuid);
        if (player != null) {
            player.refreshDisplayName();
        }
    }

    private static double time() {
        // Interpolated with the partial tick so the sweep doesn't step once per tick.
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level, time is 0.
        return minecraft.level == null ? 0 : minecraft.level.getGameTime()
                + minecraft.getTimer().getGameTimeDeltaPartialTick(true);
    }

    /** Where on the sweep this epoch is, 0 (bare) → 1 (coated). Unwearing reverses direction:
     * 1 → 0. */
    private static double coverage(Seen seen, double now) {
        double t = Math.clamp((now - seen.changedAt) / SWEEP, 0, 1);
        return seen.coated ? t : 1 - t;
    }

    /** How far the coat has spread over this player, 0 to 1. */
    public static double coverage(UUID uuid) {
        Seen seen = SEEN.get(uuid);
        return seen == null ? 0 : coverage(seen, time());
    }

    public static boolean covers(Player player, Part part) {
        Seen seen = SEEN.get(player.getUUID());
        if (seen == null) return false;
        double coverage = coverage(seen, time());
        return coverage > 0 && coverage >= threshold(player.getUUID(), part);
    }

    /** The coverage at which this part is coated: the part's base point, jittered per player. */
    static double threshold(UUID uuid, Part part) {
        // Depends only on the UUID and the part. This keeps each player's threshold stable across
        // frames and the same on every client.
        long h = uuid.getMostSignificantBits() ^ (uuid.getLeastSignificantBits() * 31 + part.ordinal() * -7046029254386353131L);
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // The top 53 bits times 2^-53 give a value in [0, 1). The jitter is therefore ±0.05; for
        // example, HEAD at 0.78 becomes somewhere from 0.73 to 0.83.
        double jitter = (((h >>> 11) * 1.1102230246251565e-16) - 0.5) * 0.10;
        // Clamped to at most 0.95 so that full coverage always covers every part.
        return Math.clamp(part.at + jitter, 0.01, 0.95);
    }

    public static boolean whole(Player player) {
        return coverage(player.getUUID()) >= 1;
    }

    @SubscribeEvent
    public static void nameTag(RenderNameTagEvent event) {
        if (event.getEntity() instanceof Player player && covers(player, Part.HEAD)) {
            event.setCanRender(TriState.FALSE);
        }
    }

    /** Draws a coated first-person arm as void instead of the skin. */
    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        if (!covers(player, event.getArm() == HumanoidArm.RIGHT ? Part.RIGHT_ARM : Part.LEFT_ARM)) return;
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) return;
        event.setCanceled(true);
        GuardClient.draw(EFFECTS, event.getPoseStack(), () -> {
            PlayerModel<AbstractClientPlayer> model = renderer.getModel();
            // These fields are reset so the held arm takes the rest pose, not whatever pose the
            // last world render left on the shared model.
            model.attackTime = 0;
            model.crouching = false;
            model.swimAmount = 0;
            model.setupAnim(player, 0, 0, 0, 0, 0);
            ModelPart arm = event.getArm() == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
            boolean visible = arm.visible;
            arm.visible = true;
            arm.xRot = 0;
            arm.render(event.getPoseStack(), event.getMultiBufferSource().getBuffer(RenderType.endPortal()),
                    event.getPackedLight(), OverlayTexture.NO_OVERLAY);
            // The model is shared with the world renderer, so the arm's visibility is put back.
            arm.visible = visible;
        });
    }

    /** Each tick: sheds motes at every part whose coat came or went since the last tick, and lets a
     * fully coated player drift a mote now and then. Nothing is shed for the camera player in
     * first person. Finally forgets players that are neither disguised nor covered. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.always(EFFECTS, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null || SEEN.isEmpty()) return;
            // Whole ticks with no partial tick: threshold crossings are counted once per client
            // tick.
            double now = minecraft.level.getGameTime();
            for (var entry : SEEN.entrySet()) {
                Seen seen = entry.getValue();
                double coverage = coverage(seen, now);
                Player player = minecraft.level.getPlayerByUUID(entry.getKey());
                // No motes in your own face in first person.
                boolean held = player != null && player == minecraft.getCameraEntity()
                        && minecraft.options.getCameraType().isFirstPerson();
                // When last is -1 (first tick seen) there is nothing to compare against, so a
                // player already coated does not burst into motes.
                if (player != null && seen.last >= 0 && !held) {
                    for (Part part : Part.values()) {
                        double appears = threshold(entry.getKey(), part);
                        // The part crossed its threshold since the last tick.
                        if ((seen.last < appears) != (coverage < appears)) {
                            motes(player, part, (long) now);
                        }
                    }
                    // Roughly one drift mote every 13 ticks. Adding the UUID hash staggers players
                    // so they don't all drift on the same tick.
                    if (coverage >= 1 && (((long) now) + entry.getKey().hashCode()) % 13 == 0) {
                        drift(player, (long) now);
                    }
                }
                seen.last = coverage;
            }
            // Pruned after the loop, not inside it, so the map is not changed while it is being
            // iterated.
            SEEN.entrySet().removeIf(entry -> !entry.getValue().nameless
                    && !entry.getValue().coated && entry.getValue().last <= 0);
        });
    }

    private static void motes(Player player, Part part, long now) {
        Level level = player.level();
        double yaw = Math.toRadians(player.yBodyRot);
        double sx = Math.cos(yaw), sz = Math.sin(yaw);
        for (int i = 0; i < 7; i++) {
            double a = hash(player, part.ordinal() * 31 + i, now) * Math.PI * 2;
            double r = 0.15 + 0.25 * hash(player, part.ordinal() * 17 + i + 5, now);
            double x = player.getX() + part.side * sx + Math.cos(a) * r;
            double z = player.getZ() + part.side * sz + Math.sin(a) * r;
            // Crouching lowers the part's height to 85%.
            double y = player.getY() + part.height * (player.isCrouching() ? 0.85 : 1) + (hash(player, i + 11, now) - 0.5) * 0.4;
            level.addParticle(ParticleTypes.REVERSE_PORTAL, x, y, z,
                    Math.cos(a) * 0.03, 0.02 + 0.03 * hash(player, i + 23, now), Math.sin(a) * 0.03);
        }
    }

    private static void drift(Player player, long now) {
        double a = hash(player, 97, now) * Math.PI * 2;
        double h = 0.2 + 1.5 * hash(player, 101, now);
        player.level().addParticle(ParticleTypes.REVERSE_PORTAL,
                player.getX() + Math.cos(a) * 0.3, player.getY() + h, player.getZ() + Math.sin(a) * 0.3,
                0, 0.01, 0);
    }

    /** A deterministic hash of player, index and tick, in 0..1. */
    private static double hash(Player player, int i, long now) {
        long h = player.getUUID().getLeastSignificantBits() * -7046029254386353131L
                + i * -4417276706812531889L + now * 1609587929392839161L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // The top 53 bits scaled by 2^-53 give [0, 1). The same player, index and tick always give
        // the same value.
        return (h >>> 11) * 1.1102230246251565e-16;
    }

    /** Adds the void coat layer to every player skin renderer. */
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                // Added to every skin model, so both player model variants get the coat.
                renderer.addLayer(new VoidCoatLayer(renderer));
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // All disguise state belongs to one connection, so nothing carries over to the next
        // server.
        SEEN.clear();
    }

    /** The disguise state on this client, for debugging. */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("seen", SEEN.size());
        out.put("sweeps", sweeps);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            out.put("coverage", coverage(minecraft.player.getUUID()));
            out.put("displayName", minecraft.player.getDisplayName().getString());
        }
        return out;
    }
}
