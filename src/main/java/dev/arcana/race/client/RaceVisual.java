package dev.arcana.race.client;

import dev.arcana.race.RaceCatalog;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.RawAnimation;

/** Per-race client visuals: one entry per race id, with its model, texture, glow texture and animations. */
enum RaceVisual {
    CATKIN(RaceCatalog.CATKIN), WOLF(RaceCatalog.WOLF), SCROOM(RaceCatalog.SCROOM),
    GOLEM(RaceCatalog.GOLEM), WATERBOURN(RaceCatalog.WATERBOURN),
    PHANTOM(RaceCatalog.PHANTOM), ELEMENTAL(RaceCatalog.ELEMENTAL),
    MERMAID(RaceCatalog.MERMAID), NEKOMATA(RaceCatalog.NEKOMATA), WEREWOLF(RaceCatalog.WEREWOLF),
    METASCROOM(RaceCatalog.METASCROOM), TITAN(RaceCatalog.TITAN),
    TIDECALLER(RaceCatalog.TIDECALLER), WRAITH(RaceCatalog.WRAITH), ARCHON(RaceCatalog.ARCHON),
    SIREN(RaceCatalog.SIREN), MOUSE(RaceCatalog.MOUSE), MOUSE_KING(RaceCatalog.MOUSE_KING),
    FAIRY(RaceCatalog.FAIRY), FAE_MONARCH(RaceCatalog.FAE_MONARCH), SERAPH(RaceCatalog.SERAPH),
    SHADOWCAT(RaceCatalog.SHADOWCAT), FENRIR(RaceCatalog.FENRIR), BANSHEE(RaceCatalog.BANSHEE),
    GEODE_SENTINEL(RaceCatalog.GEODE_SENTINEL), SPOREMOTHER(RaceCatalog.SPOREMOTHER),
    KRAKENBORN(RaceCatalog.KRAKENBORN), NAGA(RaceCatalog.NAGA),
    PRIMORDIAL(RaceCatalog.PRIMORDIAL),
    RAT_LORD(RaceCatalog.RAT_LORD),
    PIXIE_TRICKSTER(RaceCatalog.PIXIE_TRICKSTER),
    CACTORIAN(RaceCatalog.CACTORIAN),
    TORN_CACTORIAN(RaceCatalog.TORN_CACTORIAN);

    final ResourceLocation race;
    final ResourceLocation model;
    final ResourceLocation texture;
    final ResourceLocation animation;
    /** Glow texture companion to the base texture. */
    final ResourceLocation glow;
    final RawAnimation idle, walk, sprint, twitch, fly;

    RaceVisual(RaceCatalog.Definition def) {
        this.race = def.id();
        // Every path below derives from the id's path alone, so each race needs assets named after
        // it; a race with path "wolf" loads geo/races/wolf.geo.json and
        // textures/races/wolf_glow.png.
        String path = race.getPath();
        this.model = rl("geo/races/" + path + ".geo.json");
        this.texture = rl("textures/races/" + path + ".png");
        this.glow = rl("textures/races/" + path + "_glow.png");
        this.animation = rl("animations/races/" + path + ".animation.json");
        // Animation names must match the keys inside the animation file, e.g.
        // "animation.wolf.idle"; idle, walk, sprint and fly loop, while the ear twitch plays once.
        this.idle = RawAnimation.begin().thenLoop("animation." + path + ".idle");
        this.walk = RawAnimation.begin().thenLoop("animation." + path + ".walk");
        this.sprint = RawAnimation.begin().thenLoop("animation." + path + ".sprint");
        this.twitch = RawAnimation.begin().thenPlay("animation." + path + ".ear_twitch");
        this.fly = RawAnimation.begin().thenLoop("animation." + path + ".fly");
    }

    /** Element-keyed texture for elemental races (unknown variants fall back to the first element);
     *  other races ignore the variant. */
    ResourceLocation texture(String variant) {
        if (!elemental()) return texture;
        // An unknown or null-free but unlisted variant maps to the first element, so ELEMENTS must
        // never be empty or get(0) throws.
        String element = RaceCatalog.ELEMENTS.contains(variant) ? variant : RaceCatalog.ELEMENTS.get(0);
        // Elemental races ignore the plain texture field and use per-element files such as
        // textures/races/<path>_<element>.png.
        return rl("textures/races/" + race.getPath() + "_" + element + ".png");
    }

    boolean elemental() { return this == ELEMENTAL || this == ARCHON || this == PRIMORDIAL; }
    boolean tailed() { return this == MERMAID || this == SIREN; }
    boolean serpent() { return this == NAGA; }
    boolean glowing() { return this == KRAKENBORN; }
    /** Races drawn with the soul tint. */
    boolean soulTinted() {
        return this == MERMAID || this == SIREN || this == NAGA || this == FAIRY || this == FAE_MONARCH;
    }

    /** Races that are drawn with wings. */
    boolean winged() { return this == PHANTOM || this == WRAITH || this == SERAPH; }

    /** The fae kin. */
    boolean fae() { return this == FAIRY || this == FAE_MONARCH || this == PIXIE_TRICKSTER; }

    /** Races that wear a veil: the fae kin plus Fenrir, Banshee and Torn Cactorian. */
    boolean veiled() { return fae() || this == FENRIR || this == BANSHEE || this == TORN_CACTORIAN; }

    /** The Cactorian lineage, lit and torn. */
    boolean cactus() { return this == CACTORIAN || this == TORN_CACTORIAN; }

    /** Resolves a catalog id to its visual; an id without its own entry falls back to the visual
     *  of its lineage base, or null if there is none. */
    static RaceVisual find(ResourceLocation id) {
        // Exact matches win over lineage, so a race with its own entry never borrows its base's
        // visual.
        for (RaceVisual v : values()) if (v.race.equals(id)) return v;
        RaceCatalog.Definition base = RaceCatalog.lineage(id);
        // Skipping a base equal to the id avoids a second, pointless scan when the id is its own
        // lineage root.
        if (base != null && !base.id().equals(id)) {
            for (RaceVisual v : values()) if (v.race.equals(base.id())) return v;
        }
        // Callers must handle null for ids with neither an entry nor a listed base.
        return null;
    }

    private static ResourceLocation rl(String path) {
        // All race assets live under the "arcana" namespace regardless of the catalog id's
        // namespace.
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }
}
