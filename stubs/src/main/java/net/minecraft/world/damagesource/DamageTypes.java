// Stand-in for Minecraft's DamageTypes: the keys of the vanilla damage types, and their registration with the vanilla tags.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/**
 * Holds keys for only part of Minecraft's damage types and registers them itself; Minecraft also
 * defines keys such as cactus, hot_floor, outside_border, sweet_berry_bush and sting, which have
 * no key here.
 */
public interface DamageTypes {
    ResourceKey<DamageType> GENERIC = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("generic"));
    ResourceKey<DamageType> GENERIC_KILL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("generic_kill"));
    ResourceKey<DamageType> MAGIC = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("magic"));
    ResourceKey<DamageType> INDIRECT_MAGIC = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("indirect_magic"));
    ResourceKey<DamageType> MOB_ATTACK = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("mob_attack"));
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("mob_attack_no_aggro"));
    ResourceKey<DamageType> PLAYER_ATTACK = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("player_attack"));
    ResourceKey<DamageType> THORNS = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("thorns"));
    ResourceKey<DamageType> SONIC_BOOM = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("sonic_boom"));
    ResourceKey<DamageType> MOB_PROJECTILE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("mob_projectile"));
    ResourceKey<DamageType> THROWN = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("thrown"));
    ResourceKey<DamageType> ARROW = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("arrow"));
    ResourceKey<DamageType> TRIDENT = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("trident"));
    ResourceKey<DamageType> FIREBALL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("fireball"));
    ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("unattributed_fireball"));
    ResourceKey<DamageType> WITHER_SKULL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("wither_skull"));
    ResourceKey<DamageType> EXPLOSION = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("explosion"));
    ResourceKey<DamageType> PLAYER_EXPLOSION = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("player_explosion"));
    ResourceKey<DamageType> BAD_RESPAWN_POINT = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("bad_respawn_point"));
    ResourceKey<DamageType> LIGHTNING_BOLT = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("lightning_bolt"));
    ResourceKey<DamageType> FALL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("fall"));
    ResourceKey<DamageType> STALAGMITE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("stalagmite"));
    ResourceKey<DamageType> FALLING_ANVIL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("falling_anvil"));
    ResourceKey<DamageType> FALLING_BLOCK = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("falling_block"));
    ResourceKey<DamageType> FALLING_STALACTITE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("falling_stalactite"));
    ResourceKey<DamageType> FLY_INTO_WALL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("fly_into_wall"));
    ResourceKey<DamageType> FREEZE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("freeze"));
    ResourceKey<DamageType> STARVE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("starve"));
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("fell_out_of_world"));
    ResourceKey<DamageType> ON_FIRE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("on_fire"));
    ResourceKey<DamageType> IN_FIRE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("in_fire"));
    ResourceKey<DamageType> LAVA = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("lava"));
    ResourceKey<DamageType> DROWN = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("drown"));
    ResourceKey<DamageType> DRY_OUT = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("dry_out"));
    ResourceKey<DamageType> IN_WALL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("in_wall"));
    ResourceKey<DamageType> CRAMMING = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("cramming"));
    ResourceKey<DamageType> WITHER = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("wither"));
    ResourceKey<DamageType> DRAGON_BREATH = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("dragon_breath"));

    // Registers the vanilla damage types in the given registry and binds the vanilla tags the mod reads.
    public static void bootstrap(Registry<DamageType> registry) {
        Map<ResourceKey<DamageType>, Holder<DamageType>> made = new HashMap<>();
        made.put(GENERIC, registry.registerValue(GENERIC, new DamageType("generic", 0f)));
        made.put(GENERIC_KILL, registry.registerValue(GENERIC_KILL, new DamageType("genericKill", 0f)));
        made.put(MAGIC, registry.registerValue(MAGIC, new DamageType("magic", 0f)));
        made.put(INDIRECT_MAGIC, registry.registerValue(INDIRECT_MAGIC, new DamageType("indirectMagic", 0f)));
        made.put(MOB_ATTACK, registry.registerValue(MOB_ATTACK, new DamageType("mob", 0.1f)));
        made.put(MOB_ATTACK_NO_AGGRO, registry.registerValue(MOB_ATTACK_NO_AGGRO, new DamageType("mob", 0.1f)));
        made.put(PLAYER_ATTACK, registry.registerValue(PLAYER_ATTACK, new DamageType("player", 0.1f)));
        made.put(THORNS, registry.registerValue(THORNS, new DamageType("thorns", 0.1f)));
        made.put(SONIC_BOOM, registry.registerValue(SONIC_BOOM, new DamageType("sonic_boom", 0f)));
        made.put(MOB_PROJECTILE, registry.registerValue(MOB_PROJECTILE, new DamageType("mob", 0.1f)));
        made.put(THROWN, registry.registerValue(THROWN, new DamageType("thrown", 0.1f)));
        made.put(ARROW, registry.registerValue(ARROW, new DamageType("arrow", 0.1f)));
        made.put(TRIDENT, registry.registerValue(TRIDENT, new DamageType("trident", 0.1f)));
        made.put(FIREBALL, registry.registerValue(FIREBALL, new DamageType("fireball", 0.1f)));
        made.put(UNATTRIBUTED_FIREBALL, registry.registerValue(UNATTRIBUTED_FIREBALL, new DamageType("onFire", 0.1f)));
        made.put(WITHER_SKULL, registry.registerValue(WITHER_SKULL, new DamageType("witherSkull", 0.1f)));
        made.put(EXPLOSION, registry.registerValue(EXPLOSION, new DamageType("explosion", 0.1f)));
        made.put(PLAYER_EXPLOSION, registry.registerValue(PLAYER_EXPLOSION, new DamageType("explosion.player", 0.1f)));
        made.put(BAD_RESPAWN_POINT, registry.registerValue(BAD_RESPAWN_POINT, new DamageType("badRespawnPoint", 0.1f)));
        made.put(LIGHTNING_BOLT, registry.registerValue(LIGHTNING_BOLT, new DamageType("lightningBolt", 0.1f)));
        made.put(FALL, registry.registerValue(FALL, new DamageType("fall", 0f)));
        made.put(STALAGMITE, registry.registerValue(STALAGMITE, new DamageType("stalagmite", 0f)));
        made.put(FALLING_ANVIL, registry.registerValue(FALLING_ANVIL, new DamageType("anvil", 0.1f)));
        made.put(FALLING_BLOCK, registry.registerValue(FALLING_BLOCK, new DamageType("fallingBlock", 0.1f)));
        made.put(FALLING_STALACTITE, registry.registerValue(FALLING_STALACTITE, new DamageType("fallingStalactite", 0.1f)));
        made.put(FLY_INTO_WALL, registry.registerValue(FLY_INTO_WALL, new DamageType("flyIntoWall", 0f)));
        made.put(FREEZE, registry.registerValue(FREEZE, new DamageType("freeze", 0f)));
        made.put(STARVE, registry.registerValue(STARVE, new DamageType("starve", 0f)));
        made.put(FELL_OUT_OF_WORLD, registry.registerValue(FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0f)));
        made.put(ON_FIRE, registry.registerValue(ON_FIRE, new DamageType("onFire", 0f)));
        made.put(IN_FIRE, registry.registerValue(IN_FIRE, new DamageType("inFire", 0.1f)));
        made.put(LAVA, registry.registerValue(LAVA, new DamageType("lava", 0.1f)));
        made.put(DROWN, registry.registerValue(DROWN, new DamageType("drown", 0f)));
        made.put(DRY_OUT, registry.registerValue(DRY_OUT, new DamageType("dryout", 0.1f)));
        made.put(IN_WALL, registry.registerValue(IN_WALL, new DamageType("inWall", 0f)));
        made.put(CRAMMING, registry.registerValue(CRAMMING, new DamageType("cramming", 0f)));
        made.put(WITHER, registry.registerValue(WITHER, new DamageType("wither", 0f)));
        made.put(DRAGON_BREATH, registry.registerValue(DRAGON_BREATH, new DamageType("dragonBreath", 0f)));
        // Minecraft's DamageTypes.bootstrap takes a BootstrapContext and registers only the types,
        // with tag members read from data pack tag files. Here the tags are bound in code, and
        // only when the registry is a MappedRegistry, so any other registry gets no tags from this
        // method.
        if (!(registry instanceof MappedRegistry<DamageType> mapped)) return;
        bind(mapped, made, DamageTypeTags.BYPASSES_INVULNERABILITY, FELL_OUT_OF_WORLD, GENERIC_KILL);
        bind(mapped, made, DamageTypeTags.BYPASSES_ARMOR, MAGIC, INDIRECT_MAGIC, FALL, STALAGMITE, FLY_INTO_WALL, DROWN, STARVE, WITHER,
                FREEZE, IN_WALL, CRAMMING, FELL_OUT_OF_WORLD, GENERIC_KILL, SONIC_BOOM, DRAGON_BREATH, DRY_OUT, ON_FIRE);
        bind(mapped, made, DamageTypeTags.BYPASSES_RESISTANCE, FELL_OUT_OF_WORLD, GENERIC_KILL);
        bind(mapped, made, DamageTypeTags.BYPASSES_EFFECTS, STARVE);
        bind(mapped, made, DamageTypeTags.BYPASSES_COOLDOWN);
        bind(mapped, made, DamageTypeTags.IS_DROWNING, DROWN);
        bind(mapped, made, DamageTypeTags.IS_EXPLOSION, EXPLOSION, PLAYER_EXPLOSION, BAD_RESPAWN_POINT);
        bind(mapped, made, DamageTypeTags.IS_FALL, FALL, STALAGMITE);
        bind(mapped, made, DamageTypeTags.IS_FIRE, IN_FIRE, ON_FIRE, LAVA, FIREBALL, UNATTRIBUTED_FIREBALL);
        bind(mapped, made, DamageTypeTags.IS_FREEZING, FREEZE);
        bind(mapped, made, DamageTypeTags.IS_LIGHTNING, LIGHTNING_BOLT);
        bind(mapped, made, DamageTypeTags.IS_PROJECTILE, ARROW, TRIDENT, MOB_PROJECTILE, FIREBALL, UNATTRIBUTED_FIREBALL, WITHER_SKULL, THROWN);
        bind(mapped, made, DamageTypeTags.WITCH_RESISTANT_TO, MAGIC, INDIRECT_MAGIC, SONIC_BOOM, THORNS);
    }

    @SafeVarargs
    private static void bind(MappedRegistry<DamageType> registry, Map<ResourceKey<DamageType>, Holder<DamageType>> made, TagKey<DamageType> tag, ResourceKey<DamageType>... members) {
        List<Holder<DamageType>> holders = new ArrayList<>();
        for (ResourceKey<DamageType> key : members) holders.add(made.get(key));
        registry.bindTag(tag, holders);
    }
}
