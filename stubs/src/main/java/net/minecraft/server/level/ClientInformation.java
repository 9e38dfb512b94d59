// Stand-in for Minecraft's ClientInformation: the settings a client reports (language, view distance, chat).
package net.minecraft.server.level;

import net.minecraft.world.entity.player.ChatVisiblity;

/**
 * Fewer components than Minecraft's ClientInformation record.
 */
public record ClientInformation(String language, int viewDistance, ChatVisiblity chatVisibility, boolean chatColors) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, ChatVisiblity.FULL, true);
    }
}
