/*
 * Team management screen: a framed panel with four tabs (members, invite candidates, received
 * invitations, and the team's name and colour), each built from TeamClient.state(). init lays out
 * the panel and creates the widgets for the active tab, and rebuild clears and re-runs it after
 * each local change. changed handles new state: it compares a text fingerprint of that state,
 * keeps unsaved name and colour drafts, and restores field focus. Member and candidate lists
 * arrive in server pages of 16 entries and are shown a few rows at a time through a local offset.
 * Crossing a page edge requests a new page and sets waiting until the next state arrives.
 */
package dev.arcana.magic.team.client;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.party.client.PartyClient;
import dev.arcana.magic.party.client.PartyScreen;
import dev.arcana.magic.team.TeamData;
import dev.arcana.magic.team.TeamPackets;
import dev.arcana.text.ArcanaText;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The team surface: members, invitations and team identity. */
public final class TeamScreen extends Screen {
	/**
	 * Screen that onClose returns to. It also picks the back button's label: close when null,
	 * party when it is a PartyScreen, otherwise arcana.
	 */
	private final Screen parent;
	private enum Tab { MEMBERS, INVITE, INVITES, IDENTITY }
	private Tab tab = Tab.MEMBERS;
	/**
	 * Panel bounds (x, y, w, h), set in init.
	 */
	private int x;
	private int y;
	private int w;
	private int h;
	/**
	 * Body area (bx, by, bw) inside the panel where tab content and lists are placed.
	 */
	private int bx;
	private int by;
	private int bw;
	/**
	 * Number of list rows that fit the panel height. It is at least 1.
	 */
	private int rows;
	/**
	 * Index of the first shown entry within the list the server sent for the current tab. It moves
	 * in steps of the visible row count.
	 */
	private int offset;
	private int color = 0xB29AE8;
	/**
	 * Member chosen in the members tab for kicking. TeamPackets.NONE means no selection.
	 */
	private java.util.UUID selected = TeamPackets.NONE;
	/**
	 * Team id that the current draft belongs to. changed compares it with the state to detect a
	 * switch of team.
	 */
	private java.util.UUID draftTeam;
	/**
	 * Draft name and colour for the identity tab. hex holds the colour as typed text, which may
	 * not parse yet.
	 */
	private String name = "";
	private String hex = TeamData.hex(color);
	/**
	 * Search text for the invite tab. It lives outside the EditBox so it survives rebuilds.
	 */
	private String filter = "";
	/**
	 * State snapshot taken at the last rebuild. changed skips the rebuild while it still matches.
	 */
	private String fingerprint = "";
	private Component error;
	/**
	 * Set by any edit in the identity tab. While set, identity keeps the draft instead of copying
	 * the server's name and colour.
	 */
	private boolean draftDirty;
	/**
	 * Set after the first disband click, so that the second click sends the request.
	 */
	private boolean confirm;
	/**
	 * Set while a page request is in flight. It disables paging and forces the next changed call
	 * to rebuild.
	 */
	private boolean waiting;
	/**
	 * Set when a save or create is sent, until the state shows the saved name and colour.
	 */
	private boolean submitted;
	/**
	 * Whether the identity fields were built editable. changed compares it with the current rights
	 * before keeping a draft.
	 */
	private boolean editableIdentity;

	private EditBox nameBox;
	private EditBox hexBox;
	private EditBox searchBox;
	private TeamColorWheel wheel;
	private ArcanaButton save;
	/**
	 * Nanosecond timestamp that starts the fade-in overlay in render. A tab switch resets it.
	 */
	private long transition = System.nanoTime();

	public TeamScreen(final Screen parent) {
		super(Component.translatable("arcana.screen.team.title"));
		this.parent = parent;
		// The open sound plays once per construction, not on each rebuild.
		ArcanaAudio.ui("menu_open");
	}

	@Override public boolean isPauseScreen() { return false; }
	// The dimmed backdrop is drawn in render instead.
	@Override public void renderBackground(final GuiGraphics g, final int mx, final int my, final float dt) {}
	/**
	 * Plays the close sound before handing the display back to parent.
	 */
	@Override public void onClose() { ArcanaAudio.ui("menu_close"); Minecraft.getInstance().setScreen(parent); }

	@Override
	public void removed() {
		// Closes the colour wheel when the screen is removed. init does the same because each
		// rebuild creates a new wheel.
		if (wheel != null) { wheel.close(); wheel = null; }
	}

	@Override
	protected void init() {
		if (wheel != null) { wheel.close(); wheel = null; }
		// Drops references to the previous tab's widgets, because clearWidgets removes them and
		// later null checks rely on these fields.
		nameBox = null;
		hexBox = null;
		searchBox = null;
		save = null;
		// The panel keeps a 12-pixel margin on each side. At most it is 430 by 350, which gives a
		// body width of 402.
		w = Math.min(430, width - 24);
		h = Math.min(350, height - 24);
		x = (width - w) / 2;
		y = (height - h) / 2;
		bx = x + 14;
		bw = w - 28;
		by = y + 70;
		// Space left after header, tabs and footer, divided by 34-pixel rows. For example h=350
		// gives (350-154)/34 = 5 rows, and h=180 gives 0, which is raised to 1.
		rows = Math.max(1, (h - 154) / 34);

		final TeamPackets.State state = TeamClient.state();
		button("back", Component.translatable(parent == null ? "arcana.screen.team.close"
				: parent instanceof PartyScreen ? "arcana.screen.team.back.party"
				: "arcana.screen.team.back.arcana"), x + 12, y + 12, 72, 20, this::onClose);
		button("party", Component.translatable("arcana.screen.team.party"), x + w - 82, y + 12, 68, 20, () -> PartyClient.open(this));
		final ArcanaButton allies = button("allies", Component.translatable("arcana.screen.team.allies"), x + w - 156, y + 12, 68, 20, () -> AllianceClient.open(this));
		// Alliances need a team, so the button stays inactive without one or before any state has
		// arrived.
		allies.active = state != null && state.hasTeam();

		// Four tabs share the body width with three 4-pixel gaps. bw=402 gives tw = 390/4 = 97.
		final int tw = (bw - 12) / 4;
		for (final Tab value : Tab.values()) {
			final Component label = switch (value) {
				case MEMBERS -> Component.translatable("arcana.screen.team.tab.members");
				case INVITE -> Component.translatable("arcana.screen.team.tab.invite");
				case INVITES -> state != null && !state.invites().isEmpty()
						? Component.translatable("arcana.screen.team.tab.invites_count", state.invites().size())
						: Component.translatable("arcana.screen.team.tab.invites");
				case IDENTITY -> Component.translatable(state != null && state.hasTeam()
						? "arcana.screen.team.tab.identity" : "arcana.screen.team.tab.create");
			};
			// Each tab reports itself as selected when it matches tab. Clicking one resets paging,
			// the disband confirmation and the error, then restarts the fade.
			addRenderableWidget(new ArcanaButton("tab.team." + value, label, bx + value.ordinal() * (tw + 4), y + 40, tw, 22,
					"", () -> tab == value, () -> { tab = value; offset = 0; confirm = false; error = null; transition = System.nanoTime(); rebuild(); }));
		}
		// Tab content is built only when state has arrived. Otherwise render shows a waiting
		// message.
		if (state != null) switch (tab) {
			case MEMBERS -> members(state);
			case INVITE -> candidates(state);
			case INVITES -> invites(state);
			case IDENTITY -> identity(state);
		}
		// Recorded after building so that changed can tell whether later state differs from what
		// the widgets show.
		fingerprint = fingerprint();
	}

	private ArcanaButton button(final String id, final Component label, final int px, final int py,
			final int width, final int height, final Runnable action) {
		// Plain action button whose selected check always returns false.
		return addRenderableWidget(new ArcanaButton("team." + id, label, px, py, width, height, "", () -> false, action));
	}

	private void rebuild() {
		// Rebuilds only while the screen is attached to a Minecraft instance.
		if (minecraft != null) { clearWidgets(); init(); }
	}

	private String fingerprint() {
		final TeamPackets.State s = TeamClient.state();
		// Joins every state field the widgets depend on, including invite team ids, into one
		// string. Equal strings mean a rebuild would show nothing new.
		return s == null ? "" : s.team() + "/" + s.leader() + "/" + s.name() + "/" + s.color() + "/" + s.page()
				+ "/" + s.totalMembers() + "/" + s.members() + "/" + s.candidatePage() + "/" + s.totalCandidates()
				+ "/" + s.candidates() + "/" + String.valueOf(s.invites().stream().map(TeamPackets.Invite::team).toList());
	}

	public void changed() {
		final TeamPackets.State s = TeamClient.state();
		// Also true on the first state, because draftTeam starts null.
		final boolean identityChanged = s != null && !s.team().equals(draftTeam);
		/* Once the server reflects a submitted create/save, drop the draft
		   and return to the member list. */
		if (submitted && s != null && s.hasTeam() && s.name().equals(name.strip()) && s.color() == color) {
			// Done before the fingerprint test, so the switch to the member list happens even when
			// the fingerprint is unchanged.
			draftDirty = false;
			submitted = false;
			tab = Tab.MEMBERS;
			offset = 0;
		}
		if (identityChanged) {
			// A different team invalidates the draft and any member selection.
			draftTeam = s.team();
			draftDirty = false;
			selected = TeamPackets.NONE;
		}
		// Without a pending page request and with an unchanged snapshot there is nothing to
		// redraw.
		if (!waiting && fingerprint.equals(fingerprint())) return;
		waiting = false;
		// Records which field has focus by role, because rebuild replaces every EditBox.
		final String focus = getFocused() == nameBox ? "name" : getFocused() == hexBox ? "hex"
				: getFocused() == searchBox ? "search" : "";
		/* Keep unsaved identity edits when the state refreshes for the same
		   team and editing rights are unchanged. */
		if (tab == Tab.IDENTITY && draftDirty && !identityChanged
				&& !submitted && editableIdentity == (!s.hasTeam() || TeamClient.leader())
		) {
			// Updates the snapshot without rebuilding, so the typed name and colour and the field
			// state stay as they are.
			fingerprint = fingerprint();
			return;
		}
		confirm = false;
		// Rebuild clears the disband confirmation, since the list it applied to may have changed.
		rebuild();
		// Gives focus back to the matching new field after the rebuild.
		if (focus.equals("name") && nameBox != null) setFocused(nameBox);
		if (focus.equals("hex") && hexBox != null) setFocused(hexBox);
		if (focus.equals("search") && searchBox != null) setFocused(searchBox);
	}

	private void members(final TeamPackets.State s) {
		if (!s.hasTeam()) {
			// Without a team the tab offers only a button that opens the identity tab, where a
			// team is created.
			button("create", Component.translatable("arcana.screen.team.form"), bx, y + h - 48, bw, 22, () -> { tab = Tab.IDENTITY; rebuild(); });
			return;
		}
		// Clamps the offset to the last loaded member, in case the list shrank since the last page
		// step.
		offset = Math.min(offset, Math.max(0, s.members().size() - 1));
		final List<TeamPackets.Member> values = s.members().stream().skip(offset).limit(rows).toList();
		// A selection scrolled out of view is dropped, so kick never acts on a member that is not
		// visible.
		if (values.stream().noneMatch(m -> m.id().equals(selected))) selected = TeamPackets.NONE;
		for (int i = 0; i < values.size(); i++) {
			final TeamPackets.Member member = values.get(i);
			final boolean lead = s.leader().equals(member.id());
			final MutableComponent who = ArcanaText.user(member.name());
			// Label variants: the leader is tagged as leader or offline leader, and others as
			// offline or shown plain.
			final Component label = lead && !member.online()
					? Component.translatable("arcana.screen.team.member.leader_offline", who)
					: lead ? Component.translatable("arcana.screen.team.member.leader", who)
					: !member.online() ? Component.translatable("arcana.screen.team.member.offline", who) : who;
			addRenderableWidget(new ArcanaButton("team.member." + member.id(), label, bx, by + 20 + i * 34, bw, 29, "",
					() -> selected.equals(member.id()), () -> { selected = member.id(); confirm = false; rebuild(); }));
		}
		// Absolute index is server page times 16 plus offset. Next is possible while loaded rows
		// remain or another server page exists. The product is widened to long before the
		// comparison.
		paging(s.page() * 16 + offset, values.size(), s.totalMembers(), offset > 0 || s.page() > 0,
				offset + rows < s.members().size() || (s.page() + 1) * 16L < s.totalMembers());
		// Three footer buttons share the width with two 5-pixel gaps.
		final int width = (bw - 10) / 3;
		final int top = y + h - 46;
		final ArcanaButton kick = button("kick", Component.translatable("arcana.screen.team.kick"), bx, top, width, 22,
				() -> TeamClient.request("kick", selected));
		// Only the leader may kick, and only a selected member who is not the leader.
		kick.active = TeamClient.leader() && !selected.equals(TeamPackets.NONE) && !selected.equals(s.leader());
		button("leave", Component.translatable("arcana.screen.team.leave"), bx + width + 5, top, width, 22, () -> TeamClient.request("leave", TeamPackets.NONE));
		final ArcanaButton disband = button("disband", Component.translatable(confirm
				? "arcana.screen.team.disband_confirm" : "arcana.screen.team.disband"), bx + (width + 5) * 2, top, width, 22, () -> {
			// The first click only switches the label to the confirmation text. The second click
			// sends the disband request.
			if (confirm) TeamClient.request("disband", TeamPackets.NONE); else { confirm = true; rebuild(); }
		});
		disband.active = TeamClient.leader();
	}

	private void candidates(final TeamPackets.State s) {
		// The search box limit is 16 characters, and it is refilled from filter on each rebuild.
		searchBox = field(Component.translatable("arcana.screen.team.player_name"), bx, by, bw - 76, filter, 16);
		searchBox.setHint(Component.translatable("arcana.screen.team.player_name"));
		searchBox.setResponder(value -> filter = value);
		final ArcanaButton typed = button("invite.name", Component.translatable("arcana.screen.team.invite"), bx + bw - 70, by, 70, 20, this::inviteTyped);
		typed.active = TeamClient.leader();
		// One row goes to the search box, so the list gets one row fewer, but at least 1.
		final int count = Math.max(1, rows - 1);
		offset = Math.min(offset, Math.max(0, s.candidates().size() - 1));
		final List<TeamPackets.Candidate> values = s.candidates().stream().skip(offset).limit(count).toList();
		for (int i = 0; i < values.size(); i++) {
			final TeamPackets.Candidate member = values.get(i);
			final int top = by + 28 + i * 34;
			// Inactive button used only to show the candidate's name.
			final ArcanaButton who = button("candidate." + member.id(), ArcanaText.user(member.name()), bx, top, bw - 76, 26, () -> {});
			who.active = false;
			final ArcanaButton invite = button("invite." + member.id(), Component.translatable("arcana.screen.team.invite"), bx + bw - 70, top, 70, 26,
					() -> TeamClient.request("invite", member.id()));
			// Only the leader can invite, and only candidates the server marks as available.
			invite.active = TeamClient.leader() && member.available();
		}
		paging(s.candidatePage() * 16 + offset, values.size(), s.totalCandidates(), offset > 0 || s.candidatePage() > 0,
				offset + count < s.candidates().size() || (s.candidatePage() + 1) * 16L < s.totalCandidates());
	}

	private void inviteTyped() {
		// Looks up the typed name among players online in the client's connection, ignoring case
		// and surrounding spaces. The first match is invited, and with no match the error is shown
		// instead.
		if (!TeamClient.leader() || minecraft.getConnection() == null) return;
		minecraft.getConnection().getOnlinePlayers().stream()
				.filter(player -> player.getProfile().getName().equalsIgnoreCase(filter.strip()))
				.findFirst()
				.ifPresentOrElse(player -> { error = null; TeamClient.request("invite", player.getProfile().getId()); },
						() -> error = Component.translatable("arcana.screen.team.not_online"));
	}

	private void invites(final TeamPackets.State s) {
		// Invitations are all held on the client, so offset alone pages them, with no server page.
		offset = Math.min(offset, Math.max(0, s.invites().size() - 1));
		final List<TeamPackets.Invite> values = s.invites().stream().skip(offset).limit(rows).toList();
		for (int i = 0; i < values.size(); i++) {
			final TeamPackets.Invite invite = values.get(i);
			final int top = by + 20 + i * 34;
			final ArcanaButton accept = button("accept." + invite.team(), Component.translatable("arcana.screen.team.join"),
					bx + bw - 98, top, 46, 24, () -> TeamClient.request("accept", invite.team()));
			// Joining is allowed only while not in a team. Declining is always offered.
			accept.active = !s.hasTeam();
			button("decline." + invite.team(), Component.translatable("arcana.screen.team.decline"),
					bx + bw - 46, top, 46, 24, () -> TeamClient.request("decline", invite.team()));
		}
		// Invites have no server page, so the range starts at offset and next depends only on
		// loaded entries.
		paging(offset, values.size(), s.invites().size(), offset > 0, offset + rows < s.invites().size());
	}

	private EditBox field(final Component label, final int px, final int py, final int width,
			final String value, final int limit) {
		// Every text field is 20 pixels high and starts with the given value and length limit.
		final EditBox box = new EditBox(font, px, py, width, 20, label);
		box.setMaxLength(limit);
		box.setValue(value);
		box.setTextColor(0xFFE4DDD3);
		return addRenderableWidget(box);
	}

	private void identity(final TeamPackets.State s) {
		// Binds the draft to the team now shown, so changed can detect a later team switch.
		draftTeam = s.team();
		/* Only take the server's name and colour while there are no
		   unsaved edits. */
		if (!draftDirty) {
			name = s.name();
			color = s.color();
			hex = TeamData.hex(color);
		}
		// Creating a new team is open to anyone without a team. Editing an existing identity needs
		// the leader.
		final boolean editable = !s.hasTeam() || TeamClient.leader();
		editableIdentity = editable;
		nameBox = field(Component.translatable("arcana.screen.team.team_name"), bx, by + 13, bw, name, 32);
		nameBox.setHint(Component.translatable("arcana.screen.team.team_name_hint"));
		nameBox.setEditable(editable);
		nameBox.setResponder(value -> { name = value; draftDirty = true; validate(); });
		// Wheel size is h-168 clamped to 40..108. h=350 gives 108, and h=200 gives 40. The hex
		// column starts 32 pixels to its right.
		final int size = Math.max(40, Math.min(108, h - 168));
		final int right = bx + size + 32;
		wheel = addRenderableWidget(new TeamColorWheel(bx + 2, by + 42, size, color, value -> {
			color = value;
			hex = TeamData.hex(value);
			draftDirty = true;
			// hexBox is created after the wheel, so the text sync checks for null.
			if (hexBox != null) hexBox.setValue(hex);
			validate();
		}));
		wheel.active = editable;
		hexBox = field(Component.translatable("arcana.screen.team.hex_colour"), right, by + 59, bw - (right - bx), hex, 7);
		hexBox.setEditable(editable);
		hexBox.setResponder(value -> {
			hex = value;
			draftDirty = true;
			// Partial or invalid hex leaves the last parsed colour in place. The text is still
			// stored, so validation flags it.
			try { color = TeamData.parseColor(value); wheel.setColor(color); } catch (final IllegalStateException ignored) {}
			validate();
		});
		save = button("save", Component.translatable(s.hasTeam() ? "arcana.screen.team.save" : "arcana.screen.team.create"), bx, y + h - 46, bw, 22, () -> {
			// Saving needs a valid name and hex. submitted lets changed return to the member list
			// once the server reflects the save.
			if (validate()) {
				submitted = true;
				TeamClient.save(name, color);
			}
		});
		// Uses the side-effect-free check so that building the tab does not set an error.
		save.active = editable && validDraft();
	}

	private boolean validDraft() {
		// Same checks as validate, without touching error or widgets.
		try { TeamData.validateName(name); TeamData.parseColor(hex); return true; }
		catch (final IllegalStateException invalid) { return false; }
	}

	private boolean validate() {
		error = null;
		// Shows the message of the first failing check as the error.
		try { TeamData.validateName(name); TeamData.parseColor(hex); }
		catch (final IllegalStateException invalid) { error = ArcanaText.of(invalid); }
		// The save button needs a valid draft, plus leader rights when already in a team.
		if (save != null) save.active = error == null && (TeamClient.state() == null || !TeamClient.state().hasTeam() || TeamClient.leader());
		if (hexBox != null) {
			// The hex text turns red while it does not parse.
			try { TeamData.parseColor(hex); hexBox.setTextColor(0xFFE4DDD3); }
			catch (final IllegalStateException invalid) { hexBox.setTextColor(0xFFD58996); }
		}
		return error == null;
	}

	private void paging(final int start, final int count, final int total, final boolean previous, final boolean next) {
		// An empty list gets no paging buttons.
		if (total == 0) return;
		final ArcanaButton left = button("previous", Component.literal("<"), bx, y + h - 70, 24, 18, () -> page(-1));
		// Both arrows stay inactive while a server page is pending.
		left.active = previous && !waiting;
		final ArcanaButton right = button("next", Component.literal(">"), bx + bw - 24, y + h - 70, 24, 18, () -> page(1));
		right.active = next && !waiting;
	}

	private void page(final int direction) {
		final TeamPackets.State s = TeamClient.state();
		if (s == null || waiting || tab == Tab.IDENTITY) return;
		// Rows per step match the tab's layout, with one fewer on the invite tab.
		final int count = tab == Tab.INVITE ? Math.max(1, rows - 1) : rows;
		final int size = tab == Tab.MEMBERS ? s.members().size() : tab == Tab.INVITE ? s.candidates().size() : s.invites().size();
		final int serverPage = tab == Tab.MEMBERS ? s.page() : tab == Tab.INVITE ? s.candidatePage() : 0;
		final int total = tab == Tab.MEMBERS ? s.totalMembers() : tab == Tab.INVITE ? s.totalCandidates() : s.invites().size();
		// Stepping back from the first rows of a server page loads the previous page and jumps
		// near its end. With count=5, (15/5)*5 = 15, so the 16th entry shows.
		if (direction < 0 && offset == 0 && serverPage > 0) { offset = (15 / count) * count; requestPage(serverPage - 1); return; }
		// Stepping past the loaded rows when more exist on the server loads the next page from its
		// start. Invites are never paged this way.
		if (direction > 0 && offset + count >= size && tab != Tab.INVITES && (serverPage + 1) * 16L < total) { offset = 0; requestPage(serverPage + 1); return; }
		// Otherwise the offset moves one step, clamped to [0, last multiple of count below size].
		// size=16 and count=5 give at most 15, and an empty list gives 0.
		offset = Math.max(0, Math.min(offset + direction * count, ((Math.max(1, size) - 1) / count) * count));
		confirm = false;
		rebuild();
	}

	private void requestPage(final int page) {
		final TeamPackets.State s = TeamClient.state();
		waiting = true;
		// Asks for both page indices at once, changing only the current tab's list and keeping the
		// other list's page.
		TeamClient.page(tab == Tab.MEMBERS ? page : s.page(), tab == Tab.INVITE ? page : s.candidatePage());
	}

	@Override
	public boolean mouseScrolled(final double mx, final double my, final double horizontal, final double vertical) {
		// Wheel scrolling pages only over the list area, above the paging row. Elsewhere, and on
		// the identity tab, it goes to the default handling.
		if (tab == Tab.IDENTITY || mx < bx || mx > bx + bw || my < by || my >= y + h - 70) return super.mouseScrolled(mx, my, horizontal, vertical);
		// Scrolling up moves back and scrolling down moves forward.
		page(vertical > 0 ? -1 : 1);
		return true;
	}

	/** Enter in the search field invites the typed player. */
	@Override
	public boolean keyPressed(final int key, final int scan, final int modifiers) {
		// Main or keypad Enter is handled only while the search box has focus. Other keys go to
		// the default handling.
		if (searchBox != null && searchBox.isFocused() && (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER)) {
			inviteTyped();
			return true;
		}
		return super.keyPressed(key, scan, modifiers);
	}

	@Override
	public void render(final GuiGraphics g, final int mx, final int my, final float dt) {
		// Dimmed backdrop drawn here because renderBackground is empty.
		g.fill(0, 0, width, height, 0xA8090710);
		ArcanaDraw.bookFrame(g, x, y, w, h);
		g.drawCenteredString(font, Component.translatable("arcana.screen.team.heading"), x + w / 2, y + 18, 0xFFDBC18A);
		g.fill(bx, y + 35, bx + bw, y + 36, 0xFF38303F);
		final TeamPackets.State s = TeamClient.state();
		if (s == null) ArcanaDraw.text(g, Component.translatable("arcana.screen.team.gathering"), bx, by + 12, 0xFF99929F);
		else switch (tab) {
			case MEMBERS -> {
				if (s.hasTeam()) {
					// Team colour swatch, with the alpha forced opaque because colours carry only
					// RGB.
					g.fill(bx, by + 3, bx + 6, by + 9, 0xFF000000 | s.color());
					ArcanaDraw.text(g, ArcanaDraw.fit(s.name(), bw - 15), bx + 13, by + 2, 0xFFE4DDD3);
				} else {
					g.drawCenteredString(font, Component.translatable("arcana.screen.team.pitch"), x + w / 2, by + 30, 0xFFE4DDD3);
					g.drawCenteredString(font, Component.translatable("arcana.screen.team.no_limit"), x + w / 2, by + 48, 0xFF99929F);
				}
			}
			case INVITE -> { if (!TeamClient.leader()) ArcanaDraw.text(g, Component.translatable(s.hasTeam() ? "arcana.screen.team.leader_invites" : "arcana.screen.team.form_first"), bx, y + h - 43, 0xFF99929F); }
			case INVITES -> {
				// Takes the same slice and row positions as invites, so the text lines up with the
				// accept and decline buttons.
				final List<TeamPackets.Invite> values = s.invites().stream().skip(offset).limit(rows).toList();
				if (values.isEmpty()) ArcanaDraw.text(g, Component.translatable("arcana.screen.team.no_invites"), bx, by + 20, 0xFF99929F);
				for (int i = 0; i < values.size(); i++) {
					final TeamPackets.Invite invite = values.get(i);
					final int top = by + 20 + i * 34;
					g.fill(bx, top + 6, bx + 5, top + 12, 0xFF000000 | invite.color());
					ArcanaDraw.text(g, ArcanaDraw.fit(invite.name(), bw - 120), bx + 12, top + 2, 0xFFE4DDD3);
					ArcanaDraw.text(g, ArcanaDraw.fit(Component.translatable("arcana.screen.team.invite_from", ArcanaText.user(invite.inviter()), invite.seconds()), bw - 120), bx + 12, top + 15, 0xFF99929F);
				}
			}
			case IDENTITY -> {
				ArcanaDraw.text(g, Component.translatable("arcana.screen.team.team_name"), bx, by, 0xFF99929F);
				final int size = Math.max(40, Math.min(108, h - 168));
				final int right = bx + size + 32;
				ArcanaDraw.text(g, Component.translatable("arcana.screen.team.hex_colour"), right, by + 45, 0xFF99929F);
				// The preview row and brightness label are drawn only when the panel is at least
				// 250 high.
				if (h >= 250) {
					g.fill(right, by + 90, right + 9, by + 99, 0xFF000000 | color);
					ArcanaDraw.text(g, ArcanaDraw.fit(name.isBlank() ? Component.translatable("arcana.screen.team.your_team") : ArcanaText.user(name), bw - (right - bx) - 17), right + 16, by + 90, 0xFFE4DDD3);
					ArcanaDraw.text(g, Component.translatable("arcana.screen.team.brightness"), bx, by + Math.max(40, Math.min(108, h - 168)) + 49, 0xFF99929F);
				}
			}
		}
		if (s != null && tab != Tab.IDENTITY) {
			final int total = tab == Tab.MEMBERS ? s.totalMembers() : tab == Tab.INVITE ? s.totalCandidates() : s.invites().size();
			final int page = tab == Tab.MEMBERS ? s.page() : tab == Tab.INVITE ? s.candidatePage() : 0;
			final int count = tab == Tab.INVITE ? Math.max(1, rows - 1) : rows;
			// Shows a 1-based range across server pages. Page 1, offset 5, count 5 and total 30
			// give "22 - 26 / 30". While waiting it shows "...".
			if (total > 0) g.drawCenteredString(font, waiting ? "..." : (page * 16 + offset + 1) + " - " + Math.min(total, page * 16 + offset + count) + " / " + total, x + w / 2, y + h - 65, 0xFF99929F);
		}
		// Widgets are drawn after the backgrounds and labels above and before the notice and fade
		// overlay.
		super.render(g, mx, my, dt);
		// A local error has priority over the client's notice and is drawn in red instead of gold.
		final String notice = ArcanaDraw.fit(error == null ? Component.literal(TeamClient.notice()) : error, bw);
		if (!notice.isBlank()) ArcanaDraw.text(g, notice, bx, y + h - 16, error == null ? 0xFFDBC18A : 0xFFD58996);
		// The fade lasts 600 × 300,000 ns = 180 ms. Its alpha starts at 150 and drops with the
		// square of the remaining fraction.
		final double opening = Math.clamp((System.nanoTime() - transition) / (600.0 * 300_000.0), 0.0, 1.0);
		if (opening < 1.0) g.fill(x + 3, y + 38, x + w - 3, y + h - 3, (int) (150.0 * Math.pow(1.0 - opening, 2.0)) << 24 | 0x12101C);
	}
}
