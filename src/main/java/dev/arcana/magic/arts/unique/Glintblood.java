package dev.arcana.magic.arts.unique;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.rebirth.RebirthData;
import dev.arcana.magic.rebirth.RebirthState;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantedItemInUse;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.enchantment.effects.EnchantmentAttributeEffect;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.apache.commons.lang3.mutable.MutableFloat;
import org.jetbrains.annotations.Nullable;

/**
 * GLINTBLOOD. A toggled passive: enchantments taken from enchanted books are burned into the
 * wielder, who then carries them on their own gear and, from tier 1, on their spells.
 *
 * Up to {@value #SLOTS} enchantments are held ({@value #SLOTS_FULL} at practice 10). Curses and
 * the {@link #REFUSED} set are never taken. A book offering a held enchantment may raise it, or
 * at tier 2 push a maxed one a level beyond its maximum; an incompatible held enchantment is
 * replaced by the new one; a full set needs an explicit choice of what to let go.
 *
 * Combat upkeep is {@code levels held × max(minimum, rate × max mana)} per second, charged while
 * the bearer has dealt or taken damage in the last {@value #COMBAT_TICKS} ticks. At tier 2 the
 * bearer's tames share the held set.
 */
@EventBusSubscriber(modid = "arcana")
public final class Glintblood {
    public static final String SPELL = "arcana:glintblood";

    public static final int STYLE = 0b1000001100;

    public static final String FEATURE = "Arcana Arts: Glintblood";

    /** Visual part: the standing glint on the bearer. */
    public static final int GLINT = 0;
    /** Visual part: a book burned in. */
    public static final int BURN = 1;
    /** Visual part: a flare when the bearer fights. */
    public static final int FLARE = 2;

    /** Up to three before practice 10, five after. */
    static final int SLOTS = 3;
    static final int SLOTS_FULL = 5;

    /** Combat upkeep rate per held level, as a fraction of max mana, each second. */
    static final double UPKEEP = 0.0003;
    static final double UPKEEP_FULL = 0.00015;
    /** The minimum per held level (mana, per second, while in combat). */
    static final double UPKEEP_MIN = 1.2;
    static final double UPKEEP_MIN_FULL = 0.6;
    /** Combat upkeep applies within this many ticks of the last damage dealt or taken. */
    static final int COMBAT_TICKS = 200;
    /** +4% per level of Sharpness/Power, capped. */
    static final double SPELL_BONUS = 0.04;
    static final double SPELL_BONUS_MAX = 0.20;
    static final int BURN_SECONDS = 4;
    /** Channeling's cadence: one call per 5 seconds. */
    static final int CHANNEL_TICKS = 100;
    static final int FLARE_GAP = 8;

    static final int GLINT_TICKS = 24_000;

    static final String TAG = "arcana_glintblood";

    /** Never Fortune/Looting/Silk Touch/Efficiency/Luck of the Sea/Lure. */
    static final Set<ResourceKey<Enchantment>> REFUSED = Set.of(
            Enchantments.FORTUNE, Enchantments.LOOTING, Enchantments.SILK_TOUCH,
            Enchantments.EFFICIENCY, Enchantments.LUCK_OF_THE_SEA, Enchantments.LURE);

    private static final ItemStack SWORD = new ItemStack(Items.DIAMOND_SWORD);
    private static final Map<EquipmentSlot, ItemStack> ARMOR = Map.of(
            EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET),
            EquipmentSlot.CHEST, new ItemStack(Items.DIAMOND_CHESTPLATE),
            EquipmentSlot.LEGS, new ItemStack(Items.DIAMOND_LEGGINGS),
            EquipmentSlot.FEET, new ItemStack(Items.DIAMOND_BOOTS));

    public record Held(ResourceKey<Enchantment> key, int level) {
    }

    static final class Bearer {
        final UUID id;
        Map<Holder<Enchantment>, Integer> soul = Map.of();
        int tier;
        /**
         * Starts at half of Long.MIN_VALUE so "now - combat" cannot overflow and is always above
         * COMBAT_TICKS. A new bearer therefore starts out of combat.
         */
        long combat = Long.MIN_VALUE / 2;
        long flared;
        /**
         * Same reasoning as combat. Half of Long.MIN_VALUE lets the first Channeling strike pass
         * the CHANNEL_TICKS gap without overflow.
         */
        long channeled = Long.MIN_VALUE / 2;
        @Nullable UUID glint;
        long glintBorn;
        /** Transient attribute modifiers this bearer put on their own body, by attribute. */
        final Map<Holder<Attribute>, Set<ResourceLocation>> modifiers = new HashMap<>();
        /** Fractional upkeep carried between seconds. */
        double paid;

        Bearer(UUID id) {
            this.id = id;
        }
    }

    private static final Map<UUID, Bearer> BEARERS = new HashMap<>();

    /** Count of bearers at tier 2 or above; their tames share their held set. */
    private static int maximums;

    public static final PassiveHooks HOOKS = new PassiveHooks() {
        @Override
        public void changedDimension(ServerPlayer p) {
            Bearer b = BEARERS.get(p.getUUID());
            if (b != null && b.glint != null) {
                ArtsVisuals.rehome(b.glint, p.serverLevel(), p.position());
            }
        }

        @Override
        public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
            Bearer b = BEARERS.computeIfAbsent(p.getUUID(), Bearer::new);
            refresh(p, b);
            glint(p, b);
            Vec3 at = p.position().add(0, 1.0, 0);
            ArtsTargets.sound(p.serverLevel(), at, SoundEvents.ENCHANTMENT_TABLE_USE, 1.0F, 0.7F);
            ArtsTargets.sound(p.serverLevel(), at, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 0.6F);
        }

        @Override
        public boolean tick(ServerPlayer p) {
            if (Guard.off(FEATURE)) return false;
            Bearer b = BEARERS.computeIfAbsent(p.getUUID(), Bearer::new);
            long now = p.serverLevel().getGameTime();
            // Refresh and attribute sync run once every 10 ticks per bearer. Adding the entity id
            // staggers players across different ticks so they don't all recompute on the same
            // tick.
            if ((now + p.getId()) % 10 == 0) {
                refresh(p, b);
                attributes(p, b);
            }
            // The glint is rebuilt 200 ticks before its GLINT_TICKS lifetime ends, so a fresh one
            // always exists before the old one expires. It is also rebuilt when the id is missing
            // or the visual has died, such as after unloading.
            if (b.glint == null || !ArtsVisuals.alive(b.glint) || now - b.glintBorn > GLINT_TICKS - 200) {
                glint(p, b);
            }
            return true;
        }

        @Override
        public boolean survivesRiding(ServerPlayer player) {
            return true;
        }

        @Override
        public boolean second(ServerPlayer p, MagicCatalog.Spell spell) {
            // Base spell upkeep is charged every second, in or out of combat. If it can't be paid,
            // false is returned and the passive does not stay on.
            if (!ManaPool.spend(p, SpellEvolution.upkeep(p, spell))) return false;
            Bearer b = BEARERS.get(p.getUUID());
            // Out of combat, or with no bearer record, only the base upkeep applies. Returning
            // true keeps the passive on.
            if (b == null || p.serverLevel().getGameTime() - b.combat > COMBAT_TICKS) return true;
            double due = combatUpkeep(p, b);
            if (due <= 0) return true;
            // Fractional remainders carry, so only whole mana is spent each second.
            b.paid += due;
            double whole = Math.floor(b.paid);
            if (whole < 1) return true;
            b.paid -= whole;
            // Only this whole-mana charge can fail in combat. The fraction has already been
            // deducted from paid, so a failed charge does not retry the same amount later.
            return ManaPool.spend(p, whole);
        }

        @Override
        public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
            Bearer b = BEARERS.remove(p.getUUID());
            if (b == null) return;
            // maximums counts tier-2 bearers. Clamping at zero keeps a mismatched disable from
            // driving it negative.
            if (b.tier >= 2) maximums = Math.max(0, maximums - 1);
            clearAttributes(p, b);
            // A quiet disable winds the glint down over 4 ticks instead of 40.
            if (b.glint != null) ArtsVisuals.finish(b.glint, quiet ? 4 : 40);
            if (!quiet) {
                ArtsTargets.sound(p.serverLevel(), p.position().add(0, 1.0, 0),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8F, 0.5F);
            }
        }

        @Override
        public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
            return ArcanaText.tr(recoil ? "arcana.glintblood.released.recoil" : "arcana.glintblood.released");
        }
    };

    public static final Art ART = Art.toggle(SPELL, STYLE, HOOKS);

    private Glintblood() {
    }

    /** The life the held set is written under — a new life starts with none held. */
    static String life(ServerPlayer p) {
        RebirthData data = RebirthState.of(p);
        // Example key "2/1" means two rebirths and one transcendence. Any rebirth or transcendence
        // changes the key, and that orphans the stored set.
        return data.rebirths + "/" + data.transcendences;
    }

    private static CompoundTag persisted(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        // Tag type 10 is a compound. The entry is created when absent so writes through the
        // returned tag persist.
        if (!data.contains("PlayerPersisted", 10)) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    /** The enchantments burned into the wielder. Life-keyed: a different life carries none over.
     *  Unparseable ids are skipped; levels are clamped to 1..255. */
    public static List<Held> held(ServerPlayer p) {
        CompoundTag tag = persisted(p).getCompound(TAG);
        // A set stored under a different life reads as empty. It is left in place until the next
        // store overwrites it.
        if (!tag.getString("life").equals(life(p))) return List.of();
        ArrayList<Held> out = new ArrayList<>();
        ListTag list = tag.getList("held", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(e.getString("id"));
            if (id == null) continue;
            out.add(new Held(ResourceKey.create(Registries.ENCHANTMENT, id),
                    Math.clamp(e.getInt("level"), 1, 255)));
        }
        return out;
    }

    static void store(ServerPlayer p, List<Held> held) {
        CompoundTag tag = new CompoundTag();
        tag.putString("life", life(p));
        ListTag list = new ListTag();
        for (Held h : held) {
            CompoundTag e = new CompoundTag();
            e.putString("id", h.key().location().toString());
            e.putInt("level", h.level());
            list.add(e);
        }
        tag.put("held", list);
        // The whole entry is overwritten, so the stored list always matches exactly the list
        // passed in, under the current life.
        persisted(p).put(TAG, tag);
    }

    static int practice(ServerPlayer p) {
        return Math.clamp(SpellMastery.level(p, SPELL), 0, 10);
    }

    static int capacity(ServerPlayer p) {
        return practice(p) >= 10 ? SLOTS_FULL : SLOTS;
    }

    static boolean on(ServerPlayer p) {
        // Both checks are needed: a live Bearer record, and the passive still listed in the
        // player's profile.
        return BEARERS.containsKey(p.getUUID()) && MagicServer.INSTANCE.profile(p).passives.contains(SPELL);
    }

    static void refresh(ServerPlayer p, Bearer b) {
        HolderLookup.RegistryLookup<Enchantment> lookup =
                p.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        LinkedHashMap<Holder<Enchantment>, Integer> soul = new LinkedHashMap<>();
        for (Held h : held(p)) {
            // Held entries whose key is not in the current enchantment registry are dropped from
            // soul silently. They remain in storage.
            lookup.get(h.key()).ifPresent(holder -> soul.put(holder, h.level()));
        }
        b.soul = soul;
        int tier = SpellEvolution.tier(p, SPELL);
        // maximums changes only when a bearer crosses the tier-2 line, in either direction.
        // Refreshing at an unchanged tier leaves it alone, so repeated refreshes don't drift the
        // count.
        if ((tier >= 2) != (b.tier >= 2)) maximums = Math.max(0, maximums + (tier >= 2 ? 1 : -1));
        b.tier = tier;
    }

    /** The standing visual mirrors the held set: total levels and number of enchantments. */
    static void glint(ServerPlayer p, Bearer b) {
        if (b.glint != null) ArtsVisuals.finish(b.glint, 2);
        b.glint = UUID.randomUUID();
        b.glintBorn = p.serverLevel().getGameTime();
        int levels = 0;
        for (int l : b.soul.values()) levels += l;
        ArtsVisuals.make(p.serverLevel(), STYLE)
                .id(b.glint).part(GLINT).owner(p).target(p)
                .power(practice(p), b.tier)
                .at(p.position())
                .vector(new Vec3(levels, b.soul.size(), 0))
                .duration(GLINT_TICKS)
                .live();
    }

    /** A short flare on the bearer, at most once per {@link #FLARE_GAP} ticks. */
    static void flare(ServerPlayer p, Bearer b) {
        long now = p.serverLevel().getGameTime();
        // flared starts at 0, so the first flare in a world always passes this gap.
        if (now - b.flared < FLARE_GAP) return;
        b.flared = now;
        ArtsVisuals.make(p.serverLevel(), STYLE)
                .part(FLARE).owner(p).target(p).power(practice(p), b.tier)
                .at(p.position())
                .duration(12)
                .send();
    }

    /** What a second in combat costs: per held level, the minimum or the max-mana rate, whichever is higher. */
    static double combatUpkeep(ServerPlayer p, Bearer b) {
        int levels = 0;
        for (int l : b.soul.values()) levels += l;
        boolean full = practice(p) >= 10;
        double rate = full ? UPKEEP_FULL : UPKEEP;
        double minimum = full ? UPKEEP_MIN_FULL : UPKEEP_MIN;
        // Example below practice 10 with 4 levels held. At 1000 max mana, 0.0003 × 1000 = 0.3 is
        // under the 1.2 minimum, so the cost is 4 × 1.2 = 4.8 per second. At 10000 max mana, the
        // rate gives 3.0, so the cost is 12 per second.
        return levels * Math.max(minimum, rate * ManaPool.maximum(p));
    }

    // ---------- the world's read of the covenant ----------

    /** The held set an entity carries: a bearer's own, or a non-player owned by a tier-2 bearer.
     *  Null when there is none or it is empty. */
    @Nullable
    static Map<Holder<Enchantment>, Integer> soulOf(@Nullable Entity e) {
        // Returns early when there are no bearers or the entity is on the client. Every
        // enchantment query in the world passes through here.
        if (e == null || BEARERS.isEmpty() || !(e.level() instanceof ServerLevel)) return null;
        Bearer own = BEARERS.get(e.getUUID());
        // A bearer's own empty set gives null rather than falling through to the ownership check.
        if (own != null) return own.soul.isEmpty() ? null : own.soul;
        // Only non-players inherit through an owner. The lookup is skipped entirely when no tier-2
        // bearer is online.
        if (maximums <= 0 || e instanceof Player) return null;
        UUID owner = PartyService.ownerId(e);
        if (owner == null) return null;
        Bearer b = BEARERS.get(owner);
        return b != null && b.tier >= 2 && !b.soul.isEmpty() ? b.soul : null;
    }

    /** Whether a held enchantment applies to this piece: its slot must match, and the item must
     *  accept it. */
    static boolean fits(Holder<Enchantment> h, ItemStack stack, EquipmentSlot slot) {
        if (!h.value().matchingSlot(slot)) return false;
        // A non-empty piece decides for itself. The diamond pieces below are used only when the
        // slot is empty.
        if (!stack.isEmpty()) return h.value().canEnchant(stack);
        // An empty slot is judged against a stand-in diamond piece for that slot.
        ItemStack armor = ARMOR.get(slot);
        if (armor != null) return h.value().canEnchant(armor);
        // An empty main hand is judged as a diamond sword. An empty offhand or body slot never
        // fits.
        return slot == EquipmentSlot.MAINHAND && h.value().canEnchant(SWORD);
    }

    /** Does the piece keep its own ink over the held one: it has the enchantment at this level or
     *  higher, or carries another enchantment incompatible with it. */
    static boolean yields(ItemEnchantments own, Holder<Enchantment> h, int level) {
        if (own.getLevel(h) >= level) return true;
        for (Holder<Enchantment> e : own.keySet()) {
            // A single incompatible enchantment on the piece is enough for it to keep its own. One
            // example is a held Sharpness next to the piece's Smite.
            if (!e.equals(h) && !Enchantment.areCompatible(e, h)) return true;
        }
        return false;
    }

    static ItemEnchantments own(ItemStack stack, LivingEntity entity) {
        if (stack.isEmpty()) return ItemEnchantments.EMPTY;
        return stack.getAllEnchantments(entity.registryAccess().lookupOrThrow(Registries.ENCHANTMENT));
    }

    // ---------- enchantment visitors: the held set joins the piece's own ----------

    /** Visits a worn piece's enchantments with the held set merged in. The piece's own enchantment
     *  is skipped where the held one is higher and fits; a held one is visited where it fits and
     *  the piece does not keep its own. Returns false when the entity carries no held set. */
    public static boolean inSlot(ItemStack stack, EquipmentSlot slot, LivingEntity entity,
                                   EnchantmentHelper.EnchantmentInSlotVisitor visitor) {
        Map<Holder<Enchantment>, Integer> soul = soulOf(entity);
        if (soul == null) return false;
        ItemEnchantments own = own(stack, entity);
        EnchantedItemInUse use = new EnchantedItemInUse(stack, slot, entity);
        // The piece's own, first.
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : own.entrySet()) {
            Holder<Enchantment> h = entry.getKey();
            if (!h.value().matchingSlot(slot)) continue;
            int mine = soul.getOrDefault(h, 0);
            // The piece's own level is hidden only when the held one is strictly higher and also
            // fits. On a tie the piece's own is visited and the held one yields below, so nothing
            // is counted twice.
            if (mine > entry.getIntValue() && fits(h, stack, slot)) continue; // suppressed
            visitor.accept(h, entry.getIntValue(), use);
        }
        // Then the held set.
        for (Map.Entry<Holder<Enchantment>, Integer> e : soul.entrySet()) {
            Holder<Enchantment> h = e.getKey();
            // Each enchantment reaches the visitor at most once. It is either the piece's own or
            // the held one, never both.
            if (!fits(h, stack, slot) || yields(own, h, e.getValue())) continue;
            visitor.accept(h, e.getValue(), use);
        }
        return true;
    }

    /** The held set for a blow by a living attacker, when the tool is their main hand item (or
     *  both are empty) or the hit came through a projectile. Null otherwise. */
    @Nullable
    static Map<Holder<Enchantment>, Integer> wielded(ItemStack tool, DamageSourceView source) {
        Entity attacker = source.attacker();
        if (!(attacker instanceof LivingEntity living)) return null;
        Map<Holder<Enchantment>, Integer> soul = soulOf(living);
        if (soul == null) return null;
        // && binds tighter than ||. A projectile hit qualifies whatever the tool is. A melee hit
        // qualifies only if the tool is the main-hand stack itself, or both are empty.
        return tool == living.getMainHandItem() || tool.isEmpty() && living.getMainHandItem().isEmpty() || source.projectile()
                ? soul : null;
    }

    /** A damage source reduced to its attacker and whether the hit came through another entity. */
    public record DamageSourceView(@Nullable Entity attacker, boolean projectile) {
    }

    static DamageSourceView view(DamageSource source) {
        // A hit counts as through a projectile when the direct entity exists and is not the
        // attacker. Any hit from a thrown or shot entity counts this way.
        return new DamageSourceView(source.getEntity(),
                source.getDirectEntity() != null && source.getDirectEntity() != source.getEntity());
    }

    @Nullable
    public static Float modifyDamage(ServerLevel level, ItemStack tool, Entity target,
                                      DamageSource source, float damage) {
        Map<Holder<Enchantment>, Integer> soul = wielded(tool, view(source));
        if (soul == null) return null;
        MutableFloat sum = new MutableFloat(damage);
        // The cast is safe because wielded returned non-null only for a LivingEntity attacker.
        visitWeapon(tool, (LivingEntity) source.getEntity(), soul,
                (h, l) -> h.value().modifyDamage(level, l, tool, target, source, sum));
        // Returning null tells the caller to keep its own calculation. A value replaces the whole
        // result, including the tool's own enchantments visited above.
        return sum.floatValue();
    }

    @Nullable
    public static Float modifyKnockback(ServerLevel level, ItemStack tool, Entity target,
                                         DamageSource source, float knockback) {
        Map<Holder<Enchantment>, Integer> soul = wielded(tool, view(source));
        if (soul == null) return null;
        MutableFloat sum = new MutableFloat(knockback);
        visitWeapon(tool, (LivingEntity) source.getEntity(), soul,
                (h, l) -> h.value().modifyKnockback(level, l, tool, target, source, sum));
        return sum.floatValue();
    }

    /** Visits the tool's own enchantments, except where a higher held one fits, then the held
     *  ones the tool accepts and does not keep its own over. */
    private static void visitWeapon(ItemStack tool, LivingEntity holder,
                                     Map<Holder<Enchantment>, Integer> soul,
                                     EnchantmentHelper.EnchantmentVisitor visitor) {
        ItemEnchantments own = own(tool, holder);
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : own.entrySet()) {
            int mine = soul.getOrDefault(entry.getKey(), 0);
            if (mine > entry.getIntValue() && fits(entry.getKey(), tool, EquipmentSlot.MAINHAND)) continue;
            visitor.accept(entry.getKey(), entry.getIntValue());
        }
        for (Map.Entry<Holder<Enchantment>, Integer> e : soul.entrySet()) {
            Holder<Enchantment> h = e.getKey();
            if (h.value().matchingSlot(EquipmentSlot.MAINHAND) && !yields(own, h, e.getValue())
                    && (tool.isEmpty() ? h.value().canEnchant(SWORD) : h.value().canEnchant(tool))) {
                visitor.accept(h, e.getValue());
            }
        }
    }

    // ---------- attribute effects on the wielder's own body ----------

    static void attributes(ServerPlayer p, Bearer b) {
        HashMap<Holder<Attribute>, Map<ResourceLocation, AttributeModifier>> want = new HashMap<>();
        for (Map.Entry<Holder<Enchantment>, Integer> e : b.soul.entrySet()) {
            Holder<Enchantment> h = e.getKey();
            List<EnchantmentAttributeEffect> effects =
                    h.value().getEffects(EnchantmentEffectComponents.ATTRIBUTES);
            if (effects.isEmpty()) continue;
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = p.getItemBySlot(slot);
                if (!fits(h, stack, slot) || yields(own(stack, p), h, e.getValue())) continue;
                for (int k = 0; k < effects.size(); k++) {
                    EnchantmentAttributeEffect effect = effects.get(k);
                    // Ids are unique per enchantment, effect index and slot, for example
                    // arcana:glintblood/<path>/0/chest. That lets one enchantment apply in several
                    // slots at once. An enchantment without a key falls back to the path "x".
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath("arcana",
                            "glintblood/" + h.unwrapKey().map(key -> key.location().getPath()).orElse("x")
                                    + "/" + k + "/" + slot.getName());
                    want.computeIfAbsent(effect.attribute(), x -> new HashMap<>())
                            .put(id, new AttributeModifier(id,
                                    effect.amount().calculate(e.getValue()), effect.operation()));
                }
            }
        }
        // Remove what is no longer wanted, then add the rest — idempotently, by id.
        Iterator<Map.Entry<Holder<Attribute>, Set<ResourceLocation>>> it = b.modifiers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Holder<Attribute>, Set<ResourceLocation>> entry = it.next();
            AttributeInstance instance = p.getAttribute(entry.getKey());
            // An attribute no longer wanted gets an empty keep set. All of its recorded modifiers
            // are then removed.
            Set<ResourceLocation> keep = want.getOrDefault(entry.getKey(), Map.of()).keySet();
            for (ResourceLocation id : entry.getValue()) {
                if (!keep.contains(id) && instance != null) instance.removeModifier(id);
            }
            // Only ids still wanted stay recorded. The loop below adds back any it re-applies.
            entry.getValue().retainAll(keep);
            if (entry.getValue().isEmpty()) it.remove();
        }
        for (Map.Entry<Holder<Attribute>, Map<ResourceLocation, AttributeModifier>> entry : want.entrySet()) {
            AttributeInstance instance = p.getAttribute(entry.getKey());
            // An attribute the player does not have is skipped and never recorded. clearAttributes
            // therefore has nothing to remove for it.
            if (instance == null) continue;
            for (AttributeModifier mod : entry.getValue().values()) {
                // addOrUpdate replaces a modifier with the same id. Running this every 10 ticks
                // updates amounts without stacking duplicates.
                instance.addOrUpdateTransientModifier(mod);
            }
            b.modifiers.computeIfAbsent(entry.getKey(), x -> new HashSet<>()).addAll(entry.getValue().keySet());
        }
    }

    static void clearAttributes(ServerPlayer p, Bearer b) {
        for (Map.Entry<Holder<Attribute>, Set<ResourceLocation>> entry : b.modifiers.entrySet()) {
            AttributeInstance instance = p.getAttribute(entry.getKey());
            if (instance == null) continue;
            // Removes every modifier this bearer recorded, including those on attributes that no
            // enchantment still wants.
            for (ResourceLocation id : entry.getValue()) instance.removeModifier(id);
        }
        b.modifiers.clear();
    }

    // ---------- the choice: what a book could mean to this wielder ----------

    public enum Outcome { ADD, RAISE, BEYOND, REPLACE_RIVAL, FULL, CARRIED, REFUSED }

    public record Choice(ResourceKey<Enchantment> key, int level, Outcome outcome,
                         @Nullable ResourceKey<Enchantment> rival) {
    }

    /** Cursed, in {@link #REFUSED}, or without a registry key. */
    static boolean refused(Holder<Enchantment> h) {
        // An enchantment without a registry key counts as refused.
        return h.is(EnchantmentTags.CURSE) || h.unwrapKey().map(REFUSED::contains).orElse(true);
    }

    /** What each of the book's enchantments would do for this wielder, in the book's own order. */
    static List<Choice> choices(ServerPlayer p, ItemStack book) {
        ItemEnchantments stored = book.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        List<Held> held = held(p);
        HolderLookup.RegistryLookup<Enchantment> lookup =
                p.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        int tier = SpellEvolution.tier(p, SPELL);
        int room = capacity(p);
        ArrayList<Choice> out = new ArrayList<>();
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stored.entrySet()) {
            Holder<Enchantment> h = entry.getKey();
            ResourceKey<Enchantment> key = h.unwrapKey().orElse(null);
            if (key == null) continue;
            int level = entry.getIntValue();
            if (refused(h)) {
                out.add(new Choice(key, level, Outcome.REFUSED, null));
                continue;
            }
            Held same = null;
            ResourceKey<Enchantment> rival = null;
            for (Held c : held) {
                if (c.key().equals(key)) {
                    same = c;
                    continue;
                }
                Optional<Holder.Reference<Enchantment>> other = lookup.get(c.key());
                // If several held enchantments clash with the book's, the last one in held order
                // becomes the rival.
                if (other.isPresent() && !Enchantment.areCompatible(other.get(), h)) rival = c.key();
            }
            if (same != null) {
                int max = h.value().getMaxLevel();
                if (level > same.level()) {
                    out.add(new Choice(key, level, Outcome.RAISE, null));
                } else if (tier >= 2 && max > 1 && same.level() == max && level == max) {
                    out.add(new Choice(key, max + 1, Outcome.BEYOND, null));
                } else {
                    // A book at or below the held level, or past the maximum without tier 2,
                    // changes nothing.
                    out.add(new Choice(key, level, Outcome.CARRIED, null));
                }
            } else if (rival != null) {
                out.add(new Choice(key, level, Outcome.REPLACE_RIVAL, rival));
            } else if (held.size() < room) {
                out.add(new Choice(key, level, Outcome.ADD, null));
            } else {
                out.add(new Choice(key, level, Outcome.FULL, null));
            }
        }
        return out;
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!event.getItemStack().is(Items.ENCHANTED_BOOK) || !on(p)) return;
        // Cancelling here stops the vanilla use of the book whenever the passive is on, even when
        // nothing is taken.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        Guard.run(FEATURE, p, () -> {
            List<Choice> choices = choices(p, event.getItemStack());
            List<Choice> usable = choices.stream()
                    .filter(c -> c.outcome() != Outcome.REFUSED && c.outcome() != Outcome.CARRIED)
                    .toList();
            if (usable.isEmpty()) {
                // Empty book, all refused, or a mix where nothing is usable. The mix counts as
                // carried.
                p.displayClientMessage(ArcanaText.tr(choices.isEmpty()
                        ? "arcana.glintblood.book_empty"
                        : choices.stream().allMatch(c -> c.outcome() == Outcome.REFUSED)
                                ? "arcana.glintblood.book_refused"
                                : "arcana.glintblood.book_carried"), true);
                return;
            }
            // A single clear offering is taken directly; otherwise the client is asked to choose.
            if (usable.size() == 1 && choices.size() == 1 && usable.getFirst().outcome() != Outcome.FULL) {
                Choice c = usable.getFirst();
                take(p, event.getHand(), c.key(), c.outcome() == Outcome.REPLACE_RIVAL ? c.rival() : null);
                return;
            }
            GlintbloodPackets.offer(p, event.getHand(), choices, held(p), capacity(p));
        });
    }

    /** Consume the book in {@code hand} and burn the chosen enchantment in. {@code replace} names a
     *  held enchantment to let go when the set is full; a full set without a held {@code replace}
     *  takes nothing. */
    static void take(ServerPlayer p, InteractionHand hand, ResourceKey<Enchantment> key,
                     @Nullable ResourceKey<Enchantment> replace) {
        // The packet handler calls this too. on, the book in hand, and the outcome are all
        // re-checked against fresh choices, so a stale offer cannot apply.
        if (!on(p)) return;
        ItemStack book = p.getItemInHand(hand);
        if (!book.is(Items.ENCHANTED_BOOK)) return;
        Choice chosen = null;
        for (Choice c : choices(p, book)) {
            // If a book lists the same key twice, the last matching entry wins.
            if (c.key().equals(key)) chosen = c;
        }
        if (chosen == null || chosen.outcome() == Outcome.REFUSED || chosen.outcome() == Outcome.CARRIED) return;

        Choice pick = chosen;
        ArrayList<Held> held = new ArrayList<>(held(p));
        switch (pick.outcome()) {
            // BEYOND stores max + 1, the level chosen in choices, not the book's level.
            case RAISE, BEYOND -> held.replaceAll(h -> h.key().equals(key) ? new Held(key, pick.level()) : h);
            case REPLACE_RIVAL -> {
                ResourceKey<Enchantment> rival = pick.rival();
                held.removeIf(h -> h.key().equals(rival));
                held.add(new Held(key, pick.level()));
            }
            case FULL -> {
                // FULL without a held replacement returns here, before anything is stored or
                // consumed.
                if (replace == null || held.stream().noneMatch(h -> h.key().equals(replace))) return;
                held.removeIf(h -> h.key().equals(replace));
                held.add(new Held(key, pick.level()));
            }
            default -> held.add(new Held(key, pick.level()));
        }
        // Never store more than the current capacity.
        if (held.size() > capacity(p)) return;

        store(p, held);
        // Creative players keep the book.
        if (!p.getAbilities().instabuild) book.shrink(1);
        Bearer b = BEARERS.get(p.getUUID());
        if (b != null) {
            refresh(p, b);
            attributes(p, b);
            glint(p, b);
        }
        ServerLevel level = p.serverLevel();
        Vec3 chest = p.position().add(0, 1.2, 0);
        ArtsVisuals.make(level, STYLE)
                .part(BURN).owner(p).target(p).power(practice(p), SpellEvolution.tier(p, SPELL))
                .at(chest)
                .duration(40)
                .send();
        ArtsTargets.sound(level, chest, SoundEvents.ENCHANTMENT_TABLE_USE, 1.2F, 0.9F);
        ArtsTargets.sound(level, chest, SoundEvents.BOOK_PAGE_TURN, 1.0F, 0.6F);
        ArtsTargets.sound(level, chest, SoundEvents.FIRECHARGE_USE, 0.5F, 1.4F);
        level.sendParticles(ParticleTypes.ENCHANT, chest.x, chest.y, chest.z, 40, 0.3, 0.5, 0.3, 1.0);

        Component name = Enchantment.getFullname(
                p.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key), chosen.level());
        p.displayClientMessage(replace != null && chosen.outcome() == Outcome.FULL
                ? ArcanaText.tr("arcana.glintblood.burned_let_go", name, nameOf(p, replace))
                : chosen.outcome() == Outcome.REPLACE_RIVAL
                ? ArcanaText.tr("arcana.glintblood.burned_drives_out", name, nameOf(p, chosen.rival()))
                : ArcanaText.tr("arcana.glintblood.burned", name), true);
    }

    static Component nameOf(ServerPlayer p, @Nullable ResourceKey<Enchantment> key) {
        if (key == null) return Component.empty();
        return p.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key)
                .map(h -> h.value().description())
                .orElse(Component.literal(key.location().getPath()));
    }

    // ---------- the enchantments' hands ----------

    /** Dealing or taking damage marks combat; a bearer's spell damage gains Sharpness/Power. */
    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        if (BEARERS.isEmpty()) return;
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        Guard.run(FEATURE, () -> {
            if (victim instanceof ServerPlayer vp) {
                Bearer b = BEARERS.get(vp.getUUID());
                if (b != null) {
                    b.combat = vp.serverLevel().getGameTime();
                    if (!b.soul.isEmpty()) flare(vp, b);
                }
            }
            Entity attacker = source.getEntity();
            if (!(attacker instanceof ServerPlayer p)) return;
            Bearer b = BEARERS.get(p.getUUID());
            if (b == null) return;
            b.combat = p.serverLevel().getGameTime();
            if (b.soul.isEmpty()) return;
            flare(p, b);
            // Sharpness / Power, on spells.
            if (b.tier >= 1 && ArtsDamage.isSpell(source) && victim != p) {
                // Sharpness and Power do not add together. The higher one counts.
                int level = Math.max(levelOf(b, Enchantments.SHARPNESS), levelOf(b, Enchantments.POWER));
                if (level > 0) {
                    // Example: Sharpness III gives 1 + 0.12 = ×1.12. Level 5 reaches the 0.20 cap
                    // (×1.20), and level 7 is still ×1.20.
                    event.setAmount(event.getAmount() * (float) (1.0 + Math.min(SPELL_BONUS_MAX,
                            SPELL_BONUS * level)));
                }
            }
        });
    }

    /** Fire Aspect, Knockback, Punch and Channeling land with a bearer's spell damage. */
    @SubscribeEvent
    public static void landed(LivingDamageEvent.Post event) {
        // Effects fire only for damage that actually landed, after reductions.
        if (BEARERS.isEmpty() || event.getNewDamage() <= 0) return;
        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof ServerPlayer p)) return;
        if (!ArtsDamage.isSpell(source)) return;
        Bearer b = BEARERS.get(p.getUUID());
        LivingEntity victim = event.getEntity();
        if (b == null || b.tier < 1 || b.soul.isEmpty() || victim == p || !victim.isAlive()) return;
        Guard.run(FEATURE, p, () -> {
            // Fire Aspect / Flame sets the victim alight.
            int fire = Math.max(levelOf(b, Enchantments.FIRE_ASPECT), levelOf(b, Enchantments.FLAME));
            if (fire > 0 && !victim.fireImmune()) {
                // Example: Fire Aspect II burns for 4 × 2 = 8 seconds.
                victim.igniteForSeconds(BURN_SECONDS * fire);
            }
            // Punch / Knockback: horizontal only.
            int push = Math.max(levelOf(b, Enchantments.KNOCKBACK), levelOf(b, Enchantments.PUNCH));
            if (push > 0 && !ArtsTargets.boss(victim)) {
                Vec3 away = victim.position().subtract(p.position()).multiply(1, 0, 1);
                // An attacker standing almost exactly above or below has no horizontal direction,
                // so no push is applied.
                if (away.lengthSqr() > 1.0E-4) {
                    // knockback pushes away from the given direction. Negating the
                    // attacker-to-victim vector sends the victim away from the bearer. Example:
                    // push 2 gives strength 0.8.
                    victim.knockback(0.4 * push, -away.x, -away.z);
                }
            }
            // Channeling: once per five seconds, while thundering, under open sky.
            long now = p.serverLevel().getGameTime();
            ServerLevel level = p.serverLevel();
            if (levelOf(b, Enchantments.CHANNELING) > 0 && level.isThundering()
                    && now - b.channeled >= CHANNEL_TICKS
                    && level.canSeeSky(victim.blockPosition())) {
                // The cooldown is stamped before the bolt is made, so a failed create still waits
                // the full 5 seconds.
                b.channeled = now;
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
                if (bolt != null) {
                    bolt.moveTo(Vec3.atBottomCenterOf(victim.blockPosition()));
                    bolt.setCause(p);
                    bolt.setVisualOnly(true); // the damage is dealt below; the bolt is only the flash
                    level.addFreshEntity(bolt);
                    // Clear invulnerability frames so the lightning damage lands.
                    victim.invulnerableTime = 0;
                    // This damage is not credited to the bearer. The lightning damage source has
                    // no attacker.
                    victim.hurt(level.damageSources().lightningBolt(), 5.0F);
                    victim.igniteForSeconds(4.0F);
                }
            }
        });
    }

    /** The held level, or 0. */
    static int levelOf(Bearer b, ResourceKey<Enchantment> key) {
        for (Map.Entry<Holder<Enchantment>, Integer> e : b.soul.entrySet()) {
            if (e.getKey().is(key)) return e.getValue();
        }
        return 0;
    }

    /** Mending turns incoming XP into healing, two points per point of health, up to the missing
     *  health; the rest of the XP is kept. */
    @SubscribeEvent
    public static void experience(PlayerXpEvent.XpChange event) {
        if (BEARERS.isEmpty()) return;
        if (event.getAmount() <= 0 || !(event.getEntity() instanceof ServerPlayer p)) return;
        Bearer b = BEARERS.get(p.getUUID());
        if (b == null || levelOf(b, Enchantments.MENDING) <= 0 || p.getHealth() >= p.getMaxHealth()) return;
        Guard.run(FEATURE, p, () -> {
            // Two XP points restore one health, rounded up toward the missing health. Example: 3.5
            // missing and 10 XP incoming gives ceil(7) = 7 points, so 3.5 health is healed and 3
            // XP is kept.
            int points = Math.min(event.getAmount(), (int) Math.ceil((p.getMaxHealth() - p.getHealth()) * 2));
            if (points <= 0) return;
            p.heal(points / 2.0F);
            event.setAmount(event.getAmount() - points);
            flare(p, b);
        });
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // A bearer logging out is dropped here, and a tier-2 bearer lowers maximums. The next tick
        // recreates the record.
        Bearer b = BEARERS.remove(event.getEntity().getUUID());
        if (b != null && b.tier >= 2) maximums = Math.max(0, maximums - 1);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        Guard.always(FEATURE, () -> {
            // Static state outlives a world on an integrated server. Resetting it keeps the next
            // world from starting with old bearers or a stale count.
            BEARERS.clear();
            maximums = 0;
        });
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("on", on(p));
        out.put("capacity", capacity(p));
        out.put("held", held(p).stream().map(h -> h.key().location().getPath() + " " + h.level()).toList());
        Bearer b = BEARERS.get(p.getUUID());
        if (b != null) {
            out.put("tier", b.tier);
            out.put("combat", p.serverLevel().getGameTime() - b.combat <= COMBAT_TICKS);
            // Rounded to two decimals for display only.
            out.put("combatUpkeep", Math.round(combatUpkeep(p, b) * 100.0) / 100.0);
            ArrayList<String> mods = new ArrayList<>();
            for (Map.Entry<Holder<Attribute>, Set<ResourceLocation>> e : b.modifiers.entrySet()) {
                for (ResourceLocation id : e.getValue()) mods.add(id.getPath());
            }
            out.put("modifiers", mods);
        }
        out.put("maximums", maximums);
        return out;
    }
}
