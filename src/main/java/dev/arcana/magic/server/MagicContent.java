/*
 * Registers the mod's content in the "arcana" namespace through NeoForge's event bus: four entity
 * types, the tome, scroll and soul prism items, sound events, a creative tab and three mob effects
 * that modify attributes. The entity type fields are assigned inside the registration callback, so
 * other code must read them only after that event has fired. Tomes and scrolls act only for a
 * server player when used. A tome either replaces its legacy spells with per-spell books or checks
 * itself against the catalog. Both tomes and scrolls then sync the player and send a notice
 * packet.
 */
package dev.arcana.magic.server;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.eyes.EyeActivity;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.progression.ProgressionContent;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.titles.PlayerTitles;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class MagicContent {
    /**
     * Each name becomes item "tome_<name>" carrying book "arcana:<name>"; for example "flame"
     * gives item arcana:tome_flame with book "arcana:flame". The "contract" entry is special-cased
     * in TomeItem.book(ItemStack).
     */
    public static final List<String> TOMES = List.of("primer", "theory", "stillness", "summoning", "souls",
            "warden", "contract", "flame", "wind", "wild", "tides",
            "skeleton", "wither_skeleton", "zombie", "swarm", "wither");
    /**
     * These four fields stay null until the ENTITY_TYPE callback in register runs.
     */
    public static EntityType<ArcanaFireball> FIREBALL;
    public static EntityType<ArcanaWitherSkull> WITHER_SKULL;
    public static EntityType<ArcanaTornado> TORNADO;
    public static EntityType<ArcanaHomingLight> HOMING_LIGHT;
    /**
     * fromNamespaceAndPath throws on characters not allowed in a resource path, so every id built
     * here must use valid path text.
     */
    public static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("arcana", path); }
    // Touching these fields loads their classes so the game rules get registered.
    @SubscribeEvent public static void setup(FMLCommonSetupEvent event) { event.enqueueWork(() -> { GameRules.Key<GameRules.IntegerValue> rule = ProximityChat.RADIUS; GameRules.Key<GameRules.BooleanValue> titles = PlayerTitles.SHOW; GameRules.Key<GameRules.BooleanValue> eyes = EyeActivity.ENABLED; }); }

    @SubscribeEvent public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // updateInterval(1) sends position updates every tick; the tracking range is counted
            // in chunks.
            FIREBALL = EntityType.Builder.of(ArcanaFireball::new, MobCategory.MISC).sized(.35f, .35f).clientTrackingRange(8).updateInterval(1).build("arcana:fireball");
            WITHER_SKULL = EntityType.Builder.of(ArcanaWitherSkull::new, MobCategory.MISC).sized(.3125f, .3125f).clientTrackingRange(10).updateInterval(1).build("arcana:wither_skull");
            helper.register(id("fireball"), FIREBALL);
            helper.register(id("wither_skull"), WITHER_SKULL);
            // noSave keeps tornadoes out of chunk saves, so they disappear when their chunk
            // unloads; fireImmune stops them burning.
            TORNADO = EntityType.Builder.of(ArcanaTornado::new, MobCategory.MISC).sized(1f, 2f).clientTrackingRange(16).updateInterval(1).noSave().fireImmune().build("arcana:tornado");
            helper.register(id("tornado"), TORNADO);
            HOMING_LIGHT = EntityType.Builder.of(ArcanaHomingLight::new, MobCategory.MISC).sized(.3f, .3f).clientTrackingRange(8).updateInterval(1).noSave().fireImmune().build("arcana:homing_light");
            helper.register(id("homing_light"), HOMING_LIGHT);
        });
        event.register(Registries.ITEM, helper -> {
            for (String book : TOMES) helper.register(id("tome_" + book), new TomeItem("arcana:" + book));
            // Registers exactly two scroll tiers, whose ids come from SpellEvolution.scroll; the
            // creative tab loop below must use the same range.
            for (int tier = 1; tier <= 2; tier++) helper.register(id(SpellEvolution.scroll(tier)), new ScrollItem(tier));
            helper.register(id("soul_prism"), new SoulPrismItem());
        });
        event.register(Registries.SOUND_EVENT, helper -> { for (String sound : MagicSounds.IDS) helper.register(id(sound), SoundEvent.createVariableRangeEvent(id(sound))); });
        // Both the icon and displayItems look items up by id when the tab is built, which is after
        // item registration. ProgressionContent.creative supplies the tab's other entries.
        event.register(Registries.CREATIVE_MODE_TAB, helper -> helper.register(id("arcana"), CreativeModeTab.builder().title(Component.translatable("itemGroup.arcana")).icon(() -> new ItemStack(BuiltInRegistries.ITEM.get(id("tome_primer")))).displayItems((parameters, output) -> { ProgressionContent.creative(output); for (int tier = 1; tier <= 2; tier++) output.accept(BuiltInRegistries.ITEM.get(id(SpellEvolution.scroll(tier)))); output.accept(BuiltInRegistries.ITEM.get(id("soul_prism"))); }).build()));
        event.register(Registries.MOB_EFFECT, helper -> {
            // Adds a flat 3 armor while the effect is active.
            helper.register(id("aether_ward"), new ArcanaEffect(MobEffectCategory.BENEFICIAL, 0xAF8FFF).addAttributeModifier(Attributes.ARMOR, id("aether_ward"), 3, AttributeModifier.Operation.ADD_VALUE));
            // ADD_MULTIPLIED_TOTAL scales the final speed by 1 - 0.12; a base of 0.1 becomes
            // 0.088.
            helper.register(id("arcane_recoil"), new ArcanaEffect(MobEffectCategory.HARMFUL, 0xD87891).addAttributeModifier(Attributes.MOVEMENT_SPEED, id("arcane_recoil"), -.12, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            // A multiplier of -1 takes speed to 0.1 × (1 - 1) = 0, which roots the entity.
            helper.register(id("stillness_root"), new ArcanaEffect(MobEffectCategory.NEUTRAL, 0x6FC3E8).addAttributeModifier(Attributes.MOVEMENT_SPEED, id("stillness_root"), -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        });
    }

    /**
     * Throws if the path is not one of the registered effects, so call it only after registration.
     */
    public static Holder<MobEffect> effect(String path) { return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(ResourceKey.create(Registries.MOB_EFFECT, id(path))); }
    /**
     * Exists only to reach MobEffect's protected constructor.
     */
    private static final class ArcanaEffect extends MobEffect { ArcanaEffect(MobEffectCategory category, int color) { super(category, color); } }

    public static final class TomeItem extends Item {
        private final String book;
        /**
         * Each stack holds one tome, and fireResistant keeps a dropped tome from burning in fire
         * or lava.
         */
        public TomeItem(String book) { super(new Properties().stacksTo(1).fireResistant().rarity(Rarity.UNCOMMON)); this.book = book; }
        public String book() { return book; }
        /**
         * A contract tome's real book id comes from the "arcana_tome" key in the stack's custom
         * data. CustomData.EMPTY stands in when the stack has no custom data.
         */
        public String book(ItemStack stack) { return book.equals("arcana:contract") ? stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString("arcana_tome") : book; }
        /**
         * Every tome always shows the enchantment glint.
         */
        @Override public boolean isFoil(ItemStack stack) { return true; }
        @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // The client skips everything here and only returns sidedSuccess.
            if (player instanceof ServerPlayer server) {
                ItemStack held = player.getItemInHand(hand); List<MagicCatalog.Spell> spells = SpellBooks.legacySpells(held);
                if (!spells.isEmpty()) {
                    // The tome is shrunk first so the first replacement can take over the hand
                    // slot. For example, one tome holding three spells: spell 0 fills the slot,
                    // and spells 1 and 2 go to the inventory or are dropped when it is full.
                    held.shrink(1);
                    for (int i = 0; i < spells.size(); i++) {
                        ItemStack replacement = SpellBooks.stack(spells.get(i));
                        if (i == 0 && held.isEmpty()) player.setItemInHand(hand, replacement);
                        else if (!player.getInventory().add(replacement)) player.drop(replacement, false);
                    }
                    // Marks the inventory changed and broadcasts the container so the client sees
                    // the new slot contents right away.
                    player.getInventory().setChanged(); server.containerMenu.broadcastChanges();
                    MagicServer.INSTANCE.sync(server, true);
                    // The notice names only the first spell's book id.
                    PacketDistributor.sendToPlayer(server, new MagicPackets.Notice("BOOK", SpellBooks.id(spells.getFirst().id())));
                    // Returns the stack now in hand, which is the first replacement when the tome
                    // was used up.
                    return InteractionResultHolder.success(player.getItemInHand(hand));
                }
                String id = book(player.getItemInHand(hand)); MagicCatalog.Tome tome = MagicCatalog.INSTANCE.tome(id);
                // Fails when the catalog has no such tome or lists a different item for it. For
                // example, a contract stack that stores a tome belonging to another item.
                if (tome == null || !BuiltInRegistries.ITEM.get(ResourceLocation.parse(tome.item())).equals(this)) return InteractionResultHolder.fail(player.getItemInHand(hand));
                MagicServer.INSTANCE.sync(server, true); PacketDistributor.sendToPlayer(server, new MagicPackets.Notice("BOOK", id));
            }
            // sidedSuccess returns success on the client and consume on the server; the stack
            // itself is left unchanged.
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
        }
    }

    public static final class ScrollItem extends Item {
        private final int tier;
        /**
         * Tier 1 is rare; any other tier is epic.
         */
        public ScrollItem(int tier) { super(new Properties().stacksTo(16).fireResistant().rarity(tier == 1 ? Rarity.RARE : Rarity.EPIC)); this.tier = tier; }
        @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // The notice payload is the tier as text, "1" or "2". The scroll is not consumed here.
            if (player instanceof ServerPlayer server) { MagicServer.INSTANCE.sync(server, true); PacketDistributor.sendToPlayer(server, new MagicPackets.Notice("SCROLL", tier + "")); }
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
        }
    }
}
