/*
 * Gives every entity type an integer EP rating, either a data-pack override or five points per
 * point of maximum health, and turns that rating into a circle size. Each resource reload replaces
 * the overrides read from the arcana:catalog JSON and clears the per-type cache that
 * ep(EntityType) fills, so ratings are recomputed afterwards. stamp writes a mob's EP and soul
 * color into its persistent data, and ep(LivingEntity) reads that stored value before falling back
 * to live health. refresh re-stamps loaded mobs, and catalog lists ratings for every type that has
 * default attributes.
 */
package dev.arcana.magic.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MobSoul;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class MobExistence extends SimpleJsonResourceReloadListener {
    public static final MobExistence INSTANCE = new MobExistence();
    public static final String EP_KEY = "arcana_mob_ep";
    public static final String COLOR_KEY = "arcana_soul_color";
    private Map<ResourceLocation, Integer> overrides = Map.of();
    private final Map<EntityType<?>, Integer> ratings = new HashMap<>();
    private MobExistence() { super(new Gson(), "mob_existence"); }

    @Override protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        HashMap<ResourceLocation, Integer> next = new HashMap<>();
        JsonElement data = resources.get(ResourceLocation.fromNamespaceAndPath("arcana", "catalog"));
        if (data != null) for (var entry : data.getAsJsonObject().getAsJsonObject("overrides").entrySet()) {
            ResourceLocation id = ResourceLocation.parse(entry.getKey());
            double ep = entry.getValue().getAsDouble();
            // A bad entry throws before overrides is reassigned, so the previous overrides and
            // cache stay as they were.
            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id) || !Double.isFinite(ep) || ep < 1 || ep > 1_000_000 || ep != Math.floor(ep)) throw new IllegalArgumentException("Invalid mob EP: " + entry.getKey());
            next.put(id, (int) ep);
        }
        overrides = Map.copyOf(next);
        // Cached ratings may hold values from the old overrides.
        ratings.clear();
    }

    private static AttributeSupplier attributes(EntityType<?> type) {
        // Null when the type has no default attribute supplier.
        return DefaultAttributes.hasSupplier(type) ? DefaultAttributes.getSupplier(type) : null;
    }

    private static double attribute(EntityType<?> type, Holder<Attribute> key, double fallback) {
        var values = attributes(type);
        return values != null && values.hasAttribute(key) ? values.getBaseValue(key) : fallback;
    }

    public int ep(EntityType<?> type) {
        return ratings.computeIfAbsent(type, t -> {
            Integer custom = overrides.get(BuiltInRegistries.ENTITY_TYPE.getKey(t));
            // Uses the type's base maximum health, or 20 when the type has none.
            return custom != null ? custom : ep(t, attribute(t, Attributes.MAX_HEALTH, 20.0));
        });
    }

    public int ep(EntityType<?> type, double maximumHealth) {
        Integer custom = overrides.get(BuiltInRegistries.ENTITY_TYPE.getKey(type));
        if (custom != null) return custom;
        // Non-finite or non-positive health counts as 20.
        double health = Double.isFinite(maximumHealth) && maximumHealth > 0 ? maximumHealth : 20.0;
        // For example, 20 health gives 100 EP, 0.1 health rounds 0.5 up to 1, and 300000 health
        // gives 1500000, which is clamped to 1000000.
        return Math.clamp(Math.round(health * 5.0), 1, 1_000_000);
    }

    public int ep(LivingEntity entity) {
        // getInt yields 0 for a missing key, so an unstamped entity falls back to its current
        // maximum health.
        int saved = entity.getPersistentData().getInt(EP_KEY);
        return saved > 0 ? Math.min(1_000_000, saved) : ep(entity.getType(), entity.getMaxHealth());
    }

    public float circleRadius(EntityType<?> type) { return 1.02f * circleScale(ep(type)); }
    /** Grows with the square root of EP up to 10 000, then logarithmically beyond 15 000. */
    public static float circleScale(int ep) {
        // Worked values: EP 100 gives 1.0, EP 10000 gives 3.0, EP from 10000 to 15000 stays at
        // 3.0, EP 60000 gives 5.0, and the log term stops at 4, so the scale peaks at 7.0 from EP
        // 240000 up.
        return (float) (1.0 + 2.0 * Math.sqrt(Math.clamp((ep - 100) / 9_900.0, 0.0, 1.0)) + Math.clamp(2.0 * Math.log(Math.max(1.0, ep / 15_000.0)) / Math.log(4.0), 0.0, 4.0));
    }

    public void stamp(Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        boolean summoned = tag.hasUUID("arcana_owner");
        // A summoned mob (one with an owner UUID) takes the cached type rating. Other mobs are
        // rated from their current maximum health.
        int base = summoned ? ep(mob.getType()) : ep(mob.getType(), mob.getMaxHealth());
        // A missing multiplier reads as 0 and is raised to 1, so base 100 with multiplier 2.5
        // stamps 250.
        int ep = (int) Math.min(1_000_000, base * (summoned ? Math.max(1.0, tag.getDouble("arcana_ep_multiplier")) : 1.0));
        tag.putInt(EP_KEY, ep);
        // The color is chosen once from the UUID hash and then kept. floorMod keeps the index
        // non-negative when the hash is negative.
        if (!tag.contains(COLOR_KEY)) tag.putInt(COLOR_KEY, MagicProfile.SOUL_COLORS[Math.floorMod(mob.getUUID().hashCode(), MagicProfile.SOUL_COLORS.length)]);
        // Masking drops the alpha byte.
        if (mob instanceof MobSoul soul) soul.arcana$soul(ep, tag.getInt(COLOR_KEY) & 0x00FFFFFF);
    }

    public void refresh(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) for (Entity entity : level.getAllEntities()) if (entity instanceof Mob mob) stamp(mob);
    }

    public List<Map<String, Object>> catalog() {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (var type : BuiltInRegistries.ENTITY_TYPE) {
            // Skips types without default attributes, as well as players and armor stands.
            if (!DefaultAttributes.hasSupplier(type) || type == EntityType.PLAYER || type == EntityType.ARMOR_STAND) continue;
            LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
            entry.put("ep", ep(type));
            entry.put("health", attribute(type, Attributes.MAX_HEALTH, 20.0));
            entry.put("damage", attribute(type, Attributes.ATTACK_DAMAGE, 0.0));
            entry.put("circleScale", circleScale(ep(type)));
            entry.put("circleRadius", circleRadius(type));
            result.add(entry);
        }
        // Sorted by id so the listing does not depend on registry order.
        result.sort(Comparator.comparing(v -> v.get("id").toString()));
        return result;
    }
}
