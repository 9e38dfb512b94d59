package dev.arcana.magic.arts.intermediate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class IntermediateArtsTest {
    /**
     * Fires the art, expects a refusal and returns its message key.
     */
    private static String refusal(ServerPlayer p, String art) {
        return Casters.key(assertThrows(IllegalStateException.class, () -> ArtsSpells.fire(p, art, 0, 0)));
    }

    // Alchemic Breath needs a held potion; breathed out, the harmful potion doses the foe ahead and is used up.
    @Test
    void theBreathDosesTheFoeWithTheHeldPotion() {
        ServerPlayer p = Casters.join("Breather", -26600);
        Zombie z = Casters.zombie(p, 3);
        assertEquals("arcana.alchemic_breath.no_potion", refusal(p, "arcana:alchemic_breath"));
        ItemStack potion = new ItemStack(Items.POTION);
        // The potion's only content is a custom Weakness effect of 400 ticks, with no base potion
        // and no custom colour.
        potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.empty(), Optional.empty(),
                List.of(new MobEffectInstance(MobEffects.WEAKNESS, 400))));
        // The selected hotbar slot makes the potion the main-hand item.
        p.getInventory().setItem(p.getInventory().selected, potion);
        ArtsSpells.fire(p, "arcana:alchemic_breath", 0, 0);
        Game.get().tick(10);
        assertTrue(z.hasEffect(MobEffects.WEAKNESS));
        assertTrue(p.getMainHandItem().isEmpty());
    }

    // Piston Palm needs a creature in reach and throws it away from the caster.
    @Test
    void thePalmThrowsTheCreatureInReach() {
        ServerPlayer p = Casters.join("Palmer", -26900);
        // Refused first, while no creature stands in reach.
        assertEquals("arcana.piston_palm.no_target", refusal(p, "arcana:piston_palm"));
        Zombie z = Casters.zombie(p, 2.5);
        ArtsSpells.fire(p, "arcana:piston_palm", 0, 0);
        Game.get().tick(8);
        assertTrue(z.getZ() > 5, "thrown to " + z.getZ());
    }

    // Borrowed Fuse arms the caster; the next blow brands the foe, whose fuse burns down and blows.
    @Test
    void theArmedBlowLightsAFuseThatBlows() {
        ServerPlayer p = Casters.join("Fuser", -27200);
        Zombie z = Casters.zombie(p, 2);
        ArtsSpells.fire(p, "arcana:borrowed_fuse", 0, 0);
        p.attack(z);
        // Health is read right after the armed blow, so that blow's own damage is not counted
        // against the fuse.
        float struck = z.getHealth();
        // For the first second the fuse only burns and does no damage.
        Game.get().tick(20);
        assertEquals(struck, z.getHealth());
        // By 35 ticks it has blown, taking more than 5 health.
        Game.get().tick(15);
        assertTrue(z.getHealth() < struck - 5);
    }

    // Wayfarer's Hearth is planted on the aimed ground, raises its stone ring and heals the hurt caster within.
    @Test
    void theHearthHealsThoseInsideItsRing() {
        ServerPlayer p = Casters.join("Hearther", -27500);
        // Looking down plants the hearth on ground near the caster, so the caster is inside the
        // ring.
        p.setXRot(60);
        p.setHealth(8);
        ArtsSpells.fire(p, "arcana:wayfarers_hearth", 0, 0);
        Game.get().tick(80);
        Map<?, ?> hearth = (Map<?, ?>) WayfarersHearth.debug(p).get("hearth");
        assertEquals(8, hearth.get("stones"));
        assertTrue((int) hearth.get("healed") > 0);
    }

    // Undertow Ward swallows a creeper's blast inside its sphere: the ground stays whole and the blast is
    // paid for out of the caster's mana.
    @Test
    void theWardSwallowsABlastInsideIt() {
        ServerPlayer p = Casters.join("Warder", -31900);
        p.setXRot(50);
        ArtsSpells.fire(p, "arcana:undertow_ward", 0, 0);
        Creeper creeper = EntityType.CREEPER.create(p.serverLevel());
        // Creeper 3 blocks off on both x and z, about 4.2 blocks from the caster.
        creeper.moveTo(p.getX() + 3, p.getY(), p.getZ() + 3, 0, 0);
        p.serverLevel().addFreshEntity(creeper);
        // A power-3 blast at the creeper itself; the ward must count it as swallowed at once, with
        // no tick.
        p.level().explode(creeper, creeper.getX(), creeper.getY(), creeper.getZ(), 3f, Level.ExplosionInteraction.MOB);
        assertEquals(1, ((Map<?, ?>) UndertowWard.debug(p).get("ward")).get("swallowed"));
        // The block under the creeper, at the heart of the blast, stays grass.
        assertTrue(p.level().getBlockState(creeper.blockPosition().below()).is(Blocks.GRASS_BLOCK));
    }

    // Challenger's Brand brands the foes its ring reaches: they turn on the caster and strike it a quarter lighter.
    @Test
    void brandedFoesTurnOnTheCasterAndHitLighter() {
        ServerPlayer p = Casters.join("Brander", -31000);
        Zombie z = Casters.zombie(p, 5);
        ArtsSpells.fire(p, "arcana:challengers_brand", 0, 0);
        // One second for the brand's ring to reach the zombie 5 blocks off.
        Game.get().tick(20);
        assertEquals(p, z.getTarget());
        float health = p.getHealth();
        p.hurt(p.damageSources().mobAttack(z), 8);
        // 8 less a quarter is 6.
        assertEquals(6, health - p.getHealth(), 0.01);
    }

    // Stampede needs animals near; the horn sends them charging to the aimed ground, trampling the foe in their way.
    @Test
    void theHerdChargesAndTramplesTheFoe() {
        ServerPlayer p = Casters.join("Herder", -32200);
        p.setXRot(20);
        // Refused before any animal is placed.
        assertEquals("arcana.stampede.no_animals", refusal(p, "arcana:stampede"));
        for (int i = 0; i < 3; i++) {
            Cow cow = EntityType.COW.create(p.serverLevel());
            // Three cows side by side, one block apart, 3 blocks back along z.
            cow.moveTo(p.getX() + i, p.getY(), p.getZ() - 3, 0, 0);
            p.serverLevel().addFreshEntity(cow);
        }
        // The zombie stands 12 blocks ahead, in the way of the charge.
        Zombie z = Casters.zombie(p, 12);
        ArtsSpells.fire(p, "arcana:stampede", 0, 0);
        Game.get().tick(40);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    // Omen Lines reads a primed creeper's blast ring around its caster; stepping out of the ring before the blast is a
    // clean slip, which opens a window where the next blow is a critical strike that stuns the foe.
    @Test
    void steppingOutOfAPrimedCreepersRingOpensAStunningStrike() {
        ServerPlayer p = Casters.join("ImOmen", -41000, OmenLines.SPELL);
        primedCreeper(p);
        // Leaves the caster 6 blocks from the creeper, out of its ring.
        p.teleportTo(p.getX(), p.getY(), p.getZ() - 4);
        // The 4 ticks already run plus these 30 outlast a creeper's default 30-tick fuse, so the
        // blast has gone off.
        Game.get().tick(30);
        assertEquals(1, OmenLines.debug(p).get("slips"));
        Zombie z = Casters.zombie(p, 2);
        p.attack(z);
        // The stun shows the window was still open when the blow landed.
        assertTrue(ArtsStatus.has(z, ArtsStatus.Kind.STUN));
    }

    // A caster who never leaves the ring slips nothing: the blast frays the line and no window opens.
    @Test
    void stayingInsideTheRingIsNoSlip() {
        ServerPlayer p = Casters.join("ImOmenStay", -41500, OmenLines.SPELL);
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 4)); // lives through the blast
        primedCreeper(p);
        Game.get().tick(30);
        Map<String, Object> watch = OmenLines.debug(p);
        // 0L, not 0: the opening is held as a long, and List equality compares the boxed values by
        // type.
        assertEquals(List.of(0, 1, 0L), List.of(watch.get("slips"), watch.get("frays"), watch.get("opening")));
    }

    // Omen Lines switched on, then a lit creeper 2 blocks ahead, read into a ring line with the caster inside it.
    private static void primedCreeper(ServerPlayer p) {
        MagicServer.INSTANCE.beginArtsSpell(p, OmenLines.SPELL);
        Game.get().tick(20);
        Creeper creeper = EntityType.CREEPER.create(p.serverLevel());
        creeper.moveTo(p.getX(), p.getY(), p.getZ() + 2, 0, 0);
        // Without AI the creeper stays 2 blocks ahead, with the caster inside its ring.
        creeper.setNoAi(true);
        p.serverLevel().addFreshEntity(creeper);
        // Lit by hand, so the fuse burns without the creeper having to reach the player.
        creeper.ignite();
        // Four ticks let Omen Lines read the primed creeper into a ring line.
        Game.get().tick(4);
    }

    // Gale Rebound: an airborne caster's kick off the wall beside it counts in the chain, and its gust shoves the foe by
    // the wall away (the caster's own flight is the drive its client plays).
    @Test
    void aKickOffAWallShovesTheFoeBesideIt() {
        ServerPlayer p = Casters.join("ImGale", -41100, GaleRebound.SPELL);
        MagicServer.INSTANCE.beginArtsSpell(p, GaleRebound.SPELL);
        Game.get().tick(20);
        Zombie z = wallAndFoe(p, 1);
        // Calls the server's handler directly with the kick message the client would send.
        GaleRebound.request(p, new GaleReboundPackets.Kick(1, p.getLookAngle()));
        // The kick is counted at once, before any tick.
        assertEquals(1, GaleRebound.debug(p).get("kicks"));
        Game.get().tick(8);
        assertTrue(z.getZ() > 3, "shoved to " + z.getZ());
    }

    // From tier 1 a kick toward a foe in reach becomes a knee: the foe is struck and thrown.
    @Test
    void fromTier1AKickAtAFoeKneesAndThrowsIt() {
        ServerPlayer p = Casters.join("ImKnee", -41200, GaleRebound.SPELL);
        // Raises the spell to tier 1 through the command line.
        Game.get().player().line("/arcana build ImKnee ascend " + GaleRebound.SPELL + " 1");
        MagicServer.INSTANCE.beginArtsSpell(p, GaleRebound.SPELL);
        Game.get().tick(20);
        Zombie z = wallAndFoe(p, 1.2);
        // Looking 45 degrees down aims the kick at the foe on the ground below the lifted caster.
        p.setXRot(45);
        GaleRebound.request(p, new GaleReboundPackets.Kick(1, p.getLookAngle()));
        Game.get().tick(8);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(z.getZ() > 3, "thrown to " + z.getZ());
    }

    // A stone wall east of the player, the player lifted into the air beside it, a still zombie `ahead` on the ground.
    private static Zombie wallAndFoe(ServerPlayer p, double ahead) {
        // The wall is two stone blocks high, from y -58, one block east of the caster.
        BlockPos wall = BlockPos.containing(p.getX() + 1, -58, 0);
        p.serverLevel().setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        p.serverLevel().setBlock(wall.above(), Blocks.STONE.defaultBlockState(), 3);
        Zombie z = Casters.zombie(p, ahead);
        p.teleportTo(p.getX(), -58, p.getZ());
        // Marked airborne, since a kick counts only for an airborne caster.
        p.setOnGround(false);
        return z;
    }

    // Packbond links the caster's tamed wolves (armoured); the caster's blow on a foe calls a linked wolf to blink
    // beside the foe and bite it.
    @Test
    void theOwnersBlowCallsALinkedWolfToBite() {
        ServerPlayer p = Casters.join("ImPack", -41300, Packbond.SPELL);
        Wolf w = wolf(p, 3, -3);
        MagicServer.INSTANCE.beginArtsSpell(p, Packbond.SPELL);
        Game.get().tick(20);
        // Armour value 6 shows the link armoured the wolf.
        assertEquals(6, w.getArmorValue());
        Zombie z = Casters.zombie(p, 2);
        // The position is kept before the blow, since the blow may knock the foe back.
        Vec3 struck = z.position();
        p.attack(z);
        Game.get().tick(8);
        // The wolf was left still at (3, -3) and must end within 2 blocks of where the foe was
        // struck.
        assertTrue(w.position().distanceTo(struck) < 2, "wolf at " + w.position());
        assertTrue(z.getHealth() < z.getMaxHealth() - 3, "health " + z.getHealth());
    }

    // From tier 1, casting Packbond again while it is on, aimed at a linked wolf, trades places with it.
    @Test
    void fromTier1CastingAgainAtAWolfTradesPlaces() {
        ServerPlayer p = Casters.join("ImSwap", -41400, Packbond.SPELL);
        Game.get().player().line("/arcana build ImSwap ascend " + Packbond.SPELL + " 1");
        Wolf w = wolf(p, 0, 5);
        MagicServer.INSTANCE.beginArtsSpell(p, Packbond.SPELL);
        Game.get().tick(20);
        // A slight downward look aims at the wolf 5 blocks ahead.
        p.setXRot(20);
        // Assigns Packbond to 3, then begins a cast on 3 with no spell named, so the cast goes
        // through the assignment.
        MagicServer.INSTANCE.request(p, new MagicPackets.Request(MagicPackets.Action.ASSIGN, Packbond.SPELL, 3, ""));
        MagicServer.INSTANCE.request(p, new MagicPackets.Request(MagicPackets.Action.CAST_BEGIN, "", 3, ""));
        // The caster started at z 0.5 and the wolf at 5.5; after the trade each stands where the
        // other was.
        assertEquals(5.5, p.getZ(), 0.01);
        assertEquals(0.5, w.getZ(), 0.01);
    }

    // A still wolf tamed by the player, standing (dx, dz) from it.
    private static Wolf wolf(ServerPlayer p, double dx, double dz) {
        Wolf w = EntityType.WOLF.create(p.serverLevel());
        w.moveTo(p.getX() + dx, p.getY(), p.getZ() + dz, 0, 0);
        w.tame(p);
        // Without AI the wolf never moves by itself, so its position shows only what the spell
        // did.
        w.setNoAi(true);
        p.serverLevel().addFreshEntity(w);
        return w;
    }
}
