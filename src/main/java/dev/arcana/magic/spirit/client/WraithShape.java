package dev.arcana.magic.spirit.client;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.client.CreatureShapeLooks;
import dev.arcana.magic.client.WildShapeLooks;
import dev.arcana.magic.spirit.HollowWraith;

import net.minecraft.world.entity.player.Player;

/**
 * The wraith worn as a wild shape: keeps the body on the player and shows the player's casting and swings as
 * the wraith's own actions.
 */
public final class WraithShape implements WildShapeLooks.Look {
    @Override
    public void tick(final WildShapeLooks.Puppet p) {
        if (!(p.body() instanceof HollowWraith w)) return;
        final Player player = p.player();
        CreatureShapeLooks.follow(w, player);
        final var look = WraithLook.of(w);
        look.standIn = true;
        final long now = player.level().getGameTime();
        // While the player's spell shows, hold the jaw open; a swing bites; otherwise finished actions return to idle.
        final ArtsVisuals.Effect cast = ArtsClient.showing(668, 0, player.getUUID());
        if (cast != null) {
            if (w.action() != 2 || w.actionStart() != cast.born()) {
                w.showAction(2, cast.born());
            }
        } else if (p.swung()) {
            w.showAction(6, now);
        } else if (w.action() == 2 && w.actionAge(0) > 40
                || w.action() == 6 && w.actionAge(0) > 9) {
            w.showAction(0, now);
        }
        // Head not drawn recently: nothing to follow, so the path and trails are dropped.
        if (look.seenAt < 0 || now - look.seenAt > 6) {
            look.path.clear();
            look.trailLeft.clear();
            look.trailRight.clear();
            return;
        }
        WraithClient.tick(w);
    }
}
