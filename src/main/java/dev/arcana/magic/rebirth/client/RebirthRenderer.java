/*
 * Draws the Rebirth ceremony and the halos of risen players once per frame, at the after-particles
 * stage. render filters the stage and skips idle frames, then hands draw to GuardClient. draw
 * prunes cached plate icons, culls each show by distance and calls ceremony, then paints halos,
 * then flushes once. ceremony reads the show's beat and progress from the shared clock and
 * dispatches to one painter per layer or beat. All positions are made camera-relative before
 * drawing. The only shared state is PLATE_ICONS, filled lazily by plates and pruned in draw
 * whenever its player no longer has a show.
 */
package dev.arcana.magic.rebirth.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.rebirth.RebirthBalance;
import dev.arcana.magic.rebirth.RebirthBeat;
import dev.arcana.magic.rebirth.RebirthPackets;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws the Rebirth ceremony beat by beat, plus the halos worn by risen players.
 *
 * <p>{@code Rebirth (effects)} isolates the whole projection: a renderer fault drops the ceremony, never the frame.</p>
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RebirthRenderer {

    /**
     * Label handed to GuardClient.draw with each frame's work.
     */
    private static final String FEATURE = "Rebirth (effects)";

    /**
     * Colours are packed 0xRRGGBB with no alpha byte; every draw call takes alpha as a separate
     * float.
     */
    private static final int WHITE = 0xFFFFFF, GOLD = 0xFFD9A8, PALE_GOLD = 0xFFF2D6, DEEP = 0x1A1424;
    /**
     * PLATES caps the icons on the reading ring, SEALS and SEALS_TRANSCENDENT set the seal count
     * per tier, and STARS sizes both the star loop and the packed sky array in starMap.
     */
    private static final int PLATES = 21, SEALS = 6, SEALS_TRANSCENDENT = 12, STARS = 96;
    /** Each caster's ring of abilities, picked once — from what they actually know, else from the catalog. */
    private static final Map<UUID, List<String>> PLATE_ICONS = new HashMap<>();

    /**
     * Holds only static members and event handlers, so it is never instantiated.
     */
    private RebirthRenderer() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawn after particles, over whatever is already in the frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // Skips the guarded call entirely when there is neither a ceremony nor a halo to paint.
        if (RebirthClient.shows().isEmpty() && RebirthClient.halos().isEmpty()) {
            return;
        }
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // The camera position is subtracted from every world point below, so all geometry is built
        // relative to the camera, and partial interpolates entity positions between ticks.
        Vec3 camera = event.getCamera().getPosition();
        Quaternionf rotation = event.getCamera().rotation();
        Matrix4f m = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The same clock drives every animation term below, so all shows and halos move in step.
        double clock = RebirthClient.clock();

        // Drops cached icon lists whose player has no active show, so a later show for that player
        // picks its icons afresh; each cached key scans the whole show list.
        PLATE_ICONS.keySet().removeIf(p -> RebirthClient.shows().stream().noneMatch(s -> s.player.equals(p)));

        // List.copyOf takes a snapshot, so the loop walks a fixed list even if the live show
        // collection changes while drawing.
        for (RebirthClient.Show show : List.copyOf(RebirthClient.shows())) {
            Vec3 ground = show.anchor();
            // Culls with squared distances to avoid a square root; for example, a tier view of 128
            // gives reach 192 and skips shows farther than 36864 squared blocks.
            double reach = RebirthBalance.view(show.tier) + 64.0;
            if (ground.distanceToSqr(camera) > reach * reach) {
                continue;
            }
            ceremony(buffers, m, rotation, camera, show, clock, partial);
        }
        halos(buffers, m, rotation, camera, clock, partial);
        // One flush for every ceremony at once.
        RebirthGeometry.flush(buffers);
    }

    private static void ceremony(MultiBufferSource.BufferSource buffers, Matrix4f m, Quaternionf rotation,
            Vec3 camera, RebirthClient.Show show, double clock, float partial) {
        // Every painter treats within as progress through the current beat and age as time since
        // the show began.
        RebirthBeat beat = show.beat(clock);
        double age = show.age(clock);
        double within = show.within(clock);
        Vec3 ground = show.anchor();
        // The body follows the entity when the client can see it; the server's rise is the fallback.
        Vec3 body = body(show, clock, partial);
        double gx = ground.x - camera.x;
        // Lifts ground layers 0.04 above the anchor so flat discs sit just off the block surface.
        double gy = ground.y - camera.y + 0.04;
        double gz = ground.z - camera.z;
        double bx = body.x - camera.x;
        double by = body.y - camera.y;
        double bz = body.z - camera.z;
        int soul = show.soulColor;
        boolean full = show.transcendent();

        // Seals, pillars and column are called on every beat; each one decides from the beat
        // whether and how brightly to draw.
        seals(buffers, m, gx, gy, gz, show, beat, within, age, soul, full);
        pillars(buffers, m, rotation, gx, gy, gz, show, beat, within, age, soul, full);
        column(buffers, m, rotation, gx, gy, gz, by, show, beat, within, age, soul, full);
        // Only a transcendence gets the star map.
        if (full && (beat == RebirthBeat.READING || beat == RebirthBeat.SHATTER)) {
            starMap(buffers, m, rotation, bx, by, bz, show, beat, within, age);
        }
        // The ability ring stays through SHATTER, where reading flings it outward and fades it.
        if (beat == RebirthBeat.READING || beat == RebirthBeat.SHATTER) {
            reading(buffers, m, rotation, bx, by, bz, show, beat, within, age, soul);
        }
        if (beat == RebirthBeat.SHATTER) {
            shatter(buffers, m, rotation, bx, by, bz, gy, show, within, age, soul, full);
        }
        if (beat == RebirthBeat.EMPTINESS) {
            emptiness(buffers, m, rotation, bx, by, bz, within, age, soul, full);
        }
        if (beat == RebirthBeat.NAMING) {
            naming(buffers, m, rotation, bx, by, bz, gx, gy, gz, show, within, age, soul, full);
        }
        if (beat == RebirthBeat.DESCENT) {
            descent(buffers, m, gx, gy, gz, within, soul, full);
        }
    }

    private static Vec3 body(RebirthClient.Show show, double clock, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = level == null ? null : level.getEntity(show.entityId);
        // Uses the live entity only when its UUID matches the show's player, so a reused entity id
        // belonging to someone else is never followed.
        if (entity != null && entity.getUUID().equals(show.player)) {
            return entity.getPosition(partial);
        }
        Vec3 ground = show.anchor();
        // Otherwise the body is placed above the anchor by the server-driven lift for this clock
        // value.
        return new Vec3(ground.x, ground.y + show.lift(clock), ground.z);
    }

    /** Anchoring: the rune seals packing in, the inner sigil, the guard ring. */
    private static void seals(MultiBufferSource.BufferSource buffers, Matrix4f m,
            double x, double y, double z, RebirthClient.Show show, RebirthBeat beat,
            double within, double age, int soul, boolean full) {
        int count = full ? SEALS_TRANSCENDENT : SEALS;
        double radius = full ? 9.0 : 6.0;
        // open ramps 0 to 1 across ANCHOR and close ramps 0 to 1 across DESCENT; outside those
        // beats they rest at 1 and 0.
        double open = beat == RebirthBeat.ANCHOR ? RebirthGeometry.smooth(within) : 1.0;
        double close = beat == RebirthBeat.DESCENT ? RebirthGeometry.smooth(within) : 0.0;
        // Dim and flickering while empty, brighter during the shatter.
        double life = beat == RebirthBeat.EMPTINESS ? 0.25 + 0.2 * Math.sin(age * 0.12)
                : beat == RebirthBeat.SHATTER ? 1.4 : 1.0;
        // Base alpha is 0.75; during SHATTER it becomes 1.05, and during EMPTINESS it swings
        // between about 0.04 and 0.34.
        float alpha = (float) (0.75 * open * (1.0 - close * 0.55) * life);
        // Nothing is drawn at the very start of ANCHOR, when open is still near zero.
        if (alpha <= 0.01f) {
            return;
        }
        // SHATTER and NAMING pass a pale amount of 0.75 rather than 0.25.
        int light = RebirthGeometry.pale(soul, beat == RebirthBeat.SHATTER || beat == RebirthBeat.NAMING ? 0.75 : 0.25);

        VertexConsumer core = buffers.getBuffer(RebirthGeometry.glow("sigil"));
        // The outer sigil grows from 55% to 100% of the radius as open rises, loses up to 25% on
        // close, and turns slowly with age.
        RebirthGeometry.flat(core, m, x, y, z, radius * (0.55 + 0.45 * open) * (1.0 - close * 0.25),
                age * 0.008, light, alpha * 0.8f);
        // A smaller counter-rotating sigil at 30% radius, raised 0.01 so it draws over the outer
        // one.
        RebirthGeometry.flat(core, m, x, y + 0.01, z, radius * 0.3 * (1.0 - close * 0.3),
                -age * 0.014, RebirthGeometry.pale(soul, 0.6), alpha * 0.7f);

        VertexConsumer plates = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.plate()));
        for (int i = 0; i < count; i++) {
            // Seals arrive one by one: with 6 seals and open 0.55, open*count is 3.3, so seals 0
            // to 2 are whole, seal 3 has bite 0.3 and seals 4 and 5 are skipped.
            double bite = Math.clamp(open * count - i, 0.0, 1.0);
            if (bite <= 0.0) {
                continue;
            }
            double angle = i * Mth.TWO_PI / count + age * 0.003;
            // Each seal slides from 70% to 100% of the radius as it bites in, and is pulled up to
            // 40% inward while closing.
            double at = radius * (0.7 + 0.3 * bite) * (1.0 - close * 0.4);
            // Each seal brightens for a moment as it locks, then holds.
            float strike = (float) (bite * alpha * (1.0 + 1.6 * Math.max(0.0, 1.0 - (open * count - i) * 3.0)));
            RebirthGeometry.flat(plates, m, x + Math.cos(angle) * at, y + 0.015, z + Math.sin(angle) * at,
                    radius * 0.22 * bite, angle + age * 0.01, light, strike);
        }
        VertexConsumer ring = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.ring()));
        // The guard ring widens with open and halves its radius as close reaches 1.
        RebirthGeometry.flat(ring, m, x, y + 0.02, z, radius * open * (1.0 - close * 0.5),
                -age * 0.006, light, alpha * 0.5f);
    }

    /** The standing pillars around the seals: six for mortals, twelve for a transcendence. */
    private static void pillars(MultiBufferSource.BufferSource buffers, Matrix4f m, Quaternionf rotation,
            double x, double y, double z, RebirthClient.Show show, RebirthBeat beat,
            double within, double age, int soul, boolean full) {
        // Pillars never appear during ANCHOR; they begin growing in RISE.
        if (beat == RebirthBeat.ANCHOR) {
            return;
        }
        int count = full ? 12 : 6;
        double radius = full ? 9.0 : 6.0;
        double grow = beat == RebirthBeat.RISE ? RebirthGeometry.smooth(within) : 1.0;
        // DESCENT fades them out, EMPTINESS holds them at 0.2, and NAMING pulses them between 0.6
        // and 1 by arc(within).
        double fade = beat == RebirthBeat.DESCENT ? 1.0 - RebirthGeometry.smooth(within)
                : beat == RebirthBeat.EMPTINESS ? 0.2 : beat == RebirthBeat.NAMING ? 0.6 + 0.4 * RebirthGeometry.arc(within) : 1.0;
        float alpha = (float) (0.5 * grow * fade);
        if (alpha <= 0.01f) {
            return;
        }
        // Full height is 26 for a transcendence and 14 otherwise, scaled by grow during RISE.
        double height = (full ? 26.0 : 14.0) * grow;
        int light = RebirthGeometry.pale(soul, beat == RebirthBeat.NAMING ? 0.8 : 0.35);
        VertexConsumer v = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.pillar()));
        for (int i = 0; i < count; i++) {
            double angle = i * Mth.TWO_PI / count + age * 0.003;
            double at = radius * 0.7;
            // Each pillar's height sways by up to 12%, phase-shifted by its index so they do not
            // move together.
            double sway = 1.0 + 0.12 * Math.sin(age * 0.05 + i);
            // Content scrolls from the base up.
            float scroll = (float) ((age * 0.01 + i * 0.37) % 1.0);
            RebirthGeometry.column(v, m, rotation, x + Math.cos(angle) * at, z + Math.sin(angle) * at,
                    y, y + height * sway, 0.55, scroll - 1.0f, scroll, light, alpha, 0.0f);
        }
    }

    /** The central column of light, three layers wide, with runes climbing it while rising and reading. */
    private static void column(MultiBufferSource.BufferSource buffers, Matrix4f m, Quaternionf rotation,
            double x, double y, double z, double bodyY, RebirthClient.Show show, RebirthBeat beat,
            double within, double age, int soul, boolean full) {
        // During ANCHOR the column eases in, so both its alpha and its height start from zero.
        double open = beat == RebirthBeat.ANCHOR ? RebirthGeometry.easeIn(within) : 1.0;
        // During EMPTINESS the column narrows to between 4% and 20% of its normal width.
        double thin = beat == RebirthBeat.EMPTINESS ? 0.12 + 0.08 * Math.sin(age * 0.1) : 1.0;
        double fade = beat == RebirthBeat.DESCENT ? 1.0 - RebirthGeometry.smooth(within) : 1.0;
        float alpha = (float) (0.72 * open * fade);
        if (alpha <= 0.01f) {
            return;
        }
        // SHATTER blends toward white and NAMING toward white or gold by tier, both over the beat;
        // EMPTINESS darkens toward DEEP.
        int light = switch (beat) {
            case SHATTER -> RebirthGeometry.mix(RebirthGeometry.pale(soul, 0.4), WHITE, RebirthGeometry.smooth(within));
            case EMPTINESS -> RebirthGeometry.mix(soul, DEEP, 0.55);
            case NAMING -> RebirthGeometry.mix(RebirthGeometry.pale(soul, 0.5), full ? WHITE : GOLD, RebirthGeometry.smooth(within));
            default -> RebirthGeometry.pale(soul, 0.3);
        };
        // The tip always stays well above the body.
        double top = Math.max(bodyY + 6.0, y + (full ? 190.0 : 120.0) * open);
        VertexConsumer v = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.pillar()));
        for (int layer = 0; layer < 3; layer++) {
            // Three nested layers 0.55, 1.5 and 3.2 wide, scrolling at 0.05, 0.028 and 0.034 per
            // clock unit, at full, half and 22% alpha.
            double width = (layer == 0 ? 0.55 : layer == 1 ? 1.5 : 3.2) * thin;
            float scroll = (float) ((age * (layer == 0 ? 0.05 : 0.022 + layer * 0.006)) % 1.0);
            float a = alpha * (layer == 0 ? 1.0f : layer == 1 ? 0.5f : 0.22f);
            RebirthGeometry.column(v, m, rotation, x, z, y, top, width, scroll - 1.0f, scroll, light, a, a * 0.1f);
        }
        // Runes running up the column.
        if (beat == RebirthBeat.READING || beat == RebirthBeat.RISE) {
            VertexConsumer runes = buffers.getBuffer(RebirthGeometry.glow("buff_runes"));
            int strips = 18;
            for (int i = 0; i < strips; i++) {
                // Eighteen strips evenly phased along the climb, each wrapping back to the base
                // once it reaches the top.
                double climb = (age * 0.035 + (double) i / strips) % 1.0;
                // Runes cover at most the lowest 60 blocks of the column, however tall it is.
                double at = y + climb * Math.min(60.0, top - y);
                double angle = i * 2.4 + age * 0.02;
                // Weighted by arc(climb), so each strip's brightness depends on how far up it has
                // climbed.
                float a = (float) (alpha * 0.55 * RebirthGeometry.arc(climb));
                // The frame argument advances every 9 clock units and is offset per strip, so
                // neighbouring strips show different frames.
                RebirthGeometry.frame(runes, m, rotation, x + Math.cos(angle) * 1.5,
                        at, z + Math.sin(angle) * 1.5, 0.32, 0.0, i + (int) (age / 9.0), 8,
                        RebirthGeometry.pale(light, 0.3), a);
            }
        }
    }

    /** The ring of abilities turning about the caster's body: your own spells when known. */
    private static void reading(MultiBufferSource.BufferSource buffers, Matrix4f m, Quaternionf rotation,
            double x, double y, double z, RebirthClient.Show show, RebirthBeat beat,
            double within, double age, int soul) {
        // During READING the ring is fully open by the midpoint of the beat; in SHATTER open stays
        // at 1.
        double open = beat == RebirthBeat.READING ? RebirthGeometry.smooth(within * 2.0) : 1.0;
        // During SHATTER burst widens the ring up to six times its radius while alpha falls to
        // zero.
        double burst = beat == RebirthBeat.SHATTER ? RebirthGeometry.easeIn(within) : 0.0;
        float alpha = (float) (0.95 * open * (1.0 - burst));
        if (alpha <= 0.01f) {
            return;
        }
        List<String> icons = plates(show);
        int count = icons.size();
        if (count == 0) {
            return;
        }
        int light = RebirthGeometry.pale(soul, 0.45);
        VertexConsumer plate = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.plate()));
        // The plates first, flushed, then the icons on top of them.
        ArrayList<double[]> faces = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Plates are dealt round-robin into three rings with radii 2.6, 4.1 and 5.6; the
            // middle ring turns backward at 0.022 while the outer two turn forward at 0.016 and
            // 0.028.
            int ring = i % 3;
            double radius = (2.6 + ring * 1.5) * (1.0 + burst * 5.0);
            double turn = age * (ring == 1 ? -0.022 : 0.016 + ring * 0.006);
            // With 21 plates, a ring's seven plates are three indices apart, so their angles step
            // by 6π/7 and land on seven distinct directions spaced 2π/7 apart.
            double angle = i * Mth.TWO_PI / count * 3.0F + turn;
            // Rings sit at heights -0.15, 1.0 and 2.15 above the body's feet, each plate bobbing
            // by 0.35 out of phase with its neighbours.
            double height = y + 1.0 + (ring - 1) * 1.15 + 0.35 * Math.sin(age * 0.04 + i);
            double px = x + Math.cos(angle) * radius;
            double pz = z + Math.sin(angle) * radius;
            RebirthGeometry.rolled(plate, m, rotation, px, height, pz, 0.62,
                    angle * 0.5 + age * 0.01, light, alpha);
            // Positions are kept so each icon lands on exactly the point where its plate was
            // drawn.
            faces.add(new double[]{px, height, pz});
        }
        buffers.endBatch(RebirthGeometry.glow(RebirthGeometry.plate()));
        for (int i = 0; i < count; i++) {
            double[] at = faces.get(i);
            // The buffer is fetched per icon, since each icon names its own art.
            VertexConsumer icon = buffers.getBuffer(RebirthGeometry.material(
                    RebirthGeometry.art("icon_" + icons.get(i), "icon_star")));
            RebirthGeometry.billboard(icon, m, rotation, at[0], at[1], at[2], 0.34, WHITE, alpha * 0.9f);
        }
    }

    /** The icons on a caster's plates: their own remembered spells when local, else from the catalog. */
    private static List<String> plates(RebirthClient.Show show) {
        // Computed once per caster and reused every frame until draw prunes the entry after the
        // show ends.
        return PLATE_ICONS.computeIfAbsent(show.player, player -> {
            ArrayList<String> result = new ArrayList<>();
            MagicClient data = MagicClient.INSTANCE;
            LocalPlayer local = Minecraft.getInstance().player;
            boolean mine = local != null && local.getUUID().equals(player);
            if (mine) {
                // Remembered ids the catalog cannot resolve are skipped, and at most PLATES icons
                // are taken.
                for (String id : RebirthClient.rememberedSpells()) {
                    MagicCatalog.Spell spell = data.spell(id);
                    if (spell != null && result.size() < PLATES) {
                        result.add(spell.icon());
                    }
                }
            }
            // Other players' shows, and a local player with no resolvable spells, fall back to
            // catalog picks.
            if (result.isEmpty()) {
                // Seeded by the show, so the pick is the same every time.
                List<MagicCatalog.Spell> catalog = data.catalog().spells();
                // Seeded from the show, so the same show always draws the same icons; picks are
                // with replacement, so an icon may repeat.
                RandomSource random = RandomSource.create(show.seed);
                for (int i = 0; i < PLATES && !catalog.isEmpty(); i++) {
                    result.add(catalog.get(random.nextInt(catalog.size())).icon());
                }
            }
            // An empty catalog still yields one star icon, so the returned list always has at
            // least one entry.
            if (result.isEmpty()) {
                result.add("star");
            }
            return List.copyOf(result);
        });
    }

    /** A seeded dome of stars over the caster, joined by faint lines, for a transcendence. */
    private static void starMap(MultiBufferSource.BufferSource buffers, Matrix4f m, Quaternionf rotation,
            double x, double y, double z, RebirthClient.Show show, RebirthBeat beat,
            double within, double age) {
        // During READING the dome reaches full by about 71% of the beat (1 / 1.4); during SHATTER
        // it eases out.
        double open = beat == RebirthBeat.READING ? RebirthGeometry.smooth(within * 1.4)
                : 1.0 - RebirthGeometry.easeIn(within);
        float alpha = (float) (0.85 * open);
        if (alpha <= 0.01f) {
            return;
        }
        // The seed is XORed with a fixed constant so the stars use a different random stream from
        // the plate picks while staying stable for the show.
        RandomSource random = RandomSource.create(show.seed ^ 0x5eedL);
        // Star positions packed three doubles per star, x, y, z, for the thread pass below.
        double[] sky = new double[STARS * 3];
        VertexConsumer v = buffers.getBuffer(RebirthGeometry.glow("glyph_star"));
        for (int i = 0; i < STARS; i++) {
            double theta = random.nextDouble() * (float) Math.TAU;
            // height runs from 0.25 to 1; the radius then shrinks from about 38.9 at the low edge
            // to 6 at the top, giving a dome shape.
            double height = 0.25 + 0.75 * random.nextDouble();
            double radius = 34.0 * Math.sqrt(1.0 - height * height) + 6.0;
            // The whole dome turns by 0.0012 radians per clock unit.
            double sx = x + Math.cos(theta + age * 0.0012) * radius;
            // Stars sit between 13.5 and 36 blocks above the body.
            double sy = y + 6.0 + height * 30.0;
            double sz = z + Math.sin(theta + age * 0.0012) * radius;
            double twinkle = 0.6 + 0.4 * Math.sin(age * 0.07 + i * 1.7);
            RebirthGeometry.billboard(v, m, rotation, sx, sy, sz, 0.5 + 0.5 * twinkle,
                    i % 9 == 0 ? PALE_GOLD : WHITE, (float) (alpha * twinkle));
            sky[i * 3] = sx;
            sky[i * 3 + 1] = sy;
            sky[i * 3 + 2] = sz;
        }
        // Constellations: short golden threads between neighbours, broken every ninth star.
        VertexConsumer line = buffers.getBuffer(RebirthGeometry.glow("light_orb"));
        // Each star links back to the previous one, skipping the link into every ninth star, so
        // stars 0 to 8 form one chain, 9 to 17 the next, and so on.
        for (int i = 1; i < STARS; i++) {
            if (i % 9 == 0) {
                continue;
            }
            double px = sky[i * 3 - 3], py = sky[i * 3 - 2], pz = sky[i * 3 - 1];
            double sx = sky[i * 3], sy = sky[i * 3 + 1], sz = sky[i * 3 + 2];
            double dx = sx - px, dy = sy - py, dz = sz - pz;
            // Links longer than 20 blocks (400 squared) are left out.
            if (dx * dx + dy * dy + dz * dz < 400.0) {
                thread(line, m, px, py, pz, sx, sy, sz, 0.09, PALE_GOLD, alpha * 0.22f);
            }
        }
    }

    /** The shards of light and the flare, and on a transcendence the shockwaves closing in. */
    private static void shatter(MultiBufferSource.BufferSource buffers, Matrix4f m, Quaternionf rotation,
            double x, double y, double z, double groundY, RebirthClient.Show show,
            double within, double age, int soul, boolean full) {
        double out = RebirthGeometry.easeOut(within);
        VertexConsumer shards = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.shard()));
        int count = 64;
        for (int i = 0; i < count; i++) {
            // With 64 shards and a step of 7/64 of a turn, and 7 and 64 sharing no factor, every
            // shard gets its own direction.
            double angle = i * Mth.TWO_PI / count * 7.0F + age * 0.04;
            // Five lean levels from -0.44 to 0.44 repeat every five shards.
            double lean = (i % 5 - 2) * 0.22;
            // A transcendence pulls shards inward from 101.5 to 1.5 blocks, following the
            // shockwaves; a mortal shatter throws them outward from 2 to 28 blocks.
            double at = full ? 100.0 * (1.0 - out) + 1.5 : 2.0 + 26.0 * out;
            double climb = full ? lean * 8.0 * (1.0 - out) : lean * 3.0 + out * 9.0;
            // Transcendent shards brighten as they close in, while mortal shards fade to 20% of
            // their start.
            float a = (float) ((full ? out : 1.0 - out * 0.8) * 0.9);
            RebirthGeometry.rolled(shards, m, rotation, x + Math.cos(angle) * at,
                    y + 1.0 + climb, z + Math.sin(angle) * at, 0.30 + 0.5 * (1.0 - out),
                    angle * 2.0, RebirthGeometry.mix(RebirthGeometry.pale(soul, 0.5), WHITE, out), a);
        }
        // Soul motes spiralling upward between the shards.
        VertexConsumer motes = buffers.getBuffer(RebirthGeometry.glow("soul_mote"));
        for (int i = 0; i < 48; i++) {
            // Forty-eight motes climb 26 blocks, their orbit narrowing from 3.8 to 1.2 as they
            // rise.
            double climb = (age * 0.05 + i * 0.021) % 1.0;
            double angle = i * 2.7 + age * 0.05;
            double orbit = 1.2 + 2.6 * (1.0 - climb);
            RebirthGeometry.frame(motes, m, rotation, x + Math.cos(angle) * orbit,
                    y + climb * 26.0, z + Math.sin(angle) * orbit, 0.14 * (1.0 - climb * 0.5),
                    0.0, i + (int) (age / 3.0), 4, WHITE, (float) (RebirthGeometry.arc(climb) * (1.0 - out * 0.4)));
        }
        VertexConsumer light = buffers.getBuffer(RebirthGeometry.glow("light_orb"));
        // A transcendence swells and falls by arc over the beat; a mortal flare starts full and is
        // gone by about 38% of the beat (1 / 2.6).
        double flare = full ? RebirthGeometry.arc(within) : Math.max(0.0, 1.0 - within * 2.6);
        // A wide glow up to 24 across over a brighter core up to 6 across.
        RebirthGeometry.billboard(light, m, rotation, x, y + 1.0, z, 2.0 + 22.0 * flare, WHITE, (float) (flare * 0.9));
        RebirthGeometry.billboard(light, m, rotation, x, y + 1.0, z, 1.0 + 5.0 * flare, WHITE, (float) flare);
        if (!full) {
            return;
        }
        // Five shockwave bands on the ground, closing in on the caster.
        VertexConsumer band = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.ring()));
        for (int i = 0; i < 5; i++) {
            // Bands start 0.06 apart in progress; the first finishes at 80% of the beat and the
            // last at about 99%.
            double t = Math.clamp(within * 1.25 - i * 0.06, 0.0, 1.0);
            // Each band shrinks from 100 blocks to zero, its inner edge at 82% of its outer one.
            double radius = 100.0 * (1.0 - RebirthGeometry.easeIn(t));
            // Bands are stacked 0.02 apart in height so they do not share a plane.
            RebirthGeometry.band(band, m, x, groundY + 0.05 + i * 0.02, z, radius * 0.82, radius, 48,
                    WHITE, (float) ((1.0 - t) * 0.45));
        }
    }

    /** The empty hour: a dim, heartbeat-pulsing light over the body that wakes toward the end. */
    private static void emptiness(MultiBufferSource.BufferSource buffers, Matrix4f m, Quaternionf rotation,
            double x, double y, double z, double within, double age, int soul, boolean full) {
        // A sine raised to the eighth power, with negative halves clamped to zero, gives short
        // sharp beats separated by long rests.
        double heart = Math.pow(Math.max(0.0, Math.sin(age * 0.13)), 8.0);
        // wake starts at 55% of the beat and, by the formula, reaches 1 at the end of it.
        double wake = RebirthGeometry.smooth((within - 0.55) / 0.45);
        // Alpha sits at 0.25 between beats and can reach 1.2 when a beat coincides with full wake.
        float alpha = (float) (0.25 + 0.55 * heart + 0.4 * wake);
        VertexConsumer light = buffers.getBuffer(RebirthGeometry.glow("light_orb"));
        // A transcendence mixes further toward DEEP (0.7 against 0.45).
        int dim = RebirthGeometry.mix(soul, DEEP, full ? 0.7 : 0.45);
        RebirthGeometry.billboard(light, m, rotation, x, y + 1.1, z, 0.5 + 0.8 * heart + 1.4 * wake, dim, alpha);
        RebirthGeometry.billboard(light, m, rotation, x, y + 1.1, z, 2.4 + 3.0 * heart, dim, alpha * 0.3f);
        // Two dim rings sinking past the body and widening.
        VertexConsumer ring = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.ring()));
        for (int i = 0; i < 2; i++) {
            // Two rings half a cycle apart fall from 5 above the body to 5 below it while widening
            // from 1.6 to 3.8.
            double drop = (age * 0.012 + i * 0.5) % 1.0;
            RebirthGeometry.flat(ring, m, x, y + 5.0 - drop * 10.0, z, 1.6 + drop * 2.2,
                    age * 0.02, dim, (float) (0.3 * RebirthGeometry.arc(drop)));
        }
    }

    /** The name arriving: a star on a transcendence, otherwise a sigil that forms and sinks into the body. */
    private static void naming(MultiBufferSource.BufferSource buffers, Matrix4f m, Quaternionf rotation,
            double x, double y, double z, double gx, double gy, double gz, RebirthClient.Show show,
            double within, double age, int soul, boolean full) {
        // The sigil forms over the first 45% of the beat, sinks from 55% to 85%, and the aftermath
        // runs from 70% to the end.
        double form = RebirthGeometry.smooth(within / 0.45);
        double sink = RebirthGeometry.smooth((within - 0.55) / 0.3);
        double after = RebirthGeometry.smooth((within - 0.7) / 0.3);
        int warm = full ? WHITE : GOLD;

        if (full) {
            // A blooming star over the body and a distant sun in the sky.
            double bloom = RebirthGeometry.smooth(within / 0.5);
            RebirthGeometry.star(buffers, m, rotation, x, y + 1.3, z, 3.0 + 9.0 * bloom, bloom,
                    age * 0.03, WHITE, PALE_GOLD, (float) (1.0 - after * 0.35), false);
            VertexConsumer sun = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.star()));
            // The sun sits at a fixed offset along the world axes from the body, independent of
            // where the camera looks.
            RebirthGeometry.billboard(sun, m, rotation, x + 160.0, y + 60.0, z + 120.0,
                    26.0 * bloom, PALE_GOLD, (float) (0.55 * bloom));
            // The star material is ended here, before the rune rings are drawn.
            buffers.endBatch(RebirthGeometry.glow(RebirthGeometry.star()));
        } else {
            VertexConsumer seal = buffers.getBuffer(RebirthGeometry.glow("sigil"));
            // The sigil grows with form, then shrinks to 8% of its size as it sinks.
            double size = 1.5 * form * (1.0 - sink * 0.92);
            RebirthGeometry.rolled(seal, m, rotation, x, y + 1.3 - sink * 0.2, z, size,
                    age * 0.05, RebirthGeometry.pale(soul, 0.7), (float) form);
            VertexConsumer light = buffers.getBuffer(RebirthGeometry.glow("light_orb"));
            RebirthGeometry.billboard(light, m, rotation, x, y + 1.3 - sink * 0.2, z, size * 2.4, warm, (float) (form * 0.5));
            // A short flash as the sigil lands.
            double land = Math.max(0.0, 1.0 - Math.abs(within - 0.85) * 12.0);
            RebirthGeometry.billboard(light, m, rotation, x, y + 1.2, z, 1.0 + 9.0 * land, WHITE, (float) land);
        }

        // Three rings of runes spreading outward around the body.
        VertexConsumer runes = buffers.getBuffer(RebirthGeometry.glow("buff_runes"));
        for (int ring = 0; ring < 3; ring++) {
            // Rings start at 0, 11.25% and 22.5% of the beat and each runs for 62.5% of it; a ring
            // is skipped before its start and after its end.
            double t = Math.clamp(within * 1.6 - ring * 0.18, 0.0, 1.0);
            if (t <= 0.0 || t >= 1.0) {
                continue;
            }
            double radius = 1.0 + 9.0 * RebirthGeometry.easeOut(t);
            // Rings hold 8, 12 and 16 runes and turn in alternating directions.
            int count = 8 + ring * 4;
            for (int i = 0; i < count; i++) {
                double angle = i * Mth.TWO_PI / count + age * (ring % 2 == 0 ? 0.03 : -0.03);
                RebirthGeometry.frame(runes, m, rotation, x + Math.cos(angle) * radius, y + 1.2 + ring * 0.5,
                        z + Math.sin(angle) * radius, 0.4 * (1.0 - t * 0.5), 0.0, i + ring, 8,
                        warm, (float) ((1.0 - t) * 0.8));
            }
        }
        VertexConsumer floor = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.ring()));
        // The floor band spreads from nothing to 24 or 14 blocks during the aftermath; its alpha
        // peaks at 0.6 when after is one half.
        RebirthGeometry.band(floor, m, gx, gy + 0.03, gz, 1.0, (full ? 24 : 14) * RebirthGeometry.easeOut(after),
                48, warm, (float) (after * (1.0 - after) * 2.4));
    }

    /** The ceremony closing: a widening ground band and a fading seal. */
    private static void descent(MultiBufferSource.BufferSource buffers, Matrix4f m,
            double x, double y, double z, double within, int soul, boolean full) {
        double out = RebirthGeometry.easeOut(within);
        VertexConsumer band = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.ring()));
        // Called with ground coordinates; the band is 2.5 blocks thick with its inner edge held at
        // zero while small.
        double radius = (full ? 32.0 : 20.0) * out;
        RebirthGeometry.band(band, m, x, y + 0.05, z, Math.max(0.0, radius - 2.5), radius, 48,
                RebirthGeometry.pale(soul, full ? 0.8 : 0.5), (float) ((1.0 - within) * 0.8));
        // The seal keeps the seals' radius, shrinks to 70%, spins with progress and fades linearly
        // to zero.
        RebirthGeometry.flat(band, m, x, y + 0.06, z, (full ? 9.0 : 6.0) * (1.0 - out * 0.3),
                within * 2.0, RebirthGeometry.pale(soul, 0.4), (float) (1.0 - within));
    }

    /** Every risen player within 64 blocks wears a halo with one glyph per cycle. */
    private static void halos(MultiBufferSource.BufferSource buffers, Matrix4f m, Quaternionf rotation,
            Vec3 camera, double clock, float partial) {
        if (RebirthClient.halos().isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        ArrayList<Worn> worn = new ArrayList<>();
        for (RebirthPackets.Halo value : RebirthClient.halos().values()) {
            // Players the client level does not know, or who are invisible, get no halo.
            Player player = level.getPlayerByUUID(value.player());
            if (player == null || player.isInvisible()) {
                continue;
            }
            Vec3 at = player.getPosition(partial);
            double x = at.x - camera.x;
            // The halo floats 0.55 above the top of the player's bounding box.
            double y = at.y - camera.y + player.getBbHeight() + 0.55;
            double z = at.z - camera.z;
            // The 64-block limit is measured from the camera to the halo point, compared squared.
            if (x * x + y * y + z * z > 64.0 * 64.0) {
                continue;
            }
            boolean gold = value.transcendences() > 0;
            // The glyph count follows the cycle clamped to 1 through 9; any transcendence makes
            // the halo gold, otherwise it is a pale blue.
            worn.add(new Worn(x, y, z, Math.clamp(value.cycle(), 1, 9), gold ? GOLD : 0xCFE6FF));
        }
        if (worn.isEmpty()) {
            return;
        }
        // All rings are drawn first, then all glyphs, so each material's buffer is fetched once
        // per frame.
        VertexConsumer ring = buffers.getBuffer(RebirthGeometry.glow(RebirthGeometry.halo()));
        for (Worn one : worn) {
            RebirthGeometry.flat(ring, m, one.x, one.y, one.z, 0.46, clock * 0.02, one.colour, 0.3f);
        }
        VertexConsumer glyph = buffers.getBuffer(RebirthGeometry.glow("glyph_star"));
        for (Worn one : worn) {
            for (int i = 0; i < one.count; i++) {
                // Glyphs are spaced evenly on a 0.42 radius, just inside the 0.46 ring, and bob
                // 0.05 up and down.
                double angle = i * Mth.TWO_PI / one.count + clock * 0.022;
                double bob = 0.05 * Math.sin(clock * 0.06 + i);
                RebirthGeometry.billboard(glyph, m, rotation, one.x + Math.cos(angle) * 0.42,
                        one.y + bob, one.z + Math.sin(angle) * 0.42, 0.10, one.colour, 0.85f);
            }
        }
    }

    /**
     * A halo to draw: its camera-relative centre, glyph count and colour.
     */
    private record Worn(double x, double y, double z, int count, int colour) {
    }

    /** A thin quad between two world points, widened sideways in the horizontal plane. */
    private static void thread(VertexConsumer v, Matrix4f m, double x0, double y0, double z0,
            double x1, double y1, double z1, double width, int rgb, float alpha) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        // Only the horizontal length counts, so a purely vertical segment is skipped.
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0e-6) {
            return;
        }
        // The sideways offset is perpendicular to the segment in the x-z plane, giving a quad 2 *
        // width across.
        double sx = -dz / length * width, sz = dx / length * width;
        // Corners go start, end, then the opposite edge back, with texture coordinates running
        // along the length.
        RebirthGeometry.vertex(v, m, x0 - sx, y0, z0 - sz, 0, 0, rgb, alpha);
        RebirthGeometry.vertex(v, m, x1 - sx, y1, z1 - sz, 1, 0, rgb, alpha);
        RebirthGeometry.vertex(v, m, x1 + sx, y1, z1 + sz, 1, 1, rgb, alpha);
        RebirthGeometry.vertex(v, m, x0 + sx, y0, z0 + sz, 0, 1, rgb, alpha);
    }
}
