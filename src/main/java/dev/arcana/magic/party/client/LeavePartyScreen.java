/*
 * This is a confirmation dialog drawn over the party screen, for leaving one specific party. The
 * cancel button, the open-party key and a change in the client's party all end it through onClose.
 * onClose returns to the parent only once, guarded by resolved. The confirm button sends a "leave"
 * request only if the client still shows the same party.
 */
package dev.arcana.magic.party.client;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.party.PartyPackets;
import dev.arcana.text.ArcanaText;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class LeavePartyScreen extends Screen {
    private final PartyScreen parent;
    private final UUID party;
    private int x, y, w;
    /**
     * onClose sets this, so the close sound and setScreen happen at most once even when leave,
     * tick and a key press all fire.
     */
    private boolean resolved;

    LeavePartyScreen(PartyScreen parent, UUID party) {
        super(Component.translatable("arcana.screen.leave_party.title"));
        this.parent = parent;
        this.party = party;
        ArcanaAudio.ui("menu_open");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
    }

    @Override
    protected void init() {
        // The parent is drawn behind this dialog each frame, so it has to be laid out at the same
        // size.
        if (parent.width != width || parent.height != height) parent.resize(minecraft, width, height);
        w = Math.min(280, width - 24);
        x = (width - w) / 2;
        // 126 is the dialog height, and render repeats it.
        y = (height - 126) / 2;
        // Two equal buttons fill the width between 14-pixel margins, with a 6-pixel gap. For
        // w=280, each button is 123 wide, cancel spans x+14 to x+137, and confirm spans x+143 to
        // x+266.
        int button = (w - 34) / 2;
        var cancel = addRenderableWidget(new ArcanaButton("party.leave.cancel",
                Component.translatable("arcana.screen.leave_party.cancel"), x + 14, y + 88,
                button, 24, "", () -> false, this::onClose));
        addRenderableWidget(new ArcanaButton("party.leave.confirm",
                Component.translatable("arcana.screen.leave_party.confirm"), x + 20 + button, y + 88,
                button, 24, "", () -> false, this::leave));
        // Focus starts on cancel rather than on the confirm button.
        setInitialFocus(cancel);
    }

    private boolean sameParty() {
        var state = PartyClient.state();
        return state != null && state.hasParty() && state.party().equals(party);
    }

    private void leave() {
        if (resolved) return;
        // The party is checked again so a stale dialog sends no leave request for a party the
        // client is no longer in.
        if (sameParty()) PartyClient.request("leave", PartyPackets.NONE);
        onClose();
    }

    @Override
    public void tick() {
        // The dialog closes by itself once the state is null, has no party, or names another
        // party.
        if (!sameParty()) onClose();
    }

    @Override
    public void onClose() {
        if (resolved) return;
        resolved = true;
        ArcanaAudio.ui("menu_close");
        minecraft.setScreen(parent);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (PartyClient.OPEN.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public Component getNarrationMessage() {
        return ArcanaText.join(getTitle(), Component.translatable("arcana.screen.leave_party.body"));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Passing -1,-1 keeps the parent from showing hover effects. The z translate below lifts
        // the overlay above the parent.
        parent.render(g, -1, -1, partial);
        g.pose().pushPose();
        g.pose().translate(0, 0, 200);
        g.fill(0, 0, width, height, 0xB5090710);
        ArcanaDraw.bookFrame(g, x, y, w, 126);
        g.drawCenteredString(font, getTitle(), x + w / 2, y + 19, 0xFFDBC18A);
        g.fill(x + 14, y + 37, x + w - 14, y + 38, 0xFF38303F);
        ArcanaDraw.wrap(g, Component.translatable("arcana.screen.leave_party.body"), x + 14, y + 51, w - 28,
                0xFFE4DDD3, 2);
        super.render(g, mouseX, mouseY, partial);
        g.pose().popPose();
    }
}
