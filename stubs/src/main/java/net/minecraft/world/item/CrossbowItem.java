// Stand-in for Minecraft's CrossbowItem: a crossbow that is charged (loading one arrow), then fires what it holds.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class CrossbowItem extends ProjectileWeaponItem {
    private static final int DEFAULT_CHARGE_DURATION = 25;

    public CrossbowItem(Properties properties) { super(properties); }

    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles loaded = stack.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        return !loaded.isEmpty();
    }

    /** Ticks to charge: shorter by 5 per level of Quick Charge on the crossbow. */
    public static int getChargeDuration(ItemStack stack, LivingEntity entity) {
        int quick = 0;
        ItemEnchantments enchantments = stack.getEnchantments();
        for (Holder<Enchantment> h : enchantments.keySet()) {
            if (h.is(Enchantments.QUICK_CHARGE)) quick = enchantments.getLevel(h);
        }
        return Math.max(0, DEFAULT_CHARGE_DURATION - 5 * quick);
    }

    // Charged: fires what it holds. Otherwise charging starts when there is something to load.
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack crossbow = player.getItemInHand(hand);
        ChargedProjectiles loaded = crossbow.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        if (!loaded.isEmpty()) {
            // Minecraft shoots a load holding a firework rocket at speed 1.6 and other loads at
            // 3.15; this stub uses 3.15 for every load.
            if (level instanceof ServerLevel server) shoot(server, player, hand, crossbow, loaded.items(), 3.15F, 1.0F, true, null);
            crossbow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
            return InteractionResultHolder.consume(crossbow);
        }
        if (findAmmo(player).isEmpty()) return InteractionResultHolder.fail(crossbow);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(crossbow);
    }

    // Released after a full charge: one ammunition is loaded.
    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (getUseDuration(stack, entity) - timeLeft < getChargeDuration(stack, entity) || isCharged(stack)) return;
        var shots = draw(stack, findAmmo(entity), entity);
        if (!shots.isEmpty()) stack.set(DataComponents.CHARGED_PROJECTILES, new ChargedProjectiles(java.util.List.copyOf(shots)));
    }

    @Override
    protected void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity, float inaccuracy, float angle,
            LivingEntity target) {
        // Unlike Minecraft, this stub ignores target and index and plays no shoot sound; the shot
        // only turns the shooter's yaw by angle.
        projectile.shootFromRotation(shooter, shooter.getXRot(), shooter.getYRot() + angle, 0.0F, velocity, inaccuracy);
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return getChargeDuration(stack, entity) + 3; }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.CROSSBOW; }
}
