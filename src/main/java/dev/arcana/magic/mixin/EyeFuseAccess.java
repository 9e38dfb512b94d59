/*
 * Reads and writes a creeper's swell counters and reads its fuse length and explosion radius.
 * Methods with the same name are told apart by signature: the getter takes no argument and the
 * setter takes one.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Creeper.class)
public interface EyeFuseAccess {
    @Accessor("swell")
    int arcana$fuseSwell();

    @Accessor("swell")
    void arcana$fuseSwell(int value);

    @Accessor("oldSwell")
    int arcana$fuseOldSwell();

    @Accessor("oldSwell")
    void arcana$fuseOldSwell(int value);

    @Accessor("maxSwell")
    int arcana$fuseLength();

    @Accessor("explosionRadius")
    int arcana$fuseRadius();
}
