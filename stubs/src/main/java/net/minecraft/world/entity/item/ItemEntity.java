// Stand-in for Minecraft's ItemEntity: an item stack lying in the level; it falls, ages away, merges with like stacks, and goes to a player who touches it.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity implements TraceableEntity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int health = 5;
    private UUID thrower;
    private Entity cachedThrower;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        setYRot(random.nextFloat() * 360.0f);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { this.item = stack; }

    public int getAge() { return age; }

    public void setDefaultPickUpDelay() { pickupDelay = 10; }

    public void setNoPickUpDelay() { pickupDelay = 0; }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    public void setUnlimitedLifetime() { age = -32768; }

    public void setExtendedLifetime() { age = -6000; }

    public void setThrower(Entity thrower) {
        this.thrower = thrower.getUUID();
        this.cachedThrower = thrower;
    }

    @Override
    public Entity getOwner() {
        if (cachedThrower != null && !cachedThrower.isRemoved()) return cachedThrower;
        if (thrower != null && level() instanceof net.minecraft.server.level.ServerLevel server) cachedThrower = server.getEntity(thrower);
        return cachedThrower;
    }

    public void setTarget(UUID target) { this.target = target; }

    public UUID getTarget() { return target; }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        // Always falls; the game's item entity floats upward in water and lava instead of taking
        // gravity there.
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        float friction = onGround() ? level().getBlockState(getBlockPosBelowThatAffectsMyMovement()).getBlock().getFriction() * 0.98f : 0.98f;
        setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
        if (onGround()) {
            Vec3 v = getDeltaMovement();
            if (v.y < 0.0) setDeltaMovement(v.multiply(1.0, -0.5, 1.0));
        }
        // Every other tick (every 40th while still) it gathers mergeable stacks of the same item lying beside it.
        if (!level().isClientSide && isMergable() && tickCount % (getDeltaMovement().horizontalDistanceSqr() > 1.0E-5 || !onGround() ? 2 : 40) == 0) {
            // The game picks the 2-tick interval when the item has entered another block this
            // tick, not by its speed or footing.
            for (ItemEntity other : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(0.5, 0.0, 0.5), e -> e != this && e.isMergable())) {
                tryToMerge(other);
                if (isRemoved()) break;
            }
        }
        if (age != -32768) age++;
        if (!level().isClientSide && age >= LIFETIME) discard();
    }

    private boolean isMergable() {
        return isAlive() && pickupDelay != INFINITE_PICKUP_DELAY && age != -32768 && age < LIFETIME && item.getCount() < item.getMaxStackSize();
    }

    // The smaller stack goes into the larger when they are the same item for the same player and fit in one stack.
    private void tryToMerge(ItemEntity other) {
        if (!ItemStack.isSameItemSameComponents(item, other.item) || !java.util.Objects.equals(target, other.target)
                || item.getCount() + other.item.getCount() > item.getMaxStackSize()) return;
        // On equal counts this entity takes the stack; the game's version moves it into the other
        // one.
        ItemEntity into = item.getCount() < other.item.getCount() ? other : this, from = into == this ? other : this;
        into.item.grow(from.item.getCount());
        into.setItem(into.item);
        into.pickupDelay = Math.max(into.pickupDelay, from.pickupDelay);
        into.age = Math.min(into.age, from.age);
        from.item.setCount(0);
        from.discard();
    }

    @Override
    protected MovementEmission getMovementEmission() { return MovementEmission.NONE; }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Every item can be hurt here; the game spares a nether star from explosions and items
        // immune to the damage, such as netherite in fire.
        if (isInvulnerableTo(source) || level().isClientSide) return false;
        markHurt();
        health = (int) (health - amount);
        if (health <= 0) discard();
        return true;
    }

    // A touching player takes the stack (or as much as fits) once the delay is over.
    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide) return;
        var pre = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre(player, this));
        if (pre.canPickup() == net.neoforged.neoforge.common.util.TriState.FALSE) return;
        if (pre.canPickup() != net.neoforged.neoforge.common.util.TriState.TRUE && (pickupDelay > 0 || target != null && !target.equals(player.getUUID()))) return;
        int before = item.getCount();
        // Unlike the game's item entity, this pickup fires no post-pickup event, plays no pickup
        // animation and awards no statistic.
        if (player.getInventory().add(item)) {
            discard();
        } else if (item.getCount() < before) {
            setItem(item);
        }
    }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Health", (short) health);
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getShort("Health");
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        if (tag.hasUUID("Owner")) target = tag.getUUID("Owner");
        if (tag.contains("Item", 10)) setItem(ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY));
        else setItem(ItemStack.EMPTY);
        if (item.isEmpty()) discard();
    }
}
