/*
 * Lets mod code call the tab overlay's getPlayerInfos, which returns the PlayerInfo entries the
 * tab list would draw.
 */
package dev.arcana.magic.mixin;

import java.util.List;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the player-info entries the tab list shows. */
@Mixin(PlayerTabOverlay.class)
public interface PlayerTabAccess {

	@Invoker("getPlayerInfos")
	List<PlayerInfo> arcana$listedPlayers();
}
