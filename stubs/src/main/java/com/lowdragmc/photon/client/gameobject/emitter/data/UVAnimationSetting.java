// Stand-in for Photon's UVAnimationSetting: a sprite sheet of tiles played over a particle's life.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;

import net.minecraft.nbt.CompoundTag;

import org.joml.Vector2i;

/**
 * Only serializeNBT reads these fields, so no tile is ever played. Photon animates the sprite
 * sheet.
 */
public class UVAnimationSetting {
    private boolean enable;
    private final Vector2i tiles = new Vector2i(1, 1);
    private float cycle = 1;
    private NumberFunction frameOverTime = NumberFunction.constant(0);

    public void setEnable(boolean enable) { this.enable = enable; }
    public void setTiles(Vector2i tiles) { this.tiles.set(tiles); }
    public void setCycle(float cycle) { this.cycle = cycle; }
    public void setFrameOverTime(NumberFunction frameOverTime) { this.frameOverTime = frameOverTime; }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("enable", enable);
        tag.putInt("tilesX", tiles.x);
        tag.putInt("tilesY", tiles.y);
        tag.putFloat("cycle", cycle);
        tag.put("frameOverTime", frameOverTime.serializeNBT());
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        enable = tag.getBoolean("enable");
        tiles.set(tag.getInt("tilesX"), tag.getInt("tilesY"));
        cycle = tag.getFloat("cycle");
        frameOverTime = NumberFunction.deserializeNBT(tag.getCompound("frameOverTime"));
    }
}
