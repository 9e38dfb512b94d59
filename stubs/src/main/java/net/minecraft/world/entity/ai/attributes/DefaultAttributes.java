// Stand-in for Minecraft's DefaultAttributes: the attribute supplier of each living entity type, vanilla ones and those the mod registers.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>(vanilla());

    private static Map<EntityType<?>, AttributeSupplier> vanilla() {
        Map<EntityType<?>, AttributeSupplier> m = new HashMap<>();
        AttributeSupplier mob = Mob.createMobAttributes().build();
        AttributeSupplier monster = Monster.createMonsterAttributes().build();
        AttributeSupplier living = LivingEntity.createLivingAttributes().build();
        m.put(EntityType.PLAYER, Player.createAttributes().build());
        m.put(EntityType.ARMOR_STAND, living);
        m.put(EntityType.ZOMBIE, Zombie.createAttributes().build());
        m.put(EntityType.DROWNED, Zombie.createAttributes().build());
        // Vanilla gives the zombified piglin its own supplier, not the zombie one.
        m.put(EntityType.ZOMBIFIED_PIGLIN, Zombie.createAttributes().build());
        m.put(EntityType.SKELETON, AbstractSkeleton.createAttributes().build());
        m.put(EntityType.WITHER_SKELETON, AbstractSkeleton.createAttributes().build());
        m.put(EntityType.CREEPER, Creeper.createAttributes().build());
        m.put(EntityType.WOLF, Wolf.createAttributes().build());
        m.put(EntityType.SPIDER, Spider.createAttributes().build());
        m.put(EntityType.ENDERMAN, EnderMan.createAttributes().build());
        // Each type in these two loops shares the plain monster or mob supplier in this stub.
        // Vanilla builds many of them their own, such as the blaze, warden and ghast.
        for (EntityType<?> t : new EntityType<?>[] {EntityType.BLAZE, EntityType.BREEZE, EntityType.ELDER_GUARDIAN, EntityType.EVOKER,
                EntityType.PIGLIN, EntityType.PIGLIN_BRUTE, EntityType.PILLAGER, EntityType.WITCH, EntityType.WITHER, EntityType.WARDEN}) {
            m.put(t, monster);
        }
        for (EntityType<?> t : new EntityType<?>[] {EntityType.ALLAY, EntityType.CAMEL, EntityType.CAT, EntityType.COW, EntityType.GHAST,
                EntityType.GOAT, EntityType.PHANTOM}) {
            m.put(t, mob);
        }
        return m;
    }

    public static AttributeSupplier getSupplier(EntityType<?> type) { return SUPPLIERS.get(type); }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    // Filled from NeoForge's EntityAttributeCreationEvent when the mod loads.
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
