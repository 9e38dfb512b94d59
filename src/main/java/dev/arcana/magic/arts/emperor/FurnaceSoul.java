package dev.arcana.magic.arts.emperor;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * <b>Furnace Soul</b> (arcana:furnace_soul) — a toggled art. The holder
 * never freezes, resists fire and burns back melee attackers. Raw food
 * lying nearby or being picked up is cooked, unless the holder sneaks.
 *
 * <p>From tier 1 heat builds each second (faster standing in fire or
 * lava), fire without a foreign source restores magicule instead of
 * hurting, carried ores are smelted and melee blows gain bonus damage
 * from heat. At tier 2 a full heat bar lights an aura that pushes and
 * sears enemies and gives allies fire resistance, burning heat until it
 * drops to {@link #DOUSE}.
 */
@EventBusSubscriber(modid = "arcana")
public final class FurnaceSoul {
    public static final String SPELL = "arcana:furnace_soul";

    /** Visual style id of this art. */
    public static final int STYLE = 308;

    // ---- body parts: how the renderer paints each ----------------------------
    public static final int BODY = 0;
    public static final int AURA = 1;
    public static final int SEAR = 2;
    public static final int LASH = 3;
    public static final int FEED = 4;
    public static final int COOK = 5;

    /** Aura radius — the pressed circle of blaze. */
    public static final double AURA_RADIUS = 8.0;

    /** The heat dial: 0..{@value #MAX_HEAT}. At {@code DOUSE} the aura
     *  goes out until heat is full again. */
    public static final double MAX_HEAT = 100.0;
    public static final double DOUSE = 60.0;
    /** Heat must fall below this before the full-heat notice shows again. */
    public static final double RETELL = 90.0;

    // ---- rates per second -------------------------------------------------------
    /** Heat gathered each second while the aura is not lit. */
    static final double BUILD = 1.0;
    /** Heat from standing in fire. */
    static final double FIRE_FEED = 5.0;
    /** Heat from standing in lava. */
    static final double LAVA_FEED = 15.0;
    /** Heat burned to keep the aura and sears going (lit only). */
    static final double BURN = 2.0;
    /** Heat spent to smelt one ore/raw material. */
    static final double SMELT_COST = 2.0;
    /** Magicule restored per point of swallowed fire damage. */
    static final double FED_MAGICULE = 2.0;
    /** Push (blocks/tick) of an enemy at the aura's edge. */
    static final double PUSH_EDGE = 0.02;
    /** Extra push added towards the aura's centre. */
    static final double PUSH_NEAR = 0.04;
    /** Cap on sear damage and on the sear visual's brightness. */
    public static final int SEAR_CAP = 6;
    static final int BURN_SECONDS = 3;
    static final int SLOW_TICKS = 40;
    static final int WARD_TICKS = 20 * 3;
    /** Hard fan-out ceiling on sear visuals regardless of how many foes
     *  stand inside. */
    static final int SEARS = 16;
    /** Cap on ground stacks cooked per pulse. */
    static final int COOKS = 8;
    /** Ticks between retaliations against the same attacker. */
    static final int RETALIATE_GAP = 10;
    /** Ticks between swallowed fire hits. */
    static final int FED_GAP = 10;
    private static final String FEATURE = "Furnace Soul";

    private FurnaceSoul() {}

    // ---- scaling ----------------------------------------------------------------
    /** Fraction of fire damage resisted: 0.5 plus 0.05 per mastery level,
     *  capped at 1. */
    public static double resist(int mastery) {
        // Example: mastery 4 gives 0.7, mastery 10 or more reaches 1.0 and the fire is wholly
        // resisted on the non-foreign path.
        return Math.min(1.0, 0.5 + 0.05 * mastery);
    }

    /** Damage dealt back when struck in melee. */
    public static float retaliation(int mastery) {
        return 3.0F + 0.5F * mastery;
    }

    /** Reach of the ground-cooking pulse. */
    public static double cookReach(int mastery) {
        return 2.0 + 0.4 * mastery; // 2.0, 2.4, 2.8
    }

    /** Melee bonus damage from heat, up to 8. */
    public static double blowBonus(double heat) {
        // The cap is reached at 96 heat, so a full dial of 100 gives 8 and 30 heat gives 2.5.
        return Math.min(8.0, heat / 12.0);
    }

    /** Sear damage by seconds spent inside the aura, capped at
     *  {@link #SEAR_CAP}. */
    public static float searDamage(int cycles) {
        // Seconds 0, 1, 2 give 1, 2, 3 damage; from five seconds inside the damage stays at
        // SEAR_CAP.
        return Math.min(SEAR_CAP, 1 + cycles);
    }

    // ---- the soul ---------------------------------------------------------------

    static final class Soul {
        ServerLevel level;
        UUID body;
        @Nullable UUID aura;
        int mastery;
        int tier;
        double heat;
        double experience; // overflow XP from smelting
        boolean lit;
        boolean full;
        Vec3 at = Vec3.ZERO;
        /** Game time of the last swallowed fire hit. */
        long fedAt = -100;
        // values last sent to the body visual
        int shownHeat = -1;
        int shownMastery = -1;
        int shownTier = -1;
        boolean shownLit;
        List<LivingEntity> inside = List.of(); // periodic scan, reused
        final Map<Integer, Sear> seared = new HashMap<>();
        final Map<Integer, Long> struck = new HashMap<>(); // retaliation gate
        // debug counters
        int cooked;
        int smelted;
        int retaliated;
        int blows;
        int swallowedHits;
        int chilled;
        int blazes;
        double swallowed;  // fire damage fully absorbed
        double restored;   // magicule recovered by the swallowing
        String feeding = "";
        Map<String, Object> last = Map.of();
    }

    static final class Sear {
        @Nullable UUID visual; // null at the fan-out cap — still counted
        int seconds;           // seconds inside → damage and the brightening
        Vec3 at;
        Sear(@Nullable UUID visual, Vec3 at) {
            this.visual = visual;
            this.at = at;
        }
    }

    private static final Map<UUID, Soul> SOULS = new HashMap<>();

    public static final Art ART = Art.toggle(SPELL, STYLE, new PassiveHooks() {
        @Override
        public void changedDimension(ServerPlayer p) {
            Soul soul = SOULS.get(p.getUUID());
            if (soul != null && soul.level != p.level()) rehome(p, soul);
        }

        @Override
        public void enable(ServerPlayer p, MagicCatalog.Spell abduced) {
            // A stale soul from an earlier enable is ended first so its visuals do not linger.
            end(p, 6, true);
            Soul soul = new Soul();
            soul.level = p.serverLevel();
            soul.at = p.position();
            soul.mastery = SpellMastery.level(p, SPELL);
            soul.tier = SpellEvolution.tier(p, SPELL);
            soul.body = body(p, soul);
            SOULS.put(p.getUUID(), soul);
            ArtsTargets.sound(p, p.position(), SoundEvents.FIRECHARGE_USE, 0.8F, 0.6F);
            ArtsTargets.sound(p, p.position(), SoundEvents.BLAZE_AMBIENT, 0.5F, 0.55F);
            ArtsTargets.sound(p, p.position(), SoundEvents.FURNACE_FIRE_CRACKLE, 1.0F, 0.8F);
        }

        @Override
        public boolean tick(ServerPlayer p) {
            if (Guard.off(FEATURE)) return false;
            Soul soul = SOULS.get(p.getUUID());
            if (soul == null) return true;
            // The soul never freezes.
            if (p.getTicksFrozen() > 0) p.setTicksFrozen(0);
            if (soul.level != p.serverLevel()) rehome(p, soul);
            soul.at = p.position();
            if (soul.lit) press(p, soul);
            return true;
        }

        @Override
        public boolean second(ServerPlayer p, MagicCatalog.Spell abduced) {
            // Failing to pay upkeep returns false before any state changes this second.
            if (!ManaPool.spend(p, SpellEvolution.upkeep(p, abduced))) return false;
            Soul soul = SOULS.get(p.getUUID());
            if (soul == null) return true;
            soul.mastery = SpellMastery.level(p, SPELL);
            soul.tier = SpellEvolution.tier(p, SPELL);

            // Sneaking pauses both the ground cooking and the smelting.
            boolean held = p.isShiftKeyDown();
            if (!held) cookGround(p, soul);
            // Heat builds from tier 1; below that it stays cold. The blaze
            // needs tier 2.
            if (soul.tier >= 1) stoke(p, soul); else soul.heat = 0;
            if (soul.tier >= 2) blaze(p, soul);
            else if (soul.lit) douse(p, soul, p.position(), 20, true);
            if (soul.tier >= 1 && !held) smelt(p, soul);

            show(p, soul);
            renew(p.serverLevel(), soul.body);
            renew(p.serverLevel(), soul.aura);

            // old retaliation entries age off
            if (p.tickCount % 200 < 20) {
                long now = p.serverLevel().getGameTime();
                // Entries older than ten retaliation gaps are dropped once each ten seconds, which
                // cannot change any gate since those attackers could be struck again anyway.
                soul.struck.values().removeIf(t -> t < now - RETALIATE_GAP * 10);
            }
            return true;
        }

        @Override
        public void disable(ServerPlayer p, boolean collapse, boolean replaced) {
            end(p, replaced ? 8 : 34, replaced);
            if (!replaced) {
                ArtsTargets.sound(p, p.position(), SoundEvents.FIRE_EXTINGUISH, 0.7F, 0.7F);
                ArtsTargets.sound(p, p.position(), SoundEvents.GENERIC_EXTINGUISH_FIRE, 0.6F, 0.6F);
            }
        }

        @Override
        public Component releasedText(MagicCatalog.Spell abduced, boolean collapse) {
            return ArcanaText.tr("arcana.furnace_soul.released");
        }
    });

    static {
        ArtsStatus.listen(FurnaceSoul::incoming);
    }

    public static boolean active(@Nullable LivingEntity e) {
        return e != null && SOULS.containsKey(e.getUUID());
    }

    static boolean feeds(@Nullable LivingEntity e) {
        Soul soul = e == null ? null : SOULS.get(e.getUUID());
        return soul != null && soul.tier >= 1;
    }

    // ---- client visuals --------------------------------------------------------
    /** The body paints from the state vector: {@code x} heat 0..1,
     *  {@code y} lit. */
    private static UUID body(ServerPlayer p, Soul soul) {
        ArtsVisuals.Effect e = ArtsVisuals.make(p.serverLevel(), STYLE)
                .owner(p).target(p).part(BODY).power(soul.mastery, soul.tier)
                .at(p.position()).vector(state(soul)).radius(1.0)
                .duration(20 * 60 * 60).live(); // an hour; re-told by renew()
        soul.shownHeat = (int) Math.round(soul.heat);
        soul.shownLit = soul.lit;
        soul.shownMastery = soul.mastery;
        soul.shownTier = soul.tier;
        return e.id();
    }

    private static Vec3 state(Soul soul) {
        return new Vec3(soul.tier >= 1 ? soul.heat / MAX_HEAT : 0, soul.lit ? 1 : 0, 0);
    }

    /** Pushes the body visual only when something it shows has changed. */
    private static void show(ServerPlayer p, Soul soul) {
        int heat = (int) Math.round(soul.heat);
        // Heat is compared after rounding, so fractional drift sends no update.
        if (heat == soul.shownHeat && soul.lit == soul.shownLit
                && soul.mastery == soul.shownMastery && soul.tier == soul.shownTier) return;
        ArtsVisuals.Effect e = ArtsVisuals.current(soul.body);
        if (e == null) return;
        ArtsVisuals.update(new ArtsVisuals.Effect(e.dimension(), e.id(), e.owner(),
                e.target(), e.style(), e.part(), 1, soul.mastery, soul.tier, p.position(),
                state(soul), e.radius(), e.born(), e.duration(), e.seed(), e.points()),
                p.serverLevel());
        soul.shownHeat = heat;
        soul.shownLit = soul.lit;
        soul.shownMastery = soul.mastery;
        soul.shownTier = soul.tier;
    }

    /** Re-dates a long-lived visual before its duration runs out. */
    private static void renew(ServerLevel level, @Nullable UUID id) {
        if (id == null) return;
        ArtsVisuals.Effect e = ArtsVisuals.current(id);
        long now = level.getGameTime();
        // Past 60000 ticks of age the visual is re-born 400 ticks in the past with a fresh hour,
        // keeping it within duration.
        if (e != null && now - e.born() > 60000L)
            ArtsVisuals.update(e.with(e.phase(), e.origin(), e.vector(), now - 400L, 20 * 60 * 60, e.points()), level);
    }

    private static void rehome(ServerPlayer p, Soul soul) {
        ArtsVisuals.finish(soul.body, soul.at, 8);
        boolean lit = soul.lit;
        // The aura is put out without sound in the old level and relit silently in the new one.
        if (lit) douse(p, soul, soul.at, 8, false);
        soul.level = p.serverLevel();
        soul.at = p.position();
        soul.body = body(p, soul);
        if (lit) light(p, soul, false);
    }

    private static void end(ServerPlayer p, int fade, boolean transfer) {
        Soul soul = SOULS.remove(p.getUUID());
        if (soul == null) return;
        // Across a dimension change the player's position means nothing in the soul's level, so
        // its last known point is used for the fade.
        Vec3 at = p.serverLevel() == soul.level ? p.position() : soul.at;
        if (soul.lit) douse(p, soul, at, Math.max(8, fade - 6), false);
        ArtsVisuals.finish(soul.body, at, fade);
    }

    // ---- cooking ------------------------------------------------------------------
    /** The smelted form of a food stack, or null. Mutates nothing — the
     *  caller swaps the result in. The result must be a different food,
     *  and the whole batch must fit in one stack. */
    @Nullable
    static ItemStack cooked(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) return null;
        SingleRecipeInput input = new SingleRecipeInput(stack);
        RecipeHolder<SmeltingRecipe> smelting = level.getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, input, level)
                .orElse(null);
        if (smelting == null) return null;
        ItemStack result = smelting.value().assemble(input, level.registryAccess());
        // Refusing a result of the same item keeps a recipe that maps food to itself from cooking
        // endlessly every pulse.
        if (result.isEmpty() || !result.has(DataComponents.FOOD)
                || ItemStack.isSameItem(result, stack)) return null;
        // The product is taken in long so a large count times a multi-item result cannot overflow
        // int before the stack-size check.
        long total = (long) stack.getCount() * result.getCount();
        // Example: 10 raw items with a one-item result gives 10; if the batch would exceed the
        // result's max stack size the stack is left raw rather than split.
        return total > result.getMaxStackSize() ? null : result.copyWithCount((int) total);
    }

    /** Ores and raw materials are what the soul smelts. */
    private static boolean ore(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(Tags.Items.ORES)
                || stack.is(Tags.Items.RAW_MATERIALS));
    }

    private static boolean theirs(ServerPlayer p, ItemEntity item) {
        // Items with no target, or targeted at this player, may be cooked; items reserved for
        // someone else are left alone.
        return item.isAlive() && (item.getTarget() == null
                || item.getTarget().equals(p.getUUID()));
    }

    // ---- cooking: on pickup and on the ground ---------------------------------------
    /** Raw food cooks as it is picked up, unless the player is sneaking.
     *  The stack is cooked in place and this pickup is refused, so the
     *  cooked item is collected afterwards. */
    @SubscribeEvent
    public static void pickup(ItemEntityPickupEvent.Pre event) {
        if (SOULS.isEmpty() || !(event.getPlayer() instanceof ServerPlayer p)) return;
        Soul soul = SOULS.get(p.getUUID());
        if (soul == null || p.isShiftKeyDown()) return;
        Guard.run(FEATURE, p, () -> {
            ItemEntity item = event.getItemEntity();
            // Items still under pickup delay are skipped so a freshly dropped stack is not cooked
            // before it can be collected.
            if (item.hasPickUpDelay() || !theirs(p, item)) return;
            ItemStack result = cooked(p.serverLevel(), item.getItem());
            if (result == null) return;
            item.setItem(result);
            // Refusing the pickup means the cooked stack stays on the ground for this tick and is
            // collected on a later pickup, so the player never receives the raw item.
            event.setCanPickup(TriState.FALSE);
            soul.cooked += result.getCount();
            puff(p, soul, item.position().add(0, 0.2, 0), null);
            ArtsTargets.sound(p, item.position(), SoundEvents.CAMPFIRE_CRACKLE,
                    0.8F, 1.2F + p.getRandom().nextFloat() * 0.3F);
            soul.last = Map.of("kind", "cooked in hand", "item", ArcanaText.english(result.getHoverName()),
                    "tick", p.serverLevel().getGameTime());
        });
    }

    /** Cooks food stacks lying within reach, in place. */
    private static void cookGround(ServerPlayer p, Soul soul) {
        ServerLevel level = p.serverLevel();
        double reach = cookReach(soul.mastery);
        int done = 0;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                p.getBoundingBox().inflate(reach),
                i -> i.distanceToSqr(p) <= reach * reach)) {
            // At most COOKS stacks cook per second, bounding work when many items lie nearby.
            if (done >= COOKS) break;
            if (!theirs(p, item)) continue;
            ItemStack result = cooked(level, item.getItem());
            if (result == null) continue;
            item.setItem(result); // the stack cooks where it lies
            done++;
            soul.cooked += result.getCount();
            puff(p, soul, item.position().add(0, 0.2, 0), null);
        }
        if (done > 0) {
            ArtsTargets.sound(p, p.position(), SoundEvents.CAMPFIRE_CRACKLE,
                    1.0F, 1.0F + p.getRandom().nextFloat() * 0.3F);
            soul.last = Map.of("kind", "cooked on the ground", "stacks", done,
                    "tick", level.getGameTime());
        }
    }

    /** Shared cooking puff for items and smelting. */
    private static void puff(ServerPlayer p, Soul soul, Vec3 at, @Nullable LivingEntity on) {
        ArtsVisuals.make(p.serverLevel(), STYLE).part(COOK)
                .owner(p).target(on).power(soul.mastery, soul.tier)
                .at(at).radius(on == null ? 0.5 : 0.35).duration(20).send();
    }

    // ---- heat -----------------------------------------------------------------------
    /** True while the player is on fire or stands in fire, a lit campfire
     *  or on a magma block. */
    private static boolean burning(ServerPlayer p) {
        if (p.isOnFire()) return true;
        Level level = p.level();
        AABB box = p.getBoundingBox();
        // The box is shrunk by a thousandth on each horizontal side so a player touching a block
        // edge does not count the neighbouring column, and it reaches 0.2 below the feet so a
        // magma block underfoot is found.
        BlockPos lo = BlockPos.containing(box.minX + 1e-3, box.minY - 0.2, box.minZ + 1e-3);
        BlockPos hi = BlockPos.containing(box.maxX - 1e-3, box.minY + 0.6, box.maxZ - 1e-3);
        for (BlockPos pos : BlockPos.betweenClosed(lo, hi)) {
            // Unloaded chunks are skipped rather than read.
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (state.is(BlockTags.FIRE)
                    || CampfireBlock.isLitCampfire(state)
                    || state.is(Blocks.MAGMA_BLOCK)) return true;
        }
        return false;
    }

    /** Builds heat each second, more in fire or lava, and tells the
     *  player once when it reaches full. */
    private static void stoke(ServerPlayer p, Soul soul) {
        // While the aura is lit only fire or lava can add heat, so the BURN drain of 2 per second
        // wins unless the player feeds.
        double gained = soul.lit ? 0 : BUILD; // a lit aura gathers no ambient heat
        String feed = "";
        if (p.isInLava()) { gained += LAVA_FEED; feed = "lava"; }
        else if (burning(p)) { gained += FIRE_FEED; feed = "fire"; }
        // Heat never exceeds MAX_HEAT; in lava an unlit soul gains 16 per second and fills from
        // empty in 7 seconds.
        soul.heat = Math.min(MAX_HEAT, soul.heat + gained);
        soul.feeding = feed;
        if (!feed.isEmpty()) {
            // show that the soul is feeding
            ServerLevel level = p.serverLevel();
            ArtsVisuals.make(level, STYLE).part(FEED)
                    .owner(p).target(p).power(soul.mastery, soul.tier).at(p.position())
                    .radius(feed.equals("lava") ? 1.6 : 1.0).duration(30)
                    .seed(level.random.nextInt()).send();
            ArtsTargets.sound(p, p.position(),
                    feed.equals("lava") ? SoundEvents.LAVA_POP : SoundEvents.FIRE_AMBIENT,
                    0.8F, 0.7F + level.random.nextFloat() * 0.3F);
        }
        // The full flag latches until heat falls below RETELL, so hovering near 100 shows the
        // notice only once.
        if (soul.heat >= MAX_HEAT && !soul.full) {
            soul.full = true;
            // At tier 2 a full bar lights the aura instead, which carries its own message.
            if (soul.tier < 2) {
                p.displayClientMessage(ArcanaText.tr("arcana.furnace_soul.full_heat"), true);
                ArtsTargets.sound(p, p.position(), SoundEvents.BLAZE_BURN, 0.6F, 0.7F);
            }
        } else if (soul.heat < RETELL) soul.full = false; // re-arms the full-heat notice
    }

    // ---- smelting -------------------------------------------------------------------
    /** Smelts one carried ore or raw material per second: the main
     *  inventory is searched first, then the off-hand. The result goes
     *  into the inventory, and whatever does not fit drops at the
     *  player's feet. */
    private static void smelt(ServerPlayer p, Soul soul) {
        // Heat below SMELT_COST leaves ores unsmelted, so heat never goes negative here.
        if (soul.heat < SMELT_COST) return;
        ServerLevel level = p.serverLevel();
        Inventory inv = p.getInventory();
        int main = inv.items.size();
        // The loop runs one index past the main inventory to reach the single off-hand slot last.
        for (int i = 0; i <= main; i++) {
            ItemStack stack = i < main
                    ? inv.items.get(i)
                    : inv.offhand.get(0);
            if (!ore(stack)) continue;
            SingleRecipeInput input = new SingleRecipeInput(stack);
            RecipeHolder<SmeltingRecipe> smelting = level.getRecipeManager()
                    .getRecipeFor(RecipeType.SMELTING, input, level)
                    .orElse(null);
            if (smelting == null) continue;
            ItemStack result = smelting.value().assemble(input, level.registryAccess());
            if (result.isEmpty()) continue;
            String name = ArcanaText.english(stack.getHoverName());
            // The ore is shrunk before the result is added so a full inventory still frees the
            // slot the result may take.
            stack.shrink(1);
            soul.heat -= SMELT_COST;
            soul.smelted++;
            soul.experience += smelting.value().getExperience();
            // Inventory.add shrinks the passed stack by what fit, so anything left in result
            // afterwards is the overflow dropped below.
            inv.add(result);
            if (!result.isEmpty()) {
                // what did not fit in the inventory drops at the player's feet
                ItemEntity dropped = new ItemEntity(level, p.getX(), p.getY() + 0.3, p.getZ(), result);
                dropped.setDefaultPickUpDelay();
                level.addFreshEntity(dropped);
            }
            inv.setChanged();
            // Smelting experience is fractional; whole points are paid out and the remainder
            // carries to the next smelt.
            int xp = (int) soul.experience; // fractions carry over
            if (xp > 0) {
                p.giveExperiencePoints(xp);
                soul.experience -= xp;
            }
            puff(p, soul, p.position(), p);
            ArtsTargets.sound(p, p.position(), SoundEvents.BLASTFURNACE_FIRE_CRACKLE,
                    0.9F, 1.1F + level.random.nextFloat() * 0.2F);
            soul.last = Map.of("kind", "smelted", "item", name,
                    "tick", level.getGameTime());
            // Only one item is smelted per second, whatever the inventory holds.
            return;
        }
    }

    // ---- tier 2: the blaze -----------------------------------------------------------
    private static void blaze(ServerPlayer p, Soul soul) {
        // The aura lights only on a full bar, and stoke runs before this in each second so heat
        // reaching 100 this second lights at once.
        if (!soul.lit && soul.heat >= MAX_HEAT) light(p, soul, true);
        if (!soul.lit) return;
        // BURN is taken each lit second; from 100 with no feeding the aura lasts 20 seconds until
        // heat reaches DOUSE.
        soul.heat = Math.max(0, soul.heat - BURN);
        // Dousing at DOUSE rather than zero leaves 60 heat for the melee bonus while the bar
        // refills.
        if (soul.heat <= DOUSE) {
            douse(p, soul, p.position(), 24, true);
            return; // the aura lapses until heat is full again
        }
        // allies inside the aura get fire resistance
        Vec3 centre = p.getBoundingBox().getCenter();
        for (LivingEntity ally : ArtsTargets.allies(p, centre, AURA_RADIUS, false, 32)) {
            // Allies with their own tier 1 soul are skipped, since fire already feeds them.
            if (feeds(ally)) continue; // a soul of their own handles fire
            ally.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE,
                    WARD_TICKS, 0, true, false, true), p);
        }
        sear(p, soul, centre);
    }

    private static void light(ServerPlayer p, Soul soul, boolean fanfare) {
        soul.lit = true;
        soul.blazes++;
        // Clearing the list makes press wait for its next five-tick rescan instead of pushing a
        // stale set.
        soul.inside = List.of(); // the scan starts fresh
        soul.aura = ArtsVisuals.make(p.serverLevel(), STYLE).owner(p).target(p)
                .part(AURA).power(soul.mastery, soul.tier).at(p.position())
                .radius(AURA_RADIUS).duration(20 * 60 * 60).live().id();
        if (!fanfare) return;
        p.displayClientMessage(ArcanaText.tr("arcana.furnace_soul.blazes"), true);
        ArtsTargets.sound(p, p.position(), SoundEvents.BLAZE_SHOOT, 1.2F, 0.5F);
        ArtsTargets.sound(p, p.position(), SoundEvents.FIRECHARGE_USE, 1.4F, 0.45F);
        ArtsTargets.sound(p, p.position(), SoundEvents.FURNACE_FIRE_CRACKLE, 1.5F, 0.6F);
    }

    private static void douse(ServerPlayer p, Soul soul, Vec3 at, int fade, boolean sighed) {
        soul.lit = false;
        // The aura id is cleared after finishing so renew and debug see no aura while unlit.
        if (soul.aura != null) ArtsVisuals.finish(soul.aura, at, fade);
        soul.aura = null;
        // Every sear visual ends with the aura, and the map is cleared so a later lighting starts
        // all damage ramps at one.
        for (Sear sear : soul.seared.values())
            if (sear.visual != null) ArtsVisuals.finish(sear.visual, sear.at, 14);
        soul.seared.clear();
        soul.inside = List.of();
        if (sighed) {
            ArtsTargets.sound(p, p.position(), SoundEvents.FIRE_EXTINGUISH, 1.0F, 0.6F);
            ArtsTargets.sound(p, p.position(), SoundEvents.BLAZE_AMBIENT, 0.5F, 0.4F);
        }
    }

    // ---- the press ---------------------------------------------------------------------
    /** Pushes enemies inside the aura outwards every tick. The enemy list
     *  is refreshed every 5 ticks; sheltered enemies and bosses are left
     *  alone. */
    private static void press(ServerPlayer p, Soul soul) {
        // The rescan uses radius plus one so foes just outside are listed, while the distance
        // check below limits the push to the true radius.
        if (p.tickCount % 5 == 0) {
            Vec3 span = p.getBoundingBox().getCenter();
            soul.inside = ArtsTargets.enemies(p, p.position(), AURA_RADIUS + 1, 24).stream()
                    .filter(e -> !ProtectionShields.shelters(e, span, p)).toList();
        }
        for (LivingEntity e : soul.inside) {
            // The cached list can hold entities that died or changed dimension since the scan;
            // those and bosses get no push.
            if (!e.isAlive() || e.level() != p.level() || ArtsTargets.boss(e)) continue;
            double dx = e.getX() - p.getX();
            double dz = e.getZ() - p.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > AURA_RADIUS) continue;
            // A foe standing on the centre has no direction; its id picks a fixed angle so it is
            // pushed out consistently rather than by a zero vector.
            if (dist < 1e-3) {
                dx = Math.cos(e.getId());
                dz = Math.sin(e.getId());
                dist = 1;
            }
            // the closer to the centre, the harder the push
            double push = PUSH_EDGE + PUSH_NEAR * (1 - dist / AURA_RADIUS);
            e.push(dx / dist * push, 0, dz / dist * push);
            // Players move themselves on the client, so the velocity change must be marked to
            // reach them.
            if (e instanceof ServerPlayer) e.hurtMarked = true;
        }
    }

    /** Sear the circle's occupants and refresh their live presences. */
    private static void sear(ServerPlayer p, Soul soul, Vec3 centre) {
        ServerLevel level = p.serverLevel();
        HashSet<Integer> now = new HashSet<>();
        for (LivingEntity e : ArtsTargets.enemies(p, centre, AURA_RADIUS, 24)) {
            // sheltered enemies are skipped; their sear ends below
            if (ProtectionShields.shelters(e, centre, p)) continue;
            now.add(e.getId());
            Sear sear = soul.seared.get(e.getId());
            if (sear == null) {
                // Only sears holding a visual count toward SEARS, so foes beyond the cap still
                // take damage without a visual.
                int live = 0;
                for (Sear s : soul.seared.values()) if (s.visual != null) live++;
                // past the cap the burn still lands, the visual does not
                UUID id = live >= SEARS ? null : ArtsVisuals.make(level, STYLE)
                        .part(SEAR).owner(p).target(e).power(soul.mastery, soul.tier)
                        .at(e.position())
                        .vector(Vec3.ZERO)
                        .radius(1).duration(20 * 60 * 60).live().id();
                sear = new Sear(id, e.position());
                soul.seared.put(e.getId(), sear);
            }
            // Damage uses the seconds already spent before this increment, so the first second
            // deals 1.
            if (ArtsTargets.hit(p, SPELL, e, centre, searDamage(sear.seconds), ArtsDamage.FLAME))
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        SLOW_TICKS, 0, false, true, true), p);
            sear.seconds++;
            sear.at = e.position();
            if (sear.visual != null) {
                // the visual brightens with the seconds spent inside
                ArtsVisuals.Effect at = ArtsVisuals.current(sear.visual);
                if (at != null) ArtsVisuals.update(at.with(1, e.position(),
                        new Vec3(Math.min(SEAR_CAP, sear.seconds), 0, 0),
                        at.born(), at.duration(), at.points()), level);
            }
        }
        // end the sears of those no longer inside
        for (Iterator<Map.Entry<Integer, Sear>> it = soul.seared.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Sear> entry = it.next();
            if (now.contains(entry.getKey())) continue;
            if (entry.getValue().visual != null)
                ArtsVisuals.finish(entry.getValue().visual, entry.getValue().at, 14);
            it.remove();
        }
    }

    // ---- damage hooks --------------------------------------------------------------------
    private static float incoming(LivingIncomingDamageEvent event, LivingEntity target,
                                  @Nullable LivingEntity attacker, boolean allied, float amount) {
        if (SOULS.isEmpty()) return amount;
        // A one-element array lets the Guard lambdas write the adjusted amount back.
        float[] damage = {amount};
        if (target instanceof ServerPlayer victim) {
            Soul soul = SOULS.get(victim.getUUID());
            // The victim's own soul adjusts first, so the heated bonus below is added only to
            // damage that survived it.
            if (soul != null) Guard.run(FEATURE, victim, () -> damage[0] = guard(event, victim, soul, attacker, damage[0]));
        }
        // Hits the victim's soul reduced to zero get no heat bonus, and hitting oneself never
        // does.
        if (damage[0] > 0 && attacker instanceof ServerPlayer hitter && hitter != target) {
            Soul soul = SOULS.get(hitter.getUUID());
            if (soul != null && soul.tier >= 1)
                Guard.run(FEATURE, hitter, () -> damage[0] = heated(event, hitter, soul, target, damage[0]));
        }
        return damage[0];
    }

    private static float guard(LivingIncomingDamageEvent event, ServerPlayer victim, Soul soul,
                               @Nullable LivingEntity attacker, float amount) {
        DamageSource source = event.getSource();
        // Freezing damage is cancelled entirely and the frozen ticks reset alongside.
        if (source.is(DamageTypeTags.IS_FREEZING)) {
            victim.setTicksFrozen(0);
            soul.chilled++;
            return 0; // cold never hurts
        }
        if (source.is(DamageTypeTags.IS_FIRE)) {
            // fire from another entity is resisted by at most half
            boolean foreign = source.getEntity() != null && source.getEntity() != victim;
            if (foreign) return (float) (amount * (1 - Math.min(0.5, resist(soul.mastery))));
            // any other fire: from tier 1 it is swallowed into magicule
            if (soul.tier >= 1) { swallow(victim, soul, amount);
                return 0; }
            double resist = resist(soul.mastery);
            return resist >= 1 ? 0 : (float) (amount * (1 - resist));
        }
        // melee attackers are burned back
        if (attacker != null && attacker != victim && ArtsDamage.melee(source)
                && ArtsTargets.enemy(victim, attacker))
            retaliate(victim, soul, attacker);
        return amount;
    }

    /** Turns swallowed fire damage into magicule, at most once every
     *  {@link #FED_GAP} ticks. */
    private static void swallow(ServerPlayer victim, Soul soul, float amount) {
        long now = victim.serverLevel().getGameTime();
        // Hits within FED_GAP ticks still deal no damage but restore nothing, so standing in fire
        // cannot feed every tick.
        if (now - soul.fedAt < FED_GAP || amount <= 0) return;
        soul.fedAt = now;
        // count only what the restore actually added
        double before = ManaPool.refresh(victim);
        soul.restored += ManaPool.restore(victim, FED_MAGICULE * amount) - before;
        soul.swallowed += amount;
        soul.swallowedHits++;
    }

    private static void retaliate(ServerPlayer victim, Soul soul, LivingEntity attacker) {
        long now = victim.serverLevel().getGameTime();
        // Attackers never seen before default to -100, so their first blow always triggers
        // retaliation.
        if (now - soul.struck.getOrDefault(attacker.getId(), -100L) < RETALIATE_GAP) return;
        soul.struck.put(attacker.getId(), now);
        float damage = retaliation(soul.mastery);
        if (ArtsTargets.hit(victim, SPELL, attacker, victim.getBoundingBox().getCenter(),
                damage, ArtsDamage.FLAME))
            attacker.igniteForSeconds(BURN_SECONDS);
        soul.retaliated++;
        // Example: mastery 2 deals 4 damage and a lash of radius 1.5.
        lash(victim, soul, attacker, 1 + damage / 8);
        ArtsTargets.sound(victim, attacker.position(), SoundEvents.BLAZE_SHOOT,
                0.7F, 1.1F + victim.getRandom().nextFloat() * 0.3F);
        soul.last = Map.of("kind", "retaliated", "damage", damage,
                "attacker", ArcanaText.english(attacker.getName()), "tick", now);
    }

    /** From tier 1: melee blows against enemies gain bonus damage from
     *  heat. */
    private static float heated(LivingIncomingDamageEvent event, ServerPlayer hitter,
                                Soul soul, LivingEntity target, float amount) {
        if (!ArtsDamage.melee(event.getSource()) || !ArtsTargets.enemy(hitter, target)) return amount;
        double bonus = blowBonus(soul.heat);
        // Bonuses under a quarter point, heat below 3, are dropped along with their lash.
        if (bonus < 0.25) return amount;
        // The bonus scales with how charged the swing was, down to a fifth.
        double full = hitter.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // A half-charged swing halves the bonus; a weak swing still gets a fifth, and with no
        // attack damage attribute the full bonus applies.
        double charge = full > 0 ? Math.clamp(amount / full, 0.2, 1.0) : 1.0;
        bonus *= charge;
        soul.blows++;
        lash(hitter, soul, target, 0.4 + bonus / 8);
        soul.last = Map.of("kind", "heated blow", "bonus", Math.round(bonus * 10) / 10.0,
                "tick", hitter.serverLevel().getGameTime());
        return amount + (float) bonus;
    }

    /** The shared fire-lash cue (retaliation + the heated blow), from the
     *  owner's chest to the target. */
    private static void lash(ServerPlayer owner, Soul soul, LivingEntity target, double lift) {
        Vec3 chest = owner.getBoundingBox().getCenter();
        Vec3 struck = target.getBoundingBox().getCenter();
        ArtsVisuals.make(owner.serverLevel(), STYLE).part(LASH)
                .owner(owner).target(target).power(soul.mastery, soul.tier)
                .at(struck).vector(struck.subtract(chest)).radius(lift)
                .points(List.of(chest)).duration(16).send();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        Guard.always(FEATURE + " (cleanup)", SOULS::clear);
    }

    // ---- debug ------------------------------------------------------------------------
    public static Map<String, Object> debug(ServerPlayer p) {
        Soul soul = SOULS.get(p.getUUID());
        if (soul == null) return Map.of("active", false);
        LinkedHashMap<String, Object> r = new LinkedHashMap<>();
        r.put("active", true);
        r.put("mastery", soul.mastery);
        r.put("tier", soul.tier);
        r.put("heat", Math.round(soul.heat * 10) / 10.0);
        r.put("lit", soul.lit);
        r.put("full", soul.full);
        r.put("litTimes", soul.blazes);
        r.put("feeding", soul.feeding);
        // sneaking pauses cooking and smelting
        r.put("holding", p.isShiftKeyDown());
        r.put("resist", resist(soul.mastery));
        r.put("retaliation", retaliation(soul.mastery));
        r.put("cookReach", cookReach(soul.mastery));
        r.put("blowBonus", soul.tier >= 1 ? blowBonus(soul.heat) : 0.0);
        r.put("inside", soul.seared.size());
        r.put("seared", soul.seared.values().stream().map(s -> s.seconds).toList());
        r.put("cooked", soul.cooked);
        r.put("smelted", soul.smelted);
        r.put("retaliated", soul.retaliated);
        r.put("blows", soul.blows);
        r.put("swallowed", Math.round(soul.swallowed * 10) / 10.0);
        r.put("swallowedHits", soul.swallowedHits);
        r.put("restored", Math.round(soul.restored * 10) / 10.0);
        r.put("chilled", soul.chilled);
        r.put("frozenTicks", p.getTicksFrozen());
        r.put("fireResistance", p.hasEffect(MobEffects.FIRE_RESISTANCE));
        r.put("bodyVisual", ArtsVisuals.alive(soul.body));
        r.put("auraVisual", soul.aura != null && ArtsVisuals.alive(soul.aura));
        r.put("last", soul.last);
        r.put("magicule", Math.round(ManaPool.refresh(p)));
        return r;
    }
}
