/*
 * Loads every ability JSON found by the reload listener, checks it, and pairs it with animation
 * timelines read from JSON files packaged on the classpath. The reload framework calls apply;
 * timed reads each timeline and works out the charge and release ticks. An ability with a
 * non-empty openingResource also gets a nested Loaded entry for its opening animation. Results are
 * built in a local map and published in one assignment, so get and ids never see a half-built
 * catalog. Any invalid entry fails the whole reload.
 */
package dev.arcana.ability.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.animation.api.AnimationDefinition;
import dev.arcana.animation.api.RootMotionMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Hot-reloadable ability definitions plus their packaged native animation timelines. A single
 * ability may orchestrate several gameplay actions, each bound to a named animation cue.
 */
public final class AbilityCatalog extends SimpleJsonResourceReloadListener {
    /**
     * Shared instance that the server bootstrap registers as a reload listener.
     */
    public static final AbilityCatalog INSTANCE = new AbilityCatalog();
    private static final Gson GSON = new Gson();

    /**
     * Replaced as a whole at the end of apply, never changed in place; starts empty until the
     * first reload finishes.
     */
    private Map<String, Loaded> definitions = Map.of();
    /**
     * Defaults to a no-op; each call to beforeReload replaces the previous action rather than
     * adding to it.
     */
    private Runnable beforeReload = () -> {};

    private AbilityCatalog() {
        // Data is read from the "abilities" directory; parsing into records uses the static GSON
        // instead.
        super(new Gson(), "abilities");
    }

    public Loaded get(String id) { return definitions.get(id); }
    public Set<String> ids() { return definitions.keySet(); }

    /** Runs before a newly loaded catalog becomes visible. */
    public void beforeReload(Runnable action) { beforeReload = action; }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resources, ProfilerFiller profiler) {
        // A fresh map means that if any entry throws, the previously published definitions stay in
        // place.
        LinkedHashMap<String, Loaded> next = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : files.entrySet()) {
            try {
                AbilityDefinition definition = GSON.fromJson(entry.getValue(), AbilityDefinition.class);
                // The declared id must equal the resource location string, for example
                // "arcana:fireball" for data/arcana/abilities/fireball.json.
                if (!entry.getKey().toString().equals(definition.id())) {
                    throw new IllegalArgumentException("Definition ID must match its data resource path");
                }
                Loaded opening = null;
                if (!definition.openingResource().isEmpty()) {
                    var openingId = net.minecraft.resources.ResourceLocation.parse(definition.vfx().opening());
                    // For an opening of "arcana:dash_in" the lookup path becomes
                    // /assets/arcana/arcana_animations/dash_in.json, read from the classpath
                    // rather than through the resource manager.
                    String openingPath = "/assets/" + openingId.getNamespace()
                            + "/arcana_animations/" + openingId.getPath() + ".json";
                        AnimationDefinition openingAnimation;
                    try (InputStream openingInput = AbilityCatalog.class.getResourceAsStream(openingPath)) {
                        if (openingInput == null) {
                            throw new IllegalArgumentException(
                                    "Packaged opening animation definition is missing: " + openingPath);
                            }
                            openingAnimation = GSON.fromJson(new InputStreamReader(
                                    openingInput, StandardCharsets.UTF_8), AnimationDefinition.class);
                        }
                        // The id inside the packaged file must match the id used to find it.
                        if (!openingId.toString().equals(openingAnimation.id())) {
                            throw new IllegalArgumentException(
                                    "Opening animation registration ID must match its resource path");
                        }
                        // The opening is timed with a null opening of its own, so nesting is only
                        // one level deep.
                        opening = timed(definition, definition.openingResource(), openingAnimation, null);
                    }
                next.put(definition.id(),
                        timed(definition, definition.animationResource(), definition.animation(), opening));
            } catch (Exception exception) {
                throw new IllegalStateException("Invalid Arcana ability "
                        + entry.getKey() + ": " + exception.getMessage(), exception);
            }
        }
        // The hook runs after every entry has loaded but before the new map is visible, and only
        // if no entry threw.
        beforeReload.run();
        definitions = Map.copyOf(next);
        LogUtils.getLogger().info("[Arcana] Loaded {} server ability definitions with native animation timelines",
                definitions.size());
    }

    /**
     * Reads the native timeline for one animation and derives its charge tick and release tick.
     * The release tick is the earliest tick among all the actions' cues.
     */
    private static Loaded timed(
            AbilityDefinition definition,
            String resourceLocation,
            AnimationDefinition animation,
            Loaded opening) throws IOException {
        ResourceLocation resource = ResourceLocation.parse(resourceLocation);
        // Unlike the opening lookup, resourceLocation already holds the full path under the
        // namespace, for example "arcana:animations/fireball.json" becomes
        // /assets/arcana/animations/fireball.json.
        String path = "/assets/" + resource.getNamespace() + "/" + resource.getPath();
        NativeAnimationTimeline timeline;
        try (InputStream input = AbilityCatalog.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalArgumentException("Packaged native animation is missing: " + path);
            }
            // Root motion is parsed only for SERVER_VALIDATED abilities; otherwise the timeline
            // gets a stationary curve.
            timeline = NativeAnimationTimeline.read(new InputStreamReader(input, StandardCharsets.UTF_8),
                    ResourceLocation.parse(animation.thirdPersonAnimation()).getPath(),
                    definition.rootMotionMode() == RootMotionMode.SERVER_VALIDATED);
        }
        // cueTick throws unless the timeline has exactly one cue with this name; the same holds
        // for each action event below.
        float charge = timeline.cueTick(definition.vfx().chargeEvent());
        // If an ability has no actions, this stays positive infinity, so the charge check passes
        // and releaseTick is infinite.
        float earliestAction = Float.POSITIVE_INFINITY;
        for (AbilityDefinition.Action action : definition.actions()) {
            earliestAction = Math.min(earliestAction, timeline.cueTick(action.event()));
        }
        // Equal ticks are allowed. A charge at 8 with actions at 12 and 20 passes with a release
        // tick of 12; a charge at 14 fails.
        if (charge > earliestAction) {
            throw new IllegalArgumentException("Charge cue must precede the first gameplay action");
        }
        return new Loaded(definition, timeline, charge, earliestAction, opening);
    }

    /**
     * chargeTick and releaseTick are in ticks (seconds times 20), taken from this entry's own
     * timeline.
     */
    public record Loaded(AbilityDefinition definition, NativeAnimationTimeline timeline, float chargeTick,
            float releaseTick, Loaded opening) {}
}
