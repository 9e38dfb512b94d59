/*
 * Loads a fixed structure layout once from a gzipped JSON resource, places it during world
 * generation and keeps its gate in step with a site's state. The data is read lazily the first
 * time an accessor touches Holder, and the derived values are computed in that same
 * initialization: owned positions, per-column bottoms and the gate centre. All stored positions
 * are relative to a site origin. place writes one chunk's share of the structure and registers the
 * site. restoreOpen and reconcile later swap gate cells between their closed blocks and the open
 * gate, using uncovered to decide what lies behind a removed gate cell.
 */
package dev.arcana.magic.progression;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public final class DrownedLibraryLayout {
    /**
     * VERSION must match the resource's version field and is also stamped into the core block's
     * LAYOUT property. bounds holds six offsets: min x, y, z, then max x, y, z.
     */
    public static final int VERSION = 3; private record Data(List<ArchiveLayout.Cell> blocks,List<ArchiveLayout.Cell> gate,List<ArchiveLayout.Cell> gateOpen,Set<BlockPos> air,Set<BlockPos> water,Set<BlockPos> foundations,Map<BlockPos,BlockState> base,Map<String,BlockPos> offsets,BlockPos core,BlockPos station,BlockPos spring,int[] bounds,int gateCost,int waterSurface,int physicalMaxY){}
    /**
     * Keeping the data in a nested class defers the resource read until first use. If the read
     * fails, that first access throws and the class stays unusable for the rest of the run.
     */
    private static class Holder{static final Data DATA=read();static final Set<BlockPos> OWNED=owned(DATA);static final Map<BlockPos,Integer> BOTTOMS=bottoms(DATA);static final Vec3 GATE_CENTER=gateCenter(DATA.gate);} private DrownedLibraryLayout(){}
    /**
     * Palette entries are block state strings without a namespace and get "minecraft:" prepended;
     * cells refer to them by index. Two structure blocks at one relative position abort loading,
     * so base maps each position to exactly one state. Any failure, including a missing field or a
     * wrong version, surfaces as IllegalStateException.
     */
    private static Data read(){try(InputStream raw=DrownedLibraryLayout.class.getResourceAsStream("/data/arcana/arcana_layouts/drowned_library.json.gz")){if(raw==null)throw new IOException("Missing approved drowned library layout");JsonObject json=JsonParser.parseReader(new InputStreamReader(new GZIPInputStream(raw),StandardCharsets.UTF_8)).getAsJsonObject();if(json.get("version").getAsInt()!=VERSION)throw new IOException("Unsupported drowned library layout version");List<BlockState> palette=new ArrayList<>();for(JsonElement value:json.getAsJsonArray("palette"))palette.add(BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(),"minecraft:"+value.getAsString(),false).blockState());List<ArchiveLayout.Cell> blocks=cells(json.getAsJsonArray("blocks"),palette);Map<BlockPos,BlockState> base=new HashMap<>();for(ArchiveLayout.Cell cell:blocks)if(base.put(cell.pos(),cell.state())!=null)throw new IOException("Duplicate drowned library cell: "+cell.pos());Map<String,BlockPos> offsets=new HashMap<>();for(Map.Entry<String,JsonElement> entry:json.getAsJsonObject("gate_offsets").entrySet())offsets.put(entry.getKey(),pos(entry.getValue().getAsJsonArray()));return new Data(blocks,cells(json.getAsJsonArray("gate"),palette),cells(json.getAsJsonArray("gate_open"),palette),positions(json.getAsJsonArray("air")),positions(json.getAsJsonArray("water")),positions(json.getAsJsonArray("foundations")),Map.copyOf(base),Map.copyOf(offsets),pos(json.getAsJsonArray("core")),pos(json.getAsJsonArray("station")),pos(json.getAsJsonArray("spring")),ints(json.getAsJsonArray("bounds")),json.get("gate_cost").getAsInt(),json.get("water_surface").getAsInt(),json.get("physical_max_y").getAsInt());}catch(Exception error){throw new IllegalStateException("Could not load the approved drowned library layout",error);}}
    private static int[] ints(JsonArray values){int[] result=new int[values.size()];for(int index=0;index<result.length;index++)result[index]=values.get(index).getAsInt();return result;}
    /**
     * Takes the first three entries as x, y and z.
     */
    private static BlockPos pos(JsonArray values){return new BlockPos(values.get(0).getAsInt(),values.get(1).getAsInt(),values.get(2).getAsInt());}
    /**
     * Insertion order is kept, so placement walks these positions in the order the file lists
     * them.
     */
    private static Set<BlockPos> positions(JsonArray values){LinkedHashSet<BlockPos> result=new LinkedHashSet<>();for(JsonElement value:values)result.add(pos(value.getAsJsonArray()));return Collections.unmodifiableSet(result);}
    /**
     * Each cell row is x, y, z, palette index, then group name. owned joins foundations, structure
     * blocks, both gate states and the core. bottoms keys each column by x and z with y set to 0
     * and keeps its lowest block y: blocks at (4,7,2) and (4,3,2) give (4,0,2) -> 3. gateCenter
     * averages block centres, so cells at x 0 and x 1 give x 1.0; an empty gate gives NaN.
     */
    private static List<ArchiveLayout.Cell> cells(JsonArray values,List<BlockState> palette){List<ArchiveLayout.Cell> result=new ArrayList<>();for(JsonElement value:values){JsonArray row=value.getAsJsonArray();result.add(new ArchiveLayout.Cell(pos(row),palette.get(row.get(3).getAsInt()),row.get(4).getAsString()));}return List.copyOf(result);} private static Set<BlockPos> owned(Data data){HashSet<BlockPos> result=new HashSet<>(data.foundations);for(ArchiveLayout.Cell cell:data.blocks)result.add(cell.pos());for(ArchiveLayout.Cell cell:data.gate)result.add(cell.pos());for(ArchiveLayout.Cell cell:data.gateOpen)result.add(cell.pos());result.add(data.core);return Set.copyOf(result);} private static java.util.Map<BlockPos,Integer> bottoms(Data data){java.util.HashMap<BlockPos,Integer> result=new java.util.HashMap<>();for(ArchiveLayout.Cell cell:data.blocks){BlockPos p=cell.pos();result.merge(new BlockPos(p.getX(),0,p.getZ()),p.getY(),Math::min);}return java.util.Map.copyOf(result);} public static List<ArchiveLayout.Cell> blocks(){return Holder.DATA.blocks;} public static List<ArchiveLayout.Cell> gate(){return Holder.DATA.gate;} public static Vec3 gateCenter(){return Holder.GATE_CENTER;} private static Vec3 gateCenter(List<ArchiveLayout.Cell> gate){double x=0;double y=0;double z=0;for(ArchiveLayout.Cell cell:gate){x+=cell.pos().getX()+.5;y+=cell.pos().getY()+.5;z+=cell.pos().getZ()+.5;}return new Vec3(x/gate.size(),y/gate.size(),z/gate.size());} public static List<ArchiveLayout.Cell> gateOpen(){return Holder.DATA.gateOpen;} public static Set<BlockPos> dryAir(){return Holder.DATA.air;} public static Set<BlockPos> water(){return Holder.DATA.water;} public static Set<BlockPos> foundations(){return Holder.DATA.foundations;} public static Set<BlockPos> owned(){return Holder.OWNED;} public static BlockPos core(){return Holder.DATA.core;}
    public static BlockPos station(){return Holder.DATA.station;} public static BlockPos spring(){return Holder.DATA.spring;} public static int gateCost(){return Holder.DATA.gateCost;} public static int gateCost(int kind){return gateCost();} public static int waterSurface(){return Holder.DATA.waterSurface;} public static int physicalMaxY(){return Holder.DATA.physicalMaxY;}
    /**
     * The offset is looked up by the cell's group, so every gate cell's group needs an entry in
     * gate_offsets.
     */
    public static Direction.Axis gateAxis(){return Direction.Axis.X;} public static Direction.Axis gateSlideAxis(){return Direction.Axis.Z;} public static int gateSlide(){return 3;} public static BlockPos gateOffset(ArchiveLayout.Cell cell){BlockPos offset=Holder.DATA.offsets.get(cell.group());if(offset==null)throw new IllegalArgumentException("Not a drowned library gate leaf: "+cell.group());return offset;}
    /**
     * Gives the block standing at a relative position once the gate is gone. That is prismarine
     * bricks at the station, otherwise the structure block there, otherwise water for listed water
     * positions, otherwise air.
     */
    public static BlockState uncovered(BlockPos relative){if(relative.equals(station()))return Blocks.PRISMARINE_BRICKS.defaultBlockState();BlockState base=Holder.DATA.base.get(relative);return base!=null?base:Holder.DATA.water.contains(relative)?Blocks.WATER.defaultBlockState():Blocks.AIR.defaultBlockState();}
    /**
     * Example: origin (100,60,200) with bounds -5,-2,-5,5,10,5 gives a box from (95,58,195) to
     * (105,70,205).
     */
    public static BoundingBox bounds(BlockPos origin){int[] b=Holder.DATA.bounds;return new BoundingBox(origin.getX()+b[0],origin.getY()+b[1],origin.getZ()+b[2],origin.getX()+b[3],origin.getY()+b[4],origin.getZ()+b[5]);}
    /**
     * Only positions inside the chunk box are written, so each generated chunk places its own
     * part. Order matters: water and then air overwrite structure blocks, and gate blocks go last.
     * Foundations grow down from one below each column's lowest block, so a bottom at y 2 starts
     * at y 1. They stop at the first position not listed as foundation, outside chunk or build
     * height, or holding a solid non-replaceable block. Only the chunk holding the origin
     * schedules site registration on the server thread, so other chunks never repeat it.
     */
    public static void place(WorldGenLevel level,BlockPos origin,int kind,BoundingBox chunk){if(kind!=1)throw new IllegalArgumentException("The drowned library belongs to ruin kind 1");Data data=Holder.DATA;for(ArchiveLayout.Cell cell:data.blocks){BlockPos at=origin.offset(cell.pos());if(chunk.isInside(at))level.setBlock(at,cell.state(),2);}for(java.util.Map.Entry<BlockPos,Integer> column:Holder.BOTTOMS.entrySet()){BlockPos relative=column.getKey().atY(column.getValue()-1);while(data.foundations.contains(relative)){BlockPos at=origin.offset(relative);if(!chunk.isInside(at)||level.isOutsideBuildHeight(at))break;BlockState current=level.getBlockState(at);if(!current.isAir()&&!current.canBeReplaced()&&!current.getFluidState().is(FluidTags.WATER))break;level.setBlock(at,Blocks.SANDSTONE.defaultBlockState(),2);relative=relative.below();}}for(BlockPos relative:data.water){BlockPos at=origin.offset(relative);if(chunk.isInside(at))level.setBlock(at,Blocks.WATER.defaultBlockState(),2);}for(BlockPos relative:data.air){BlockPos at=origin.offset(relative);if(chunk.isInside(at))level.setBlock(at,Blocks.AIR.defaultBlockState(),2);}for(ArchiveLayout.Cell cell:data.gate){BlockPos at=origin.offset(cell.pos());if(chunk.isInside(at))level.setBlock(at,cell.state(),2);}BlockPos formerStation=origin.offset(data.station);if(chunk.isInside(formerStation))level.setBlock(formerStation,Blocks.PRISMARINE_BRICKS.defaultBlockState(),2);BlockPos core=origin.offset(data.core);if(chunk.isInside(core))level.setBlock(core,AncientCore.BLOCK.defaultBlockState().setValue(AncientCore.KIND,1).setValue(AncientCore.LAYOUT,VERSION),2);if(chunk.isInside(origin)){ServerLevel server=level.getLevel();server.getServer().execute(()->AncientRuins.registerSite(server,core,1,VERSION));}}
    /**
     * Does nothing for a destroyed site or one whose gate flag is clear. Otherwise each
     * closed-gate cell gets what uncovered gives and then each open-gate cell is set, skipping
     * unloaded chunks, with flag 3 so neighbours update.
     */
    public static void restoreOpen(ServerLevel level,AncientRuins.Site site){if(site.destroyed||!site.gate)return;for(ArchiveLayout.Cell cell:gate()){BlockPos at=site.origin.offset(cell.pos());if(level.hasChunkAt(at))level.setBlock(at,uncovered(cell.pos()),3);}for(ArchiveLayout.Cell cell:gateOpen()){BlockPos at=site.origin.offset(cell.pos());if(level.hasChunkAt(at))level.setBlock(at,cell.state(),3);}}
    /**
     * Touches only positions inside the given chunk, using flags 2 and 16 so neighbour shapes are
     * not recalculated. A diamond block at the station becomes prismarine bricks. With the gate
     * flag set, closed-gate cells that still hold their exact closed state are uncovered.
     * Open-gate cells are filled only where the block is air or already what uncovered gives, so
     * anything else placed there is left alone.
     */
    public static void reconcile(ServerLevel level,AncientRuins.Site site,ChunkPos chunk){if(site.destroyed)return;BlockPos formerStation=site.station();if(new ChunkPos(formerStation).equals(chunk)&&level.getBlockState(formerStation).is(Blocks.DIAMOND_BLOCK))level.setBlock(formerStation,Blocks.PRISMARINE_BRICKS.defaultBlockState(),18);if(!site.gate)return;for(ArchiveLayout.Cell cell:gate()){BlockPos at=site.origin.offset(cell.pos());if(new ChunkPos(at).equals(chunk)&&level.getBlockState(at).equals(cell.state()))level.setBlock(at,uncovered(cell.pos()),18);}for(ArchiveLayout.Cell cell:gateOpen()){BlockPos at=site.origin.offset(cell.pos());if(!new ChunkPos(at).equals(chunk))continue;BlockState state=level.getBlockState(at);if(state.isAir()||state.equals(uncovered(cell.pos())))level.setBlock(at,cell.state(),18);}}
}
