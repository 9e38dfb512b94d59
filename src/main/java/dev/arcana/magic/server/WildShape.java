/*
 * Turns a player into a creature form while the Wild Shape passive is held, and turns them back
 * when it ends. The passive hooks call begin, live and unshape. become and unshape swap attribute
 * modifiers, health, flying speed and pose, and keep each form's health and a timestamp in a tag
 * under the player's persistent data, so a form comes back with the health it has rested to. Event
 * handlers limit a shaped body: no riding and no beds, only food without hands, and bites instead
 * of strikes. A fallen or spent form becomes a knockout with its own cooldown, and the creeper
 * fuse and ambient sounds keep per-player state in static maps that unshape and forget clear.
 */
package dev.arcana.magic.server;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.shield.ShieldLayers;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Wild Shape: a passive that turns the caster into a creature form.
 *
 * <p>The form is chosen through {@link SpellVariants}. Each {@link Form} holds its health, paces, size,
 * handedness, flight, action, bite and sounds. A form that falls is knocked out and rests before it can be
 * taken again.
 */
public final class WildShape {
    /**
     * The spell id, used as the passive id, as the cooldown key for the wait between changes of
     * shape, and as the prefix of each form's knockout key.
     */
    public static final String SPELL = "arcana:wild_shape";

    /** The sniff's cooldown key. */
    public static final String SNIFF = "arcana:wild_shape_sniff";

    /** Built-in form numbers. */
    public static final int HUMAN = 0, WOLF = 1, CAT = 2, ZOMBIE = 3, PHANTOM = 4, CREEPER = 5, WARDEN = 6;

    /** Scent kinds. */
    public static final int OWN = 0, PLAYER = 1, HOSTILE = 2, NEUTRAL = 3, PASSIVE = 4;

    /** Form actions. */
    public static final int NOTHING = 0, SNIFFS = 1, IGNITES = 2, ACTS = 3;

    /** The charge at which a lit creeper fuse blows. */
    public static final int FUSE = 30;

    /**
     * Used by rested: with 1.0, a wolf saved at 10 health and taken again 15 seconds later comes
     * back at 25, capped at its maximum.
     */
    private static final float RECOVERY = 1.0f; // health regained per second of rest

    /** The sniff's reach in blocks. */
    private static final int RANGE = 100;

    /**
     * Caps the traces in one Scent packet; sniff keeps only this many of the nearest after sorting
     * by distance.
     */
    private static final int MAX_SCENTS = 256;

    /** A shape, and everything that makes it what it is. */
    public static final class Form {
        /**
         * Built from builder defaults alone: with no size, dimensions returns null and the player
         * keeps the vanilla body, and no action, sounds or modifiers apply.
         */
        public static final Form HUMAN = new Builder("human").build(WildShape.HUMAN);
        /**
         * become applies pace as ADD_MULTIPLIED_BASE, so by tier this is +30%, +45% and +60% of
         * base movement speed. The ambient sound is picked each time it plays: a whine below half
         * health, for example at 15 of 40, otherwise panting. No bite sound is set, so bite()
         * falls back to the mod's own bite sound.
         */
        public static final Form WOLF = new Builder("wolf").health(40).pace(0.3, 0.45, 0.6).attack(4).camera(0.6f)
            .size(box(0.6f, 0.85f, 0.68f), box(0.6f, 0.85f, 0.5f))
            .sits().action(SNIFFS, "Sniff")
            .sounds(() -> SoundEvents.WOLF_HURT,
                () -> MagicSounds.sound("shape_howl"),
                () -> MagicSounds.sound("shape_fall"),
                player -> player.getHealth() < player.getMaxHealth() / 2f ? SoundEvents.WOLF_WHINE : SoundEvents.WOLF_PANT)
            .build(WildShape.WOLF);
        /**
         * softFall makes become add a fall damage modifier that cancels fall damage, and leaving
         * the form mid-air spares the landing. Crouching picks the purr as the ambient sound.
         * Taking this form runs WildShapeKin.scare, and each live tick runs the hiss.
         */
        public static final Form CAT = new Builder("cat").health(20).pace(0.4, 0.55, 0.7).attack(3).camera(0.6f)
            .size(box(0.6f, 0.7f, 0.5f), box(0.6f, 0.7f, 0.42f))
            .sits().action(SNIFFS, "Sniff").softFall()
            .sounds(() -> SoundEvents.CAT_HURT,
                () -> SoundEvents.CAT_PURREOW,
                () -> SoundEvents.CAT_DEATH,
                player -> player.isCrouching() ? SoundEvents.CAT_PURR : SoundEvents.CAT_AMBIENT)
            .bite(() -> SoundEvents.CAT_HISS)
            .build(WildShape.CAT);
        /**
         * The one built-in form with hands, so it uses items and strikes normally instead of
         * biting; it adds 2 armor and 2 attack damage as flat values. No size is set, so it keeps
         * the vanilla body. Taking it runs WildShapeKin.blend and leaving it runs release.
         */
        public static final Form ZOMBIE = new Builder("zombie").health(30).pace(0.0, 0.05, 0.1).hands().armor(2).damage(2)
            .sounds(() -> SoundEvents.ZOMBIE_HURT,
                () -> SoundEvents.ZOMBIE_AMBIENT,
                () -> SoundEvents.ZOMBIE_DEATH,
                player -> SoundEvents.ZOMBIE_AMBIENT)
            .build(WildShape.ZOMBIE);
        /**
         * The negative pace slows walking by 30% at every tier. flies grants creative flight
         * through the NeoForge attribute, and become sets the flying speed from these three values
         * by tier. The height is 0.6 in both boxes.
         */
        public static final Form PHANTOM = new Builder("phantom").health(20).pace(-0.3, -0.3, -0.3).attack(6).camera(0.8f)
            .size(box(0.6f, 0.6f, 0.35f), box(0.6f, 0.6f, 0.35f))
            .flies(0.06f, 0.07f, 0.085f)
            .sounds(() -> SoundEvents.PHANTOM_HURT,
                () -> SoundEvents.PHANTOM_SWOOP,
                () -> SoundEvents.PHANTOM_DEATH,
                player -> SoundEvents.PHANTOM_AMBIENT)
            .bite(() -> SoundEvents.PHANTOM_BITE)
            .build(WildShape.PHANTOM);
        /**
         * Attack stays 0 and the form has no hands, so attack cancels its strikes and never bites.
         * Its action lights the fuse instead. The null cry and ambient sounds mean become and
         * noise play nothing for those.
         */
        public static final Form CREEPER = new Builder("creeper").health(20).pace(0.0, 0.1, 0.2)
            .size(box(0.6f, 1.7f, 1.445f), box(0.6f, 1.5f, 1.27f))
            .action(IGNITES, "Explode")
            .sounds(() -> SoundEvents.CREEPER_HURT,
                () -> null,
                () -> SoundEvents.CREEPER_DEATH,
                player -> null)
            .build(WildShape.CREEPER);
        /**
         * sturdy adds a full point of knockback resistance, heavy makes its bites push harder, and
         * become plays its cry at 0.8 volume. sits is not set, so any pose other than standing
         * takes the 1.8-tall box, crouching included.
         */
        public static final Form WARDEN = new Builder("warden").health(80).pace(-0.2, -0.15, -0.1).attack(8).camera(1.3f)
            .size(box(0.7f, 2.9f, 2.465f), box(0.7f, 1.8f, 1.55f))
            .action(SNIFFS, "Sniff")
            .sturdy(1.0)
            .sneak(0.3)
            .step(0.45)
            .heavy()
            .sounds(() -> SoundEvents.WARDEN_HURT,
                () -> SoundEvents.WARDEN_ROAR,
                () -> SoundEvents.WARDEN_DEATH,
                player -> SoundEvents.WARDEN_AMBIENT)
            .bite(() -> SoundEvents.WARDEN_ATTACK_IMPACT)
            .build(WildShape.WARDEN);

        /**
         * Lowercase key, checked by the builder. It forms the translation keys and the knockout
         * cooldown key, and it is the tag key of the form's saved health.
         */
        public final String id;
        /**
         * Defaults to the id with underscores turned to spaces.
         */
        public final String name;
        /**
         * Base maximum health; become multiplies it by the spell upgrade's health factor.
         */
        public final float health;
        /**
         * Bite damage before the mastery and charge scaling; zero means a handless form cannot
         * bite at all.
         */
        public final float attack;
        public final float camera;      // camera scale; 1 is a player's
        /** The mirrored creature's entity id, for forms from other mods. */
        public final String entity;
        /**
         * Set to entity when entity is given and kin was not already set.
         */
        public final String kin;
        /** The grimoire option: its title, description and icon. */
        public final String title, description, icon;
        /** The unlock tier and level. */
        public final int tier, level;

        /**
         * Read through pace(int), which clamps the tier index.
         */
        private final double[] pace;                    // base, master and peak, in that order
        /**
         * become indexes this directly with a tier that is already clamped to 0..2.
         */
        @Nullable private final float[] flying;         // base, master and peak, in that order, and null cannot fly
        private final EntityDimensions stand, low;      // the standing size and the low one
        private final boolean sits, hands, soft, climbs, heavy, aquatic, fireproof, cosmetic;
        /**
         * One of NOTHING, SNIFFS, IGNITES or ACTS; act switches on it.
         */
        private final int action;
        private final String actionLabel;
        private final double armor, damage, sturdy, sneak, step, swim, jump, oxygen;

        @Nullable private final Supplier<SoundEvent> hurt;
        @Nullable private final Supplier<SoundEvent> cry;
        @Nullable private final Supplier<SoundEvent> fell;
        @Nullable private final Supplier<SoundEvent> bite;
        @Nullable private final Function<ServerPlayer, SoundEvent> ambient;
        private final Behaviour behaviour;
        /**
         * Not final and visible in the package: each built-in form gets its constant here, while
         * build() gives an external form -1.
         */
        int number;

        /**
         * Copies each builder field. Only name is derived here.
         */
        private Form(Builder b, int number) {
            id = b.id;
            name = b.name == null ? b.id.replace('_', ' ') : b.name;
            health = b.health;
            attack = b.attack;
            camera = b.camera;
            entity = b.entity;
            kin = b.kin;
            title = b.title;
            description = b.description;
            icon = b.icon;
            tier = b.tier;
            level = b.level;
            pace = b.pace;
            flying = b.flying;
            stand = b.stand;
            low = b.low;
            sits = b.sits;
            hands = b.hands;
            soft = b.soft;
            climbs = b.climbs;
            heavy = b.heavy;
            aquatic = b.aquatic;
            fireproof = b.fireproof;
            cosmetic = b.cosmetic;
            action = b.action;
            actionLabel = b.actionLabel;
            armor = b.armor;
            damage = b.damage;
            sturdy = b.sturdy;
            sneak = b.sneak;
            step = b.step;
            swim = b.swim;
            jump = b.jump;
            oxygen = b.oxygen;
            hurt = b.hurt;
            cry = b.cry;
            fell = b.fell;
            bite = b.bite;
            ambient = b.ambient;
            behaviour = b.behaviour;
            this.number = number;
        }

        /** The form with a number, or null. */
        public static @Nullable Form of(int key) {
            return WildShapeForms.of(key);
        }

        /** The form with an id, or null. */
        public static @Nullable Form named(String id) {
            return WildShapeForms.named(id);
        }

        /** Built-in and external forms. */
        public static List<Form> values() {
            return WildShapeForms.all();
        }

        /** The form's registered number. */
        public int ordinal() {
            // The number become stores on the body and form(player) reads back.
            return number;
        }

        /** Whether crouching gives the form its low size. */
        public boolean sits() {
            return sits;
        }

        public boolean hands() {
            return hands;
        }

        public boolean flies() {
            // A form flies exactly when flies(...) was called on its builder.
            return flying != null;
        }

        public boolean climbs() {
            return climbs;
        }

        public boolean aquatic() {
            return aquatic;
        }

        public boolean fireproof() {
            return fireproof;
        }

        /** Whether the form has no gameplay body to carry. */
        public boolean cosmetic() {
            // A cosmetic form keeps the vanilla size, shares the human health pool, adds no
            // max-health modifier, is not knocked out when it falls, and may ride.
            return cosmetic;
        }

        public int action() {
            return action;
        }

        public String actionLabel() {
            return actionLabel;
        }

        /// ---- Text: the translation when its English matches the literal, else the literal itself. ----

        public Component nameText() {
            return text("name", name);
        }

        public Component actionText() {
            return text("action", actionLabel);
        }

        public Component titleText() {
            return text("title", title);
        }

        public Component descriptionText() {
            return text("description", description);
        }

        /** The translation key of one field. */
        public String textKey(String field) {
            // For example, the wolf's action label uses the key
            // arcana.wild_shape.form.wolf.action.
            return "arcana.wild_shape.form." + id + "." + field;
        }

        private Component text(String field, String english) {
            // The translation is used only when the literal equals the English of its key, so a
            // form that sets its own title or label shows its own words. The wolf's "Sniff"
            // matches its key and gives a translated component. A null literal gives an empty one.
            String key = textKey(field);
            return english != null && english.equals(ArcanaText.englishOf(key)) ? ArcanaText.tr(key) : Component.literal(english == null ? "" : english);
        }

        /** The speed bonus for an evolution tier. */
        public double pace(int tier) {
            // Out-of-range tiers are clamped: the wolf at tier 5 uses index 2 (+0.6) and at tier
            // -1 uses index 0 (+0.3).
            return pace[Math.clamp(tier, 0, 2)];
        }

        /** The form's own hooks. */
        Behaviour behaviour() {
            return behaviour;
        }

        /** The size for a pose, or null and the vanilla body. */
        public @Nullable EntityDimensions dimensions(Pose pose) {
            if (cosmetic) return null;
            if (stand == null) return null;
            // A form that sits takes the low box only when crouching. Any other form takes the
            // standing box only when standing, and the low box in every other pose. So a swimming
            // wolf is standing size, while a swimming creeper is 1.5 tall.
            return sits() ? pose == Pose.CROUCHING ? low : stand : pose == Pose.STANDING ? stand : low;
        }

        public @Nullable SoundEvent hurt() {
            return hurt == null ? null : hurt.get();
        }

        @Nullable SoundEvent cry() {
            return cry == null ? null : cry.get();
        }

        SoundEvent fell() {
            SoundEvent sound = fell == null ? null : fell.get();
            // Falls back to the mod's shape_fall sound when the form has none or its supplier
            // gives null, so fall always has a sound to play.
            return sound == null ? MagicSounds.sound("shape_fall") : sound;
        }

        @Nullable SoundEvent ambient(ServerPlayer player) {
            return ambient == null ? null : ambient.apply(player);
        }

        SoundEvent bite() {
            SoundEvent sound = bite == null ? null : bite.get();
            // The same fallback applies with the mod's bite sound.
            return sound == null ? MagicSounds.sound("bite") : sound;
        }

        @Override
        public String toString() {
            return id;
        }

        /** Builds a form; a form from another mod is finished with {@link #build()}. */
        public static final class Builder {
            private final String id;
            private String name;
            private String entity, kin, title, description = "", icon = "dog";
            private int tier, level, action = NOTHING;
            private String actionLabel = "";
            private float health = 20, attack, camera = 1;
            private double[] pace = {0, 0, 0};
            @Nullable private float[] flying;
            private EntityDimensions stand, low;
            private boolean sits, hands, soft, climbs, heavy, aquatic, fireproof, cosmetic;
            private double armor, damage, sturdy, sneak, step, swim, jump, oxygen;
            @Nullable private Supplier<SoundEvent> hurt, cry, fell, bite;
            @Nullable private Function<ServerPlayer, SoundEvent> ambient;
            /**
             * An empty Behaviour: every hook keeps its default no-op, and bite returns the amount
             * unchanged.
             */
            private Behaviour behaviour = new Behaviour() {
            };

            public Builder(String id) {
                // The id must be 1 to 32 characters of a-z, 0-9 and _, because it goes into
                // translation keys, cooldown keys and tag keys. An id of "Wolf" or an empty one
                // throws.
                if (id == null || !id.matches("[a-z0-9_]{1,32}"))
                    throw new IllegalArgumentException("A Wild Shape form needs an id of a-z, 0-9 and _: " + id);
                this.id = id;
            }

            /** The creature to mirror, and what the form acts like until said otherwise. */
            public Builder entity(String entity) {
                this.entity = entity;
                // A kin set before entity is kept, and one set after entity replaces the default,
                // so kin(...) holds in either order.
                if (kin == null) kin = entity;
                return this;
            }

            /** What the form counts as; defaults to its entity. */
            public Builder kin(String kin) {
                this.kin = kin;
                return this;
            }

            /** The grimoire option: its title, description and icon. */
            public Builder option(String title, String description, String icon) {
                this.title = title;
                this.description = description;
                this.icon = icon;
                return this;
            }

            /** The unlock tier and level. */
            public Builder opens(int tier, int level) {
                this.tier = tier;
                this.level = level;
                return this;
            }

            /** The English display name; defaults to the id. */
            public Builder name(String name) {
                this.name = name;
                return this;
            }

            public Builder health(float health) {
                this.health = health;
                return this;
            }

            public Builder attack(float attack) {
                this.attack = attack;
                return this;
            }

            /** The camera scale; smaller shapes use a value below one. */
            public Builder camera(float camera) {
                this.camera = camera;
                return this;
            }

            /** Base, mastered and peak speed bonuses. */
            public Builder pace(double base, double master, double maximum) {
                pace = new double[]{base, master, maximum};
                return this;
            }

            public Builder size(EntityDimensions stand, EntityDimensions low) {
                this.stand = stand;
                this.low = low;
                return this;
            }

            /** One width, with the standing and the low height and eye. */
            public Builder size(float width, float height, float eye, float lowHeight, float lowEye) {
                // Both boxes share the width: size(0.6f, 1.7f, 1.445f, 1.5f, 1.27f) gives the same
                // boxes as the creeper's.
                return size(WildShape.box(width, height, eye), WildShape.box(width, lowHeight, lowEye));
            }

            public Builder sits() {
                sits = true;
                return this;
            }

            public Builder hands() {
                hands = true;
                return this;
            }

            public Builder softFall() {
                soft = true;
                return this;
            }

            public Builder aquatic() {
                aquatic = true;
                return this;
            }

            public Builder fireproof() {
                fireproof = true;
                return this;
            }

            /** A look only, without a gameplay body. */
            public Builder cosmetic() {
                cosmetic = true;
                return this;
            }

            public Builder climbs() {
                climbs = true;
                return this;
            }

            /** Heavy forms knock back harder. */
            public Builder heavy() {
                heavy = true;
                return this;
            }

            /** Base, mastered and peak flying speeds. */
            public Builder flies(float base, float master, float maximum) {
                flying = new float[]{base, master, maximum};
                return this;
            }

            /** The form's action and its label. */
            public Builder action(int action, String label) {
                this.action = action;
                actionLabel = label;
                return this;
            }

            public Builder armor(double armor) {
                this.armor = armor;
                return this;
            }

            public Builder damage(double damage) {
                this.damage = damage;
                return this;
            }

            public Builder sturdy(double sturdy) {
                this.sturdy = sturdy;
                return this;
            }

            public Builder sneak(double sneak) {
                this.sneak = sneak;
                return this;
            }

            public Builder step(double step) {
                this.step = step;
                return this;
            }

            public Builder swim(double swim) {
                this.swim = swim;
                return this;
            }

            public Builder jump(double jump) {
                this.jump = jump;
                return this;
            }

            public Builder oxygen(double oxygen) {
                this.oxygen = oxygen;
                return this;
            }

            public Builder sounds(Supplier<SoundEvent> hurt, Supplier<SoundEvent> cry,
                                  Supplier<SoundEvent> fell, Function<ServerPlayer, SoundEvent> ambient) {
                this.hurt = hurt;
                this.cry = cry;
                this.fell = fell;
                this.ambient = ambient;
                return this;
            }

            /** The sound a bite makes. */
            public Builder bite(Supplier<SoundEvent> bite) {
                this.bite = bite;
                return this;
            }

            public Builder behaviour(Behaviour behaviour) {
                // A null behaviour throws here rather than when a hook is later called.
                this.behaviour = Objects.requireNonNull(behaviour);
                return this;
            }

            /** Validates a form from another mod. */
            public Form build() {
                // An external form must name a creature, both sizes and a grimoire option, and
                // must unlock at tier 0 to 2 and level 0 to 10; a tier of 3 throws. It is built
                // with number -1.
                if (entity == null) throw new IllegalStateException("A Wild Shape form from another mod needs its creature: " + id);
                if (stand == null || low == null) throw new IllegalStateException("A Wild Shape form from another mod needs its size: " + id);
                if (title == null) throw new IllegalStateException("A Wild Shape form from another mod needs its grimoire option: " + id);
                if (tier < 0 || tier > 2 || level < 0 || level > 10) throw new IllegalStateException("Invalid Wild Shape unlock: " + id);
                return new Form(this, -1);
            }

            private Form build(int number) {
                // Skips validation. In this class, only the built-in constants call it, each with
                // its fixed number.
                return new Form(this, number);
            }
        }
    }

    /** A form's own hooks. */
    public interface Behaviour {
        /**
         * Runs at the end of WildShape.become, after the modifiers, health and pose are set, with
         * the clamped tier.
         */
        default void become(ServerPlayer player, int tier) {
        }

        /**
         * Runs from WildShape.leave, before flight is restored and any fall is reset.
         */
        default void leave(ServerPlayer player) {
        }

        /**
         * Runs on every passive tick from live, after the cat and creeper hooks.
         */
        default void tick(ServerPlayer player, int tier) {
        }

        /**
         * Runs on an action press for ACTS forms, and only while the sniff cooldown key has run
         * out.
         */
        default void act(ServerPlayer player, int tier) {
        }

        /** Adjusts a bite's damage. */
        default float bite(ServerPlayer player, Entity target, float amount, int tier) {
            // Gets the damage already scaled by mastery and charge; what it returns is the amount
            // passed to target.hurt.
            return amount;
        }

        /** After a bite lands. */
        default void bit(ServerPlayer player, Entity target, float charge, int tier) {
        }
    }

    public static EntityDimensions box(float width, float height, float eye) {
        // A scalable box lets fits and the game scale it by the player's scale. The eye height is
        // set apart from the height.
        return EntityDimensions.scalable(width, height).withEyeHeight(eye);
    }

    /**
     * Ticks by tier: 8, 6 and 4 seconds between sniffs.
     */
    private static final int[] SNIFF_COOLDOWN = {160, 120, 80};
    /**
     * Paid through ManaPool.pay, together with starting the cooldown.
     */
    private static final int SNIFF_COST = 3;
    /**
     * 200 ticks, before the scouting upgrade factor is applied.
     */
    private static final int SCENT_TICKS = 10 * 20;
    /**
     * Rest after a fall or a blast, by tier: 60, 45 and 30 seconds.
     */
    private static final int[] KNOCKOUT = {1200, 900, 600};
    /**
     * Set under the SPELL key after each change of shape; settling refuses reshape and check until
     * it runs out.
     */
    public static final int TRANSFORM_COOLDOWN = 10 * 20;

    /**
     * Radius factor by tier, used in blast.
     */
    private static final double[] BLAST = {1.0, 1.2, 1.5};
    /**
     * After a sound, the ambient counter is set to minus this, so no other sound can come for 240
     * ticks.
     */
    private static final int AMBIENT = 240;

    /**
     * Fixed ids let a modifier be updated in place, removed by strip, or added again without
     * stacking.
     */
    private static final ResourceLocation HEALTH = MagicContent.id("wild_shape_health");
    private static final ResourceLocation SPEED = MagicContent.id("wild_shape_speed");
    private static final ResourceLocation ARMOR = MagicContent.id("wild_shape_armor");
    private static final ResourceLocation DAMAGE = MagicContent.id("wild_shape_damage");
    private static final ResourceLocation FALL = MagicContent.id("wild_shape_fall");
    private static final ResourceLocation FLIGHT = MagicContent.id("wild_shape_flight");
    private static final ResourceLocation STURDY = MagicContent.id("wild_shape_sturdy");
    private static final ResourceLocation SNEAK = MagicContent.id("wild_shape_sneak");
    private static final ResourceLocation STEP = MagicContent.id("wild_shape_step");
    private static final ResourceLocation SWIM = MagicContent.id("wild_shape_swim");
    private static final ResourceLocation JUMP = MagicContent.id("wild_shape_jump");
    private static final ResourceLocation OXYGEN = MagicContent.id("wild_shape_oxygen");

    /** The key of the saved shape data in the player's persistent data. */
    static final String SAVED = "arcana_wild_shape";

    /** Until when each lit fuse is held. */
    private static final Map<UUID, Long> fuses = new HashMap<>();

    /** Ticks since each player's last ambient sound. */
    private static final Map<UUID, Integer> noises = new HashMap<>();

    private WildShape() {

    }

    /**
     * The form number of a body, 0 when human.
     */
    public static int form(Player player) {
        // Reads the number that the body keeps through the Shapeshifter interface; a Player that
        // does not implement it makes the cast throw.
        return ((Shapeshifter) player).arcana$form();
    }

    /**
     * Shorthand for {@code Form.of(form(player))}.
     */
    public static Form current(Player player) {
        return Form.of(form(player));
    }

    public static boolean shaped(Player player) {
        return form(player) != HUMAN;
    }

    /**
     * The creeper fuse's current charge.
     */
    public static int charge(Player player) {
        // Runs from 0 to FUSE; fuse and blast write it.
        return ((Shapeshifter) player).arcana$charge();
    }

    /**
     * The size of a form in a pose, or null for the vanilla body.
     */
    public static EntityDimensions dimensions(int form, Pose pose) {
        return Form.of(form).dimensions(pose);
    }

    /**
     * Whether Wild Shape is held as a passive.
     */
    public static boolean active(ServerPlayer player) {
        return MagicServer.INSTANCE.profile(player).passives.contains(SPELL);
    }

    /**
     * The cooldown key a fallen form rests under.
     */
    public static String knockout(Form form) {
        // For example, the wolf rests under "arcana:wild_shape/wolf". This key is apart from
        // SPELL, so one fallen form does not block the others.
        return SPELL + "/" + form.id;
    }

    /**
     * The passive's hooks: taking the form, living in it and leaving it.
     */
    static final PassiveHooks HOOKS = new PassiveHooks() {
        @Override
        public void enable(ServerPlayer player, MagicCatalog.Spell spell) {
            WildShape.begin(player);
        }

        @Override
        public boolean tick(ServerPlayer player) {
            // Runs live on each passive tick and always returns true.
            WildShape.live(player);
            return true;
        }

        @Override
        public void disable(ServerPlayer player, boolean recoil, boolean quiet) {
            // recoil is not used here; quiet decides whether shape_off plays.
            WildShape.unshape(player, quiet);
        }

        @Override
        public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
            return ArcanaText.tr("arcana.wild_shape.released");
        }
    };

    private static long now(ServerPlayer player) {
        // Uses the overworld clock, so saved times and fuse deadlines compare the same way in any
        // dimension.
        return player.server.overworld().getGameTime();
    }

    private static int tier(ServerPlayer player) {
        // Evolution tiers above 2 use the last entry of every per-tier array.
        return Math.clamp(SpellEvolution.tier(player, SPELL), 0, 2);
    }

    private static Shapeshifter body(Player player) {
        return (Shapeshifter) player;
    }

    /**
     * The form picked among the spell's variants, the wolf by default.
     */
    static Form chosen(ServerPlayer player) {
        // Falls back to the wolf at each step: a missing spell, no chosen variant, or a variant id
        // that names no form.
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(SPELL);
        MagicCatalog.Variant variant = spell == null ? null : SpellVariants.chosen(MagicServer.INSTANCE.profile(player), spell);
        Form form = variant == null ? null : Form.named(variant.id());
        return form == null ? Form.WOLF : form;
    }

    /**
     * Why the form cannot be taken, or null and go ahead: no disguise picked, a form still at rest, or no room for the body.
     */
    @Nullable
    static Component refusal(ServerPlayer player, Form form) {
        // A cosmetic form needs a disguise selected first.
        if (form.cosmetic() && !WildShapeDisguises.hasSelection(player))
            return ArcanaText.tr("arcana.wild_shape.refusal.disguise");
        long resting = ManaPool.remaining(player, knockout(form));
        // Rest of 20 ticks or less is let through; 45 ticks left reports ceil(45 / 20) = 3
        // seconds.
        if (resting > 20) return ArcanaText.tr("arcana.wild_shape.refusal.recovering", form.nameText(), (int) Math.ceil(resting / 20.0));
        return fits(player, form) ? null : ArcanaText.tr("arcana.wild_shape.refusal.no_room", form.nameText());
    }

    /**
     * The wait left after the last change of shape, or null.
     */
    @Nullable
    private static Component settling(ServerPlayer player) {
        long wait = ManaPool.remaining(player, SPELL);
        // Any wait above zero blocks; 1 tick left still reports 1 second.
        return wait > 0 ? ArcanaText.tr("arcana.wild_shape.refusal.settling", (int) Math.ceil(wait / 20.0)) : null;
    }

    /**
     * Throws when the chosen form cannot be taken now.
     */
    public static void check(ServerPlayer player) {
        // The settling wait is checked before the chosen form's own refusal, so only one reason is
        // thrown.
        Component refusal = settling(player);
        if (refusal == null) refusal = refusal(player, chosen(player));
        if (refusal != null) throw Refusal.of(refusal);
    }

    /**
     * Whether any pose of the form fits where the player stands.
     */
    private static boolean fits(ServerPlayer player, Form form) {
        if (form.dimensions(Pose.STANDING) == null) return true; // the vanilla body stays

        // The form fits if any of the three poses has room. Each box is scaled by the player's
        // scale and shrunk by a hair, so a box that only touches a wall does not count as a
        // collision.
        for (Pose pose : new Pose[]{Pose.STANDING, Pose.CROUCHING, Pose.SWIMMING}) {
            EntityDimensions size = form.dimensions(pose).scale(player.getScale());
            if (player.level().noCollision(player, size.makeBoundingBox(player.position()).deflate(1.0E-7)))
                return true;
        }
        return false;
    }

    /// ---- Becoming and unbecoming. ----

    /**
     * Takes the chosen form when the passive starts, if nothing stops it.
     */
    private static void begin(ServerPlayer player) {
        // A refusal ends the passive with its message instead of throwing, and the player stays
        // human.
        Form form = chosen(player);
        Component refusal = refusal(player, form);
        if (refusal != null) {
            MagicServer.INSTANCE.endPassiveWith(player, SPELL, false, refusal);
            return;
        }
        become(player, form);
    }

    /**
     * Changing shape during the hold.
     */
    public static void reshape(ServerPlayer player, String id) {
        // Unlike begin, refusals here throw. Choosing the current form does nothing, and a lit
        // fuse (charge above 0) blocks any change before the other checks run.
        Form form = Form.named(id);
        if (form == null) throw ArgRefusal.of("arcana.wild_shape.refusal.unknown");
        if (form == current(player)) return;
        if (charge(player) > 0) throw Refusal.of("arcana.wild_shape.refusal.fuse_lit");

        Component refusal = settling(player);
        if (refusal == null) refusal = refusal(player, form);
        if (refusal != null) throw Refusal.of(refusal);

        become(player, form);
    }

    private static void become(ServerPlayer player, Form form) {
        // Order matters. The old form's health and time are saved and its side effects undone
        // before the form number changes. The number is set before refreshDimensions so the new
        // size applies. strip runs before any modifier is added, so the max-health modifier added
        // with addTransientModifier never meets its own id still applied, which the vanilla
        // attribute instance rejects.
        CompoundTag data = player.getPersistentData();
        CompoundTag saved = data.getCompound(SAVED);
        migrate(saved);
        Form was = current(player);
        // Human health is recorded when leaving the human body or a cosmetic form, which shares
        // the human pool; a real form keeps its own under its id.
        if (was == Form.HUMAN || was.cosmetic()) saved.putFloat("human", player.getHealth());
        if (was != Form.HUMAN) {
            // Negative health is saved as 0.
            saved.putFloat(was.id, Math.max(0.0f, player.getHealth()));
            saved.putLong(was.id + "At", now(player));
            leave(player, was, saved);
        }
        player.stopUsingItem();
        // A shaped body is not left in a bed; useBlock also refuses beds.
        if (player.isSleeping()) player.stopSleepInBed(true, true);

        body(player).arcana$form(form.ordinal());
        body(player).arcana$charge(0);
        player.refreshDimensions();
        strip(player);
        int tier = tier(player);

        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        float max = (float) (form.health * SpellEvolution.upgrade(player, SPELL).health());
        // The modifier is the gap from the base value: a base of 20 and a wolf maximum of 40, with
        // an upgrade factor of 1, adds +20. Cosmetic forms add none and keep the human maximum.
        if (!form.cosmetic()) health.addTransientModifier(new AttributeModifier(HEALTH, max - health.getBaseValue(), Operation.ADD_VALUE));

        // Each modifier is added only when the form's value is non-zero, and add skips any
        // attribute the player lacks.
        if (form.pace(tier) != 0) add(player, Attributes.MOVEMENT_SPEED, SPEED, form.pace(tier), Operation.ADD_MULTIPLIED_BASE);
        // An amount of -1 with ADD_MULTIPLIED_TOTAL multiplies the final value by zero, so a soft
        // form takes no fall damage.
        if (form.soft) add(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL, -1, Operation.ADD_MULTIPLIED_TOTAL);
        if (form.armor != 0) add(player, Attributes.ARMOR, ARMOR, form.armor, Operation.ADD_VALUE);
        if (form.damage != 0) add(player, Attributes.ATTACK_DAMAGE, DAMAGE, form.damage, Operation.ADD_VALUE);
        // A value of 1 on NeoForge's creative flight attribute lets the form fly.
        if (form.flies()) add(player, NeoForgeMod.CREATIVE_FLIGHT, FLIGHT, 1, Operation.ADD_VALUE);
        if (form.sturdy != 0) add(player, Attributes.KNOCKBACK_RESISTANCE, STURDY, form.sturdy, Operation.ADD_VALUE);
        if (form.sneak != 0) add(player, Attributes.SNEAKING_SPEED, SNEAK, form.sneak, Operation.ADD_VALUE);
        if (form.step != 0) add(player, Attributes.STEP_HEIGHT, STEP, form.step, Operation.ADD_VALUE);
        if (form.swim != 0) add(player, NeoForgeMod.SWIM_SPEED, SWIM, form.swim, Operation.ADD_MULTIPLIED_BASE);
        if (form.jump != 0) add(player, Attributes.JUMP_STRENGTH, JUMP, form.jump, Operation.ADD_MULTIPLIED_BASE);
        if (form.oxygen != 0) add(player, Attributes.OXYGEN_BONUS, OXYGEN, form.oxygen, Operation.ADD_VALUE);

        // A form comes back with the health it has rested to; a cosmetic one keeps the human health.
        player.setHealth(form.cosmetic() ? Math.clamp(saved.getFloat("human"), 1.0f, player.getMaxHealth()) : rested(player, saved, form, max));
        if (form.flies()) {
            Abilities abilities = player.getAbilities();
            // The human flying speed is saved only once. When a flier is left first, leave
            // restores the speed and clears the saved value, so the speed saved here is the human
            // one again.
            if (!saved.contains("flyingSpeed")) saved.putFloat("flyingSpeed", abilities.getFlyingSpeed());
            abilities.setFlyingSpeed(form.flying[tier]);
            player.onUpdateAbilities();
        }
        // unshape and cloned read this flag alongside the current form's own cosmetic setting.
        saved.putBoolean("cosmetic", form.cosmetic());
        data.put(SAVED, saved);

        // The pose is chosen after the size, modifiers and health are settled.
        stand(player);
        if (form == Form.CAT) Guard.run("Wild Shape", player, () -> WildShapeKin.scare(player));
        if (form == Form.ZOMBIE) Guard.run("Wild Shape", player, () -> WildShapeKin.blend(player));
        Guard.run("Wild Shape", player, () -> form.behaviour().become(player, tier));
        MagicSounds.at(player, "shape_on");
        SoundEvent cry = form.cry();
        if (cry != null) player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            cry, SoundSource.PLAYERS, form == Form.WARDEN ? 0.8f : 1.0f, 1.0f);
        // Starts the settling wait that reshape and check honour.
        ManaPool.cooldown(player, SPELL, TRANSFORM_COOLDOWN);
    }

    private static void add(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id, double amount, Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null)
            return;
        // addOrUpdate replaces a modifier with the same id, so calling add twice does not stack.
        instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
    }

    /**
     * Removes every modifier a form may have granted.
     */
    private static void strip(ServerPlayer player) {
        remove(player, Attributes.MAX_HEALTH, HEALTH);
        remove(player, Attributes.MOVEMENT_SPEED, SPEED);
        remove(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL);
        remove(player, Attributes.ARMOR, ARMOR);
        remove(player, Attributes.ATTACK_DAMAGE, DAMAGE);
        remove(player, NeoForgeMod.CREATIVE_FLIGHT, FLIGHT);
        remove(player, Attributes.KNOCKBACK_RESISTANCE, STURDY);
        remove(player, Attributes.SNEAKING_SPEED, SNEAK);
        remove(player, Attributes.STEP_HEIGHT, STEP);
        remove(player, NeoForgeMod.SWIM_SPEED, SWIM);
        remove(player, Attributes.JUMP_STRENGTH, JUMP);
        remove(player, Attributes.OXYGEN_BONUS, OXYGEN);
    }

    private static void remove(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null)
            return;
        instance.removeModifier(id);
    }

    /**
     * Undoes a form's own side effects on the player leaving it.
     */
    private static void leave(ServerPlayer player, Form form, CompoundTag saved) {
        // Drops any held fuse deadline when leaving the creeper.
        if (form == Form.CREEPER) fuses.remove(player.getUUID());
        if (form == Form.ZOMBIE) Guard.always("Wild Shape", player, () -> WildShapeKin.release(player));
        Guard.always("Wild Shape", player, () -> form.behaviour().leave(player));
        if (form.flies()) restoreFlight(player, saved);
        // Only forms that fly, fall softly or climb get the spared landing, and only when airborne
        // outside creative and spectator.
        if (form.flies() || form.soft || form.climbs()) {
            // Distance fallen in the form does not carry over, and the landing is spared.
            if (!player.onGround() && !player.isCreative() && !player.isSpectator()) {
                player.resetFallDistance();
                WindFlight.spareLanding(player);
                // Slow falling for 100 ticks at amplifier 0, with hidden particles and a shown
                // icon.
                if (form.flies()) player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false, true));
            }
        }
    }

    private static void restoreFlight(ServerPlayer player, CompoundTag saved) {
        // Without a saved speed this does nothing, so a second call changes nothing.
        if (!saved.contains("flyingSpeed"))
            return;

        player.getAbilities().setFlyingSpeed(saved.getFloat("flyingSpeed"));
        saved.remove("flyingSpeed");
        // The abilities update is sent only when the player has a connection.
        if (player.connection != null)
            player.onUpdateAbilities();
    }

    /**
     * Moves health saved under the old dog key to the wolf.
     */
    private static void migrate(CompoundTag saved) {
        if (!saved.contains("dog"))
            return;
        // Existing wolf data wins; the dog keys are dropped either way.
        if (!saved.contains("wolf")) {
            saved.putFloat("wolf", saved.getFloat("dog"));
            saved.putLong("wolfAt", saved.getLong("dogAt"));
        }
        saved.remove("dog");
        saved.remove("dogAt");
    }

    private static float rested(ServerPlayer player, CompoundTag saved, Form form, float max) {
        // A form never taken before starts at full health.
        if (!saved.contains(form.id))
            return max;
        // Elapsed overworld ticks divided by 20, never negative. The result is at least 1, so a
        // form saved at 0 comes back with 1 health.
        float seconds = Math.max(0, now(player) - saved.getLong(form.id + "At")) / 20f;
        return Math.clamp(saved.getFloat(form.id) + seconds * RECOVERY, 1.0f, max);
    }

    /**
     * Saves the form's health (0 during a knockout) and sets the body to HUMAN before leave and
     * refreshDimensions. It then restores flight, strips modifiers, clears per-player state and
     * puts back the human health.
     */
    private static void unshape(ServerPlayer player, boolean quiet) {
        CompoundTag data = player.getPersistentData();
        CompoundTag saved = data.getCompound(SAVED);
        migrate(saved);
        Form was = current(player);
        // A cosmetic form shares the human health.
        if (was.cosmetic() || saved.getBoolean("cosmetic")) saved.putFloat("human", player.getHealth());
        saved.remove("cosmetic");
        if (was != Form.HUMAN) {
            // fallen marks a knockout in progress, so the form is saved empty and must rest back
            // up.
            saved.putFloat(was.id, fallen.contains(player.getUUID()) ? 0 : Math.max(0.0f, player.getHealth()));
            saved.putLong(was.id + "At", now(player));
            body(player).arcana$form(HUMAN); // before refreshDimensions, so the human size is used
            body(player).arcana$charge(0);
            leave(player, was, saved);
            ManaPool.cooldown(player, SPELL, TRANSFORM_COOLDOWN);
        }
        // Restoring flight, strip and the map clears also run when the body is already human,
        // which lets joined clear data left on a human body.
        restoreFlight(player, saved);
        strip(player);
        fuses.remove(player.getUUID());
        noises.remove(player.getUUID());
        WildShapeHearing.forget(player.getUUID());

        // Skipped while health is 0 or below, which is why fall sets health to 1 first. The value
        // is clamped to 1..max after strip has removed the form's max-health modifier.
        if (saved.contains("human") && player.getHealth() > 0) player.setHealth(Math.clamp(saved.getFloat("human"), 1.0f, player.getMaxHealth()));
        saved.remove("human");
        data.put(SAVED, saved);

        // A body that was human needs no resize, pose or sound.
        if (was == Form.HUMAN) return;
        player.refreshDimensions();
        stand(player);
        if (!quiet) MagicSounds.at(player, "shape_off");
    }

    /**
     * Takes the first pose that fits: standing, then crouching, then swimming.
     */
    private static void stand(ServerPlayer player) {
        // If no pose fits, the pose is left as it was.
        for (Pose pose : new Pose[]{Pose.STANDING, Pose.CROUCHING, Pose.SWIMMING}) {
            if (!player.level().noCollision(player, player.getDimensions(pose).makeBoundingBox(player.position()).deflate(1.0E-7)))
                continue;
            player.setPose(pose);
            return;
        }
    }

    /**
     * Players being knocked out, whose form is saved with no health left.
     */
    private static final Set<UUID> fallen = new HashSet<>();

    /**
     * In a shape, running out of health is a knockout.
     */
    public static void hurt(ServerPlayer player, DamageSource source) {
        // Acts only once health has reached 0 in a real, non-cosmetic form.
        if (!shaped(player) || current(player).cosmetic()
            || player.getHealth() > 0)
            return;

        fall(player, source);
    }

    /**
     * Turns a death in a shape into a knockout, except for a generic kill.
     */
    public static void died(ServerPlayer player, LivingDeathEvent event) {
        if (!shaped(player) || current(player).cosmetic())
            return;

        // The death is cancelled except for a generic kill, which fall turns into a plain end of
        // the shape; that death is not cancelled.
        if (!event.getSource().is(DamageTypes.GENERIC_KILL)) event.setCanceled(true);
        fall(player, event.getSource());
    }

    private static void fall(ServerPlayer player, DamageSource source) {
        if (source.is(DamageTypes.GENERIC_KILL)) {
            // A generic kill ends the shape outright.
            MagicServer.INSTANCE.endPassive(player, SPELL, false, null);
            // If ending the passive left the body shaped, unshape runs directly and without sound.
            if (shaped(player)) unshape(player, true);
            return;
        }
        Form form = current(player);
        // Health is set to 1 before the knockout so that unshape restores the human health, which
        // it does only above 0.
        player.setHealth(1.0f);
        knockOut(player, form, ArcanaText.tr("arcana.wild_shape.fell", form.nameText()));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), form.fell(), SoundSource.PLAYERS, 1.0f, 1.0f);
        player.serverLevel().sendParticles(ParticleTypes.POOF, player.getX(), player.getY() + 0.6, player.getZ(),
            24, 0.35, 0.4, 0.35, 0.06);
    }

    private static void knockOut(ServerPlayer player, Form form, Component message) {
        // The tier is read before the passive ends.
        int tier = tier(player);
        // fallen is set only while the passive ends, and finally removes it even if that throws,
        // so a later normal unshape saves real health.
        fallen.add(player.getUUID());
        try {
            MagicServer.INSTANCE.endPassiveWith(player, SPELL, false, message);
            if (shaped(player)) unshape(player, false);
        } finally {
            fallen.remove(player.getUUID());
        }
        // The rest starts after unshape, keyed by the form that fell and lasting KNOCKOUT for the
        // tier.
        ManaPool.cooldown(player, knockout(form), KNOCKOUT[tier]);
    }

    public static void joined(ServerPlayer player) {
        CompoundTag saved = player.getPersistentData().getCompound(SAVED);
        // A flier saved mid-air is spared its landing.
        if (saved.contains("flyingSpeed") && !player.onGround() && !player.isCreative()) WindFlight.spareLanding(player);
        // Nothing is undone when the passive is still held, or when neither human health nor a
        // flying speed was saved; otherwise the leftover shape is undone without sound.
        if (MagicServer.INSTANCE.profile(player).passives.contains(SPELL)
            || !saved.contains("human") && !saved.contains("flyingSpeed"))
            return;

        // A shape left over without the passive is undone.
        unshape(player, true);
    }

    /**
     * Carries the saved shape data over to the new player entity after death or dimension travel.
     */
    public static void cloned(ServerPlayer old, ServerPlayer player, boolean death) {
        // Works on a copy of the old entity's tag and writes the result to the new entity.
        CompoundTag saved = old.getPersistentData().getCompound(SAVED).copy();
        migrate(saved);
        // After travel only: the new entity gets the saved human health, or the old entity's
        // health when a cosmetic form was worn, clamped to 1..max.
        if (!death && saved.contains("human"))
            player.setHealth(Math.clamp(!current(old).cosmetic() && !saved.getBoolean("cosmetic") ? saved.getFloat("human") : old.getHealth(), 1.0f, player.getMaxHealth()));
        Form was = current(old);
        if (was != Form.HUMAN) {
            // A death saves the form at 0, so it must rest back up like a knockout.
            saved.putFloat(was.id, death ? 0 : Math.max(0.0f, old.getHealth()));
            saved.putLong(was.id + "At", now(old));
        }
        // Human health and the cosmetic flag are not carried to the new entity's tag.
        saved.remove("human");
        saved.remove("cosmetic");

        // The saved flying speed goes back to the new entity.
        if (saved.contains("flyingSpeed")) {
            player.getAbilities().setFlyingSpeed(saved.getFloat("flyingSpeed"));
            saved.remove("flyingSpeed");
        }
        player.getPersistentData().put(SAVED, saved);

        // After travel, the form's modifiers are set and then cleared on the copy.
        if (!death) {
            // Each id is first added at 0 and then removed by strip, leaving the new entity
            // without any of these modifiers.
            add(player, Attributes.MAX_HEALTH, HEALTH, 0, Operation.ADD_VALUE);
            add(player, Attributes.MOVEMENT_SPEED, SPEED, 0, Operation.ADD_VALUE);
            add(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL, 0, Operation.ADD_VALUE);
            add(player, Attributes.ARMOR, ARMOR, 0, Operation.ADD_VALUE);
            add(player, Attributes.ATTACK_DAMAGE, DAMAGE, 0, Operation.ADD_VALUE);
            add(player, NeoForgeMod.CREATIVE_FLIGHT, FLIGHT, 0, Operation.ADD_VALUE);
            add(player, Attributes.KNOCKBACK_RESISTANCE, STURDY, 0, Operation.ADD_VALUE);
            add(player, Attributes.SNEAKING_SPEED, SNEAK, 0, Operation.ADD_VALUE);
            add(player, Attributes.STEP_HEIGHT, STEP, 0, Operation.ADD_VALUE);
            add(player, NeoForgeMod.SWIM_SPEED, SWIM, 0, Operation.ADD_VALUE);
            add(player, Attributes.JUMP_STRENGTH, JUMP, 0, Operation.ADD_VALUE);
            add(player, Attributes.OXYGEN_BONUS, OXYGEN, 0, Operation.ADD_VALUE);
            strip(player);
        }
    }

    // A shape without the passive is undone.
    public static void reconcile(ServerPlayer player) {
        if (shaped(player) && !active(player)) unshape(player, false);
    }

    /**
     * Clears every per-player map here and the hearing state, without touching the body or the
     * saved tag.
     */
    public static void forget(UUID player) {
        fallen.remove(player);
        fuses.remove(player);
        noises.remove(player);
        WildShapeHearing.forget(player);
    }

    /// ---- While you are one of them. ----

    /**
     * Runs on every passive tick while the spell is held.
     */
    private static void live(ServerPlayer player) {
        Form form = current(player);
        // Without hands only food may be used.
        if (!form.hands() && player.isUsingItem() && !edible(player.getUseItem())) player.stopUsingItem();

        // Elytra gliding is stopped for any real form.
        if (player.isFallFlying() && !form.cosmetic())
            player.stopFallFlying();

        if (form == Form.CAT) WildShapeKin.hiss(player);
        if (form == Form.CREEPER) fuse(player);

        form.behaviour().tick(player, tier(player));

        noise(player, form);
    }

    /**
     * Plays the form's ambient sound, more likely the longer it has been quiet.
     */
    private static void noise(ServerPlayer player, Form form) {
        // count rises by one each tick, and the sound plays with a chance of count in 1000. For
        // example, 260 ticks after a reset the count is 20, a 2% chance per tick. The reset to
        // -240 happens before the null check, so a silent form such as the creeper only restarts
        // its wait.
        int count = noises.merge(player.getUUID(), 1, Integer::sum);
        if (player.getRandom().nextInt(1000) >= count) return;
        noises.put(player.getUUID(), -AMBIENT);
        SoundEvent sound = form.ambient(player);
        if (sound == null) return;

        // The pitch varies randomly between 0.8 and 1.2.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound,
            SoundSource.PLAYERS, 0.7f, (player.getRandom().nextFloat() - player.getRandom().nextFloat()) * 0.2f + 1);
    }

    /**
     * The form's action; a negative slot is a release.
     */
    public static void act(ServerPlayer player, int slot) {
        // Ignored unless the passive is held and the body is shaped.
        if (!active(player) || !shaped(player)) return;

        Form form = current(player);
        switch (form.action()) {
            case SNIFFS -> {
                if (slot >= 0) sniff(player);
            }

            case IGNITES -> {
                // A release (negative slot) drops the fuse at once. A press holds it for 10 ticks
                // of game time, and fuse counts it as held until then, so repeated presses keep it
                // held.
                if (slot < 0) fuses.remove(player.getUUID());
                else fuses.put(player.getUUID(), now(player) + 10);
            }

            case ACTS -> {
                // SPELL plus "_sniff" is the same string as SNIFF, so the ACTS hook waits on the
                // sniff's cooldown.
                if (slot >= 0 && ManaPool.remaining(player, SPELL + "_sniff") <= 0) form.behaviour().act(player, tier(player));
            }
        }
    }

    /**
     * Swells a held fuse and cools a released one; a full fuse blows.
     */
    private static void fuse(ServerPlayer player) {
        // The charge moves one step per tick, up when held and down otherwise, within 0..FUSE.
        // Held from 0, the fuse primes on the first step and blows on the 30th, a second and a
        // half later.
        Long until = fuses.get(player.getUUID());
        boolean held = until != null && now(player) <= until;
        int swell = charge(player);
        int next = Math.clamp(swell + (held ? 1 : -1), 0, FUSE);
        if (next == swell) return;

        // The priming sound and game event fire only when the charge leaves 0.
        if (swell == 0) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.0f, 0.5f);
            player.gameEvent(GameEvent.PRIME_FUSE);
        }
        body(player).arcana$charge(next);
        if (next >= FUSE) blast(player);
    }

    private static void blast(ServerPlayer player) {
        // The fuse state is cleared before the explosion.
        fuses.remove(player.getUUID());
        body(player).arcana$charge(0);

        // For example, mastery level 10, tier 2 and an output factor of 1 give 3.0 × 1.3 × 1.5 =
        // 5.85 blocks.
        double radius = 3.0 * (1 + 0.03 * SpellMastery.level(player, SPELL)) * BLAST[tier(player)] * SpellOutput.factor(player, SPELL);
        ArcanaExplosions.explode(player, player, player.position(), radius, Math.clamp(tier(player), 0, 2));

        // A small hop up from the blast.
        player.setDeltaMovement(player.getDeltaMovement().add(0, 0.35, 0));
        // hurtMarked makes the server send the new velocity to the client.
        player.hurtMarked = true;

        SpellMastery.award(player, SPELL, 3);

        // The spent creeper rests before it can be taken again.
        knockOut(player, Form.CREEPER, ArcanaText.tr("arcana.wild_shape.creeper_spent"));
        // The hop's fall is reset and softened with 50 ticks of slow falling, with the same flags
        // as the flier's landing.
        player.resetFallDistance();
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 50, 0, false, false, true));
    }

    /// ---- What a body without hands can use. ----

    /**
     * Food is the one item a form without hands may use.
     */
    public static boolean edible(ItemStack stack) {
        return stack.has(DataComponents.FOOD);
    }

    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        // Forms without hands may use only food; any other item fails.
        if (shaped(event.getEntity()) && !current(event.getEntity()).hands() && !edible(event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (!shaped(player) || current(player).cosmetic()) return;

        BlockState state = event.getLevel().getBlockState(event.getPos());
        // Beds are refused to every real form, with hands or without.
        if (state.getBlock() instanceof BedBlock) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        // An empty hand, or a form with hands, interacts normally.
        if (event.getItemStack().isEmpty() || current(player).hands()) return;

        event.setCanceled(true);
        InteractionResult result = InteractionResult.PASS;
        // Only the main hand, and not with secondary use, may touch the block, and only as an
        // empty hand would.
        if (event.getHand() == InteractionHand.MAIN_HAND && !player.isSecondaryUseActive())
            result = state.useWithoutItem(event.getLevel(), player, event.getHitVec());
        // The block may still answer as to an empty hand; the held item is never used.
        event.setCancellationResult(result.consumesAction() ? result : InteractionResult.PASS);
    }

    /**
     * A form without hands cannot dig with a held item.
     */
    public static void dig(PlayerEvent.BreakSpeed event) {
        ItemStack held = event.getEntity().getMainHandItem();
        // Cancelled when a form without hands holds a non-food item in the main hand; an empty
        // hand or food still digs.
        if (shaped(event.getEntity()) && !current(event.getEntity()).hands() && !held.isEmpty() && !edible(held)) event.setCanceled(true);
    }

    /**
     * Whether a form without hands is refused the held item on an entity.
     */
    public static boolean refusesEntity(Player player, ItemStack held) {
        return shaped(player) && !current(player).hands() && !held.isEmpty() && !edible(held);
    }

    /**
     * A form with a body cannot ride.
     */
    public static void mount(EntityMountEvent event) {
        if (!event.isMounting() || event.getLevel().isClientSide) return;
        // Only mounting on the server side is refused, and only for real forms.
        if (event.getEntityMounting() instanceof Player player
            && shaped(player) && !current(player).cosmetic())
            event.setCanceled(true);
    }

    /**
     * A form without hands bites instead of striking.
     */
    public static void attack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (!shaped(player)) return;

        Form form = current(player);
        if (form.hands()) {
            // A handed form fights normally and still earns combat mastery.
            if (player instanceof ServerPlayer server && event.getTarget().isAttackable())
                SpellMastery.combat(server, SPELL);
            return;
        }

        // Forms without hands never strike: the vanilla attack is cancelled, and a form with no
        // attack, such as the creeper, does nothing more.
        event.setCanceled(true);
        if (form.attack <= 0 || !(player instanceof ServerPlayer server)) return;
        bite(server, event.getTarget(), form);
    }

    private static void bite(ServerPlayer player, Entity target, Form form) {
        // Targets that cannot be attacked or that refuse the interaction are skipped before the
        // attack charge is spent.
        if (!target.isAttackable() || target.skipAttackInteraction(player)) return;

        // The charge is read and then reset, as with a vanilla swing.
        float charge = player.getAttackStrengthScale(0.5f);
        player.resetAttackStrengthTicker();

        // Damage is attack × mastery factor × (0.2 + 0.8 × charge²). The wolf at charge 0.5 with a
        // factor of 1 deals 4 × 0.4 = 1.6, and 4 at full charge.
        float amount = form.behaviour().bite(player, target,
            (float) (form.attack * SpellMastery.damage(player, SPELL)) * (0.2f + charge * charge * 0.8f),
            tier(player));
        // A blocked or cancelled hurt stops here, with no knockback, sound, hook or mastery.
        if (!target.hurt(player.damageSources().playerAttack(player), amount)) return;

        // Knockback along the look, harder for heavy forms and full charges.
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        // For example, the warden at charge 0.95 pushes 1.3, and the wolf at 0.5 pushes 0.3.
        double push = form.heavy ? (charge > 0.9f ? 1.3 : 0.7) : (charge > 0.9f ? 0.6 : 0.3);
        if (target instanceof LivingEntity living) living.knockback(push, Mth.sin(yaw), -Mth.cos(yaw));
        player.setLastHurtMob(target);
        player.causeFoodExhaustion(0.1f);

        RandomSource random = player.getRandom();
        // The cat's bite is quieter and higher pitched than every other form's.
        if (form == Form.CAT) player.level().playSound(null, target.getX(), target.getY(), target.getZ(),
            form.bite(), SoundSource.PLAYERS, 0.6f, 1.2f + random.nextFloat() * 0.2f);
        else player.level().playSound(null, target.getX(), target.getY(), target.getZ(),
            form.bite(), SoundSource.PLAYERS, 1.0f, 0.9f + random.nextFloat() * 0.2f);
        Guard.run("Wild Shape", player, () -> form.behaviour().bit(player, target, charge, tier(player)));

        SpellMastery.combat(player, SPELL);
    }

    /// ---- The sniff. ----

    private static void sniff(ServerPlayer player) {
        // While the cooldown runs, a press does nothing. Otherwise ManaPool.pay takes the cost and
        // starts the tier's cooldown, and a failed payment throws.
        if (ManaPool.remaining(player, SNIFF) > 0) return;
        int tier = tier(player);
        if (!ManaPool.pay(player, SNIFF, SNIFF_COST, SNIFF_COOLDOWN[tier]))
            throw Refusal.of("arcana.wild_shape.refusal.no_scent_magicule");

        // Everything alive and unveiled in range, walls or not, nearest first.
        List<LivingEntity> found = player.serverLevel().getEntitiesOfClass(LivingEntity.class,
            player.getBoundingBox().inflate(RANGE),
            entity -> entity != player && entity.isAlive() && !entity.isSpectator() && entity.attackable()
                && entity.distanceToSqr(player) <= RANGE * (double) RANGE && !ShieldLayers.veiled(entity));
        // The box is inflated by RANGE and the filter keeps a sphere of 100 blocks. Sorting
        // nearest first decides which 256 survive the cap.
        found.sort(Comparator.comparingDouble(player::distanceToSqr));
        List<MagicPackets.Scent.Trace> traces = new ArrayList<>();
        for (LivingEntity entity : found.subList(0, Math.min(MAX_SCENTS, found.size()))) {
            int kind = kind(player, entity);
            traces.add(new MagicPackets.Scent.Trace(entity.getId(), entity.getX(), entity.getY(), entity.getZ(),
                entity.getBbWidth(), entity.getBbHeight(), kind, color(player, entity, kind)));
        }

        // The sniffer gets the traces; those tracking it only see the sniff.
        int color = MagicServer.INSTANCE.profile(player).soulColor;
        // The scent lasts 200 ticks times the scouting factor, truncated to whole ticks.
        int duration = (int) (SCENT_TICKS * SpellEvolution.upgrade(player, SPELL).scouting());
        PacketDistributor.sendToPlayer(player, new MagicPackets.Scent(player.getUUID(), player.getX(), player.getY(),
            player.getZ(), color, duration, traces));
        PacketDistributor.sendToPlayersTrackingEntity(player, new MagicPackets.Scent(player.getUUID(), player.getX(),
            player.getY(), player.getZ(), color, duration, List.of()));

        Form form = current(player);
        // The sound depends on the form: the warden sniffs loudly, the cat softer and higher, the
        // echo moth clicks, and all others use the mod's sniff.
        if (form == Form.WARDEN) player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.WARDEN_SNIFF, SoundSource.PLAYERS, 1.5f, 1.0f);
        else if (form == Form.CAT) MagicSounds.at(player.serverLevel(), player.position(), "sniff", 0.7f, 1.4f);
        else if (form == CreatureWildShapes.ECHO_MOTH) player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.SCULK_CLICKING, SoundSource.PLAYERS, 1.4f, 1.2f);
        else MagicSounds.at(player, "sniff");

        // Mastery per sniff, not per scent.
        SpellMastery.award(player, SPELL, 2);
    }

    /**
     * The kind of scent an entity leaves: the caster's own, a player, hostile, neutral or passive.
     */
    private static int kind(ServerPlayer player, LivingEntity entity) {
        // The first matching check wins. Any player is PLAYER. The caster's summons and pets come
        // next, so a caster's tamed wolf is OWN rather than NEUTRAL. Enemies and any mob targeting
        // the caster are HOSTILE, so a neutral mob angry at the caster counts as hostile.
        if (entity instanceof Player) return PLAYER;
        // The caster's summons and tamed pets.
        if (SummonAction.owned(entity) && player.getUUID().equals(entity.getPersistentData().getUUID("arcana_owner"))
            || entity instanceof OwnableEntity pet && player.getUUID().equals(pet.getOwnerUUID()))
            return OWN;
        if (entity instanceof Enemy || entity instanceof Mob mob && mob.getTarget() == player)
            return HOSTILE;
        if (entity instanceof NeutralMob) return NEUTRAL;
        return PASSIVE;
    }

    /**
     * The color a scent of each {@link #kind} is drawn in.
     */
    private static int color(ServerPlayer player, LivingEntity entity, int kind) {
        // OWN uses the caster's soul color; every other kind has a fixed color, and the passive
        // color is the default.
        return switch (kind) {
            case OWN -> MagicServer.INSTANCE.profile(player).soulColor;
            case PLAYER -> 0xFFFFFF;
            case HOSTILE -> 0xFF4A4A;
            case NEUTRAL -> 0xFFB84D;
            default -> 0xB6F07A;
        };
    }

    /** Debug state: the current and chosen forms, the fuse, and each form's saved health and rest. */
    public static Map<String, Object> debug(ServerPlayer player) {
        // Insertion order keeps form, chosen and charge first. Human is skipped, and a form
        // appears only when it has saved health or rest left; its health reads 0 when none is
        // saved.
        LinkedHashMap<String, Object> shape = new LinkedHashMap<>();
        shape.put("form", current(player).id);
        shape.put("chosen", chosen(player).id);
        shape.put("charge", charge(player));
        CompoundTag saved = player.getPersistentData().getCompound(SAVED);
        for (Form form : Form.values()) {
            if (form == Form.HUMAN) continue;
            long resting = ManaPool.remaining(player, knockout(form));
            if (saved.contains(form.id) || resting > 0) shape.put(form.id, Map.of(
                "health", saved.getFloat(form.id),
                "recovering", resting
            ));
        }
        return shape;
    }
}
