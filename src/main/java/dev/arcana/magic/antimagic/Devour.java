package dev.arcana.magic.antimagic;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Devour — open a mouth over your hand and take in the spells around you. A channel: while the jaws
 * stand open, every spell shot or projectile in the devour zone is unmade and its energy fed to the
 * caster, shown as small streaks pulled to the palm with a soft sound. A devoured GOD-rank spell is
 * reported to {@link AntiMagicForms#devouredGod}. Anti-mage only; the caster is slowed while channelling.
 *
 * <p><b>Deeds</b>: {@code devoured}, plus one per devoured spell's rank.
 */
public final class Devour {

    public static final String SPELL = "arcana:devour";
    /** Visual parts — mouth vortex, and the flight from a swallowed spell's last place to the palm. */
    public static final int MAW = 1, STREAM = 2;

    /** Minimum hold before letting go closes the jaws. */
    public static final int MIN_TICKS = 10;
    /** Longest open mouth. */
    public static final int MAX_TICKS = 160;
    /** Visual tail of the closing mouth and of each streak. */
    public static final int FADE = 12;

    /** Opening price (× thrift). */
    public static final double OPEN = 20;
    /** Upkeep per second (× thrift); running dry closes the jaws. */
    public static final double UPKEEP = 8;

    private static final ResourceLocation SLOW = ResourceLocation.fromNamespaceAndPath("arcana", "devour_hold");

    public static final Art ART = Art.active(SPELL, 1402, Art.Target.NONE, 0, Devour::check, Devour::release);

    private Devour() {
    }

    /** Devour zone radius: fixed from tier 1 up, otherwise growing with mastery from 6. */
    public static double radius(int mastery, int tier) {
        // Tier 2 and above get 14, tier 1 gets 11. Below that the radius runs from 6 at mastery 0
        // to 9 at mastery 10, clamped.
        if (tier >= 2) return 14;
        if (tier == 1) return 11;
        return 6 + 0.3 * Math.clamp(mastery, 0, 10);
    }

    /** Where the jaws stand: in front of the caster, off to one side and below the eyes — where the
     * swallowed spells fly to. */
    public static Vec3 hand(ServerPlayer p) {
        Vec3 look = p.getLookAngle();
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product zero, so a fixed sideways axis is
        // used instead.
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        return p.getEyePosition().add(look.scale(0.8)).add(right.scale(0.38)).add(0, -0.42, 0);
    }

    private static void check(ServerPlayer p, ArtsCast cast) {
        // peek is used so that a player with no soul record is refused rather than given one.
        AntiMagicData.Soul soul = AntiMagicData.get(p.server).peek(p.getUUID());
        if (soul == null || soul.bond != AntiMagicData.Bond.ANTI)
            throw Refusal.of("arcana.anti_magic.refusal.only_anti_mage");
        double open = OPEN * AntiMagicForms.thrift(p);
        if (soul.held + 1e-6 < open)
            throw Refusal.of("arcana.anti_magic.devour.thin_count", ArcanaText.num(Math.round(soul.held)),
                    ArcanaText.num((int) Math.ceil(open)));
    }

    private static void release(ServerPlayer p, ArtsCast cast) {
        // Cancelling first also runs the old channel's end handler, so the earlier slow is lifted
        // before a new one is added.
        ArtsTasks.cancel(p.getUUID(), SPELL); // re-opening replaces the jaws, it doesn't stack them
        if (!AntiMagic.spend(p, OPEN * AntiMagicForms.thrift(p))) {
            p.displayClientMessage(ArcanaText.tr("arcana.anti_magic.devour.thin"), true);
            return;
        }
        ServerLevel level = p.serverLevel();
        double radius = radius(cast.mastery, cast.tier) * AntiMagicForms.reach(p);
        // The mouth as a live effect, ended when the channel closes.
        ArtsVisuals.Effect maw = ArtsVisuals.make(level, 1402).part(MAW).owner(p).target(p).at(hand(p))
                .radius(radius).power(cast.mastery, cast.tier).duration(200).seed(cast.seed()).live();

        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        // Cuts speed by a quarter. The fixed modifier id means a repeat cast updates the slow
        // rather than stacking it.
        if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(SLOW, -0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        sound(level, p.position(), SoundEvents.WARDEN_SONIC_CHARGE, 0.7F, 0.55F);
        sound(level, p.position(), SoundEvents.SCULK_CATALYST_BLOOM, 1.2F, 0.6F);
        int[] eaten = {0};
        // After the minimum hold the key must stay held; upkeep is paid every 20 ticks, and running
        // dry closes the jaws.
        ArtsTasks.start(p, SPELL, MAX_TICKS, (task, caster, age) -> {
            if (!AntiMagic.antiMage(caster)) return false;
            if (age >= MIN_TICKS && !MagicServer.INSTANCE.holding(caster, SPELL)) return false;
            // Upkeep is charged on ticks 19, 39 and so on, so each full second is paid at its end.
            if (age % 20 == 19 && !AntiMagic.spend(caster, UPKEEP * AntiMagicForms.thrift(caster))) {
                caster.displayClientMessage(ArcanaText.tr("arcana.anti_magic.devour.dry")
                        .withStyle(s -> s.withColor(14690362)), true);
                return false; // spent dry — the close sounds below
            }
            Vec3 mouth = hand(caster);
            int shown = 0;
            // Unlike Black Sun, every prey in reach is eaten with no weight contest, measured from
            // the caster's mid-height.
            for (AntiMagic.Prey prey : AntiMagic.prey(caster, caster.position().add(0, caster.getBbHeight() * 0.5, 0), radius, true)) {
                String spell = prey.shot() != null ? prey.shot().spell
                        : (prey.projectile() != null ? AuraAttack.of(prey.projectile()).spell() : null);
                AntiMagic.eat(caster, AntiMagic.unmake(prey), prey.at());
                AntiMagic.counted(caster, 1);
                AntiMagic.deed(caster, "devoured", 1);
                // A prey with no known spell id, or one missing from the catalog, still counts as
                // devoured but earns no rank deed.
                MagicCatalog.Spell rank = spell == null ? null : MagicCatalog.INSTANCE.spell(spell);
                if (rank != null) AntiMagic.deed(caster, "devoured_" + rank.rank().name().toLowerCase(Locale.ROOT), 1);
                if (rank != null && rank.rank() == MagicCatalog.Rank.GOD)
                    AntiMagicForms.devouredGod(caster);
                AntiMagicVersions.devoured(caster, spell);
                eaten[0]++;
                // A streak pulled to the palm, capped per sweep so a dense storm stays readable.
                if (shown++ < 10)
                    ArtsVisuals.make(caster.serverLevel(), 1402).part(STREAM).owner(caster).at(prey.at())
                            .vector(mouth.subtract(prey.at())).radius(0.5).power(cast.mastery, cast.tier)
                            .duration(FADE).seed(caster.getRandom().nextInt()).send();
            }
            if (shown > 0) sound(caster.serverLevel(), mouth, SoundEvents.GENERIC_EAT, 1.0F, 0.5F);
            if (age % 30 == 0 && age > 0) sound(caster.serverLevel(), mouth, SoundEvents.SCULK_CATALYST_BLOOM, 0.8F, 0.5F);
            return true;
        }, (task, caster, reason) -> {
            // The slow is removed on every ending that still has a caster. The mouth visual fades
            // even when the caster is gone.
            if (caster != null) {
                AttributeInstance a = caster.getAttribute(Attributes.MOVEMENT_SPEED);
                if (a != null) a.removeModifier(SLOW);
                sound(caster.serverLevel(), caster.position(), SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.35F, 1.6F);
                if (eaten[0] > 0)
                    caster.displayClientMessage(ArcanaText.plural("arcana.anti_magic.devour.devoured", eaten[0])
                            .withStyle(s -> s.withColor(14690362)), true);
            }
            ArtsVisuals.finish(maw.id(), FADE);
        });
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent event, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, event, SoundSource.PLAYERS, volume, pitch);
    }

    /** Debug: the channel's live state. */
    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("active", ArtsTasks.running(p.getUUID(), SPELL));
        out.put("holding", MagicServer.INSTANCE.holding(p, SPELL));
        return out;
    }
}
