/*
 * Gives vampire-race players an integrity reserve that absorbs lethal damage, a bite that feeds
 * them, a ban on food and cake, and burning in daylight and in Heaven. Each vampire's state lives
 * in a cached Body keyed by player UUID. body() loads it lazily from persistent data, and save()
 * writes it back when it is marked dirty, on logout and on strengthening. The damage and death
 * listeners spend integrity; bites and a once-a-second tick restore it. That tick also heals in
 * exchange for food, applies starvation, sunlight and night vision, and sends the client a state
 * only when the state has changed. Vanilla hunger is frozen every tick for cached players, so food
 * level follows bites, healing costs and starvation rather than vanilla exhaustion.
 */
package dev.arcana.race;

import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.realms.RealmSpirits;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/// The vampire race: an undying body backed by an integrity reserve, blood drunk by biting,
/// no ordinary food, and burning in sunlight and in Heaven.
@EventBusSubscriber(modid = "arcana")
public final class Vampires {
    /**
     * Holds only static state and listeners, so it is never instantiated.
     */
    private Vampires() {}

    /**
     * Builds a location in the arcana namespace; the tag and damage-type keys below use it.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    /**
     * Feature label passed to Guard.run with each guarded block.
     */
    public static final String FEATURE = "Vampires";

    /**
     * Key of the compound in the player's persistent data that holds the saved body, and the
     * prefix of the heaven pass flag.
     */
    public static final String KEY = "arcana_vampire";

    /// Set once a redemption totem has been spent on entering Heaven; cleared on leaving.
    static final String HEAVEN_PASS = KEY + "_heaven_pass";

    /// The arts visual style for a bite.
    public static final int STYLE = 951;
    public static final int BITE = 1;

    // THE RESERVE

    /// Integrity with no bottles.
    public static final float INTEGRITY = 400f;
    /// Extra integrity per bottle.
    public static final float INTEGRITY_PER_BOTTLE = 80f;
    /**
     * Bottles beyond this are clamped away wherever a cap is computed, so the highest cap is 400 +
     * 80 × 5 = 800.
     */
    public static final int MAX_BOTTLES = 5;

    public static final double SPEED = 0.20;
    public static final double NIGHT_SPEED = 0.35;
    /// Food points one bite gives.
    static final int SIP_BLOOD = 2;
    /// Integrity lost when a death is cancelled.
    static final float DEATH_TOLL = 40f;

    /// Health healed per second while fed.
    static final float HEAL = 0.5f;
    /// Food spent per point of health healed.
    static final float HEAL_COST = 0.25f;

    // THE BITE

    /// Ticks between bites.
    static final int SIP_EVERY = 10;
    /**
     * Saturation modifier passed with SIP_BLOOD to FoodData.eat on each successful bite.
     */
    static final float SIP_SATURATION = 0.25f;
    /// Integrity restored per bite.
    static final float SIP_INTEGRITY = 10f;
    /// Damage a bite deals to the victim.
    static final float SIP_HARM = 2f;
    /// Ticks at zero food between starvation hits.
    static final int STARVE_EVERY = 80;
    /// How far a player must face away from the drinker to be bitten.
    static final double BEHIND = -0.25;

    /// How long sunlight and Heaven set a vampire on fire.
    static final int SUN_SECONDS = 3;

    /// Damage types the undying body does not resist.
    public static final TagKey<DamageType> BANE =
        TagKey.create(Registries.DAMAGE_TYPE, id("vampire_bane"));

    /// Projectiles whose hits the undying body does not resist.
    public static final TagKey<EntityType<?>> BANE_SHOTS =
        TagKey.create(Registries.ENTITY_TYPE, id("vampire_bane"));

    /// Entities with no blood to drink.
    public static final TagKey<EntityType<?>> BLOODLESS =
        TagKey.create(Registries.ENTITY_TYPE, id("bloodless"));

    /// The damage type the bite deals.
    public static final ResourceKey<DamageType> DRAINED =
        ResourceKey.create(Registries.DAMAGE_TYPE, id("vampire_bite"));

    // THE BODY

    /// Whether the local player is a vampire, as known on the client.
    public static volatile BooleanSupplier clientVampire = () -> false;

    /// Everything about one vampire, kept in memory and saved to the player's persistent data.
    static final class Body {
        /**
         * Starts at the no-bottle cap; body() overwrites it with the saved value or with the real
         * cap.
         */
        float integrity = INTEGRITY;
        /**
         * Set when integrity runs out. While it is true the body is not undying, and it clears
         * once integrity climbs back to UNDYING_AT.
         */
        boolean broken;
        /// A vampire can switch night vision off.
        boolean nightVision = true;
        /**
         * Saved bottle count, clamped to 0..MAX_BOTTLES when loaded.
         */
        int bottles;
        /**
         * Game time before which another bite is ignored.
         */
        long nextSip;
        /**
         * Game time before which a refusal message is not repeated.
         */
        long nextNotice;
        /**
         * Game time at which the current stretch of sunlight began, or -1 while out of the sun; it
         * only serves to warn once per stretch.
         */
        long burningSince = -1;
        /**
         * Whether food was zero at the last second, so the dry notice fires only when that
         * changes.
         */
        boolean dry;
        /**
         * Whether the previous check found the player in Heaven, so the burn warning fires only on
         * arrival.
         */
        boolean inHeaven;
        /**
         * Marks unsaved changes; the once-a-second tick saves the body and clears this flag.
         */
        boolean dirty;

        /// Food spent on healing and not yet paid as a whole point.
        float debt;
        /// Ticks spent at zero food, counted once a second.
        int starving;
        /**
         * Last state sent to the client, or null to force the next send; it is compared with a
         * fresh state each second.
         */
        VampirePackets.State sent;

        /**
         * Cap on integrity: 400 plus 80 per bottle, with bottles clamped. For example, 3 bottles
         * give 640.
         */
        float max() {
            return INTEGRITY + INTEGRITY_PER_BOTTLE * Math.clamp(bottles, 0, MAX_BOTTLES);
        }
    }

    /// The integrity cap for a bottle count, computable without a body.
    static float whole(int bottles) {
        // Same formula as Body.max, for use where only a saved bottle count is at hand, as in
        // clone.
        return INTEGRITY + INTEGRITY_PER_BOTTLE * Math.clamp(bottles, 0, MAX_BOTTLES);
    }

    /**
     * Cached bodies keyed by player UUID. An entry is created by the first body() call and removed
     * by forget, logout, clone, login, server stop, or the tick once the player is no longer a
     * vampire.
     */
    private static final Map<UUID, Body> BODIES = new HashMap<>();

    /// The spell currently landing, set by [#during].
    private static final ThreadLocal<String> SPELL = new ThreadLocal<>();

    /// FoodData's regeneration timer, looked up reflectively once.
    private static Field foodTimer;

    /**
     * Set after the first lookup attempt so that a failed lookup is not retried every tick.
     */
    private static boolean foodTimerLooked;

    /**
     * Null-tolerant race check against the server's race data for this player's UUID.
     */
    public static boolean is(ServerPlayer player) {
        return player != null
               && RaceCatalog.VAMPIRE.id().equals(RaceData.get(player.server).character(player.getUUID()).race());
    }

    /**
     * Keeps a vampire out unless it already has a pass or holds a redemption totem in either hand
     * to spend on entry.
     */
    public static boolean barredFromHeaven(ServerPlayer player) {
        return is(player) && !heavenPass(player) && totemHand(player) == null;
    }

    /**
     * An absent flag reads as false.
     */
    public static boolean heavenPass(ServerPlayer player) {
        return player.getPersistentData().getBoolean(HEAVEN_PASS);
    }

    /**
     * Checks the main hand first, then the off hand, and returns the first hand holding the totem.
     * Returns null also when RealmSpirits.REDEMPTION is null.
     */
    private static InteractionHand totemHand(ServerPlayer player) {
        Item totem = RealmSpirits.REDEMPTION;
        if (totem == null) {
            return null;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).is(totem)) {
                return hand;
            }
        }
        return null;
    }

    /// Spends a held redemption totem to grant a vampire passage through Heaven.
    public static void enteredHeaven(ServerPlayer player) {
        // Non-vampires, and vampires that already hold a pass, spend nothing.
        if (!is(player) || heavenPass(player)) {
            return;
        }
        InteractionHand hand = totemHand(player);
        if (hand == null) {
            return;
        }
        // Only one totem from the stack is consumed, and the inventory is flagged as changed.
        player.getItemInHand(hand).shrink(1);
        player.getInventory().setChanged();
        player.getPersistentData().putBoolean(HEAVEN_PASS, true);
        // Puts out any fire already burning so the pass takes effect at once.
        player.clearFire();
        player.playNotifySound(SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1f, 1.1f);
        notice(player, ArcanaText.tr("arcana.vampire.heaven_pass"));
    }

    /**
     * The first call for a UUID reads the saved compound; later calls return the cached instance.
     * Changes therefore reach persistent data only through save.
     */
    static Body body(ServerPlayer player) {
        return BODIES.computeIfAbsent(player.getUUID(), id -> {
            Body body = new Body();
            CompoundTag tag = player.getPersistentData().getCompound(KEY);
            // Bottles are clamped before max() is read, so the integrity clamp uses a valid cap. A
            // missing integrity entry means a new vampire, who starts full.
            body.bottles = Math.clamp(tag.getInt("bottles"), 0, MAX_BOTTLES);
            if (tag.contains("integrity")) {
                body.integrity = Math.clamp(tag.getFloat("integrity"), 0f, body.max());
            } else {
                body.integrity = body.max();
            }
            body.broken = tag.getBoolean("broken");
            // On by default.
            body.nightVision = !tag.contains("nightVision") || tag.getBoolean("nightVision");
            return body;
        });
    }

    /**
     * Drops the cached body without saving it; the next body() call reloads from persistent data.
     */
    static void forget(ServerPlayer player) {
        BODIES.remove(player.getUUID());
    }

    /**
     * Replaces the whole compound each time. Only integrity, bottles, broken and night vision
     * persist; cooldowns, debt and the starvation count live only in memory.
     */
    static void save(ServerPlayer player, Body body) {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("integrity", body.integrity);
        tag.putInt("bottles", body.bottles);
        tag.putBoolean("broken", body.broken);
        tag.putBoolean("nightVision", body.nightVision);
        player.getPersistentData().put(KEY, tag);
    }

    /// Integrity a broken body needs to mend.
    public static final float UNDYING_AT = 50f;

    /// Integrity regained per second.
    public static final float MEND = 1f;

    /// A vampire cannot die while it has blood and its body is not broken.
    static boolean undying(ServerPlayer player, Body body) {
        // Needs both food above zero and an unbroken body. If either fails, damage and death land
        // normally.
        return player.getFoodData().getFoodLevel() > 0 && !body.broken;
    }

    private static void breakBody(ServerPlayer player, Body body) {
        // A second call does nothing, so the sound and notice play once per break.
        if (body.broken) {
            return;
        }
        body.broken = true;
        body.integrity = 0f;
        player.level()
        .playSound(
            null,
            player.getX(),
            player.getY() + 1.0,
            player.getZ(),
            SoundEvents.WITHER_BREAK_BLOCK,
            SoundSource.PLAYERS,
            0.6f,
            1.6f);
        notice(player, ArcanaText.tr("arcana.vampire.body_broken"));
    }

    /// Runs blow with spell marked as the one landing, restoring the previous mark afterwards.
    public static <T> T during(String spell, Supplier<T> blow) {
        // Saves the outer mark so that nested calls restore it. Removing rather than setting null
        // leaves no entry on the thread once the outermost call ends.
        String before = SPELL.get();
        SPELL.set(spell);
        try {
            return blow.get();
        } finally {
            if (before == null) {
                SPELL.remove();
            } else {
                SPELL.set(before);
            }
        }
    }

    /**
     * The spell id set by the innermost active during call on this thread, or null outside one.
     */
    public static String spellLanding() {
        return SPELL.get();
    }

    /// Whether the undying body does not resist this source: a tagged damage type, a tagged
    /// projectile, or a spell landing inside [#during] whose types include Fire or Light.
    public static boolean bane(DamageSource source) {
        // A tagged damage type, or a tagged direct entity, is enough on its own; the spell check
        // runs only when neither matches.
        if (source.is(BANE)) {
            return true;
        }
        Entity direct = source.getDirectEntity();
        if (direct != null && direct.getType().is(BANE_SHOTS)) {
            return true;
        }
        // A spell counts only while during is active on this thread and the catalog knows its id;
        // unknown ids are not bane.
        String spell = SPELL.get();
        if (spell == null) {
            return false;
        }
        MagicCatalog.Spell known = MagicCatalog.INSTANCE.spell(spell);
        if (known == null) {
            return false;
        }
        List<String> types = SpellTypes.types(known);
        return types.contains("Fire") || types.contains("Light");
    }

    /// Damage that would take the player below one health is paid from integrity instead;
    /// whatever integrity cannot cover lands normally.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Creative, spectator and non-vampire players take damage untouched.
        if (player.isCreative() || player.isSpectator() || !is(player)) {
            return;
        }
        Guard.run(FEATURE, player, () -> {
            DamageSource source = event.getSource();
            // Runs at lowest priority, so this reads the damage as the other listeners have left
            // it.
            float damage = event.getNewDamage();
            if (damage <= 0) {
                return;
            }
            // Damage tagged to bypass invulnerability, and bane sources, are never absorbed.
            if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || bane(source)) {
                return;
            }
            Body body = body(player);
            if (!undying(player, body)) {
                return;
            }
            // Absorption soaks damage first, so only the rest threatens health.
            float absorption = player.getAbsorptionAmount();
            float loss = Math.max(0, damage - absorption);
            float health = player.getHealth();
            if (health - loss >= 1f) {
                return; // the player stays at one health or more
            }
            // Only the part that would take health below one is drawn from integrity. Example:
            // health 5, absorption 2 and damage 10 give loss 8, spare 4 and overflow 4. With 400
            // integrity, integrity drops to 396 and the damage becomes 6, leaving the player at 1
            // health.
            float spare = Math.max(0, health - 1f);
            float overflow = loss - spare;
            if (overflow <= body.integrity) {
                body.integrity -= overflow;
                event.setNewDamage(absorption + spare);
            } else {
                // Integrity covers only part of the overflow; the rest is added back so that it
                // lands and can kill.
                float leftover = overflow - body.integrity;
                body.integrity = 0f;
                event.setNewDamage(absorption + spare + leftover);
            }
            // Running integrity to zero breaks the body, which ends undying until it mends.
            if (body.integrity <= 0f) {
                breakBody(player, body);
            }
            // Picked up by the next once-a-second save.
            body.dirty = true;
        });
    }

    /// Whether a death from this source would be cancelled by [#death].
    public static boolean willRise(ServerPlayer player, DamageSource source) {
        // Uses the same conditions that death checks before it cancels.
        return !player.isCreative()
               && !player.isSpectator()
               && is(player)
               && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
               && !bane(source)
               && undying(player, body(player));
    }

    /// Cancels a death the undying body survives, leaving one health and costing [#DEATH_TOLL].
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.isCreative() || player.isSpectator() || !is(player)) {
            return;
        }
        Guard.run(FEATURE, player, () -> {
            DamageSource source = event.getSource();
            // Bypassing and bane sources kill normally, even with integrity left.
            if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || bane(source)) {
                return;
            }
            Body body = body(player);
            if (!undying(player, body)) {
                return;
            }
            // At highest priority the death is cancelled before lower-priority listeners handle
            // it, and health is set to one so the player lives on.
            event.setCanceled(true);
            player.setHealth(1f);
            // Each cancelled death costs 40, floored at zero. For example, 30 integrity drops to 0
            // and breaks the body, so the next death lands.
            body.integrity = Math.max(0, body.integrity - DEATH_TOLL);
            if (body.integrity <= 0f) {
                breakBody(player, body);
            }
            body.dirty = true;
        });
    }

    // FOOD AND THE BITE

    /// Vampires cannot eat food.
    @SubscribeEvent
    public static void eating(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Creative players, and items with no food properties, pass through.
        if (player.isCreative() || event.getItem().getFoodProperties(player) == null) {
            return;
        }
        // On the client the synced clientVampire flag decides; on the server the race check
        // decides. Each side cancels for itself.
        boolean ours = player.level().isClientSide
                       ? clientVampire.getAsBoolean()
                       : player instanceof ServerPlayer s && is(s);
        if (!ours) {
            return;
        }
        event.setCanceled(true);
        // The message is sent only from the server side.
        if (player instanceof ServerPlayer s) {
            notice(s, ArcanaText.tr("arcana.vampire.no_food"));
        }
    }

    /// Vampires cannot eat cake; placing a candle on a plain cake is still allowed.
    @SubscribeEvent
    public static void cake(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (player.isCreative()) {
            return;
        }
        // Both plain cakes and candle cakes are caught here.
        Block block = event.getLevel().getBlockState(event.getPos()).getBlock();
        if (!(block instanceof CakeBlock) && !(block instanceof CandleCakeBlock)) {
            return;
        }
        boolean ours = player.level().isClientSide
                       ? clientVampire.getAsBoolean()
                       : player instanceof ServerPlayer s && is(s);
        if (!ours) {
            return;
        }
        // A candle in hand on a plain cake lets the candle be placed. A cake that already has a
        // candle is refused outright.
        if (block instanceof CakeBlock && event.getItemStack().is(ItemTags.CANDLES)) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        if (player instanceof ServerPlayer s) {
            notice(s, ArcanaText.tr("arcana.vampire.no_food"));
        }
    }

    /// Sneak + right-click on a living entity with an empty main hand.
    ///
    /// Main hand only: the event fires once per hand.
    @SubscribeEvent
    public static void bite(PlayerInteractEvent.EntityInteract event) {
        Player player = event.getEntity();
        if (event.getHand() != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()) {
            return;
        }
        // The main hand must be empty; holding anything lets the normal interaction run.
        if (!player.getMainHandItem().isEmpty()) {
            return;
        }
        if (!(event.getTarget() instanceof LivingEntity victim)) {
            return;
        }
        // The client cancels with SUCCESS for a vampire so its result matches the server's. All
        // effects happen only on the server.
        if (player.level().isClientSide) {
            if (clientVampire.getAsBoolean()) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        if (!(player instanceof ServerPlayer drinker) || !is(drinker)) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Cancelled before drinking, so even a refused or cooling-down bite uses up the
        // interaction.
        Guard.run(FEATURE, drinker, () -> drink(drinker, victim));
    }

    /**
     * Runs the cooldown, the refusal check, the hit and then the feeding effects, in that order.
     * Every early return leaves integrity and food untouched.
     */
    static void drink(ServerPlayer drinker, LivingEntity victim) {
        ServerLevel level = drinker.serverLevel();
        long now = level.getGameTime();
        Body body = body(drinker);
        // Attempts during the cooldown are dropped without a message.
        if (now < body.nextSip) {
            return;
        }
        Component refusal = refusal(drinker, victim);
        if (refusal != null) {
            // Refusals are shown at most once every 20 game ticks.
            if (now >= body.nextNotice) {
                notice(drinker, refusal);
                body.nextNotice = now + 20;
            }
            return;
        }
        // The cooldown starts before the hit, so a hit that fails still waits SIP_EVERY, which is
        // 10 ticks.
        body.nextSip = now + SIP_EVERY;

        // The bite ignores the victim's hurt cooldown; nothing happens if the hit does not land.
        victim.invulnerableTime = 0;
        Holder.Reference<DamageType> holder =
            level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DRAINED);
        // The drinker is both the direct and the causing entity of the bite damage.
        if (!victim.hurt(new DamageSource(holder, drinker, drinker), SIP_HARM)) {
            return;
        }
        // Runs right after the hit, so the damage just dealt does not leave a mob hostile to the
        // drinker.
        calm(victim);
        // Scroom blood poisons instead of feeding.
        if (victim instanceof ServerPlayer scroom && RaceTraits.is(scroom, RaceCatalog.SCROOM)) {
            // Gives 120 ticks of Poison at amplifier 1, and no food or integrity.
            drinker.addEffect(new MobEffectInstance(MobEffects.POISON, 120, 1));
            notice(drinker, ArcanaText.tr("arcana.vampire.scroom_blood"));
            drinker.swing(InteractionHand.MAIN_HAND, true);
            return;
        }
        // Gives 2 food with a 0.25 saturation modifier, and 10 integrity capped at max(). For
        // example, a broken body at 45 reaches 55 after one bite and mends.
        drinker.getFoodData().eat(SIP_BLOOD, SIP_SATURATION);
        body.integrity = Math.min(body.max(), body.integrity + SIP_INTEGRITY);
        if (body.broken && body.integrity >= UNDYING_AT) {
            mend(drinker, body);
        }
        body.dirty = true;

        drinker.swing(InteractionHand.MAIN_HAND, true);
        Vec3 neck = neck(victim);
        // The pitch is varied slightly between sips.
        level.playSound(null, neck.x, neck.y, neck.z, SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS,
                0.8f, 0.7f + level.random.nextFloat() * 0.15f);
        level.playSound(null, neck.x, neck.y, neck.z, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.PLAYERS,
                0.5f, 0.6f);
        // Anchored at the victim's neck, with one extra point 0.15 along the drinker's look and
        // 0.12 below its eyes.
        ArtsVisuals.make(level, STYLE)
                .part(1)
                .owner(drinker)
                .target(victim)
                .at(neck)
                .points(List.of(
                        drinker.getEyePosition()
                        .add(drinker.getLookAngle().scale(0.15))
                        .subtract(0, 0.12, 0)))
                .duration(16)
                .send();
    }

    // A bitten mob forgets who hurt it; players are left alone.
    static void calm(LivingEntity victim) {
        // Dead victims are skipped as well.
        if (victim instanceof Player || !victim.isAlive()) {
            return;
        }
        // Clears both the entity's last attacker and its brain memories, so mobs that use either
        // are covered.
        victim.setLastHurtByMob(null);
        victim.getBrain().eraseMemory(MemoryModuleType.HURT_BY);
        victim.getBrain().eraseMemory(MemoryModuleType.HURT_BY_ENTITY);
    }

    /// Why the victim cannot be bitten, or null if it can.
    static Component refusal(ServerPlayer drinker, LivingEntity victim) {
        // Checks run in order and the first one that fails supplies the message. Dead,
        // invulnerable and armor-stand targets all count as having no blood.
        if (!victim.isAlive() || victim.isInvulnerable() || victim instanceof ArmorStand) {
            return ArcanaText.tr("arcana.vampire.refusal.no_blood");
        }
        // Undead entities and those in the bloodless tag have nothing to drink.
        if (victim.getType().is(EntityTypeTags.UNDEAD) || victim.getType().is(BLOODLESS)) {
            return ArcanaText.tr("arcana.vampire.refusal.no_blood");
        }
        // A metal-race player is refused before any facing or enemy check.
        if (victim instanceof ServerPlayer scroom && RaceTraits.is(scroom, RaceCatalog.METASCROOM)) {
            return ArcanaText.tr("arcana.vampire.refusal.metal");
        }
        if (victim instanceof Player player) {
            if (player.isCreative() || player.isSpectator()) {
                return ArcanaText.tr("arcana.vampire.refusal.cannot_drink");
            }
            // Players can only be bitten from behind.
            Vec3 facing = Vec3.directionFromRotation(0, player.yBodyRot);
            Vec3 toDrinker = new Vec3(drinker.getX() - player.getX(), 0, drinker.getZ() - player.getZ());
            // Both vectors lie flat, so the dot product is the cosine of the angle between the
            // victim's body facing and the drinker. A bite needs it at or below -0.25, about 104
            // degrees or more from the facing. Directly behind gives -1 and passes; beside gives 0
            // and is refused. A drinker on the exact same spot skips this check.
            if (toDrinker.lengthSqr() > 1.0e-6 && facing.dot(toDrinker.normalize()) > BEHIND) {
                return ArcanaText.tr("arcana.vampire.refusal.behind");
            }
            // Even from behind, only a player that ArtsTargets counts as an enemy can be bitten.
            if (!ArtsTargets.enemy(drinker, player)) {
                return ArcanaText.tr("arcana.vampire.refusal.not_here");
            }
        } else if (ArtsTargets.ally(drinker, victim)) {
            return ArcanaText.tr("arcana.vampire.refusal.own");
        }
        // Last, a shield that ProtectionShields reports as sheltering the victim from the
        // drinker's eye position blocks the bite.
        if (ProtectionShields.shelters(victim, drinker.getEyePosition(), drinker)) {
            return ArcanaText.tr("arcana.vampire.refusal.shielded");
        }
        return null;
    }

    // A point 78% up the victim's hitbox.
    private static Vec3 neck(LivingEntity victim) {
        // For a hitbox 1.8 tall this lands 1.404 above the feet.
        return victim.position().add(0, victim.getBbHeight() * 0.78, 0);
    }

    // TICK

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Runs on every 20th tick of the player, so second is called about once a second.
        // Non-vampires also pass through, so second can clear their leftover night vision and
        // body.
        if (player.tickCount % 20 != 0) {
            return;
        }
        Guard.run(FEATURE, player, () -> second(player));
    }

    @SubscribeEvent
    public static void thirst(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Hunger is frozen only for players with a cached body. This runs in the pre-tick phase,
        // before the player's own tick.
        if (!BODIES.containsKey(player.getUUID())) {
            return;
        }
        Guard.run(FEATURE, player, () -> hold(player));
    }

    /// Freezes vanilla hunger: exhaustion and the regeneration timer are reset every tick.
    static void hold(ServerPlayer player) {
        // Creative and spectator players keep vanilla hunger behaviour.
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        FoodData food = player.getFoodData();
        // Zeroing exhaustion each tick stops vanilla from draining saturation or food.
        food.setExhaustion(0f);
        // The field is looked up by name only once. If the lookup or access setup fails, foodTimer
        // stays null and from then on only exhaustion is reset.
        if (!foodTimerLooked) {
            foodTimerLooked = true;
            try {
                foodTimer = FoodData.class.getDeclaredField("tickTimer");
                foodTimer.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                foodTimer = null;
            }
        }
        if (foodTimer == null) {
            return;
        }
        try {
            // Holding the timer at zero keeps vanilla from counting toward its own regeneration or
            // starvation ticks.
            foodTimer.setInt(food, 0);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /// Once a second: starvation damage at zero food, otherwise slow healing paid for in food.
    static void blood(ServerPlayer player, Body body) {
        FoodData food = player.getFoodData();
        if (food.getFoodLevel() <= 0) {
            // Debt is cleared while starving, so later healing starts with nothing owed.
            body.debt = 0f;
            // Adds 20 per call because blood runs once a second; reaching 80 means a hit every
            // fourth second.
            body.starving += 20;
            if (body.starving >= STARVE_EVERY) {
                body.starving = 0;
                Difficulty difficulty = player.level().getDifficulty();
                // On easy and peaceful, starvation stops once health is at or below 10; on normal
                // it stops at or below 1; on hard it can kill.
                if (player.getHealth() > 10f
                    || difficulty == Difficulty.HARD
                    || player.getHealth() > 1f && difficulty == Difficulty.NORMAL) {
                    player.hurt(player.damageSources().starve(), 1f);
                }
            }
            return;
        }
        // Any food resets the starvation count, so an interrupted stretch starts over.
        body.starving = 0;
        // No healing at full health, or with natural regeneration turned off.
        if (!player.isHurt() || !player.level().getGameRules().getBoolean(GameRules.RULE_NATURAL_REGENERATION)) {
            return;
        }
        float before = player.getHealth();
        // Heals at most 0.5 and never past max health. The cost is based on the health actually
        // gained, read back afterwards.
        player.heal(Math.min(HEAL, player.getMaxHealth() - before));
        float healed = player.getHealth() - before;
        if (healed > 0) {
            // Each full 0.5 heal owes 0.125 food, so eight seconds of healing pay one point.
            spend(player, body, healed * HEAL_COST);
        }
    }

    /// Pays food in whole points, saturation first.
    static void spend(ServerPlayer player, Body body, float amount) {
        // Fractions build up in debt and only whole points are taken. Saturation drains first;
        // food drops only when saturation is below one.
        body.debt += amount;
        FoodData food = player.getFoodData();
        while (body.debt >= 1f) {
            body.debt -= 1f;
            if (food.getSaturationLevel() >= 1f) {
                food.setSaturation(food.getSaturationLevel() - 1f);
                continue;
            }
            // With neither saturation nor food left, the remaining debt is dropped rather than
            // carried over.
            if (food.getFoodLevel() <= 0) {
                body.debt = 0f;
                break;
            }
            food.setFoodLevel(food.getFoodLevel() - 1);
        }
    }

    private static void second(ServerPlayer player) {
        boolean vampire = is(player);
        MobEffectInstance current = player.getEffect(MobEffects.NIGHT_VISION);
        // Our night vision is infinite, ambient and hidden.
        boolean ours = current != null && current.isInfiniteDuration() && current.isAmbient() && !current.isVisible();

        // A non-vampire loses only night vision with this exact signature, so potion night vision
        // is kept. Any cached body is dropped and the client is told the player is not a vampire.
        if (!vampire) {
            if (ours) {
                player.removeEffect(MobEffects.NIGHT_VISION);
            }
            if (BODIES.containsKey(player.getUUID())) {
                BODIES.remove(player.getUUID());
                VampirePackets.send(player, VampirePackets.State.NONE);
            }
            return;
        }
        Body body = body(player);
        // The heaven pass only lasts while in Heaven.
        if (heavenPass(player) && !player.level().dimension().equals(RealmTravel.HEAVEN)) {
            player.getPersistentData().remove(HEAVEN_PASS);
        }
        // Added only when the player has no night vision, so a potion effect is never replaced.
        // The added effect is infinite, ambient and hidden, which matches the ours check.
        if (body.nightVision && current == null) {
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, -1, 0, true, false, false));
        } else if (!body.nightVision && ours) {
            player.removeEffect(MobEffects.NIGHT_VISION);
        }

        // Dead and spectating players neither mend, heal, starve nor burn.
        if (player.isAlive() && !player.isSpectator()) {
            if (body.integrity < body.max()) {
                // Mends one integrity a second, so a body broken at 0 is undying again after 50
                // seconds without bites.
                body.integrity = Math.min(body.max(), body.integrity + MEND);
                body.dirty = true;
            }
            if (body.broken && body.integrity >= UNDYING_AT) {
                mend(player, body);
            }

            // Creative players skip blood, the dry notice and burning, but still mend.
            if (!player.isCreative()) {
                blood(player, body);
                boolean dry = player.getFoodData().getFoodLevel() <= 0;
                if (dry && !body.dry) {
                    notice(player, ArcanaText.tr("arcana.vampire.blood_dry"));
                }
                body.dry = dry;
                light(player, body);
            }
        }

        // Saving happens here once a second, for every change marked dirty elsewhere.
        if (body.dirty) {
            body.dirty = false;
            save(player, body);
        }
        // Packets go out only when the state differs from the last one sent, so a steady body
        // sends nothing.
        VampirePackets.State state = state(player, body);
        if (!state.equals(body.sent)) {
            body.sent = state;
            VampirePackets.send(player, state);
        }
    }

    /**
     * Clears only the broken flag; every caller has already checked integrity against UNDYING_AT.
     */
    private static void mend(ServerPlayer player, Body body) {
        body.broken = false;
        body.dirty = true;
        notice(player, ArcanaText.tr("arcana.vampire.mended"));
    }

    // DAYLIGHT AND HEAVEN

    private static void light(ServerPlayer player, Body body) {
        ServerLevel level = player.serverLevel();
        boolean heaven = level.dimension().equals(RealmTravel.HEAVEN);

        // Heaven ignores time of day and weather; without a pass it burns at every check.
        if (heaven) {
            if (heavenPass(player)) {
                body.inHeaven = true;
                return;
            }
            // Warn only on arrival.
            if (!body.inHeaven) {
                notice(player, ArcanaText.tr("arcana.vampire.heaven_burns"));
            }
            body.inHeaven = true;
            // Ignition for 3 seconds is refreshed each second, so the fire keeps going while the
            // player stays.
            player.igniteForSeconds(SUN_SECONDS);
            return;
        }
        // Leaving Heaven resets the flag so that the next arrival warns again.
        body.inHeaven = false;

        BlockPos head = BlockPos.containing(player.getEyePosition());
        // Sun needs daytime, open sky at eye height, no rain at that block, and the player not in
        // water, rain or bubbles.
        boolean sun = level.isDay()
                      && level.canSeeSky(head)
                      && !level.isRainingAt(head)
                      && !player.isInWaterRainOrBubble();
        if (!sun) {
            body.burningSince = -1;
            return;
        }
        // Warn once when the sun first reaches the player.
        if (body.burningSince < 0) {
            body.burningSince = level.getGameTime();
            // No warning is shown to a player the fire cannot hurt, but ignition still happens.
            if (!player.fireImmune() && !player.hasEffect(MobEffects.FIRE_RESISTANCE)) {
                notice(player, ArcanaText.tr("arcana.vampire.sun_burns"));
            }
        }
        player.igniteForSeconds(SUN_SECONDS);
    }

    // STATE AND NIGHT VISION

    /// What the client is told about the body.
    static VampirePackets.State state(ServerPlayer player, Body body) {
        // Integrity and cap are rounded to whole numbers, so small changes may not produce a new
        // packet.
        return new VampirePackets.State(
            true, Math.round(body.integrity), Math.round(body.max()), body.broken, body.nightVision);
    }

    static void nightVision(ServerPlayer player, boolean on) {
        // Non-vampires are ignored without a message.
        if (!is(player)) {
            return;
        }
        Body body = body(player);
        body.nightVision = on;
        body.dirty = true;
        // Runs the per-second logic at once, so the effect changes and the body is saved and
        // synced without waiting for the next second.
        second(player);
        notice(player, ArcanaText.tr(on ? "arcana.vampire.night_vision.on" : "arcana.vampire.night_vision.off"));
    }

    // CLONE

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag old = event.getOriginal().getPersistentData().getCompound(KEY);
        // Players with no saved vampire compound are left as they are.
        if (old.isEmpty()) {
            return;
        }
        // Copied so the new player does not share the old player's compound.
        CompoundTag tag = old.copy();
        if (event.isWasDeath()) {
            // After a death the body comes back whole; bottles and night vision carry over.
            tag.putFloat("integrity", whole(tag.getInt("bottles")));
            tag.putBoolean("broken", false);
        }
        player.getPersistentData().put(KEY, tag);
        // The cached body is dropped so the next body() call loads the copied data instead of the
        // old player's state.
        BODIES.remove(player.getUUID());
    }

    // LIFECYCLE

    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Guard.run(FEATURE, player, () -> {
                // A login always reloads from persistent data; second then applies night vision
                // and sends the current state right away.
                BODIES.remove(player.getUUID());
                second(player);
            });
        }
    }

    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Guard.run(FEATURE, player, () -> {
                // Clearing sent makes second send the state again, even if it matches the last
                // one.
                Body body = BODIES.get(player.getUUID());
                if (body != null) {
                    body.sent = null;
                }
                second(player);
            });
        }
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The body is saved on the way out whatever its dirty flag, then dropped.
            Body body = BODIES.remove(player.getUUID());
            if (body != null) {
                save(player, body);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Nothing cached carries into a later server in the same process.
        BODIES.clear();
    }

    /**
     * Shown in the action bar rather than in chat.
     */
    static void notice(ServerPlayer player, Component text) {
        player.displayClientMessage(text, true);
    }

    // BOTTLES

    static Component strengthenRefusal(ServerPlayer player) {
        // Null means another bottle fits.
        return body(player).bottles >= MAX_BOTTLES
               ? ArcanaText.tr("arcana.vampire.strengthen.full", ArcanaText.num(MAX_BOTTLES))
               : null;
    }

    /// Adds a bottle, raising the integrity cap and filling the new part.
    static Component strengthen(ServerPlayer player) {
        Body body = body(player);
        if (body.bottles >= MAX_BOTTLES) {
            return strengthenRefusal(player);
        }
        // Example: 2 bottles at 300 integrity become 3 bottles with a cap of 640 and integrity
        // 380.
        body.bottles++;
        body.integrity = Math.min(body.max(), body.integrity + INTEGRITY_PER_BOTTLE);
        if (body.broken && body.integrity >= UNDYING_AT) {
            mend(player, body);
        }
        // Saved and sent right here, so dirty is cleared and sent is set so the next second sends
        // no duplicate.
        body.dirty = false;
        save(player, body);
        body.sent = state(player, body);
        VampirePackets.send(player, body.sent);
        player.level()
        .playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.25f, 1.8f);
        return ArcanaText.tr(
            "arcana.vampire.strengthen.grown",
            ArcanaText.num(Math.round(body.max())),
            ArcanaText.num(body.bottles),
            ArcanaText.num(MAX_BOTTLES));
    }

    /**
     * Insertion-ordered, so keys come out in a fixed order; non-vampires get a single false entry.
     */
    public static Map<String, Object> debug(ServerPlayer player) {
        if (!is(player)) {
            return Map.of("vampire", false);
        }
        Body body = body(player);
        FoodData food = player.getFoodData();
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("vampire", true);
        out.put("integrity", body.integrity);
        out.put("max", body.max());
        out.put("bottles", body.bottles);
        out.put("broken", body.broken);
        out.put("nightVision", body.nightVision);
        out.put("blood", food.getFoodLevel());
        out.put("saturation", food.getSaturationLevel());
        out.put("undying", undying(player, body));
        return out;
    }

    /**
     * Unlike second, this always sends, and it records what was sent so the next second does not
     * repeat it.
     */
    static void sync(ServerPlayer player) {
        if (!is(player)) {
            PacketDistributor.sendToPlayer(player, VampirePackets.State.NONE);
            return;
        }
        Body body = body(player);
        body.sent = state(player, body);
        PacketDistributor.sendToPlayer(player, body.sent);
    }
}
