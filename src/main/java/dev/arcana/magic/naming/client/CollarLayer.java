/*
 * Draws a translucent iron collar ring around the head of a living entity that has an entry in
 * NamingClient.COLLARS. render finds the entry by the entity's own UUID, or by the UUID stored
 * under "arcana_naming_visual_owner" when that key is present. It then places the pose on the head
 * in one of four ways, chosen by model type, and calls draw to emit the ring and a small tab as
 * quads. Afterwards it saves the final pose matrix, camera position, radii and light into the
 * entry, so NamingClient.render can keep fading the collar once its entity is gone.
 */
package dev.arcana.magic.naming.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.magic.mixin.NamingCubeAccess;
import dev.arcana.magic.mixin.NamingHeadAccess;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public final class CollarLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final net.minecraft.resources.ResourceLocation IRON = net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/block/iron_block.png");
    /**
     * Running count of collars drawn by render, reported by NamingClient.debug.
     */
    static int drawn;
    /**
     * Collar placement on a head part in block units: centre x and y, the z offset toward the
     * back, and the two ring radii.
     */
    private record Fit(float x, float y, float back, float rx, float ry) {}
    private static final Map<ModelPart, Fit> FITS = new WeakHashMap<>();
    /**
     * Computes a Fit once per head part from the largest cube by volume among that part's cubes,
     * dividing model pixels by 16 to get blocks. For a cube spanning x -4..4 and y -8..0, the
     * centre is (0, -.25) and each radius is 8/32 + .03 = .28. A part with no cubes gets a fixed
     * .23 radius at its origin.
     */
    private static Fit fit(ModelPart head) {
        return FITS.computeIfAbsent(head, part -> {
            var cube = part.getAllParts().flatMap(item -> ((NamingCubeAccess) item).arcana$namingCubes().stream())
                    .max(java.util.Comparator.comparingDouble(item -> (item.maxX - item.minX) * (item.maxY - item.minY) * (item.maxZ - item.minZ)))
                    .orElse(null);
            return cube == null ? new Fit(0, 0, 0, .23F, .23F) : new Fit(
                    (cube.minX + cube.maxX) / 32, (cube.minY + cube.maxY) / 32,
                    cube.maxZ / 16 - .07F, (cube.maxX - cube.minX) / 32 + .03F, (cube.maxY - cube.minY) / 32 + .03F);
        });
    }

    CollarLayer(RenderLayerParent<T, M> parent) { super(parent); }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float swing, float amount, float partial, float age, float yaw, float pitch) {
        if (entity.isInvisible() || FirstPersonMode.isFirstPersonPass()) return;
        // A stored owner UUID means this entity wears another UUID's collar, so the network id
        // check below is skipped for it.
        boolean shaped = entity.getPersistentData().hasUUID("arcana_naming_visual_owner");
        var owner = shaped ? entity.getPersistentData().getUUID("arcana_naming_visual_owner") : entity.getUUID();
        var collar = NamingClient.COLLARS.get(owner);
        // Without an owner, the look's network id must also match, so an entry is not drawn on a
        // different entity. Nearly invisible collars are skipped.
        if (collar == null || (!shaped && collar.look.entity() != entity.getId()) || collar.alpha() < .001) return;
        dev.arcana.util.GuardClient.draw("Naming collars", pose, () -> {
        // The try/finally keeps the shared pose stack balanced even if placement or drawing
        // throws.
        pose.pushPose();
        try {
            // Young models with the head accessor apply its scale and offset first; for example, a
            // head scale of 2 gives 1.5 / 2 = .75.
            if (getParentModel().young && getParentModel() instanceof NamingHeadAccess baby) {
                if (baby.arcana$namingScaleHead()) {
                    float scale = 1.5F / baby.arcana$namingHeadScale();
                    pose.scale(scale, scale, scale);
                }
                pose.translate(0, baby.arcana$namingHeadY() / 16, baby.arcana$namingHeadZ() / 16);
            }
            float rx, rz;
            if (getParentModel() instanceof HumanoidModel<?> humanoid) {
                humanoid.head.translateAndRotate(pose);
                rx = rz = .279F;
                pose.translate(0, -.018, 0);
            } else if (getParentModel() instanceof NamingHeadAccess naming && naming.arcana$namingHeads().iterator().hasNext()) {
                ModelPart headless = naming.arcana$namingHeads().iterator().next();
                Fit shape = fit(headless);
                headless.translateAndRotate(pose);
                rx = shape.rx; rz = shape.ry;
                pose.translate(shape.x, shape.y, shape.back);
                // Rotating 90 degrees about X maps the ring's height onto the part's Z and its z
                // radius onto the part's Y, which is why rz takes the Fit's y radius.
                pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(90));
            } else if (getParentModel() instanceof HeadedModel headed) {
                headed.getHead().translateAndRotate(pose);
                // The radius scales with hitbox width: a width of .6 gives .234, kept between .17
                // and .5.
                rx = rz = Math.clamp(entity.getBbWidth() * .39F, .17F, .5F);
                pose.translate(0, .08, .03);
            } else {
                // With no known head, the ring is placed by hitbox size alone: a width of .9 gives
                // rx .459 and rz .367, and a height of 1 shifts it by .74 on Y.
                rx = Math.clamp(entity.getBbWidth() * .51F, .16F, 1.5F);
                rz = rx * .8F;
                pose.translate(0, 1.5 - entity.getBbHeight() * .76, 0);
            }
            float alpha = collar.alpha();
            draw(pose, buffers, light, rx, rz, alpha);
            drawn++;
            // A copy is taken because the pose entry changes after popPose. These fields let
            // NamingClient.render redraw the collar here once its entity is gone.
            collar.matrix = new org.joml.Matrix4f(pose.last().pose());
            collar.camera = net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            collar.rx = rx;
            collar.rz = rz;
            collar.light = light;
        } finally {
            pose.popPose();
        }
        });
    }

    /**
     * Builds the ring from 16 segments of pi/8 each. Each segment is a box .085 high and .024
     * thick, with outer, inner, bottom and top faces. A tab is then added just past -rz on Z. All
     * coordinates are in the current pose's space, so callers must position the pose first.
     */
    static void draw(PoseStack pose, MultiBufferSource buffers, int light, float rx, float rz, float alpha) {
        var v = buffers.getBuffer(RenderType.entityTranslucent(IRON));
        float h = .085F, thick = .024F;
        for (int i = 0; i < 16; i++) {
            var a = i * Math.PI / 8;
            var b = (i + 1) * Math.PI / 8;
            // For example, sin(pi/4) = .707 becomes .917.
            float ax = rounded(Math.sin(a)), az = rounded(Math.cos(a));
            float bx = rounded(Math.sin(b)), bz = rounded(Math.cos(b));
            float x0 = ax * rx, z0 = az * rz, x1 = bx * rx, z1 = bz * rz;
            float ix0 = ax * (rx - thick), iz0 = az * (rz - thick);
            float ix1 = bx * (rx - thick), iz1 = bz * (rz - thick);
            // Wall normals average the two segment directions and are negated for the inner wall,
            // whose corners are listed in reverse order.
            quad(v, pose, light, alpha, 0xD1D7DE, x0, 0, z0, x1, 0, z1, x1, h, z1, x0, h, z0, (ax + bx) * .5F, 0, (az + bz) * .5F);
            quad(v, pose, light, alpha, 0x8A909B, ix1, 0, iz1, ix0, 0, iz0, ix0, h, iz0, ix1, h, iz1, -(ax + bx) * .5F, 0, -(az + bz) * .5F);
            quad(v, pose, light, alpha, 0xF2F4F6, ix0, 0, iz0, ix1, 0, iz1, x1, 0, z1, x0, 0, z0, 0, -1, 0);
            quad(v, pose, light, alpha, 0x929AA8, x0, h, z0, x1, h, z1, ix1, h, iz1, ix0, h, iz0, 0, 1, 0);
        }
        // The tab is .11 wide, sits .018 beyond the ring's -Z edge and rises .025 above the ring.
        float z = -rz - .018F, x = .055F, top = h + .025F;
        quad(v, pose, light, alpha, 0x727A87, -x, -.012F, z, x, -.012F, z, x, top, z, -x, top, z, 0, 0, -1);
        quad(v, pose, light, alpha, 0xE8EDF2, -x, -.012F, -rz, x, -.012F, -rz, x, -.012F, z, -x, -.012F, z, 0, -1, 0);
        quad(v, pose, light, alpha, 0xACB6C1, x, -.012F, z, x, -.012F, -rz, x, top, -rz, x, top, z, 1, 0, 0);
        quad(v, pose, light, alpha, 0xACB6C1, -x, -.012F, -rz, -x, -.012F, z, -x, top, z, -x, top, -rz, -1, 0, 0);
        quad(v, pose, light, alpha, 0xF2F4F6, -.018F, .012F, z - .002F, .018F, .012F, z - .002F, .018F, .062F, z - .002F, -.018F, .062F, z - .002F, 0, 0, -1);
    }

    /** Pushes unit-circle coordinates outward so the ring looks squarer. */
    private static float rounded(double value) { return (float) Math.copySign(Math.pow(Math.abs(value), .25), value); }

    /**
     * Corners a to d get UVs (0,0), (1,0), (1,1) and (0,1), so each face shows the whole texture.
     */
    private static void quad(VertexConsumer v, PoseStack p, int light, float alpha, int rgb, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, float nx, float ny, float nz) {
        vertex(v, p, light, alpha, rgb, ax, ay, az, 0, 0, nx, ny, nz);
        vertex(v, p, light, alpha, rgb, bx, by, bz, 1, 0, nx, ny, nz);
        vertex(v, p, light, alpha, rgb, cx, cy, cz, 1, 1, nx, ny, nz);
        vertex(v, p, light, alpha, rgb, dx, dy, dz, 0, 1, nx, ny, nz);
    }

    /**
     * Alpha becomes the top byte of an ARGB colour: alpha .5 gives 127 << 24, combined with the
     * rgb.
     */
    private static void vertex(VertexConsumer v, PoseStack p, int light, float alpha, int rgb, float x, float y, float z, float u, float t, float nx, float ny, float nz) {
        v.addVertex(p.last().pose(), x, y, z).setColor((int) (alpha * 255) << 24 | rgb).setUv(u, t)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p.last(), nx, ny, nz);
    }
}
