/*
 * Grows a player's Magicule when they break one of the ores listed in WORTH. The break handler
 * looks up the ore's worth through worth(). Inside Guard.run it then checks that the player has
 * the skill enabled, that the tool is correct for drops and that there is no Silk Touch on the
 * main-hand item. It applies growth, and only a positive gain leads to saving, syncing, an
 * action-bar message, a tinted visual and a sound at the block. knows() answers from the same
 * WORTH table by registry id.
 */
package dev.arcana.magic.progression;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Ore Communion - breaking a valued ore with the correct tool (and without
 * Silk Touch) grows Magicule by the ore's worth. Runs only while the skill
 * is enabled for the player.
 */
@EventBusSubscriber(modid = "arcana")
public final class OreCommunion
{
    public static final String SKILL = "arcana:ore_communion";
    public static final String FEATURE = "Ore Communion";
    public static final int COST = 5_000;
    /** Visual style id of the communion effect. */
    public static final int STYLE = 1702;
    /**
     * Used as the duration of the visual sent on each successful communion.
     */
    public static final int LOOK_TICKS = 30;

    /** Magicule Growth per ore block. */
    public static final Map<String, Integer> WORTH = Map.of(
            "minecraft:diamond_ore", 6,
            "minecraft:deepslate_diamond_ore", 6,
            "minecraft:emerald_ore", 8,
            "minecraft:deepslate_emerald_ore", 8,
            "minecraft:ancient_debris", 15,
            "arcana:moonsilver_ore", 2,
            "arcana:meteoric_iron_ore", 4,
            "arcana:wraithsilver_ore", 5,
            "arcana:starcore_ore", 20);

    /**
     * Keys mirror WORTH. An ore missing here falls back to the message's violet 0xC9A0FF.
     */
    private static final Map<String, Integer> COLOUR = Map.of(
            "minecraft:diamond_ore", 0x7FF2EA,
            "minecraft:deepslate_diamond_ore", 0x7FF2EA,
            "minecraft:emerald_ore", 0x52E07A,
            "minecraft:deepslate_emerald_ore", 0x52E07A,
            "minecraft:ancient_debris", 0xC98A63,
            "arcana:moonsilver_ore", 0xD8E4F2,
            "arcana:meteoric_iron_ore", 0xB89A86,
            "arcana:wraithsilver_ore", 0xB6C8FF,
            "arcana:starcore_ore", 0xFFD27A);

    private OreCommunion() {}

    public static int worth(final BlockState state)
    {
        // Keys are the block's registry id as text. Any block not in WORTH is worth 0, which makes
        // broken() return early.
        return WORTH.getOrDefault(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), 0);
    }

    /**
     * LOWEST priority makes this handler run after the break handlers registered at higher
     * priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void broken(final BlockEvent.BreakEvent event)
    {
        // Creative and spectator breaks, and breakers that are not server players, never earn
        // growth.
        if (!(event.getPlayer() instanceof ServerPlayer player)
            || player.isCreative() || player.isSpectator())
            return;
        final BlockState state = event.getState();
        final int base = worth(state);
        if (base <= 0)
            return;
        Guard.run("Ore Communion", player, () -> {
            final MagicProfile profile = MagicServer.INSTANCE.profile(player);
            // A disabled skill or a tool that cannot harvest the block ends the handler silently.
            if (!SkillTraining.enabled(profile, SKILL) || !player.hasCorrectToolForDrops(state))
                return;
            // Silk Touch keeps the ore whole, so it earns no growth.
            final Holder.Reference<Enchantment> silk =
                    player.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                            .getHolderOrThrow(Enchantments.SILK_TOUCH);
            // Any Silk Touch level above 0 on the main-hand item blocks the reward.
            if (EnchantmentHelper.getItemEnchantmentLevel(
                    silk, player.getMainHandItem()) > 0)
                return;
            // growth.grow reports the amount actually gained. Zero or less means nothing changed,
            // so nothing is saved or shown.
            final double gained = profile.growth.grow(base);
            if (gained <= 0)
                return;
            // The profile is saved before it is synced, so the client is sent the stored state.
            profile.save(player);
            MagicServer.INSTANCE.sync(player, false);
            player.displayClientMessage(ArcanaText.tr(
                    "arcana.progression.ore.gained", ArcanaText.num(Math.round(gained)))
                    .withStyle(st -> st.withColor(0xC9A0FF)), true);
            final ServerLevel level = player.serverLevel();
            final String oreId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            final Vec3 at = Vec3.atCenterOf(event.getPos());
            final int rgb = COLOUR.getOrDefault(oreId, 0xC9A0FF);
            ArtsVisuals.make(level, STYLE)
                    .owner(player).target(player).at(at)
                    .vector(new Vec3(((rgb >> 16) & 0xFF) / 255.0, ((rgb >> 8) & 0xFF) / 255.0,
                            (rgb & 0xFF) / 255.0))
                    .radius(Math.min(1.0, base / 20.0)).duration(LOOK_TICKS)
                    .seed(level.random.nextInt()).send();
            // Pitch varies randomly from 1.5 up to 1.8.
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                    SoundSource.PLAYERS, 0.45F, 1.5F + level.random.nextFloat() * 0.3F);
        });
    }

    /** Whether this block is one Ore Communion knows the worth of. */
    public static boolean knows(final ResourceLocation id)
    {
        // Matching is on the full id string, so the namespace must match as well.
        return WORTH.containsKey(id.toString());
    }
}
