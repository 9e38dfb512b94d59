/*
 * The cache is built per block state and face on first use and then only reused. Tint colours are
 * worked out again on every call, because they depend on the sampled position.
 */
package dev.arcana.magic.liftground.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Resolves block textures and tint colours per block state and face, caching the sprite layers. */
final class LiftGroundMaterial {
   record Sample(TextureAtlasSprite sprite, int color) {
   }

   /**
    * Uses the id of the resolved state, so air and stone share an entry.
    */
   private record Key(int state, Direction face) {
   }

   private record Layer(TextureAtlasSprite sprite, int tint) {
   }

   /**
    * Static and shared across calls; once it holds more than 768 entries it is emptied completely
    * before the next insert.
    */
   private static final Map<Key, List<Layer>> CACHE = new LinkedHashMap<>();

   private LiftGroundMaterial() {}

   static void clear() {
      CACHE.clear();
   }

   /**
    * Air is drawn as stone. A fixed random seed makes models with variants pick the same quads
    * each time, and only the first three quads are kept. A face with no quads uses the particle
    * sprite. An untinted layer gives white, and the level is passed only when the chunk at the
    * position is loaded. A negative colour result also becomes white.
    */
   static List<Sample> sample(int stateId, Direction normal, BlockPos sampledPosition) {
      var minecraft = Minecraft.getInstance();
      BlockState state = Block.stateById(stateId);
      if (state.isAir())
         state = Blocks.STONE.defaultBlockState();

      var key = new Key(Block.getId(state), normal);
      var layers = CACHE.get(key);
      if (layers == null) {
         var model = minecraft.getBlockRenderer().getBlockModel(state);
         var quads = model.getQuads(state, normal, RandomSource.create(42L), ModelData.EMPTY, null);
         layers = new ArrayList<Layer>();
         for (var quad : quads) {
            if (layers.size() >= 3)
               break;
            layers.add(new Layer(quad.getSprite(), quad.isTinted() ? quad.getTintIndex() : -1));
         }
         if (layers.isEmpty())
            layers.add(new Layer(model.getParticleIcon(ModelData.EMPTY), -1));
         if (CACHE.size() > 768)
            CACHE.clear();
         CACHE.put(key, layers);
      }

      var result = new ArrayList<Sample>(layers.size());
      for (var layer : layers) {
         int color = layer.tint() < 0 ? 0xFFFFFF
               : minecraft.getBlockColors().getColor(state,
                     minecraft.level != null && minecraft.level.hasChunkAt(sampledPosition) ? minecraft.level : null,
                     sampledPosition, layer.tint());
         result.add(new Sample(layer.sprite(), color < 0 ? 0xFFFFFF : color));
      }
      return result;
   }
}
