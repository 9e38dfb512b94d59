package dev.arcana.magic.king;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

class KingTest {
    /** A fresh caster, 20000 blocks off the line the other tests' players stand on: these spells tear the ground. */
    private static Caster join() {
        Caster c = Caster.join();
        // Only Z changes, so the player keeps the X and height they joined at; the .5 stands them
        // mid-block.
        c.player.teleportTo(c.player.getX(), c.player.getY(), 20000.5);
        return c;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> fields(Caster mage) {
        return (List<Map<String, Object>>) KingSpells.debug(mage.player).get("fields");
    }

    // Job: Earthquake Crown shakes the aimed ground apart and hurts the zombie standing there.
    @Test
    void earthquakeCrownBreaksTheGroundAndHurtsTheZombie() {
        Caster mage = join().learn("arcana:earthquake_crown").look(20);
        Zombie zombie = mage.target(10);
        mage.cast("arcana:earthquake_crown");
        mage.hold(30);
        // The quake strikes grounded enemies every 12 ticks: four strikes, in case the broken ground has one in the air.
        Caster.tick(40);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        // The (int) cast needs "destroyed" to hold an Integer; any other type throws.
        assertTrue((int) fields(mage).getFirst().get("destroyed") > 0);
        mage.leave();
    }

    // Job: the ground an Earthquake Crown throws strikes as earth: the zombie is hurt by the arcana:king_earth damage type.
    @Test
    void earthquakeCrownStrikesWithKingEarth() {
        Caster mage = join().learn("arcana:earthquake_crown").look(20);
        Zombie zombie = mage.target(10);
        // Every hit is kept: a zombie thrown into the broken ground may take a fall after the quake's blow.
        List<DamageSource> hits = new ArrayList<>();
        // The listener records only this zombie's hits, so damage elsewhere on the shared bus is
        // ignored.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingDamageEvent.Post.class, e -> { if (e.getEntity() == zombie) hits.add(e.getSource()); });
        mage.cast("arcana:earthquake_crown");
        mage.hold(30);
        // The quake strikes grounded enemies every 12 ticks: four strikes, in case the broken ground has one in the air.
        Caster.tick(40);
        // One hit carrying arcana:king_earth is enough; other hits, such as a fall, are not
        // checked.
        assertTrue(hits.stream().anyMatch(s -> s.is(ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.parse("arcana:king_earth")))));
        mage.leave();
    }

    // Job: a "protect" mark chosen in the King menu is kept in the saved data and keeps the ground under it whole while
    // a tier-2 crown quakes around it.
    @Test
    void protectedMarkKeepsItsGround() {
        Caster mage = join().learn("arcana:earthquake_crown").look(40);
        // Raises the crown to tier 2, the tier the protect mark is tested at.
        mage.line("/arcana build ascend arcana:earthquake_crown 2");
        KingMenus.choose(mage.player, "arcana:earthquake_crown", "protect");
        KingData data = KingData.get(mage.player.server);
        BlockPos mark = data.choices(mage.player.getUUID()).marks.getFirst().at().pos();
        var provider = mage.player.registryAccess();
        // Round trip through NBT: the marks must compare equal after save and load.
        KingData reloaded = KingData.load(data.save(new net.minecraft.nbt.CompoundTag(), provider), provider);
        assertEquals(data.choices(mage.player.getUUID()).marks, reloaded.choices(mage.player.getUUID()).marks);
        mage.cast("arcana:earthquake_crown");
        mage.hold(30);
        Caster.tick(30);
        int inside = 0, outside = 0;
        // Scans a 41x41 square one block below the mark and counts air: none may lie inside radius
        // 10 of mark.below(), and some must lie outside it.
        for (BlockPos pos : BlockPos.betweenClosed(mark.offset(-20, -1, -20), mark.offset(20, -1, 20))) {
            if (!mage.player.level().getBlockState(pos).isAir()) continue;
            // distSqr below 100 means within 10 blocks; an offset of (6, 0, 8) gives 36 + 64 =
            // 100, which counts as outside.
            if (pos.distSqr(mark.below()) < 100) inside++;
            else outside++;
        }
        assertEquals(0, inside);
        assertTrue(outside > 0);
        mage.leave();
    }

    // Job: Spatial Rupture opens cracks that let creatures through; dismissed from the menu, it closes and they
    // crumble.
    @Test
    void spatialRuptureBringsCreaturesUntilDismissed() {
        Caster mage = join().learn("arcana:spatial_rupture").look(20);
        mage.cast("arcana:spatial_rupture");
        mage.hold(30);
        Caster.tick(10);
        assertTrue(RuptureSummons.ownerCount(mage.player) > 0);
        KingMenus.choose(mage.player, "arcana:spatial_rupture", "dismiss");
        // Dismissing must empty the fields at once, before any tick; the creatures get 45 ticks to
        // crumble.
        assertTrue(fields(mage).isEmpty());
        Caster.tick(45);
        assertEquals(0, RuptureSummons.ownerCount(mage.player));
    }

    // Job: a Citadel of Mercy takes the blows struck at its caster from outside its walls, not those from within.
    @Test
    void citadelTakesBlowsFromOutside() {
        Caster mage = join().learn("arcana:citadel_of_mercy");
        mage.cast("arcana:citadel_of_mercy");
        mage.hold(30);
        // A zombie 100 blocks off strikes from outside the walls, so the citadel takes the blow
        // and health stays full.
        mage.player.hurt(mage.player.damageSources().mobAttack(mage.target(100)), 5F);
        assertEquals(mage.player.getMaxHealth(), mage.player.getHealth());
        // A zombie 3 blocks off strikes from within, so the caster takes the full 5.
        mage.player.hurt(mage.player.damageSources().mobAttack(mage.target(3)), 5F);
        assertEquals(mage.player.getMaxHealth() - 5F, mage.player.getHealth());
        mage.leave();
    }
}
