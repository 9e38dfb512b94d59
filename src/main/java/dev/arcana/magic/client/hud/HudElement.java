package dev.arcana.magic.client.hud;

import dev.arcana.text.ArcanaText;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * One placeable or hideable HUD piece; instances are made only through HudElements.register, which
 * keeps one per id.
 */
public final class HudElement {

    public enum Kind {
        MOVE,
        PLACE,
        WORLD,
        EFFECT,
        BAR;

        /** Only MOVE and PLACE elements can be repositioned. */
        public boolean movable() {
            // WORLD, EFFECT and BAR elements have no draggable position, so their anchor and hints
            // only size a plate.
            return this == MOVE || this == PLACE;
        }
    }

    /** The group an element is listed under in the HUD menu. */
    public enum Category {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        CROSSHAIR,  // small readouts around the crosshair
        SCOUTER,    // the radar panel and its readings
        WORLD,      // above-world overlays
        EFFECTS,    // full-screen and edge effects
        CARDS,      // centre cards
        BARS;       // vanilla HUD bars

        /** Stable id, independent of enum order. */
        public String id() {
            // Locale.ROOT keeps the lowercase id the same under any default locale, such as
            // Turkish.
            return name().toLowerCase(Locale.ROOT);
        }

        public Component label() {
            return ArcanaText.tr("arcana.hud.category." + id());
        }
    }

    /** Stable id. Core elements use {@code arcana:<name>}; addons use their own namespace. */
    public final String id;
    public final Kind kind;
    public final Category category;
    /** The element this one belongs to, or null if standalone. */
    @Nullable
    public final HudElement parent;
    /** The HUD layer this element belongs to, or null if it has none. */
    @Nullable
    public final ResourceLocation layer;

    /** True if the HUD menu can turn this element off. */
    public final boolean hideable;

    // --- the element's geometry -----------------------------------------------------------
    // Starting placement: where it sits when it has never been dragged.
    public final HudGeometry.Anchor anchor;
    public final int hintX, hintY;
    /** The element's editing-plate size at unity scale, at least 4 in each direction. */
    public final int hintW, hintH;

    HudElement(String id, Kind kind, Category category, @Nullable HudElement parent, @Nullable ResourceLocation layer,
               boolean hideable, HudGeometry.Anchor anchor, int hintX, int hintY, int hintW, int hintH) {
        this.id = id;
        this.kind = kind;
        this.category = category;
        this.parent = parent;
        this.layer = layer;
        this.hideable = hideable;
        // A null anchor falls back to TOP_LEFT, so anchor is never null.
        this.anchor = anchor == null ? HudGeometry.Anchor.TOP_LEFT : anchor;
        this.hintX = hintX;
        this.hintY = hintY;
        // Sizes below 4 are raised to 4, so even a zero or negative hint leaves a plate that can
        // be seen and grabbed.
        this.hintW = Math.max(4, hintW);
        this.hintH = Math.max(4, hintH);
    }

    /** The path half of {@link #id}. */
    public String path() {
        // Only the first colon splits, so "a:b:c" gives the path "b:c"; registration rules out a
        // missing or leading colon.
        int colon = id.indexOf(':');
        return colon < 0 ? id : id.substring(colon + 1);
    }

    /** The human label shown on this element's plate in the layout screen. */
    public Component label() {
        return ArcanaText.tr("arcana.hud.element." + path());
    }

    /**
     * Where this element starts out, in screen pixels, before anyone has dragged it, kept on screen.
     */
    public HudGeometry.Box hintBox(float screenW, float screenH, float statusTop) {
        // Anchor point plus offset gives the reference point; fx and fy then pick which part of
        // the box sits on it.
        float ax = anchor.sx(screenW) + hintX;
        float ay = anchor.sy(screenH, statusTop) + hintY;
        // With a CENTER anchor on a 400x300 screen, hint 0,18 and size 160x9, the box starts near
        // 120,168.5 if fx and fy are one half, before clamping.
        return HudGeometry.clampOnScreen(
                new HudGeometry.Box(ax - anchor.fx() * hintW, ay - anchor.fy() * hintH, hintW, hintH),
                screenW, screenH);
    }

    @Override
    public String toString() {
        return id;
    }
}
