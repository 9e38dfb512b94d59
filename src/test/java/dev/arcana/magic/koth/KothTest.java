package dev.arcana.magic.koth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.progression.ProgressionData;
import java.nio.file.Files;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class KothTest {
    /** The arena model an admin drops into the config folder: a 3x3 stone cross round the centre. */
    private static void writeModel() throws Exception {
        CompoundTag model = new CompoundTag();
        model.putInt("Version", 1);
        model.putInt("Width", 3);
        model.putInt("Height", 1);
        model.putInt("Length", 3);
        model.putInt("CentreX", 1);
        model.putInt("CentreZ", 1);
        // One palette index per cell, Width*Height*Length = 9 entries; 0 is air and 1 is stone, a
        // plus shape whose middle is the centre (1, 1).
        model.putByteArray("Blocks", new byte[]{0, 1, 0, 1, 1, 1, 0, 1, 0});
        ListTag palette = new ListTag();
        palette.add(StringTag.valueOf("minecraft:air"));
        palette.add(StringTag.valueOf("minecraft:stone"));
        model.put("Palette", palette);
        // The config folder may not exist yet on a fresh run.
        Files.createDirectories(KothPlacement.arenaFile().getParent());
        NbtIo.writeCompressed(model, KothPlacement.arenaFile());
    }

    private static void onHill(ServerPlayer player, BlockPos centre) {
        // The half-block offsets stand the player mid-block, two blocks above the centre.
        player.teleportTo(centre.getX() + 0.5, centre.getY() + 2, centre.getZ() + 0.5);
    }

    // Job: an admin surveys a spot and places the arena from the model file; a player alone on the hill for 30 s
    // takes it, a rival beside the holder contests it (no capture); a rival who dies there is banned from the zone
    // and pushed out when coming back (hill and bans kept in the saved data); a minute held pays the holder from the
    // day's pool; undo puts the ground back.
    @Test
    void placedHillIsTakenContestedAndUndone() throws Exception {
        writeModel();
        Caster admin = Caster.join(), rival = Caster.join();
        // Far from every other test's players: the zone reaches 300 blocks, and anyone there counts.
        admin.player.teleportTo(-15000.5, admin.player.getY(), -15000.5);
        admin.line("/arcana koth survey");
        Caster.tick(40);
        admin.line("/arcana koth place");
        KothArena arena = KingOfTheHill.arena(admin.player.server);
        // Placement runs over ticks, so this waits up to 400 ticks for it to finish.
        for (int i = 0; i < 400 && !arena.placed(); i++) Caster.tick(1);
        BlockPos centre = arena.centre;
        assertTrue(admin.player.level().getBlockState(centre).is(Blocks.STONE));
        onHill(admin.player, centre);
        // One second past the capture time, at 20 ticks a second.
        Caster.tick(20 * KingOfTheHill.CAPTURE_SECONDS + 20);
        assertEquals(admin.player.getUUID(), arena.holder);
        onHill(rival.player, centre);
        Caster.tick(100);
        // A second player on the hill contests it: no challenger is recorded and the holder keeps
        // it.
        assertNull(arena.challenger);
        assertEquals(admin.player.getUUID(), arena.holder);
        // Float.MAX_VALUE with a generic kill makes sure the rival dies on the hill.
        rival.player.hurt(rival.player.damageSources().genericKill(), Float.MAX_VALUE);
        rival.line("!respawn");
        // Respawning gives a new player object, so the ban and the later checks use this one.
        ServerPlayer back = rival.session.player();
        assertTrue(KingOfTheHill.banLeft(back) > 0);
        KothArena saved = KothArena.load(arena.save(new CompoundTag(), back.registryAccess()), back.registryAccess());
        assertEquals(centre, saved.centre);
        assertEquals(arena.holder, saved.holder);
        assertEquals(arena.bans, saved.bans);
        onHill(back, centre);
        Caster.tick(10);
        // Ten ticks after returning, the banned player must stand beyond ZONE_RADIUS.
        assertTrue(arena.distance(back.position()) > KothArena.ZONE_RADIUS);
        Caster.tick(20 * KingOfTheHill.REWARD_SECONDS + 20);
        double left = admin.profile().growth.hillLeft(ProgressionData.clock());
        // A rewarded minute must draw at least REWARD_CAPACITY from the day's pool; the + 1 leaves
        // a margin of one.
        assertTrue(left <= KingOfTheHill.POOL - KingOfTheHill.REWARD_CAPACITY + 1);
        admin.line("/arcana koth undo");
        // The undo also runs over ticks and gets up to 400 of them.
        for (int i = 0; i < 400 && arena.placed(); i++) Caster.tick(1);
        assertFalse(arena.placed());
        assertFalse(admin.player.level().getBlockState(centre).is(Blocks.STONE));
    }
}
