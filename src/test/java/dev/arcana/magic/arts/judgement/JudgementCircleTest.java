/*
 * Checks that Judgement Circle, once its warning delay has run out, hurts a zombie standing inside
 * it but leaves a cow beside the caster at full health.
 */
package dev.arcana.magic.arts.judgement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class JudgementCircleTest {
    // After its warning delay the circle strikes a monster inside it and spares a harmless beast.
    @Test
    void theCircleStrikesMonstersAndSparesBeasts() {
        ServerPlayer p = Casters.join("Judge", -22100);
        Zombie z = Casters.zombie(p, 4);
        Cow cow = EntityType.COW.create(p.serverLevel());
        cow.moveTo(p.getX() + 3, p.getY(), p.getZ(), 0, 0);
        // With its AI off, the cow cannot wander out of the circle before the strike, so its full
        // health shows it was spared.
        cow.setNoAi(true);
        p.serverLevel().addFreshEntity(cow);
        ArtsSpells.fire(p, JudgementCircle.SPELL, 0, 0);
        // The "left" debug value is read as a Number and one tick is added, so the strike tick has
        // surely passed.
        Game.get().tick(((Number) JudgementCircle.debug(p).get("left")).intValue() + 1);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertEquals(cow.getMaxHealth(), cow.getHealth());
    }
}
