package dev.arcana.magic.arts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

// How an Art is learned, put on the hotbar and cast through the magic server.
class ArtsCastTest {
    private static final MagicServer MAGIC = MagicServer.INSTANCE;

    @Test
    void anArtOnTheHotbarIsPaidForAndReleasedAtItsCue() {
        ServerPlayer p = Casters.join("ArtCaster", -1000, "arcana:echo_bolt");
        Zombie zombie = Casters.zombie(p, 6);
        // ASSIGN puts the Art on hotbar slot 3. CAST_BEGIN then names no spell, only the slot, so
        // it casts whatever that slot holds.
        MAGIC.request(p, new MagicPackets.Request(MagicPackets.Action.ASSIGN, "arcana:echo_bolt", 3, ""));
        MAGIC.request(p, new MagicPackets.Request(MagicPackets.Action.CAST_BEGIN, "", 3, ""));
        // Casters.join leaves 5000 magicules, so 4990 (within 1) means about 10 is paid when the
        // cast begins, not at the cue.
        assertEquals(4990, ManaPool.refresh(p), 1);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "nothing is released before the cue");
        Game.get().tick(20);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void refusedCastsCostNothingAndLeaveNoPlan() {
        ServerPlayer p = Casters.join("ArtRefused", -1100, "arcana:the_duel");
        Casters.zombie(p, 6);
        // white_flame was never learned; only the_duel was.
        assertEquals("arcana.magic.refusal.not_learned", Casters.key(assertThrows(IllegalStateException.class,
                () -> MAGIC.beginArtsSpell(p, "arcana:white_flame"))));
        // With only 100 magicules, the_duel's cost can't be met. The assertions below check that
        // this refusal left no plan and held back no mana.
        Game.get().player().line("/arcana build ArtRefused magicule 100");
        assertEquals("arcana.ability.refusal.mana", Casters.key(assertThrows(IllegalStateException.class,
                () -> MAGIC.beginArtsSpell(p, "arcana:the_duel"))));
        assertEquals("", ArtsSpells.debug(p).get("plan"));
        assertEquals(0, ManaPool.remaining(p, "arcana:the_duel"));
        // Mastery 0 keeps the spell learned but drops its rank below what the Art asks for.
        Game.get().player().line("/arcana build ArtRefused mastery arcana:the_duel 0");
        assertEquals("arcana.progression.rank.requires", Casters.key(assertThrows(IllegalStateException.class,
                () -> MAGIC.beginArtsSpell(p, "arcana:the_duel"))));
    }

    @Test
    void anEnemyArtWhoseTargetLeftIsRefundedAtRelease() {
        ServerPlayer p = Casters.join("ArtRefund", -1200, "arcana:the_duel");
        Zombie zombie = Casters.zombie(p, 6);
        MAGIC.beginArtsSpell(p, "arcana:the_duel");
        // Below 4800 means more than 200 was taken at the begin.
        assertTrue(ManaPool.refresh(p) < 4800);
        // Moving the target 60 blocks away puts it out of reach by the time the Art releases.
        zombie.teleportTo(zombie.getX(), zombie.getY(), zombie.getZ() + 60);
        Game.get().tick(20);
        // Back above 4990 means the begin cost came back as a refund.
        assertTrue(ManaPool.refresh(p) > 4990);
        assertEquals(0, ManaPool.remaining(p, "arcana:the_duel"));
    }

    @Test
    void aToggleArtStaysOnWhileItsUpkeepIsPaid() {
        ServerPlayer p = Casters.join("ArtToggle", -1300, "arcana:nightsight");
        MAGIC.beginArtsSpell(p, "arcana:nightsight");
        Game.get().tick(20);
        assertTrue(MAGIC.profile(p).passives.contains("arcana:nightsight"));
        assertTrue(p.hasEffect(MobEffects.NIGHT_VISION));
        // Casting a toggle that is on turns it off at once; no ticks are needed.
        MAGIC.beginArtsSpell(p, "arcana:nightsight");
        assertFalse(MAGIC.profile(p).passives.contains("arcana:nightsight"));
        // On again, so the loop below tests losing it for lack of upkeep rather than by recasting.
        MAGIC.beginArtsSpell(p, "arcana:nightsight");
        Game.get().tick(20);
        for (int i = 0; i < 21; i++) { // kept empty, as regeneration alone pays an upkeep of 1 a second
            Game.get().player().line("/arcana build ArtToggle magicule 0");
            Game.get().tick(1);
        }
        assertFalse(MAGIC.profile(p).passives.contains("arcana:nightsight"));
    }

    // A tier-1 Blink Rend (fired as the simulator fires it) keeps a charge: casting it again spends the charge on a
    // second blink, with no new ability and no mana.
    @Test
    void castingAgainWhileATier1BlinkHoldsItsChargeIsAFreeSecondBlink() {
        ServerPlayer p = Casters.join("ArtRecast", -1400, "arcana:blink_rend");
        // The last argument is the tier, and tier 1 is what makes the Art keep a charge.
        ArtsSpells.fire(p, "arcana:blink_rend", 10, 1);
        double blinked = p.getZ();
        assertTrue(blinked > 5);
        MAGIC.beginArtsSpell(p, "arcana:blink_rend");
        assertTrue(p.getZ() > blinked + 5);
        // Still 5000 within 1: neither the fire nor the recast took mana.
        assertEquals(5000, ManaPool.refresh(p), 1);
        // No ability is left active, so the recast did not start a new one.
        assertFalse(AbilityManager.INSTANCE.isActive(p.getUUID()));
    }

    @Test
    void aStunnedCasterIsRefused() {
        ServerPlayer p = Casters.join("ArtStunned", -1500, "arcana:echo_bolt");
        // The stun is in place before the cast is asked for.
        ArtsStatus.apply(p, ArtsStatus.Kind.STUN, "arcana:static_snap", null, 40, 1);
        assertEquals("arcana.arts.refusal.stunned", Casters.key(assertThrows(IllegalStateException.class,
                () -> MAGIC.beginArtsSpell(p, "arcana:echo_bolt"))));
    }
}
