/*
 * This draws the party HUD layer near the top right. With invites but no party it shows a one-line
 * prompt naming the open key. With a party it stacks member portraits 34 pixels apart. The default
 * spot moves down to 76 while a magic notice is showing, but only if both elements are at their
 * default placement. HudLayout.place can move the frame or hide it.
 */
package dev.arcana.magic.party.client;

import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.ArcanaKeys;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.party.PartyPackets;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Compact party HUD drawn from the client's current party state. */
public final class PartyHud {
    private PartyHud() {
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        var state = PartyClient.state();
        if (minecraft.player == null || HudLayout.screenBlocks() || state == null) return;
        // Nothing is drawn unless the player has a party or at least one pending invite.
        if (!state.hasParty() && state.invites().isEmpty()) return;
        // The width is 94 or a third of the GUI width, whichever is smaller, with a 6-pixel right
        // margin.
        int width = Math.min(94, g.guiWidth() / 3);
        int x = g.guiWidth() - width - 6;
        int y = 44;
        MagicClient magic = MagicClient.INSTANCE;
        if (magic.noticeUntil > magic.tick && !magic.notice.isBlank()
                && HudLayout.isDefault(HudElements.PARTY_FRAMES)
                && HudLayout.isDefault(HudElements.MAGIC_NOTICE)) y = 76;
        var placed = HudLayout.place(g, HudElements.PARTY_FRAMES, x, y, width,
                state.hasParty() ? 28 + 34 * (Math.max(1, Math.min(4, state.members().size())) - 1) : 13);
        // A null result means the frame is hidden.
        if (placed == null) return;
        x = placed.x();
        y = placed.y();
        if (!state.hasParty()) {
            String invite = ArcanaDraw.fit(Component.translatable("arcana.hud.party.invite",
                    ArcanaKeys.label(PartyClient.OPEN)), width - 6);
            g.fill(x, y, x + minecraft.font.width(invite) + 6, y + 13, 0xB0101018);
            ArcanaDraw.text(g, invite, x + 3, y + 2, 0xFFE4DDD3);
        } else {
            // The row count uses the placed y. At the default spot it stops at a safe bottom, so
            // fewer members than requested may be drawn.
            int rows = PartyLayout.hudRows(g.guiHeight(), y, state.members().size(),
                    HudLayout.isDefault(HudElements.PARTY_FRAMES));
            for (int i = 0; i < rows; i++) {
                PartyPortrait.hudMember(g, state.members().get(i), x, y + i * 34, width);
            }
        }
    }
}
