package dev.arcana.magic.antimagic;

import dev.arcana.magic.realms.RealmSpirits;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps anti-mages out of Heaven unless they pay with a totem of redemption,
 * either on entry or in advance; anyone without a pass is cast down after a
 * short grace.
 */
@EventBusSubscriber(modid = "arcana")
public final class AntiMagicHeaven {
    static final String PASS = "arcana_antimagic_heaven_pass";
    static final String PREPAID = "arcana_antimagic_heaven_gate_paid";
    private static final Map<UUID, Long> WARNED = new HashMap<>();

    private AntiMagicHeaven() {}

    /** Whether an anti-mage is refused entry to Heaven. */
    public static boolean barred(ServerPlayer sp) {
        // Any of a standing pass, a totem in hand or an unexpired prepayment lets the anti-mage
        // in.
        return AntiMagic.antiMage(sp) && !pass(sp) && totemHand(sp) == null
                && !prepaid(sp);
    }

    static boolean pass(ServerPlayer sp) {
        return sp.getPersistentData().getBoolean(PASS);
    }

    /** Whether a prepaid visit is still valid on the overworld clock. */
    static boolean prepaid(ServerPlayer sp) {
        long until = sp.getPersistentData().getLong(PREPAID);
        // The overworld clock is used so the prepayment expires on one clock whichever dimension
        // the player is in.
        return until > sp.server.overworld().getGameTime();
    }

    public static boolean opensWithTotem(ServerPlayer sp) {
        return AntiMagic.antiMage(sp) && totemHand(sp) != null;
    }

    /** Spends a held totem to prepay a visit valid for the given ticks;
     *  does nothing when no totem is in hand. */
    public static void payGate(ServerPlayer sp, int ticks) {
        InteractionHand hand = totemHand(sp);
        if (hand == null) return;
        sp.getItemInHand(hand).shrink(1);
        sp.getInventory().setChanged();
        // A later payment overwrites the earlier expiry rather than adding to it.
        sp.getPersistentData().putLong(PREPAID, sp.server.overworld().getGameTime() + ticks);
        sp.playNotifySound(SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1f, 0.9f);
        MagicServer.notice(sp, "INFO", ArcanaText.tr("arcana.anti_magic.heaven.gate_paid"));
    }

    @Nullable
    private static InteractionHand totemHand(ServerPlayer sp) {
        Item totem = RealmSpirits.REDEMPTION;
        // Without the totem item, no hand ever counts as holding one.
        if (totem == null) return null;
        for (InteractionHand hand : InteractionHand.values())
            if (sp.getItemInHand(hand).is(totem)) return hand;
        return null;
    }

    /** Grants an anti-mage entering Heaven a visit pass, using up a prepaid
     *  visit or else a totem held in hand. */
    public static void entered(ServerPlayer sp) {
        if (!AntiMagic.antiMage(sp) || pass(sp)) return;
        if (prepaid(sp)) {
            // The prepayment is used up here, so each payment covers a single visit.
            sp.getPersistentData().remove(PREPAID);
            sp.getPersistentData().putBoolean(PASS, true);
            WARNED.remove(sp.getUUID());
            MagicServer.notice(sp, "INFO", ArcanaText.tr("arcana.anti_magic.heaven.visit_prepaid"));
            return;
        }
        InteractionHand hand = totemHand(sp);
        if (hand == null) return; // the cast-down handles the stay
        sp.getItemInHand(hand).shrink(1); // the admission toll, eaten at the threshold
        sp.getInventory().setChanged();
        sp.getPersistentData().putBoolean(PASS, true);
        WARNED.remove(sp.getUUID());
        sp.playNotifySound(SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1f, 0.9f);
        MagicServer.notice(sp, "INFO", ArcanaText.tr("arcana.anti_magic.heaven.visit_paid"));
    }

    // --- the cast-down --------------------------------------------------------------

    /** Ticks between the warning and the cast-down. */
    private static final int GRACE = 200;

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Checked once a second; a warned player is cast down 200 ticks after the warning, within
        // one extra check.
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.tickCount % 20 != 0) return;
        Guard.run("Anti-Magic", sp, () -> {
            if (!sp.level().dimension().equals(RealmTravel.HEAVEN)) {
                // Leaving Heaven, by any route, drops the pass so the next visit has to be paid
                // again.
                if (pass(sp)) sp.getPersistentData().remove(PASS); // the pass ends with the visit
                WARNED.remove(sp.getUUID());
                return;
            }
            // Creative and spectator players, and pass holders, are never warned, and any old
            // warning is dropped so the grace starts over.
            if (!AntiMagic.antiMage(sp) || pass(sp) || sp.isCreative() || sp.isSpectator()) {
                WARNED.remove(sp.getUUID());
                return;
            }
            // The warning time and this check both use Heaven's own clock, so the grace is
            // measured on one clock.
            long now = sp.serverLevel().getGameTime();
            Long since = WARNED.get(sp.getUUID());
            if (since == null) {
                WARNED.put(sp.getUUID(), now);
                sp.displayClientMessage(ArcanaText.tr("arcana.anti_magic.heaven.warned").withStyle(s -> s.withColor(0xE0283A)), false);
            } else if (now - since >= GRACE) {
                WARNED.remove(sp.getUUID());
                RealmTravel.leaveHeaven(sp, false);
                sp.displayClientMessage(ArcanaText.tr("arcana.anti_magic.heaven.cast_down").withStyle(s -> s.withColor(0xE0283A)), false);
            }
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        WARNED.clear();
    }
}
