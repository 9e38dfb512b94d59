package dev.arcana.magic.arts.newspells;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.casting.Caster;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class NewSpellsTest {
    private static String refusal(ServerPlayer p, String art) {
        return Casters.key(assertThrows(IllegalStateException.class, () -> ArtsSpells.fire(p, art, 0, 0)));
    }

    // Shadow Reprisal arms once; while armed a foe's blow lands a quarter lighter and the caster steps behind it.
    @Test
    void theArmedStanceSoftensTheBlowAndStepsBehindTheFoe() {
        ServerPlayer p = Casters.join("Reprisal", -27800);
        Zombie z = Casters.zombie(p, 2);
        ArtsSpells.fire(p, "arcana:shadow_reprisal", 0, 0);
        // A second cast while armed is refused.
        assertEquals("arcana.shadow_reprisal.armed", refusal(p, "arcana:shadow_reprisal"));
        float health = p.getHealth();
        p.hurt(p.damageSources().mobAttack(z), 8);
        // 8 less a quarter is 6 taken.
        assertEquals(6, health - p.getHealth(), 0.01);
        // The caster has stepped past the zombie along z.
        assertTrue(p.getZ() > z.getZ());
    }

    // A held elemental channel (Cinder Torrent) burns the foe in its beam; a second channel is refused meanwhile.
    @Test
    void aHeldChannelBurnsTheFoeAndExcludesAnother() {
        // Cinder Torrent is learned and the caster moved to x -36200 before the channel is held.
        Caster c = Casters.away(Caster.join().learn("arcana:cinder_torrent"), -36200);
        Zombie z = Casters.zombie(c.player, 5);
        c.cast("arcana:cinder_torrent");
        c.hold(30);
        assertTrue(z.getHealth() < z.getMaxHealth() && z.isOnFire());
        // Rime Ray, another elemental channel, is refused while this one is held.
        assertEquals("arcana.elemental_channel.busy", refusal(c.player, "arcana:rime_ray"));
    }

    // Deepwood Emergence raises a wood of trees on the aimed ground.
    @Test
    void theWoodRisesOnTheAimedGround() {
        ServerPlayer p = Casters.join("Forester", -28400);
        p.setXRot(40);
        ArtsSpells.fire(p, "arcana:deepwood_emergence", 0, 0);
        Game.get().tick(40);
        int logs = 0;
        // A box 25 wide and 21 high, from 4 back to 24 ahead of the caster, around where the
        // downward look lands.
        for (BlockPos pos : BlockPos.betweenClosed(p.blockPosition().offset(-12, 0, -4), p.blockPosition().offset(12, 20, 24))) {
            if (p.level().getBlockState(pos).is(BlockTags.LOGS)) logs++;
        }
        // More than 10 log blocks, so a wood and not a single tree.
        assertTrue(logs > 10, "logs: " + logs);
    }

    // The Circle of Forfeit marks the foes inside it: they are spared while they stay and hurt once they stray out.
    @Test
    void markedFoesAreHurtOnlyOutsideTheCircle() {
        ServerPlayer p = Casters.join("Forfeiter", -28700);
        p.setXRot(40);
        Zombie z = Casters.zombie(p, 3);
        ArtsSpells.fire(p, "arcana:circle_of_forfeit", 0, 0);
        // Still inside after a second, so the zombie is unhurt.
        Game.get().tick(21);
        assertEquals(z.getMaxHealth(), z.getHealth());
        // 15 blocks further along z takes the zombie out of the circle.
        z.teleportTo(z.getX(), z.getY(), z.getZ() + 15);
        Game.get().tick(20);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    // Echo Sanctum echoes every blow a foe takes inside it with a hit of its own.
    @Test
    void blowsInsideTheSanctumEcho() {
        ServerPlayer p = Casters.join("Echoer", -29000);
        p.setXRot(40);
        Zombie z = Casters.zombie(p, 3);
        ArtsSpells.fire(p, "arcana:echo_sanctum", 0, 0);
        // A 2-damage blow; the echo must add more at once, with no tick.
        z.hurt(p.damageSources().generic(), 2);
        assertTrue(z.getHealth() < z.getMaxHealth() - 2);
    }

    // Ember Orbit's balls circle the caster a while, then launch one by one at the foe in sight.
    @Test
    void theOrbitingEmbersLaunchAtTheFoe() {
        ServerPlayer p = Casters.join("Orbiter", -29300);
        Zombie z = Casters.zombie(p, 6);
        ArtsSpells.fire(p, "arcana:ember_orbit", 0, 0);
        // At 10 ticks the embers still circle and the foe is unhurt; by 40 ticks they have
        // launched.
        Game.get().tick(10);
        assertEquals(z.getMaxHealth(), z.getHealth());
        Game.get().tick(30);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    // The Galactic Donut roots the foe it hits, then bursts on it.
    @Test
    void theDonutRootsTheFoeItHits() {
        ServerPlayer p = Casters.join("Donut", -29600);
        Zombie z = Casters.zombie(p, 6);
        ArtsSpells.fire(p, "arcana:galactic_donut", 0, 0);
        // Rooted within half a second; the burst comes later.
        Game.get().tick(10);
        assertTrue(ArtsStatus.has(z, ArtsStatus.Kind.ROOT));
        Game.get().tick(30);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    // While Magebane Infusion lasts, the caster's melee blow siphons magicules from the foe struck.
    @Test
    void anInfusedBlowSiphonsTheFoesMagicules() {
        ServerPlayer p = Casters.join("Siphoner", -34000);
        ServerPlayer foe = Casters.join("Siphoned", -34000);
        foe.teleportTo(foe.serverLevel(), p.getX(), p.getY(), p.getZ() + 2, 180, 0);
        ArtsSpells.fire(p, "arcana:magebane_infusion", 0, 0);
        // Both players' mana is read just before the blow.
        double mine = ManaPool.refresh(p), theirs = ManaPool.refresh(foe);
        p.attack(foe);
        assertTrue(ManaPool.refresh(foe) < theirs);
        // What the foe loses equals what the caster gains.
        assertEquals(theirs - ManaPool.refresh(foe), ManaPool.refresh(p) - mine, 0.01);
    }

    // Spirit Sphere charges above its caster (a second cast meanwhile is refused), then launches and blasts the foe.
    @Test
    void theChargedSphereLaunchesAndBlastsTheFoe() {
        ServerPlayer p = Casters.join("NsSphere", -42100);
        p.setXRot(30);
        Zombie z = Casters.zombie(p, 6);
        ArtsSpells.fire(p, "arcana:spirit_sphere", 0, 0);
        // Refused while the first sphere is still charging.
        assertEquals("arcana.spirit_sphere.busy", refusal(p, "arcana:spirit_sphere"));
        Game.get().tick(15);
        // At 15 ticks the sphere is still charging, so no harm has been done yet.
        assertEquals(z.getMaxHealth(), z.getHealth());
        Game.get().tick(15);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    // Mending Familiar's allay heals its wounded caster (kept hungry: no natural regeneration); a second cast sends
    // the first familiar away.
    @Test
    void theFamiliarHealsItsWoundedCaster() {
        ServerPlayer p = Casters.join("NsFamiliar", -42300);
        // Food level 10 is below the game's natural regeneration threshold, so any health gained
        // comes from the familiar.
        p.getFoodData().setFoodLevel(10);
        p.setHealth(10);
        ArtsSpells.fire(p, "arcana:mending_familiar", 0, 0);
        // Cast twice: the second familiar replaces the first.
        ArtsSpells.fire(p, "arcana:mending_familiar", 0, 0);
        Game.get().tick(20);
        // One allay near means the first was sent away.
        assertEquals(1, p.serverLevel().getEntitiesOfClass(Allay.class, p.getBoundingBox().inflate(8)).size());
        assertTrue(p.getHealth() > 10);
    }

    // A partner joins 3 blocks ahead of the caster, is invited by its Soul Concord and accepts (as its client answers).
    private static Game.Session invited(ServerPlayer p, String partner) {
        Game.Session b = Game.get().join(partner);
        // Yaw 180 turns the partner back toward the caster.
        b.player().teleportTo(p.serverLevel(), p.getX(), p.getY(), p.getZ() + 3, 180, 0);
        ArtsSpells.fire(p, "arcana:soul_concord", 0, 0);
        // Reads the packets the partner's client received and accepts a pending invitation, as
        // that client would.
        for (var payload : b.payloads()) {
            if (payload instanceof ConcordPackets.State s && s.pending()) {
                SoulConcord.request(b.player(), new ConcordPackets.Request(s.session(), "accept", ""));
            }
        }
        return b;
    }

    // Once the formation of an accepted Soul Concord completes, the two share one body: the partner rides the caster,
    // whose maximum health holds both.
    @Test
    void anAcceptedConcordFusesTheTwoIntoOneBody() {
        ServerPlayer p = Casters.join("NsConcord", -42500);
        ServerPlayer partner = invited(p, "NsPartner").player();
        // 72 ticks let the formation run to completion.
        Game.get().tick(72);
        assertTrue(SoulConcord.active(p) && SoulConcord.co(partner));
        assertEquals(p, partner.getVehicle());
        // 40 is the two players' default 20 health each, held together.
        assertEquals(40, p.getMaxHealth(), 0.01);
    }

    // Soul Concord's refusals: nobody in sight; a blow taken during the formation breaks it off.
    @Test
    void aConcordNeedsAPartnerAndAnUnbrokenFormation() {
        ServerPlayer p = Casters.join("NsLoner", -42700);
        assertEquals("arcana.soul_concord.no_target", refusal(p, "arcana:soul_concord"));
        invited(p, "NsJilted");
        // Five ticks in, the formation is still under way.
        Game.get().tick(5);
        assertTrue(ConcordFormation.busy(p));
        // Even 1 generic damage breaks the formation off.
        p.hurt(p.damageSources().generic(), 1);
        assertFalse(ConcordFormation.busy(p));
    }
}
