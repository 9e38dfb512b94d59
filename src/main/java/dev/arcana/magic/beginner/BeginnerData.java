/*
 * Keeps per-player beginner settings, a set of flagged block positions and active webs in one
 * saved-data record. get loads or creates the record, load rebuilds it from NBT while clamping and
 * filtering each field, and save writes the same keys back. Only placed(pos, value) marks the
 * record dirty here, so code that changes players or webs directly has to call setDirty itself or
 * the change may not be saved.
 */
package dev.arcana.magic.beginner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Beginner player settings plus the exact blocks that belong to this spell family. */
public final class BeginnerData extends SavedData {
	/**
	 * Mutable per-player state; chest indexes into chests, and slot is kept within 0 to 53 when
	 * loaded.
	 */
	public static final class Player { public final Set<String> ores = new TreeSet<>(); public final List<GlobalPos> chests = new ArrayList<>(); public String ore="any", milk="auto", xpMode="self", chestMode="deposit"; public UUID recipient; public int chest, slot, bank; }
	private final Map<UUID, Player> players = new HashMap<>(); private final Set<GlobalPos> placed = new HashSet<>();
	/**
	 * expires is stored and read back unchanged; tier is clamped to 0 to 2 on load.
	 */
	public record Web(UUID owner, long expires, int tier, boolean spread) {}
	/**
	 * Insertion-ordered, so save writes webs in the order they were added; load keeps at most
	 * 2048.
	 */
	public final Map<GlobalPos, Web> webs = new LinkedHashMap<>();
	/**
	 * Held in the overworld's data storage under one fixed name, so all dimensions share this
	 * instance.
	 */
	public static BeginnerData get(MinecraftServer server) { return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(BeginnerData::new, BeginnerData::load), "arcana_beginner_magic"); }
	/**
	 * Even a lookup adds an empty Player, which save will then write.
	 */
	public Player player(UUID id) { return players.computeIfAbsent(id, key -> new Player()); }
	public boolean placed(GlobalPos pos) { return placed.contains(pos); }
	/**
	 * setDirty runs only when the set really changes; adding a position already present does
	 * nothing.
	 */
	public void placed(GlobalPos pos, boolean value) { if (value ? placed.add(pos) : placed.remove(pos)) setDirty(); }
	private static CompoundTag position(GlobalPos pos) { CompoundTag n=new CompoundTag(); n.putString("dimension", pos.dimension().location().toString()); n.putLong("position", pos.pos().asLong()); return n; }
	/**
	 * Yields null when the dimension string does not parse, and each loader skips such entries.
	 */
	private static GlobalPos position(CompoundTag n) { ResourceLocation id=ResourceLocation.tryParse(n.getString("dimension")); return id==null?null:GlobalPos.of(ResourceKey.create(Registries.DIMENSION,id), BlockPos.of(n.getLong("position"))); }
	public static BeginnerData load(CompoundTag tag, HolderLookup.Provider lookup) { BeginnerData data=new BeginnerData();
		// Ores load before the ore choice is checked, so a choice missing from them falls back to
		// "any". Ores are capped at 512 parseable ids, a blank milk becomes "auto", an unknown
		// xpMode becomes "self" and any chestMode but "retrieve" becomes "deposit". Bank is
		// clamped to 0 to BANK_LIMIT, chests are deduplicated and capped at four, and chest is
		// clamped to the last chest index (0 when none).
		for (Tag value : tag.getList("players", 10)) { CompoundTag n=(CompoundTag)value; if (!n.hasUUID("id")) continue; Player p=data.player(n.getUUID("id")); for (Tag o:n.getList("ores",8)) if (p.ores.size()<512 && ResourceLocation.tryParse(o.getAsString())!=null) p.ores.add(o.getAsString()); p.ore=p.ores.contains(n.getString("ore"))?n.getString("ore"):"any"; p.milk=n.getString("milk"); if(p.milk.isBlank()) p.milk="auto"; p.xpMode=Set.of("self","player","store").contains(n.getString("xpMode"))?n.getString("xpMode"):"self"; p.chestMode=n.getString("chestMode").equals("retrieve")?"retrieve":"deposit"; p.bank=Math.clamp(n.getInt("bank"),0,BeginnerBalance.BANK_LIMIT); if(n.hasUUID("recipient")) p.recipient=n.getUUID("recipient"); for (Tag c:n.getList("chests",10)){GlobalPos at=position((CompoundTag)c); if(at!=null&&p.chests.size()<4&&!p.chests.contains(at)) p.chests.add(at);} p.chest=Math.clamp(n.getInt("chest"),0,Math.max(0,p.chests.size()-1)); p.slot=Math.clamp(n.getInt("slot"),0,53); }
		// Only webs with a parseable position and an owner are kept.
		for(Tag n:tag.getList("placed",10)){GlobalPos at=position((CompoundTag)n); if(at!=null)data.placed.add(at);} for(Tag value:tag.getList("webs",10)){CompoundTag n=(CompoundTag)value; GlobalPos at=position(n); if(at!=null&&n.hasUUID("owner")&&data.webs.size()<2048)data.webs.put(at,new Web(n.getUUID("owner"),n.getLong("expires"),Math.clamp(n.getInt("tier"),0,2),n.getBoolean("spread")));}
		return data; }
	/**
	 * recipient is written only when set, which matches the hasUUID check in load.
	 */
	@Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) { ListTag list=new ListTag(); players.forEach((id,p)->{CompoundTag n=new CompoundTag(); n.putUUID("id",id); ListTag ores=new ListTag(); p.ores.forEach(o->ores.add(StringTag.valueOf(o))); n.put("ores",ores); n.putString("ore",p.ore); n.putString("milk",p.milk); n.putString("xpMode",p.xpMode); n.putString("chestMode",p.chestMode); n.putInt("bank",p.bank); n.putInt("chest",p.chest); n.putInt("slot",p.slot); if(p.recipient!=null)n.putUUID("recipient",p.recipient); ListTag chests=new ListTag(); p.chests.forEach(c->chests.add(position(c))); n.put("chests",chests); list.add(n);}); tag.put("players",list);
		// Each web tag reuses its position tag and adds the web fields to it, the flat layout that
		// load reads back with position(n).
		ListTag blocks=new ListTag(); placed.forEach(p->blocks.add(position(p))); tag.put("placed",blocks); ListTag webList=new ListTag(); webs.forEach((at,web)->{CompoundTag n=position(at); n.putUUID("owner",web.owner()); n.putLong("expires",web.expires()); n.putInt("tier",web.tier()); n.putBoolean("spread",web.spread()); webList.add(n);}); tag.put("webs",webList); return tag; }
}
