package dev.arcana.magic.mobspells;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.king.RuptureSummons;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Gives some vanilla mobs a spell kit when they join the world.
 *
 * <ul>
 *   <li>Piglin brutes and adult piglins may roll a pyromancer or warchanter kit;</li>
 *   <li>adult drowned holding a trident become tidecallers, and adult zombies
 *       may become gravecallers, which also promotes them to a <b>leader
 *       zombie</b>: scaled health, extra reinforcement chance and permission
 *       to break doors;</li>
 *   <li>pillagers may roll a flame, storm or gale kit; patrol leaders always do.</li>
 * </ul>
 *
 * <p>Each mob is rolled once; the odds and the rank grow with local difficulty.
 */
@EventBusSubscriber(modid = "arcana")
public final class MobCasters {

    public static final String FEATURE = "Mob casters";
    /** Set once a mob has been rolled, so it is never rolled again. */
    public static final String ROLLED = "arcana_caster_rolled";
    public static final String DATA = "arcana_caster";

    /** Chance for a caster to drop a spell book. */
    public static final double BOOK_CHANCE = 0.10;

    // ---------------------------------------------------------------
    // The grants.
    // ---------------------------------------------------------------

    /** One spell of a school and the rank needed to know it. */
    public record Entry(MobSpellcasting.Spell spell, MagicCatalog.Rank rank) {}

    /**
     * A school of mob magic and its spells by rank.  Unarmed schools drop a
     * freshly spawned mob's weapon.
     */
    public enum School {
        /** Piglins and piglin brutes. */
        PYROMANCER(false,
                new Entry(MobSpellcasting.Spell.FIRE_GUN, MagicCatalog.Rank.INTERMEDIATE),
                new Entry(MobSpellcasting.Spell.FIRE_PILLAR, MagicCatalog.Rank.ADVANCED)),
        /** Piglins and piglin brutes. */
        WARCHANTER(true,
                new Entry(MobSpellcasting.Spell.WAR_BLESSING, MagicCatalog.Rank.INTERMEDIATE),
                new Entry(MobSpellcasting.Spell.MEND_ALLY, MagicCatalog.Rank.INTERMEDIATE),
                new Entry(MobSpellcasting.Spell.PHOENIX_MARK, MagicCatalog.Rank.SAINT)),
        /** Zombies. */
        GRAVECALLER(false,
                new Entry(MobSpellcasting.Spell.ANVIL, MagicCatalog.Rank.INTERMEDIATE),
                new Entry(MobSpellcasting.Spell.EARTH_SPIKE, MagicCatalog.Rank.ADVANCED),
                new Entry(MobSpellcasting.Spell.DEATH_ASH, MagicCatalog.Rank.SAINT)),
        /** Drowned. */
        TIDECALLER(false,
                new Entry(MobSpellcasting.Spell.WATER_SHOT, MagicCatalog.Rank.INTERMEDIATE),
                new Entry(MobSpellcasting.Spell.TIDAL_PRISON, MagicCatalog.Rank.SAINT)),
        /** Pillagers. */
        FLAME(false,
                new Entry(MobSpellcasting.Spell.FIRE_BOLTS, MagicCatalog.Rank.INTERMEDIATE),
                new Entry(MobSpellcasting.Spell.EXPLOSION_BOLTS, MagicCatalog.Rank.ADVANCED)),
        /** Pillagers. */
        STORM(true,
                new Entry(MobSpellcasting.Spell.ARC_BOLT, MagicCatalog.Rank.INTERMEDIATE),
                new Entry(MobSpellcasting.Spell.BLACK_LIGHTNING, MagicCatalog.Rank.SAINT)),
        /** Pillagers. */
        GALE(true,
                new Entry(MobSpellcasting.Spell.AIR_SLASHES, MagicCatalog.Rank.INTERMEDIATE));

        public final List<Entry> spells;
        public final boolean unarmed;

        School(boolean unarmed, Entry... spells) {
            this.unarmed = unarmed;
            this.spells = List.of(spells);
        }

        /** Lowercase name, shared by the capability data and the debug view. */
        public String id() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * The highest rank among this school's spells that is not above the
         * wanted one, at least INTERMEDIATE.
         */
        public MagicCatalog.Rank fit(MagicCatalog.Rank wanted) {
            // The floor is INTERMEDIATE even when a school has no entry at that rank or the wanted
            // rank is lower. A result below INTERMEDIATE is therefore never returned.
            MagicCatalog.Rank best = MagicCatalog.Rank.INTERMEDIATE;
            for (Entry entry : spells) {
                // Ranks are compared by ordinal, so this depends on the declaration order of
                // MagicCatalog.Rank. A school with a gap keeps the next lower rank: WARCHANTER
                // asked for ADVANCED gets INTERMEDIATE.
                if (entry.rank.ordinal() <= wanted.ordinal() && entry.rank.ordinal() > best.ordinal()) {
                    best = entry.rank;
                }
            }
            return best;
        }

        /** The other half of {@link #id()}. */
        public static School parse(String id) {
            for (School school : values()) {
                if (school.id().equals(id)) {
                    return school;
                }
            }
            // Null for an unknown or empty id. Callers treat that as "not a caster".
            return null;
        }
    }

    /** A mob's grant: its school and the rank it knows. */
    public record Caster(School school, MagicCatalog.Rank rank) {

        /** Every spell at or below its rank. */
        public List<MobSpellcasting.Spell> kit() {
            List<MobSpellcasting.Spell> kit = new ArrayList<>();
            for (Entry entry : school.spells) {
                if (entry.rank.ordinal() <= rank.ordinal()) {
                    kit.add(entry.spell);
                }
            }
            return kit;
        }

        /** The spells at exactly its rank, which its dropped book can teach. */
        public List<MobSpellcasting.Spell> book() {
            List<MobSpellcasting.Spell> book = new ArrayList<>();
            for (Entry entry : school.spells) {
                if (entry.rank == rank) {
                    book.add(entry.spell);
                }
            }
            return book;
        }

        /** Whether this caster can cast the spell. */
        public boolean knows(MobSpellcasting.Spell spell) {
            return kit().contains(spell);
        }
    }

    /** Which vanilla classes may cast, and how escalation rolls them. */
    private record Species(List<School> schools, double low, double high, double boost) {}

    private MobCasters() {}

    private static Species species(Mob mob) {
        if (mob instanceof PiglinBrute) {
            return new Species(List.of(School.PYROMANCER, School.WARCHANTER), 0.25, 0.50, 0.35);
        }
        if (mob instanceof Piglin piglin) {
            // Baby piglins, drowned and zombies never roll. A null species also makes eligible()
            // false.
            return piglin.isBaby()
                ? null
                : new Species(List.of(School.PYROMANCER, School.WARCHANTER), 0.08, 0.20, 0.0);
        }
        if (mob instanceof Drowned drowned) {
            // Drowned carry zero odds because they are chosen by holding a trident, never by the
            // random roll.
            return drowned.isBaby() ? null : new Species(List.of(School.TIDECALLER), 0.0, 0.0, 0.0);
        }
        // ZombifiedPiglin extends Zombie and is excluded here. Drowned also extends Zombie but is
        // matched by the check above first.
        if (mob instanceof Zombie zombie && !(mob instanceof ZombifiedPiglin)) {
            return zombie.isBaby() ? null : new Species(List.of(School.GRAVECALLER), 0.02, 0.06, 0.0);
        }
        if (mob instanceof Pillager) {
            return new Species(List.of(School.FLAME, School.STORM, School.GALE), 0.10, 0.25, 0.0);
        }
        return null;
    }

    /** Whether this mob class can ever cast. */
    public static boolean eligible(Mob mob) {
        return species(mob) != null;
    }

    /** Reads a mob's grant from its persistent data, or null if it has none. */
    public static Caster caster(Entity entity) {
        // getCompound yields an empty tag when DATA is absent. In that case the school parse fails
        // and the method returns null without throwing.
        CompoundTag tag = entity.getPersistentData().getCompound(DATA);
        School school = School.parse(tag.getString("school"));
        if (school == null) {
            return null;
        }
        MagicCatalog.Rank rank;
        try {
            rank = MagicCatalog.Rank.valueOf(tag.getString("rank"));
        } catch (IllegalArgumentException bad) {
            return null;
        }
        // Stored data is re-fitted to the school's current spell list. A tag edited or written
        // under a different list therefore still yields a rank the school actually teaches.
        return rank.ordinal() < MagicCatalog.Rank.INTERMEDIATE.ordinal()
                || rank.ordinal() > MagicCatalog.Rank.SAINT.ordinal() ? null : new Caster(school, school.fit(rank));
    }

    /** Local difficulty scaled onto 0..1. */
    public static double escalation(ServerLevel level, BlockPos pos) {
        double effective = level.getCurrentDifficultyAt(pos).getEffectiveDifficulty();
        // Maps effective difficulty 1.5 to 0 and 5.0 to 1, clamping outside that range. For
        // example, 3.25 gives (3.25 - 1.5) / 3.5 = 0.5.
        return Math.clamp((effective - 1.5) / 3.5, 0.0, 1.0);
    }

    /**
     * Rolls a caster's rank: the SAINT and ADVANCED odds grow with
     * escalation, and the result is fitted to the school.
     */
    public static MagicCatalog.Rank rank(School school, double escalation, RandomSource random) {
        // At escalation 1, the roll gives SAINT below 0.12, ADVANCED below 0.62, and INTERMEDIATE
        // otherwise. At escalation 0, SAINT never comes up and ADVANCED takes 0.15. A school
        // without the rolled rank falls back through fit, so GALE always ends up INTERMEDIATE.
        double saint = 0.12 * escalation;
        double advanced = 0.15 + 0.35 * escalation;
        double roll = random.nextDouble();
        MagicCatalog.Rank wanted = roll < saint
            ? MagicCatalog.Rank.SAINT
            : roll < saint + advanced
            ? MagicCatalog.Rank.ADVANCED
            : MagicCatalog.Rank.INTERMEDIATE;
        return school.fit(wanted);
    }

    // ---------------------------------------------------------------
    // Promotion: the leader zombie.
    // ---------------------------------------------------------------

    private static final ResourceLocation LEADER =
        ResourceLocation.withDefaultNamespace("leader_zombie_bonus");

    /** Whether this mob carries the leader health modifier. */
    public static boolean leader(Mob mob) {
        AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
        return health != null && health.getModifier(LEADER) != null;
    }

    /**
     * Promotes a zombie to leader: extra reinforcement chance, scaled max
     * health keeping the current health fraction, and door breaking.
     */
    private static void lead(Zombie zombie) {
        AttributeInstance health = zombie.getAttribute(Attributes.MAX_HEALTH);
        // A zombie that already has the modifier is left alone, so promotion never stacks.
        if (health == null || health.getModifier(LEADER) != null) {
            return;
        }
        // Max health and current health are read before the multiplier is added, so the health
        // fraction can be kept afterwards. For example, 10 of 20 health with a total multiplier of
        // +2 (x3) becomes 30 of 60.
        float before = zombie.getMaxHealth();
        float current = zombie.getHealth();
        RandomSource random = zombie.getRandom();
        AttributeInstance reinforcements = zombie.getAttribute(Attributes.SPAWN_REINFORCEMENTS_CHANCE);
        if (reinforcements != null) {
            // Adds 0.5 to 0.75 to the reinforcement chance.
            reinforcements.addOrReplacePermanentModifier(new AttributeModifier(
                LEADER, random.nextDouble() * 0.25 + 0.5, AttributeModifier.Operation.ADD_VALUE));
        }
        health.addOrReplacePermanentModifier(new AttributeModifier(
            LEADER, random.nextDouble() * 3.0 + 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        zombie.setCanBreakDoors(true);
        // Guards the division when max health is zero.
        if (before > 0.0F) {
            zombie.setHealth(Math.min(zombie.getMaxHealth(), current / before * zombie.getMaxHealth()));
        }
    }

    // ---------------------------------------------------------------
    // Rolling: deferred to the next server tick after joining.
    // ---------------------------------------------------------------

    /** Mobs awaiting their roll on the next server tick. */
    private static final Map<UUID, Pending> PENDING = new LinkedHashMap<>();

    private record Pending(Mob mob, boolean fresh) {}

    /**
     * A mob that has already rolled only gets its spellcasting reattached, for example after a
     * chunk reload. A mob that has not rolled is queued, so the roll runs on the next tick rather
     * than during the join.
     */
    static void joined(Mob mob, boolean fresh) {
        if (!eligible(mob)) {
            return;
        }
        CompoundTag data = mob.getPersistentData();
        if (data.getBoolean(ROLLED)) {
            if (caster(mob) != null) {
                MobSpellcasting.attach(mob);
            }
            return;
        }
        // The queue is capped at 4096 entries. Mobs that join beyond the cap are skipped for this
        // join and are queued again the next time they join.
        if (PENDING.size() < 4096) {
            // Keyed by UUID, so a mob that joins twice before the tick is rolled once, using the
            // later fresh flag.
            PENDING.put(mob.getUUID(), new Pending(mob, fresh));
        }
    }

    private static void disarm(Mob mob) {
        if (CasterMovement.weapon(mob.getMainHandItem())) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    private static void roll(Mob mob, boolean fresh) {
        CompoundTag data = mob.getPersistentData();
        // The ROLLED check is repeated because assign() or an earlier batch may already have set
        // it.
        if (data.getBoolean(ROLLED) || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        // Marked before the outcome is known, so a failed roll is never repeated.
        data.putBoolean(ROLLED, true);
        Species kind = species(mob);
        // Party-owned and bound mobs still get ROLLED set, so they never become casters later.
        if (kind == null
            || PartyService.ownerId(mob) != null
            || RuptureSummons.bound(mob)) {
            return;
        }
        RandomSource random = mob.getRandom();
        double escalation = escalation(level, mob.blockPosition());
        double boost = kind.boost;
        boolean chosen;
        if (mob instanceof Drowned) {
            // The selection criterion is the Trident.
            chosen = mob.getMainHandItem().is(Items.TRIDENT);
        } else if (mob instanceof Zombie && leader(mob)) {
            chosen = true;
        } else if (mob instanceof Pillager pillager && pillager.isPatrolLeader()) {
            chosen = true;
            // Patrol leaders always cast and replace the species boost with 0.35. Escalation plus
            // the boost is capped at 1 below.
            boost = 0.35;
        } else {
            chosen = random.nextDouble() < kind.low + (kind.high - kind.low) * escalation;
        }
        if (!chosen) {
            return;
        }
        School school = kind.schools.get(random.nextInt(kind.schools.size()));
        MagicCatalog.Rank rank = rank(school, Math.min(1.0, escalation + boost), random);
        CompoundTag tag = new CompoundTag();
        tag.putString("school", school.id());
        tag.putString("rank", rank.name());
        data.put(DATA, tag);
        // Only a plain zombie is promoted to leader. Drowned never get the health bonus.
        if (mob instanceof Zombie zombie && !(mob instanceof Drowned)) {
            lead(zombie);
        }
        // Weapons are only removed from fresh spawns, so a mob that is rolled on a later load
        // keeps gear it may have picked up.
        if (school.unarmed && fresh) {
            disarm(mob);
        }
        MobSpellcasting.attach(mob);
        // Players who are already tracking the mob learn about it here. Later trackers learn
        // through tracking().
        PacketDistributor.sendToPlayersTrackingEntity(mob, presence(mob));
    }

    /**
     * Makes a mob a caster without rolling, replacing whatever the roll
     * would have given (or none).
     */
    public static void assign(Mob mob, School school, MagicCatalog.Rank rank) {
        CompoundTag data = mob.getPersistentData();
        data.putBoolean(ROLLED, true);
        CompoundTag tag = new CompoundTag();
        tag.putString("school", school.id());
        tag.putString("rank", school.fit(rank).name());
        data.put(DATA, tag);
        // Dropping the pending entry keeps the next tick from rolling over this assignment.
        PENDING.remove(mob.getUUID());
        // Unlike roll(), this removes weapons whether or not the mob is fresh.
        if (school.unarmed) {
            disarm(mob);
        }
        MobSpellcasting.attach(mob);
        PacketDistributor.sendToPlayersTrackingEntity(mob, presence(mob));
    }

    /**
     * A spell book for one of the spells taught at the caster's rank, or
     * empty if the entity is no caster.
     */
    public static ItemStack book(Entity entity, RandomSource random) {
        Caster caster = caster(entity);
        if (caster == null)
            return ItemStack.EMPTY;
        List<MobSpellcasting.Spell> spells = caster.book();
        // Empty when no spell sits at exactly this rank, for example a SAINT GRAVECALLER whose
        // catalog lookup returns nothing.
        if (spells.isEmpty())
            return ItemStack.EMPTY;
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(
            spells.get(random.nextInt(spells.size())).catalog);
        return spell == null ? ItemStack.EMPTY : SpellBooks.stack(spell);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) {
            return;
        }
        // The batch is snapshotted and the queue cleared before rolling. Mobs that join during the
        // rolls then go into the next tick's queue instead of changing the map being iterated.
        List<Pending> batch = List.copyOf(PENDING.values());
        PENDING.clear();
        Guard.run(FEATURE, () -> {
            for (Pending entry : batch) {
                // Mobs that died or unloaded since joining are dropped without being marked, so a
                // reloaded mob is queued again.
                if (entry.mob.isAlive() && !entry.mob.isRemoved()) {
                    roll(entry.mob, entry.fresh);
                }
            }
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing the queue keeps mob references from carrying over into the next server started
        // in the same process.
        PENDING.clear();
    }

    // ---------------------------------------------------------------
    // Network.
    // ---------------------------------------------------------------

    /** A caster mob's school and rank, sent to the players tracking it. */
    public record Presence(
        ResourceLocation dimension, int entity, UUID uuid, int school, int rank
    ) implements CustomPacketPayload {

        public static final Type<Presence> TYPE = new Type<>(ResourceLocation.parse("arcana:mob_caster"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Presence> CODEC = StreamCodec.of(
            (b, v) -> {
                b.writeResourceLocation(v.dimension);
                b.writeVarInt(v.entity);
                b.writeUUID(v.uuid);
                // Written as a byte and read back unsigned, so the ordinals must stay below 256.
                b.writeByte(v.school);
                b.writeByte(v.rank);
            },
            b -> new Presence(
                b.readResourceLocation(), b.readVarInt(), b.readUUID(),
                b.readUnsignedByte(), b.readUnsignedByte()));

        /** The wire carries ordinals, so they are validated. */
        public Presence {
            // Decoding runs through this constructor, so a malformed packet throws here instead of
            // indexing out of range in schoolValue or rankValue.
            if (dimension == null || uuid == null || school < 0 || school >= School.values().length
                    || rank < MagicCatalog.Rank.INTERMEDIATE.ordinal()
                    || rank > MagicCatalog.Rank.SAINT.ordinal()) {
                throw new IllegalArgumentException("Invalid mob caster");
            }
        }

        public School schoolValue() {
            return School.values()[school];
        }

        public MagicCatalog.Rank rankValue() {
            return MagicCatalog.Rank.values()[rank];
        }

        @Override
        public Type<Presence> type() {
            return TYPE;
        }
    }

    private static Presence presence(Mob mob) {
        // Only called after caster() has been checked as non-null or the data has just been
        // written. A null caster here would throw.
        Caster caster = caster(mob);
        return new Presence(
            mob.level().dimension().location(), mob.getId(), mob.getUUID(),
            caster.school.ordinal(), caster.rank.ordinal());
    }

    /**
     * A no-op by default, so a side that never installs a handler ignores presence packets.
     */
    private static Consumer<Presence> receiver = value -> {};

    /** Sets the client's receiver for presence packets. */
    public static void client(Consumer<Presence> handler) {
        receiver = handler;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
            .playToClient(Presence.TYPE, Presence.CODEC,
                (value, context) -> context.enqueueWork(
                    () -> Guard.run("Mob spells (effects)", () -> receiver.accept(value))));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof Mob mob
                && caster(mob) != null) {
            Guard.run(FEATURE,
                () -> PacketDistributor.sendToPlayer(player, presence(mob)));
        }
    }


    /** Debug view of a mob's caster state. */
    public static Map<String, Object> debug(Mob mob) {
        Caster caster = caster(mob);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("rolled", mob.getPersistentData().getBoolean(ROLLED));
        result.put("school", caster == null ? "" : caster.school.id());
        result.put("rank", caster == null ? "" : caster.rank.name());
        result.put("kit", caster == null ? List.of() : caster.kit().stream().map(Enum::name).toList());
        result.put("leader", leader(mob));
        return result;
    }
}
