/*
 * Casts call_nimbus and holds it for 40 ticks, then counts Nimbus entities within 32 blocks of the
 * caster; exactly one must be there.
 */
package dev.arcana.magic.nimbus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.arcana.magic.casting.Caster;

import org.junit.jupiter.api.Test;

class NimbusTest {
    @Test
    void callingTheNimbusBringsOneCloud() {
        Caster mage = Caster.join().learn("arcana:call_nimbus");
        mage.cast("arcana:call_nimbus");
        mage.hold(40);
        assertEquals(1, mage.player.level().getEntitiesOfClass(Nimbus.class, mage.player.getBoundingBox().inflate(32)).size());
    }
}
