package dev.arcana.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.race.GlamourDecoy;
import dev.arcana.race.RaceMinionContent;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Vector3f;

/**
 * The glamour double, drawn as a shimmering copy of whoever summoned it. It is the player
 * model with the owner's skin, wide or slim to match the owner's arms. The shimmer comes
 * from a translucent render type and a slow hue shift.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
final class GlamourDecoyRenderer extends LivingEntityRenderer<GlamourDecoy, PlayerModel<GlamourDecoy>> {
  private static final String FEATURE = "Races (glamour)";

  /** Summoned copies dressed like somebody, keyed by entity id. */
  private static final Map<Integer, RaceAppearance> LOOKS = new HashMap<>();

  private final Shimmer wide;
  private final Shimmer slim;

  GlamourDecoyRenderer(EntityRendererProvider.Context context) {
    // The wide model goes to the parent and lives in its model field; the shadow radius is 0.15.
    super(context, new Shimmer(context.bakeLayer(ModelLayers.PLAYER), false), 0.15F);
    this.slim = new Shimmer(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    this.wide = (Shimmer) model;
    addLayer(new Look(this));
  }

  @SubscribeEvent
  public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
    event.registerEntityRenderer(RaceMinionContent.GLAMOUR, GlamourDecoyRenderer::new);
  }

  /** The player model, washed with a translucent, hue-shifting sheen. */
  static final class Shimmer extends PlayerModel<GlamourDecoy> {
    int argb = 0xFFFFFFFF;

    Shimmer(ModelPart root, boolean slim) {
      super(root, slim);
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
      // The incoming overlay and colour are discarded: there is never a hurt flash, and the tint
      // is always argb.
      super.renderToBuffer(pose, buffer, light, OverlayTexture.NO_OVERLAY, argb);
    }
  }

  /** The summoner's real cached skin when the connection still knows them. */
  static PlayerSkin skin(GlamourDecoy self) {
    UUID owner = self.getOwnerUUID();
    ClientPacketListener connection = Minecraft.getInstance().getConnection();
    if (owner != null && connection != null) {
      PlayerInfo info = connection.getPlayerInfo(owner);
      if (info != null) return info.getSkin();
    }
    // The default skin is keyed by the owner's UUID so it matches the owner's own fallback; with
    // no owner, the copy's own UUID.
    return DefaultPlayerSkin.get(owner == null ? self.getUUID() : owner);
  }

  /** 0..1 presence: materialising over a few ticks, then ghosting away. */
  static float presence(GlamourDecoy self, float partial) {
    double now = (double) self.level().getGameTime() + partial;
    if (!self.ending()) {
      // Fades in over 4 ticks: 2 ticks after born it is at 0.5.
      return (float) Mth.clamp((now - self.born()) / 4.0, 0, 1);
    }
    // Fades out over 14 ticks from ended.
    return (float) Mth.clamp(1 - (now - self.ended()) / 14.0, 0, 1);
  }

  @Override
  public void render(GlamourDecoy self, float yaw, float partial,
      PoseStack pose, MultiBufferSource buffers, int light) {
    float there = presence(self, partial);
    if (there <= 0.02f) return;

    // The owner's own skin and slimness, always.
    PlayerSkin skin = skin(self);
    Shimmer shimmer = skin.model() == PlayerSkin.Model.SLIM ? slim : wide;
    // The renderer holds one model, so it is swapped each frame before super.render; layers read
    // it through getParentModel.
    this.model = shimmer;
    shimmer.setAllVisible(true);

    // Hue drifts over time, offset per copy so two never shimmer in step.
    double now = (double) self.level().getGameTime() + partial;
    // 0.012 per tick is a full hue cycle in about 83 ticks.
    float hue = (float) ((now * 0.012 + self.getId() * 0.37) % 1.0);
    int tint = Mth.hsvToRgb(hue, 0.25f, 1.0f);
    // Peaks at 0.8, an alpha of 204.
    int alpha = (int) (Mth.clamp(0.8f * there, 0, 1) * 255f);
    shimmer.argb = (alpha << 24) | (tint & 0xFFFFFF);
    pose.pushPose();
    if (self.ending()) {
      // Shrinks as it fades away.
      float s = 0.25f + 0.75f * there;
      pose.scale(s, s, s);
    }
    super.render(self, yaw, partial, pose, buffers, light);
    pose.popPose();
  }

  /** Translucent, so the sheen's alpha shows; the colour is applied by the model's tint. */
  @Override
  protected net.minecraft.client.renderer.RenderType getRenderType(GlamourDecoy self,
      boolean solid, boolean translucent, boolean glow) {
    return net.minecraft.client.renderer.RenderType.entityTranslucent(getTextureLocation(self));
  }

  @Override
  public ResourceLocation getTextureLocation(GlamourDecoy self) {
    return skin(self).texture();
  }

  @Override
  protected boolean shouldShowName(GlamourDecoy self) {
    return false;
  }

  @Override
  protected float getFlipDegrees(GlamourDecoy self) {
    // No death flip.
    return 0;
  }

  /**
   * Dresses the copy in the race appearance of the player it doubles. The look is cached
   * per copy and rebuilt when the owner or their visual changes; nothing is drawn while the
   * owner is not in the client level.
   */
  static final class Look extends RenderLayer<GlamourDecoy, PlayerModel<GlamourDecoy>> {
    Look(GlamourDecoyRenderer parent) {
      super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, GlamourDecoy self,
        float limb, float limbAmount, float partial, float age, float head, float pitch) {
      // The outfit only appears once the body is more than a third present.
      if (presence(self, partial) < 0.35f) return;
      Minecraft mc = Minecraft.getInstance();
      UUID summoner = self.getOwnerUUID();
      if (summoner == null || mc.level == null) return;
      if (!(mc.level.getPlayerByUUID(summoner) instanceof AbstractClientPlayer owner)) return;
      RaceAppearance own = RaceClient.appearance(owner);
      if (own == null) return;

      RaceAppearance look = LOOKS.get(self.getId());
      // Identity comparisons: a new owner player object or visual rebuilds the look.
      if (look == null || look.player != owner || look.visual != own.visual) {
        if (LOOKS.size() > 24) LOOKS.keySet().removeIf(id -> mc.level.getEntity(id) == null);
        look = new RaceAppearance(owner, own.visual, own.variant, null);
        // Phase it so several copies never swing their arms in step.
        look.pace = 0.85f + Math.floorMod(self.getId() * 37, 31) / 100f;
        LOOKS.put(self.getId(), look);
      }
      look.aloft = 10;
      RaceLayer.draw(look, getParentModel(),
          skin(self).model() == PlayerSkin.Model.SLIM, pose, buffers, light, partial);
    }
  }

  /** A drifting glitter of the sheen around each double. */
  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || mc.isPaused() || mc.player == null) return;
    Guard.run(FEATURE, () -> {
      RandomSource random = mc.level.random;
      for (Entity entity : mc.level.entitiesForRendering()) {
        // Only live decoys within 32 blocks, on about one tick in three each.
        if (!(entity instanceof GlamourDecoy decoy) || decoy.ending()) continue;
        if (decoy.distanceToSqr(mc.player) > 32 * 32) continue;
        if (random.nextInt(3) != 0) continue;
        int rgb = Mth.hsvToRgb(random.nextFloat(), 0.55f, 1f);
        double size = decoy.getScale();
        var sparkle = new DustParticleOptions(
            new Vector3f((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f,
                (rgb & 0xFF) / 255f), 0.5f);
        RaceRenderEvents.mote(mc, sparkle,
            decoy.getX() + (random.nextDouble() - 0.5) * decoy.getBbWidth() * 1.6,
            decoy.getY() + random.nextDouble() * decoy.getBbHeight(),
            decoy.getZ() + (random.nextDouble() - 0.5) * decoy.getBbWidth() * 1.6,
            0, -0.01 * size, 0, (float) (1.4 * size));
      }
    });
  }
}
