/*
 * Creates the sand worm and thumper entity types and the thumper and crysknife items inside the
 * registry events, storing each in a public static field that later handlers read. The attribute
 * handler needs WORM already set, and the tab handler adds both items to the mod's own tab.
 * ThumperItem turns a click on the top of a sand block into a placed Thumper entity, tagged with
 * the clicking player and paid for with one item outside creative.
 */
package dev.arcana.magic.desert;

import dev.arcana.magic.server.MagicContent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registrations for the dune sea's creatures and items: the sand worm, the thumper and the crysknife. */
@EventBusSubscriber(modid = "arcana")
public final class DesertContent {
    /** Null until register() has run for that registry. */
    public static EntityType<SandWorm> WORM;
    public static EntityType<Thumper> THUMPER;

    public static Item THUMPER_ITEM;
    /** A worm-tooth blade: its wielder's own blows land half again as hard on a worm. */
    public static Item CRYSKNIFE;

    private DesertContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, h -> {
            // The worm's own box is its head; the body segments are its parts. Tracked far, updated every tick.
            WORM = EntityType.Builder.of(SandWorm::new, MobCategory.MONSTER)
                    .sized(3.4F, 3.4F)
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("arcana:sand_worm");
            h.register(MagicContent.id("sand_worm"), WORM);
            // Its 0.6 by 1.4 size matches the clearance box ThumperItem checks before placing one.
            // It is tracked within 8 chunks and synced every 10 ticks.
            THUMPER = EntityType.Builder.<Thumper>of(Thumper::new, MobCategory.MISC)
                    .sized(0.6F, 1.4F)
                    .clientTrackingRange(8)
                    .updateInterval(10)
                    .build("arcana:thumper");
            h.register(MagicContent.id("thumper"), THUMPER);
        });
        event.register(Registries.ITEM, h -> {
            // ThumperItem reads THUMPER only when it is used, so building it does not depend on
            // the entity type registry having run first.
            THUMPER_ITEM = new ThumperItem(new Item.Properties().stacksTo(16));
            h.register(MagicContent.id("thumper"), THUMPER_ITEM);
            // The tier's bonus of 3, plus 3, plus the player's base 1 gives 7 attack damage, and
            // -2.2 on the base speed of 4 gives 1.8 swings a second.
            CRYSKNIFE = new SwordItem(Tiers.DIAMOND, new Item.Properties().rarity(Rarity.RARE)
                    .attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.2F)));
            h.register(MagicContent.id("crysknife"), CRYSKNIFE);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // WORM is read here, so this relies on register having already filled it; only the worm
        // gets an attribute set in this method.
        event.put(WORM, SandWorm.attributes().build());
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Any other tab is left untouched.
        if (event.getTabKey().location().equals(MagicContent.id("arcana"))) {
            for (Item item : List.of(THUMPER_ITEM, CRYSKNIFE)) event.accept(item);
        }
    }

    /** Sets a thumper on the top face of sand; it drums there until it pops back into this item. */
    static final class ThumperItem extends Item {
        ThumperItem(Item.Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult useOn(UseOnContext context) {
            Level level = context.getLevel();
            BlockPos ground = context.getClickedPos();
            // PASS leaves the click to other handling when it is not on the top face of sand.
            if (context.getClickedFace() != Direction.UP || !level.getBlockState(ground).is(BlockTags.SAND)) {
                return InteractionResult.PASS;
            }
            // These are the centre of the clicked block, standing on its top face.
            double x = ground.getX() + 0.5, y = ground.getY() + 1.0, z = ground.getZ() + 0.5;
            // The spot above the sand must be free of blocks.
            if (!level.noCollision(new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.4, z + 0.3))) {
                return InteractionResult.FAIL;
            }
            // Only the server spawns the thumper; the client skips straight to its success result.
            if (level instanceof ServerLevel server) {
                Thumper thumper = THUMPER.create(server);
                if (thumper == null) return InteractionResult.FAIL;
                thumper.moveTo(x, y, z, context.getRotation(), 0.0F);
                if (context.getPlayer() != null) thumper.owner = context.getPlayer().getUUID();
                // A failed add returns before the sound plays, and the item is kept.
                if (!server.addFreshEntity(thumper)) return InteractionResult.FAIL;
                server.playSound(null, x, y, z, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1.0F, 0.8F);
                // Creative players keep the item; a use with no player still spends one.
                if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) {
                    context.getItemInHand().shrink(1);
                }
            }
            // This gives SUCCESS on the client and CONSUME on the server.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
    }
}
