/*
 * Shows the pocket owner's visitor whitelist as a paged book screen and turns each button into a
 * PocketWhitelist.request carrying a byte code and a string argument. The constructor asks for the
 * current state, and a static listener stores every pushed state in latest and rebuilds any open
 * screen of this type. init copies latest into shown, so the widgets and render read one snapshot.
 * The page index and the typed name live in fields that init reads back rather than resets, so
 * they survive rebuilds.
 */
package dev.arcana.magic.pocket.client;

import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.pocket.PocketWhitelist;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/**
 * Owner whitelist drawn as a book page. Every change is sent to the server as
 * a request, and the shown state comes back from it.
 */
public final class PocketVisitorsScreen extends Screen {
	/**
	 * Shared by all instances and written only by the listener. It starts as a non-whitelisted,
	 * empty state until the server answers.
	 */
	private static PocketWhitelist.State latest = new PocketWhitelist.State(false, List.of());

	static {
		// Registered once, when the class loads. rebuildWidgets reruns init, which is how a pushed
		// state reaches a screen that is already open.
		PocketWhitelist.listen(state -> {
			latest = state;
			if (Minecraft.getInstance().screen instanceof PocketVisitorsScreen open) open.rebuildWidgets();
		});
	}

	private final Screen parent;
	private int x, y, w, h, page, rows;
	private String draft = "";
	private ArcanaButton add;
	private PocketWhitelist.State shown;

	public PocketVisitorsScreen(Screen parent) {
		super(Component.translatable("arcana.screen.pocket_visitors.title"));
		this.parent = parent;
		PocketWhitelist.request((byte) 0, "");
	}

	@Override public boolean isPauseScreen() { return false; }
	@Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

	@Override
	public void onClose() {
		// Returns to the parent only if it is a container screen whose menu is still the player's
		// open menu; otherwise all screens close, so a container that no longer matches is not
		// reshown.
		boolean menuOpen = parent instanceof AbstractContainerScreen<?> container
				&& minecraft.player != null && minecraft.player.containerMenu == container.getMenu();
		minecraft.setScreen(menuOpen ? parent : null);
	}

	private ArcanaButton button(String id, String label, int bx, int by, int bw, Runnable action) {
		return button(id, Component.literal(label), bx, by, bw, action);
	}

	private ArcanaButton button(String id, Component label, int bx, int by, int bw, Runnable action) {
		return addRenderableWidget(new ArcanaButton(id, label, bx, by, bw, 20, "", () -> false, action));
	}

	@Override
	protected void init() {
		// The page shrinks to leave 12 pixels on each side in small windows. rows is how many
		// 20-pixel guest lines fit below the 150 pixels of header and footer: h 270 gives
		// (270-150)/20 = 6 rows, and never fewer than 1.
		w = Math.min(344, width - 24);
		h = Math.min(270, height - 24);
		x = (width - w) / 2;
		y = (height - h) / 2;
		rows = Math.max(1, (h - 150) / 20);
		shown = latest;
		button("pocket.visitors.back", Component.translatable("arcana.screen.pocket_visitors.back"),
				x + w - 62, y + 10, 48, this::onClose);
		// The toggle sends code 2 when the shown state is whitelisted and code 1 otherwise,
		// reading shown at click time.
		button("pocket.whitelist.toggle", Component.translatable(shown.whitelist()
						? "arcana.screen.pocket_visitors.whitelist_on" : "arcana.screen.pocket_visitors.whitelist_off"),
				x + 16, y + 40, w - 32, () -> PocketWhitelist.request(
						shown.whitelist() ? (byte) 2 : (byte) 1, ""));
		List<PocketWhitelist.Guest> guests = shown.guests();
		// Pulls the page back after the list shrinks. With 6 rows and 13 guests the last page is
		// (13-1)/6 = 2; with no guests it is 0.
		page = Math.clamp(page, 0, Math.max(0, (guests.size() - 1) / rows));
		for (int i = page * rows; i < Math.min(guests.size(), (page + 1) * rows); i++) {
			PocketWhitelist.Guest guest = guests.get(i);
			button("pocket.whitelist.remove." + guest.id(),
					Component.translatable("arcana.screen.pocket_visitors.remove"),
					x + w - 78, y + 84 + (i - page * rows) * 20, 62,
					() -> PocketWhitelist.request((byte) 4, guest.id().toString()));
		}
		ArcanaButton prev = button("pocket.whitelist.prev", "<", x + 16, y + h - 62,
				24, () -> { page--; rebuildWidgets(); });
		ArcanaButton next = button("pocket.whitelist.next", ">", x + w - 40, y + h - 62,
				24, () -> { page++; rebuildWidgets(); });
		// next is enabled only while another page starts before the end of the list: page 1 with 6
		// rows and 13 guests gives 12 < 13.
		prev.active = page > 0;
		next.active = (page + 1) * rows < guests.size();
		EditBox name = addRenderableWidget(new EditBox(font, x + 16, y + h - 37, w - 102, 20,
				Component.translatable("arcana.screen.pocket_visitors.username")));
		name.setMaxLength(16);
		// Edits containing any other character are rejected and the length is capped at 16, so
		// draft only ever holds letters, digits and underscores.
		name.setFilter(text -> text.matches("[A-Za-z0-9_]*"));
		name.setHint(Component.translatable("arcana.screen.pocket_visitors.username"));
		// Restoring draft keeps the typed name across rebuilds caused by paging or by a pushed
		// state.
		name.setValue(draft);
		name.setResponder(value -> draft = value);
		add = button("pocket.whitelist.add", Component.translatable("arcana.screen.pocket_visitors.add"),
				x + w - 78, y + h - 37, 62, () -> {
					// The draft is cleared locally right after code 3 is sent, without waiting for
					// the server's reply.
					PocketWhitelist.request((byte) 3, draft);
					draft = "";
					rebuildWidgets();
				});
		// Runs tick here so the add button's enabled state is set at once rather than on the next
		// client tick.
		tick();
	}

	@Override
	public void tick() {
		if (minecraft.player == null) {
			minecraft.setScreen(null);
			return;
		}
		// Add stays disabled for a blank name and once the shown list holds 64 guests, the same
		// cap the footer displays.
		if (add != null) add.active = !draft.isBlank() && shown.guests().size() < 64;
	}

	private void text(GuiGraphics g, Component value, int line, int colour) {
		ArcanaDraw.text(g, ArcanaDraw.fit(value, w - 32), x + 16, y + line, colour);
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		g.fill(0, 0, width, height, 0xA8090710);
		ArcanaDraw.bookFrame(g, x, y, w, h);
		text(g, title, 15, 0xFFDBC18A);
		text(g, Component.translatable(shown.whitelist()
				? "arcana.screen.pocket_visitors.status_whitelisted" : "arcana.screen.pocket_visitors.status_open"),
				68, 0xFF99929F);
		List<PocketWhitelist.Guest> guests = shown.guests();
		if (guests.isEmpty()) text(g, Component.translatable("arcana.screen.pocket_visitors.empty"), 90, 0xFFE4DDD3);
		for (int i = page * rows; i < Math.min(guests.size(), (page + 1) * rows); i++) {
			ArcanaDraw.text(g, ArcanaDraw.fit(guests.get(i).name(), w - 118), x + 16,
					y + 90 + (i - page * rows) * 20, 0xFFE4DDD3);
		}
		// The page count is a ceiling division with a minimum of 1: 13 guests over 6 rows gives 3.
		g.drawCenteredString(font, Component.translatable("arcana.screen.pocket_visitors.footer",
						page + 1, Math.max(1, (guests.size() + rows - 1) / rows),
						guests.size(), 64),
				x + w / 2, y + h - 56, 0xFF99929F);
		MagicClient data = MagicClient.INSTANCE;
		// A notice shows on the bottom line while its expiry tick is still ahead of MagicClient's
		// current tick; kind ERROR selects the red colour.
		if (data.noticeUntil > data.tick && !data.notice.isBlank()) {
			text(g, data.noticeShown(), h - 13, data.noticeKind.equals("ERROR") ? 0xFFD58996 : 0xFFDBC18A);
		}
		super.render(g, mouseX, mouseY, partialTick);
	}
}
