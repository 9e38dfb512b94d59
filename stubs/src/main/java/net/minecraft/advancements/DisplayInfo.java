// Stand-in for Minecraft's DisplayInfo: how an advancement shows (icon, title, description, frame).
package net.minecraft.advancements;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class DisplayInfo {
    private final ItemStack icon;
    private final Component title;
    private final Component description;
    private final Optional<ResourceLocation> background;
    private final AdvancementType type;
    private final boolean showToast;
    private final boolean announceChat;
    private final boolean hidden;

    public DisplayInfo(ItemStack icon, Component title, Component description, Optional<ResourceLocation> background,
                       AdvancementType type, boolean showToast, boolean announceChat, boolean hidden) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.background = background;
        this.type = type;
        this.showToast = showToast;
        this.announceChat = announceChat;
        this.hidden = hidden;
    }

    public ItemStack getIcon() { return icon; }

    public Component getTitle() { return title; }

    public Component getDescription() { return description; }

    public AdvancementType getType() { return type; }
}
