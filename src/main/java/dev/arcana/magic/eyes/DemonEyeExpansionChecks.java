/*
 * Runs an in-game self-test of the Demon Eye expansion on a development world. It builds probe
 * players whose connections discard every packet and inserts them straight into the server's
 * player list. It then drives each eye through its real service calls and game events, recording a
 * named entry for every check that passes. start wraps run and publishes the outcome in the
 * volatile latest snapshot. The checks share probes A and B and their magic profiles in one fixed
 * sequence, so each step relies on state left by the steps before it. gravityOwner keeps one probe
 * alive across calls in gravityProbe.
 */
package dev.arcana.magic.eyes;

import com.mojang.authlib.GameProfile;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.unique.EyeShadow;
import dev.arcana.magic.arts.unique.PastSelf;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.fire.FireDamage;
import dev.arcana.magic.naming.NamingService;
import dev.arcana.magic.playersummon.PlayerSummoning;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.ArcanaFireball;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Runs the Demon Eye expansion checks with probe players on a development test world. */
public final class DemonEyeExpansionChecks {
    private DemonEyeExpansionChecks() {}

    /**
     * Always replaced whole, never mutated; status moves from idle to running to passed or failed.
     * The field is volatile so a thread polling latest() sees the newest snapshot.
     */
    private static volatile Map<String, Object> latest = Map.of("status", "idle");
    /**
     * The single probe kept between gravityOwner calls, or null when none exists; only
     * gravityOwner reads or writes it.
     */
    private static ServerPlayer gravityProbe;

    public static Map<String, Object> latest() {
        return latest;
    }

    /**
     * run executes synchronously on the caller's thread, so "running" is only observable from
     * another thread. Catching Throwable records errors as well as failed checks; a failed check's
     * name appears in the error text because check throws with that name.
     */
    public static void start(ServerPlayer host) {
        latest = Map.of("status", "running");
        try {
            Map<String, Object> result = run(host);
            // run returns an immutable Map.of, so it is copied into a mutable map before the
            // status key can be added.
            LinkedHashMap<String, Object> finished = new LinkedHashMap<>(result);
            finished.put("status", "passed");
            latest = Map.copyOf(finished);
        } catch (Throwable failure) {
            latest = Map.of("status", "failed", "error", failure.toString());
        }
    }

    /**
     * Stops the whole run at the first false result, so checks only ever holds passed names, in
     * the order they ran.
     */
    private static void check(boolean result, String name, List<String> checks) {
        if (!result) throw new IllegalStateException(name);
        checks.add(name);
    }

    /**
     * Unsets both eye sides 0 and 1 and restores full health, full mana and survival mode. Several
     * checks call this as "closing" the eye and then verify that its effects vanish at once.
     */
    private static void reset(ServerPlayer p) {
        for (int side = 0; side < 2; side++) {
            EyeService.unset(p, EyeService.state(p), side);
        }
        ArtsStatus.clear(p);
        p.removeAllEffects();
        p.invulnerableTime = 0;
        p.setHealth(p.getMaxHealth());
        p.setGameMode(GameType.SURVIVAL);
        ManaPool.set(p, ManaPool.maximum(p));
    }

    /**
     * Resetting first keeps the previous eye's effects from leaking into the next check. The eye
     * always goes into side 0, which is the side open() uses.
     */
    private static void equip(ServerPlayer p, String eye) {
        reset(p);
        EyeService.force(p, eye);
        EyeService.equip(p, EyeService.state(p), 0, eye);
    }

    /**
     * Clearing the cooldown lets the same eye reopen right after an earlier use in the sequence.
     */
    private static void open(ServerPlayer p, String eye) {
        ManaPool.clearCooldown(p, Eyes.get(eye).ability());
        EyeService.use(p, EyeService.state(p), 0);
    }

    /** Adds or removes the probe player directly in the server's player list. */
    private static void fixture(MinecraftServer server, ServerPlayer p, boolean add) throws Exception {
        // Reflection reaches the private list and UUID index. Both are changed together so
        // iteration and UUID lookups agree about the probe.
        Field players = PlayerList.class.getDeclaredField("players");
        players.setAccessible(true);
        Field index = PlayerList.class.getDeclaredField("playersByUUID");
        index.setAccessible(true);
        List<ServerPlayer> list = (List<ServerPlayer>) players.get(server.getPlayerList());
        Map<UUID, ServerPlayer> ids = (Map<UUID, ServerPlayer>) index.get(server.getPlayerList());
        if (add) { list.add(p); ids.put(p.getUUID(), p); }
        else { list.remove(p); ids.remove(p.getUUID()); }
    }

    /**
     * The default spot is the centre of the cleared 1050..1080 pad, one block above its stone
     * floor at y 90; the .5 centres the probe in its block.
     */
    private static ServerPlayer player(MinecraftServer server, ServerLevel level, String name) throws Exception {
        return player(server, level, name, new Vec3(1060.5, 91, 1060.5));
    }

    /**
     * Each probe gets a random UUID, so repeated runs never collide with real players or earlier
     * probes.
     */
    private static ServerPlayer player(MinecraftServer server, ServerLevel level, String name, Vec3 at) throws Exception {
        var profile = new GameProfile(UUID.randomUUID(), name);
        var p = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        var connection = new Connection(PacketFlow.SERVERBOUND);
        Field channel = Connection.class.getDeclaredField("channel");
        channel.setAccessible(true);
        // An EmbeddedChannel gives the connection a channel without any network socket.
        channel.set(connection, new EmbeddedChannel());
        p.connection = new ServerGamePacketListenerImpl(server, connection, p,
                CommonListenerCookie.createInitial(profile, false)) {
            @Override public void send(Packet<?> packet) { }
            public void send(Packet<?> packet, PacketSendListener listener) { }
        };
        Field spawnGrace = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
        spawnGrace.setAccessible(true);
        // Zeroing the spawn grace lets damage in the checks land at once instead of being ignored.
        spawnGrace.setInt(p, 0);
        p.setPos(at.x, at.y, at.z);
        // No gravity keeps the probe at the placed height without the world pulling it down.
        p.setNoGravity(true);
        // The probe joins the player list before the level, mirroring a normal login order.
        fixture(server, p, true);
        level.addNewPlayer(p);
        p.setGameMode(GameType.SURVIVAL);
        // The reserve is set before mana is filled, so the fill happens after the reserve change.
        MagicServer.INSTANCE.profile(p).growth.reserve = 20000;
        ManaPool.set(p, ManaPool.maximum(p));
        return p;
    }

    public static Map<String, Object> run(ServerPlayer host) throws Exception {
        // Refuses to touch the world unless the arcana.dev system property is true and the world
        // name starts with arcana_test_. It throws before any blocks are changed.
        if (host == null || !Boolean.getBoolean("arcana.dev")
                || !host.server.getWorldData().getLevelName().startsWith("arcana_test_")) {
            throw new IllegalStateException("Use an isolated development test world.");
        }
        MinecraftServer server = host.server;
        ServerLevel level = server.overworld();
        var checks = new ArrayList<String>();

        // Lays a 31 by 31 smooth stone floor at y 90, then clears eight layers of air above it.
        // Flag 2 updates clients without neighbour updates.
        for (var pos : BlockPos.betweenClosed(new BlockPos(1050, 90, 1050), new BlockPos(1080, 90, 1080))) {
            level.setBlockAndUpdate(pos, Blocks.SMOOTH_STONE.defaultBlockState());
        }
        for (var pos : BlockPos.betweenClosed(new BlockPos(1050, 91, 1050), new BlockPos(1080, 98, 1080))) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }

        var a = player(server, level, "EyeProbeA");
        var b = player(server, level, "EyeProbeB");
        // B stands four blocks along +z. Yaw 0 faces +z, so A looks straight at B, which the gaze
        // check needs.
        b.setPos(a.position().add(0, 0, 4));
        a.setYRot(0);
        a.setXRot(0);
        a.setOnGround(true);
        b.setOnGround(true);
        // The finally block removes both probes even when a check throws partway.
        try {
for (var id : List.of("shadow", "realm", "immortality", "resilience", "pain",
        "death", "sacrifice", "insight", "gravity")) {
    check(Eyes.get(id) != null && Eyes.DEMON.contains(Eyes.get(id)),
            "Registered unique Demon Eye: " + id, checks);
    check(EyeContent.item(id) != null, "Registered usable eye item: " + id, checks);
}

// A fresh registry, separate from the server's, so the token test cannot disturb real eye
// ownership.
var pool = new EyeRegistry();
var token = pool.loose("gravity", 1L);
check(pool.where("gravity") == EyeRegistry.Where.LOOSE && token.equals(pool.entry("gravity").token()),
        "New eyes use genuine loose tokens", checks);
// 600000 ms is ten minutes. The current clock plus one more millisecond puts the expiry time past
// the deadline of a token created at time 1.
pool.expireLoose(System.currentTimeMillis() + 600000L + 1L);
check(pool.where("gravity") == EyeRegistry.Where.FREE,
        "New eyes return to the unique pool on ten-minute expiry", checks);
// Worked values: 1001 × 300 / 600 = 500.5 floors to 500; 1001 × 599 / 600 ≈ 999.3 floors to 999.
// At 600 the full 1001 arrives, leaving no residue.
check(DemonEyeExpansion.siphonDue(1001, 300) == 500
        && DemonEyeExpansion.siphonDue(1001, 599) == 999
        && DemonEyeExpansion.siphonDue(1001, 600) == 1001,
        "A siphon completes exactly at 600 ticks with no rounding residue", checks);

equip(a, "insight");
MagicProfile ap = MagicServer.INSTANCE.profile(a);
MagicProfile bp = MagicServer.INSTANCE.profile(b);
// A holds 0 Insight and B holds 1001, the same total used in the siphonDue example above.
ap.knowledge = 0;
bp.knowledge = 1001;
check(DemonEyeExpansion.aimed(a, 8) == b, "Server gaze selects the visible nearby player", checks);
open(a, "insight");
check(EyeService.state(a).hasOpen("insight"), "A valid Insight target starts the siphon", checks);
DemonEyeExpansion.tick(a, Eyes.get("insight"), 300);
check(ap.knowledge == 500 && bp.knowledge == 501,
        "Half of the victim's Insight transfers at 15 seconds", checks);
// B's total becomes 701. At tick 600 A receives 501 more, for a total of 1001, so B keeps exactly
// the 200 added after the siphon began.
bp.knowledge += 200;
DemonEyeExpansion.tick(a, Eyes.get("insight"), 600);
check(ap.knowledge == 1001 && bp.knowledge == 200,
        "Thirty seconds drains the original stored amount, preserving new rewards", checks);
check(!EyeService.state(a).hasOpen("insight"), "Completed Insight channel ends immediately", checks);

// At tick 300, 100 is due, but A can only hold 10 more before 1000000000. B therefore keeps 190
// instead of losing the whole 100.
ap.knowledge = 999999990;
bp.knowledge = 200;
open(a, "insight");
DemonEyeExpansion.tick(a, Eyes.get("insight"), 300);
check(ap.knowledge == 1000000000 && bp.knowledge == 190,
        "Insight capacity ends the siphon without discarding the victim's remainder", checks);

ap.knowledge = 0;
bp.knowledge = 600;
open(a, "insight");
// Twenty blocks puts B out of siphon range; the tick at 100 must cancel with no Insight moved
// either way.
b.setPos(a.position().add(0, 0, 20));
DemonEyeExpansion.tick(a, Eyes.get("insight"), 100);
check(ap.knowledge == 0 && bp.knowledge == 600
        && !EyeService.state(a).hasOpen("insight"),
        "Leaving siphon range cancels without creating or destroying Insight", checks);
b.setPos(a.position().add(0, 0, 4));
open(a, "insight");
// offset(0, 1, 2) puts a block at eye height two blocks toward B, squarely between the two probes.
level.setBlockAndUpdate(a.blockPosition().offset(0, 1, 2), Blocks.STONE.defaultBlockState());
DemonEyeExpansion.tick(a, Eyes.get("insight"), 100);
check(!EyeService.state(a).hasOpen("insight") && ap.knowledge == 0,
        "A wall breaks direct sight and the siphon", checks);
level.setBlockAndUpdate(a.blockPosition().offset(0, 1, 2), Blocks.AIR.defaultBlockState());

equip(a, "gravity");
open(a, "gravity");
// B's 100 reserve sits below A's 20000, giving the full grounding level 2. The 0.42 upward speed
// matches a vanilla jump.
bp.growth.reserve = 100;
check(DemonEyeExpansion.gravity(b) == 2, "Gravity fully grounds a player with lower EP", checks);
b.setDeltaMovement(0, 0.42, 0);
DemonEyeExpansion.jump(new LivingEvent.LivingJumpEvent(b));
check(b.getDeltaMovement().y == 0, "A lower-EP player's actual jump event is grounded", checks);
bp.growth.reserve = 100_000;
check(DemonEyeExpansion.gravity(b) == 1, "A stronger player keeps limited flight", checks);
b.setDeltaMovement(0, 0.42, 0);
DemonEyeExpansion.jump(new LivingEvent.LivingJumpEvent(b));
check(b.getDeltaMovement().y <= 0.12,
        "A stronger player's actual jump event is limited", checks);
// The following pull cases cover hovering, climbing, an already faster fall, a weaker flyer, and
// airborne without flight.
b.setOnGround(false);
b.getAbilities().flying = true;
check(DemonEyeExpansion.flying(b)
                && DemonEyeExpansion.pull(b, 1, Vec3.ZERO).y <= -0.25,
        "A stronger flyer cannot hover: it is drawn down", checks);
check(DemonEyeExpansion.pull(b, 1, new Vec3(0, 0.4, 0)).y <= -0.25,
        "A stronger flyer cannot climb against the pull", checks);
check(DemonEyeExpansion.pull(b, 1, new Vec3(0, -1, 0)).y == -1,
        "A stronger flyer already dropping faster keeps its own fall", checks);
check(DemonEyeExpansion.pull(b, 2, Vec3.ZERO).y <= -0.18,
        "A weaker flyer is dragged down hard", checks);
b.getAbilities().flying = false;
check(!DemonEyeExpansion.flying(b)
                && DemonEyeExpansion.pull(b, 1, new Vec3(0, 0.4, 0)).y == 0.12,
        "A stronger player off the ground without flight only has its rise cut low", checks);
// Restoring ground contact and zero motion keeps these gravity cases from affecting later checks.
b.setOnGround(true);
b.setDeltaMovement(Vec3.ZERO);

// Twenty-five blocks along x takes B outside the Gravity radius.
b.setPos(a.position().add(25, 0, 0));
check(DemonEyeExpansion.gravity(b) == 0, "Leaving Gravity radius immediately restores movement", checks);
b.setPos(a.position().add(0, 0, 4));
reset(a);
check(DemonEyeExpansion.gravity(b) == 0, "Closing Gravity immediately releases its targets", checks);

equip(a, "sacrifice");
// Clearing the persisted sacrifice record and re-applying passives gives a clean base max health
// before any sacrifice.
a.getPersistentData().remove("arcana_eye_sacrifices");
DemonEyeExpansion.passive(a);
float baseHealth = a.getMaxHealth();
// From here on the server's own registry is used, so eyes freed here really return to the shared
// pool.
var reg = EyeRegistry.get(server);
token = reg.loose("laplace", server.overworld().getGameTime());
var item = EyeItem.stack("laplace", token);
check(DemonEyeExpansion.sacrifice(a, item) && item.isEmpty(),
        "Sacrifice consumes the genuine loose eye", checks);
// Two hearts are 4 health points.
check(reg.where("laplace") == EyeRegistry.Where.FREE && a.getMaxHealth() == baseHealth + 4
        , "Consumed eye returns to the pool and grants two hearts", checks);
token = reg.loose("laplace", server.overworld().getGameTime());
item = EyeItem.stack("laplace", token);
DemonEyeExpansion.sacrifice(a, item);
check(!item.isEmpty() && a.getMaxHealth() == baseHealth + 4,
        "The same eye kind cannot be sacrificed twice", checks);
// The unconsumed laplace token and the Sacrifice eye itself are freed, so passive() recalculates
// as if A lost the eye.
reg.free("laplace");
EyeService.strip(a, "sacrifice");
reg.free("sacrifice");
DemonEyeExpansion.passive(a);
check(a.getMaxHealth() == baseHealth && DemonEyeExpansion.sacrifices(a).contains("laplace"),
        "Losing Sacrifice removes its stats but preserves its history", checks);

equip(a, "resilience");
open(a, "resilience");
double armor = a.getAttributeValue(Attributes.ARMOR);
// Clearing invulnerable frames guarantees this hurt call is not ignored.
a.invulnerableTime = 0;
a.hurt(a.damageSources().generic(), 3);
// One hit adds one stack worth exactly 2.0 armor.
check(a.getAttributeValue(Attributes.ARMOR)
                == armor + 2.0,
        "An actual damage event adds one Resilience armor stack", checks);
reset(a);
check(a.getAttributeValue(Attributes.ARMOR) == armor,
        "Closing Resilience removes its armor immediately", checks);

equip(a, "pain");
a.invulnerableTime = 0;
// Damage is taken before Pain opens, so it counts as recent damage when the sun is formed.
a.hurt(a.damageSources().generic(), 3);
open(a, "pain");
Map<?, ?> sun = (Map<?, ?>) DemonEyeExpansion.debug(a).get("sun");
check(!sun.isEmpty() && ((Number) sun.get("radius")).doubleValue()
                > 4.0,
        "Recent actual damage enlarges Pain's sun", checks);
reset(a);
check(((Map<?, ?>) DemonEyeExpansion.debug(a).get("sun")).isEmpty(),
        "Dismissing Pain removes damage authority while its geometry fades", checks);

equip(a, "absorption");
// Removing the Absorbing Aura passive shows that the eye alone, not the spell, enables
// interception.
ap.passives.remove("arcana:absorbing_aura");
open(a, "absorption");
// With mana set to 20, absorbing the ray raises it to 60.
ManaPool.set(a, 20);
check(AbsorbingAura.canAbsorb(a, b) && !AbsorbingAura.active(a),
        "The channeled eye intercepts magic without enabling the Aura spell", checks);
check(AbsorbingAura.absorbRay(a, b, new Vec3(0, 0, -1), a.getEyePosition(), 8)
                && ManaPool.refresh(a) == 60,
        "An intercepted magical ray is consumed and converted to Magicule", checks);
// An arrow owned by B with no weapon stack serves as a plain physical projectile.
var mundane = new Arrow(
        level, b, new ItemStack(Items.ARROW), null);
check(!AbsorbingAura.accepts(a, mundane),
        "Absorption Eye does not consume an ordinary physical arrow", checks);
check(!DemonEyeExpansion.absorbable(a, ArtsDamage.of(b, FireDamage.FLAME_EMPEROR)),
        "Flame Emperor keeps its established absorption immunity", checks);
reset(a);
// After release the eye's ability cooldown must still have at least 1700 remaining.
check(ManaPool.remaining(a, Eyes.get("absorption").ability()) >= 1700
                && !DemonEyeExpansion.absorbing(a),
        "Releasing the eye ends absorption and starts its full recovery", checks);

// A has no eye open after reset, so only the Deflecting Aura passive can act on this shot.
ap.passives.add("arcana:deflecting_aura");
double beforeReflection = ManaPool.refresh(a);
var shot = shot(level, b, a);
// The shot starts three blocks on +z and moves toward A along -z, so a positive z velocity
// afterwards means it was turned back.
DeflectingAura.beforeProjectile(new EntityTickEvent.Pre(shot));
check(!shot.isRemoved() && DeflectingAura.combatOwner(shot) == a
                && shot.getDeltaMovement().z > 0 && ManaPool.refresh(a) < beforeReflection,
        "A Fireball used by Shadow transfers combat ownership and direction through "
                + "Deflecting Aura at its normal cost", checks);
shot.discard();
ap.passives.remove("arcana:deflecting_aura");

equip(a, "absorption");
open(a, "absorption");
// The absorbed Fireball raises mana from 20 to 40, and the shot entity is removed.
ManaPool.set(a, 20);
shot = shot(level, b, a);
DeflectingAura.beforeProjectile(new EntityTickEvent.Pre(shot));
check(shot.isRemoved() && ManaPool.refresh(a) == 40,
        "The eye consumes a real traveling Fireball without its original impact", checks);
shot = shot(level, b, a);
double beforeWall = ManaPool.refresh(a);
// The wall sits between the shot's start and A, so it must stop the shot before the eye or the
// aura sees it.
level.setBlockAndUpdate(a.blockPosition().offset(0, 1, 2), Blocks.STONE.defaultBlockState());
DeflectingAura.beforeProjectile(new EntityTickEvent.Pre(shot));
check(!shot.isRemoved() && DeflectingAura.combatOwner(shot) == b
                && ManaPool.refresh(a) == beforeWall,
        "An earlier wall wins before eye absorption and consumes no aura resources", checks);
shot.discard();
level.setBlockAndUpdate(a.blockPosition().offset(0, 1, 2), Blocks.AIR.defaultBlockState());

reset(a);
equip(a, "death");
open(a, "death");
bp.growth.reserve = 100_000;
var zombie = EntityType.ZOMBIE.create(level);
// A Zombie with no AI holds still three blocks away as a weaker nearby life to trade.
zombie.setNoAi(true);
zombie.setPos(a.position().add(3, 0, 0));
level.addFreshEntity(zombie);
// A is left at 2 health and then takes 100 damage, a hit that would kill without Death's
// substitution.
a.setHealth(2);
a.invulnerableTime = 0;
a.hurt(a.damageSources().generic(), 100);
check(a.isAlive() && zombie.isDeadOrDying()
                && a.getHealth() >= a.getMaxHealth() * 0.25F,
        "Death trades a real weaker enemy's life for its bearer", checks);
check(a.getPersistentData().getLong("arcana_eye_death_rest")
                > server.overworld().getGameTime(), "Death substitution has its own persisted recovery", checks);
zombie.discard();

reset(a);
equip(a, "immortality");
open(a, "immortality");
Entity[] arrival = new Entity[1];
// A dimension change may return a different entity than the one sent. The override records the
// arriving entity so the check inspects the creature actually in Heaven.
zombie = new Zombie(EntityType.ZOMBIE, level) {
    @Override public Entity changeDimension(DimensionTransition transition) {
        return arrival[0] = super.changeDimension(transition);
    }
};
zombie.setNoAi(true);
zombie.setPos(a.position().add(3, 0, 0));
level.addFreshEntity(zombie);
// Mana is read before the rescue so extra spending can be compared afterwards.
double mana = ManaPool.refresh(a);
zombie.hurt(zombie.damageSources().generic(), 100);
var heaven = server.getLevel(RealmTravel.HEAVEN);
Entity saved = arrival[0];
check(saved instanceof LivingEntity living && living.isAlive() && living.level() == heaven
                && living.getHealth() >= living.getMaxHealth() * 0.25F,
        "Immortality saves another creature alive with restored health in Heaven", checks);
check(ManaPool.refresh(a) < mana, "An Immortality rescue spends additional Magicule", checks);
// arrival stays null if no transfer happened, so the rescued entity is discarded only when
// present.
if (saved != null) saved.discard();

reset(a);
equip(a, "shadow");
open(a, "shadow");
PastSelf shadow = EyeShadow.of(a);
// Mode 0 is the initial mode after summoning. The later checks use 2 for Meditate and 1 for
// Command.
check(shadow != null && shadow.shadowMode() == 0
                && a.getUUID().equals(shadow.getOwnerUUID()),
        "Shadow summons an owned 3D body without a past-life requirement", checks);
EyeShadow.mode(a, 2, shadow.getId());
check(shadow.shadowMode() == 2,
        "The owner can select Meditate through the mode action", checks);
// B is not the owner, so the mode must stay at Meditate.
EyeShadow.mode(b, 1, shadow.getId());
check(shadow.shadowMode() == 2,
        "A different player cannot change the shadow's mode", checks);
EyeShadow.mode(a, 1, shadow.getId());
check(shadow.shadowMode() == 1,
        "The owner can select Command mode", checks);
reset(a);
check(shadow.crumbling() && EyeShadow.of(a) == null,
        "Shadow dismissal immediately stops authority and starts its ash ending", checks);

check(EyeRealm.translated(100, 3.0, 4.5) == 1600
                && EyeRealm.translated(-100, 3.0, 1.0) == -2100,
        "Realm displacement maps both directions by 1,000", checks);
b.setPos(a.position().add(50000.0, 0, 0));
// 50000.0 blocks must be inside the range and 50000.1 outside it, so the boundary is inclusive.
check(EyePowers.seerRange(a, b),
        "All-Seeing includes the exact 50,000-block boundary", checks);
b.setPos(a.position().add(50000.1, 0, 0));
check(!EyePowers.seerRange(a, b),
        "All-Seeing excludes players beyond 50,000 blocks", checks);
b.setPos(a.position().add(0, 0, 4));

// Lifting A three blocks before entering lets the exit check confirm that height is restored, not
// just horizontal position.
a.setPos(a.position().add(0, 3, 0));
var enteredFrom = a.position();
EyeRealm.enter(a);
check(EyeRealm.inside(a), "Eye Realm is registered and can be entered", checks);
check(!EyePowers.seerRange(a, b),
        "All-Seeing excludes a player in a different dimension", checks);
// The private blocked method returns a non-blank reason when a summon is refused. Both argument
// orders are tried with the same value 2.
Method blocked = PlayerSummoning.class.getDeclaredMethod(
        "blocked", ServerPlayer.class, ServerPlayer.class, int.class);
blocked.setAccessible(true);
check(!((String) blocked.invoke(null, b, a, 2)).isBlank()
                && !((String) blocked.invoke(null, a, b, 2)).isBlank(),
        "Maximum summoning cannot cross the Eye Realm in either direction", checks);
Method naming = NamingService.class.getDeclaredMethod(
        "transport", ServerPlayer.class, LivingEntity.class);
naming.setAccessible(true);
check(realmRefuses(naming, a, b) && realmRefuses(naming, b, a),
        "Naming owner summoning cannot bypass the Eye Realm in either direction", checks);
// A squared distance under 0.01 means A returns within 0.1 block of its entry point, in the
// original level.
check(EyeRealm.leave(a, true) && a.level() == level
                && a.position().distanceToSqr(enteredFrom) < 0.01,
        "The fountain preserves its visitor's own entry point and height", checks);
            return Map.of("passed", checks.size(), "checks", checks);
        } finally {
            // Each probe is reset, then every eye it still owns in the server registry is freed,
            // its expansion state is forgotten, and it leaves the player list before being
            // discarded.
            for (var p : List.of(a, b)) {
                reset(p);
                for (String eye : EyeService.state(p).known) {
                    if (EyeRegistry.get(server).owns(p.getUUID(), eye)) {
                        EyeRegistry.get(server).free(eye);
                    }
                }
                DemonEyeExpansion.forget(p.getUUID());
                fixture(server, p, false);
                p.discard();
            }
        }
    }

    /** Replaces the gravity probe player near the host and reports the resulting gravity state. */
    public static Map<String, Object> gravityOwner(ServerPlayer host, boolean add, Vec3 offset,
                                                   int reserve) throws Exception {
        // Uses the same development-world guard as run.
        if (host == null || !Boolean.getBoolean("arcana.dev")
                || !host.server.getWorldData().getLevelName().startsWith("arcana_test_")) {
            throw new IllegalStateException("Use an isolated development test world.");
        }
        MinecraftServer server = host.server;
        // The old probe is cleared from the field before teardown begins. Calling with add false
        // only removes the probe and then reports.
        if (gravityProbe != null) {
            ServerPlayer p = gravityProbe;
            gravityProbe = null;
            reset(p);
            for (String eye : EyeService.state(p).known) {
                if (EyeRegistry.get(server).owns(p.getUUID(), eye)) {
                    EyeRegistry.get(server).free(eye);
                }
            }
            DemonEyeExpansion.forget(p.getUUID());
            fixture(server, p, false);
            p.discard();
        }
        if (add) {
            Vec3 at = host.position().add(offset);
            ServerPlayer p = player(server, host.serverLevel(), "GravityProbe", at);
            gravityProbe = p;
            // Yaw plus 180 turns the probe toward the host, with level pitch.
            p.moveTo(at.x, at.y, at.z, host.getYRot() + 180, 0);
            p.setOnGround(true);
            // The requested reserve replaces the 20000 set by player(). equip then refills mana
            // through reset.
            MagicServer.INSTANCE.profile(p).growth.reserve = reserve;
            equip(p, "gravity");
            open(p, "gravity");
        }
        // probeEP and open are reported only while a probe exists.
        var out = new LinkedHashMap<String, Object>();
        out.put("probe", gravityProbe != null);
        out.put("gravity", DemonEyeExpansion.gravity(host));
        out.put("hostEP", DemonEyeExpansion.ep(host));
        if (gravityProbe != null) {
            out.put("probeEP", DemonEyeExpansion.ep(gravityProbe));
            out.put("open", EyeService.state(gravityProbe).hasOpen("gravity"));
        }
        return out;
    }

    /**
     * Spawns the Fireball three blocks along +z from the target's eye, moving 4 blocks per tick
     * back toward it, with stored damage 4 and range 40.
     */
    private static ArcanaFireball shot(ServerLevel level, ServerPlayer owner, ServerPlayer target) {
        var shot = new ArcanaFireball(MagicContent.FIREBALL, level);
        shot.setOwner(owner);
        shot.setPos(target.getEyePosition().add(0, 0, 3));
        shot.setDeltaMovement(0, 0, -4);
        shot.getPersistentData().putFloat("arcana_damage", 4);
        shot.getPersistentData().putDouble("arcana_range", 40);
        level.addFreshEntity(shot);
        return shot;
    }

    /**
     * Returns true only when transport throws IllegalStateException with the exact Eye Realm
     * message. A normal return means the summon went through, so it yields false.
     */
    private static boolean realmRefuses(Method transport, ServerPlayer owner,
                                        ServerPlayer target) throws Exception {
        try {
            transport.invoke(null, owner, target);
            return false;
        } catch (InvocationTargetException refusal) {
            return refusal.getCause() instanceof IllegalStateException
                    && refusal.getCause().getMessage().equals("The Eye Realm seals this summon.");
        }
    }
}
