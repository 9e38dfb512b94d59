// Stand-in for Minecraft's LivingEntity: an entity with health, attributes, effects, equipment, walking and NeoForge's damage and death events.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final CombatTracker combatTracker = new CombatTracker(this);
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<?> brain;
    /**
     * Health is a plain field here; Minecraft keeps it in synched entity data so clients see it.
     */
    private float health;
    private float absorptionAmount;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float attackAnim;
    public float oAttackAnim;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    public float xxa;
    public float yya;
    public float zza;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    protected boolean dead;
    protected boolean jumping;
    protected int noActionTime;
    protected float lastHurt;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    private float speed;
    private float swimAmount;
    private float swimAmountO;
    private BlockPos sleepingPos;
    private int noJumpDelay;
    private boolean sleeping;
    private boolean fallFlying;
    private DamageContainer damageContainer;
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    protected int autoSpinAttackTicks;
    protected float autoSpinAttackDmg;
    protected ItemStack autoSpinAttackItemStack = ItemStack.EMPTY;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
        this.health = getMaxHealth();
        this.brain = makeBrain();
        this.yBodyRot = getYRot();
        this.yHeadRot = getYRot();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.EMPTY);
            lastEquipment.put(slot, ItemStack.EMPTY);
        }
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH).add(Attributes.OXYGEN_BONUS).add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    protected Brain<?> makeBrain() { return new Brain<>(List.of()); }

    public Brain<?> getBrain() { return brain; }

    /**
     * Defines nothing here; Minecraft also syncs the living-entity flags, effect particles, arrow
     * and stinger counts and the sleeping position this way.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    // ---- health

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0f, getMaxHealth()); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public boolean isHurt() { return getHealth() > 0.0f && getHealth() < getMaxHealth(); }

    public boolean isDeadOrDying() { return getHealth() <= 0.0f; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0f; }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Mth.clamp(amount, 0.0f, getMaxAbsorption()); }

    public float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled()) return;
        amount = event.getAmount();
        if (amount > 0.0f && getHealth() > 0.0f) setHealth(getHealth() + amount);
    }

    // ---- attributes

    public AttributeMap getAttributes() { return attributes; }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }

    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }

    /**
     * Unlike Minecraft's getScale, this multiplies in the age scale, and getDefaultDimensions
     * applies it again: a baby at SCALE 1 gets 0.5 × 0.5 = 0.25 of its type's size, not 0.5.
     */
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE) * getAgeScale(); }

    public float getAgeScale() { return isBaby() ? 0.5f : 1.0f; }

    public boolean isBaby() { return false; }

    public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

    /**
     * No fixed size for Pose.SLEEPING here; Minecraft gives sleepers a 0.2 by 0.2 box.
     */
    @Override
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose).scale(getScale()); }

    public EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions().scale(getAgeScale()); }

    public AABB getHitbox() {
        AABB box = getBoundingBox();
        Entity vehicle = getVehicle();
        // Clamps to the top of the vehicle's box; Minecraft clamps to the vehicle's passenger
        // riding position instead.
        return vehicle == null ? box : box.setMinY(Math.max(box.minY, vehicle.getBoundingBox().maxY));
    }

    // ---- effects

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            onEffectAdded(effect, source);
            return true;
        }
        if (old.update(effect)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        MobEffectEvent.Applicable event = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect));
        if (event.getResult() != MobEffectEvent.Applicable.Result.DEFAULT) return event.getResult() == MobEffectEvent.Applicable.Result.APPLY;
        return isAffectedByPotions();
    }

    public boolean isAffectedByPotions() { return !isDeadOrDying(); }

    public boolean removeEffect(Holder<MobEffect> effect) {
        if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect, activeEffects.get(effect))).isCanceled()) return false;
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        onEffectRemoved(removed);
        return true;
    }

    public boolean removeAllEffects() {
        if (level().isClientSide) return false;
        boolean any = false;
        for (Holder<MobEffect> effect : new ArrayList<>(activeEffects.keySet())) any |= removeEffect(effect);
        return any;
    }

    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        if (!level().isClientSide) {
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
            effect.onEffectStarted(this);
        }
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, Entity source) {
        if (reapply && !level().isClientSide) {
            MobEffect e = effect.getEffect().value();
            e.removeAttributeModifiers(attributes);
            e.addAttributeModifiers(attributes, effect.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        if (!level().isClientSide) effect.getEffect().value().removeAttributeModifiers(attributes);
    }

    protected void tickEffects() {
        Iterator<Holder<MobEffect>> it = new ArrayList<>(activeEffects.keySet()).iterator();
        while (it.hasNext()) {
            Holder<MobEffect> key = it.next();
            MobEffectInstance inst = activeEffects.get(key);
            if (inst == null) continue;
            if (!inst.tick(this)) {
                if (!level().isClientSide && !NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, inst)).isCanceled()) {
                    activeEffects.remove(key);
                    onEffectRemoved(inst);
                }
            }
        }
        setInvisible(hasEffect(MobEffects.INVISIBILITY));
    }

    // ---- damage and death

    public CombatTracker getCombatTracker() { return combatTracker; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        DamageContainer container = new DamageContainer(source, amount);
        damageContainer = container;
        try {
            if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
            amount = Math.max(0.0f, container.getNewDamage());
            if (isSleeping()) stopSleeping();
            noActionTime = 0;
            boolean fullHit = true;
            if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
                if (amount <= lastHurt) return false;
                actuallyHurt(source, amount - lastHurt);
                lastHurt = amount;
                fullHit = false;
            } else {
                lastHurt = amount;
                invulnerableTime = container.getPostAttackInvulnerabilityTicks();
                actuallyHurt(source, amount);
                hurtDuration = 10;
                hurtTime = hurtDuration;
            }
            Entity attacker = source.getEntity();
            if (attacker instanceof LivingEntity living && !source.is(net.minecraft.world.damagesource.DamageTypes.MOB_ATTACK_NO_AGGRO)) {
                setLastHurtByMob(living);
            }
            if (attacker instanceof Player player) {
                lastHurtByPlayerTime = 100;
                lastHurtByPlayer = player;
            }
            if (fullHit) {
                markHurt();
                Vec3 from = source.getSourcePosition();
                if (from != null && !source.is(DamageTypeTags.IS_EXPLOSION)) {
                    double dx = from.x - getX(), dz = from.z - getZ();
                    while (dx * dx + dz * dz < 1.0E-4) {
                        dx = (random.nextDouble() - random.nextDouble()) * 0.01;
                        dz = (random.nextDouble() - random.nextDouble()) * 0.01;
                    }
                    knockback(0.4, dx, dz);
                }
            }
            // Minecraft first tries a Totem of Undying and calls die only if none saves the
            // entity; here a lethal hit kills at once.
            if (isDeadOrDying()) die(source);
            lastDamageSource = source;
            lastDamageStamp = level().getGameTime();
            return true;
        } finally {
            damageContainer = null;
        }
    }

    // Takes armour, resistance and absorption off the hit, fires LivingDamageEvent.Pre and .Post, and lowers health.
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        DamageContainer container = damageContainer != null ? damageContainer : new DamageContainer(source, amount);
        container.setNewDamage(amount);
        // Minecraft also wears down armour items here and takes off enchantment protection after
        // resistance; this stub does neither.
        if (!source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) {
            float armor = getArmorValue();
            float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float f = 2.0f + toughness / 4.0f;
            float g = Mth.clamp(armor - amount / f, armor * 0.2f, 20.0f);
            container.setReduction(DamageContainer.Reduction.ARMOR, amount * g / 25.0f);
        }
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            float left = container.getNewDamage();
            container.setReduction(DamageContainer.Reduction.MOB_EFFECTS, left * Math.min(1.0f, (resistance.getAmplifier() + 1) * 5 / 25.0f));
        }
        float absorbed = Math.min(getAbsorptionAmount(), container.getNewDamage());
        if (absorbed > 0.0f) {
            container.setReduction(DamageContainer.Reduction.ABSORPTION, absorbed);
            setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        }
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float dealt = Math.max(0.0f, pre.getNewDamage());
        if (dealt > 0.0f) {
            combatTracker.recordDamage(source, dealt);
            setHealth(getHealth() - dealt);
            gameEvent(net.minecraft.world.level.gameevent.GameEvent.ENTITY_DAMAGE);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        Entity killer = source.getEntity();
        LivingEntity credit = getKillCredit();
        if (credit != null) credit.awardKillScore(this, 0, source);
        dead = true;
        if (level() instanceof ServerLevel server) {
            if (killer == null || killer.killedEntity(server, this)) {
                gameEvent(net.minecraft.world.level.gameevent.GameEvent.ENTITY_DIE);
                dropAllDeathLoot(server, source);
            }
            level().broadcastEntityEvent(this, (byte) 3);
        }
        setPose(Pose.DYING);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        captureDrops(drops);
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        // No doMobLoot game rule check here, unlike Minecraft, so loot tables roll even with the
        // rule off.
        if (shouldDropLoot()) {
            dropFromLootTable(level, source, recentlyHit);
            dropCustomDeathLoot(level, source, recentlyHit);
        }
        dropEquipment();
        dropExperience(source.getEntity());
        captureDrops(null);
        LivingDropsEvent event = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit));
        if (!event.isCanceled()) for (ItemEntity item : event.getDrops()) level.addFreshEntity(item);
    }

    protected boolean shouldDropLoot() { return true; }

    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable() { return getDefaultLootTable(); }

    protected net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getDefaultLootTable() {
        return getType().getDefaultLootTable();
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) { }

    // Rolls this entity's loot table with who and what killed it, and drops what it gives.
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean recentlyHit) {
        var key = getLootTable();
        var table = level.getServer().reloadableRegistries().getLootTable(key);
        Map<net.minecraft.world.level.storage.loot.parameters.LootContextParam<?>, Object> params = new HashMap<>();
        params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this);
        params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position());
        params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DAMAGE_SOURCE, source);
        if (source.getEntity() != null) params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ATTACKING_ENTITY, source.getEntity());
        if (recentlyHit && lastHurtByPlayer != null) params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.LAST_DAMAGE_PLAYER, lastHurtByPlayer);
        var context = new net.minecraft.world.level.storage.loot.LootContext(level, random, params, key.location());
        for (ItemStack stack : table.getRandomItems(context)) spawnAtLocation(stack);
    }

    protected void dropEquipment() { }

    protected void dropExperience(Entity killer) {
        if (!(level() instanceof ServerLevel server) || !isAlwaysExperienceDropper() && (lastHurtByPlayerTime <= 0 || !shouldDropExperience())) return;
        int reward = getExperienceReward(server, killer);
        LivingExperienceDropEvent event = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, lastHurtByPlayer, reward));
        if (!event.isCanceled()) ExperienceOrb.award(server, position(), event.getDroppedExperience());
    }

    public boolean shouldDropExperience() { return !isBaby(); }

    protected boolean isAlwaysExperienceDropper() { return false; }

    /**
     * The base reward is returned unchanged; Minecraft lets the killer's enchantments adjust it
     * here.
     */
    public final int getExperienceReward(ServerLevel level, Entity killer) { return getBaseExperienceReward(); }

    protected int getBaseExperienceReward() { return 0; }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    public DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(Player player) {
        lastHurtByPlayer = player;
        lastHurtByPlayerTime = tickCount;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity entity) {
        lastHurtMob = entity instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = tickCount;
    }

    public void knockback(double strength, double x, double z) {
        // No NeoForge LivingKnockBackEvent is fired first, so listeners cannot change or cancel
        // the knockback as they can in NeoForge.
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player p && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) && target.canBeSeenAsEnemy();
    }

    public boolean attackable() { return true; }

    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }

    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }

    public boolean doHurtTarget(Entity target) {
        setLastHurtMob(target);
        return false;
    }

    public void onExplosionHit(Entity source) { }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, distance, multiplier));
        if (event.isCanceled()) return false;
        int damage = calculateFallDamage(event.getDistance(), event.getDamageMultiplier());
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    protected int calculateFallDamage(float distance, float multiplier) {
        // No FALL_DAMAGE_IMMUNE entity type tag check here; Minecraft returns 0 for such types.
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        return Mth.ceil((distance - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
    }

    /**
     * Empty here, so moving never adds up fall distance or lands with fall damage; Minecraft's
     * version, through Entity's, does both.
     */
    protected void checkFallDamage(double dy, boolean onGround, BlockState state, BlockPos pos) { }

    // ---- equipment and items

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    /**
     * Minecraft leaves slot storage to subclasses, where these methods are abstract; here each
     * entity keeps an EnumMap, and null is stored as ItemStack.EMPTY.
     */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }

    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }

    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }

    /**
     * Always right here; in Minecraft this is abstract and each subclass decides.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public ItemStack getUseItem() { return useItem; }

    public InteractionHand getUsedItemHand() { return usedHand; }

    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        LivingEntityUseItemEvent.Start event = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
        if (event.isCanceled() || event.getDuration() < 0) return;
        useItem = stack;
        useItemRemaining = event.getDuration();
        usedHand = hand;
    }

    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (!ItemStack.isSameItem(getItemInHand(usedHand), useItem)) {
            stopUsingItem();
            return;
        }
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        // Minecraft fires LivingEntityUseItemEvent.Tick each tick and does not complete items that
        // are used on release; here neither happens.
        if (--useItemRemaining == 0 && !level().isClientSide) completeUsingItem();
    }

    protected void completeUsingItem() {
        ItemStack used = useItem.copy();
        ItemStack result = useItem.finishUsingItem(level(), this);
        result = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, used, useItemRemaining, result)).getResultStack();
        if (result != useItem) setItemInHand(usedHand, result);
        stopUsingItem();
    }

    public void releaseUsingItem() {
        // No LivingEntityUseItemEvent.Stop is fired here; in NeoForge a cancelled Stop event skips
        // releaseUsing.
        if (!useItem.isEmpty()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    // Eating a food: its effects are given by chance and one item is used up.
    public ItemStack eat(Level level, ItemStack food, net.minecraft.world.food.FoodProperties properties) {
        if (!level.isClientSide) {
            for (net.minecraft.world.food.FoodProperties.PossibleEffect e : properties.effects()) {
                if (random.nextFloat() < e.probability()) addEffect(new MobEffectInstance(e.effect()));
            }
        }
        food.consume(1, this);
        gameEvent(net.minecraft.world.level.gameevent.GameEvent.EAT);
        return food;
    }

    /**
     * Always false here, so a raised shield never blocks; Minecraft reports blocking once a
     * shield-blocking item has been in use for 5 ticks.
     */
    public boolean isBlocking() { return false; }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // Swing length is fixed at 6 ticks, restartable from tick 3; Minecraft shortens it with
        // Haste, lengthens it with Mining Fatigue and sends the swing to watching clients, and
        // updateSelf is ignored here.
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    protected void updateSwingTime() {
        if (swinging) {
            if (++swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6.0f;
    }

    public float getAttackAnim(float partialTick) {
        float d = attackAnim - oAttackAnim;
        if (d < 0.0f) d++;
        return oAttackAnim + d * partialTick;
    }

    // ---- sight and state

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    public boolean isSleeping() { return sleeping; }

    public void startSleeping(BlockPos pos) {
        sleepingPos = pos.immutable();
        setPose(Pose.SLEEPING);
        // Minecraft also dismounts the sleeper and marks the bed occupied; this only sets pose,
        // position and state.
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        sleeping = true;
        setDeltaMovement(Vec3.ZERO);
    }

    public void stopSleeping() {
        // Minecraft also frees the bed and moves the sleeper to a standing spot beside it; here
        // only the state is cleared.
        sleepingPos = null;
        sleeping = false;
        setPose(Pose.STANDING);
    }

    // The way the bed slept in faces, when it is a bed.
    public net.minecraft.core.Direction getBedOrientation() {
        if (sleepingPos == null) return null;
        var state = level().getBlockState(sleepingPos);
        return state.getBlock() instanceof net.minecraft.world.level.block.BedBlock
                ? state.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING) : null;
    }

    public float getSwimAmount(float partialTick) { return Mth.lerp(partialTick, swimAmountO, swimAmount); }

    public boolean isFallFlying() { return fallFlying; }

    public void setFallFlying(boolean flying) {
        fallFlying = flying;
        setPose(flying ? Pose.FALL_FLYING : Pose.STANDING);
    }

    /**
     * Always false here; Minecraft checks for a climbable block such as a ladder at the entity's
     * feet.
     */
    public boolean onClimbable() { return false; }

    /**
     * Always false here; Minecraft answers true for types tagged as able to breathe under water.
     */
    public boolean canBreatheUnderwater() { return false; }

    // Whether it can stand on the surface of a fluid (no living entity can by default).
    public boolean canStandOnFluid(net.minecraft.world.level.material.FluidState fluid) { return false; }

    /**
     * Nothing here reads this; Minecraft's aiStep hurts such entities with drowning damage when in
     * water, rain or bubbles.
     */
    public boolean isSensitiveToWater() { return false; }

    public boolean showVehicleHealth() { return true; }

    public float getVoicePitch() { return (random.nextFloat() - random.nextFloat()) * 0.2f + (isBaby() ? 1.5f : 1.0f); }

    protected float getSoundVolume() { return 1.0f; }

    /**
     * Both are null here and neither is played by hurt or die; Minecraft's defaults are the
     * generic hurt and death sounds.
     */
    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    protected SoundEvent getDeathSound() { return null; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { yHeadRot = rot; }

    @Override
    public void setYBodyRot(float rot) { yBodyRot = rot; }

    protected float tickHeadTurn(float yaw, float amount) {
        float d = Mth.wrapDegrees(yaw - yBodyRot);
        yBodyRot += d * 0.3f;
        float head = Mth.wrapDegrees(getYRot() - yBodyRot);
        if (Math.abs(head) > 50.0f) yBodyRot += head - Math.signum(head) * 50.0f;
        return amount;
    }

    public void calculateEntityAnimation(boolean includeY) {
        float dist = (float) Mth.length(getX() - xo, includeY ? getY() - yo : 0.0, getZ() - zo);
        walkAnimation.update(Math.min(dist * 4.0f, 1.0f), 0.4f);
    }

    private static final net.minecraft.resources.ResourceLocation SPRINTING_ID = net.minecraft.resources.ResourceLocation.withDefaultNamespace("sprinting");

    // Sprinting is 30% more movement speed, as a modifier on the attribute.
    @Override
    public void setSprinting(boolean sprinting) {
        super.setSprinting(sprinting);
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        speed.removeModifier(SPRINTING_ID);
        if (sprinting) speed.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(SPRINTING_ID, 0.3,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    protected float getJumpPower() {
        // Leaves out the block jump factor, so a honey block does not weaken the jump as it does
        // in Minecraft.
        return (float) getAttributeValue(Attributes.JUMP_STRENGTH) + getJumpBoostPower();
    }

    public float getJumpBoostPower() {
        MobEffectInstance jump = getEffect(MobEffects.JUMP);
        return jump == null ? 0.0f : 0.1f * (jump.getAmplifier() + 1.0f);
    }

    public void jumpFromGround() {
        float power = getJumpPower();
        if (power <= 1.0E-5f) return;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(power, v.y), v.z);
        if (isSprinting()) {
            float yaw = getYRot() * ((float) Math.PI / 180f);
            addDeltaMovement(new Vec3(-Mth.sin(yaw) * 0.2, 0.0, Mth.cos(yaw) * 0.2));
        }
        hasImpulse = true;
        NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    // ---- ticking

    @Override
    public void baseTick() {
        oAttackAnim = attackAnim;
        super.baseTick();
        if (isAlive()) {
            // Minecraft also hurts a player outside the world border here; this stub does not.
            if (isInWall()) hurt(damageSources().inWall(), 1.0f);
            // Breathing as NeoForge decides it: LivingBreatheEvent may change whether it breathes and how much air it loses
            // (1 a tick) or regains (4 a tick); at -20 air it drowns a little and starts again from 0.
            boolean canBreathe = !isEyeInFluid(net.minecraft.tags.FluidTags.WATER) || canBreatheUnderwater()
                    || hasEffect(MobEffects.CONDUIT_POWER) || this instanceof net.minecraft.world.entity.player.Player p && p.getAbilities().invulnerable;
            var breathe = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingBreatheEvent(this, canBreathe, 1, 4));
            if (breathe.canBreathe()) setAirSupply(Math.min(getAirSupply() + breathe.getRefillAirAmount(), getMaxAirSupply()));
            else setAirSupply(getAirSupply() - breathe.getConsumeAirAmount());
            if (getAirSupply() <= -20) {
                setAirSupply(0);
                hurt(damageSources().drown(), 2.0f);
            }
        }
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying()) tickDeath();
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--;
        else lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) setLastHurtByMob(null);
        tickEffects();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        yRotO = getYRot();
        xRotO = getXRot();
    }

    // When a slot's stack changed since last tick: the old stack's attribute modifiers come off, the new one's go on,
    // and NeoForge's LivingEquipmentChangeEvent is fired.
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack old = lastEquipment.get(slot);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(old, now)) continue;
            // Nothing is sent to clients here; Minecraft broadcasts the changed slots to players
            // watching the entity.
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent(this, slot, old, now));
            if (!old.isEmpty()) old.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance inst = attributes.getInstance(attribute);
                if (inst != null) inst.removeModifier(modifier);
            });
            if (!now.isEmpty()) now.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance inst = attributes.getInstance(attribute);
                if (inst != null) inst.addOrUpdateTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    public void startAutoSpinAttack(int ticks, float damage, ItemStack stack) {
        autoSpinAttackTicks = ticks;
        autoSpinAttackDmg = damage;
        autoSpinAttackItemStack = stack;
    }

    // While spinning, the first living entity touched is hit once and the spin ends.
    protected void checkAutoSpinAttack() {
        if (autoSpinAttackTicks <= 0) return;
        autoSpinAttackTicks--;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.5), e -> e != this && e.isAlive())) {
            if (!level().isClientSide) {
                e.hurt(this instanceof Player player ? damageSources().playerAttack(player) : damageSources().mobAttack(this), autoSpinAttackDmg);
                setLastHurtMob(e);
            }
            setDeltaMovement(getDeltaMovement().scale(-0.2));
            autoSpinAttackTicks = 0;
            break;
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) detectEquipmentUpdates();
        // A sleeper whose bed is gone wakes, unless NeoForge's CanContinueSleepingEvent lets it sleep on.
        if (!level().isClientSide && isSleeping() && !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent(
                this, getBedOrientation() != null ? null : net.minecraft.world.entity.player.Player.BedSleepingProblem.NOT_POSSIBLE_HERE)).mayContinueSleeping()) {
            stopSleeping();
        }
        swimAmountO = swimAmount;
        swimAmount = isVisuallySwimming() ? Math.min(1.0f, swimAmount + 0.09f) : Math.max(0.0f, swimAmount - 0.09f);
        checkAutoSpinAttack();
        updatingUsingItem();
        aiStep();
        updateSwingTime();
        tickHeadTurn(getYRot(), 0.0f);
        if (isFallFlying() && (onGround() || isPassenger())) setFallFlying(false);
    }

    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(Math.abs(v.x) < 0.003 ? 0.0 : v.x, Math.abs(v.y) < 0.003 ? 0.0 : v.y, Math.abs(v.z) < 0.003 ? 0.0 : v.z);
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0f;
            zza = 0.0f;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping && isAffectedByFluids() && (isInWater() || isInLava())) {
            setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
        } else if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        } else if (!jumping) {
            noJumpDelay = 0;
        }
        xxa *= 0.98f;
        zza *= 0.98f;
        if (isAlive() && !isPassenger()) travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    protected boolean isImmobile() { return isDeadOrDying(); }

    public boolean isEffectiveAi() { return !level().isClientSide; }

    protected void serverAiStep() { }

    public boolean isAffectedByFluids() { return true; }

    // Walks, swims or falls by the given input, with gravity and friction.
    public void travel(Vec3 input) {
        if (!isControlledByLocalInstance()) return;
        if (getControllingPassenger() instanceof Player rider && isAlive()) {
            tickRidden(rider, input);
            input = getRiddenInput(rider, input);
            setSpeed(getRiddenSpeed(rider));
        }
        double gravity = getGravity();
        if (getDeltaMovement().y <= 0.0 && hasEffect(MobEffects.SLOW_FALLING)) gravity = Math.min(gravity, 0.01);
        // Water movement here ignores WATER_MOVEMENT_EFFICIENCY, sprinting and Dolphin's Grace,
        // and no branch handles elytra flight or Levitation, all of which Minecraft's travel does.
        if (isInWater() && isAffectedByFluids()) {
            moveRelative(0.02f, input);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().multiply(0.8, 0.8, 0.8).add(0.0, -gravity / 16.0, 0.0));
        } else if (isInLava() && isAffectedByFluids()) {
            moveRelative(0.02f, input);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.5).add(0.0, -gravity / 4.0, 0.0));
        } else {
            float friction = onGround() ? level().getBlockState(getBlockPosBelowThatAffectsMyMovement()).getBlock().getFriction() * 0.91f : 0.91f;
            // Cubes the friction after its 0.91 factor; Minecraft cubes the block friction alone,
            // so on a 0.6 block Minecraft moves at getSpeed() (0.216 / 0.6³ = 1) and this at about
            // 1.33 × getSpeed() (0.216 / 0.546³).
            float move = onGround() ? getSpeed() * (0.21600002f / (friction * friction * friction)) : getFlyingSpeed();
            moveRelative(move, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 v = getDeltaMovement();
            double vy = v.y;
            if (!isNoGravity()) vy -= gravity;
            setDeltaMovement(v.x * friction, vy * 0.98, v.z * friction);
        }
        calculateEntityAnimation(this instanceof net.minecraft.world.entity.animal.FlyingAnimal);
    }

    protected void tickRidden(Player rider, Vec3 input) { }

    protected Vec3 getRiddenInput(Player rider, Vec3 input) { return input; }

    protected float getRiddenSpeed(Player rider) { return getSpeed(); }

    protected float getFlyingSpeed() { return getControllingPassenger() instanceof Player ? getSpeed() * 0.1f : 0.02f; }

    @Override
    protected double getDefaultGravity() { return getAttributeValue(Attributes.GRAVITY); }

    protected void pushEntities() {
        // No maxEntityCramming check here; Minecraft may hurt an entity crowded by too many
        // others.
        for (Entity e : level().getEntities(this, getBoundingBox(), other -> other.isPushable() && !other.isSpectator())) doPush(e);
    }

    protected void doPush(Entity other) { other.push(this); }

    // ---- saving

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Minecraft also saves the hurt-by timestamp, sleeping position, fall flying and the
        // brain; this stub does not.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        ListTag attrs = new ListTag();
        for (AttributeInstance inst : attributes.getInstances()) {
            CompoundTag a = new CompoundTag();
            // Keys each attribute by its description id and keeps only the base value; Minecraft
            // keys by registry id and saves modifiers too, so attribute lists it writes are not
            // matched when read here.
            a.putString("id", inst.getAttribute().value().getDescriptionId());
            a.putDouble("base", inst.getBaseValue());
            attrs.add(a);
        }
        tag.put("attributes", attrs);
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance e : activeEffects.values()) {
                CompoundTag t = new CompoundTag();
                t.putString("id", e.getEffect().getRegisteredName());
                t.putInt("duration", e.getDuration());
                t.putByte("amplifier", (byte) e.getAmplifier());
                t.putBoolean("ambient", e.isAmbient());
                t.putBoolean("show_particles", e.isVisible());
                t.putBoolean("show_icon", e.showIcon());
                effects.add(t);
            }
            tag.put("active_effects", effects);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        ListTag attrs = tag.getList("attributes", Tag.TAG_COMPOUND);
        for (AttributeInstance inst : attributes.getInstances()) {
            for (int i = 0; i < attrs.size(); i++) {
                CompoundTag a = attrs.getCompound(i);
                if (a.getString("id").equals(inst.getAttribute().value().getDescriptionId())) inst.setBaseValue(a.getDouble("base"));
            }
        }
        ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < effects.size(); i++) {
            CompoundTag t = effects.getCompound(i);
            var id = net.minecraft.resources.ResourceLocation.tryParse(t.getString("id"));
            if (id == null) continue;
            net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(h -> activeEffects.put(h,
                    new MobEffectInstance(h, t.getInt("duration"), t.getByte("amplifier"), t.getBoolean("ambient"), t.getBoolean("show_particles"), t.getBoolean("show_icon"))));
        }
        if (tag.contains("Health", 99)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
