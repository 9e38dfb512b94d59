// Stand-in for NeoForge's GatherEffectScreenTooltipsEvent: the tooltip lines of an effect in the inventory's effect list; handlers may edit them.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.Event;

public class GatherEffectScreenTooltipsEvent extends Event {
    /**
     * The screen is stored but not exposed, unlike the real event's getScreen.
     */
    private final EffectRenderingInventoryScreen<?> screen;
    private final MobEffectInstance effectInstance;
    private final List<Component> tooltip;

    public GatherEffectScreenTooltipsEvent(EffectRenderingInventoryScreen<?> screen, MobEffectInstance effectInstance, List<Component> tooltip) {
        this.screen = screen;
        this.effectInstance = effectInstance;
        this.tooltip = tooltip;
    }

    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    public List<Component> getTooltip() {
        return tooltip;
    }
}
