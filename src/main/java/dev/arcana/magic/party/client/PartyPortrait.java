/*
 * Draws party members and their companions for the HUD row and the party list card. Player heads
 * come from the connection's player info skin, falling back to the default skin derived from the
 * UUID. The HUD row shows live companion portraits with health tints, while the card shows
 * spawn-egg icons cached by type and summon flag. clear resets the icon cache together with the
 * mob portrait caches.
 */
package dev.arcana.magic.party.client;

import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.party.PartyPackets;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class PartyPortrait {
    /**
     * Keyed by type id plus summon flag, since the fallback icon depends on both.
     */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();

    private PartyPortrait() {}

    static void clear() {
        ICONS.clear();
        PartyMobPortrait.clear();
    }

    static void head(GuiGraphics g, UUID id, int x, int y, int size) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Info is null with no connection or when the player is not in the player list, which
        // selects the default skin.
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id);
        PlayerFaceRenderer.draw(g, info == null ? DefaultPlayerSkin.get(id) : info.getSkin(), x, y, size);
    }

    /// Compact HUD row: the player's head tinted by health, a name tag, and up
    /// to three companion portraits below.
    static void hudMember(GuiGraphics g, PartyPackets.Member value, int x, int y, int width) {
        head(g, value.id(), x, y, 16);
        // Offline members get a flat dark overlay instead of a health tint.
        if (value.online()) healthTint(g, x, y, 16, value.health(), value.maxHealth());
        else g.fill(x, y, x + 16, y + 16, 0x770B0910);
        net.minecraft.client.gui.Font font = Minecraft.getInstance().font;
        // 26 pixels are reserved for the head and tag padding; a name too wide is cut to leave
        // room for the ellipsis.
        int textWidth = Math.max(0, width - 26);
        String name = value.name();
        if (font.width(name) > textWidth)
            name = font.plainSubstrByWidth(name, Math.max(0, textWidth - font.width("…"))) + "…";
        // The tag background follows the drawn, possibly shortened, name width.
        g.fill(x + 20, y + 1, x + 26 + font.width(name), y + 14, 0xB0101018);
        ArcanaDraw.text(g, name, x + 23, y + 3, value.online() ? 0xFFE4DDD3 : 0xFF99929F);
        // At most three companions, each 10 pixels wide and 12 apart, in a row below the head.
        for (int companion = 0; companion < Math.min(3, value.companionPreview().size()); companion++) {
            PartyPackets.Companion preview = value.companionPreview().get(companion);
            int px = x + companion * 12;
            int py = y + 18;
            PartyMobPortrait.draw(g, preview, px, py, 10);
            // Only loaded companions carry meaningful health, so unloaded ones get no tint.
            if (preview.loaded())
                healthTint(g, px, py, 10, preview.health(), preview.maxHealth());
        }
    }

    private static void healthTint(GuiGraphics g, int x, int y, int size,
                                   float health, float maximum) {
        // Skips non-finite values and a non-positive maximum, which would make the ratio invalid.
        if (!Float.isFinite(health) || !Float.isFinite(maximum) || maximum <= 0.0F) return;
        // Fills rows from the bottom up; e.g. size 16 at 7 of 20 health gives ceil(5.6) = 6 rows.
        int filled = (int) Math.ceil(size * Math.clamp(health / maximum, 0.0F, 1.0F));
        if (filled > 0) g.fillGradient(x, y + size - filled,
                x + size, y + size, 0x38D54452, 0x70B52238);
    }

    static void companion(GuiGraphics g, PartyPackets.Companion value, int x, int y, int size) {
        String key = value.type() + ":" + value.summon();
        ItemStack icon = ICONS.computeIfAbsent(key, ignored -> {
            net.minecraft.resources.ResourceLocation id =
                    net.minecraft.resources.ResourceLocation.tryParse(value.type());
            net.minecraft.world.entity.EntityType<?> type = id == null ? null
                    : BuiltInRegistries.ENTITY_TYPE.get(id);
            net.minecraft.world.item.SpawnEggItem egg = type == null
                    ? null : net.minecraft.world.item.SpawnEggItem.byId(type);
            // Without a spawn egg, summons show an ender pearl and other companions a lead.
            return new ItemStack(egg != null ? egg
                    : value.summon() ? net.minecraft.world.item.Items.ENDER_PEARL
                    : net.minecraft.world.item.Items.LEAD);
        });
        ArcanaDraw.frame(g, x - 1, y - 1, size + 2, size + 2,
                0xFF15121E, value.summon() ? 0xFF7C639E : 0xFF63765E);
        g.pose().pushPose();
        g.pose().translate(x, y, 0.0F);
        // Items render at 16 pixels, so size 12 scales by 0.75.
        g.pose().scale(size / 16.0F, size / 16.0F, 1.0F);
        g.renderItem(icon, 0, 0);
        g.pose().popPose();
        // Unloaded companions are dimmed after the icon is drawn.
        if (!value.loaded()) g.fill(x, y, x + size, y + size, 0x660B0910);
    }

    /// Party list card: head with online marker, name (starred for the leader),
    /// health bar or offline note, and up to three companion icons.
    static void member(GuiGraphics g, PartyPackets.Member value, java.util.UUID leader,
                       int x, int y, int width, boolean selected) {
        ArcanaDraw.frame(g, x, y, width, 44,
                0xEB12101C, selected ? 0xFFB29AE8 : 0xFF38303F);
        head(g, value.id(), x + 6, y + 6, 24);
        if (!value.online()) g.fill(x + 6, y + 6, x + 30, y + 30, 0x880B0910);
        // A dark square with a coloured dot at the head's lower right corner marks online status.
        g.fill(x + 25, y + 25, x + 31, y + 31, 0xFF12101C);
        g.fill(x + 27, y + 27, x + 30, y + 30,
                value.online() ? 0xFF89B296 : 0xFF99929F);
        String name = value.name() + (leader.equals(value.id()) ? " *" : "");
        ArcanaDraw.text(g, ArcanaDraw.fit(name, width - 42), x + 36, y + 6,
                value.online() ? 0xFFE4DDD3 : 0xFF99929F);
        if (value.online()) {
            // The 1.0 floor on the maximum prevents a division by zero.
            ArcanaDraw.bar(g, x + 36, y + 19, width - 43, 2,
                    value.health() / Math.max(1.0F, value.maxHealth()), 0xFFB886A0);
        } else {
            ArcanaDraw.small(g, Component.translatable("arcana.screen.party.member.offline"),
                    x + 36, y + 17, 0xFF99929F);
        }
        if (!value.companionPreview().isEmpty()) {
            // Two lines form a connector from the head to the companion icons.
            g.fill(x + 17, y + 31, x + 18, y + 35, 0xFF6E5A43);
            g.fill(x + 17, y + 34, x + 33, y + 35, 0xFF6E5A43);
            int shown = Math.min(3, value.companionPreview().size());
            for (int index = 0; index < shown; index++)
                companion(g, value.companionPreview().get(index), x + 36 + index * 17, y + 27, 12);
            // Companions beyond the three shown are summarised, e.g. count 5 with 3 shown draws
            // "+2".
            if (value.companionCount() > shown)
                ArcanaDraw.small(g, "+" + (value.companionCount() - shown),
                        x + 36 + shown * 17, y + 29, 0xFF99929F);
        }
    }
}
