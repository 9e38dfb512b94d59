/*
 * Client-only entry point for the arcana mod; its constructor registers a config-screen factory,
 * so opening the mod's config shows HudLayoutScreen over the parent screen.
 */
package dev.arcana.magic.client.hud;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "arcana", dist = Dist.CLIENT)
public final class ArcanaClientMod {
    public ArcanaClientMod(ModContainer container) {
        IConfigScreenFactory factory = (mod, parent) -> new HudLayoutScreen(parent);
        container.registerExtensionPoint(IConfigScreenFactory.class, factory);
    }
}
