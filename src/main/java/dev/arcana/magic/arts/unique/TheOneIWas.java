package dev.arcana.magic.arts.unique;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.rebirth.PastLives;
import dev.arcana.magic.rebirth.RebirthData;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

// The One I Was. Casting it raises a self from one of the player's stored past
// lives; at full mastery up to three of them stand at once.
//
// While selves stand, recasting works on them:
//   -- Sneaking while aiming at a self offers her spells to borrow. A borrowed
//      spell sits in the player's hand as a glyph for a short while and draws
//      on her pool when thrown.
//   -- Sneaking with no self in view cycles the held glyphs.
//   -- Recasting without sneaking throws the glyph in hand.
//
// A mastered self that falls while her owner is present leaves her last spell
// in the owner's hand as an ash glyph, paid for from the owner's pool.
@EventBusSubscriber(modid = "arcana")
public final class TheOneIWas {
    private TheOneIWas() {}

    public static final String SPELL = "arcana:the_one_i_was";
    public static final String FEATURE = "The One I Was";
    public static final int STYLE = 529;

    // Visual parts sent under STYLE.
    public static final int RISE = 0;
    public static final int CAST = 1;
    public static final int ASH = 2;
    public static final int GLYPH = 3;
    public static final int LEND = 4;
    public static final int STEP = 5;

    // How long a self stands, in ticks.
    static final int TICKS = 1_200;
    static final int TICKS_FULL = 2_400;

    // What she stands with, as fractions of yours.
    static final double HEALTH = 0.60;
    static final double HEALTH_FULL = 1.0;
    static final double POOL = 0.20;
    static final double POOL_FULL = 0.30;

    // The call's price below full mastery: a share of the pool with a floor.
    static final double COST_PCT = 0.20;
    static final double COST_PCT_FULL = 0.12;
    static final double COST_MIN = 8000.0;
    static final double COST_MIN_FULL = 5000.0;

    // Full mastery's price, charged again for every self past the first.
    // CATALOG_COST is the part of the price that is not spent here.
    static final double CATALOG_COST = 5000.0;
    static final double MAX_PCT = 0.12;
    static final double MAX_MIN = 5000.0;

    // Cooldown after a call, in ticks.
    static final int COOLDOWN = 6_000;
    static final int COOLDOWN_FULL = 3_600;

    // Selves raised at once at full mastery, and glyphs held at once.
    static final int LIVES_MAX = 3;
    static final int GLYPHS_MAX = 3;

    static final double REACH = 32.0;

    // How long a glyph stays in the hand, in ticks.
    static final int GLYPH_TICKS = 600;

    // Price of borrowing one spell from a self.
    static final double BORROW_PCT = 0.02;
    static final double BORROW_MIN = 80.0;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0,
            TheOneIWas::check, TheOneIWas::release);

    static {
        ArtsRecast.register(SPELL, TheOneIWas::recast);
    }

    /**
     * A spell held in the hand, frozen at the xp and tier it had when it was
     * handed over.
     */
    static final class Glyph {
        /** The self it was borrowed from, or null for an ash glyph left by a fallen self. */
        @Nullable PastSelf source;
        final String spell;
        final int xp;
        final int tier;
        /**
         * Game tick at which the glyph fades.
         */
        long until;
        /**
         * Game tick before which the glyph cannot be thrown; 0 lets it be thrown at once.
         */
        long ready;
        /**
         * Each glyph's visual id is its own, so fade can finish exactly that visual.
         */
        final UUID visual = UUID.randomUUID();

        Glyph(@Nullable PastSelf source, String spell, int xp, int tier, long until) {
            this.source = source;
            this.spell = spell;
            this.xp = xp;
            this.tier = tier;
            this.until = until;
        }
    }

    // Glyphs held per player, the one in hand first.
    private static final Map<UUID, List<Glyph>> GLYPHS = new HashMap<>();

    /** The call's price; full mastery pays a smaller share with a lower floor. */
    static double cost(ServerPlayer p, ArtsCast cast) {
        double max = ManaPool.maximum(p);
        // At full mastery the price is the larger of CATALOG_COST and MAX_PCT of the pool; below
        // it, both the floor and the share come from cast.scale between the base and full values.
        // For example, at full mastery with a 100000 pool the price is max(5000, 12000) = 12000.
        return cast.tier >= 2
                ? Math.max(CATALOG_COST, MAX_PCT * max)
                : Math.max(cast.scale(COST_MIN, COST_MIN_FULL),
                        cast.scale(COST_PCT, COST_PCT_FULL) * max);
    }

    /** Price of borrowing one spell from a self. */
    static double borrowPrice(ServerPlayer p) {
        // For example, a 10000 pool gives max(80, 200) = 200 per borrow.
        return Math.max(BORROW_MIN, BORROW_PCT * ManaPool.maximum(p));
    }

    /** The player's soul colour as 0xRRGGBB, with a default when none is set. */
    static int soul(ServerPlayer p) {
        int c = MagicServer.INSTANCE.profile(p).soulColor;
        // Zero means no colour is set. Otherwise any bits above the low 24 are dropped.
        return c == 0 ? 0x8FD8FF : c & 0xFFFFFF;
    }

    /** A spell's element colour blended evenly with a soul colour: 0xRRGGBB. */
    public static int tint(String id, int soul) {
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
        // A spell missing from the catalog falls to the default colour.
        String cls = spell == null ? "" : SpellTypes.of(spell);
        int element = switch (cls) {
            case "Fire" -> 0xFF7A2E;
            case "Water" -> 0x3FA9FF;
            case "Lightning" -> 0xB48CFF;
            case "Wind" -> 0xC8F7EA;
            case "Earth" -> 0xB07A40;
            case "Light" -> 0xFFE9A0;
            case "Shadow" -> 0x7A55B0;
            case "Radiation" -> 0x8CFF4A;
            case "Nature" -> 0x5ED16B;
            case "Space" -> 0x7080FF;
            case "Time" -> 0xE0C8FF;
            case "Healing" -> 0x7CFFB2;
            case "Protection" -> 0x9FE0FF;
            case "Enhancement" -> 0xFF6A5A;
            case "Transformation" -> 0xFF9DE2;
            default -> 0xC99BFF;
        };
        // Each channel is the integer mean of the two. For example, Fire 0xFF7A2E with the default
        // soul 0x8FD8FF gives (199, 169, 150), which is 0xC7A996.
        int r = (((element >> 16) & 0xFF) + ((soul >> 16) & 0xFF)) / 2;
        int g = (((element >> 8) & 0xFF) + ((soul >> 8) & 0xFF)) / 2;
        int b = ((element & 0xFF) + (soul & 0xFF)) / 2;
        return (r << 16) | (g << 8) | b;
    }

    static Vec3 rgb(int color) {
        return new Vec3((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }

    // --- Summon casts -------------------------------------------------------

    /** Refuses the cast without a past life or the mana for the call. */
    private static void check(ServerPlayer p, ArtsCast cast) {
        if (PastLives.of(p).isEmpty()) {
            throw Refusal.of("arcana.the_one_i_was.refusal.no_past_life");
        }
        double want = cost(p, cast);
        if (!ManaPool.canAfford(p, want)) {
            throw Refusal.of("arcana.the_one_i_was.refusal.cost", ArcanaText.num((long) Math.ceil(want)));
        }
    }

    private static void release(ServerPlayer p, ArtsCast cast) {
        List<RebirthData.PastLife> lives = PastLives.of(p);
        if (lives.isEmpty()) {
            throw Refusal.of("arcana.the_one_i_was.refusal.no_past_life");
        }
        double first = cost(p, cast);
        // Spend the difference BEFORE the old one dismisses. A summon the
        // player cannot afford must not also cost them the ghost they had.
        double extra = Math.max(0.0, first - CATALOG_COST);
        if (extra > 0.0 && !ManaPool.spend(p, extra)) {
            throw Refusal.of("arcana.the_one_i_was.refusal.cost", ArcanaText.num((long) Math.ceil(first)));
        }
        // The old selves go before the new ones stand: re-summoning must never
        // accumulate ghosts.
        dismiss(p, PastSelf.Ending.DISMISSED);

        double max = ManaPool.maximum(p);
        // Below full mastery exactly one self rises, from the first stored life; at full mastery
        // up to LIVES_MAX, in stored order.
        int count = cast.tier >= 2 ? Math.min(LIVES_MAX, lives.size()) : 1;
        int ticks = (int) Math.round(cast.scale(TICKS, TICKS_FULL));
        double health = cast.scale(HEALTH, HEALTH_FULL) * p.getMaxHealth();
        double pool = cast.scale(POOL, POOL_FULL) * max;

        List<Vec3> spots = spots(p, count);
        List<Component> names = new ArrayList<>();
        // The spots list has exactly count entries, so spots.get(i) always has an index to read
        // here.
        for (int i = 0; i < count; i++) {
            // Every self past the first costs the mastery price again; the
            // call stops at the first one that cannot be paid.
            if (i > 0 && !ManaPool.spend(p, Math.max(CATALOG_COST, MAX_PCT * max))) {
                break;
            }
            PastSelf self = PastSelf.rise(p, lives.get(i), i, cast.mastery, cast.tier,
                    health, pool, ticks, spots.get(i));
            risen(self);
            Component name = self.getCustomName();
            names.add(name == null ? ArcanaText.tr("arcana.past_self.life",
                    ArcanaText.num(lives.get(i).life())) : name.plainCopy());
        }

        // The cooldown is set even when fewer selves stood than count allowed.
        ManaPool.cooldown(p, SPELL, (int) Math.round(cast.scale(COOLDOWN, COOLDOWN_FULL)));
        MagicServer.INSTANCE.sync(p, false);
        MagicServer.notice(p, "INFO", names.size() == 1
                ? ArcanaText.tr("arcana.the_one_i_was.stands", names.getFirst())
                : ArcanaText.tr("arcana.the_one_i_was.stand_many", ArcanaText.list(names)));
    }

    /**
     * Spots fanned behind the caster, each on solid ground with two free
     * blocks above it; the caster's own position where none is found.
     */
    private static List<Vec3> spots(ServerPlayer p, int count) {
        List<Vec3> out = new ArrayList<>();
        ServerLevel level = p.serverLevel();
        // This turns the yaw from degrees into radians and adds a half turn, so angle 0 around the
        // player points behind them.
        double back = (p.getYRot() + 90.0f) * 0.017453292f + Math.PI;
        for (int i = 0; i < count; i++) {
            // A single self stands 0.75 rad off the back line at 1.9 blocks. Several are spread
            // 1.05 rad apart around a centre shifted by -0.45 rad, at 2.4 blocks. With three
            // selves the offsets are -1.5, -0.45 and 0.6.
            double angle = back + (count == 1 ? -0.75
                    : (i - (count - 1) / 2.0) * 1.05 - 0.45);
            double reach = count == 1 ? 1.9 : 2.4;
            Vec3 want = p.position().add(Math.cos(angle) * reach, 0, Math.sin(angle) * reach);
            Vec3 found = null;
            // The search runs from two blocks above the feet down to three below and takes the
            // highest fit. Only the height is snapped to the block; x and z keep the fanned point.
            for (int dy = 2; dy >= -3; dy--) {
                BlockPos pos = BlockPos.containing(want.x, p.getY() + dy, want.z);
                BlockPos below = pos.below();
                if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()
                        && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                        && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) {
                    found = new Vec3(want.x, pos.getY(), want.z);
                    break;
                }
            }
            // A spot with no fit falls back to the caster's own position, so several selves can
            // share it.
            out.add(found != null ? found : p.position());
        }
        return out;
    }

    // --- Lookups and recasting ----------------------------------------------

    /** The player's loaded selves that are not crumbling. */
    public static List<PastSelf> selves(ServerPlayer p) {
        // Crumbling selves are left out, so dismiss never crumbles one twice and recasting ignores
        // them.
        return new ArrayList<>(p.serverLevel().getEntities(TheOneIWasContent.PAST_SELF,
                e -> p.getUUID().equals(e.getOwnerUUID()) && !e.crumbling()));
    }

    static void dismiss(ServerPlayer p, PastSelf.Ending why) {
        for (PastSelf self : selves(p)) {
            self.crumble(why);
        }
    }

    private static boolean recast(ServerPlayer p) {
        List<PastSelf> selves = selves(p);
        // With no selves standing, recast does nothing and returns false.
        if (selves.isEmpty()) {
            return false;
        }
        int tier = SpellEvolution.tier(p, SPELL);
        if (p.isShiftKeyDown()) {
            // Sneaking recasts need tier 1 or higher; below that, selves only fight.
            if (tier < 1) {
                throw Refusal.of("arcana.the_one_i_was.refusal.fights_on");
            }
            PastSelf aimed = aimed(p, selves);
            if (aimed != null) {
                offer(p, aimed);
                return true;
            }
            // No self in view: sneaking cycles the held glyphs, so every one
            // of them can be brought to hand.
            List<Glyph> held = GLYPHS.get(p.getUUID());
            // A single held glyph has nothing to cycle with, so it falls through to the refusal.
            if (held != null && held.size() > 1) {
                // This rotates the list: the glyph in hand goes to the back and the next one comes
                // to hand.
                held.add(held.removeFirst());
                MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.the_one_i_was.glyph_in_hand",
                        ArcanaText.spell(held.getFirst().spell)));
                return true;
            }
            throw Refusal.of("arcana.the_one_i_was.refusal.sneak_to_borrow");
        }
        List<Glyph> held = GLYPHS.get(p.getUUID());
        if (held != null && !held.isEmpty()) {
            castGlyph(p, held.getFirst());
            return true;
        }
        throw Refusal.of(tier >= 1 ? "arcana.the_one_i_was.refusal.fights_on_master"
                : "arcana.the_one_i_was.refusal.fights_on");
    }

    @Nullable
    private static PastSelf aimed(ServerPlayer p, List<PastSelf> selves) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getViewVector(1.0f).scale(REACH));
        BlockHitResult wall = p.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Squared distances are compared throughout. A self behind the first solid block along the
        // view is never picked; with no block hit, the bound is REACH squared, 1024.
        double limit = wall.getType() == HitResult.Type.BLOCK
                ? eye.distanceToSqr(wall.getLocation()) : REACH * REACH;
        PastSelf best = null;
        double bestDistance = limit;
        for (PastSelf self : selves) {
            // The box is inflated by 0.4 so a self near the crosshair still counts as aimed at.
            Optional<Vec3> hit = self.getBoundingBox().inflate(0.4).clip(eye, end);
            if (hit.isEmpty()) {
                continue;
            }
            double d = eye.distanceToSqr(hit.get());
            if (d < bestDistance) {
                bestDistance = d;
                best = self;
            }
        }
        return best;
    }

    private static void offer(ServerPlayer p, PastSelf self) {
        List<TheOneIWasPackets.Option> options = new ArrayList<>();
        for (RebirthData.PastSpell spell : self.spells) {
            // No more than LIVES_MAX options are offered, taken from the start of the self's spell
            // list.
            if (options.size() >= LIVES_MAX) {
                break;
            }
            // State 2 means the spell cannot be borrowed, 1 means it is the one currently lent
            // from this self, and 0 means it is free to borrow.
            int state = !PastCasting.borrowable(spell.id()) ? 2
                    : spell.id().equals(self.lent) ? 1 : 0;
            options.add(new TheOneIWasPackets.Option(spell.id(), ArcanaText.spell(spell.id()),
                    spell.tier(), state));
        }
        // The shown price is ManaPool.cost of the borrow price, rounded up.
        TheOneIWasPackets.offer(p, self, options, (int) Math.ceil(ManaPool.cost(p, borrowPrice(p))));
    }

    // --- Borrowing a spell --------------------------------------------------

    /** Borrows one of a self's spells into the player's hand as a glyph. */
    static void borrow(ServerPlayer p, PastSelf self, String id) {
        int tier = SpellEvolution.tier(p, SPELL);
        if (tier < 1) {
            throw Refusal.of("arcana.the_one_i_was.refusal.borrow_master");
        }
        if (self.crumbling() || !self.isAlive() || !p.getUUID().equals(self.getOwnerUUID())) {
            throw Refusal.of("arcana.the_one_i_was.refusal.self_gone");
        }
        // A request from beyond reach is refused before any price is paid.
        if (self.distanceTo(p) > REACH + 4.0) {
            throw Refusal.of("arcana.the_one_i_was.refusal.too_far");
        }
        RebirthData.PastSpell spell = null;
        // When the id appears more than once, the last match is used.
        for (RebirthData.PastSpell s : self.spells) {
            if (s.id().equals(id)) {
                spell = s;
            }
        }
        if (spell == null) {
            throw Refusal.of("arcana.the_one_i_was.refusal.unknown_spell");
        }
        if (!PastCasting.borrowable(id)) {
            throw Refusal.of("arcana.the_one_i_was.refusal.not_glyph", ArcanaText.spell(id));
        }
        double price = borrowPrice(p);
        // Payment comes after every check, so a refusal above costs nothing.
        if (!ManaPool.spend(p, price)) {
            throw Refusal.of("arcana.the_one_i_was.refusal.borrow_cost", ArcanaText.num((long) Math.ceil(price)));
        }
        List<Glyph> held = GLYPHS.computeIfAbsent(p.getUUID(), k -> new ArrayList<>());
        // Fading happens after payment, so a glyph already held is replaced, not lost for nothing.
        if (tier < 2) {
            // One glyph in the hand: the old one fades.
            for (Glyph g : List.copyOf(held)) {
                fade(p, g);
            }
        } else {
            // Full mastery: one glyph per self.
            for (Glyph g : List.copyOf(held)) {
                if (g.source == self) {
                    fade(p, g);
                }
            }
            // And no more than GLYPHS_MAX in all, dropping from the back.
            while (held.size() >= GLYPHS_MAX) {
                fade(p, held.getLast());
            }
        }
        // Fetched again: fading may have dropped the list from the map.
        held = GLYPHS.computeIfAbsent(p.getUUID(), k -> new ArrayList<>());
        long now = p.serverLevel().getGameTime();
        Glyph glyph = new Glyph(self, id, spell.xp(), spell.tier(), now + GLYPH_TICKS);
        // The new glyph goes in front, which puts it in hand at once.
        held.addFirst(glyph);
        // Only one lent mark is kept per self; fade clears it when the matching glyph goes.
        self.lent = id;

        int color = tint(id, self.soulColor());
        ServerLevel level = p.serverLevel();
        Vec3 palm = palm(p);
        ArtsVisuals.make(level, STYLE).part(LEND)
                .owner(self).target(p).power(SpellMastery.level(spell.xp()), spell.tier())
                .at(self.position().add(0, self.getBbHeight() * 0.6, 0))
                .vector(rgb(color)).radius(1.0).duration(24)
                .points(List.of(palm))
                .send();
        glyphVisual(p, glyph, color);
        ArtsTargets.sound(level, palm, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 1.4f);
        ArtsTargets.sound(level, self.position(), SoundEvents.SOUL_ESCAPE.value(), 1.2f, 0.8f);
        MagicServer.INSTANCE.sync(p, false);
        MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.the_one_i_was.glyph_borrowed",
                ArcanaText.spell(id), SpellEvolution.nameText(spell.tier())));
    }

    /**
     * The glyph shown at the player's palm for as long as it lasts, kept under
     * the glyph's own id so it can be finished when the glyph fades.
     */
    private static void glyphVisual(ServerPlayer p, Glyph g, int color) {
        // At least one tick is kept, so an already expired glyph still gets a positive duration.
        long left = Math.max(1, g.until - p.serverLevel().getGameTime());
        ArtsVisuals.make(p.serverLevel(), STYLE).id(g.visual).part(GLYPH)
                .owner(p).target(p).power(SpellMastery.level(g.xp), g.tier)
                .at(palm(p)).vector(rgb(color)).radius(g.source == null ? 1.3 : 1.0)
                .duration((int) Math.min(TICKS_FULL * 30L, left + 20L))
                .live();
    }

    /** A point at the player's right hand, below the eyes and a little ahead. */
    static Vec3 palm(ServerPlayer p) {
        double yaw = Math.toRadians(p.getYRot());
        // This is a sideways unit vector from the yaw, flat on the ground; 0.38 along it puts the
        // point at the hand.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        return p.getEyePosition().add(right.scale(0.38)).add(0, -0.55, 0)
                .add(p.getLookAngle().scale(0.45));
    }

    // --- The glyph in the hand ----------------------------------------------

    /**
     * Throw the held glyph at the tier it was stored at. A borrowed glyph
     * draws on its self's pool, an ash glyph on the player's; afterwards the
     * glyph waits out the spell's cast time and cooldown.
     */
    private static void castGlyph(ServerPlayer p, Glyph g) {
        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();
        // An expired glyph is faded on the attempt to throw it, even if the periodic sweep has not
        // reached it yet.
        if (now >= g.until) {
            fade(p, g);
            throw Refusal.of("arcana.the_one_i_was.refusal.glyph_faded");
        }
        if (now < g.ready) {
            throw Refusal.of("arcana.the_one_i_was.refusal.glyph_cooldown",
                    ArcanaText.spell(g.spell), ArcanaText.dec((g.ready - now) / 20.0, 1));
        }
        double price = PastCasting.price(g.spell, g.tier);
        PastSelf source = g.source;
        PastCasting.Payer payer;
        if (source != null) {
            if (source.crumbling() || !source.isAlive()) {
                // The self is gone; her glyph goes with her.
                fade(p, g);
                throw Refusal.of("arcana.the_one_i_was.refusal.glyph_self_gone");
            }
            // A self without enough pool loses the glyph now, the same rule the sweep applies as
            // "dry".
            if (source.pool < price) {
                fade(p, g);
                throw Refusal.of("arcana.the_one_i_was.refusal.glyph_dry");
            }
            // The self's pool is taken up front; if the cast is refused below, the amount is added
            // back.
            source.pool -= price;
            // A borrowed glyph passes the self as payer; an ash glyph passes null, having already
            // paid from the player's pool.
            payer = source::spend;
        } else if (!ManaPool.spend(p, price)) {
            // An ash glyph is paid from the player's pool.
            throw Refusal.of("arcana.the_one_i_was.refusal.glyph_cost",
                    ArcanaText.spell(g.spell), ArcanaText.num((long) Math.ceil(ManaPool.cost(p, price))));
        } else {
            payer = null;
        }

        PastCasting.Cast cast;
        try {
            cast = PastCasting.begin(p, g.spell, g.xp, g.tier, null, payer, null,
                    p.getEyePosition().add(p.getLookAngle().scale(8.0)), PastCasting.Aim.POINT);
        } catch (IllegalStateException | IllegalArgumentException refused) {
            // A refused cast gives the price back to whoever paid it.
            if (source != null) {
                source.pool += price;
            } else {
                ManaPool.restore(p, price);
            }
            throw refused;
        }
        // The glyph's own cadence, sized from THIS cast's cast time.
        g.ready = now + cast.invocation.step().castTicks() + PastCasting.cooldown(g.spell);
        // The glyph just used moves to the back so the next one comes to hand.
        List<Glyph> held = GLYPHS.get(p.getUUID());
        // With a single glyph there is nothing to rotate. The remove check skips glyphs already
        // dropped from the list during the cast.
        if (held != null && held.size() > 1 && held.remove(g)) {
            held.add(g);
        }
        MagicServer.INSTANCE.sync(p, false);
    }

    // --- Removal ------------------------------------------------------------

    /** Removes a glyph, finishes its visual and clears the self's lent mark. */
    static void fade(ServerPlayer p, Glyph g) {
        List<Glyph> held = GLYPHS.get(p.getUUID());
        if (held != null) {
            held.remove(g);
            // An empty list is removed from the map so the tick can return early when no one holds
            // glyphs.
            if (held.isEmpty()) {
                GLYPHS.remove(p.getUUID());
            }
        }
        ArtsVisuals.finish(g.visual, 14);
        // The lent mark is cleared only if it still names this glyph's spell; a newer loan from
        // the same self is kept.
        if (g.source != null && g.source.lent.equals(g.spell)) {
            g.source.lent = "";
        }
    }

    /** Removes every glyph the player holds. */
    private static void fadeAll(ServerPlayer p) {
        List<Glyph> held = GLYPHS.get(p.getUUID());
        if (held != null) {
            // A copy is iterated because fade changes the list.
            for (Glyph g : List.copyOf(held)) {
                fade(p, g);
            }
        }
    }

    // --- Visuals ------------------------------------------------------------

    /** A self rising. */
    static void risen(PastSelf self) {
        ServerLevel level = (ServerLevel) self.level();
        ArtsVisuals.make(level, STYLE).part(RISE)
                .owner(self).target(self).power(self.mastery, self.tier)
                .at(self.position()).vector(rgb(self.soulColor()))
                .radius(1.0).duration(54)
                .send();
        ArtsTargets.sound(level, self.position(), SoundEvents.SOUL_ESCAPE.value(), 1.6f, 0.6f);
        ArtsTargets.sound(level, self.position(), SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.35f, 1.7f);
        ArtsTargets.sound(level, self.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 0.5f);
    }

    /** A self casting a spell toward the point she aims at. */
    static void chant(PastSelf self, String id, int tier, int ticks, Vec3 aim) {
        ServerLevel level = (ServerLevel) self.level();
        Vec3 eye = self.getEyePosition();
        ArtsVisuals.make(level, STYLE).part(CAST).owner(self).target(self)
                .power(self.mastery, tier).at(eye).vector(rgb(tint(id, self.soulColor())))
                .radius(1.0).duration(Math.max(8, ticks + 8))
                .points(List.of(aim)).send();
        ArtsTargets.sound(level, eye, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f,
                0.7f + level.random.nextFloat() * 0.2f);
    }

    /** A self moved from one spot to another. */
    static void stepped(PastSelf self, Vec3 from, Vec3 to) {
        ServerLevel level = (ServerLevel) self.level();
        ArtsVisuals.make(level, STYLE).part(STEP)
                .owner(self).power(self.mastery, self.tier)
                .at(from.add(0, 1, 0)).vector(rgb(self.soulColor()))
                .radius(1.0).duration(18)
                .points(List.of(to.add(0, 1, 0)))
                .send();
        ArtsTargets.sound(level, to, SoundEvents.SOUL_ESCAPE.value(), 0.8f, 1.3f);
    }

    /**
     * A self crumbles. A mastered self whose owner is still present leaves
     * her last spell in the owner's hand as an ash glyph; otherwise the glyph
     * borrowed from her fades with her.
     */
    static void crumbled(PastSelf self, PastSelf.Ending why) {
        ServerLevel level = (ServerLevel) self.level();
        ServerPlayer owner = self.owner();
        Vec3 stream = null;

        if (owner != null) {
            // The glyph borrowed from THIS self.
            List<Glyph> held = GLYPHS.get(owner.getUUID());
            // When several glyphs name this self, the last one in the list is used.
            Glyph mine = null;
            if (held != null) {
                for (Glyph g : held) {
                    if (g.source == self) {
                        mine = g;
                    }
                }
            }
            // The owner must be alive, in the same level, and not the reason
            // she ended.
            boolean present = owner.isAlive() && owner.level() == level
                    && why != PastSelf.Ending.OWNER_GONE;
            RebirthData.PastSpell last = null;
            for (RebirthData.PastSpell s : self.spells) {
                if (s.id().equals(self.last)) {
                    last = s;
                }
            }

            // An ash glyph needs full mastery, a present owner, and a last spell that is still in
            // the self's list and can be borrowed. Otherwise only her own glyph fades.
            if (self.tier >= 2 && present && last != null && PastCasting.borrowable(last.id())) {
                if (mine != null) {
                    fade(owner, mine);
                }
                List<Glyph> list = GLYPHS.computeIfAbsent(owner.getUUID(), k -> new ArrayList<>());
                // The check is >= so that room is kept for the ash glyph, dropping from the back.
                while (list.size() >= GLYPHS_MAX) {
                    fade(owner, list.getLast());
                }
                // Fetched again: fading may have dropped the list from the map.
                list = GLYPHS.computeIfAbsent(owner.getUUID(), k -> new ArrayList<>());
                Glyph ash = new Glyph(null, last.id(), last.xp(), last.tier(),
                        level.getGameTime() + GLYPH_TICKS);
                list.addFirst(ash);
                glyphVisual(owner, ash, tint(last.id(), self.soulColor()));
                // The ash visual streams toward the owner only when an ash glyph was made.
                stream = owner.getBoundingBox().getCenter();
                MagicServer.notice(owner, "INFO", ArcanaText.tr("arcana.the_one_i_was.ash_glyph",
                        ArcanaText.spell(last.id())));
            } else if (mine != null) {
                fade(owner, mine);
            }
        }

        ArtsVisuals.make(level, STYLE).part(ASH)
                .owner(self).power(self.mastery, self.tier)
                .at(self.position()).vector(rgb(self.soulColor()))
                .radius(1.0).duration(80)
                .points(stream == null ? List.of() : List.of(stream))
                .send();
        ArtsTargets.sound(level, self.position(), SoundEvents.SOUL_ESCAPE.value(), 1.4f, 0.5f);
        ArtsTargets.sound(level, self.position(), SoundEvents.SAND_BREAK, 1.2f, 0.6f);
        ArtsTargets.sound(level, self.position(), SoundEvents.SOUL_SAND_BREAK, 1.0f, 0.7f);
    }

    // --- Ticking -------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Every five ticks, fade the glyphs that ran out, whose self is gone,
        // or whose self can no longer pay for them.
        if (GLYPHS.isEmpty() || event.getServer().getTickCount() % 5 != 0) {
            return;
        }
        Guard.run("The One I Was", () -> {
            // Both the map and each list are copied, because fade removes entries from them while
            // the loop runs.
            for (Map.Entry<UUID, List<Glyph>> entry : List.copyOf(GLYPHS.entrySet())) {
                ServerPlayer p = event.getServer().getPlayerList().getPlayer(entry.getKey());
                if (p == null) {
                    // The owner is offline.
                    GLYPHS.remove(entry.getKey());
                    continue;
                }
                long now = p.serverLevel().getGameTime();
                for (Glyph g : List.copyOf(entry.getValue())) {
                    PastSelf source = g.source;
                    // An ash glyph has no self, so only its time can run out.
                    boolean gone = source != null && (source.crumbling()
                            || !source.isAlive() || source.level() != p.level());
                    // A self counts as dry when her pool is below one throw's price; this is
                    // checked only while she still stands.
                    boolean dry = source != null && !gone
                            && source.pool < PastCasting.price(g.spell, g.tier);
                    if (now >= g.until || gone || dry) {
                        fade(p, g);
                        if (dry) {
                            MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.the_one_i_was.glyph_dry",
                                    ArcanaText.spell(g.spell)));
                        }
                    }
                }
            }
        });
    }

    // --- Departures ---------------------------------------------------------

    /** The owner's death fades their glyphs and crumbles their selves. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Guard.run("The One I Was", p, () -> {
            // Glyphs fade before the selves crumble, so crumbled finds no glyph to keep and makes
            // no ash glyph.
            fadeAll(p);
            dismiss(p, PastSelf.Ending.OWNER_GONE);
        });
    }

    /** Logging out fades the glyphs and crumbles the selves. */
    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Guard.run("The One I Was", p, () -> {
            fadeAll(p);
            // OWNER_GONE also means crumbled makes no ash glyph, even though the player is still
            // present during this event.
            dismiss(p, PastSelf.Ending.OWNER_GONE);
            TheOneIWasPackets.forget(p);
        });
    }

    /** Changing dimension fades the glyphs and crumbles the selves left behind. */
    @SubscribeEvent
    public static void travelled(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Guard.run("The One I Was", p, () -> {
            fadeAll(p);
            // Only selves in the level left behind crumble. Selves are looked up by owner in the
            // player's current level, and none stand there yet.
            ServerLevel from = p.server.getLevel(event.getFrom());
            if (from != null) {
                for (PastSelf self : from.getEntities(TheOneIWasContent.PAST_SELF,
                        e -> p.getUUID().equals(e.getOwnerUUID()) && !e.crumbling())) {
                    self.crumble(PastSelf.Ending.OWNER_GONE);
                }
            }
        });
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // The map is static and would outlive the server within the same process.
        GLYPHS.clear();
    }

    // --- Debug --------------------------------------------------------------

    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        long now = p.serverLevel().getGameTime();

        List<Object> list = new ArrayList<>();
        // Unlike selves, this also lists crumbling selves.
        for (PastSelf self : p.serverLevel().getEntities(TheOneIWasContent.PAST_SELF,
                e -> p.getUUID().equals(e.getOwnerUUID()))) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("uuid", self.getStringUUID());
            row.put("life", self.lifeNumber());
            Component name = self.getCustomName();
            row.put("title", name == null ? "" : ArcanaText.english(name));
            row.put("health", Math.round(self.getHealth() * 10) / 10.0);
            row.put("maxHealth", Math.round(self.getMaxHealth() * 10) / 10.0);
            row.put("pool", Math.round(self.pool * 10) / 10.0);
            row.put("poolMax", Math.round(self.poolMax * 10) / 10.0);
            row.put("left", Math.max(0, self.expires - now));
            row.put("crumbling", self.crumbling());
            row.put("rising", self.rising());
            row.put("casting", self.casting == null ? "" : self.casting.spell());
            row.put("last", self.last);
            row.put("lent", self.lent);
            row.put("target", self.getTarget() == null ? "" : ArcanaText.english(self.getTarget().getName()));
            List<Object> spells = new ArrayList<>();
            for (RebirthData.PastSpell s : self.spells) {
                spells.add(Map.of("id", s.id(), "xp", s.xp(), "tier", s.tier(),
                        "role", s.role(), "castable", PastCasting.castable(s.id())));
            }
            row.put("spells", spells);
            row.put("pos", List.of(Math.round(self.getX() * 10) / 10.0,
                    Math.round(self.getY() * 10) / 10.0, Math.round(self.getZ() * 10) / 10.0));
            list.add(row);
        }
        out.put("selves", list);

        List<Object> glyphs = new ArrayList<>();
        for (Glyph g : GLYPHS.getOrDefault(p.getUUID(), List.of())) {
            glyphs.add(Map.of("spell", g.spell, "tier", g.tier, "left", Math.max(0, g.until - now),
                    "ash", g.source == null));
        }
        out.put("glyphs", glyphs);
        out.put("lives", PastLives.of(p).size());
        out.putAll(PastCasting.debug(p));
        return out;
    }
}
