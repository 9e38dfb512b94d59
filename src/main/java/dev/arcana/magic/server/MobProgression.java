/*
 * When a mob dies, credits a player for defeating it if it is a natural enemy. Summoned mobs, mobs
 * with an owner, client-side deaths and realm spirits that are not eligible are skipped. The
 * player comes from the damage source's entity, or else from the kill credit, and may be reached
 * through a summon or a tamed pet. Skill training runs on every credited kill. The mob type is
 * recorded once per profile, and a new record saves the profile, may post a notice and syncs the
 * player. All of this runs inside Guard.run.
 */
package dev.arcana.magic.server;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.realms.RealmSpirit;
import dev.arcana.magic.realms.RealmSpirits;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Routes natural enemy defeats to the attacker that earned archive credit. */
@EventBusSubscriber(modid = "arcana")
public final class MobProgression {
    private MobProgression() {
    }

    /**
     * LOWEST priority makes this run after handlers registered at higher priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void defeated(LivingDeathEvent event) {
        Guard.run("Mob progression", () -> {
            LivingEntity dead = event.getEntity();
            // Tamed pets with an owner UUID are skipped, but an ownable mob with no owner still
            // counts as a natural enemy.
            if (!(dead instanceof Mob mob) || mob.level().isClientSide || SummonAction.owned(mob)
                    || mob instanceof OwnableEntity pet && pet.getOwnerUUID() != null) return;
            // Realm spirits only count when they are eligible for progression.
            if (mob instanceof RealmSpirit spirit && !RealmSpirits.progressionEligible(spirit)) return;
            // getEntity is the causing entity, such as the shooter of an arrow rather than the
            // arrow itself.
            ServerPlayer attacker = owner(event.getSource().getEntity());
            // Falls back to the kill credit, for example when the mob died from a fall after being
            // hit.
            if (attacker == null) attacker = owner(mob.getKillCredit());
            if (attacker == null || attacker.isSpectator()) return;
            // Runs before the once-per-type check, so repeat kills of a type still train skills.
            SkillTraining.defeated(attacker, mob);
            MagicProfile profile = MagicServer.INSTANCE.profile(attacker);
            ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
            // A registry key string such as "minecraft:zombie", stored in defeatedMobs and matched
            // against tome requirements.
            String id = type.toString();
            // Each mob type is recorded once per profile.
            if (!profile.defeatedMobs.add(id)) return;
            // Saved only when the type was newly added.
            profile.save(attacker);
            // Notifies only if some tome the player does not own yet lists this type among its
            // required defeats.
            boolean unlocked = MagicCatalog.INSTANCE.data().tomes().stream().anyMatch(book ->
                    !profile.books.contains(book.id()) && MagicCatalog.requiredDefeats(MagicCatalog.INSTANCE.data(), book).contains(id));
            if (unlocked) {
                MagicServer.notice(attacker, "INFO", ArcanaText.tr("arcana.mob_progression.defeated", ArcanaText.mob(id)));
            }
            // Syncs after every newly recorded type, even when no notice was sent.
            MagicServer.INSTANCE.sync(attacker, false);
        });
    }

    /**
     * A player is returned directly. A summoned mob maps to its online owner through the
     * "arcana_owner" UUID, and only when SummonAction.registered confirms the link. An ownable
     * entity maps to its owner when that owner is a ServerPlayer. Anything else, including null,
     * gives null.
     */
    private static ServerPlayer owner(Entity source) {
        if (source instanceof ServerPlayer player) return player;
        if (source instanceof Mob mob && SummonAction.owned(mob) && mob.getServer() != null) {
            ServerPlayer player = mob.getServer().getPlayerList().getPlayer(mob.getPersistentData().getUUID("arcana_owner"));
            return player != null && SummonAction.registered(player, mob) ? player : null;
        }
        return source instanceof OwnableEntity pet && pet.getOwner() instanceof ServerPlayer player ? player : null;
    }
}
