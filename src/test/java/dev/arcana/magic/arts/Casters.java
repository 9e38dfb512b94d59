package dev.arcana.magic.arts;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.mobspells.MobCasters;
import dev.arcana.text.Keyed;
import host.Game;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

// Test players for the Arts: joined fresh, set up by the operator's /arcana build commands.
public final class Casters {
    /**
     * Only static helpers; never instantiated.
     */
    private Casters() {}

    // A new player at (x, -60, 0) looking south, knowing each spell at full mastery, with 5000 magicules.
    public static ServerPlayer join(String name, int x, String... spells) {
        Game game = Game.get();
        ServerPlayer p = game.join(name).player();
        Game.Session op = game.player();
        for (String spell : spells) {
            // Learned first, then given mastery 10000 as a separate command.
            op.line("/arcana build " + name + " learn " + spell);
            op.line("/arcana build " + name + " mastery " + spell + " 10000");
        }
        op.line("/arcana build " + name + " reserve 5000");
        op.line("/arcana build " + name + " magicule 5000");
        // The +0.5 centres the player on its block. Yaw 0 faces south (+z), which is where
        // zombie() and aimed casts put things.
        p.teleportTo(p.serverLevel(), x + 0.5, -60, 0.5, 0, 0);
        return p;
    }

    // A zombie standing still `ahead` blocks in front of the player (never rolled as a mob spell caster), helmed so
    // the sun never sets it burning.
    public static Zombie zombie(ServerPlayer p, double ahead) {
        Zombie z = EntityType.ZOMBIE.create(p.serverLevel());
        // Yaw 180 faces the zombie north, back at the player.
        z.moveTo(p.getX(), p.getY(), p.getZ() + ahead, 180, 0);
        // Without AI it stays on the spot the test measures from.
        z.setNoAi(true);
        z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        z.getPersistentData().putBoolean(MobCasters.ROLLED, true);
        // Added only after the helmet and ROLLED mark are set, so it enters the world with both.
        p.serverLevel().addFreshEntity(z);
        return z;
    }

    // A core Caster moved to (x, -60, 0) looking south, on the Arts' own stretch of the world, away from the players other
    // test classes place at positive x.
    public static Caster away(Caster c, int x) {
        c.player.teleportTo(c.player.serverLevel(), x + 0.5, -60, 0.5, 0, 0);
        return c;
    }

    // The translation key a refusal carries.
    public static String key(Throwable refusal) {
        // Anything that isn't a keyed, translatable refusal falls back to its string. An
        // unexpected exception then shows in the assertion message instead of matching a key.
        return refusal instanceof Keyed k && k.text().getContents() instanceof TranslatableContents t ? t.getKey() : String.valueOf(refusal);
    }
}
