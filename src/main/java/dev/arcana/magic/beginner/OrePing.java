/*
 * Finds ore near a tapped block and reports it to the caster as a positioned chime. The ore's type
 * is also added to the player's discovered list, which `mined` fills in too when a player breaks
 * ore. `type` turns a block into a type string, which the filter, `discover` and `vein` all
 * compare. `label` and `labelText` turn that string into display text. At tier 2, `cast` also
 * flood-fills the connected vein of that type and sends it to `BeginnerVisuals`.
 */
package dev.arcana.magic.beginner;

import dev.arcana.magic.realms.MoonContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "arcana")
public final class OrePing {
    /**
     * The common `c:ores` block tag, checked alongside the vanilla per-ore tags.
     */
    private static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK,
            ResourceLocation.parse("c:ores"));

    private OrePing() {
    }

    public static boolean ore(BlockState state) {
        return state.is(ORES)
                || state.is(BlockTags.COAL_ORES)
                || state.is(BlockTags.IRON_ORES)
                || state.is(BlockTags.COPPER_ORES)
                || state.is(BlockTags.GOLD_ORES)
                || state.is(BlockTags.LAPIS_ORES)
                || state.is(BlockTags.REDSTONE_ORES)
                || state.is(BlockTags.DIAMOND_ORES)
                || state.is(BlockTags.EMERALD_ORES)
                || state.is(Blocks.NETHER_QUARTZ_ORE)
                || state.is(Blocks.ANCIENT_DEBRIS);
    }

    /**
     * Uses the first `c:ores/...` tag in sorted order, so a block with several such tags always
     * gets the same type. Without one it falls back to the block's registry id.
     */
    public static String type(BlockState state) {
        return state.getTags()
                .map(tag -> tag.location().toString())
                .filter(tag -> tag.startsWith("c:ores/"))
                .sorted()
                .findFirst()
                .orElseGet(() -> BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
    }

    public static boolean stone(BlockState state) {
        return ore(state)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(Blocks.COBBLESTONE)
                || state.is(Blocks.COBBLED_DEEPSLATE)
                || state.is(MoonContent.STONE)
                || state.is(MoonContent.BASALT);
    }

    /**
     * Example: "c:ores/iron" becomes "iron" and then "Iron"; "minecraft:deepslate_iron_ore"
     * becomes "Deepslate iron ore". An empty result such as for "c:ores/" returns the input
     * unchanged.
     */
    public static String label(String type) {
        String name = type.substring(type.indexOf(':') + 1).replace("ores/", "").replace('_', ' ');
        return name.isEmpty() ? type : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public static Component labelText(String type) {
        String english = label(type);
        if (type.equals("c:ores/netherite_scrap")) {
            return ArcanaText.tr("arcana.beginner.ore.netherite_scrap");
        }
        // `substring(7)` strips the seven-character "c:ores/" prefix. The translation is used only
        // when its English text matches the computed label; otherwise the literal label is shown.
        if (type.startsWith("c:ores/")
                && english.equals(ArcanaText.englishOf("arcana.ore."
                        + type.substring(7)))) {
            return ArcanaText.tr("arcana.ore." + type.substring(7));
        }
        return Component.literal(english);
    }

    /// Records the ore type in the player's discovered list, capped at 512 entries.
    public static void discover(ServerPlayer p, BlockState state) {
        if (!ore(state)) {
            return;
        }
        BeginnerData data = BeginnerData.get(p.server);
        var ores = data.player(p.getUUID()).ores;
        // Once 512 types are stored no more are added, and the data is marked dirty only when a
        // new type was actually inserted.
        if (ores.size() < 512 && ores.add(type(state))) {
            data.setDirty();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void mined(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer p) {
            discover(p, event.getState());
        }
    }

    /**
     * Scans the whole cube but accepts only positions within the sphere of `range`. Because of the
     * `d >= distance` test, the first position found at the best distance wins a tie. Returns null
     * if no matching ore is loaded in range.
     */
    public static BlockPos nearest(ServerPlayer p, BlockPos origin, int range, String filter) {
        BlockPos best = null;
        double distance = Double.MAX_VALUE;
        ServerLevel level = p.serverLevel();
        for (BlockPos cursor : BlockPos.betweenClosed(
                origin.offset(-range, -range, -range), origin.offset(range, range, range))) {
            double d = cursor.distSqr(origin);
            if (d > range * range || d >= distance || !level.hasChunkAt(cursor)) {
                continue;
            }
            BlockState state = level.getBlockState(cursor);
            if (ore(state) && (filter.equals("any") || type(state).equals(filter))) {
                best = cursor.immutable();
                distance = d;
            }
        }
        return best;
    }

    public static List<BlockPos> vein(ServerPlayer p, BlockPos start, String type) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<BlockPos> seen = new HashSet<>();
        ArrayList<BlockPos> result = new ArrayList<>();
        queue.add(start);
        seen.add(start);
        // Breadth-first search over the six neighbours for blocks of exactly `type`. It stops at
        // 64 results, and a start block that does not match yields an empty list.
        while (!queue.isEmpty() && result.size() < 64) {
            BlockPos at = queue.removeFirst();
            if (!p.level().hasChunkAt(at)) {
                continue;
            }
            BlockState state = p.level().getBlockState(at);
            if (!ore(state) || !type(state).equals(type)) {
                continue;
            }
            result.add(at);
            for (Direction d : Direction.values()) {
                BlockPos next = at.relative(d);
                // Neighbours must be within 16 blocks of the start (squared distance 256). Once
                // 400 positions have been seen, new ones are recorded but no longer queued.
                if (next.distSqr(start) <= 256 && seen.add(next) && seen.size() < 400) {
                    queue.addLast(next);
                }
            }
        }
        return result;
    }

    public static int cast(ServerPlayer p, BlockPos tapped, int mastery, int tier) {
        BeginnerData.Player data = BeginnerData.get(p.server).player(p.getUUID());
        // From tier 1 on, the player's saved ore choice narrows the search; below that any ore
        // matches.
        String filter = tier >= 1 ? data.ore : "any";
        int range = BeginnerBalance.range("arcana:ore_ping", mastery);
        BlockPos nearest = nearest(p, tapped, range, filter);
        BeginnerVisuals.send(p, 0, Vec3.atCenterOf(tapped), p.position(), 1.1 + mastery * .08, tier, 28, List.of(), false);
        if (nearest == null) {
            p.playNotifySound(SoundEvents.STONE_HIT, SoundSource.PLAYERS, 0.6f, 0.65f);
            MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.beginner.ore_no_echo"));
            return 0;
        }
        discover(p, p.level().getBlockState(nearest));
        Vec3 source = Vec3.atCenterOf(nearest);
        // Below mastery 10 the chime position snaps to a 3-block grid. Example: a source of (10.5,
        // -20.5, 7.5) becomes (9.5, -20.5, 6.5).
        double precision = mastery >= 10 ? 1 : 3;
        Vec3 echo = mastery >= 10 ? source : new Vec3(Math.floor(source.x / precision) * precision + .5,
                Math.floor(source.y / precision) * precision + .5, Math.floor(source.z / precision) * precision + .5);
        p.serverLevel().sendParticles(p, ParticleTypes.ENCHANT, true, tapped.getX() + .5, tapped.getY() + 1,
                tapped.getZ() + .5, 8, .12, .1, .12, 0);
        // The packet goes only to this player. Pitch falls with distance, from 1.5 at the tapped
        // block to 0.85 at full range.
        p.connection.send(new ClientboundSoundPacket(
                Holder.direct(SoundEvents.AMETHYST_BLOCK_CHIME), SoundSource.BLOCKS, echo.x, echo.y, echo.z,
                1.4f, (float) (1.5 - 0.65 * Math.sqrt(nearest.distSqr(tapped)) / range), p.getRandom().nextLong()));
        List<BlockPos> blocks = tier >= 2 ? vein(p, nearest, type(p.level().getBlockState(nearest))) : List.of();
        if (!blocks.isEmpty()) {
            BeginnerVisuals.send(p, 9, source, source, 1, tier, 80, blocks, true);
        }
        // Returns the vein size at tier 2, and 1 for a plain find.
        return blocks.isEmpty() ? 1 : blocks.size();
    }
}
