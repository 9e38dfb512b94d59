package dev.arcana.magic.pocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.text.ArcanaText;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Turns an owner's pocket whitelist on, adds a guest and then the owner himself, and checks that
 * the cell lists only the guest. Removing the guest twice gives a removed reply, then a
 * not-on-list reply. Afterwards the guest is refused while the owner is still admitted.
 */
class PocketWhitelistTest {
    // Job: `/arcana pocket whitelist on|add|remove` decides who may be inside the owner's pocket; himself never listed.
    @Test
    void theWhitelistAdmitsOnlyListedGuests() {
        Caster owner = Caster.join(), guest = Caster.join();
        var id = owner.player.getUUID();
        owner.line("/arcana pocket whitelist on");
        owner.line("/arcana pocket whitelist add " + guest.player.getGameProfile().getName());
        // Adding the owner's own name must leave the guest list at one entry.
        owner.line("/arcana pocket whitelist add " + owner.player.getGameProfile().getName());
        PocketRealms.Cell cell = PocketRealms.get(owner.player.server).find(id);
        assertTrue(PocketWhitelist.admits(cell, id, guest.player.getUUID()));
        assertEquals(1, cell.guests.size());
        owner.session.clearMessages();
        owner.line("/arcana pocket whitelist remove " + guest.player.getGameProfile().getName());
        // The second removal finds no such guest and so gives the not-on-list reply.
        owner.line("/arcana pocket whitelist remove " + guest.player.getGameProfile().getName());
        assertFalse(PocketWhitelist.admits(cell, id, guest.player.getUUID()));
        assertTrue(PocketWhitelist.admits(cell, id, id));
        assertEquals(List.of("arcana.pocket.whitelist.removed", "arcana.pocket.whitelist.name_not_on_list"), owner.session.components().stream().map(ArcanaText::keyOf).toList());
    }
}
