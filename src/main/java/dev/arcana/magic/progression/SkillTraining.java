/*
 * Tracks players who stand still to focus, and once per second while they stay put turns that into
 * focus time, meditation growth, mana restoration and insight milestones. Focus state lives in one
 * static map keyed by player UUID. focus fills it, the server tick handler checks and advances it,
 * and it is emptied by stop, by the offline sweep at the end of each tick, and on server stop.
 * Separately, each personal skill gets an insight cost and a trial. requirementText decides
 * whether the trial is met, hintText and guidance turn that into player text and a ready flag, and
 * awaken spends insight to learn the skill. discover, practice and defeated record the counters
 * those trials read.
 */
package dev.arcana.magic.progression;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.ether.EtherBrew;
import dev.arcana.magic.eyes.HeavenEyes;
import dev.arcana.magic.koth.KingOfTheHill;
import dev.arcana.magic.phenomena.NaturalSprings;
import dev.arcana.magic.realms.RealmProgression;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.server.ArcanaRules;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Meditation and deliberate personal training that produce insight. */
@EventBusSubscriber(modid = "arcana")
public final class SkillTraining {
    /**
     * Skill ids used both as catalog keys and as case labels in cost, requirementText and
     * hintText, which is why they are compile-time constants.
     */
    public static final String MEDITATION = "arcana:meditation";
    public static final String SENSE = "arcana:magicule_sense"; public static final String ESSENCE = "arcana:essence_assimilation";
    public static final String RUNES = "arcana:rune_reading"; public static final String CONTROL = "arcana:magicule_control";
    public static final String SUPER_REGEN = "arcana:super_magicule_regeneration";
    public static final String ULTRA_REGEN = "arcana:ultra_magicule_regeneration";

    /**
     * Where focus began, as a position and a dimension id string; tick ends focus when the player
     * drifts from either.
     */
    private record Focus(Vec3 position, String dimension) {}

    /**
     * One entry per focusing player, shared by every player on the server; having a key here is
     * exactly what focusing reports.
     */
    private static final Map<UUID, Focus> focus = new HashMap<>();

    private SkillTraining() {}

    // A skill is active only when it is both learned and toggled on.
    public static boolean enabled(MagicProfile p, String skill) {
        return p.skills.contains(skill) && p.enabledSkills.contains(skill);
    }

    /** Regeneration multiplier granted by the enabled regeneration skills. */
    public static double regenerationMultiplier(MagicProfile p) {
        // Ultra is checked first, so having both enabled yields 15, Super alone yields 5, and a
        // learned but toggled-off skill yields 1.
        return enabled(p, ULTRA_REGEN) ? 15D : enabled(p, SUPER_REGEN) ? 5D : 1D;
    }

    public static boolean focusing(ServerPlayer p) { return focus.containsKey(p.getUUID()); }

    public static void stop(ServerPlayer p) {
        // Only a real removal notifies and syncs, so calling stop for a player who is not focusing
        // does nothing.
        if (focus.remove(p.getUUID()) != null) {
            MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.progression.meditation.ended"));
            MagicServer.INSTANCE.sync(p, false);
            MagicServer.INSTANCE.presence(p);
        }
    }

    public static void focus(ServerPlayer p) {
        // Acts as a toggle: a second request while focusing ends meditation instead of restarting
        // it.
        if (focusing(p)) { stop(p); return; }
        // Refuses while dead, spectating, riding, airborne or running an ability, or while the
        // snapshot shows a non-empty reading or casting set to true.
        if (!p.isAlive() || p.isSpectator() || p.isPassenger() || !p.onGround()
                || AbilityManager.INSTANCE.isActive(p.getUUID())
                || !MagicServer.INSTANCE.snapshot(p).get("reading").equals("")
                || MagicServer.INSTANCE.snapshot(p).get("casting").equals(true))
            throw Refusal.of("arcana.progression.meditation.unsafe");
        // The dimension is stored as its id string so tick can compare it with plain string
        // equality.
        focus.put(p.getUUID(), new Focus(p.position(), p.level().dimension().location().toString()));
        MagicServer.INSTANCE.presence(p);
        // The message depends on whether Meditation is already learned; before that, a focus
        // session is working toward the 30-second trial.
        MagicServer.notice(p, "INFO", ArcanaText.tr(MagicServer.INSTANCE.profile(p).skills.contains(MEDITATION)
            ? "arcana.progression.meditation.started" : "arcana.progression.meditation.first_focus"));
    }

    /**
     * Insight spent by applyAwakening. Meditation costs 0 because meditateSecond can also grant it
     * for free. Any id not listed falls to the default of 12 rather than failing.
     */
    public static int cost(String id) { return switch (id) {
        case MEDITATION -> 0; case "arcana:vessel_training" -> 10; case RUNES -> 8; case SENSE -> 10;
        case "arcana:aura_sight", CONTROL -> 12;
        case "arcana:spell_restraint", "arcana:arrow_modifications" -> 16; case ESSENCE -> 18;
        case "arcana:deflection_bypass", "arcana:power_suppression" -> 20; case "arcana:silent_invocation" -> 24; case "arcana:absorption_bypass" -> 28;
        case SUPER_REGEN -> 40; case "arcana:soul_anchor" -> 48; case ULTRA_REGEN -> 96;
        case "arcana:experience_distillation" -> 3000;
        case "arcana:ore_communion" -> 5000;
        case "arcana:spring_consumption" -> 10000;
        default -> 12; }; }

    /** English compatibility adapter for text-only callers. JSON snapshots carry translatable components. */
    public static String requirement(MagicProfile p, String id) {
        Component text = requirementText(p, id);
        return text == null ? "" : ArcanaText.english(text);
    }

    public static @Nullable Component requirementText(MagicProfile p, String id) {
        // Sums practice over every key, including the "master:" keys written by practice, so all
        // spells count toward one shared total.
        int uses = p.growth.practice.values().stream().mapToInt(Integer::intValue).sum();
        // Null means the trial is satisfied; otherwise the returned component describes what is
        // still missing.
        return switch (id) {
            case MEDITATION -> p.growth.focusSeconds >= 30 ? null
                : progress("arcana.progression.trial.focus", p.growth.focusSeconds, 30);
            case "arcana:vessel_training" -> uses >= 100 ? null
                : progress("arcana.progression.trial.practice", Math.min(100, uses), 100);
            case SENSE -> p.growth.discoveries.stream().anyMatch(v -> v.startsWith("spring:"))
                ? null : ArcanaText.tr("arcana.progression.trial.springs");
            // Creature variety is checked first; only after three defeated types does the trial
            // ask for a shrine discovery.
            case ESSENCE -> p.defeatedMobs.size() < 3 ? progress("arcana.progression.trial.defeat_creatures", p.defeatedMobs.size(), 3)
                : p.growth.discoveries.stream().noneMatch(v -> v.startsWith("shrine:"))
                ? ArcanaText.tr("arcana.progression.trial.shrines") : null;
            // Counts discoveries prefixed "rune:"; for example, two such entries give the text
            // 2/3.
            case RUNES -> { long read = p.growth.discoveries.stream().filter(v -> v.startsWith("rune:")).count();
                yield read >= 3 ? null : progress("arcana.progression.trial.inscriptions", read, 3); }
            case CONTROL -> p.growth.meditationSeconds >= 300 ? null
                : progress("arcana.progression.trial.meditation", p.growth.meditationSeconds, 300);
            case SUPER_REGEN, ULTRA_REGEN -> regenerationRequirement(p, id, uses);
            // While the trial is unmet, both progress parts are shown, even if one of them is
            // already complete.
            case "arcana:aura_sight" -> p.growth.focusSeconds >= 90 && p.defeatedMobs.size() >= 3 ? null
                : ArcanaText.join(progress("arcana.progression.trial.focus", Math.min(90, p.growth.focusSeconds), 90),
                    progress("arcana.progression.trial.creature_types", Math.min(3, p.defeatedMobs.size()), 3));
            // The prerequisite skill is checked before meditation time, so the player sees only
            // the first missing step.
            case "arcana:power_suppression" -> !p.skills.contains("arcana:aura_sight")
                ? ArcanaText.tr("arcana.progression.trial.awaken_aura_sight")
                : p.growth.meditationSeconds >= 600 ? null
                : progress("arcana.progression.trial.meditation", Math.min(600, p.growth.meditationSeconds), 600);
            case "arcana:spell_restraint" -> !p.skills.contains(CONTROL)
                ? ArcanaText.tr("arcana.progression.trial.awaken_control")
                : uses >= 100 ? null : progress("arcana.progression.trial.practice", Math.min(100, uses), 100);
            case "arcana:silent_invocation" -> p.growth.focusSeconds >= 180 && uses >= 100 ? null
                : ArcanaText.join(progress("arcana.progression.trial.focus", Math.min(180, p.growth.focusSeconds), 180),
                    progress("arcana.progression.trial.practice", Math.min(100, uses), 100));
            // A defeated wither is shown as 0 or 1 of 1, while max magicule is clamped to 2500 for
            // display.
            case "arcana:soul_anchor" -> p.maxMagicule() >= 2500 && p.defeatedMobs.contains("minecraft:wither")
                ? null : ArcanaText.join(progress("arcana.progression.trial.max_magicule", Math.min(2500, p.maxMagicule()), 2500),
                    progress("arcana.progression.trial.wither", p.defeatedMobs.contains("minecraft:wither") ? 1 : 0, 1));
            case "arcana:arrow_modifications" -> p.spells.stream().anyMatch(v -> v.endsWith("_arrow")) && uses >= 50
                ? null : ArcanaText.join(progress("arcana.progression.trial.arrow", p.spells.stream().anyMatch(v -> v.endsWith("_arrow")) ? 1 : 0, 1),
                    progress("arcana.progression.trial.practice", Math.min(50, uses), 50));
            case "arcana:deflection_bypass" -> p.growth.discoveries.contains("ward:crossed")
                ? null : ArcanaText.tr("arcana.progression.trial.wards");
            case "arcana:absorption_bypass" -> p.growth.discoveries.contains("trap:disarmed")
                ? null : ArcanaText.tr("arcana.progression.trial.sources");
            // No personal trial gates these skills.
            case "arcana:experience_distillation", "arcana:ore_communion", "arcana:spring_consumption" -> null;
            // Unknown ids get a non-null text, so applyAwakening always refuses them.
            default -> ArcanaText.tr("arcana.progression.trial.none");
        };
    }

    /**
     * Formats a "done of needed" component from a translation key and the two numbers.
     */
    private static Component progress(String key, long done, long needed) {
        return ArcanaText.tr(key, ArcanaText.num(done), ArcanaText.num(needed));
    }

    /**
     * Checks the prerequisite skill, meditation seconds, max magicule, practice and then (for
     * Ultra only) the wither, in that order, and returns only the first unmet one. Example: Super
     * with Control learned, 2000 meditation seconds and max magicule 1200 passes the 1800-second
     * check and returns max magicule 1200/1500.
     */
    private static @Nullable Component regenerationRequirement(MagicProfile p, String id, int uses) {
        boolean ultra = id.equals(ULTRA_REGEN);
        String previous = ultra ? SUPER_REGEN : CONTROL;
        if (!p.skills.contains(previous))
            return ArcanaText.tr(ultra ? "arcana.progression.trial.awaken_super_regen"
                : "arcana.progression.trial.awaken_control");
        int seconds = ultra ? 5400 : 1800;
        int capacity = ultra ? 5000 : 1500;
        int practice = ultra ? 1000 : 250;
        if (p.growth.meditationSeconds < seconds) return progress("arcana.progression.trial.meditation", p.growth.meditationSeconds, seconds);
        if (p.maxMagicule() < capacity) return progress("arcana.progression.trial.max_magicule", p.maxMagicule(), capacity);
        if (uses < practice) return progress("arcana.progression.trial.practice", uses, practice);
        return ultra && !p.defeatedMobs.contains("minecraft:wither")
            ? progress("arcana.progression.trial.wither", 0, 1) : null;
    }

    public static String hint(MagicProfile p, String id) {
        return ArcanaText.english(hintText(p, id));
    }

    /**
     * Once the trial is met, the hint only reports whether knowledge already covers cost(id).
     */
    public static Component hintText(MagicProfile p, String id) {
        if (requirementText(p, id) == null)
            return ArcanaText.tr(p.knowledge >= cost(id) ? "arcana.progression.hint.ready"
                : "arcana.progression.hint.earn_insight");
        // Control and both regeneration trials need meditation seconds, which only grow while
        // Meditation is enabled. A learned but disabled Meditation therefore gets its own hint.
        if (Set.of(CONTROL, SUPER_REGEN, ULTRA_REGEN).contains(id)
                && p.skills.contains(MEDITATION) && !enabled(p, MEDITATION))
            return ArcanaText.tr("arcana.progression.hint.enable_meditation");
        return ArcanaText.tr(switch (id) {
            case MEDITATION, CONTROL -> "arcana.progression.hint.focus";
            case SUPER_REGEN -> "arcana.progression.hint.super_regen";
            case ULTRA_REGEN -> "arcana.progression.hint.ultra_regen";
            case SENSE -> "arcana.progression.hint.sense";
            // Mirrors the order in requirementText: creature count first, then the shrine.
            case ESSENCE -> p.defeatedMobs.size() < 3
                ? "arcana.progression.hint.new_creatures" : "arcana.progression.hint.essence_shrine";
            case RUNES -> "arcana.progression.hint.runes";
            case "arcana:aura_sight" -> p.growth.focusSeconds < 90
                ? "arcana.progression.hint.aura_sight" : "arcana.progression.hint.new_creatures";
            case "arcana:power_suppression" -> !p.skills.contains("arcana:aura_sight")
                ? "arcana.progression.hint.ep_output_aura" : "arcana.progression.hint.ep_output_meditate";
            case "arcana:spell_restraint" -> !p.skills.contains(CONTROL)
                ? "arcana.progression.hint.spell_output_control" : "arcana.progression.hint.practice_spells";
            case "arcana:silent_invocation" -> p.growth.focusSeconds < 180
                ? "arcana.progression.hint.silent_focus" : "arcana.progression.hint.practice_trial";
            case "arcana:soul_anchor" -> p.maxMagicule() < 2500
                ? "arcana.progression.hint.soul_anchor_grow" : "arcana.progression.hint.soul_anchor_wither";
            case "arcana:arrow_modifications" -> p.spells.stream().noneMatch(v -> v.endsWith("_arrow"))
                ? "arcana.progression.hint.arrow_book" : "arcana.progression.hint.practice_trial";
            case "arcana:deflection_bypass" -> "arcana.progression.hint.deflection_bypass";
            case "arcana:absorption_bypass" -> "arcana.progression.hint.absorption_bypass";
            default -> "arcana.progression.hint.default";
        });
    }

    /**
     * Ready requires both an empty requirement and enough knowledge to pay the cost.
     */
    public static Map<String, Object> guidance(MagicProfile p, String id) {
        String requirement = requirement(p, id);
        return Map.of("requirement", requirement, "hint", hint(p, id), "cost", cost(id),
            "ready", requirement.isBlank() && p.knowledge >= cost(id));
    }

    /**
     * The requirement is mapped to "" when null because Map.of rejects null values.
     */
    public static Map<String, Object> guidance(MagicProfile p, String id, HolderLookup.Provider registries) {
        Component requirement = requirementText(p, id);
        return Map.of("requirement", requirement == null ? "" : ArcanaText.json(requirement, registries),
            "hint", ArcanaText.json(hintText(p, id), registries), "cost", cost(id),
            "ready", requirement == null && p.knowledge >= cost(id));
    }

    /**
     * The catalog lookup comes first, so an id outside the catalog is refused before the mana pool
     * or profile is touched.
     */
    public static void awaken(ServerPlayer player, String id) {
        MagicProfile p = MagicServer.INSTANCE.profile(player);
        if (MagicCatalog.INSTANCE.skill(id) == null) throw Refusal.of("arcana.progression.awaken.choose");
        ManaPool.refresh(player);
        applyAwakening(p, id);
        // Saving only happens here after applyAwakening returns; any refusal it throws skips the
        // save and notice.
        p.save(player);
        MagicServer.notice(player, "LEARNED", ArcanaText.tr("arcana.progression.awakened", ArcanaText.skill(MagicCatalog.INSTANCE.skill(id))));
        MagicServer.INSTANCE.presence(player);
    }

    /** Profile-only part of awakening; refuses when the skill cannot be learned yet. */
    static void applyAwakening(MagicProfile p, String id) {
        // Every refusal happens before knowledge is subtracted, so a refused awakening leaves the
        // profile unchanged.
        if (p.skills.contains(id)) throw Refusal.of("arcana.progression.awaken.choose");
        Component requirement = requirementText(p, id);
        if (requirement != null) throw Refusal.of(requirement);
        int cost = cost(id);
        if (p.knowledge < cost) throw Refusal.of("arcana.progression.awaken.insight", ArcanaText.num(cost));
        p.knowledge -= cost; p.skills.add(id);
        // Aura Sight and Magicule Sense start switched off; every other skill is enabled on awakening.
        if (!id.equals("arcana:aura_sight") && !id.equals(SENSE)) p.enabledSkills.add(id);
    }

    public static Map<String, Object> snapshot(ServerPlayer player) {
        MagicProfile p = MagicServer.INSTANCE.profile(player);
        // LinkedHashMap keeps the catalog's skill order in the result.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (MagicCatalog.Skill skill : MagicCatalog.INSTANCE.data().skills())
            result.put(skill.id(), guidance(p, skill.id(), player.registryAccess()));
        return result;
    }

    public static boolean discover(ServerPlayer player, String id) {
        MagicProfile p = MagicServer.INSTANCE.profile(player);
        // Discoveries are capped at 16,384 entries. A duplicate or an entry over the cap returns
        // false, so each id rewards at most once.
        if (p.growth.discoveries.size() >= 16 * 1024 || !p.growth.discoveries.add(id)) return false;
        // Ids prefixed "spell:" are recorded without insight or a notice.
        if (!id.startsWith("spell:")) {
            int insight = HeavenEyes.rewardInsight(player, 1);
            MagicServer.notice(player, "LEARNED", ArcanaText.tr("arcana.progression.discovery", ArcanaText.num(insight)));
        }
        // Saving and syncing happen only for new discoveries.
        p.save(player); MagicServer.INSTANCE.sync(player, false); return true;
    }

    public static void practice(ServerPlayer player, String spell, int amount) {
        MagicProfile p = MagicServer.INSTANCE.profile(player);
        // Non-positive amounts and spells the player does not know are ignored.
        if (amount <= 0 || !p.spells.contains(spell)) return;
        // Spells with at least one ascension are tallied under a separate "master:" key, though
        // requirementText still sums both.
        String key = p.ascensions.getOrDefault(spell, 0) > 0 ? "master:" + spell : spell;
        // Each call adds at most 10, and each key is capped at 100,000. For example, an amount of
        // 25 adds 10, and 99,995 plus 10 stops at 100,000.
        p.growth.practice.merge(key, Math.min(10, amount), (a, b) -> Math.min(100_000, a + b));
    }

    public static void defeated(ServerPlayer player, Mob mob) {
        MagicProfile p = MagicServer.INSTANCE.profile(player);
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        // Read before the increment, so essence is computed from the prior kill count of this
        // type.
        int repeats = p.growth.kills.getOrDefault(type, 0);
        boolean spawned = SpawnerMobs.is(mob);
        // Spawner mobs never count. The kills map holds at most 4,096 types; new types beyond that
        // are dropped while known types keep counting, each up to 1,000,000.
        if (!spawned && (p.growth.kills.size() < 4096 || p.growth.kills.containsKey(type)))
            p.growth.kills.put(type, Math.min(1_000_000, repeats + 1));
        // First-kill insight depends on defeatedMobs, which this method reads but does not change.
        // It applies to spawner mobs too.
        if (!p.defeatedMobs.contains(type)) HeavenEyes.rewardInsight(player, 1);
        if (!spawned && enabled(p, "arcana:essence_assimilation")) {
            int before = p.maxMagicule();
            // getInt yields 0 when the key is absent, so an unmarked mob contributes EP 0 to the
            // essence formula.
            int ep = mob.getPersistentData().getInt("arcana_mob_ep");
            p.growth.grow(ProgressionData.essence(ep, repeats, p.existence(),
                p.skillUpgrades.getOrDefault(ESSENCE, 0) > 0)
                * Rebirth.epGain(player)
                * EtherBrew.multiplier(player));
            // The notice reports the rise in max magicule and is skipped when growth did not raise
            // it.
            if (p.maxMagicule() > before) MagicServer.notice(player, "LEARNED", ArcanaText.tr("arcana.progression.essence", ArcanaText.num(p.maxMagicule() - before)));
            for (int i = 0; i < 8; i++) {
                // Eight points run from 60% of the mob's height (i=0) to one block above the
                // player's feet (i=7), giving a trail between them.
                Vec3 at = mob.position().add(0, mob.getBbHeight() * 0.6, 0).lerp(player.position().add(0, 1.0, 0), i / 7.0);
                player.serverLevel().sendParticles(ParticleTypes.ENCHANT, at.x, at.y, at.z, 2, 0.03, 0.03, 0.03, 0.0);
            }
        }
        p.save(player); MagicServer.INSTANCE.sync(player, false);
        MagicServer.INSTANCE.presence(player);
    }

    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        // Skips the player scan entirely when nobody is focusing.
        if (focus.isEmpty()) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) Guard.run("Personal progression", player, () -> {
            Focus active = focus.get(player.getUUID());
            if (active == null) return;
            if (!player.isAlive() || player.isSpectator() || !player.onGround() || player.isPassenger()
                    || player.position().distanceToSqr(active.position()) > 0.09
                    || !player.level().dimension().location().toString().equals(active.dimension())
                    || AbilityManager.INSTANCE.isActive(player.getUUID()) || TimeStop.frozen(player)) { stop(player); return; }
            // The stop conditions are checked every tick, so moving ends focus at once, but a
            // second is only credited on every 20th server tick.
            if (event.getServer().getTickCount() % 20 != 0) return;
            meditateSecond(player, player.position());
        });
        // The loop only visits online players, so this sweep drops focus entries left behind by
        // players who went offline.
        focus.keySet().removeIf(id -> event.getServer().getPlayerList().getPlayer(id) == null);
    }

    /** Applies exactly one focus second; the particle flag lets callers skip the particle burst. */
    public static void meditateSecond(ServerPlayer player, Vec3 at) { meditateSecond(player, at, true); }

    public static void meditateSecond(ServerPlayer player, Vec3 at, boolean particles) {
        MagicProfile p = MagicServer.INSTANCE.profile(player);
        // Focus time always counts; growth and insight only come while meditation is enabled.
        p.growth.focusSeconds = Math.min(100_000_000, p.growth.focusSeconds + 1);
        // Meditation is learned and enabled for free at 30 focus seconds, so the block below
        // already runs on that same call.
        if (!p.skills.contains(MEDITATION) && p.growth.focusSeconds >= 30) {
            p.skills.add(MEDITATION); p.enabledSkills.add(MEDITATION);
            MagicServer.notice(player, "LEARNED", ArcanaText.tr("arcana.progression.meditation.awakened"));
        }
        if (enabled(p, MEDITATION)) {
            p.growth.meditationSeconds = Math.min(100_000_000, p.growth.meditationSeconds + 1);
            // Being near a natural spring feeds the growth formula and doubles the mana restored,
            // from 2 to 4.
            boolean spring = NaturalSprings.near(player).isPresent();
            p.growth.grow(ProgressionData.meditation(p.growth.reserve, spring)
                * RealmProgression.meditationMultiplier(player) * Rebirth.epGain(player)
                * ArcanaRules.meditationGainMultiplier() * EtherBrew.multiplier(player)
                * KingOfTheHill.meditationMultiplier(player));
            ManaPool.restore(player, spring ? 4.0 : 2.0);
            RealmProgression.meditated(player);
            // Equals meditationSeconds times 0.75 over 120, which is one milestone per 160
            // seconds. For example, 480 seconds gives 3.
            int milestones = (int) (p.growth.meditationSeconds * 0.75 / 120.0);
            if (milestones < p.growth.insightMilestones) {
                // A lower count only resets the milestone; it never grants insight.
                p.growth.insightMilestones = milestones;
            } else if (milestones > p.growth.insightMilestones) {
                // Only one insight is granted even if the count jumped by more than one since the
                // last call.
                HeavenEyes.rewardInsight(player, 1);
                p.growth.insightMilestones = milestones;
            }
        }
        if (particles) player.serverLevel().sendParticles(ParticleTypes.ENCHANT, at.x, at.y + 0.5, at.z, 5, 0.55, 0.35, 0.55, 0.05);
        p.save(player);
        MagicServer.INSTANCE.sync(player, false);
        // Presence refreshes every tenth focus second rather than every second.
        if (p.growth.focusSeconds % 10 == 0) MagicServer.INSTANCE.presence(player);
    }

    /**
     * The map is static and outlives a server, so clearing it here keeps stale sessions out of the
     * next one.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { focus.clear(); }
}
