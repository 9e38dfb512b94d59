/*
 * Picks the sprite and colour used to draw an earth spike surface made of a given block. The
 * material id gives a block state, and the surface normal gives the nearest block face. The first
 * baked quad on that face supplies the sprite and tint index. Sprite lookups are cached per state
 * and face, while the colour is worked out on every call, because block colours take a level and
 * position.
 */
package dev.arcana.magic.earthspike.client;

import dev.arcana.magic.earthspike.EarthSpikeMaterialRules;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

final class EarthSpikeMaterial {
    private record Key(int state, Direction face) {
    }

    private record Texture(TextureAtlasSprite sprite, int tint) {
    }

    record Sample(TextureAtlasSprite sprite, int color) {
    }

    /**
     * Keyed by block state id and face, and cleared whole once it holds 256 entries, so it never
     * grows past that.
     */
    private static final Map<Key, Texture> cache = new LinkedHashMap<>();

    private EarthSpikeMaterial() {
    }

    /**
     * Drops every cached sprite, so later samples read the baked models again.
     */
    static void clear() {
        cache.clear();
    }

    static BlockState state(int id) {
        return EarthSpikeMaterialRules.bodyState(id);
    }

    static Sample sample(int id, Vec3 normal, Vec3 origin) {
        BlockState state = state(id);
        Direction face = Direction.getNearest(normal.x, normal.y, normal.z);
        Key key = new Key(Block.getId(state), face);
        Texture texture = cache.get(key);
        Minecraft mc = Minecraft.getInstance();
        if (texture == null) {
            BakedModel model = mc.getBlockRenderer().getBlockModel(state);
            // The random source is seeded with 0, so models with random variants give the same
            // quads on every lookup and the cached entry stays consistent.
            List<BakedQuad> quads = model.getQuads(state, face, RandomSource.create(0), ModelData.EMPTY, null);
            // A face with no quads falls back to the particle icon, and a tint index of -1 marks a
            // texture as untinted.
            texture = quads.isEmpty()
                    ? new Texture(model.getParticleIcon(ModelData.EMPTY), -1)
                    : new Texture(quads.getFirst().getSprite(), quads.getFirst().isTinted() ? quads.getFirst().getTintIndex() : -1);
            if (cache.size() >= 256) {
                cache.clear();
            }
            cache.put(key, texture);
        }
        int color = 0xFFFFFF;
        if (texture.tint >= 0) {
            // The colour position is 0.1 behind the surface along the normal, so it lands in the
            // block the surface belongs to; e.g. origin y 64.0 with an upward normal gives block y
            // 63.
            BlockPos pos = BlockPos.containing(origin.subtract(normal.scale(0.1)));
            color = mc.getBlockColors().getColor(
                    state,
                    mc.level != null && mc.level.hasChunkAt(pos) ? mc.level : null,
                    pos,
                    texture.tint
            );
            // A negative colour result, such as the -1 given when no colour handler exists, falls
            // back to white.
            if (color < 0) {
                color = 0xFFFFFF;
            }
        }
        return new Sample(texture.sprite, color);
    }
}
