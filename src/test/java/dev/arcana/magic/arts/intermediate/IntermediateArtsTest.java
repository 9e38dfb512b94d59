package dev.arcana.magic.arts.intermediate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class IntermediateArtsTest {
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
        potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.empty(), Optional.empty(),
                List.of(new MobEffectInstance(MobEffects.WEAKNESS, 400))));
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
        float struck = z.getHealth();
        Game.get().tick(20);
        assertEquals(struck, z.getHealth());
        Game.get().tick(15);
        assertTrue(z.getHealth() < struck - 5);
    }

    // Wayfarer's Hearth is planted on the aimed ground, raises its stone ring and heals the hurt caster within.
    @Test
    void theHearthHealsThoseInsideItsRing() {
        ServerPlayer p = Casters.join("Hearther", -27500);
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
        creeper.moveTo(p.getX() + 3, p.getY(), p.getZ() + 3, 0, 0);
        p.serverLevel().addFreshEntity(creeper);
        p.level().explode(creeper, creeper.getX(), creeper.getY(), creeper.getZ(), 3f, Level.ExplosionInteraction.MOB);
        assertEquals(1, ((Map<?, ?>) UndertowWard.debug(p).get("ward")).get("swallowed"));
        assertTrue(p.level().getBlockState(creeper.blockPosition().below()).is(Blocks.GRASS_BLOCK));
    }

    // Challenger's Brand brands the foes its ring reaches: they turn on the caster and strike it a quarter lighter.
    @Test
    void brandedFoesTurnOnTheCasterAndHitLighter() {
        ServerPlayer p = Casters.join("Brander", -31000);
        Zombie z = Casters.zombie(p, 5);
        ArtsSpells.fire(p, "arcana:challengers_brand", 0, 0);
        Game.get().tick(20);
        assertEquals(p, z.getTarget());
        float health = p.getHealth();
        p.hurt(p.damageSources().mobAttack(z), 8);
        assertEquals(6, health - p.getHealth(), 0.01);
    }

    // Stampede needs animals near; the horn sends them charging to the aimed ground, trampling the foe in their way.
    @Test
    void theHerdChargesAndTramplesTheFoe() {
        ServerPlayer p = Casters.join("Herder", -32200);
        p.setXRot(20);
        assertEquals("arcana.stampede.no_animals", refusal(p, "arcana:stampede"));
        for (int i = 0; i < 3; i++) {
            Cow cow = EntityType.COW.create(p.serverLevel());
            cow.moveTo(p.getX() + i, p.getY(), p.getZ() - 3, 0, 0);
            p.serverLevel().addFreshEntity(cow);
        }
        Zombie z = Casters.zombie(p, 12);
        ArtsSpells.fire(p, "arcana:stampede", 0, 0);
        Game.get().tick(40);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }
}
