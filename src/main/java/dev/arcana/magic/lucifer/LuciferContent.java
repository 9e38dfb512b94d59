package dev.arcana.magic.lucifer;

import com.mojang.logging.LogUtils;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.util.Guard;

import java.lang.reflect.Field;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers Lucifer's entity type, attributes and spawn egg, scales the damage
 * he deals in phase one, and deflects projectiles while his shield is up.
 */
@EventBusSubscriber(modid = "arcana")
public final class LuciferContent {

    /** Damage multiplier for Lucifer's hits in phase one. */
    public static final float SPELL_POWER = 3.0F;

    public static EntityType<Lucifer> TYPE;
    public static Item EGG;

    private LuciferContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // Runs inside entity-type registration so the cap is raised before the type and its
            // attributes are built.
            raiseHealthCap();
            TYPE = EntityType.Builder.of(Lucifer::new, MobCategory.MONSTER)
                    .sized(2.2F, 5.4F).eyeHeight(4.85F)
                    .clientTrackingRange(16).updateInterval(1)
                    .fireImmune()
                    .build("arcana:lucifer");
            helper.register(MagicContent.id("lucifer"), TYPE);
        });

        event.register(Registries.ITEM, helper -> {
            EGG = new DeferredSpawnEggItem(() -> TYPE, 0xE9ECF2, 0x17151F, new Item.Properties().rarity(Rarity.EPIC));
            helper.register(MagicContent.id("lucifer_spawn_egg"), EGG);
        });
    }

    /** Raises the max-health attribute's upper bound to 10000 by reflection,
     * before the entity type is built. */
    private static void raiseHealthCap() {
        double wanted = 10000.0D;
        // Only a RangedAttribute carries a bound to raise; any other kind is left as is.
        if (!(Attributes.MAX_HEALTH.value() instanceof RangedAttribute health)) {
            return;
        }
        // The field is changed only when it is below the wanted bound, so a higher cap is never
        // lowered.
        if (health.getMaxValue() >= wanted) {
            return;
        }
        try {
            // the bound is a final field with no setter
            Field field = RangedAttribute.class.getDeclaredField("maxValue");
            // Needed because the field is private and final; on failure the cap stays as it was
            // and a warning is logged.
            field.setAccessible(true);
            field.setDouble(health, wanted);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            LogUtils.getLogger().warn("Arcana could not raise the maximum health cap;"
                    + " Lucifer's damage taken is scaled instead", failure);
        }
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(TYPE, Lucifer.attributes());
    }

    /** Adds the spawn egg to Arcana's own creative tab. */
    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().location().equals(MagicContent.id("arcana"))) {
            event.accept(EGG);
        }
    }

    /** Multiplies all damage Lucifer deals to others while in phase one. */
    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.getSource().getEntity() instanceof Lucifer lucifer
                && lucifer.phase() == 1 && !(event.getEntity() instanceof Lucifer)) {
            Guard.run("Lucifer", () -> event.setAmount(event.getAmount() * SPELL_POWER));
        }
    }

    /** While shielded, Lucifer cancels hits from projectiles not his own and
     * deflects them; a player's projectile also counts as touching him. */
    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        if (event.getRayTraceResult() instanceof EntityHitResult hit
                && hit.getEntity() instanceof Lucifer lucifer && lucifer.shielded()
                && !event.getProjectile().level().isClientSide()
                && event.getProjectile().getOwner() != lucifer) {
            // Cancelling stops the normal impact; the deflect call then decides where the
            // projectile goes.
            event.setCanceled(true);
            if (event.getProjectile().getOwner() instanceof Player) {
                lucifer.touched();
            }
            Guard.run("Lucifer", () -> LuciferPhaseTwo.deflect(lucifer, event.getProjectile()));
        }
    }
}
