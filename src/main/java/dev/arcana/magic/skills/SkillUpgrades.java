/*
 * Applies a one-time upgrade to a learned skill, paid with one upgrader item unless the player is
 * in creative mode. It also decides whether an attacker's bypass skill beats a deflecting or
 * absorbing aura. upgrade() records the upgrade in the player's MagicProfile, saves it and
 * resyncs. bypasses() reads the same profile fields, so a stored upgrade raises the aura tier that
 * the bypass skill can beat.
 */
package dev.arcana.magic.skills;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.CatalogKeys;
import dev.arcana.text.Refusal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class SkillUpgrades {
    public static final String DEFLECTION_BYPASS = "arcana:deflection_bypass";
    public static final String ABSORPTION_BYPASS = "arcana:absorption_bypass";
    public static final ResourceLocation ITEM =
        ResourceLocation.fromNamespaceAndPath("arcana", "skill_upgrader");

    private SkillUpgrades() {}

    public static int count(ServerPlayer player) {
        return player.getInventory().countItem(BuiltInRegistries.ITEM.get(ITEM));
    }

    public static void upgrade(ServerPlayer player, String id) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        MagicCatalog.Skill skill = MagicCatalog.INSTANCE.skill(id);
        // The checks run in this order and each throws a Refusal with its own key, so the first
        // failing condition picks the message. Nothing is paid or changed until the no_crystal
        // check also passes.
        if (!player.isAlive() || player.isSpectator()) throw Refusal.of("arcana.skill_upgrade.refusal.busy");
        if (skill == null || !profile.skills.contains(id)) throw Refusal.of("arcana.skill_upgrade.refusal.not_learned");
        if (skill.upgrade() == null) throw Refusal.of("arcana.skill_upgrade.refusal.none");
        // Any stored level above zero counts as already upgraded, and upgrade() only ever stores
        // 1.
        if (profile.skillUpgrades.getOrDefault(id, 0) > 0)
            throw Refusal.of("arcana.skill_upgrade.refusal.already");

        ItemStack payment = ItemStack.EMPTY;
        if (!player.isCreative()) {
            Item item = BuiltInRegistries.ITEM.get(ITEM);
            // Pays from the first slot in container order that holds the item, and removes just
            // one item from that stack.
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack candidate = player.getInventory().getItem(i);
                if (candidate.is(item) && !candidate.isEmpty()) { payment = candidate; break; }
            }
            if (payment.isEmpty())
                throw Refusal.of("arcana.skill_upgrade.refusal.no_crystal");
        }
        // payment stays empty for creative players, so they get the upgrade without paying.
        if (!payment.isEmpty()) {
            payment.shrink(1);
            player.getInventory().setChanged();
        }
        profile.skillUpgrades.put(id, 1);
        profile.save(player);
        MagicSounds.at(player, "skill_upgrade");
        MagicServer.notice(player, "LEARNED", ArcanaText.tr(
            "arcana.skill_upgrade.upgraded", ArcanaText.skill(skill), upgradeName(skill)));
        MagicServer.INSTANCE.sync(player, false);
    }

    private static Component upgradeName(MagicCatalog.Skill skill) {
        String fallback = skill.upgrade().name();
        String key = CatalogKeys.skillUpgrade(skill.id(),"name");
        if (fallback == null) return Component.empty();
        // Uses the translation key only when the catalog name equals that key's English text.
        // Otherwise the catalog name is shown literally, so a renamed upgrade is not shown under
        // the old translated name.
        return fallback.equals(ArcanaText.englishOf(key))
            ? Component.translatableWithFallback(key, fallback)
            : Component.literal(fallback);
    }

    public static boolean bypasses(ServerPlayer attacker, String auraId, int auraTier) {
        if (attacker == null || !attacker.isAlive() || attacker.isSpectator()) return false;
        String skillId;
        if ("arcana:deflecting_aura".equals(auraId)) skillId = DEFLECTION_BYPASS;
        else if ("arcana:absorbing_aura".equals(auraId)) skillId = ABSORPTION_BYPASS;
        else return false;
        MagicProfile profile = MagicServer.INSTANCE.profile(attacker);
        MagicCatalog.Skill skill = MagicCatalog.INSTANCE.skill(skillId);
        if (skill == null || !profile.skills.contains(skillId) || !profile.enabledSkills.contains(skillId))
            return false;
        // The tier is clamped to 0..2. Tiers of 1 or less pass once the checks above pass, for
        // example -3 clamps to 0. Any tier of 2 or more, for example 5 clamping to 2, also needs
        // the skill to define an upgrade in the catalog and the profile to have it recorded.
        return Math.clamp(auraTier, 0, 2) < 2
            || skill.upgrade() != null && profile.skillUpgrades.getOrDefault(skillId, 0) > 0;
    }
}
