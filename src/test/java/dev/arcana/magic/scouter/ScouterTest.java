/*
 * Drives ScouterService.action with codes 0 and 2 on one mage. Unworn lenses stay inactive, while
 * worn ones activate and send a Scan payload that lists the other player. Once that player's
 * reserve is raised to a million, action 2 shatters the lenses until Scouter.BROKEN_TICKS have
 * passed.
 */
package dev.arcana.magic.scouter;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.server.Mage;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The Scouter lenses, worn, read the power of the players around; an overwhelming one shatters them for a while. */
class ScouterTest {
    private final Mage mage = Mage.join();

    @Test
    void wornLensesScanOthersAndShatterOnAnOverwhelmingPower() {
        Mage other = Mage.join();
        ScouterService.action(mage.player, 0);
        assertFalse(ScouterService.active(mage.player), "not worn");
        mage.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Scouter.item()));
        ScouterService.action(mage.player, 0);
        assertTrue(ScouterService.active(mage.player));
        ScouterPackets.Scan scan = (ScouterPackets.Scan) mage.session.payloads().stream()
                .filter(p -> p instanceof ScouterPackets.Scan).reduce((a, b) -> b).orElseThrow();
        assertTrue(scan.signals().stream().anyMatch(s -> s.uuid().equals(other.player.getUUID())));

        other.line("/arcana build reserve 1000000");
        ScouterService.action(mage.player, 2);
        assertFalse(ScouterService.active(mage.player), "shattered");
        ScouterService.action(mage.player, 0);
        // Before BROKEN_TICKS have passed, action 0 cannot reactivate the lenses.
        assertFalse(ScouterService.active(mage.player), "resealing");
        // One tick past the broken time.
        Mage.tick(Scouter.BROKEN_TICKS + 1);
        ScouterService.action(mage.player, 0);
        assertTrue(ScouterService.active(mage.player));
    }
}
