package dev.arcana.magic.arts;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Spell damage: a {@link DamageType} per school under the {@code arcana}
 * namespace, attributed to the caster (or the body it casts through), and
 * helpers that tell spell damage apart from other hits.
 */
public final class ArtsDamage {

    public static final ResourceKey<DamageType> ARCANE = key("arts_arcane");
    public static final ResourceKey<DamageType> FROST = key("arts_frost");
    public static final ResourceKey<DamageType> BLOOD = key("arts_blood");
    public static final ResourceKey<DamageType> HOLY = key("arts_holy");
    public static final ResourceKey<DamageType> VOID = key("arts_void");
    public static final ResourceKey<DamageType> FLAME = key("arts_flame");
    public static final ResourceKey<DamageType> STORM = key("arts_storm");
    public static final ResourceKey<DamageType> BLADE = key("arts_blade");
    public static final ResourceKey<DamageType> STAR = key("arts_star");
    public static final ResourceKey<DamageType> SOUL = key("arts_soul");
    public static final ResourceKey<DamageType> FORCE = key("arts_force");
    public static final ResourceKey<DamageType> KARMA = key("arts_karma");
    public static final ResourceKey<DamageType> NATURE = key("arts_nature");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("arcana", name));
    }

    /** A spell by {@code type} cast by {@code caster}. */
    public static DamageSource of(ServerPlayer caster, ResourceKey<DamageType> type) {
        Holder.Reference<DamageType> holder = caster.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(type);
        // A proxy casting through a mob body credits the body, so kills and aggro land on the mob
        // rather than on the hidden proxy player.
        Entity credited = ArtsProxies.body(caster) != null ? ArtsProxies.body(caster) : caster;
        return new DamageSource(holder, credited, credited);
    }

    /** A delivered hit (an orb, lance, shard): typed, direct-attributed. */
    public static DamageSource of(Entity direct, ServerPlayer caster, ResourceKey<DamageType> type) {
        Holder.Reference<DamageType> holder = caster.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(type);
        Entity credited = ArtsProxies.body(caster) != null ? ArtsProxies.body(caster) : caster;
        // When the caster itself is the direct entity it is swapped for the credited body too, so
        // a proxy never appears as the direct attacker.
        return new DamageSource(holder, direct == caster ? credited : direct, credited);
    }

    /**
     * An untyped indirect-magic strike credited to the caster's body, or to the
     * caster when it casts as itself.
     */
    public static DamageSource magic(ServerPlayer caster) {
        LivingEntity body = ArtsProxies.body(caster);
        return body != null
                ? caster.damageSources().indirectMagic(body, body)
                : caster.damageSources().indirectMagic(caster, caster);
    }

    /** Was this spell damage: vanilla magic, an {@code arcana} type, or dealt by one of our entities? */
    public static boolean isSpell(DamageSource s) {
        if (s == null) return false;
        // Bypassing damage such as the void is checked first so it is never treated as spell
        // damage, even when it also carries a magic type.
        if (s.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false; // the void: untouchable
        if (s.is(DamageTypes.MAGIC) || s.is(DamageTypes.INDIRECT_MAGIC)
                || s.is(DamageTypes.SONIC_BOOM) || s.is(DamageTypes.DRAGON_BREATH)) return true;
        Optional<ResourceKey<DamageType>> key = s.typeHolder().unwrapKey();
        // Any damage type in the arcana namespace counts, so a new school key is a spell without
        // touching this method.
        if (key.isPresent() && key.get().location().getNamespace().equals("arcana")) return true;
        // Our arrows, bolts, and projectiles count as spellwork even when the type
        // stays generic.
        Entity direct = s.getDirectEntity();
        // Falls back to the direct entity's type namespace for hits whose damage type is generic,
        // such as a plain arrow fired by an arcana entity.
        return direct != null && BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType())
                .getNamespace().equals("arcana");
    }

    /**
     * A hit dealt directly by its attacker that is neither spell damage, a
     * projectile nor an explosion.
     */
    public static boolean melee(DamageSource s) {
        // Requiring the direct entity to equal the attacker rules out thrown or shot hits; a
        // source with no attacker is never melee.
        return s != null && s.getEntity() != null && s.getDirectEntity() == s.getEntity()
                && !isSpell(s) && !s.is(DamageTypeTags.IS_PROJECTILE) && !s.is(DamageTypeTags.IS_EXPLOSION);
    }

    /** Damage that bypasses invulnerability. */
    public static boolean untouchable(DamageSource s) {
        return s != null && s.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** Identifies a hit to outsiders (wards, redirections): the damage type's
     *  registry id, or its msg id when the type has no key. */
    public static String kind(DamageSource s) {
        // Unlike the other helpers this does not accept null.
        return s.typeHolder().unwrapKey()
                .map(k -> k.location().toString())
                .orElse(s.getMsgId());
    }

    private ArtsDamage() {}
}
