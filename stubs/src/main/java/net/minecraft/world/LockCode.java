// Stand-in for Minecraft's LockCode: a container lock opened by an item named like the key.
package net.minecraft.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.component.DataComponents;

public record LockCode(String key) {
    public static final LockCode NO_LOCK = new LockCode("");
    public static final String TAG_LOCK = "Lock";

    public boolean unlocksWith(ItemStack stack) {
        if (key.isEmpty()) return true;
        Component name = stack.isEmpty() ? null : stack.get(DataComponents.CUSTOM_NAME);
        return name != null && key.equals(name.getString());
    }

    public void addToTag(CompoundTag tag) {
        if (!key.isEmpty()) tag.putString(TAG_LOCK, key);
    }

    public static LockCode fromTag(CompoundTag tag) {
        return tag.contains(TAG_LOCK, 8) ? new LockCode(tag.getString(TAG_LOCK)) : NO_LOCK;
    }
}
