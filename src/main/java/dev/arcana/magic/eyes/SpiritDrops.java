/*
 * Decides and drops an optional heart item when a Spirit is defeated, and separately notifies a
 * player with a chat line and a chime. heart checks eligibility, rolls the 20% chance, maps the
 * spirit's kind to a heart name and spawns that item at the spirit.
 */
package dev.arcana.magic.eyes;

import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.realms.RealmAngel;
import dev.arcana.magic.realms.RealmSpirit;
import dev.arcana.magic.ritual.RitualContent;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.text.ArcanaText;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;

/** Optional heart drop for a clean Spirit defeat. */
public final class SpiritDrops {
    public static final float HEART_CHANCE = 0.20F;

    private SpiritDrops() {
    }

    public static String heartType(int kind) {
        // Kinds 1 to 4 have their own names. Any other value, including 0 or a negative number,
        // falls back to Light.
        return switch (kind) {
            case 1 -> "Time";
            case 2 -> "Fire";
            case 3 -> "Water";
            case 4 -> "Wind";
            default -> "Light";
        };
    }

    public static boolean eligible(RealmSpirit spirit, ServerPlayer player) {
        // A null player is never eligible. Creative or spectator players, angels, guardians,
        // summoned or party-owned spirits, and worlds with the mob-loot rule off are also
        // excluded. The spirit itself must not be null.
        return player != null && !player.isCreative() && !player.isSpectator()
                && !(spirit instanceof RealmAngel) && !spirit.guardian()
                && !SummonAction.owned(spirit) && PartyService.ownerId(spirit) == null
                && spirit.level().getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT);
    }

    public static void heart(RealmSpirit spirit, ServerPlayer player) {
        // nextFloat lies in [0,1), so values below 0.20 pass, which is a 20% chance.
        if (!eligible(spirit, player) || spirit.getRandom().nextFloat() >= HEART_CHANCE) return;
        Item item = RitualContent.item(heartType(spirit.kind()));
        // If no item is registered under the name, nothing drops.
        if (item != null) spirit.spawnAtLocation(new ItemStack(item));
    }

    public static void tell(ServerPlayer player, Component what) {
        // Null or disconnected players receive nothing.
        if (player == null || player.hasDisconnected()) return;
        player.sendSystemMessage(ArcanaText.tr("arcana.eye.spirit_drop.told", what)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.25F);
    }

    public static void tell(ServerPlayer player, String what) {
        // A null text becomes an empty literal, so the message is still sent.
        tell(player, Component.literal(what == null ? "" : what));
    }
}
