package dev.arcana.magic.teach;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.combo.ComboRecipe;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.ores.OreCosts;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.server.ArcanaRules;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.wands.Wands;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Shared spell teaching.
 *
 * <p>A teacher offers one fully mastered spell to a nearby player, the learner accepts or declines
 * it, and an accepted spell is learned as an apprentice who has to practise it up to a goal before
 * any other mastery counts.
 */
@EventBusSubscriber(modid = "arcana")
public final class SpellTeaching {
    public static final String FEATURE = "Teaching spells";
    /** Blocks between teacher and learner for offering and accepting a lesson. */
    public static final double RANGE = 8.0;
    /** How long a teacher rests after a lesson. */
    public static final long COOLDOWN_MILLIS = 60L * 60L * 1000L;
    /** How long an offer stays open. */
    public static final long OFFER_MILLIS = 60_000L;
    public static final String PRACTICE = "arcana:spell_practice";
    /** Ticks of rest after each practice repetition. */
    public static final int REST_TICKS = 60;
    /** The practice goal for a learner whose rank already reaches the spell's rank. */
    public static final int PRACTICE_GOAL = 1000;

    /** The mastery a learner has to practise a taught spell up to; far more above their rank. */
    public static int goal(int learnerRank, @Nullable MagicCatalog.Spell spell) {
        // A null spell falls back to the full 10000, the higher of the two goals, so an unknown
        // entry never ends an apprenticeship early.
        return spell == null || learnerRank < spell.rank().ordinal()
                ? 10000 : PRACTICE_GOAL;
    }

    /** a pending question someone asked you - /arcana teach accept answers it. */
    record Offer(UUID teacher, String teacherName, UUID learner, String spell, long until) {
    }

    private static final Map<UUID, Map<UUID, Offer>> OFFERS = new ConcurrentHashMap<>();
    /** who is drilling what - the mastery only lands when the practice finishes. */
    private static final Map<UUID, String> PRACTISING = new ConcurrentHashMap<>();

    private SpellTeaching() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            // The release callback turns a finished practice ability into one mastery point;
            // without it, practice never pays out.
            AbilityManager.INSTANCE.events().register(PRACTICE, SpellTeaching::release);
        });
    }

    /** the deepest thing a spell has to master: the Master form, then the Maximum beyond it. */
    static int top(MagicCatalog.Spell spell) {
        MagicCatalog.Ascension ascension = spell.ascension();
        // 2 means the spell has a Maximum form, 1 only a Master form, 0 no ascension at all. A
        // Maximum counts as the top even when no Master is set.
        return ascension == null ? 0 : ascension.maximum() != null ? 2 : ascension.master() != null ? 1 : 0;
    }

    /** Whether the spell is known and mastered to its top: full mastery, or its highest ascension. */
    public static boolean fullyMastered(MagicProfile profile, MagicCatalog.Spell spell) {
        int top = top(spell);
        if (!profile.spells.contains(spell.id())) {
            return false;
        }
        // Without ascensions, full mastery is 10000 points; with them, the ascension count has to
        // reach top, and mastery is not checked.
        return top == 0
                ? profile.mastery.getOrDefault(spell.id(), 0) >= 10000
                : profile.ascensions.getOrDefault(spell.id(), 0) >= top;
    }

    /** rolled rebirth uniques, combos and Call Nimbus are never taught. */
    static boolean teachableKind(MagicCatalog.Spell spell) {
        // These kinds are refused by give as well as by players.
        return !RebirthUnique.isRolled(spell.id()) && !ComboRecipe.isCombo(spell.id())
                && !"arcana:call_nimbus".equals(spell.id());
    }

    /** The refusal as an English sentence, or null when the teacher can teach the spell. */
    @Nullable
    public static String cannotTeach(ServerPlayer teacher, MagicCatalog.Spell spell) {
        Component why = cannotTeachText(teacher, spell);
        return why == null ? null : ArcanaText.english(why);
    }

    /** Why this teacher cannot currently teach the spell, or null when they can. */
    @Nullable
    public static Component cannotTeachText(ServerPlayer teacher, MagicCatalog.Spell spell) {
        MagicProfile profile = MagicServer.INSTANCE.profile(teacher);
        Component name = ArcanaText.spell(spell);
        if (!teachableKind(spell)) {
            return ArcanaText.tr("arcana.teach.refusal.never", name);
        }
        if (!profile.spells.contains(spell.id())) {
            return ArcanaText.tr("arcana.teach.refusal.unknown_spell", name);
        }
        if (!fullyMastered(profile, spell)) {
            // say which tier is still missing
            int top = top(spell);
            return ArcanaText.tr(top == 2 ? "arcana.teach.refusal.unmastered.maximum" : top == 1
                    ? "arcana.teach.refusal.unmastered.master" : "arcana.teach.refusal.unmastered.full", name);
        }
        // Ranks are compared by ordinal: a teacher may teach up to two ranks below their own, so a
        // teacher of ordinal 4 reaches spells of ordinal 2 and below. Ordinals 0 and 1 can teach
        // nothing.
        int highest = profile.rank.ordinal() - 2;
        if (highest < 0) {
            // a teacher only teaches spells at least two ranks below their own
            return ArcanaText.tr("arcana.teach.refusal.low_rank",
                    ArcanaText.rank(MagicCatalog.Rank.ADVANCED));
        }
        // Here highest is at least 0, so indexing Rank.values() with it in the message stays in
        // range.
        if (spell.rank().ordinal() > highest) {
            return ArcanaText.tr("arcana.teach.refusal.above_rank", name, ArcanaText.rank(spell.rank()),
                    ArcanaText.rank(profile.rank), ArcanaText.rank(MagicCatalog.Rank.values()[highest]));
        }
        try {
            ArcanaRules.validate(teacher, spell.id());
        } catch (IllegalStateException off) {
            return ArcanaText.of(off);
        }
        return null;
    }

    /** The spells worth offering - fully mastered and permitted by the current rank and rules. */
    public static List<MagicCatalog.Spell> teachable(ServerPlayer teacher) {
        MagicProfile profile = MagicServer.INSTANCE.profile(teacher);
        ArrayList<MagicCatalog.Spell> result = new ArrayList<>();
        for (String id : profile.spells) {
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
            if (spell != null && cannotTeach(teacher, spell) == null) {
                result.add(spell);
            }
        }
        result.sort(Comparator.comparing((MagicCatalog.Spell s) -> s.rank().ordinal())
                .thenComparing(MagicCatalog.Spell::name));
        return result;
    }

    public static long restLeft(ServerPlayer teacher) {
        return Math.max(0, TeachingData.get(teacher.server).teachAgain(teacher.getUUID())
                - System.currentTimeMillis());
    }

    /** A remaining rest as seconds, whole minutes, or an hour. */
    static Component time(long millis) {
        // Rounds up to whole minutes: 61,000 ms gives 2 minutes, and anything from 59 minutes
        // 0.001 seconds on reads as 60, which shows as an hour.
        long minutes = (millis + 59_999L) / 60_000L;
        // Under a minute the rest is shown in seconds, also rounded up, so 1 ms still reads as 1
        // second and never as 0.
        if (millis < 60_000L) {
            return ArcanaText.tr("arcana.teach.time.seconds", ArcanaText.num((millis + 999L) / 1000L));
        }
        return minutes >= 60 ? ArcanaText.tr("arcana.teach.time.hour")
                : ArcanaText.tr("arcana.teach.time.minutes", ArcanaText.num(minutes));
    }

    private static boolean near(ServerPlayer a, ServerPlayer b) {
        return a.level() == b.level() && a.distanceToSqr(b) <= RANGE * RANGE;
    }

    private static boolean present(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !p.hasDisconnected();
    }

    /** Why this offer cannot happen yet, or null when it can. Shared by the offer and its acceptance. */
    @Nullable
    static Component problem(ServerPlayer teacher, ServerPlayer learner, MagicCatalog.Spell spell) {
        if (teacher == learner) {
            return ArcanaText.tr("arcana.teach.refusal.self");
        }
        if (!present(teacher)) {
            return ArcanaText.tr("arcana.teach.refusal.teacher_absent");
        }
        String why = cannotTeach(teacher, spell);
        if (why != null) {
            // The sentence and the component come from the same checks; both are kept so that
            // Refusal carries the text as well as the translatable form.
            return ArcanaText.hooked(why, cannotTeachText(teacher, spell));
        }
        long rest = restLeft(teacher);
        if (rest > 0) {
            return ArcanaText.tr("arcana.teach.refusal.resting", time(rest));
        }
        Component name = learner.getName();
        // An absent learner and a distant learner get the same message.
        if (!present(learner) || !near(teacher, learner)) {
            return ArcanaText.tr("arcana.teach.refusal.too_far", name, (int) RANGE);
        }
        if (MagicServer.INSTANCE.profile(learner).spells.contains(spell.id())) {
            return ArcanaText.tr("arcana.teach.refusal.already_knows", name, ArcanaText.spell(spell));
        }
        return null;
    }

    /** The teacher menu's entry - from there the learner owns one concrete accept/decline question. */
    static void offerFromMenu(ServerPlayer teacher, String spellId, UUID learnerId) {
        try {
            ServerPlayer learner = teacher.server.getPlayerList().getPlayer(learnerId);
            if (learner == null) {
                throw Refusal.of("arcana.teach.refusal.player_away", (int) RANGE);
            }
            offer(teacher, learner, spellId);
        } catch (IllegalStateException refused) {
            MagicServer.notice(teacher, "ERROR", ArcanaText.of(refused));
        }
    }

    /** Ask @p learner to learn @p spellId. The answer is /arcana teach accept. */
    public static void offer(ServerPlayer teacher, ServerPlayer learner, String spellId) {
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(spellId);
        if (spell == null) {
            throw Refusal.of("arcana.teach.refusal.no_spell");
        }
        Component why = problem(teacher, learner, spell);
        if (why != null) {
            throw Refusal.of(why);
        }

        long now = System.currentTimeMillis();
        // Offers are kept per learner and keyed by teacher, so each teacher holds at most one open
        // offer per learner and a new offer replaces the old one along with its deadline.
        Map<UUID, Offer> mine = OFFERS.computeIfAbsent(learner.getUUID(), key -> new ConcurrentHashMap<>());
        // Expired offers are pruned only when a learner receives or answers an offer, never on a
        // timer.
        mine.values().removeIf(o -> o.until() < now);
        String teacherName = teacher.getGameProfile().getName();
        mine.put(teacher.getUUID(), new Offer(teacher.getUUID(), teacherName, learner.getUUID(),
                spell.id(), now + OFFER_MILLIS));

        // Clickable accept and decline buttons run the matching /arcana teach command.
        Component name = ArcanaText.spell(spell);
        MutableComponent accept = ArcanaText.tr("arcana.teach.offer.accept")
                .withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/arcana teach accept " + teacherName))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                ArcanaText.tr("arcana.teach.offer.accept.hover", name, teacher.getName()))));
        MutableComponent decline = ArcanaText.tr("arcana.teach.offer.decline")
                .withStyle(s -> s.withColor(ChatFormatting.RED).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/arcana teach decline " + teacherName))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                ArcanaText.tr("arcana.teach.offer.decline.hover"))));
        learner.sendSystemMessage(ArcanaText.tr("arcana.teach.offer.message", teacher.getName(), name,
                ArcanaText.rank(spell.rank()), ArcanaText.num(goal(
                        MagicServer.INSTANCE.profile(learner).rank.ordinal(), spell)),
                accept, decline).withStyle(ChatFormatting.GOLD));
        MagicServer.notice(teacher, "INFO", ArcanaText.tr("arcana.teach.offered", name, learner.getName()));
        teacher.serverLevel().playSound(null, learner.getX(), learner.getY(), learner.getZ(),
                SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8f, 1.1f);
    }

    /** Answers the named teacher's offer, or the latest one; an acceptance re-checks everything first. */
    public static void answer(ServerPlayer learner, @Nullable ServerPlayer teacher, boolean accept) {
        long now = System.currentTimeMillis();
        Map<UUID, Offer> mine = OFFERS.get(learner.getUUID());
        if (mine != null) {
            mine.values().removeIf(o -> o.until() < now);
        }
        // With no teacher named, the offer with the latest deadline is taken. Because every offer
        // gets the same lifetime, that is the one made most recently.
        Offer offer = mine == null ? null : teacher != null ? mine.get(teacher.getUUID())
                : mine.values().stream().max(Comparator.comparingLong(Offer::until)).orElse(null);
        if (offer == null) {
            throw teacher != null ? Refusal.of("arcana.teach.refusal.no_offer_from", teacher.getName())
                : Refusal.of("arcana.teach.refusal.no_offer");
        }
        // The offer is used up before any check, so a failed acceptance cannot be retried; the
        // teacher has to offer again.
        mine.remove(offer.teacher());
        if (mine.isEmpty()) {
            OFFERS.remove(learner.getUUID());
        }
        ServerPlayer from = learner.server.getPlayerList().getPlayer(offer.teacher());
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(offer.spell());
        if (!accept) {
            if (from != null) {
                MagicServer.notice(from, "INFO", spell != null
                        ? ArcanaText.tr("arcana.teach.declined.spell", learner.getName(), ArcanaText.spell(spell))
                        : ArcanaText.tr("arcana.teach.declined", learner.getName()));
            }
            learner.sendSystemMessage(ArcanaText.tr("arcana.teach.declined.you").withStyle(ChatFormatting.GRAY));
            return;
        }

        // A teacher who has logged out, or a spell gone from the catalog, counts as a withdrawn
        // offer.
        if (from == null || spell == null) {
            throw Refusal.of("arcana.teach.refusal.withdrawn");
        }
        if (!present(learner)) {
            throw Refusal.of("arcana.teach.refusal.cannot_learn");
        }
        if (!present(from) || !near(from, learner)) {
            throw Refusal.of("arcana.teach.refusal.stand_near", (int) RANGE, ArcanaText.user(offer.teacherName()));
        }
        if (MagicServer.INSTANCE.profile(learner).spells.contains(spell.id())) {
            throw Refusal.of("arcana.teach.refusal.known", ArcanaText.spell(spell));
        }
        // Everything is checked again at acceptance time: rank, rules, the teacher's rest and
        // distance can all have changed while the offer stood open. The teacher is told the exact
        // reason, and the learner only gets a general refusal.
        Component why = problem(from, learner, spell);
        if (why != null) {
            MagicServer.notice(from, "ERROR", why);
            throw Refusal.of("arcana.teach.refusal.teacher_cannot", ArcanaText.user(offer.teacherName()),
                    ArcanaText.spell(spell));
        }
        // The learner pays the ore only after every check has passed, and just before teach, so a
        // refusal never costs ore.
        List<OreCosts.Cost> ore = OreCosts.of(learner, List.of(spell.id()));
        Component lacking = OreCosts.missingText(learner, ore);
        if (lacking != null) {
            throw Refusal.of(lacking);
        }
        OreCosts.pay(learner, ore);
        teach(from, learner, spell);
    }

    static void teach(ServerPlayer teacher, ServerPlayer learner, MagicCatalog.Spell spell) {
        TeachingData data = TeachingData.get(learner.server);
        MagicProfile profile = MagicServer.INSTANCE.profile(learner);
        String teacherName = teacher.getGameProfile().getName();
        // The spell is saved into the profile before the apprenticeship is recorded. From then on,
        // apprenticed() blocks every mastery gain for it except practice.
        profile.spells.add(spell.id());
        profile.save(learner);

        data.apprentice(learner.getUUID(), spell.id(), teacherName);
        // The teacher's rest starts only when a lesson actually happens. Offering or being
        // declined costs no rest.
        data.taught(teacher.getUUID(), System.currentTimeMillis() + COOLDOWN_MILLIS);
        MagicServer.notice(learner, "LEARNED", ArcanaText.tr("arcana.teach.taught_you", teacher.getName(),
                ArcanaText.spell(spell), ArcanaText.num(goal(profile.rank.ordinal(), spell))));
        MagicServer.notice(teacher, "INFO", ArcanaText.tr("arcana.teach.you_taught", ArcanaText.spell(spell),
                learner.getName()));
        lessonEffect(teacher, learner);
        ExplorationAchievements.award(teacher, "teacher");
        sendApprenticed(learner);
        MagicServer.INSTANCE.sync(learner, false);
        MagicServer.INSTANCE.sync(teacher, false);
    }

    /** Enchanting motes flow between teacher and learner, with a sound at each of them. */
    private static void lessonEffect(ServerPlayer teacher, ServerPlayer learner) {
        ServerLevel level = learner.serverLevel();
        Vec3 to = learner.getEyePosition();
        Vec3 from = teacher.getEyePosition().add(0, 0.2, 0);
        RandomSource random = level.getRandom();
        // with a count of 0 the offset is sent as the particle's motion toward the teacher
        for (int i = 0; i < 36; i++) {
            Vec3 start = from.add(
                    (random.nextDouble() - 0.5) * 0.9,
                    (random.nextDouble() - 0.3) * 0.8,
                    (random.nextDouble() - 0.5) * 0.9);
            Vec3 drift = start.subtract(to);
            level.sendParticles(ParticleTypes.ENCHANT, to.x, to.y - 0.2, to.z,
                    0, drift.x, drift.y, drift.z, 1.0);
        }
        level.sendParticles(ParticleTypes.END_ROD, to.x, to.y, to.z, 8, 0.25, 0.3, 0.25, 0.01);
        level.playSound(null, learner.getX(), learner.getY(), learner.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS,
                0.9f, 1.15f);
        level.playSound(null, teacher.getX(), teacher.getY(), teacher.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                1.0f, 1.3f);
    }

    /**
     * Whether {@code player} still has to practise this taught spell. The apprenticeship ends as
     * soon as the spell is no longer known, a book for it is owned, or its mastery reaches the goal.
     */
    public static boolean apprenticed(ServerPlayer player, String spell) {
        TeachingData data = TeachingData.get(player.server);
        if (!data.apprenticed(player.getUUID(), spell)) {
            return false;
        }
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // The apprenticeship ends when the spell is forgotten, when a book covering it is owned,
        // or when mastery reaches the goal. The goal is worked out again from the current rank, so
        // ranking up can lower it from 10000 to 1000.
        boolean done = !profile.spells.contains(spell)
                || studied(profile, spell) // a book owned is understanding earned without shortcuts
                || profile.mastery.getOrDefault(spell, 0)
                        >= goal(profile.rank.ordinal(), MagicCatalog.INSTANCE.spell(spell));
        // graduate is taken to return true only when an entry was actually removed, so the client
        // is updated once rather than on every query.
        if (done && data.graduate(player.getUUID(), spell)) {
            sendApprenticed(player);
        }
        return !done;
    }

    /** whether a book that teaches @p spell sits on the learner's shelf. */
    private static boolean studied(MagicProfile profile, String spell) {
        // the spell's own book, then any tome that contains it
        if (profile.books.contains(SpellBooks.id(spell))) {
            return true;
        }
        for (MagicCatalog.Tome tome : MagicCatalog.INSTANCE.data().tomes()) {
            if (tome.spells().contains(spell) && profile.books.contains(tome.id())) {
                return true;
            }
        }
        return false;
    }

    /** Set while a practice repetition awards its mastery, so blocksMastery lets that award through. */
    private static boolean practiceAward;

    public static boolean blocksMastery(ServerPlayer player, String spell) {
        // Every mastery gain is blocked while the spell is apprenticed, except the single point
        // awarded inside practised().
        return !practiceAward && apprenticed(player, spell);
    }

    /** Throws while the player is still apprenticed to the spell. */
    public static void refuseShortcut(ServerPlayer player, String spell) {
        if (!apprenticed(player, spell)) {
            return;
        }
        MagicCatalog.Spell entry = MagicCatalog.INSTANCE.spell(spell);
        throw entry == null ? Refusal.of("arcana.teach.refusal.shortcut.unknown")
                : Refusal.of("arcana.teach.refusal.shortcut", ArcanaText.spell(entry));
    }

    /**
     * Starts one practice repetition of an apprenticed spell, or returns false when this cast is no
     * practice. The spell is spoken here unless it already was or the caster is silent.
     */
    public static boolean practise(ServerPlayer p, MagicCatalog.Spell spell, boolean spoken) {
        // Casts through a wand or PastCasting are never treated as practice and go through as
        // ordinary casts.
        if (!apprenticed(p, spell.id()) || Wands.active(p) != null || PastCasting.active(p)) {
            return false;
        }
        if (ComboContext.active(p)) {
            throw Refusal.of("arcana.teach.refusal.in_combo", ArcanaText.spell(spell));
        }
        // The practice rest shares its key with the spell's normal cooldown, so practising and
        // casting hold each other back.
        long rest = ManaPool.remaining(p, restKey(spell));
        if (rest > 0) {
            // Rest is counted in ticks and shown as seconds at 20 ticks per second, so 60 ticks
            // reads as 3.0.
            throw Refusal.of("arcana.teach.refusal.practice_rest", ArcanaText.dec(rest / 20.0, 1));
        }
        if (MagicServer.INSTANCE.channelling(p) || !AbilityManager.INSTANCE.canStart(p, PRACTICE)) {
            throw Refusal.of("arcana.teach.refusal.busy");
        }
        int cost = SpellEvolution.mana(p, spell);
        if (!ManaPool.canAfford(p, cost)) {
            throw Refusal.of("arcana.teach.refusal.magicule", ArcanaText.spell(spell));
        }
        // The ability is started before mana is spent, and PRACTISING is filled after both. The
        // point is only awarded on release, looked up by player, so a cast that never releases
        // awards nothing.
        AbilityManager.INSTANCE.start(p, PRACTICE, false);
        ManaPool.spend(p, cost);
        // the repetition lands when the practice ability releases
        PRACTISING.put(p.getUUID(), spell.id());
        MagicProfile profile = MagicServer.INSTANCE.profile(p);
        if (!spoken && !profile.silent()) {
            MagicServer.INSTANCE.speak(p, spell);
        }
        return true;
    }

    /** Passives rest under their own id, every other spell under its ability. */
    static String restKey(MagicCatalog.Spell spell) {
        return spell.kind() == MagicCatalog.Kind.PASSIVE ? spell.id() : spell.ability();
    }

    static void release(AbilityInstance cast, AbilityDefinition.Action action,
                        int eventIndex) {
        ServerPlayer p = cast.caster;
        // The entry is removed before the spell is looked up, so a single release awards at most
        // one point, even if the spell has since left the catalog.
        String id = PRACTISING.remove(p.getUUID());
        MagicCatalog.Spell spell = id == null ? null : MagicCatalog.INSTANCE.spell(id);
        if (spell != null) {
            practised(p, spell);
        }
    }

    /**
     * A finished repetition: a wisp and sparks at the hand, one mastery point and a rest, and
     * graduation once the goal is reached.
     */
    static void practised(ServerPlayer p, MagicCatalog.Spell spell) {
        ServerLevel level = p.serverLevel();
        Vec3 look = p.getLookAngle();
        // This is the horizontal perpendicular of the look vector, used to offset the effect to
        // the right hand. It is zero when looking straight up or down, so +X is used then.
        Vec3 side = new Vec3(-look.z, 0, look.x);
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 hand = p.getEyePosition().add(look.scale(0.7))
                .add(side.scale(0.3)).add(0, -0.35, 0);
        level.sendParticles(ParticleTypes.SMOKE, hand.x, hand.y, hand.z, 7, 0.07, 0.07, 0.07, 0.015);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, hand.x, hand.y, hand.z, 5, 0.1, 0.1, 0.1, 0.05);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.35f, 1.7f);

        practiceAward = true;
        try {
            SpellMastery.award(p, spell.id(), 1);
        } finally {
            practiceAward = false;
        }
        // The rest is set after the award, whether or not the goal was reached.
        ManaPool.cooldown(p, restKey(spell), REST_TICKS);

        MagicProfile learned = MagicServer.INSTANCE.profile(p);
        int xp = learned.mastery.getOrDefault(spell.id(), 0);
        // The goal comes from the rank after the award, matching the check in apprenticed().
        int goal = goal(learned.rank.ordinal(), spell);
        if (xp >= goal) {
            TeachingData.get(p.server).graduate(p.getUUID(), spell.id());
            sendApprenticed(p);
            MagicServer.notice(p, "LEARNED", ArcanaText.tr("arcana.teach.learned", ArcanaText.spell(spell)));
            ExplorationAchievements.award(p, "prodigy");
            level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.2f);
        } else {
            p.displayClientMessage(ArcanaText.tr("arcana.teach.practising", ArcanaText.spell(spell),
                    ArcanaText.num(xp), ArcanaText.num(goal)).withStyle(ChatFormatting.GRAY), true);
        }
        MagicServer.INSTANCE.sync(p, false);
    }

    /** tells the learner's client which spells are still apprenticed. */
    static void sendApprenticed(ServerPlayer player) {
        // clients without the channel are skipped
        if (player.connection == null || !player.connection.hasChannel(TeachPackets.Apprenticed.TYPE)) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new TeachPackets.Apprenticed(
                Map.copyOf(TeachingData.get(player.server).apprenticed(player.getUUID()))));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            Guard.always(FEATURE, p, () -> sendApprenticed(p));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // The player's own offers are dropped, and so are any offers they made to others, which
        // are keyed by teacher inside each learner's map.
        OFFERS.remove(id);
        // questions you asked, and questions asked of you, both go with you
        OFFERS.values().forEach(offers -> offers.remove(id));
        // A practice still running at logout is dropped without a point.
        PRACTISING.remove(id);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Offers and practice live only in memory and do not outlast the server. Apprenticeships
        // and rests are kept in TeachingData.
        OFFERS.clear();
        PRACTISING.clear();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // /arcana teach accept|decline [teacher], the operator verbs ready and give,
        // and /arcana teach <learner> <spell> to make an offer.
        var teach = Commands.literal("teach")
                .then(Commands.literal("accept")
                        .executes(c -> answer(c, false, true))
                        .then(Commands.argument("teacher", EntityArgument.player())
                                .executes(c -> answer(c, true, true))))
                .then(Commands.literal("decline")
                        .executes(c -> answer(c, false, false))
                        .then(Commands.argument("teacher", EntityArgument.player())
                                .executes(c -> answer(c, true, false))))
                // Operators can clear a teacher's rest.
                .then(Commands.literal("ready").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("teacher", EntityArgument.player())
                                .executes(SpellTeaching::ready)))
                .then(Commands.literal("give").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("learner", EntityArgument.player())
                                .then(Commands.argument("spell", ResourceLocationArgument.id())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(MagicCatalog.INSTANCE.data()
                                                .spells().stream().map(MagicCatalog.Spell::id).toList(), b))
                                        .executes(SpellTeaching::give))))
                .then(Commands.argument("learner", EntityArgument.player())
                        .then(Commands.argument("spell", ResourceLocationArgument.id())
                                .suggests((c, b) -> {
                                    // Offer only what the current command source can actually teach.
                                    var p = c.getSource().getPlayer();
                                    // A non-player source, such as the console, gets no
                                    // suggestions.
                                    return SharedSuggestionProvider.suggest(p == null ? List.of()
                                            : teachable(p).stream().map(MagicCatalog.Spell::id).toList(), b);
                                })
                                .executes(SpellTeaching::offerCommand)));
        event.getDispatcher().register(Commands.literal("arcana").then(teach));
    }

    private static int offerCommand(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer teacher = c.getSource().getPlayerOrException();
        ServerPlayer learner = EntityArgument.getPlayer(c, "learner");
        try {
            offer(teacher, learner, ResourceLocationArgument.getId(c, "spell").toString());
        } catch (IllegalStateException refused) {
            c.getSource().sendFailure(ArcanaText.of(refused));
            return 0;
        }
        c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.teach.offered",
                learner.getName()), false);
        return 1;
    }

    /** Shared by accept and decline, with or without a named teacher. */
    private static int answer(CommandContext<CommandSourceStack> c, boolean named, boolean accept)
            throws CommandSyntaxException {
        ServerPlayer learner = c.getSource().getPlayerOrException();
        ServerPlayer teacher = named ? EntityArgument.getPlayer(c, "teacher") : null;
        try {
            answer(learner, teacher, accept);
            return 1;
        } catch (IllegalStateException refused) {
            c.getSource().sendFailure(ArcanaText.of(refused));
            return 0;
        }
    }

    /**
     * Operator command: the learner learns the spell as an apprentice of the command source, with
     * no teacher, cost or rest involved.
     */
    private static int give(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer learner = EntityArgument.getPlayer(c, "learner");
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(
                ResourceLocationArgument.getId(c, "spell").toString());
        // give skips the mastery and rank checks but still refuses kinds that are never taught,
        // and spells already known.
        if (spell == null || !teachableKind(spell)) {
            c.getSource().sendFailure(ArcanaText.tr("arcana.command.teach.not_teachable"));
            return 0;
        }
        MagicProfile profile = MagicServer.INSTANCE.profile(learner);
        if (profile.spells.contains(spell.id())) {
            c.getSource().sendFailure(ArcanaText.tr("arcana.teach.refusal.already_knows", learner.getName(),
                    ArcanaText.spell(spell)));
            return 0;
        }
        profile.spells.add(spell.id());
        profile.save(learner);
        // The apprenticeship is recorded under the command source's display name, which takes the
        // place of a teacher name.
        TeachingData.get(learner.server).apprentice(
                learner.getUUID(), spell.id(), c.getSource().getTextName());
        sendApprenticed(learner);
        MagicServer.notice(learner, "LEARNED", ArcanaText.tr("arcana.command.teach.given_you", ArcanaText.spell(spell)));
        MagicServer.INSTANCE.sync(learner, false);
        c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.teach.given", learner.getName(),
                ArcanaText.spell(spell)), true);
        return 1;
    }

    private static int ready(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer teacher = EntityArgument.getPlayer(c, "teacher");
        // A rest that ends at epoch 0 is always in the past, so restLeft returns 0 at once.
        TeachingData.get(teacher.server).taught(teacher.getUUID(), 0);
        c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.teach.ready", teacher.getName()), true);
        return 1;
    }
}
