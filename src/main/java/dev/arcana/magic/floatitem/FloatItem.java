/*
 * Lets a player toggle a spell that makes items they throw hover, and runs each hovering item on
 * the server. toggle flips the spell in the player's profile. tossed then hands each tossed item
 * to lift, which charges mana, stores a FloatItemState under the entity's persistent data key and
 * launches the item flat along the player's facing. beforeTick and afterTick read that tag every
 * tick to damp and then freeze motion until the duration runs out, when release restores the saved
 * gravity. The tag is the only per-item state; the two maps only rate-limit notices and mastery
 * per player.
 */
package dev.arcana.magic.floatitem;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.combo.ComboService;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Authoritative state machine for float item. */
@EventBusSubscriber(modid = "arcana")
public final class FloatItem {
    public static final String SPELL = "arcana:float_item";
    public static final String FEATURE = "Float Item";

    /**
     * Per player, the game time of the last mastery award from a lift; lets at most one award
     * through every 20 ticks.
     */
    private static final Map<UUID, Long> practiced = new HashMap<>();
    /**
     * Per player, the game time of the last unpaid-mana notice, limiting that notice to one per
     * 100 ticks.
     */
    private static final Map<UUID, Long> warned = new HashMap<>();

    private FloatItem() {}

    public static void toggle(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) throw Refusal.of("arcana.common.refusal.state");
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        if (!profile.spells.contains(SPELL)) throw Refusal.of("arcana.float_item.refusal.unlearned");
        // The new state is the opposite of the current one; only turning it on goes through the
        // rank and feature-switch checks, so turning it off can be refused only by the earlier
        // alive, spectator and learned checks.
        boolean enable = !profile.toggles.contains(SPELL);
        if (enable) RankProgression.require(player, SPELL);
        if (enable && Guard.off(FEATURE)) throw Refusal.of("arcana.float_item.refusal.switched_off");
        // Each refusal above throws before this point, so the profile changes only after every
        // check has passed.
        if (enable) profile.toggles.add(SPELL); else profile.toggles.remove(SPELL);
        ComboService.toggleChanged(player, SPELL, enable);
        profile.save(player);
        MagicSounds.at(player, enable ? "float_item_on" : "float_item_off");
        MagicServer.notice(player, "INFO", ArcanaText.tr(enable ? "arcana.float_item.on" : "arcana.float_item.off"));
        MagicServer.INSTANCE.sync(player, false);
    }

    /**
     * Runs at lowest priority so other handlers see the toss first. Items already tagged are
     * skipped so one entity is never lifted twice; when Guard.run returns false the item is
     * released so a partly applied tag does not linger.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tossed(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()) return;
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        if (!profile.spells.contains(SPELL) || !profile.toggles.contains(SPELL)) return;
        ItemEntity item = event.getEntity();
        if (item.getItem().isEmpty() || marked(item)) return;
        if (!Guard.run(FEATURE, player, () -> lift(player, item))) release(item, false);
    }

    private static void lift(ServerPlayer player, ItemEntity item) {
        long now = now(item);
        var spell = MagicCatalog.INSTANCE.spell(SPELL);
        if (spell == null) return;
        // Mana is spent before any state is written; if it can't be paid the item falls normally.
        // A missing entry defaults to -100, so a first failure at time 0 gives 0 - (-100) = 100
        // and still shows the notice.
        if (!ManaPool.spend(player, SpellEvolution.mana(player, spell))) {
            if (now - warned.getOrDefault(player.getUUID(), -100L) >= 100L) {
                warned.put(player.getUUID(), now);
                MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.float_item.unpaid"));
            }
            return;
        }
        // Tier is clamped to 0..2, and the duration comes from mastery level and tier, e.g. tier 0
        // at level 5 ends 1700 ticks from now. The item's gravity flag before lifting is saved so
        // release can restore it.
        int tier = Math.clamp(SpellEvolution.tier(player, SPELL), 0, 2);
        FloatItemState state = new FloatItemState(now,
                now + FloatItemState.duration(SpellMastery.level(player, SPELL), tier), tier, item.isNoGravity());
        item.getPersistentData().put("arcana_float_item", state.save());
        item.setNoGravity(true);
        // Direction uses the player's yaw with zero pitch, so the push is horizontal. Horizontal
        // speed is at least 0.36 and vertical speed is held in 0.045..0.14, so an item falling at
        // y -0.2 leaves at 0.045.
        Vec3 dir = Vec3.directionFromRotation(0F, player.getYRot());
        Vec3 motion = item.getDeltaMovement();
        double speed = Math.max(0.36D, motion.horizontalDistance());
        item.setDeltaMovement(dir.x * speed, Math.clamp(motion.y, 0.045D, 0.14D), dir.z * speed);
        item.hasImpulse = true;
        MagicSounds.at(player.serverLevel(), item.position(), "float_item_lift", 0.55F, 1.10F + tier * 0.08F);
        if (now - practiced.getOrDefault(player.getUUID(), -20L) >= 20L) {
            practiced.put(player.getUUID(), now);
            SpellMastery.award(player, SPELL, 4);
        }
        MagicServer.INSTANCE.sync(player, false);
    }

    public static boolean marked(ItemEntity item) { return item.getPersistentData().contains("arcana_float_item"); }

    /**
     * Reads the overworld's game time, so every dimension shares one clock for began and until;
     * the cast expects the item to be in a server level.
     */
    private static long now(ItemEntity item) { return ((ServerLevel) item.level()).getServer().overworld().getGameTime(); }

    @SubscribeEvent
    public static void beforeTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ItemEntity item) || !(item.level() instanceof ServerLevel) || !marked(item)) return;
        if (!Guard.run(FEATURE, () -> {
            FloatItemState state = FloatItemState.load(item.getPersistentData().getCompound("arcana_float_item"));
            long now = now(item);
            // A tag that fails validation, or a duration that has run out, releases the item with
            // the settle sound.
            if (state == null || state.remaining(now) == 0) { release(item, true); return; }
            item.setNoGravity(true);
            // No-gravity is reasserted every tick. For the first 12 ticks velocity decays by a
            // factor of 0.91 per tick, then it is zeroed, and hasImpulse flags the motion for
            // syncing while the item settles.
            item.setDeltaMovement(state.elapsed(now) >= FloatItemState.SETTLE_TICKS ? Vec3.ZERO : item.getDeltaMovement().scale(0.91D));
            if (state.elapsed(now) <= FloatItemState.SETTLE_TICKS) item.hasImpulse = true;
            // Trackers get state on the first ticks and then every 40 ticks of the entity's age,
            // not every tick.
            if (state.elapsed(now) <= 1 || item.tickCount % 40 == 0) FloatItemVisuals.broadcast(item, state, now);
        })) release(item, false);
    }

    @SubscribeEvent
    public static void afterTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof ItemEntity item) || !(item.level() instanceof ServerLevel) || !marked(item)) return;
        FloatItemState state = FloatItemState.load(item.getPersistentData().getCompound("arcana_float_item"));
        // Once the item has settled, velocity is zeroed again after the entity's own tick so
        // motion gained during that tick does not carry over.
        if (state != null && state.elapsed(now(item)) >= FloatItemState.SETTLE_TICKS) item.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Restores the gravity flag saved at lift time (false if the field is absent) and removes the
     * tag. The null-state broadcast sends trackers zero remaining, elapsed and tier. Returns early
     * on unmarked items, so repeated calls do nothing more.
     */
    private static void release(ItemEntity item, boolean sound) {
        if (!marked(item)) return;
        boolean previous = item.getPersistentData().getCompound("arcana_float_item").getBoolean("previousGravity");
        item.getPersistentData().remove("arcana_float_item");
        item.setNoGravity(previous); item.hasImpulse = true;
        FloatItemVisuals.broadcast(item, null, 0L);
        if (sound && item.level() instanceof ServerLevel level) MagicSounds.at(level, item.position(), "float_item_settle", 0.35F, 1.20F);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking a floating item is sent its current state directly, since
        // broadcasts come only every 40 ticks.
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof ItemEntity item && marked(item))
            Guard.run(FEATURE, () -> {
                FloatItemState state = FloatItemState.load(item.getPersistentData().getCompound("arcana_float_item"));
                if (state != null) FloatItemVisuals.send(player, item, state, now(item));
            });
    }

    /**
     * Drops the rate-limit entries so the maps hold no times for players who left or for a stopped
     * server.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { practiced.remove(event.getEntity().getUUID()); warned.remove(event.getEntity().getUUID()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { practiced.clear(); warned.clear(); }
}
