// Stand-in for Minecraft's Player: a player in the level, with profile, inventory, abilities, food, experience and attack timing.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Unit;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public int takeXpDelay;
    public Vec3 currentImpulseImpactPos;
    private boolean ignoreFallDamageFromCurrentImpulse;
    private java.util.Optional<net.minecraft.core.GlobalPos> lastDeathLocation = java.util.Optional.empty();
    public float experienceProgress;
    protected int attackStrengthTicker;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private Component displayName;
    private int sleepCounter;
    private int enchantmentSeed = random.nextInt();

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        this.inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.ATTACK_KNOCKBACK).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE)
                .add(Attributes.BLOCK_BREAK_SPEED).add(Attributes.SNEAKING_SPEED).add(Attributes.SUBMERGED_MINING_SPEED)
                .add(net.neoforged.neoforge.common.NeoForgeMod.CREATIVE_FLIGHT);
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public GameProfile getGameProfile() { return gameProfile; }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public FoodData getFoodData() { return foodData; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    public void onUpdateAbilities() { }

    public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    public boolean mayBuild() { return abilities.mayBuild; }

    // NeoForge: the abilities, or a creative-flight attribute above 0.
    public boolean mayFly() { return abilities.mayfly || getAttributeValue(net.neoforged.neoforge.common.NeoForgeMod.CREATIVE_FLIGHT) > 0; }

    public boolean canEat(boolean ignoreHunger) { return abilities.invulnerable || ignoreHunger || foodData.needsFood(); }

    public void setIgnoreFallDamageFromCurrentImpulse(boolean ignore) {
        ignoreFallDamageFromCurrentImpulse = ignore;
        if (ignore) currentImpulseImpactPos = position();
    }

    public java.util.Optional<net.minecraft.core.GlobalPos> getLastDeathLocation() { return lastDeathLocation; }

    public void setLastDeathLocation(java.util.Optional<net.minecraft.core.GlobalPos> location) { lastDeathLocation = location; }

    public void awardStat(net.minecraft.stats.Stat<?> stat) { awardStat(stat, 1); }

    public void awardStat(net.minecraft.stats.Stat<?> stat, int amount) { }

    public void awardStat(net.minecraft.resources.ResourceLocation stat) { awardStat(net.minecraft.stats.Stats.CUSTOM.get(stat)); }

    public void resetStat(net.minecraft.stats.Stat<?> stat) { }

    public boolean canUseGameMasterBlocks() { return abilities.instabuild; }

    // NeoForge's mining speed: the held item's speed for the block, slowed under water and in the air; then NeoForge's
    // BreakSpeed may change it (cancelled: -1, no progress).
    public float getDigSpeed(BlockState state, BlockPos pos) {
        // Unlike Minecraft, no haste or mining-fatigue effect and no mining-efficiency bonus enter
        // this speed here.
        float speed = inventory.getSelected().getDestroySpeed(state);
        if (isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) speed *= (float) getAttributeValue(Attributes.SUBMERGED_MINING_SPEED);
        if (!onGround()) speed /= 5.0f;
        speed *= (float) getAttributeValue(Attributes.BLOCK_BREAK_SPEED);
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed(this, state, speed, pos));
        return event.isCanceled() ? -1.0f : event.getNewSpeed();
    }

    public Scoreboard getScoreboard() { return level().getScoreboard(); }

    @Override
    public PlayerTeam getTeam() { return getScoreboard().getPlayersTeam(getScoreboardName()); }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    // The name as shown: NeoForge's PlayerEvent.NameFormat decides it once (until refreshed); the team's formatting goes on top.
    public Component getDisplayName() {
        if (displayName == null) {
            displayName = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.NameFormat(this, getName())).getDisplayname();
        }
        // Minecraft also gives the name a hover, a click action and an insertion text. This stub
        // returns only the team-formatted name.
        return PlayerTeam.formatNameForTeam(getTeam(), displayName);
    }

    public void refreshDisplayName() { displayName = null; }

    public void displayClientMessage(Component message, boolean overlay) { }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) { }

    @Override
    public SoundSource getSoundSource() { return SoundSource.PLAYERS; }

    public boolean canHarmPlayer(Player other) {
        PlayerTeam team = getTeam();
        return team == null || other.getTeam() != team || team.isAllowFriendlyFire();
    }

    public void closeContainer() { containerMenu = inventoryMenu; }

    // ---- experience and food

    // NeoForge's XpChange comes first: a handler may change the amount or cancel it.
    public void giveExperiencePoints(int points) {
        var change = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerXpEvent.XpChange(this, points));
        if (change.isCanceled()) return;
        points = change.getAmount();
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Mth.clamp(totalExperience + points, 0, Integer.MAX_VALUE);
        while (experienceProgress < 0.0f) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0f + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0f;
            }
        }
        while (experienceProgress >= 1.0f) {
            experienceProgress = (experienceProgress - 1.0f) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0f;
            totalExperience = 0;
        }
    }

    public int getEnchantmentSeed() { return enchantmentSeed; }

    public void onEnchantmentPerformed(ItemStack stack, int levels) {
        experienceLevel -= levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0f;
            totalExperience = 0;
        }
        enchantmentSeed = random.nextInt();
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    @Override
    public ItemStack eat(Level level, ItemStack food, net.minecraft.world.food.FoodProperties properties) {
        foodData.eat(properties);
        return super.eat(level, food, properties);
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide) foodData.addExhaustion(exhaustion);
    }

    // ---- attack timing and reach

    public float getCurrentItemAttackStrengthDelay() { return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0); }

    public float getAttackStrengthScale(float partialTick) {
        return Mth.clamp((attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0f, 1.0f);
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    public boolean canInteractWithBlock(BlockPos pos, double buffer) {
        double reach = blockInteractionRange() + buffer;
        return new net.minecraft.world.phys.AABB(pos).distanceToSqr(getEyePosition()) < reach * reach;
    }

    public boolean canInteractWithEntity(net.minecraft.world.phys.AABB box, double buffer) {
        double reach = entityInteractionRange() + buffer;
        return box.distanceToSqr(getEyePosition()) < reach * reach;
    }

    // A plain player opens no menu; the server player does.
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) { return java.util.OptionalInt.empty(); }

    // NeoForge: open a menu with extra data for the client's copy of it (no client copy is made here, so it goes unwritten).
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider,
                                          java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        return openMenu(provider);
    }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }

    // Hits the target with the held weapon's attack damage, scaled by how charged the attack is.
    // A melee hit: NeoForge's AttackEntityEvent may stop it; the charge scales the damage (and the weapon's enchantment bonus),
    // a falling full-charge hit is critical as NeoForge's CriticalHitEvent decides, and the enchantments add knockback.
    public void attack(Entity target) {
        // Only a plain hit happens here. Minecraft also sweeps nearby mobs, wears down the weapon,
        // runs the weapon's post-hit effects, plays sounds and counts stats.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        ItemStack weapon = getMainHandItem();
        DamageSource source = damageSources().playerAttack(this);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float bonus = level() instanceof net.minecraft.server.level.ServerLevel server
                ? net.minecraft.world.item.enchantment.EnchantmentHelper.modifyDamage(server, weapon, target, source, damage) - damage : 0.0f;
        float charge = getAttackStrengthScale(0.5f);
        damage *= 0.2f + charge * charge * 0.8f;
        bonus *= charge;
        resetAttackStrengthTicker();
        if (damage <= 0.0f && bonus <= 0.0f) return;
        boolean strong = charge > 0.9f;
        boolean critical = strong && fallDistance > 0.0f && !onGround() && !onClimbable() && !isInWater()
                && !hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS) && !isPassenger() && target instanceof LivingEntity && !isSprinting();
        var crit = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.CriticalHitEvent(this, target, critical ? 1.5f : 1.0f, critical));
        if (crit.isCriticalHit()) damage *= crit.getDamageMultiplier();
        damage += bonus;
        if (target.hurt(source, damage)) {
            float kb = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (isSprinting() && strong ? 1.0f : 0.0f);
            if (level() instanceof net.minecraft.server.level.ServerLevel server) {
                kb = net.minecraft.world.item.enchantment.EnchantmentHelper.modifyKnockback(server, weapon, target, source, kb);
            }
            if (kb > 0.0f && target instanceof LivingEntity living) {
                float yaw = getYRot() * ((float) Math.PI / 180f);
                living.knockback(kb * 0.5f, Mth.sin(yaw), -Mth.cos(yaw));
            }
            setLastHurtMob(target);
            causeFoodExhaustion(0.1f);
        }
    }

    // A right click on an entity: NeoForge's EntityInteract (cancelled: its cancellation result), then the entity's own
    // interaction, else the held item's on a living one; a creative player's stack keeps its count.
    public net.minecraft.world.InteractionResult interactOn(Entity target, net.minecraft.world.InteractionHand hand) {
        if (isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.InteractionResult cancelled = net.neoforged.neoforge.common.CommonHooks.onInteractEntity(this, target, hand);
        if (cancelled != null) return cancelled;
        ItemStack stack = getItemInHand(hand);
        ItemStack before = stack.copy();
        net.minecraft.world.InteractionResult result = target.interact(this, hand);
        if (result.consumesAction()) {
            if (abilities.instabuild && stack == getItemInHand(hand) && stack.getCount() < before.getCount()) stack.setCount(before.getCount());
            return result;
        }
        if (stack.isEmpty() || !(target instanceof LivingEntity living)) return net.minecraft.world.InteractionResult.PASS;
        if (abilities.instabuild) stack = before;
        result = stack.interactLivingEntity(this, living, hand);
        if (!result.consumesAction()) return net.minecraft.world.InteractionResult.PASS;
        if (stack.isEmpty() && !abilities.instabuild) setItemInHand(hand, ItemStack.EMPTY);
        return result;
    }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    /**
     * Minecraft also puts the shield item on a cooldown and broadcasts an entity event. This stub
     * only stops the item use.
     */
    public void disableShield() { stopUsingItem(); }

    /**
     * Always true in this stub. Minecraft reads the part's bit from the player's synced
     * skin-customisation value.
     */
    public boolean isModelPartShown(PlayerModelPart part) { return true; }

    @Override
    public HumanoidArm getMainArm() { return mainArm; }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || inventory.getSelected().isCorrectToolForDrops(state);
    }

    public boolean isScoping() { return isUsingItem() && getUseItem().getUseAnimation() == net.minecraft.world.item.UseAnim.SPYGLASS; }

    // ---- items

    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrower) item.setThrower(this);
        float yaw = getYRot() * ((float) Math.PI / 180f), pitch = getXRot() * ((float) Math.PI / 180f);
        // Minecraft adds a small random spread to this throw. Here every toss goes straight along
        // the player's look.
        item.setDeltaMovement(-Mth.sin(yaw) * Mth.cos(pitch) * 0.3, -Mth.sin(pitch) * 0.3 + 0.1, Mth.cos(yaw) * Mth.cos(pitch) * 0.3);
        // NeoForge: a toss its ItemTossEvent cancels never lands in the level.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.item.ItemTossEvent(item, this)).isCanceled()) return null;
        level().addFreshEntity(item);
        return item;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> { }
        }
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }

    // ---- sleep and flight

    public Either<BedSleepingProblem, Unit> startSleepInBed(BlockPos pos) {
        startSleeping(pos);
        sleepCounter = 0;
        return Either.right(Unit.INSTANCE);
    }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevel) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent(this, wakeImmediately, updateLevel));
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
    }

    public void stopFallFlying() { setFallFlying(false); }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            case CROUCHING -> EntityDimensions.scalable(0.6f, 1.5f).withEyeHeight(1.27f);
            case SWIMMING, FALL_FLYING -> EntityDimensions.scalable(0.6f, 0.6f).withEyeHeight(0.4f);
            case SLEEPING -> EntityDimensions.fixed(0.2f, 0.2f).withEyeHeight(0.2f);
            case DYING -> EntityDimensions.fixed(0.2f, 0.2f).withEyeHeight(1.62f);
            // SPIN_ATTACK falls through to the default size here. Minecraft gives it the same 0.6
            // by 0.6 box as swimming.
            default -> getType().getDimensions();
        };
    }

    // ---- ticking and damage

    @Override
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        // A menu whose block (or holder) is gone or out of reach closes.
        if (!level().isClientSide && containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        attackStrengthTicker++;
        if (takeXpDelay > 0) takeXpDelay--;
        cooldowns.tick();
        if (!level().isClientSide) foodData.tick(this);
        if (isSleeping() && sleepCounter < 100) sleepCounter++;
        // A sleeper is woken by day unless NeoForge's CanContinueSleepingEvent lets it sleep on.
        if (isSleeping() && !level().isClientSide && !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent(this, level().isDay() ? BedSleepingProblem.NOT_POSSIBLE_NOW : null)).mayContinueSleeping()) {
            stopSleepInBed(false, true);
        }
        setPose(isSleeping() ? Pose.SLEEPING : isFallFlying() ? Pose.FALL_FLYING : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    @Override
    public void aiStep() {
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.aiStep();
        if (isAlive() && !isSpectator()) {
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                if (!e.isRemoved()) e.playerTouch(this);
            }
        }
    }

    @Override
    public void travel(Vec3 input) {
        if (abilities.flying && !isPassenger()) {
            double vy = getDeltaMovement().y;
            super.travel(input);
            setDeltaMovement(getDeltaMovement().x, vy * 0.6, getDeltaMovement().z);
            resetFallDistance();
        } else {
            super.travel(input);
        }
    }

    @Override
    protected float getFlyingSpeed() {
        if (abilities.flying && !isPassenger()) return isSprinting() ? abilities.getFlyingSpeed() * 2.0f : abilities.getFlyingSpeed();
        return isSprinting() ? 0.025999999f : 0.02f;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        if (abilities.mayfly) return false;
        if (ignoreFallDamageFromCurrentImpulse && currentImpulseImpactPos != null) {
            ignoreFallDamageFromCurrentImpulse = false;
            distance = (float) Math.min(distance, Math.max(0.0, currentImpulseImpactPos.y - getY()));
        }
        return super.causeFallDamage(distance, multiplier, source);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (isDeadOrDying()) lastDeathLocation = java.util.Optional.of(net.minecraft.core.GlobalPos.of(level().dimension(), blockPosition()));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isDeadOrDying()) return false;
        if (source.getEntity() instanceof Player other && !other.canHarmPlayer(this)) return false;
        // Minecraft also scales damage from mobs by difficulty: none on peaceful, less on easy,
        // more on hard. This stub passes the amount on unchanged.
        return amount != 0.0f && super.hurt(source, amount);
    }

    @Override
    public boolean isPushedByFluid() { return !abilities.flying; }

    @Override
    protected boolean isImmobile() { return super.isImmobile() || isSleeping(); }

    @Override
    public boolean isEffectiveAi() { return true; }

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Minecraft also saves the enchantment seed, score and sleep timer. This stub saves none
        // of them, so a reloaded player gets a fresh random enchantmentSeed.
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", experienceLevel);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
        experienceProgress = tag.getFloat("XpP");
        totalExperience = tag.getInt("XpTotal");
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }

    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE;

        public Component getMessage() { return Component.translatable("block.minecraft.bed." + name().toLowerCase(java.util.Locale.ROOT)); }
    }

    // Its synced values are the superclass's (mixins add theirs at the end of this one).
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        // Minecraft's Player defines its own synced values, such as absorption, score, skin parts
        // and main hand. This stub adds none.
        super.defineSynchedData(builder);
    }

    // Hurt sounds by what hurt it: burning and freezing have their own.
    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE)) return net.minecraft.sounds.SoundEvents.PLAYER_HURT_ON_FIRE;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FREEZING)) return net.minecraft.sounds.SoundEvents.PLAYER_HURT_FREEZE;
        return super.getHurtSound(source);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        super.playStepSound(pos, state);
    }

    // A player sneaking on the ground doesn't walk off an edge: each horizontal part of its own move is cut back (in 0.05
    // steps) until there is ground within a step below it.
    @Override
    protected Vec3 maybeBackOffFromEdge(Vec3 movement, net.minecraft.world.entity.MoverType type) {
        if (abilities.flying || movement.y > 0.0 || (type != net.minecraft.world.entity.MoverType.SELF && type != net.minecraft.world.entity.MoverType.PLAYER) || !isShiftKeyDown() || !onGround()) return movement;
        double step = maxUpStep(), dx = movement.x, dz = movement.z;
        while (dx != 0.0 && level().noCollision(this, getBoundingBox().move(dx, -step, 0.0))) dx = towardZero(dx);
        while (dz != 0.0 && level().noCollision(this, getBoundingBox().move(0.0, -step, dz))) dz = towardZero(dz);
        while (dx != 0.0 && dz != 0.0 && level().noCollision(this, getBoundingBox().move(dx, -step, dz))) {
            dx = towardZero(dx);
            dz = towardZero(dz);
        }
        return new Vec3(dx, movement.y, dz);
    }

    private static double towardZero(double d) {
        return Math.abs(d) < 0.05 ? 0.0 : d - Math.signum(d) * 0.05;
    }

    // A player riding something gets off when it sneaks (on the server).
    protected boolean wantsToStopRiding() {
        return isShiftKeyDown();
    }

    @Override
    public void rideTick() {
        if (!level().isClientSide && wantsToStopRiding() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }
}
