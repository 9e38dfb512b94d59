/*
 * Creates and registers the two spirit items and one EyeItem for each kind in Eyes.ALL inside the
 * item-registration callback. The eye items are kept by eye id so item(id) can look them up, and
 * they are then added to the mod's own creative tab. The accessors return null until that callback
 * has run.
 */
package dev.arcana.magic.eyes;

import dev.arcana.magic.server.MagicContent;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The eye items — one {@link EyeItem} per kind — plus the spirit items. */
@EventBusSubscriber(modid = "arcana")
public final class EyeContent {
    /**
     * Insertion order follows Eyes.ALL, so the creative tab lists eyes in that order.
     */
    static final Map<String, EyeItem> ITEMS = new LinkedHashMap<>();
    private static DemonSpiritItem spirit;
    private static AngelSpiritItem angelSpirit;

    private EyeContent() {}

    public static EyeItem item(final String eye) { return ITEMS.get(eye); }

    public static DemonSpiritItem spirit() { return spirit; }

    public static AngelSpiritItem angelSpirit() { return angelSpirit; }

    @SubscribeEvent
    public static void register(final RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            // NewEyePowers.register runs inside the item callback, ahead of every item created
            // here.
            NewEyePowers.register();
            spirit = new DemonSpiritItem();
            helper.register(MagicContent.id("demon_spirit"), spirit);
            angelSpirit = new AngelSpiritItem();
            helper.register(MagicContent.id("angel_spirit"), angelSpirit);
            for (final Eyes.Kind kind : Eyes.ALL) {
                final EyeItem item = new EyeItem(kind.id());
                ITEMS.put(kind.id(), item);
                // The registry name comes from kind.item(), while the map key is kind.id().
                helper.register(MagicContent.id(kind.item()), item);
            }
        });
    }

    @SubscribeEvent
    public static void creative(final BuildCreativeModeTabContentsEvent event) {
        // Items are added only to the tab whose key is the mod's "arcana" id.
        if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) return;
        // The null checks cover a tab build that happens before item registration has assigned
        // these fields.
        if (spirit != null) event.accept(spirit);
        if (angelSpirit != null) event.accept(angelSpirit);
        // Ancient eyes stay out of the creative tab.
        for (final EyeItem item : ITEMS.values()) {
            if (!Eyes.get(item.eye()).ancient()) event.accept(item);
        }
    }
}
