package dev.arcana.magic.arts.shadowclone;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.arts.unique.TheOneIWas;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.rebirth.PastLives;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Shadow Clone art: summons a clone for its owner, keeps track of each
 * player's current clone, and serves the clone's command menu.
 */
@EventBusSubscriber(modid = "arcana")
public final class ShadowClones {

    private ShadowClones() {}

    public static final String SPELL = "arcana:shadow_clone";
    public static final String FEATURE = "Shadow Clone";

    public static final int STYLE = 219;

    // Visual event ids.
    public static final int RISE = 1;
    public static final int FADE = 2;
    public static final int STEP = 3;
    public static final int AURA = 4;
    public static final int CAST = 5;

    /** Distance from the clone beyond which the owner loses track of it. */
    public static final double LEASH = 500.0;
    /** Radius searched for candidate kinds in the menu. */
    static final double KINDS_RANGE = 32.0;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, ShadowClones::release);

    // ---------- the one you have out ----------

    /** Last known record of a player's current clone. */
    record Seen(UUID body, ResourceKey<Level> dimension, Vec3 at, long summoned) {}

    /**
     * Keyed by owner UUID, at most one entry per player; touched only on the server thread from
     * events and handlers.
     */
    private static final Map<UUID, Seen> CURRENT = new HashMap<>();

    /**
     * Clones whose owner has let go of them; the next {@link #keep} check for
     * such a clone fails.
     */
    private static final Set<UUID> RELEASED = new HashSet<>();

    /** Highest spell rank the clone may be given, by the art's evolution tier. */
    public static MagicCatalog.Rank cap(ServerPlayer owner) {
        int tier = SpellEvolution.tier(owner, SPELL);
        // Tier 0 gives SAINT, tier 1 gives KING, and tier 2 or higher gives EMPEROR.
        return tier >= 2 ? MagicCatalog.Rank.EMPEROR : tier == 1 ? MagicCatalog.Rank.KING : MagicCatalog.Rank.SAINT;
    }

    /** A spell the owner could give the clone to cast. */
    public static boolean eligible(ServerPlayer owner, @Nullable String id) {
        // Null, empty, the clone art itself, or anything PastCasting will not cast is refused
        // before any catalog lookup.
        if (id == null || id.isEmpty() || id.equals(SPELL) || !PastCasting.castable(id)) return false;
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
        MagicProfile profile = MagicServer.INSTANCE.profile(owner);
        // Rank order follows the enum ordinal, so a spell passes only if its ordinal is at or
        // below the cap's.
        return spell != null && spell.rank().ordinal() <= cap(owner).ordinal()
                && PastLives.attacks(spell) && RankProgression.canUse(profile, id);
    }

    /** The owner's eligible spells, highest rank first, then by name. */
    public static List<String> spells(ServerPlayer owner) {
        List<MagicCatalog.Spell> out = new ArrayList<>();
        for (String id : MagicServer.INSTANCE.profile(owner).spells) {
            if (eligible(owner, id)) out.add(MagicCatalog.INSTANCE.spell(id));
        }
        // Negating the ordinal sorts the highest rank first.
        out.sort(Comparator.comparing((MagicCatalog.Spell s) -> -s.rank().ordinal())
                .thenComparing(MagicCatalog.Spell::name));
        return out.stream().map(MagicCatalog.Spell::id).toList();
    }

    /** Something he is allowed to be sent at — never a player, an ally or an owned pet. */
    public static boolean harmable(ServerPlayer owner, LivingEntity e) {
        return !(e instanceof Player) && !(e instanceof ShadowClone)
                && e.isAlive() && !e.isInvulnerable()
                && !ArtsTargets.ally(owner, e)
                && !(e instanceof OwnableEntity pet && pet.getOwnerUUID() != null);
    }

    /** Whether the player's clone counts the entity as one of its marked kinds. */
    public static boolean marked(ServerPlayer p, LivingEntity e) {
        // With no clone tracked on the server, no entity can be marked, so the lookups are
        // skipped.
        if (CURRENT.isEmpty() || e instanceof Player || e instanceof ShadowClone) {
            return false;
        }
        // A possessed body decides; otherwise the current clone must already be on this target.
        UUID body = PastCasting.bodyOf(p);
        ShadowClone phantom;
        if (body != null) {
            // When the player is possessing a body, only that body's kind list counts, and it need
            // not already be on the target.
            if (!(p.serverLevel().getEntity(body) instanceof ShadowClone c)) return false;
            phantom = c;
        } else {
            phantom = current(p);
            if (phantom == null || phantom.getTarget() != e) return false;
        }
        // Kinds are compared as registry id strings, in the same form the menu's "kind" order
        // stores them.
        return phantom.types.contains(EntityType.getKey(e.getType()).toString())
                && harmable(p, e);
    }

    // ---------- presentation ----------

    static int tint(String spell) {
        return TheOneIWas.tint(spell, 6965944);
    }

    static net.minecraft.world.phys.Vec3 rgb(int color) {
        // Splits a 0xRRGGBB int into 0 to 255 channels; 0xFF8000 gives (255, 128, 0).
        return new net.minecraft.world.phys.Vec3(color >> 16 & 255, color >> 8 & 255, color & 255);
    }

    /** The release: summons a new clone, fading the previous one. */
    static void release(ServerPlayer caster, ArtsCast cast) {
        // Only one clone per player; the old one fades.
        ShadowClone old = current(caster);
        // The old clone is faded before the new entry goes in, so it cannot win back its slot
        // through keep.
        if (old != null) old.fade(ShadowClone.Ending.REPLACED);

        ShadowClone clone = ShadowClone.summon(caster, opening(caster));
        // Recorded straight away so that the clone's own keep check sees itself as current.
        CURRENT.put(caster.getUUID(), new Seen(clone.getUUID(),
                caster.level().dimension(), clone.position(), clone.summoned));

        ServerLevel level = caster.serverLevel();
        ArtsVisuals.make(level, STYLE).part(RISE).owner(caster).target(clone)
                .at(clone.position()).power(cast.mastery, cast.tier).duration(60).send();
        level.playSound(null, caster.getX(), caster.getY() + 1, caster.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.3f, 0.55f);
        level.playSound(null, caster.getX(), caster.getY() + 1, caster.getZ(),
                SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.PLAYERS, 0.9f, 0.7f);

        if (!clone.spell.isEmpty()) {
            caster.displayClientMessage(
                    ArcanaText.tr("arcana.shadow_clone.risen_with",
                            ArcanaText.spell(clone.spell)), true);
        } else caster.displayClientMessage(ArcanaText.tr("arcana.shadow_clone.risen"), true);
    }

    /** The first eligible spell in the owner's slots, or an empty string. */
    private static String opening(ServerPlayer owner) {
        for (String id : MagicServer.INSTANCE.profile(owner).slots) {
            if (eligible(owner, id)) return id;
        }
        // An empty string means the clone starts with no spell, which picks the plain "risen"
        // message below.
        return "";
    }

    // ---------- tracking ----------

    /** The owner's current clone, if it is loaded and not fading. */
    @Nullable
    static ShadowClone current(ServerPlayer owner) {
        Seen seen = CURRENT.get(owner.getUUID());
        if (seen == null) return null;

        ServerLevel level = owner.server.getLevel(seen.dimension());
        // A fading clone counts as gone even while it is still loaded.
        return level != null && level.getEntity(seen.body()) instanceof ShadowClone clone
                && !clone.fading() ? clone : null;
    }

    /** Whether the clone is still its owner's current one; records it if so. */
    static boolean keep(ServerPlayer owner, ShadowClone clone) {
        // A release is used up by the first check, so the UUID never stays in the set.
        if (RELEASED.remove(clone.getUUID())) return false;
        Seen seen = CURRENT.get(owner.getUUID());
        // A different clone summoned no earlier than this one wins.
        if (seen != null && !seen.body().equals(clone.getUUID()) && seen.summoned() >= clone.summoned) {
            return false;
        }
        // Refreshes dimension and position, so the leash counts from where the clone was last
        // kept.
        CURRENT.put(owner.getUUID(), new Seen(clone.getUUID(),
                clone.level().dimension(), clone.position(), clone.summoned));
        return true;
    }

    /**
     * Once a second, forgets a clone that is no longer loaded when its owner is
     * in another dimension or more than {@link #LEASH} blocks from where it was last seen.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Runs every 20 ticks per player; the empty-map check skips the lookup when no clone is
        // tracked at all.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 0
                || CURRENT.isEmpty()) {
            return;
        }
        Guard.run(FEATURE, () -> {
            Seen seen = CURRENT.get(p.getUUID());
            if (seen == null) return;
            ServerLevel level = p.server.getLevel(seen.dimension());
            // A loaded clone is never forgotten here; only an unloaded one that is out of reach
            // is.
            if (level != null && level.getEntity(seen.body()) != null) return;
            if (p.level().dimension() != seen.dimension()
                    || p.position().distanceToSqr(seen.at()) > 500 * 500) {
                CURRENT.remove(p.getUUID());
                // Marks the body, so when it loads again its keep check fails and it ends.
                RELEASED.add(seen.body());
            }
        });
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Seen seen = CURRENT.remove(event.getEntity().getUUID());
        // The clone is marked released, so it will not outlast its owner's session.
        if (seen != null) RELEASED.add(seen.body());
    }

    // ---------- wire & actions ----------

    static void open(ServerPlayer owner, ShadowClone clone) {
        PacketDistributor.sendToPlayer(owner,
                new ShadowClonePackets.Menu(state(owner, clone).toString()));
    }

    static JsonObject state(ServerPlayer owner, ShadowClone clone) {
        JsonObject j = new JsonObject();
        j.addProperty("entity", clone.getId());
        j.addProperty("name", ArcanaText.english(clone.getName()));
        j.addProperty("gone", clone.fading());
        j.addProperty("cap", cap(owner).label());
        j.addProperty("spell", clone.spell);
        j.addProperty("follow", clone.follow);
        j.addProperty("monsters", clone.monsters);
        j.addProperty("players", clone.players);
        // The client learns whether PvP is on, so it can show the players toggle as unavailable.
        j.addProperty("pvp", owner.server.isPvpAllowed());

        // Spells the clone may be given.
        JsonArray spells = new JsonArray();
        for (String id : spells(owner)) {
            MagicCatalog.Spell s = MagicCatalog.INSTANCE.spell(id);
            JsonObject row = new JsonObject();
            row.addProperty("id", id);
            row.addProperty("name", s.name());
            row.addProperty("rank", s.rank().label());
            row.addProperty("color", SpellTypes.color(s.rank()));
            row.addProperty("type", SpellTypes.of(s));
            spells.add(row);
        }
        j.add("spells", spells);
        // Name of his current spell, if it is still in the catalog.
        if (!clone.spell.isEmpty() && MagicCatalog.INSTANCE.spell(clone.spell) != null) {
            j.addProperty("spellName", MagicCatalog.INSTANCE.spell(clone.spell).name());
        }

        // Candidate kinds: those near the clone, plus any he already holds.
        TreeMap<String, String> kinds = new TreeMap<>();
        for (LivingEntity e : clone.level().getEntitiesOfClass(LivingEntity.class,
                clone.getBoundingBox().inflate(KINDS_RANGE),
                e -> !(e instanceof Player) && !(e instanceof ShadowClone) && e.isAlive())) {
            kinds.put(ArcanaText.english(e.getType().getDescription()), EntityType.getKey(e.getType()).toString());
        }
        // Kinds the clone already holds are listed even with none nearby, so they can still be
        // switched off; ids no longer in the registry are left out.
        for (String id : clone.types) {
            BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(id))
                    .ifPresent(t -> kinds.put(ArcanaText.english(t.getDescription()), id));
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> kind : kinds.entrySet()) {
            JsonObject row = new JsonObject();
            row.addProperty("id", kind.getValue());
            row.addProperty("name", kind.getKey());
            row.addProperty("on", clone.types.contains(kind.getValue()));
            list.add(row);
        }
        j.add("kinds", list);
        return j;
    }

    static void act(ServerPlayer p, int entity, String action, String value) {
        // Only the owner, within 24 blocks of a live clone that is not fading, can command it;
        // anything else is silently ignored.
        if (!(p.serverLevel().getEntity(entity) instanceof ShadowClone clone)
                || clone.fading() || !p.getUUID().equals(clone.getOwnerUUID())
                || clone.distanceToSqr(p) > 24 * 24) {
            return;
        }
        switch (action) {
            // Clearing the ready entry for the chosen spell makes the clone treat it afresh.
            case "spell" -> { if (eligible(p, value)) { clone.spell = value; clone.ready.remove(value); } }
            case "stance" -> {
                clone.follow = value.equals("follow");
                if (!clone.follow) {
                    // Hold the spot and facing he has now.
                    clone.post = clone.position();
                    clone.postYaw = clone.getYRot();
                    clone.postPitch = clone.getXRot();
                }
            }
            case "monsters" -> clone.monsters = !clone.monsters;
            // The toggle can only switch on while the server allows PvP; otherwise it is forced
            // off.
            case "players" -> clone.players = !clone.players && p.server.isPvpAllowed();
            case "kind" -> {
                Optional<EntityType<?>> type =
                        BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(value));
                if (type.isEmpty() || type.get() == EntityType.PLAYER) return;
                // Toggles the kind: removes it if present, otherwise adds it, with the list capped
                // at 24.
                if (!clone.types.remove(value) && clone.types.size() < 24) clone.types.add(value);
            }
            case "dismiss" -> clone.fade(ShadowClone.Ending.DISMISSED);
            // An unknown action returns early, so the target, timer and menu stay as they were.
            default -> { return; }
        }
        // Every accepted command drops the current target and sends the refreshed menu back.
        clone.setTarget(null);
        clone.nextPick = 0; // re-pick under the new command
        open(p, clone);
    }
}
