package dev.arcana.magic.shield;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class ShieldTest {
    // Job: casting Protection Shield at the ground raises a core that lights its dome; the dome keeps strangers from
    // breaking the ground inside while its owner still may; an admin's `shield remove` takes core and dome away.
    @Test
    void raisedCoreProtectsItsDomeUntilRemoved() {
        // look(60) points the owner down at the ground, where the shield must be cast.
        Caster owner = Caster.join().learn("arcana:protection_shield").look(60);
        Caster stranger = Caster.join();
        owner.cast("arcana:protection_shield");
        owner.hold(60);
        Caster.tick(20);
        ServerLevel level = owner.player.serverLevel();
        // Picks the owner's dome by UUID, since other tests' domes share the level's records.
        ShieldRecords.Dome dome = ProtectionShields.records(level).domes.values().stream()
                .filter(d -> d.owner.equals(owner.player.getUUID())).findFirst().orElseThrow();
        BlockPos core = dome.block();
        assertTrue(level.getBlockState(core).getValue(ShieldCoreBlock.LIT));
        BlockPos ground = owner.player.blockPosition().below();
        // The stranger stands inside the dome, 2 blocks east of the owner's ground block.
        stranger.player.teleportTo(level, ground.getX() + 2.5, ground.getY() + 1, ground.getZ() + 0.5, 0, 0);
        // A refused break returns false, and the block must still be there.
        assertFalse(stranger.player.gameMode.destroyBlock(ground.offset(2, 0, 0)));
        assertFalse(level.getBlockState(ground.offset(2, 0, 0)).isAir());
        // The owner breaks a block 2 blocks west, inside the same dome.
        assertTrue(owner.player.gameMode.destroyBlock(ground.offset(-2, 0, 0)));
        // The game's own player runs the removal, as the admin.
        Game.get().player().line("/arcana shield remove " + core.getX() + " " + core.getY() + " " + core.getZ());
        assertFalse(level.getBlockState(core).is(ShieldContent.CORE));
        // Once the dome is gone the stranger may break the block it refused before.
        assertTrue(stranger.player.gameMode.destroyBlock(ground.offset(2, 0, 0)));
    }
}
