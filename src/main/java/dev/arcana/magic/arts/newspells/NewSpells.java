/*
 * Registers the new spell set as Art entries and provides two helpers its spells use. all() pairs
 * each string id with a numeric style, a target mode and one or two handler methods from the
 * sibling classes. visual() starts a visual builder already filled in from a cast, and debug()
 * gathers per-player diagnostics. The style constants form one contiguous block, and both the
 * channel loop in all() and the shot filter in debug() depend on that.
 */
package dev.arcana.magic.arts.newspells;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class NewSpells {
    /**
     * Styles run from 1201 to 1215 with no gaps. A style outside this range would be left out of
     * debug()'s shot count, and the four channel styles must stay adjacent between CINDER and
     * GLOOM.
     */
    public static final int ORBIT = 1201,
            CINDER = 1202, RIME = 1203, STORM = 1204, GLOOM = 1205, FOREST = 1206,
            DONUT = 1207, GALE = 1208, REPRISAL = 1209, CONCORD = 1210,
            FAMILIAR = 1211, SIPHON = 1212, SPHERE = 1213,
            FORFEIT = 1214, ECHO = 1215;
    /**
     * Part codes are spaced ten apart so a caller can add a small index. The orbit adds its ball
     * index to BODY, so seven balls use 10 through 16, which stays below SHOT.
     */
    public static final int BODY = 10, SHOT = 20, IMPACT = 30,
            LINK = 40, ENDING = 50, FORMATION = 60;

    /**
     * Adds the namespace, so id("ember_orbit") gives "arcana:ember_orbit". The concord entry
     * writes the same form out as a literal.
     */
    public static String id(String path) {
        return "arcana:" + path;
    }

    public static List<Art> all() {
        ArrayList<Art> arts = new ArrayList<>();
        arts.add(Art.active(id("ember_orbit"), ORBIT, Art.Target.NONE, 0,
                OrbitDonut::orbit));
        // Registers one entry for each style from 1202 to 1205, four in all. Each is named by
        // ElementalChannels.spell(style), and all four share the same two handlers.
        for (int style = CINDER; style <= GLOOM; style++) {
            arts.add(Art.active(ElementalChannels.spell(style), style, Art.Target.NONE,
                    0, ElementalChannels::check, ElementalChannels::release));
        }
        arts.add(Art.active(id("galactic_donut"), DONUT, Art.Target.NONE, 0,
                OrbitDonut::donut));
        arts.add(Art.active(id("gale_cleave"), GALE, Art.Target.NONE, 0,
                CombatEnchantments::gale));
        arts.add(Art.active(id("shadow_reprisal"), REPRISAL, Art.Target.NONE, 0,
                CombatEnchantments::checkShadow, CombatEnchantments::shadow));
        arts.add(Art.active(id("magebane_infusion"), SIPHON, Art.Target.NONE, 0,
                CombatEnchantments::infusion));
        arts.add(Art.active(id("circle_of_forfeit"), FORFEIT, Art.Target.SURFACE, 24,
                CombatEnchantments::forfeit));
        arts.add(Art.active(id("echo_sanctum"), ECHO, Art.Target.SURFACE, 24,
                CombatEnchantments::ward));
        arts.add(Art.active(id("deepwood_emergence"), FOREST, Art.Target.SURFACE, 56,
                DeepwoodEmergence::check, DeepwoodEmergence::release));
        arts.add(Art.active(id("spirit_sphere"), SPHERE, Art.Target.NONE, 0,
                SpiritSphere::check, SpiritSphere::release));
        arts.add(Art.active(id("mending_familiar"), FAMILIAR, Art.Target.NONE, 0,
                MendingFamiliar::release));
        arts.add(Art.active("arcana:soul_concord", CONCORD, Art.Target.NONE, 6,
                SoulConcord::check, SoulConcord::invite));
        return arts;
    }

    public static ArtsVisuals.Spec visual(ServerPlayer caster, ArtsCast cast,
                                          int part, Vec3 at, double radius,
                                          int duration) {
        // Copies style, owner, mastery, tier and seed from the cast, so every effect of one cast
        // shares its seed. Callers still add a target or timing and then call live() or send().
        return ArtsVisuals.make(caster.serverLevel(), cast.art.style())
                .owner(caster).power(cast.mastery, cast.tier).part(part)
                .at(at).radius(radius).duration(duration).seed(cast.seed());
    }

    public static Map<String, Object> debug(ServerPlayer player) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("beams", ElementalChannels.debug(player));
        out.put("orbit", ArtsTasks.running(player.getUUID(), id("ember_orbit")));
        out.put("fusion", SoulConcord.debug(player));
        // Counts this player's live shots whose style lies between 1201 and 1215, which covers
        // shots from any spell in this set.
        out.put("shots", ArtsShots.live().stream().filter(shot -> shot.caster
                .equals(player.getUUID()) && shot.style >= ORBIT
                && shot.style <= ECHO).count());
        return out;
    }

    private NewSpells() {}
}
