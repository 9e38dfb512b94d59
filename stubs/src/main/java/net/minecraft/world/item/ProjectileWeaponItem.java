// Stand-in for Minecraft's ProjectileWeaponItem: a bow-like weapon that draws ammunition and shoots it as projectiles.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) { super(properties); }

    @Override public int getEnchantmentValue() { return 1; }

    // The ammunition the shooter would use: arrows in a hand first, then the inventory; a creative player always has one.
    protected static ItemStack findAmmo(LivingEntity shooter) {
        for (InteractionHand hand : InteractionHand.values()) {
            // Only plain arrows count here; in Minecraft tipped and spectral arrows, and fireworks
            // for a crossbow, are ammunition too.
            if (shooter.getItemInHand(hand).is(Items.ARROW)) return shooter.getItemInHand(hand);
        }
        if (shooter instanceof Player player) {
            for (ItemStack stack : player.getInventory().items) if (stack.is(Items.ARROW)) return stack;
            if (player.hasInfiniteMaterials()) return new ItemStack(Items.ARROW);
        }
        return ItemStack.EMPTY;
    }

    // Takes one of the ammunition (none from a player with infinite materials) and gives what is shot.
    protected static List<ItemStack> draw(ItemStack weapon, ItemStack ammo, LivingEntity shooter) {
        if (ammo.isEmpty()) return List.of();
        boolean free = shooter instanceof Player player && player.hasInfiniteMaterials();
        // Always one item, with no Multishot or Infinity, unlike Minecraft.
        ItemStack shot = free ? ammo.copyWithCount(1) : ammo.split(1);
        List<ItemStack> out = new ArrayList<>();
        out.add(shot);
        return out;
    }

    // Makes, aims and adds one projectile per item; several spread out side by side.
    protected void shoot(ServerLevel level, LivingEntity shooter, InteractionHand hand, ItemStack weapon, List<ItemStack> projectileItems,
            float velocity, float inaccuracy, boolean isCrit, LivingEntity target) {
        float step = projectileItems.size() == 1 ? 0.0F : 20.0F / (projectileItems.size() - 1);
        float start = (projectileItems.size() - 1) % 2 * step / 2.0F;
        for (int i = 0; i < projectileItems.size(); i++) {
            ItemStack ammo = projectileItems.get(i);
            if (ammo.isEmpty()) continue;
            float angle = start + step * ((i + 1) / 2) * (i % 2 == 0 ? -1.0F : 1.0F);
            Projectile projectile = createProjectile(level, shooter, weapon, ammo, isCrit);
            shootProjectile(shooter, projectile, i, velocity, inaccuracy, angle, target);
            level.addFreshEntity(projectile);
        }
    }

    protected Projectile createProjectile(Level level, LivingEntity shooter, ItemStack weapon, ItemStack ammo, boolean isCrit) {
        AbstractArrow arrow = new Arrow(level, shooter, ammo.copyWithCount(1), weapon);
        if (isCrit) arrow.setCritArrow(true);
        if (shooter instanceof Player player && player.hasInfiniteMaterials()) arrow.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
        else arrow.pickup = AbstractArrow.Pickup.ALLOWED;
        return arrow;
    }

    protected abstract void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity, float inaccuracy,
            float angle, LivingEntity target);
}
