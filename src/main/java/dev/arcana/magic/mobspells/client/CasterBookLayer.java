/*
 * Draws a small book on mobs the server reports as casters. The layer asks MobCasterClient for the
 * mob's presence, then MobSpellClient for its latest chant, and turns the chant's timing into
 * three amounts: lift, open and page turn. Lift blends position, rotation and scale from a resting
 * spot at the hip to a spot in front of the torso. Open drives the book's cover. All drawing
 * happens inside GuardClient.draw, between a push and a pop of the pose stack, so the layer leaves
 * the caller's pose unchanged.
 */
package dev.arcana.magic.mobspells.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.mobspells.MobCasters;
import dev.arcana.util.GuardClient;

import java.util.function.Function;

import net.minecraft.client.model.BookModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CasterBookLayer<T extends LivingEntity, M extends EntityModel<T>>
        extends RenderLayer<T, M> {
    /**
     * Indexed by the caster's rank counted from INTERMEDIATE; any rank below or above is clamped
     * onto the first or last texture.
     */
    private static final ResourceLocation[] TEXTURES = {
            ResourceLocation.parse("arcana:textures/entity/mob_caster_book_intermediate.png"),
            ResourceLocation.parse("arcana:textures/entity/mob_caster_book_advanced.png"),
            ResourceLocation.parse("arcana:textures/entity/mob_caster_book_saint.png")
    };
    private static final float HIP_SCALE = 0.50F;
    private static final float OPEN_SCALE = 0.62F;
    /**
     * Resting orientation at the hip; draw slerps from this to FRONT_TURN by the lift amount.
     */
    private static final Quaternionf HIP_TURN = new Quaternionf()
            .rotateZ((float) Math.toRadians(11.0))
            .rotateX((float) Math.toRadians(-6.0));
    private static final Quaternionf FRONT_TURN = new Quaternionf()
            .rotateX((float) Math.toRadians(48.0))
            .rotateY((float) Math.toRadians(-90.0));

    private final BookModel book;
    private final Function<M, ModelPart> body;
    private final Vector3f hip;
    private final Vector3f front;

    public CasterBookLayer(RenderLayerParent<T, M> parent, BookModel book,
            Function<M, ModelPart> body, float depth) {
        super(parent);
        this.book = book;
        this.body = body;
        // Depth pushes both spots out along negative z in sixteenths, e.g. depth 2.0 gives hip z =
        // -2.95/16 ≈ -0.184 and front z = -6.2/16 ≈ -0.388.
        this.hip = new Vector3f(0.14375F, 0.6375F, -(depth + 0.95F) / 16.0F);
        this.front = new Vector3f(0.3375F, 0.4125F, -(depth + 4.2F) / 16.0F);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity,
            float swing, float swingAmount, float partial, float age, float yaw, float pitch) {
        // Invisible mobs, and mobs with no matching presence, get no book.
        if (entity.isInvisible()) return;
        MobCasters.Presence presence = MobCasterClient.presence(entity);
        if (presence == null) return;
        GuardClient.draw("Mob spells (effects)", pose,
                () -> draw(pose, buffers, light, entity, partial, presence));
    }

    /**
     * Smoothstep: clamps to [0,1], then returns 3v² - 2v³, so 0.25 gives 0.15625 and 0.5 gives
     * 0.5.
     */
    private static double smooth(double value) {
        value = Math.clamp(value, 0.0, 1.0);
        return value * value * (3.0 - 2.0 * value);
    }

    private void draw(PoseStack pose, MultiBufferSource buffers, int light, T entity,
            float partial, MobCasters.Presence presence) {
        double lift = 0.0;
        double open = 0.0;
        double pages = 0.0;
        double clock = entity.tickCount + partial;
        MobSpellClient.Chant chant = MobSpellClient.chant(entity, partial);
        if (chant != null) {
            // While the chant is live (ended is -1), lift completes over the first 6 ticks and the
            // cover opens between ticks 4 and 10.
            if (chant.ended() < 0.0) {
                lift = smooth(chant.age() / 6.0);
                open = smooth((chant.age() - 4.0) / 6.0);
            } else {
                // The values the book had reached when the chant stopped are faded out: the cover
                // closes over 4 ticks and lift falls between ticks 2 and 10 after the end. For a
                // stop at age 20 seen 3 ticks later, open is 1 - 0.84375 = 0.156 while lift is
                // still 0.957.
                double openAtEnd = smooth((chant.age() - chant.ended() - 4.0) / 6.0);
                double liftAtEnd = smooth((chant.age() - chant.ended()) / 6.0);
                open = openAtEnd * (1.0 - smooth(chant.ended() / 4.0));
                lift = liftAtEnd * (1.0 - smooth((chant.ended() - 2.0) / 8.0));
            }
            // Pages keep advancing with chant age, including after the chant has ended.
            pages = chant.age();
        }

        // For unknown models the lookup yields null, and the offsets then apply without the torso
        // transform.
        ModelPart part = body.apply(getParentModel());
        pose.pushPose();
        try {
            if (part != null) part.translateAndRotate(pose);
            // Move from the hip position to the chanting position in front of the body,
            // with a small arc and a gentle bob while lifted.
            Vector3f at = new Vector3f(hip).lerp(front, (float) lift);
            // The arc term is zero at both ends and peaks at 3/16 at lift 0.5. The bob has
            // amplitude 0.25/16, is scaled by lift and so is absent at rest.
            at.y -= (float) (Math.sin(lift * Math.PI) * 3.0 / 16.0
                    + lift * Math.sin(clock * 0.16) * 0.25 / 16.0);
            pose.translate(at.x, at.y, at.z);
            pose.mulPose(new Quaternionf(HIP_TURN).slerp(FRONT_TURN, (float) lift));
            float scale = Mth.lerp((float) lift, HIP_SCALE, OPEN_SCALE);
            pose.scale(scale, scale, scale);
            // At rest the book is shifted off its hinge so the closed book lies flat;
            // the offset vanishes once fully lifted.
            pose.translate(-0.1875F * (1.0F - (float) lift), 0.0F, 0.0F);

            // The low 8 bits of the UUID give each mob a fixed page phase in [0,1]; turn advances
            // 0.055 per tick of chant age.
            double turn = pages * 0.055
                    + (entity.getUUID().getLeastSignificantBits() & 255L) / 255.0;
            // The two flips are half a cycle apart. Each stays at 0 until frac reaches 0.1875,
            // sweeps linearly and holds at 1 from 0.8125; frac 0.5 gives 0.5.
            float flip1 = (float) Math.clamp(Mth.frac(turn + 0.25) * 1.6 - 0.30, 0.0, 1.0);
            float flip2 = (float) Math.clamp(Mth.frac(turn + 0.75) * 1.6 - 0.30, 0.0, 1.0);
            // Pages are held still until the cover is more than 0.05 open, so a closed book shows
            // no page motion.
            book.setupAnim((float) clock,
                    open > 0.05 ? flip1 : 0.0F,
                    open > 0.05 ? flip2 : 0.0F,
                    (float) open);

            int rank = Math.clamp(presence.rankValue().ordinal()
                    - MagicCatalog.Rank.INTERMEDIATE.ordinal(), 0, TEXTURES.length - 1);
            VertexConsumer buffer = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURES[rank]));
            book.renderToBuffer(pose, buffer, light,
                    LivingEntityRenderer.getOverlayCoords(entity, 0.0F), -1);
            // Counter read by MobCasterClient.debug.
            MobCasterClient.drawn++;
        } finally {
            pose.popPose();
        }
    }
}
