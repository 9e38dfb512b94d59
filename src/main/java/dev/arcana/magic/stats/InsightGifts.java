package dev.arcana.magic.stats;

import dev.arcana.magic.progression.ProgressionCaps;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Hands one player's standing to another.
 *
 * <h2>The fee</h2>
 *
 * <p>Moving standing takes a slice of it: {@value #FEE_PERCENT}% of what is sent does not arrive. Whatever the
 * receiver cannot hold is not sent either; see {@link #fitting(int, int)}.
 */
public final class InsightGifts {

    /** How far off a receiver may stand, in blocks. */
    public static final double RANGE = 8.0;
    /** The largest standing anyone may hold. */
    public static final int CAP = 1000000000;
    /** The slice a gift spends moving: the share that does not arrive. */
    public static final int FEE_PERCENT = 5;
    /** The smallest gift accepted. Sending everything you have is always allowed. */
    public static final int MIN_GIFT = 20;

    private InsightGifts() {}

    /** What a gift's mover takes for moving it: {@link #FEE_PERCENT}% of what is sent. */
    public static int fee(int gift) {
        // The multiplication is done in long because CAP times FEE_PERCENT overflows int. Integer
        // division rounds down: fee(100) is 5, and fee(19) is 0, so gifts under 20 move with no
        // fee at all.
        return gift <= 0 ? 0 : (int) ((long) gift * FEE_PERCENT / 100);
    }

    /** What the receiver is credited for a gift sent in full: what arrives. */
    public static int delivered(int gift) {
        // delivered(100) is 95, and delivered(19) is 19.
        return gift - fee(gift);
    }

    /**
     * How much of {@code offered} can be sent at all when {@code room} is what the receiver has left: the
     * largest amount whose delivered part still fits.
     *
     * <p>{@link #delivered} never decreases, so the answer is found by binary search.
     */
    public static int fitting(int offered, int room) {
        if (offered <= 0 || room <= 0) {
            return 0;
        }
        // Fast path: when the whole offer fits, no search is needed.
        if (delivered(offered) <= room) {
            return offered;
        }
        // The loop invariant is that delivered(lo) fits and nothing above hi fits. lo starts at 0,
        // and delivered(0) is 0, which always fits because room is positive.
        int lo = 0;
        int hi = offered;
        while (lo < hi) {
            // The midpoint rounds up, so lo = mid always moves when hi is lo + 1. The long keeps
            // lo + hi + 1 from overflowing. For example, with offered 200 and room 95, this
            // settles on 100: delivered(100) is 95, and delivered(101) is 96.
            int mid = (int) (((long) lo + hi + 1) / 2);
            if (delivered(mid) <= room) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /**
     * Moves {@code amount} of {@code giver}'s standing to the receiver, less the movement's fee; an amount of
     * -1 sends everything.
     *
     * <p>The receiver arrives as text and is parsed here before anything moves. Everything about reach is
     * checked again, because a packet can be sent without the dialog.
     */
    public static void give(ServerPlayer giver, String receiverId, String amount) {
        UUID target;
        int asked;
        try {
            // NumberFormatException is a subclass of IllegalArgumentException, so this one catch
            // covers both a bad UUID and a bad number.
            target = UUID.fromString(receiverId);
            asked = Integer.parseInt(amount.trim());
        } catch (IllegalArgumentException malformed) {
            throw new IllegalArgumentException("Malformed Insight gift");
        }
        // 0 and anything below -1 are malformed; -1 sends everything.
        if (asked == 0 || asked < -1) {
            throw new IllegalArgumentException("Malformed Insight gift");
        }
        ServerPlayer takes = giver.server.getPlayerList().getPlayer(target);
        // Every reason the receiver cannot be reached gets the same too-far refusal. The distance
        // test compares squared values, so no square root is taken.
        if (takes == null || takes == giver || !takes.isAlive() || takes.isSpectator()
                || takes.level() != giver.level() || takes.distanceToSqr(giver) > RANGE * RANGE) {
            throw Refusal.of("arcana.insight_gift.refusal.too_far", ArcanaText.num((long) RANGE));
        }
        MagicProfile hand = MagicServer.INSTANCE.profile(giver);
        MagicProfile account = MagicServer.INSTANCE.profile(takes);
        if (hand.knowledge <= 0) {
            throw Refusal.of("arcana.insight_gift.refusal.none");
        }
        // The minimum does not apply to -1. It also does not apply when the ask is at least the
        // giver's whole balance, so a balance under MIN_GIFT can still be sent in full.
        if (asked > 0 && asked < MIN_GIFT && asked < hand.knowledge) {
            throw Refusal.of("arcana.insight_gift.refusal.small", ArcanaText.num(MIN_GIFT));
        }
        // Full is decided before anything moves, so a gift is never charged a fee and left on the records of
        // the sender because the receiver happened to be topped up a moment earlier.
        int room = CAP - account.knowledge;
        if (room <= 0) {
            throw Refusal.of("arcana.insight_gift.refusal.full", takes.getName());
        }
        // The ask is capped at the giver's balance first, and then cut to what the receiver's room
        // can hold after the fee.
        int sending = fitting(Math.min(asked < 0 ? hand.knowledge : asked, hand.knowledge), room);
        // Nothing fits: refuse it by name rather than move nothing.
        if (sending <= 0) {
            throw Refusal.of("arcana.insight_gift.refusal.full", takes.getName());
        }
        int fee = fee(sending);
        int arrives = sending - fee;
        // Both balances change, and both profiles are saved, before any message or sync goes out.
        hand.knowledge -= sending;
        account.knowledge = ProgressionCaps.addInsight(account.knowledge, arrives);
        hand.save(giver);
        account.save(takes);
        // A capped gift is cut to fill the room, and the verdict has to say so: `arrives` is already under
        // what was asked, so a line that does not see the cap reads as arithmetic that does not add up.
        boolean capped = sending < Math.min(asked < 0 ? hand.knowledge + sending : asked, hand.knowledge + sending);
        // When the fee is zero, the message drops the fee figures, because sent and arrived are
        // the same amount.
        Component gave = fee <= 0
                ? ArcanaText.tr(capped ? "arcana.insight_gift.gave_capped"
                                : "arcana.insight_gift.gave", ArcanaText.num(arrives), takes.getName())
                : ArcanaText.tr(capped ? "arcana.insight_gift.gave_fee_capped"
                        : "arcana.insight_gift.gave_fee", ArcanaText.num(sending), takes.getName(),
                        ArcanaText.num(arrives), ArcanaText.num(fee), ArcanaText.num(FEE_PERCENT));
        Component received = fee <= 0
                ? ArcanaText.tr("arcana.insight_gift.received", giver.getName(), ArcanaText.num(arrives))
                : ArcanaText.tr("arcana.insight_gift.received_fee", giver.getName(),
                        ArcanaText.num(arrives), ArcanaText.num(sending), ArcanaText.num(fee),
                        ArcanaText.num(FEE_PERCENT));
        MagicServer.notice(giver, "INFO", gave);
        MagicServer.notice(takes, "INFO", received);
        // A small sound on the receiver marks the arrival.
        takes.serverLevel().playSound(null, takes.getX(), takes.getY(), takes.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.4f);
        MagicServer.INSTANCE.sync(giver, false);
        MagicServer.INSTANCE.sync(takes, false);
    }
}
