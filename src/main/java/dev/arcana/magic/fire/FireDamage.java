package dev.arcana.magic.fire;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The fire spells' damage types, one per ability. Resolved against the level's live registry on
 * every call, with an indirect-magic fallback when the registry does not hold the type.
 */
public final class FireDamage {

    /**
     * Each key lives in the "arcana" namespace of the damage-type registry, so a damage type must
     * be defined under the same path, or source() falls back to indirect magic.
     */
    public static final ResourceKey<DamageType> FIRE_GUN = key("fire_gun");
    public static final ResourceKey<DamageType> FIRE_FIST = key("fire_fist");
    public static final ResourceKey<DamageType> FIRE_PILLAR = key("fire_pillar");
    public static final ResourceKey<DamageType> CROSSFIRE_BEAM = key("crossfire_beam");
    public static final ResourceKey<DamageType> FLAME_EMPEROR = key("flame_emperor");

    private FireDamage() {}

    /**
     * Creates a fresh key on each call; keys for the same path compare equal, so the result can be
     * looked up like the constants.
     */
    public static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("arcana", path));
    }

    /**
     * Build {@code type} against {@code level}'s live registry with {@code direct}/{@code causing}
     * as the source and killer, or {@code indirectMagic(direct, causing)} when the registry
     * doesn't hold that type.
     */
    public static DamageSource source(ServerLevel level, ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) {
        // The lookup runs on every call rather than being cached, so a type added to or missing
        // from this level's registry is seen at once.
        return level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolder(type)
                .map(holder -> new DamageSource(holder, direct, causing))
                .orElseGet(() -> level.damageSources().indirectMagic(direct, causing));
    }

    /**
     * As {@link #source(ServerLevel, ResourceKey, Entity, Entity)} with no direct entity, plus the
     * blow's {@code at} point. The fallback's indirect magic uses {@code causing} for both entities
     * and carries no position.
     */
    public static DamageSource sourceAt(ServerLevel level, ResourceKey<DamageType> type, @Nullable Entity causing, Vec3 at) {
        // The direct entity is always null; only the fallback puts causing in both slots, and it
        // drops the position.
        return level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolder(type)
                .map(holder -> new DamageSource(holder, null, causing, at))
                .orElseGet(() -> level.damageSources().indirectMagic(causing, causing));
    }
}
