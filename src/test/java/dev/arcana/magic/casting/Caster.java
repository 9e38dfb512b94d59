package dev.arcana.magic.casting;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.network.MagicPackets.Action;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;

import host.Game;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;

/** A fresh player of the started game, alone on its own patch of the flat world, learning and casting spells. */
public final class Caster {
    /**
     * This counts joins across the whole run, so each player gets its own name and its own patch.
     */
    private static int joined;
    public final Game.Session session;
    public final ServerPlayer player;

    private Caster(Game.Session session) {
        this.session = session;
        this.player = session.player();
    }

    /** Joins a new player 1000 blocks east of the last one, opped, facing south (+z), with a deep magicule pool, and
     *  forgets its random starter spell, so it begins knowing none. */
    public static Caster join() {
        Game game = Game.get();
        // Pre-increment makes the first caster Mage1, placed at x 1000.5.
        Caster caster = new Caster(game.join("Mage" + ++joined));
        // The player is opped so it may run the /arcana commands that follow.
        game.server().getPlayerList().op(caster.player.getGameProfile());
        // Placement is x = joined * 1000 + 0.5 and z = 0.5, block centres, so the third caster
        // stands at 3000.5. Yaw 0 faces +z.
        caster.player.teleportTo(caster.player.serverLevel(), joined * 1000 + 0.5, caster.player.getY(), 0.5, 0, 0);
        caster.player.setYHeadRot(0);
        caster.line("/arcana build reserve 100000");
        caster.line("/arcana build magicule 100000");
        // Slot 0 holds the random starter spell, and forgetting it leaves the caster knowing none.
        caster.line("/arcana build forget " + caster.profile().slots[0]);
        return caster;
    }

    /** Tilts the view down by the given degrees. */
    public Caster look(float pitch) {
        player.setXRot(pitch);
        return this;
    }

    /** How many blocks of the kind lie within the given distance of the player's feet. */
    public int count(net.minecraft.world.level.block.Block block, int radius) {
        // This scans a cube of side 2 * radius + 1, so radius 8 checks 17³ = 4913 blocks.
        int found = 0;
        for (var pos : net.minecraft.core.BlockPos.betweenClosed(player.blockPosition().offset(-radius, -radius, -radius),
                player.blockPosition().offset(radius, radius, radius))) {
            if (player.level().getBlockState(pos).is(block)) found++;
        }
        return found;
    }

    public static void tick(int n) {
        Game.get().tick(n);
    }

    /** The player quits, which ends whatever it left running. */
    public void leave() {
        session.leave();
    }

    public void line(String line) {
        session.line(line);
    }

    /** Learns the spell with full mastery, which lifts its rank limit. */
    public Caster learn(String spell) {
        line("/arcana build learn " + spell);
        line("/arcana build mastery " + spell + " 10000");
        return this;
    }

    public MagicProfile profile() {
        return MagicServer.INSTANCE.profile(player);
    }

    /** Puts the spell in slot 0 and presses the cast key, as the client does. */
    public void cast(String spell) {
        // ASSIGN must come before CAST_BEGIN, because the begin request names no spell and reads
        // it from slot 0.
        request(Action.ASSIGN, spell, 0);
        request(Action.CAST_BEGIN, "", 0);
    }

    /** Keeps the cast key held for n ticks, then lets go. */
    public void hold(int ticks) {
        for (int i = 0; i < ticks; i++) {
            request(Action.CAST_HOLD, "", 0);
            tick(1);
        }
        // CAST_END goes out only after the last held tick.
        request(Action.CAST_END, "", 0);
    }

    public void request(Action action, String id, int slot) {
        MagicServer.INSTANCE.request(player, new MagicPackets.Request(action, id, slot, ""));
    }

    public String ability() {
        return AbilityManager.INSTANCE.abilityOf(player.getUUID());
    }

    /** A zombie that stands still, the given distance straight ahead of the player (never rolled as a mob caster). */
    public Zombie target(double distance) {
        return place(EntityType.ZOMBIE, distance);
    }

    public <T extends Mob> T place(EntityType<T> type, double distance) {
        ServerLevel level = player.serverLevel();
        T mob = type.create(level);
        // With AI off the mob stays where placed. ROLLED marks it as already rolled, so it is
        // never made a mob caster.
        mob.setNoAi(true);
        mob.getPersistentData().putBoolean(dev.arcana.magic.mobspells.MobCasters.ROLLED, true);
        // Yaw 180 turns the mob to face back toward the player.
        mob.moveTo(player.getX(), player.getY(), player.getZ() + distance, 180, 0);
        level.addFreshEntity(mob);
        return mob;
    }

    /** The text key of the last error notice the player was sent, or null. */
    public String refusal() {
        // Later notices overwrite earlier ones, so the newest ERROR notice with a translatable
        // message wins, and the result is null if there is none.
        String key = null;
        for (var payload : session.payloads()) {
            if (payload instanceof MagicPackets.Notice notice && notice.kind().equals("ERROR")
                    && notice.message().getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents text) {
                key = text.getKey();
            }
        }
        return key;
    }
}
