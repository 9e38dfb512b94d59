/*
 * Holds one player's magic progression in memory and moves it to and from a compound tag stored
 * under KEY in the player's persistent data. load reads each field with size caps and range
 * clamps, drops entries for spells the player does not know, runs migrations chosen by the saved
 * version, and then derives the rank from the resulting EP. save writes format version 12,
 * normalizing forms, arrow enchantments and toggles in place before writing them. Max magicule and
 * EP are computed on demand from books, research, skills and the growth data; EP keeps a floor and
 * counts only a quarter of growth past a base. Soul colours are picked at random from a fixed
 * palette of eighteen.
 */
package dev.arcana.magic.server;

import dev.arcana.magic.antimagic.AntiMagicVersions;
import dev.arcana.magic.arrows.ArrowSpells;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraRules;
import dev.arcana.magic.progression.ProgressionData;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.stats.StatBalance;
import dev.arcana.text.ArcanaText;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Per-player magic progression, stored in the player's persistent data. */
public final class MagicProfile {
    public static final String KEY = "arcana_progression";
    public static final int PRIMARY_SLOT_COUNT = 6;
    /**
     * Length of slots; load reads at most this many entries and clamps selected to 0..11.
     */
    public static final int SLOT_COUNT = 12;
    /**
     * Sets keep insertion order, which normalizeArrowEnchantments relies on to keep the most
     * recently added enchantment; each slot holds a spell id or "" for empty.
     */
    public final LinkedHashSet<String> books=new LinkedHashSet<>(), spells=new LinkedHashSet<>(), skills=new LinkedHashSet<>(), enabledSkills=new LinkedHashSet<>(), passives=new LinkedHashSet<>(), arrowEnchantments=new LinkedHashSet<>(), favorites=new LinkedHashSet<>(), toggles=new LinkedHashSet<>(); public final Map<String,Integer> research=new LinkedHashMap<>(), skillUpgrades=new LinkedHashMap<>(), mastery=new LinkedHashMap<>(), ascensions=new LinkedHashMap<>(), studies=new LinkedHashMap<>(), forms=new LinkedHashMap<>(), spellOutputs=new LinkedHashMap<>(), auraXp=new LinkedHashMap<>(); public final Map<String,String> auraActivations=new LinkedHashMap<>(); public final Map<String,Integer> stats=new LinkedHashMap<>(); public final Map<String,String> incantations=new LinkedHashMap<>(); public String releaseChant="Let my working rest."; public final Map<String,String> variants=new LinkedHashMap<>(); public final String[] slots=new String[SLOT_COUNT]; public boolean starterGranted,guideGranted; public int selected; public int knowledge; public int soulColor;
    /**
     * epOutput is clamped to 0..100 on load; growth is replaced by the saved copy in load.
     */
    public int epOutput; public MagicCatalog.Rank rank=MagicCatalog.Rank.BEGINNER; public String title=""; public ProgressionData growth=new ProgressionData();
    /**
     * Empty slots are "" rather than null, so the contains checks in load and the string writes in
     * save see a value in every slot.
     */
    public MagicProfile() { Arrays.fill(slots,""); }
    /** Number of soul colours that older saves picked from by UUID hash. */
    private static final int LEGACY_SOUL_COLOR_COUNT = 6;
    /** Every colour the soul may be attuned to; indexes match SOUL_NAMES. */
    public static final int[] SOUL_COLORS={5559178,6275048,11239658,15445857,15235213,7855568,
        15746137,16746076,16046704,12376410,3316887,5205987,7365316,15702989,14307027,15855067,11911892,5461607};
    /**
     * Same length and order as SOUL_COLORS (eighteen each); soulName pairs them by index, and the
     * first six are the colours the legacy UUID hash chose from.
     */
    public static final String[] SOUL_NAMES={"Verdant","Azure","Violet","Amber","Crimson","Jade","Ruby","Coral",
        "Gold","Lime","Teal","Cobalt","Indigo","Rose","Fuchsia","Ivory","Silver","Onyx"};
    /**
     * Summons hold UUID strings, and load drops any entry that does not parse; defeatedMobs is
     * capped at 4096 entries on load.
     */
    public final LinkedHashSet<String> summons=new LinkedHashSet<>(); public final LinkedHashSet<String> defeatedMobs=new LinkedHashSet<>();
    /** Spells no longer offered; forgotten when loading older saves. */
    public static final Set<String> REMOVED_UNIQUES = Collections.unmodifiableSet(new HashSet<>(List.of(
        "arcana:infinity","arcana:shadow_legion","arcana:sage_communion","arcana:hundred_hands","arcana:world_sphere",
        "arcana:predation","arcana:requiem_of_zero","arcana:otherworld_phase","arcana:monarch_authority",
        "arcana:dominating_gaze")));

    /**
     * Builds a fresh profile, so nothing survives from an earlier instance. Spells are read first
     * because most later fields are kept only for known spells, and the migrations and rank checks
     * run last, after every field is in place.
     */
    public static MagicProfile load(ServerPlayer player) {
        // A missing entry yields an empty compound, so a player with no saved data gets the
        // defaults below.
        MagicProfile profile=new MagicProfile(); CompoundTag tag=player.getPersistentData().getCompound(KEY);
        // arrowEnchantments is capped at 4 entries; favorites naming spells absent from the
        // catalog are dropped.
        readSet(tag,"books",profile.books); readSet(tag,"spells",profile.spells); readSet(tag,"skills",profile.skills); readSet(tag,"enabledSkills",profile.enabledSkills); readSet(tag,"passives",profile.passives); readSet(tag,"arrowEnchantments",profile.arrowEnchantments,4); readSet(tag,"favorites",profile.favorites); profile.favorites.removeIf(s->MagicCatalog.INSTANCE.spell(s)==null);
        readSet(tag,"toggles",profile.toggles,16); readSet(tag,"defeatedMobs",profile.defeatedMobs,4096);
        // Type 8 asks for a list of string tags; a shorter list leaves the remaining slots as "".
        ListTag loadedSlots=tag.getList("slots",8); for(int i=0;i<Math.min(SLOT_COUNT,loadedSlots.size());i++) profile.slots[i]=loadedSlots.getString(i);
        profile.selected=Math.clamp(tag.getInt("selected"),0,SLOT_COUNT - 1);
        profile.knowledge=Math.clamp(tag.getInt("knowledge"),0,1_000_000_000);
        // Saves older than version 3 held a single "summon" string, which is folded into the set
        // before entries that are not valid UUIDs are removed.
        profile.starterGranted=tag.getBoolean("starterGranted"); profile.guideGranted=tag.getBoolean("guideGranted"); profile.epOutput=Math.clamp(tag.getInt("epOutput"),0,100); profile.soulColor=readSoulColor(tag,player.getUUID(),player.getRandom()::nextInt); readSet(tag,"summons",profile.summons); if(tag.getInt("version")<3&&!tag.getString("summon").isBlank())profile.summons.add(tag.getString("summon")); profile.summons.removeIf(s->{ try{UUID.fromString(s);return false;}catch(IllegalArgumentException e){return true;} });
        CompoundTag levels=tag.getCompound("research"); for(String id:levels.getAllKeys()) profile.research.put(id,Math.clamp(levels.getInt(id),0,20));
        // Must follow the skills read, because only owned skills keep an upgrade.
        profile.readSkillUpgrades(tag.getCompound("skillUpgrades"),MagicCatalog.INSTANCE.data());
        CompoundTag practice=tag.getCompound("mastery"); for(String id:practice.getAllKeys()) if(profile.spells.contains(id)) profile.mastery.put(id,Math.clamp(practice.getInt(id),0,10_000));
        // Ascensions are clamped to 0..2, which bounds the forms read below.
        CompoundTag upgrades=tag.getCompound("ascensions"); for(String id:upgrades.getAllKeys()) if(profile.spells.contains(id)) profile.ascensions.put(id,Math.clamp(upgrades.getInt(id),0,2));
        // Only positive XP on known aura spells is kept; zero or negative values are not stored.
        CompoundTag aura=tag.getCompound("auraXp"); for(String id:aura.getAllKeys()){int value=aura.getInt(id); if(profile.spells.contains(id)&&AuraRules.isAura(id)&&value>0) profile.auraXp.put(id,value);}
        CompoundTag activations=tag.getCompound("auraActivations"); for(String id:activations.getAllKeys()){String mode=activations.getString(id); if(profile.spells.contains(id)&&AuraRules.activation(mode)!=null) profile.auraActivations.put(id,mode);}
        // Accepts 10 through 99; anything else leaves the spell with no stored output.
        CompoundTag spellOutputs=tag.getCompound("spellOutputs"); for(String id:spellOutputs.getAllKeys()){int output=spellOutputs.getInt(id); if(profile.spells.contains(id)&&output>=10&&output<100) profile.spellOutputs.put(id,output);}
        // A form must be below the spell's ascension count: with two ascensions, forms 0 and 1 are
        // kept and 2 is dropped.
        CompoundTag relicForms=tag.getCompound("forms"); for(String id:relicForms.getAllKeys()){int form=relicForms.getInt(id); if(profile.spells.contains(id)&&form>=0&&form<profile.ascensions.getOrDefault(id,0)) profile.forms.put(id,form);}
        CompoundTag progress=tag.getCompound("studies"); for(String id:progress.getAllKeys()) profile.studies.put(id,Math.clamp(progress.getInt(id),0,12));
        // Unknown stat names and values of zero or less are dropped; larger values are capped at
        // the stat's max.
        CompoundTag loadedStats=tag.getCompound("stats"); for(String name:loadedStats.getAllKeys()){StatBalance.Stat stat=StatBalance.Stat.of(name); int value=loadedStats.getInt(name); if(stat!=null&&value>0) profile.stats.put(name,Math.min(value,stat.max));}
        // Custom chants up to 160 characters are kept for any id, whether or not the spell is
        // known.
        CompoundTag chants=tag.getCompound("incantations"); for(String id:chants.getAllKeys()){String chant=chants.getString(id); if(chant.length()<=160) profile.incantations.put(id,chant);}
        // The default release chant stays unless the saved one is 3 to 160 characters, does not
        // start with "/", and contains at least one letter or digit.
        String goodbye=tag.getString("releaseChant"); if(goodbye.length()>=3&&goodbye.length()<=160&&!goodbye.startsWith("/")&&goodbye.chars().anyMatch(Character::isLetterOrDigit)) profile.releaseChant=goodbye;
        CompoundTag chosenVariants=tag.getCompound("variants"); for(String id:chosenVariants.getAllKeys()){String variant=chosenVariants.getString(id); if(profile.spells.contains(id)&&!variant.isEmpty()&&variant.length()<=32) profile.variants.put(id,variant);}
        // Enabled skills must be owned; passives and toggles must pass works, so a spell reached
        // only through its anti-magic version still counts.
        profile.enabledSkills.retainAll(profile.skills); profile.passives.removeIf(s->!profile.works(s)); profile.toggles.removeIf(s->!profile.works(s)); profile.growth=ProgressionData.read(tag.getCompound("growth"));
        // Saves older than version 12 still hold the retired uniques, so they are purged here.
        if(tag.getInt("version")<12) profile.forgetRemovedUniques();
        // A non-empty tag below version 10 is treated as a legacy profile; a new player's empty
        // tag is not. Migration can raise the EP floor before the catch-up base is settled, and
        // rank is read last because it depends on the EP these steps produce.
        profile.migrateProgression(tag.getInt("version")<10&&!tag.isEmpty()); profile.settleCatchUpBase(); profile.rank=RankProgression.read(tag,profile.existence()); String savedTitle=tag.getString("title"); if(savedTitle.length()<=256) profile.title=savedTitle;
        // Toggles and arrow enchantments must also be usable at the loaded rank, and slots
        // pointing at unknown spells, including purged uniques, are emptied.
        profile.toggles.removeIf(s->!RankProgression.canUse(profile,s)); profile.arrowEnchantments.removeIf(s->!RankProgression.canUse(profile,s)); profile.normalizeArrowEnchantments(); for(int i=0;i<SLOT_COUNT;i++) if(!profile.spells.contains(profile.slots[i])) profile.slots[i]="";
        return profile;
    }
    /**
     * True when the id is a known spell or maps to an anti-magic version the player knows.
     */
    boolean works(String id) {
        if(spells.contains(id))return true;
        String version=AntiMagicVersions.versionOf(id);
        return version!=null&&spells.contains(version);
    }
    /**
     * Replaces the whole stored compound. Writing soulAssigned keeps readSoulColor from rerolling
     * the colour, and version 12 stops future loads from rerunning the migrations.
     */
    public void save(ServerPlayer player) {
        CompoundTag tag=new CompoundTag(); tag.putInt("version",12); tag.putInt("purchasedRank",rank.ordinal()); tag.putInt("soulColor",soulColor); tag.putBoolean("soulAssigned",true); tag.put("growth",growth.write());
        // Normalizing and filtering toggles here mutate the live profile, not just the saved copy.
        writeSet(tag,"books",books); writeSet(tag,"spells",spells); writeSet(tag,"skills",skills); writeSet(tag,"enabledSkills",enabledSkills); writeSet(tag,"passives",passives); normalizeArrowEnchantments(); writeSet(tag,"arrowEnchantments",arrowEnchantments); writeSet(tag,"favorites",favorites); toggles.removeIf(s->!works(s)); writeSet(tag,"toggles",toggles); writeSet(tag,"defeatedMobs",defeatedMobs);
        // All twelve slots are written, empty ones as "", so their positions survive a reload.
        ListTag loadedSlots=new ListTag(); for(String id:slots) loadedSlots.add(StringTag.valueOf(id)); tag.put("slots",loadedSlots); tag.putInt("selected",selected); tag.putInt("knowledge",knowledge); tag.putInt("epOutput",epOutput); tag.putBoolean("starterGranted",starterGranted); tag.putBoolean("guideGranted",guideGranted);
        // writeSkillUpgrades also rewrites the in-memory map to match what is saved.
        writeSet(tag,"summons",summons); CompoundTag levels=new CompoundTag(); research.forEach(levels::putInt); tag.put("research",levels); tag.put("skillUpgrades",writeSkillUpgrades(MagicCatalog.INSTANCE.data()));
        CompoundTag practiced=new CompoundTag(); mastery.forEach(practiced::putInt); tag.put("mastery",practiced); CompoundTag states=new CompoundTag(); ascensions.forEach(states::putInt); tag.put("ascensions",states);
        // Aura XP, aura activations and spell outputs for spells no longer known are left out of
        // the tag but stay in memory until the next load.
        normalizeForms(); CompoundTag relicForms=new CompoundTag(); forms.forEach(relicForms::putInt); tag.put("forms",relicForms); CompoundTag aura=new CompoundTag(); auraXp.forEach((id,value)->{if(spells.contains(id))aura.putInt(id,value);}); tag.put("auraXp",aura); CompoundTag modes=new CompoundTag(); auraActivations.forEach((id,mode)->{if(spells.contains(id))modes.putString(id,mode);}); tag.put("auraActivations",modes); CompoundTag chosenOutputs=new CompoundTag(); spellOutputs.forEach((id,output)->{if(spells.contains(id))chosenOutputs.putInt(id,output);}); tag.put("spellOutputs",chosenOutputs);
        CompoundTag progress=new CompoundTag(); studies.forEach(progress::putInt); tag.put("studies",progress);
        CompoundTag levelsStats=new CompoundTag(); stats.forEach(levelsStats::putInt); tag.put("stats",levelsStats);
        CompoundTag words=new CompoundTag(); incantations.forEach(words::putString); tag.put("incantations",words); tag.putString("releaseChant",releaseChant); CompoundTag chosen=new CompoundTag(); variants.forEach(chosen::putString); tag.put("variants",chosen);
        tag.putString("title",title); player.getPersistentData().put(KEY,tag);
    }
    /**
     * Removes the retired uniques from every spell-keyed set and map, including the growth
     * practice map, and empties any slot holding one.
     */
    public void forgetRemovedUniques() {
        spells.removeAll(REMOVED_UNIQUES); passives.removeAll(REMOVED_UNIQUES); toggles.removeAll(REMOVED_UNIQUES); arrowEnchantments.removeAll(REMOVED_UNIQUES);
        mastery.keySet().removeAll(REMOVED_UNIQUES); ascensions.keySet().removeAll(REMOVED_UNIQUES); incantations.keySet().removeAll(REMOVED_UNIQUES); variants.keySet().removeAll(REMOVED_UNIQUES); forms.keySet().removeAll(REMOVED_UNIQUES); growth.practice.keySet().removeAll(REMOVED_UNIQUES);
        for(int i=0;i<SLOT_COUNT;i++) if(REMOVED_UNIQUES.contains(slots[i])) slots[i]="";
    }
    /**
     * With no stored choice the form equals the unlocked count, while stored choices are always
     * below it: with two ascensions and no entry the result is 2, a stored 1 gives 1, and a stored
     * 5 is clamped to 2.
     */
    public int form(String id){int unlocked=Math.clamp(ascensions.getOrDefault(id,0),0,2);return Math.clamp(forms.getOrDefault(id,unlocked),0,unlocked);}
    /**
     * Drops forms for unknown spells and any value outside 0 to ascensions-1, the same rule load
     * applies.
     */
    public void normalizeForms(){forms.entrySet().removeIf(e->!spells.contains(e.getKey())||e.getValue()==null||e.getValue()<0||e.getValue()>=ascensions.getOrDefault(e.getKey(),0));}
    /**
     * Keeps only known arrow spells. Without the arrow_modifications skill both owned and enabled,
     * only the last-added one remains: {a, b} becomes {b}.
     */
    public void normalizeArrowEnchantments(){arrowEnchantments.removeIf(id->!spells.contains(id)||!ArrowSpells.isArrowSpell(id));if(arrowEnchantments.size()>1&&(!skills.contains("arcana:arrow_modifications")||!enabledSkills.contains("arcana:arrow_modifications"))){String latest=arrowEnchantments.getLast();arrowEnchantments.clear();arrowEnchantments.add(latest);}}
    /**
     * Only the first 64 catalog skills are considered, and any positive stored value becomes 1, so
     * an upgrade is a simple on or off flag.
     */
    public void readSkillUpgrades(CompoundTag values, MagicCatalog.Data definitions) { skillUpgrades.clear(); for(MagicCatalog.Skill skill:definitions.skills().stream().limit(64).toList()) if(skill.upgrade()!=null&&skills.contains(skill.id())&&values.getInt(skill.id())>0) skillUpgrades.put(skill.id(),1); }
    /** Writes upgrades of owned, upgradable skills and re-reads them so the map matches what is saved. */
    public CompoundTag writeSkillUpgrades(MagicCatalog.Data definitions) { CompoundTag values=new CompoundTag(); for(MagicCatalog.Skill skill:definitions.skills().stream().limit(64).toList()) if(skill.upgrade()!=null&&skills.contains(skill.id())&&skillUpgrades.getOrDefault(skill.id(),0)>0) values.putInt(skill.id(),1); readSkillUpgrades(values,definitions); return values; }
    /** Converts the retired research into reserve growth and keeps the EP it had granted. */
    public void migrateProgression(boolean legacyProfile){String retiredResearch="arcana:inner_reserve";int researchLevels=Math.clamp(research.getOrDefault(retiredResearch,0),0,3);research.remove(retiredResearch);growth.grow(researchLevels*25);if(legacyProfile)growth.epFloor=legacyExistence();int legacyEp=existence();if(skills.remove(retiredResearch))growth.epFloor=Math.max(growth.epFloor,legacyEp);enabledSkills.remove(retiredResearch);skillUpgrades.remove(retiredResearch);}
    /**
     * Sums 100, each tome's magicule and each research level (capped at its max) times its
     * per-level magicule, adds the floored reserve, caps at 250,000,000 and subtracts spent
     * capacity, never going below 100. Example: 100 + tome 50 + 3 levels × 10 = 180, reserve 12.7
     * gives 192, spent 40 leaves 152.
     */
    public int maxMagicule() { int max=100; for(String id:books) { MagicCatalog.Tome tome=MagicCatalog.INSTANCE.tome(id); if(tome!=null) max+=tome.magicule(); } for(var entry:research.entrySet()) { MagicCatalog.Research property=MagicCatalog.INSTANCE.research(entry.getKey()); if(property!=null) max+=Math.min(entry.getValue(),property.maxLevel())*property.magiculePerLevel(); } return (int)Math.max(100L,Math.min(250_000_000L,max+(long)Math.floor(growth.reserve))-Math.clamp(growth.capacitySpent,0,249_999_900)); }
    /**
     * Returns the larger of grown EP and the floor plus a quarter of growth since epBase, capped
     * at 1,000,000,000. Example: floor 2000, base 1000, grown 1400 gives 2000 + 100 = 2100.
     */
    public int existence() { long elapsed=growth.epBase<0?0L:Math.max(0L,grownExistence()-growth.epBase); long preserved=(long)growth.epFloor+(long)Math.floor(elapsed*0.25); return (int)Math.min(1_000_000_000L,Math.max(grownExistence(),preserved)); }
    /**
     * Grown EP is 100 plus four per point of max magicule plus 150 per skill, minus the offset set
     * by rebaseExistence.
     */
    private long grownExistence() { return 100L+maxMagicule()*4L+skills.size()*150L-growth.epOffset; }
    /** Keeps the given EP as the floor; growth after this point counts only in part. */
    public void rebaseExistence(int ep) { growth.epFloor=Math.clamp(ep,0,1_000_000_000);growth.epOffset=0;long grown=grownExistence();growth.epOffset=Math.clamp(grown-growth.epFloor,0,1_000_000_000);growth.epBase=Math.clamp(grown-growth.epOffset,0,1_000_000_000); }
    /** Sets the catch-up base to the current grown EP when none is set yet. */
    public void settleCatchUpBase() { if(growth.epBase<0) growth.epBase=Math.clamp(grownExistence(),0,1_000_000_000); }
    /**
     * The older EP formula, used only to seed the floor of legacy profiles; each known spell adds
     * 80 × (rank ordinal + 1) × (1 + ascensions), so rank ordinal 1 with one ascension adds 320.
     */
    private int legacyExistence() { int value=100+maxMagicule()*4+books.size()*50+skills.size()*150; for(String id:spells) { MagicCatalog.Spell spell=MagicCatalog.INSTANCE.spell(id); if(spell!=null) value+=80*(spell.rank().ordinal()+1)*(1+ascensions.getOrDefault(id,0)); } return value; }
    /**
     * When the spell has a spoken counterpart, that spell's id and default incantation are used
     * for both the custom lookup and the fallback.
     */
    public String incantation(MagicCatalog.Spell spell) { MagicCatalog.Spell spoken=AntiMagicVersions.spoken(spell.id()); if(spoken!=null) spell=spoken; return incantations.getOrDefault(spell.id(),spell.incantation()); }
    public boolean silent() { return enabledSkills.contains("arcana:silent_invocation"); }
    /** Rolls a colour for new profiles and rerolls colours left over from the old UUID-hash assignment. */
    static int readSoulColor(CompoundTag tag,UUID id,IntUnaryOperator nextInt){
        // With no numeric colour saved, a colour is picked at random from all eighteen.
        if(!tag.contains("soulColor",net.minecraft.nbt.Tag.TAG_ANY_NUMERIC))return SOUL_COLORS[nextInt.applyAsInt(SOUL_COLORS.length)];
        // Only the low 24 bits are kept, so the value compares as a plain RGB colour.
        int saved=tag.getInt("soulColor")&0xFFFFFF;
        // floorMod keeps the index in 0..5 even when the hash is negative.
        int legacyIndex=Math.floorMod(id.hashCode(),LEGACY_SOUL_COLOR_COUNT);
        // The colour is kept when the save marks it assigned or when it differs from the colour
        // the old hash would have given.
        if(tag.getBoolean("soulAssigned")||saved!=SOUL_COLORS[legacyIndex])return saved;
        return rollDifferentSoulColor(saved,nextInt);
    }
    /**
     * Rolls over one fewer choice and shifts rolls at or past the current index up by one, so the
     * result always differs from the current colour. Example: current index 3, roll 3 gives index
     * 4 and roll 16 gives index 17; a colour outside the palette rolls among all eighteen.
     */
    static int rollDifferentSoulColor(int current,IntUnaryOperator nextInt){
        int currentIndex=-1;for(int i=0;i<SOUL_COLORS.length;i++)if(SOUL_COLORS[i]==(current&0xFFFFFF)){currentIndex=i;break;}
        int roll=nextInt.applyAsInt(SOUL_COLORS.length-(currentIndex<0?0:1));
        return SOUL_COLORS[currentIndex>=0&&roll>=currentIndex?roll+1:roll];
    }
    /**
     * Colours outside the palette are named "Attuned".
     */
    public String soulName() { for(int i=0;i<SOUL_COLORS.length;i++) if(SOUL_COLORS[i]==soulColor) return SOUL_NAMES[i]; return "Attuned"; }
    /** The soul colour's name as display text. */
    public Component soulNameText() { return soulNameText(soulName()); }
    /** A soul-colour name for display, localized through its bundle key when known. */
    public static Component soulNameText(String english) {
        if(english==null) return Component.empty();
        // Known names map to a lowercase key, for example "arcana.soul_color.verdant"; any other
        // name is shown literally.
        if(english.equals("Attuned") || List.of(SOUL_NAMES).contains(english))
            return ArcanaText.tr("arcana.soul_color."+english.toLowerCase(Locale.ROOT));
        return Component.literal(english);
    }
    /**
     * Default cap of 256 entries per set.
     */
    private static void readSet(CompoundTag tag,String key,Set<String> out) { readSet(tag,key,out,256); }
    /**
     * Entries past the limit are ignored; values are added to the existing set, which is never
     * cleared.
     */
    private static void readSet(CompoundTag tag,String key,Set<String> out,int limit) { ListTag list=tag.getList(key,8); for(int i=0;i<Math.min(limit,list.size());i++) out.add(list.getString(i)); }
    private static void writeSet(CompoundTag tag,String key,Collection<String> values) { ListTag list=new ListTag(); values.forEach(value->list.add(StringTag.valueOf(value))); tag.put(key,list); }
}
