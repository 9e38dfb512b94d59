package dev.arcana.magic.ancient.client;

import dev.arcana.magic.ancient.EchoMoth;
import dev.arcana.magic.client.CreatureShapeLooks;
import dev.arcana.magic.client.WildShapeLooks;

/**
 * The look of a player shaped as an echo moth: the moth body follows the player and is animated each tick.
 */
public final class MothShape implements WildShapeLooks.Look {

    @Override
    public void tick(WildShapeLooks.Puppet p) {
        // Only a body that is an EchoMoth is driven. Any other body is left alone.
        if (!(p.body() instanceof EchoMoth moth)) return;
        // The moth is moved to the player before it is animated, so this tick's look starts from
        // the current position.
        CreatureShapeLooks.follow(moth, p.player());
        // The own-view setting decides each tick which look drives the moth.
        if (CreatureShapeLooks.ownView(p.player())) AncientLook.of(moth).tick(moth); else AncientClient.moth(moth);
    }
}
