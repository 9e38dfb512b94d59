package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.ether.EtherBrew;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.CommonHooks;

/**
 * Alchemic Breath: the caster exhales the potions held in the hotbar, starting at the
 * selected slot, as a cone of vapour along the gaze. Helpful effects dose allies, harmful
 * ones dose foes. At higher tiers several potions are blended, and with a blend at the top
 * tier the breath can bank into a ground fog that rolls along a path and pulses its effects.
 */
public final class AlchemicBreath {

    public static final String SPELL = "arcana:alchemic_breath";
    /** The visual style id of this spell. */
    public static final int STYLE = 607;
    /** Visual part ids. */
    public static final int BREATH = 0;
    public static final int DOSE = 1;
    public static final int FOG = 2;
    /** The kind shown by a {@code DOSE} visual. */
    public static final int HELPFUL = 0;
    public static final int HARMFUL = 1;
    public static final int HARMED = 2;
    public static final int HEALED = 3;

    static final String FEATURE = "Arcana Arts: Alchemic Breath";

    // Scaling with mastery 0..10.
    /** The cone's reach at mastery 0, then at 10. */
    public static final double LENGTH_BASE = 8.0;
    public static final double LENGTH_FULL = 12.0;
    /** The cone's breadth at mastery 0, then at 10. */
    public static final double WIDTH_BASE = 5.0;
    public static final double WIDTH_FULL = 7.0;
    /** Multiplier on the potion's own effect duration: 1.5 to 2.0. */
    public static final double DURATION_BASE = 1.5;
    public static final double DURATION_FULL = 2.0;
    /** The breath's hang time in ticks, two seconds to four. */
    public static final int HANG_BASE = 40;
    public static final int HANG_FULL = 80;
    /** Mana at mastery 0, then at 10: eighteen down to twelve. */
    public static final int COST_BASE = 18;
    public static final int COST_FULL = 12;
    /** Mana for a blend of several potions. */
    public static final int BLEND_COST = 20;
    /** Mana for a single potion once tiered. */
    public static final int SINGLE_COST = 12;
    /** Mana for a blend that banks into a fog. */
    public static final int BANK_COST = 34;

    // How many potions a cast may carry, by tier.
    /** At tier 1. */
    public static final int MASTER_POTIONS = 2;
    /** At tier 2. */
    public static final int MAXIMUM_POTIONS = 3;

    /** Bosses get harmful effects for half the duration. */
    public static final double BOSS_FACTOR = 0.5;
    /** Strong slowness on a player lasts at most this many ticks. */
    public static final int PLAYER_SLOW_CAP = 80;
    /** Slowness above this amplifier counts as slowing. */
    public static final int SLOW_LEVEL_CAP = 1;
    /** Instant healing and instant damage amounts, before the amplifier. */
    public static final int HEAL_BASE = 4;
    public static final int HARM_BASE = 6;

    // The bank.
    /** The banked fog's width and height. */
    public static final double BANK_WIDTH = 7.0;
    public static final double BANK_HEIGHT = 1.2;
    public static final double BANK_ROLL = 12.0;
    /** The bank's lifetime in ticks after it forms. */
    public static final int BANK_TICKS = 300;
    /** Ticks between the fog's doses. */
    public static final int BANK_PULSE = 40;

    // Timings in ticks.
    /** Delay before the bank forms. */
    public static final int EXHALE = 8;
    /** Fade-out of the breath visual. */
    public static final int SETTLE = 36;
    public static final int BANK_FORM = 20;
    /** Fade-out of the bank visual. */
    public static final int BANK_THIN = 40;
    /** Lifetime of a dose visual. */
    public static final int DOSE_TICKS = 26;

    /** Cooldown in ticks. */
    public static final int COOLDOWN = 100;

    // Duration used for infinite effects, and the longest duration handed out.
    static final int ENDLESS = 9600;
    static final int LONGEST = 24000;

    // How many doses per sweep get a visual, and how many of those also play sounds.
    static final int SHOWN = 10;
    static final int HEARD = 4;

    /** Refusal key when no potion is held. */
    static final String NO_POTION = "arcana.alchemic_breath.no_potion";

    static final String BREATH_KEY = "breath";
    static final String BANK_KEY = "bank";

    public static final Art ART = Art.active(SPELL, STYLE,
            Art.Target.NONE, 0, AlchemicBreath::check, AlchemicBreath::release);

    private AlchemicBreath() {}

    // --- numbers

    private static double lerp(double base, double full, int mastery) {
        // Mastery is clamped to 0..10 before scaling, so out-of-range values give the base or full
        // figure. Mastery 5 gives a length of 8 + 4 * 5 / 10 = 10 blocks.
        return base + (full - base) * Math.clamp(mastery, 0, 10) / 10.0;
    }

    /** The cone's reach in blocks. */
    public static double length(int mastery) { return lerp(LENGTH_BASE, LENGTH_FULL, mastery); }

    /** The cone's breadth in blocks. */
    public static double width(int mastery) { return lerp(WIDTH_BASE, WIDTH_FULL, mastery); }

    /** Multiplier on the potion's own effect duration. */
    public static double stretch(int mastery) { return lerp(DURATION_BASE, DURATION_FULL, mastery); }

    /** The breath's hang time in ticks. */
    public static int hang(int mastery) { return (int) Math.round(lerp(HANG_BASE, HANG_FULL, mastery)); }

    /** The most potions a cast may carry, by tier. */
    public static int potions(int tier) { return tier >= 2 ? MAXIMUM_POTIONS : tier >= 1 ? MASTER_POTIONS : 1; }

    /**
     * Mana for a cast. Untiered it scales with mastery; tiered it depends on whether several
     * potions are blended and whether the blend banks into a fog.
     */
    public static double price(int mastery, int tier, int count, boolean bank) {
        // Tiered, the price depends only on the run and the bank. A single potion costs 12, a
        // blend 20, and a blend at tier 2 or above that banks costs 34. With no bank, a tier 2
        // blend still costs 20.
        if (tier >= 1) return count > 1 ? tier >= 2 && bank ? BANK_COST : BLEND_COST : SINGLE_COST;
        return lerp(COST_BASE, 12.0, mastery);
    }

    /** The mana charged up front at release, the most a cast of this tier can cost. */
    public static double charged(int tier) {
        // This must stay at least the highest price of its tier, because release refunds down to
        // the price and never charges more.
        return tier >= 2 ? BANK_COST : tier >= 1 ? BLEND_COST : COST_BASE;
    }

    // --- the draughts

    /** One held potion: slot and stack for consuming it, contents for its effects. */
    record Draught(int slot, ItemStack stack, PotionContents contents) {}

    /**
     * The contents of a held potion: an {@link EtherBrew} reads as its own contents, a potion,
     * splash or lingering potion as its data. Null if the stack holds no effects.
     */
    @Nullable
    static PotionContents contents(ItemStack stack) {
        if (EtherBrew.is(stack)) return EtherBrew.contents();
        if (stack.isEmpty() || !(stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION)
                || stack.is(Items.LINGERING_POTION))) return null;
        PotionContents c = stack.get(DataComponents.POTION_CONTENTS);
        return c != null && c.hasEffects() ? c : null;
    }

    /**
     * The run of potions in the hotbar starting at the selected slot, at most {@code most}.
     * Refuses the cast if the selected slot holds none.
     */
    static List<Draught> draughts(ServerPlayer p, int most) {
        Inventory inv = p.getInventory();
        ArrayList<Draught> out = new ArrayList<>(most);
        for (int i = 0; i < most; i++) {
            int slot = inv.selected + i;
            // The run counts upward from the selected slot and stops at the hotbar's end without
            // wrapping.
            if (slot < 0 || slot >= Inventory.getSelectionSize()) break;
            ItemStack stack = inv.getItem(slot);
            PotionContents c = contents(stack);
            // The run stops at the first slot that is not a potion with effects, so potions must
            // sit next to each other.
            if (c == null) break;
            out.add(new Draught(slot, stack, c));
        }
        if (out.isEmpty()) throw Refusal.of(NO_POTION);
        return out;
    }

    /** The cast needs at least one held potion. */
    static void check(ServerPlayer p, ArtsCast cast) {
        draughts(p, 1);
    }

    // --- blending

    /**
     * Merges the carried potions into one effect list: per effect, the highest amplifier,
     * ties going to the longer duration.
     */
    static List<MobEffectInstance> blend(List<Draught> run) {
        LinkedHashMap<MobEffect, MobEffectInstance> best = new LinkedHashMap<>();
        for (Draught d : run) for (MobEffectInstance e : d.contents().getAllEffects()) {
            MobEffect key = e.getEffect().value();
            MobEffectInstance old = best.get(key);
            // One entry per effect is kept. A higher amplifier wins, and at equal amplifier the
            // longer base duration wins. The first potion's entry stays on a full tie, and
            // insertion order keeps the first seen effect first.
            if (old == null || e.getAmplifier() > old.getAmplifier()
                    || e.getAmplifier() == old.getAmplifier() && base(e) > base(old))
                // A copy, so the potion's own instance is never shared.
                best.put(key, new MobEffectInstance(e));
        }
        // The result is immutable and is shared by the breath, its bank and every dose.
        return List.copyOf(best.values());
    }

    /** The duration an effect is scaled from; infinite effects count as {@link #ENDLESS}. */
    static int base(MobEffectInstance e) {
        // Infinite effects scale from 9600 ticks, and a zero duration becomes 1. At full stretch
        // 9600 * 2 = 19200, which is under the 24000 cap.
        return e.isInfiniteDuration() ? ENDLESS : Math.max(1, e.getDuration());
    }

    static boolean helpful(MobEffectInstance e) {
        return e.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL;
    }

    /** Slowness above amplifier 1. */
    static boolean slowing(MobEffectInstance e) {
        return e.getEffect().value() == MobEffects.MOVEMENT_SLOWDOWN.value() && e.getAmplifier() > 1;
    }

    /**
     * An effect's duration on this body: the potion's duration stretched and capped at
     * {@link #LONGEST}; harmful effects are halved on bosses and strong slowness is capped on players.
     */
    static int duration(MobEffectInstance e, double stretch, LivingEntity target) {
        // A 3600 tick potion at stretch 1.5 lasts 5400 ticks. The boss halving and the player
        // slowness cap apply after the LONGEST cap.
        int t = (int) Math.min(LONGEST, Math.round(base(e) * stretch));
        if (!helpful(e)) {
            if (ArtsTargets.boss(target)) t = (int) Math.round(t * BOSS_FACTOR);
            if (target instanceof Player && slowing(e)) t = Math.min(t, PLAYER_SLOW_CAP);
        }
        // The result is never below one tick, even after boss halving.
        return Math.max(1, t);
    }

    /** One breath. */
    static final class Breath {
        final UUID caster;
        final ServerPlayer body;
        final ServerLevel level;
        final int mastery;
        final int tier;
        final int seed;
        final int hang;
        final Vec3 mouth;
        final Vec3 aim;
        final Vec3 right;
        final Vec3 up;
        final double length;
        final double half;
        final double stretch;
        final List<MobEffectInstance> effects;
        final int[] colours;
        /** Per ray: how far it got before a block stopped it, as a fraction of the length. */
        final double[] reach = new double[13];
        final Set<UUID> dosed = new HashSet<>();
        /** Who instant damage was already tried on: once per target per breath. */
        final Set<UUID> harmTried = new HashSet<>();
        final boolean forFriends;
        final boolean forFoes;
        final boolean onlyHarm;
        UUID visual;

        Breath(ServerPlayer p, ArtsCast cast, Vec3 mouth, Vec3 aim,
                List<MobEffectInstance> effects, int[] colours) {
            this.caster = p.getUUID();
            this.body = p;
            this.level = p.serverLevel();
            this.mastery = cast.mastery;
            this.tier = cast.tier;
            this.seed = cast.seed();
            this.hang = AlchemicBreath.hang(cast.mastery);
            this.mouth = mouth;
            this.aim = aim;
            this.right = AlchemicBreathSignal.right(aim);
            this.up = AlchemicBreathSignal.up(aim, right);
            this.length = AlchemicBreath.length(cast.mastery);
            this.half = AlchemicBreath.width(cast.mastery) / 2.0;
            this.stretch = AlchemicBreath.stretch(cast.mastery);
            this.effects = effects;
            this.colours = colours;
            // Which side the effects can reach, and whether the only harmful effect is instant damage.
            boolean friends = false;
            boolean foes = false;
            boolean harmOnly = true;
            for (MobEffectInstance x : effects) {
                if (helpful(x)) { friends = true; continue; }
                foes = true;
                if (x.getEffect().value() != MobEffects.HARM.value()) harmOnly = false;
            }
            this.forFriends = friends;
            this.forFoes = foes;
            this.onlyHarm = foes && harmOnly;
        }

        /** The cone's radius at distance d along the aim. */
        double radius(double d) {
            return AlchemicBreathSignal.radius(d, length, half);
        }
    }

    /**
     * The release: blends the held potions, traces the cone against the world, refunds any
     * mana charged above the price, starts the breath task, doses the caster and consumes the potions.
     */
    static void release(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        List<Draught> run = draughts(p, potions(cast.tier));
        int count = run.size();
        List<MobEffectInstance> effects = blend(run);
        int[] colours = new int[count];
        // Alpha is dropped from each potion colour. Colours keep the run's slot order.
        for (int i = 0; i < count; i++) colours[i] = run.get(i).contents().getColor() & 0xFFFFFF;

        // The mouth: slightly ahead of and below the eyes.
        Vec3 aim = p.getLookAngle().normalize();
        // The mouth sits 0.3 ahead of the eyes and 0.12 below them.
        Vec3 mouth = p.getEyePosition().add(aim.scale(0.3)).add(0.0, -0.12, 0.0);
        Breath b = new Breath(p, cast, mouth, aim, effects, colours);

        // Trace 13 rays across the cone against block collision; each ray contributes its end
        // point, and afterwards the point one block off the hit face (or the end point again).
        ArrayList<Vec3> ends = new ArrayList<>(26);
        ArrayList<Vec3> faces = new ArrayList<>(13);
        for (int i = 0; i < 13; i++) {
            Vec3 dir = AlchemicBreathSignal.ray(i, aim, b.right, b.up, b.half / b.length);
            // The cosine is floored at 0.2, so a steep ray's length / cos never exceeds five times
            // the cone length.
            double cos = Math.max(0.2, dir.dot(aim));
            double full = b.length / cos;
            BlockHitResult hit = level.clip(new ClipContext(mouth, mouth.add(dir.scale(full)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            boolean blocked = hit.getType() != HitResult.Type.MISS;
            double d = blocked ? hit.getLocation().distanceTo(mouth) : full;
            // Reach is the hit distance projected onto the aim, as a fraction of the length, and
            // kept within 0..1. The bank start and the end hiss read reach[0].
            b.reach[i] = Math.clamp(d * cos / b.length, 0.0, 1.0);
            Vec3 end = mouth.add(dir.scale(d));
            ends.add(end);
            // One block out along the hit face's normal, so the point sits in front of the surface
            // rather than inside it.
            faces.add(blocked ? end.add(Vec3.atLowerCornerOf(hit.getDirection().getNormal())) : end);
        }
        // The order is the 13 ray ends followed by the 13 face points. The visual payload relies
        // on this layout, so both lists must keep 13 entries in ray order.
        ends.addAll(faces);
        // A blend at the top tier may bank where the first ray ends.
        Vec3 bankAt = cast.tier >= 2 && count > 1
                ? AlchemicBreathFog.start(level, mouth, aim, b.length * b.reach[0]) : null;

        // The full tier charge was taken up front; give back the part the actual price doesn't need.
        double price = price(cast.mastery, cast.tier, count, bankAt != null);
        double paidFor = charged(cast.tier);
        // The refund is proportional to what was actually paid. If 20 was paid at tier 1 and one
        // potion costs 12, the caster gets back 20 * (1 - 12/20) = 8. The epsilon stops a refund
        // of rounding dust when price equals the charge, and nothing is restored when nothing was
        // paid.
        if (cast.paid > 0.0 && price < paidFor - 1e-09) {
            ManaPool.restore(p, cast.paid * (1.0 - price / paidFor));
            MagicServer.INSTANCE.sync(p, false);
        }

        b.visual = ArtsVisuals.make(level, STYLE).part(BREATH).owner(p)
                .power(cast.mastery, cast.tier).at(mouth).vector(aim).radius(b.length)
                .duration(b.hang + 20).seed(b.seed)
                .points(AlchemicBreathSignal.pack(mouth, colours, b.half, b.hang / 1000.0, ends)).live().id();

        ArtsTasks.Task task = ArtsTasks.start(p, SPELL, b.hang,
                (t, c, age) -> step(b, c, age), (t, c, reason) -> end(b, reason));
        task.put(BREATH_KEY, b);

        // The caster is marked dosed before being dosed here, so the per-tick step never doses the
        // caster a second time.
        b.dosed.add(p.getUUID());
        dose(p, b.effects, b.stretch, mouth, p, false, 0, b.seed, b.mastery, b.tier, b.harmTried);

        Vec3 at = mouth.add(aim.scale(1.2));
        ArtsTargets.sound(level, at, SoundEvents.ENDER_DRAGON_SHOOT, 0.7f, 1.45f + 0.1f * count);
        ArtsTargets.sound(level, at, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.9f, 0.75f);
        ArtsTargets.sound(level, p.getEyePosition(), SoundEvents.SPLASH_POTION_BREAK, 0.55f, 1.35f);
        ArtsTargets.sound(level, at, SoundEvents.BREWING_STAND_BREW, 0.8f, 1.15f);
        if (count > 1) ArtsTargets.sound(level, at, SoundEvents.LINGERING_POTION_THROW, 0.7f, 0.7f);

        if (bankAt != null) bank(p, b, bankAt);

        // Consume the potions unless in creative mode.
        if (!p.getAbilities().instabuild) {
            // Potions are consumed last. Any refusal from draughts happens before this, leaving
            // the inventory untouched.
            for (Draught d : run) d.stack().shrink(1);
            p.getInventory().setChanged();
        }
    }

    /**
     * One tick of the breath: doses every reachable, not yet dosed body inside the cone up to
     * the current front. Ends when the caster is gone or the hang time is over.
     */
    static boolean step(Breath b, ServerPlayer caster, int age) {
        // The task ends if the caster's player object changed, for example after a respawn, not
        // only when it is null or dead.
        if (caster == null || caster != b.body || !caster.isAlive()) return false;

        int shown = 0;
        // The front uses age + 1, so the first tick already covers some of the cone.
        double front = AlchemicBreathSignal.front(age + 1) * b.length;
        // The search box covers the axis from mouth to full length, grown by the half width plus
        // 1.5. That takes in bodies whose edge pokes into the cone's widest part.
        AABB box = new AABB(b.mouth, b.mouth.add(b.aim.scale(b.length))).inflate(b.half + 1.5);
        for (LivingEntity e : b.level.getEntitiesOfClass(LivingEntity.class, box,
                x -> x.isAlive() && !x.isSpectator())) {
            if (b.dosed.contains(e.getUUID())) continue;
            boolean friend = ArtsTargets.ally(caster, e);
            boolean foe = !friend && ArtsTargets.enemy(caster, e);
            // Only bodies the effects can reach.
            if (!(friend ? b.forFriends : foe && b.forFoes)) continue;
            if (!inside(b, e, front)) continue;

            if (dose(caster, b.effects, b.stretch, b.mouth, e, false, shown, b.seed, b.mastery, b.tier, b.harmTried)) {
                b.dosed.add(e.getUUID());
                shown++;
            } else if (foe && b.onlyHarm && b.harmTried.contains(e.getUUID())) {
                // Instant damage was already tried and nothing else could take: done with this foe.
                b.dosed.add(e.getUUID());
            }
        }
        // This returns false once the hang time has run out, for example after tick hang - 1.
        return age + 1 < b.hang;
    }

    /**
     * Whether the body's centre or eyes lie within the cone up to the front and can be
     * seen from the mouth.
     */
    static boolean inside(Breath b, LivingEntity e, double front) {
        Vec3 centre = e.getBoundingBox().getCenter();
        for (int k = 0; k < 2; k++) {
            Vec3 q = k == 0 ? centre : e.getEyePosition();
            Vec3 rel = q.subtract(b.mouth);
            double d = rel.dot(b.aim);
            // Points up to 0.3 behind the mouth still count, so bodies pressed against the caster
            // are caught.
            if (d < -0.3 || d > front) continue;
            double lateral = rel.subtract(b.aim.scale(d)).length();
            // The allowed radius grows by half the body's width, so a wide body counts once its
            // edge reaches the cone.
            if (lateral > b.radius(Math.max(0.0, d)) + e.getBbWidth() * 0.5) continue;
            if (AlchemicBreathFog.clear(b.level, b.mouth, q)) return true;
        }
        return false;
    }

    /** Ends the breath: fades the visual, and plays a hiss if it ran its course. */
    static void end(Breath b, ArtsTasks.Reason reason) {
        if (b.visual != null) ArtsVisuals.finish(b.visual, SETTLE);

        // Only a breath that ran its course hisses. Cancelled breaths just fade.
        if (reason == ArtsTasks.Reason.EXPIRED || reason == ArtsTasks.Reason.DONE) {
            Vec3 mid = b.mouth.add(b.aim.scale(b.length * b.reach[0] * 0.5));
            ArtsTargets.sound(b.level, mid, SoundEvents.FIRE_EXTINGUISH, 0.3f, 1.7f);
        }
    }

    /**
     * Applies the effect list to one body: helpful effects to allies, harmful ones to foes not
     * sheltered by a shield. Instant damage is tried once per target when a tried set is given.
     * Lasting doses ({@code lasting}) skip instant effects and strong slowness on players.
     * Returns whether anything took; shows a dose visual and plays sounds for the first few.
     */
    static boolean dose(ServerPlayer p, List<MobEffectInstance> effects, double stretch,
            Vec3 from, LivingEntity e, boolean lasting, int shown, int seed, int mastery, int tier,
            @Nullable Set<UUID> harmTried) {
        if (!e.isAlive() || !e.isAffectedByPotions()) return false;
        boolean friend = ArtsTargets.ally(p, e);
        boolean foe = !friend && ArtsTargets.enemy(p, e);
        if (!friend && !foe) return false;
        boolean sheltered = foe && ProtectionShields.shelters(e, from, p);

        ArrayList<MobEffectInstance> good = new ArrayList<>(4);
        ArrayList<MobEffectInstance> bad = new ArrayList<>(4);
        boolean healed = false;
        boolean harmed = false;
        for (MobEffectInstance x : effects) {
            Holder<MobEffect> effect = x.getEffect();
            boolean kind = helpful(x);
            // The amplifier is clamped to 0..8 before shifting, so instant amounts stay bounded.
            // The most heal is 4 << 8 = 1024.
            int level = Math.clamp(x.getAmplifier(), 0, 8);

            if (effect.value().isInstantenous()) {
                if (lasting) continue; // the bank skips instant effects
                if (effect.value() == MobEffects.HEAL.value()) {
                    if (friend && e.getHealth() < e.getMaxHealth()) {
                        // Instant healing doubles per level. Amplifier 0 heals 4 and amplifier 1
                        // heals 8. A body at full health is skipped and does not count as dosed.
                        ArtsTargets.heal(p, SPELL, e, HEAL_BASE << level);
                        healed = true;
                        good.add(x);
                    }
                } else if (effect.value() == MobEffects.HARM.value()) {
                    // The target is added to the tried set before the hit, so a failed hit still
                    // uses up the one attempt per breath. With no set, as for the bank, every call
                    // may try.
                    if (foe && (harmTried == null || harmTried.add(e.getUUID()))
                            && ArtsTargets.hit(p, SPELL, e, from, HARM_BASE << level, ArtsDamage.ARCANE)) {
                        harmed = true;
                        bad.add(x);
                    }
                } else if ((kind ? friend : foe && !sheltered)
                        && CommonHooks.canMobEffectBeApplied(e, x, p)) {
                    effect.value().applyInstantenousEffect(p, p, e, x.getAmplifier(), 1.0);
                    (kind ? good : bad).add(x);
                }
                continue;
            }

            // Helpful effects always go to allies. Harmful ones go to unsheltered foes, except
            // that lasting doses never put strong slowness on a player.
            if ((kind ? friend : foe && !sheltered) && (kind || !lasting
                    || !(e instanceof Player) || !slowing(x))) {
                boolean ether = EtherBrew.ether(effect);
                if (ether && !(e instanceof ServerPlayer)) {
                    // Ether effects only go to players.
                    continue;
                }
                MobEffectInstance given = new MobEffectInstance(effect,
                        duration(x, stretch, e), x.getAmplifier(), x.isAmbient(), x.isVisible(), x.showIcon());
                if (!CommonHooks.canMobEffectBeApplied(e, given, p)) continue;
                // A new ether effect is one the body did not have before. The notice is only sent
                // if it is present after being applied, so a refused application stays silent.
                boolean fresh = ether && !e.hasEffect(effect);
                ArtsTargets.effect(e, given);
                // Tell the player only if a new ether effect actually took.
                if (fresh && e.hasEffect(effect)) EtherBrew.told((ServerPlayer) e, given.getDuration());
                (kind ? good : bad).add(x);
            }
        }
        // Combat mastery is credited only when something took on a body other than the caster.
        if (good.isEmpty() && bad.isEmpty()) return false;
        if (e != p) SpellMastery.combat(p, SPELL);

        // Beyond SHOWN doses in one sweep, bodies are still dosed but no visual is sent. Beyond
        // HEARD, the visual is sent but no sound plays.
        if (shown >= SHOWN) return true;
        ServerLevel level = (ServerLevel) e.level();
        // The visual kind prefers harmed, then healed, then helpful or harmful.
        int kind = harmed ? HARMED
                : (healed ? HEALED : (bad.isEmpty() ? HELPFUL : HARMFUL));
        // The colour comes from the harmful effects when there are any, otherwise from the helpful
        // ones. The alpha byte is masked off.
        int colour = PotionContents.getColor(bad.isEmpty() ? good : bad) & 0xFFFFFF;
        ArtsVisuals.make(level, STYLE).part(DOSE).owner(p).target(e).power(mastery, tier).at(e.position())
                .vector(new Vec3(kind, e.getBbHeight(), 0.0)).radius(e.getBbWidth()).duration(DOSE_TICKS)
                .seed(seed ^ (e.getId() * 0x9E3779B9))
                .points(AlchemicBreathSignal.pack(e.position(), new int[] {colour}, 0.0, 0.0, List.of())).send();

        if (shown >= HEARD) return true;
        Vec3 at = e.getBoundingBox().getCenter();
        // A per-entity pitch offset of 0..6 steps of 0.06 keeps simultaneous doses from sounding
        // identical.
        float pitch = 1.1f + (e.getId() % 7) * 0.06f;
        if (bad.isEmpty()) ArtsTargets.sound(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, pitch + 0.3f);
        else ArtsTargets.sound(level, at, SoundEvents.BREWING_STAND_BREW, 0.6f, pitch - 0.45f);
        if (healed) ArtsTargets.sound(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 1.6f);
        return true;
    }

    // --- the bank

    /** One bank: a ground fog rolling along its path and dosing what stands in it. */
    static final class Bank {
        final UUID caster;
        final ServerPlayer body;
        final ServerLevel level;
        final List<Vec3> path;
        final List<MobEffectInstance> effects;
        final double stretch;
        final int seed;
        final int mastery;
        final int tier;
        UUID visual;
        Vec3 at;
        /** How many times the fog has pulsed. */
        int pulses;

        Bank(ServerPlayer p, Breath b, List<Vec3> path) {
            this.caster = p.getUUID();
            this.body = p;
            this.level = b.level;
            this.path = path;
            this.effects = b.effects;
            this.stretch = b.stretch;
            // A fixed XOR gives the bank a seed distinct from the breath's.
            this.seed = b.seed ^ 0x5BD1E995;
            this.mastery = b.mastery;
            this.tier = b.tier;
            this.at = path.get(0);
        }
    }

    /** Starts a bank at the given point, replacing any bank the caster already has. */
    static void bank(ServerPlayer p, Breath b, Vec3 start) {
        // The caster's earlier bank is cancelled first, so at most one bank runs per caster.
        for (ArtsTasks.Task t : ArtsTasks.of(p.getUUID(), SPELL)) {
            if (t.data.containsKey(BANK_KEY)) ArtsTasks.cancel(t);
        }

        ServerLevel level = b.level;
        Vec3 heading = AlchemicBreathFog.heading(b.aim, p.getYRot());
        List<Vec3> path = AlchemicBreathFog.path(level, start, heading, b.seed);
        List<Vec3> room = AlchemicBreathFog.room(level, path, heading);

        // The visual payload: the path's points, then the room's offsets made absolute from the start.
        ArrayList<Vec3> payload = new ArrayList<>(path.size() * 2);
        payload.addAll(path);
        for (Vec3 r : room) payload.add(start.add(r));

        Bank k = new Bank(p, b, path);
        k.visual = ArtsVisuals.make(level, STYLE).part(FOG).owner(p).power(b.mastery, b.tier)
                .at(start).vector(heading).radius(3.5)
                .born(level.getGameTime() + EXHALE).duration(320).seed(k.seed)
                .points(AlchemicBreathSignal.pack(start, b.colours, path.size(), 0.0, payload)).live().id();
        // The task runs the forming delay plus the bank's lifetime; the step sees its age past the delay.
        ArtsTasks.Task task = ArtsTasks.start(p, SPELL, EXHALE + BANK_TICKS,
                (t, c, age) -> c == k.body && c.isAlive() && bankStep(k, age - EXHALE),
                (t, c, reason) -> bankEnd(k, reason));
        task.put(BANK_KEY, k);
    }

    /** One tick of the bank: moves it along its path and pulses every {@link #BANK_PULSE} ticks. */
    static boolean bankStep(Bank k, int age) {
        // During forming, nothing moves and nothing pulses.
        if (age < 0) return true; // still forming
        k.at = AlchemicBreathFog.at(k.path, 0, age);
        if (age == 0) {
            ArtsTargets.sound(k.level, k.at, SoundEvents.BREEZE_WHIRL, 1.1f, 0.6f);
            ArtsTargets.sound(k.level, k.at, SoundEvents.BREEZE_LAND, 1.0f, 0.55f);
        }
        // Pulses fall at ages 0, 40, ..., 280, which gives 8 in the 300 tick life.
        if (age % BANK_PULSE == 0) pulse(k);
        return true;
    }

    /** Doses every body standing in the fog with a clear line from its centre. */
    static void pulse(Bank k) {
        // The caster is looked up by UUID. Without a player the pulse is skipped and not counted.
        ServerPlayer caster = k.level.getServer().getPlayerList().getPlayer(k.caster);
        if (caster == null) return;
        k.pulses++;

        double r = 3.5;
        AABB box = new AABB(k.at.x - r - 1.0, k.at.y - 1.5, k.at.z - r - 1.0, k.at.x + r + 1.0, k.at.y + BANK_HEIGHT + 0.5, k.at.z + r + 1.0);
        Vec3 waist = k.at.add(0.0, 0.55, 0.0);

        int shown = 0;
        for (LivingEntity e : k.level.getEntitiesOfClass(LivingEntity.class, box,
                x -> x.isAlive() && !x.isSpectator())) {
            double dx = e.getX() - k.at.x;
            double dz = e.getZ() - k.at.z;
            double reach = r + e.getBbWidth() * 0.5;
            // This is a horizontal circle test around the fog centre, grown by half the body's
            // width.
            if (dx * dx + dz * dz > reach * reach) continue;
            // The body must overlap the fog's height band.
            AABB bb = e.getBoundingBox();
            // The body must overlap the band from 1 below the fog's base to BANK_HEIGHT above it.
            if (bb.minY > k.at.y + BANK_HEIGHT || bb.maxY < k.at.y - 1.0) continue;
            // The line-of-sight target is the waist height clamped into the body's box, 0.1 inside
            // each end.
            Vec3 to = new Vec3(e.getX(), Math.clamp(waist.y, bb.minY + 0.1, bb.maxY - 0.1), e.getZ());
            if (!AlchemicBreathFog.clear(k.level, waist, to) || !dose(caster, k.effects, k.stretch, waist,
                    e, true, shown, k.seed + k.pulses, k.mastery, k.tier, null)) continue;
            shown++;
        }
        ArtsTargets.sound(k.level, k.at, SoundEvents.BREEZE_IDLE_GROUND, 0.7f, 0.55f + 0.05f * (k.pulses % 3));
    }

    /** Ends the bank: fades the visual and plays a hiss. */
    static void bankEnd(Bank k, ArtsTasks.Reason reason) {
        if (k.visual != null) ArtsVisuals.finish(k.visual, BANK_THIN);
        ArtsTargets.sound(k.level, k.at, SoundEvents.FIRE_EXTINGUISH, 0.45f, 0.55f);
    }

    // --- debug

    /**
     * Debug view: the caster's mastery and tier, the held potions, the computed numbers, and
     * every running breath and bank.
     */
    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        int m = SpellMastery.level(p, SPELL);
        int tier = SpellEvolution.tier(p, SPELL);
        out.put("practice", m);
        out.put("tier", tier);
        ArrayList<String> held = new ArrayList<>();
        try {
            for (Draught d : draughts(p, potions(tier))) held.add(d.slot() + " "
                    + BuiltInRegistries.ITEM.getKey(d.stack().getItem()).getPath() + " "
                    + d.contents().potion().map(h -> h.getRegisteredName()).orElse("custom"));
        } catch (IllegalStateException ignored) {}
        out.put("potions", held);
        out.put("numbers", Map.of("length", length(m), "width", width(m), "stretch", stretch(m),
                "hang", hang(m), "price", price(m, tier, Math.max(1, held.size()), true),
                "charged", charged(tier)));
        ArrayList<Map<String, Object>> running = new ArrayList<>();
        for (ArtsTasks.Task t : ArtsTasks.of(p.getUUID(), SPELL)) {
            if (t.get(BANK_KEY) instanceof Bank k) {
                running.add(Map.of("kind", "bank", "age", t.age() - EXHALE,
                        "at", List.of(k.at.x, k.at.y, k.at.z), "pulses", k.pulses,
                        "road", k.path.size()));
            } else if (t.get(BREATH_KEY) instanceof Breath b) {
                ArrayList<Double> reach = new ArrayList<>(b.reach.length);
                // Reach fractions are rounded to two decimals.
                for (double r : b.reach) reach.add(Math.round(r * 100) / 100.0);
                running.add(Map.of("kind", "breath", "age", t.age(), "hang", b.hang,
                        "dosed", b.dosed.size(), "harmTried", b.harmTried.size(), "effects", b.effects.size(),
                        "reach", reach));
            }
        }
        out.put("running", running);
        return out;
    }
}
