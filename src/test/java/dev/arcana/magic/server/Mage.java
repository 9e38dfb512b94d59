package dev.arcana.magic.server;

import dev.arcana.magic.eyes.EyeService;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.network.MagicPackets.Action;
import host.Game;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;

/** A fresh opped player of the started game, on its own spot 300 blocks from the others (in a lane of its own, 4000 blocks from the Casters'), and what the mod tells it. */
public final class Mage {
    /**
     * Counts every join, misfits included, so each mage gets a new name and spot: the third is
     * "Arcanist3" at x 900.5.
     */
    private static int joined;
    public final Game.Session session;
    public final ServerPlayer player;

    private Mage(Game.Session session) {
        this.session = session;
        this.player = session.player();
    }

    /** Joins until the mage is born with no eye (its title would hide the journey's) and its random starter spell is
     *  not the fireball that the tests learn, teach and read. */
    public static Mage join() {
        Mage mage;
        // A rejected mage is not removed; it stays in the game at its own spot.
        do mage = joinAny();
        while (mage.profile().spells.contains("arcana:fireball") || !EyeService.state(mage.player).known.isEmpty());
        return mage;
    }

    private static Mage joinAny() {
        Game game = Game.get();
        Mage mage = new Mage(game.join("Arcanist" + ++joined));
        // Opped so the mage's own lines can run admin commands such as /arcana build.
        game.server().getPlayerList().op(mage.player.getGameProfile());
        // Lands on a block centre: x = joined * 300 + 0.5, in the lane at z -4000.5, keeping the
        // height it joined at.
        mage.player.teleportTo(mage.player.serverLevel(), joined * 300 + 0.5, mage.player.getY(), -4000.5, 0, 0);
        return mage;
    }

    public static void tick(int n) {
        Game.get().tick(n);
    }

    public MagicProfile profile() {
        return MagicServer.INSTANCE.profile(player);
    }

    public void line(String line) {
        session.line(line);
    }

    /** A request as the client sends it; the server takes one of each action a tick. */
    public void request(Action action, String id, int slot, String text) {
        MagicServer.INSTANCE.request(player, new MagicPackets.Request(action, id, slot, text));
    }

    /** The notices of this kind the mod sent, as translation keys (or the literal text). */
    public List<String> notices(String kind) {
        // The pattern variable n is out of scope inside map, so the payload is cast again there.
        return session.payloads().stream().filter(p -> p instanceof MagicPackets.Notice n && n.kind().equals(kind))
                .map(p -> key(((MagicPackets.Notice) p).message())).toList();
    }

    public static String key(Component text) {
        // Translatable text gives its key and anything else its literal string, so tests compare
        // keys and not language.
        return text.getContents() instanceof TranslatableContents t ? t.getKey() : text.getString();
    }
}
