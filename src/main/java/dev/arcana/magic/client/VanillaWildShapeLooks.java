package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.mixin.ShapeWaterAccessor;
import dev.arcana.magic.server.WildShape;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.player.Player;

/** Puppet bodies for the wild shape forms taken from vanilla mobs. */
public final class VanillaWildShapeLooks {
    private VanillaWildShapeLooks() {}

    public static void register() {
        // Forms that draw a real vanilla mob as the puppet body.
        String[] projected = {"ocelot", "fox", "tropical_fish", "pufferfish", "guardian", "ghast", "zombified_piglin", "ender_dragon"};
        for (String form : projected) WildShapeLooks.register(form, new Creature());
        ArtsClient.look(3910, new WildShapeShotLook());
    }

    private static final class Creature implements WildShapeLooks.Look {
        @Override
        public LivingEntity create(ClientLevel level, Player player, WildShape.Form form) {
            LivingEntity body = WildShapeLooks.Look.super.create(level, player, form);
            // Variety without saved data: the casting player's id picks the fish.
            if (body instanceof TropicalFish fish) {
                List<TropicalFish.Variant> variants = TropicalFish.COMMON_VARIANTS;
                CompoundTag tag = new CompoundTag();
                // floorMod keeps the index non-negative when the hash is negative, so the same
                // player always gets the same variant.
                tag.putInt("BucketVariantTag", variants.get(Math.floorMod(player.getUUID().hashCode(), variants.size())).getPackedId());
                fish.loadFromBucketTag(tag);
            }
            return body;
        }

        @Override
        public void tick(WildShapeLooks.Puppet p) {
            // Keep the puppet in step with the caster.
            LivingEntity body = p.body();
            Player player = p.player();
            body.setPos(player.position());
            // Copying the previous position too stops the body from interpolating from a stale
            // position and lagging behind.
            body.xo = player.xo;
            body.yo = player.yo;
            body.zo = player.zo;
            body.setOnGround(player.onGround());
            body.setDeltaMovement(player.getDeltaMovement());
            // The body's water state follows the caster's.
            ((ShapeWaterAccessor) body).arcana$shapeWater(player.isInWater());
            // The pufferfish puffs up with the form's charge.
            if (body instanceof Pufferfish fish) fish.setPuffState(WildShape.charge(player));
            if (body instanceof Guardian g) {
                g.setSilent(true);
                // Stepping the AI keeps the guardian's own animations moving; silencing it stops
                // that step from playing sounds.
                g.aiStep();
            }
            if (body instanceof Fox fox) {
                fox.setSprinting(player.isSprinting());
                fox.setJumping(!player.onGround());
            }
            // The ghast shows its charging face while the caster swings.
            if (body instanceof Ghast g) {
                g.setCharging(player.swinging);
            }
            // The dragon's body follows a ring of past positions; feed it the
            // caster's track, filling the ring on the first tick.
            if (body instanceof EnderDragon d) {
                // The wing cycle advances per tick: slower on the ground, faster in the air.
                d.oFlapTime = d.flapTime;
                d.flapTime += p.grounded() ? 0.025f : 0.1f;
                // A negative pointer means the ring is still unfilled. Without filling every
                // sample, the segments would trail back to the stored positions.
                if (d.posPointer < 0) {
                    for (double[] sample : d.positions) {
                        sample[0] = player.yBodyRot + 180f; sample[1] = player.getY();
                    }
                    d.posPointer = 0;
                }
                // Steps the pointer around the 64-entry ring, wrapping from 63 back to 0.
                d.posPointer = d.posPointer + 1 & 0x3f;
                d.positions[d.posPointer][0] = player.yBodyRot + 180f;
                d.positions[d.posPointer][1] = player.getY();
            }
        }

        @Override
        public void pose(WildShapeLooks.Puppet p, PoseStack pose, float partial) {
            // Only aquatic forms that are swimming are pitched.
            if (!p.form().aquatic() || !p.swimming()) return;

            // Pitch a swimming body with the caster's view.
            float yaw = Mth.rotLerp(partial, p.player().yBodyRotO, p.player().yBodyRot);
            // The rotation is wrapped in opposite yaws so the pitch tilts along the body's facing
            // rather than about the world axis.
            pose.mulPose(Axis.YP.rotationDegrees(-yaw));
            pose.mulPose(Axis.XP.rotationDegrees(p.player().getXRot() * 0.65f));
            pose.mulPose(Axis.YP.rotationDegrees(yaw));
        }

        @Override
        public float scale(WildShape.Form form) {
            // Ghast and dragon bodies are drawn smaller.
            return form.id.equals("ghast") ? 0.75f : form.id.equals("ender_dragon") ? 0.65f : 1f;
        }
    }

}
