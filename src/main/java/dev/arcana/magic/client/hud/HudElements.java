/*
 * Keeps one process-wide catalog of HUD elements keyed by namespaced id. The public constants
 * register themselves during static initialization, either through core, which adds the arcana:
 * prefix and marks the element hideable, or through register directly. Both paths end in the
 * eleven-argument register, which checks the id and then returns an existing entry or builds and
 * stores a new one. get looks up a single id, and all returns a snapshot in registration order.
 * Field order matters: the map, the layer locations and the category shorthands must be set before
 * the element constants that use them, and each parent must be declared above its children.
 */
package dev.arcana.magic.client.hud;

import dev.arcana.magic.client.hud.HudElement.Kind;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class HudElements {

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private HudElements() {
    }

    /** Every registered element, in registration order. */
    private static final Map<String, HudElement> ALL = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Builds the arcana-namespaced location for one of the mod's layers; for example,
     * layer("party") gives arcana:party.
     */
    private static ResourceLocation layer(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    /**
     * These layer locations must be assigned before any element constant, because static fields
     * initialize from top to bottom and an element registered earlier would still see null here.
     */
    private static final ResourceLocation QUICK_SLOTS     = layer("quick_slots");
    private static final ResourceLocation REVELATIONS     = layer("revelations");
    private static final ResourceLocation REBIRTH         = layer("rebirth");
    private static final ResourceLocation SIN_HUD         = layer("sin_hud");
    private static final ResourceLocation PARTY           = layer("party");
    private static final ResourceLocation BLESSINGS       = layer("blessing_effects");
    private static final ResourceLocation DEMON_EYES      = layer("demon_eyes");
    private static final ResourceLocation COMBAT          = layer("combat_tag");
    private static final ResourceLocation EYE_CHANGE      = layer("eye_change");
    private static final ResourceLocation SCOUTER_LAYER   = layer("scouter");
    private static final ResourceLocation POISON          = layer("magicule_poison");
    /**
     * Food is the one layer in the vanilla namespace, so the two vampire bars are tied to
     * minecraft:food_level instead of an arcana layer.
     */
    private static final ResourceLocation FOOD            = ResourceLocation.withDefaultNamespace("food_level");

    // Shorthand so the long inventory below fits on a line
    private static final HudElement.Category
            C_LEFT = HudElement.Category.LEFT, C_TOP = HudElement.Category.TOP,
            C_RIGHT = HudElement.Category.RIGHT, C_BOTTOM = HudElement.Category.BOTTOM,
            C_CROSSHAIR = HudElement.Category.CROSSHAIR, C_SCOUTER = HudElement.Category.SCOUTER,
            C_WORLD = HudElement.Category.WORLD, C_EFFECTS = HudElement.Category.EFFECTS,
            C_CARDS = HudElement.Category.CARDS, C_BARS = HudElement.Category.BARS;

    // =========================================================================================
    // The inventory
    // =========================================================================================

    // --- the left stack -----------------------------------------------------------------------

    public static final HudElement SPELL_SLOTS = core("spell_slots", Kind.MOVE, C_LEFT, null, QUICK_SLOTS, HudGeometry.Anchor.LEFT, 0, -22, 140, 162);

    /**
     * The stack's children name SPELL_SLOTS as parent, which only works because SPELL_SLOTS is
     * declared above them; a later field would still be null. Their y offsets grow from -108 down
     * to 181, and that sets the stack's top-to-bottom order.
     */
    public static final HudElement WAND_LABEL = core("wand_label", Kind.MOVE, C_LEFT, SPELL_SLOTS, QUICK_SLOTS, HudGeometry.Anchor.LEFT, 7, -108, 100, 9);

    public static final HudElement MAGICULE_BAR = core("magicule_bar", Kind.MOVE, C_LEFT, SPELL_SLOTS, QUICK_SLOTS, HudGeometry.Anchor.LEFT, 5, 74, 72, 27);

    public static final HudElement REBIRTH_CUE = core("rebirth_cue", Kind.MOVE, C_LEFT, SPELL_SLOTS, QUICK_SLOTS, HudGeometry.Anchor.LEFT, 5, 93, 80, 12);

    public static final HudElement ULTRA_INSTINCT_BAR = core("ultra_instinct_bar", Kind.MOVE, C_LEFT, SPELL_SLOTS, QUICK_SLOTS, HudGeometry.Anchor.LEFT, 5, 104, 72, 8);

    public static final HudElement AURA_METERS = core("aura_meters", Kind.MOVE, C_LEFT, SPELL_SLOTS, QUICK_SLOTS, HudGeometry.Anchor.LEFT, 5, 116, 72, 14);

    public static final HudElement MOUNT_ABILITY = core("mount_ability", Kind.MOVE, C_LEFT, SPELL_SLOTS, QUICK_SLOTS, HudGeometry.Anchor.LEFT, 5, 135, 90, 21);

    public static final HudElement WILD_SHAPE_ACTION = core("wild_shape_action", Kind.MOVE, C_LEFT, SPELL_SLOTS, QUICK_SLOTS, HudGeometry.Anchor.LEFT, 5, 158, 90, 21);

    /**
     * Parent and layer are independent: this plate belongs to the SPELL_SLOTS stack but draws
     * under the REVELATIONS layer, while its siblings use QUICK_SLOTS.
     */
    public static final HudElement INSIGHT_PLATE = core("insight_plate", Kind.MOVE, C_LEFT, SPELL_SLOTS, REVELATIONS, HudGeometry.Anchor.LEFT, 5, 181, 90, 18);

    // --- the top rail -------------------------------------------------------------------------

    public static final HudElement CAST_PROGRESS = core("cast_progress", Kind.MOVE, C_TOP, null, QUICK_SLOTS, HudGeometry.Anchor.TOP, 0, 9, 120, 26);

    /**
     * hintBox adds the offset to the anchor point, so x -5 shifts that point 5 px toward smaller
     * x. It then subtracts the anchor's fraction of the 228-px width and clamps the result on
     * screen.
     */
    public static final HudElement MAGIC_NOTICE = core("magic_notice", Kind.MOVE, C_TOP, null, QUICK_SLOTS, HudGeometry.Anchor.TOP_RIGHT, -5, 8, 228, 31);

    /**
     * The category only picks the menu group, so this panel is listed under LEFT even though it is
     * anchored TOP_LEFT and sits with the top-rail entries.
     */
    public static final HudElement SIN_PANEL = core("sin_panel", Kind.MOVE, C_LEFT, null, SIN_HUD, HudGeometry.Anchor.TOP_LEFT, 8, 172, 122, 34);

    // --- the right side -----------------------------------------------------------------------

    public static final HudElement PARTY_FRAMES = core("party_frames", Kind.PLACE, C_RIGHT, null, PARTY, HudGeometry.Anchor.TOP_RIGHT, -6, 44, 94, 136);

    /**
     * A null layer is accepted; this element and the lodestar list have no layer.
     */
    public static final HudElement CONCORD_STATUS = core("concord_status", Kind.MOVE, C_RIGHT, null, null, HudGeometry.Anchor.TOP_RIGHT, -16, 12, 154, 56);

    public static final HudElement LODESTAR_LIST = core("lodestar_list", Kind.MOVE, C_RIGHT, null, null, HudGeometry.Anchor.RIGHT, -4, -40, 160, 42);

    public static final HudElement BLESSING_EFFECTS = core("blessing_effects", Kind.MOVE, C_RIGHT, null, BLESSINGS, HudGeometry.Anchor.RIGHT, -5, 10, 60, 51);

    public static final HudElement DEMON_EYE_STATUS = core("demon_eye_status", Kind.MOVE, C_RIGHT, null, DEMON_EYES, HudGeometry.Anchor.RIGHT, -5, 0, 58, 52);

    // --- over the bars ------------------------------------------------------------------------

    public static final HudElement COMBAT_TAG = core("combat_tag", Kind.MOVE, C_BOTTOM, null, COMBAT, HudGeometry.Anchor.ABOVE_BARS, 0, -28, 30, 12);

    /**
     * The elements anchored above the bars differ mainly by y offset (-10, -17, -19, -22, -28),
     * which keeps their rows apart when nothing has been dragged.
     */
    public static final HudElement TIME_STOP_TIMER = core("time_stop_timer", Kind.MOVE, C_BOTTOM, null, null, HudGeometry.Anchor.ABOVE_BARS, 0, -10, 90, 14);

    public static final HudElement SPRING_COMPASS = core("spring_compass", Kind.MOVE, C_BOTTOM, null, null, HudGeometry.Anchor.ABOVE_BARS, 0, -19, 180, 9);

    /**
     * This element is registered directly instead of through core so that it can pass hideable
     * false, which makes it the only non-hideable element in this catalog. Because core is
     * skipped, the arcana: prefix is written by hand.
     */
    public static final HudElement EYE_CHANGE_CHALLENGE = register("arcana:eye_change_challenge", Kind.MOVE, C_BOTTOM, null, EYE_CHANGE, false, HudGeometry.Anchor.ABOVE_BARS, 0, -22, 240, 49);

    public static final HudElement CLAIRVOYANCE_TEXT = core("clairvoyance_text", Kind.MOVE, C_BOTTOM, null, DEMON_EYES, HudGeometry.Anchor.ABOVE_BARS, 0, -17, 260, 20);

    // --- the crosshair ------------------------------------------------------------------------

    public static final HudElement DEMON_EYE_IRISES = core("demon_eye_irises", Kind.MOVE, C_CROSSHAIR, null, DEMON_EYES, HudGeometry.Anchor.CENTER, 0, 0, 48, 24);

    public static final HudElement IDENTIFICATION_CARD = core("identification_card", Kind.MOVE, C_CROSSHAIR, null, DEMON_EYES, HudGeometry.Anchor.CENTER, 70, -30, 120, 70);

    public static final HudElement LAPLACE_HINT = core("laplace_hint", Kind.MOVE, C_CROSSHAIR, null, DEMON_EYES, HudGeometry.Anchor.CENTER, 0, 18, 160, 9);

    public static final HudElement FARSIGHT_LABEL = core("farsight_label", Kind.MOVE, C_CROSSHAIR, null, null, HudGeometry.Anchor.CENTER, 0, 36, 26, 12);

    /**
     * A height of 4 is the smallest plate HudElement keeps, since its constructor raises any
     * smaller width or height to 4.
     */
    public static final HudElement FAIRY_WING_BAR = core("fairy_wing_bar", Kind.MOVE, C_CROSSHAIR, null, null, HudGeometry.Anchor.CENTER, 0, 13, 42, 4);

    public static final HudElement WRATH_TRACKER = core("wrath_tracker", Kind.MOVE, C_CROSSHAIR, null, SIN_HUD, HudGeometry.Anchor.CENTER, 0, -41, 120, 22);

    // --- the scouter --------------------------------------------------------------------------

    public static final HudElement SCOUTER_RADAR = core("scouter_radar", Kind.MOVE, C_SCOUTER, null, SCOUTER_LAYER, HudGeometry.Anchor.TOP_LEFT, 125, 8, 84, 84);

    /**
     * WORLD elements report movable() false, unlike MOVE and PLACE. Their anchor and plate size
     * are still stored and used by hintBox.
     */
    public static final HudElement SCOUTER_READINGS = core("scouter_readings", Kind.WORLD, C_SCOUTER, null, SCOUTER_LAYER, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    public static final HudElement SCOUTER_LENS = core("scouter_lens", Kind.EFFECT, C_SCOUTER, null, SCOUTER_LAYER, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    // --- world overlays -----------------------------------------------------------------------

    public static final HudElement PARTY_WAYPOINTS = core("party_waypoints", Kind.WORLD, C_WORLD, null, null, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    public static final HudElement LODESTAR_MARKERS = core("lodestar_markers", Kind.WORLD, C_WORLD, null, null, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    public static final HudElement MAGIC_POWER_READINGS = core("magic_power_readings", Kind.WORLD, C_WORLD, null, DEMON_EYES, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    public static final HudElement ALL_SEEING_MARKERS = core("all_seeing_markers", Kind.WORLD, C_WORLD, null, DEMON_EYES, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    public static final HudElement LAPLACE_TRACKS = core("laplace_tracks", Kind.WORLD, C_WORLD, null, DEMON_EYES, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    public static final HudElement FARSIGHT_BRACKETS = core("farsight_brackets", Kind.WORLD, C_WORLD, null, null, HudGeometry.Anchor.CENTER, 0, 0, 54, 40);

    public static final HudElement CHAT_BUBBLES = core("chat_bubbles", Kind.WORLD, C_WORLD, null, null, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    // --- full-screen / edge effects -----------------------------------------------------------

    public static final HudElement ULTRA_INSTINCT_EDGES = core("ultra_instinct_edges", Kind.EFFECT, C_EFFECTS, null, QUICK_SLOTS, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    public static final HudElement MAGICULE_POISON_VEINS = core("magicule_poison_veins", Kind.EFFECT, C_EFFECTS, null, POISON, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    public static final HudElement PRESSURE_VIGNETTE = core("pressure_vignette", Kind.EFFECT, C_EFFECTS, null, null, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    public static final HudElement PRISON_TENSION_VIGNETTE = core("prison_tension_vignette", Kind.EFFECT, C_EFFECTS, null, null, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    public static final HudElement WRATH_VIGNETTE = core("wrath_vignette", Kind.EFFECT, C_EFFECTS, null, SIN_HUD, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    public static final HudElement CLAIRVOYANCE_VIGNETTE = core("clairvoyance_vignette", Kind.EFFECT, C_EFFECTS, null, DEMON_EYES, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    public static final HudElement WILD_SHAPE_FLASH = core("wild_shape_flash", Kind.EFFECT, C_EFFECTS, null, null, HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    // --- centre cards -------------------------------------------------------------------------

    public static final HudElement REVELATION_CARD = core("revelation_card", Kind.PLACE, C_CARDS, null, REVELATIONS, HudGeometry.Anchor.CENTER, 0, -40, 200, 146);

    /**
     * PLACE counts as movable just as MOVE does, so these centre cards can be repositioned.
     */
    public static final HudElement REBIRTH_CARD = core("rebirth_card", Kind.PLACE, C_CARDS, null, REBIRTH, HudGeometry.Anchor.CENTER, 0, -28, 200, 152);

    // --- vanilla bars -------------------------------------------------------------------------

    public static final HudElement VAMPIRE_BLOOD_BAR = core("vampire_blood_bar", Kind.BAR, C_BARS, null, FOOD, HudGeometry.Anchor.BOTTOM_RIGHT, 0, 0, 81, 9);

    /**
     * Both vampire bars share the FOOD layer and the BAR kind, which is not movable.
     */
    public static final HudElement VAMPIRE_INTEGRITY_BAR = core("vampire_integrity_bar", Kind.BAR, C_BARS, null, FOOD, HudGeometry.Anchor.BOTTOM_RIGHT, 0, 0, 81, 4);

    // --- addon elements -----------------------------------------------------------------------

    /** Registered under the addon's own namespace and layer. */
    public static final HudElement DRAGON_EYES = register("arcanaiceandfire:dragon_eyes", Kind.EFFECT, C_EFFECTS, null,
            ResourceLocation.fromNamespaceAndPath("arcanaiceandfire", "dragon_eyes"), true,
            HudGeometry.Anchor.CENTER, 0, 0, 40, 40);

    // =========================================================================================
    // The catalog
    // =========================================================================================

    /** A core Arcana element, named {@code arcana:<path>}. */
    private static HudElement core(String path, HudElement.Kind kind, HudElement.Category category, @Nullable HudElement parent,
                                                @Nullable ResourceLocation layer, HudGeometry.Anchor anchor, int hx, int hy, int hw, int hh) {
        // All core elements are hideable, and this is the only place the arcana: namespace is
        // prepended.
        return register("arcana:" + path, kind, category, parent, layer, true, anchor, hx, hy, hw, hh);
    }

    /**
     * Register an element centred on screen with no offset.
     *
     * @param id       namespaced {@code "namespace:path"}, non-null
     * @param hideable whether the HUD menu can turn its drawing off
     */
    public static HudElement register(String id, HudElement.Kind kind, HudElement.Category category, @Nullable HudElement parent,
                                                   @Nullable ResourceLocation layer, boolean hideable, int hintW, int hintH) {
        // This overload fixes the anchor at CENTER with zero offsets and forwards every other
        // argument unchanged.
        return register(id, kind, category, parent, layer, hideable, HudGeometry.Anchor.CENTER, 0, 0, hintW, hintH);
    }

    /**
     * Register a core element or an addon's own element.
     *
     * @param id       namespaced {@code other:thing}, non-null
     * @param kind     where its geometry comes from
     * @param category the category it is grouped with in the HUD menu
     * @param parent   its host, or null, if standalone
     * @param layer    its HUD layer, or null
     * @param hideable whether the HUD menu can turn its drawing off
     * @param anchor    its anchored position
     * @param hintX     offsets from the anchor, in screen pixels at unity scale
     * @param hintW     its editing-plate size at unity scale
     */
    public static HudElement register(String id, HudElement.Kind kind, HudElement.Category category, @Nullable HudElement parent,
                                                   @Nullable ResourceLocation layer, boolean hideable, HudGeometry.Anchor anchor, int hintX,
                                                   int hintY, int hintW, int hintH) {
        // indexOf returns -1 when there is no colon and 0 for a leading colon, so "foo" and ":foo"
        // throw while "mod:foo" passes. A null id also throws here, before the map is touched.
        if (id == null || id.indexOf(':') <= 0) {
            throw new IllegalArgumentException("HUD element ids are namespace:path, not " + id);
        }
        // The lookup and the put must happen under one lock. The synchronized wrapper only guards
        // single calls, so without this block two threads registering the same id could each build
        // their own element.
        synchronized (ALL) {
            HudElement known = ALL.get(id);
            if (known != null) {
                // Every argument after the id is ignored on a repeat call, so changing an
                // element's anchor, size or parent means editing its first registration.
                return known; // re-registering the same id is fine; the first registration's shape wins
            }
            HudElement made = new HudElement(id, kind, category, parent, layer, hideable, anchor, hintX, hintY, hintW, hintH);
            // LinkedHashMap keeps this insertion order, and all() reports it.
            ALL.put(id, made);
            return made;
        }
    }

    /**
     * Returns null for a null id or an unregistered one. A single get is already guarded by the
     * synchronized wrapper, so it needs no explicit block.
     */
    @Nullable
    public static HudElement get(String id) {
        return id == null ? null : ALL.get(id);
    }

    /** A snapshot of all elements, in registration order. */
    public static Collection<HudElement> all() {
        // Iterating a synchronized map's views requires holding its lock, so the copy is made
        // inside it. List.copyOf returns an unmodifiable list that later registrations do not
        // change, and stored values are never null, so the copy cannot fail on them.
        synchronized (ALL) {
            return List.copyOf(ALL.values());
        }
    }

}
