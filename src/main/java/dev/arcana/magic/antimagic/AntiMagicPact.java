/*
 * Runs a ritual in which thrown offering items that sink into Nether lava raise a player's stored
 * stage, and the last one summons a vision that offers a bargain. It also drains a full mana
 * reserve into a heart, lets a bonded player tear spell books for depth, and undoes a bond through
 * absolution. Two static maps carry state between events: TOSSED is filled by tossed() and drained
 * on each server tick, and WAITING is set by bargain() and consumed by answer(), ask(), forget(),
 * unanswered() and logout. Both maps are cleared when the server stops, while the three counters
 * keep running for debug().
 */
package dev.arcana.magic.antimagic;

import static dev.arcana.text.ArcanaText.num;
import static dev.arcana.text.ArcanaText.tr;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.ProgressionContent;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ofrendas arrojadas a la lava del Nether, el trato con la vision que aparece
 * tras la tercera, el llenado del corazon, los libros que rasga el Anti-Mago y
 * la absolucion.
 */
@EventBusSubscriber(modid = "arcana")
public final class AntiMagicPact {

    /** Plazo para contestar al trato. */
    public static final int BARGAIN_TICKS = 90 * 20;

    /** Cuanto se vigila una ofrenda arrojada. */
    public static final int WATCH_TICKS = 60 * 20;

    /** Reserva minima para llenar el corazon. */
    public static final double HEART_MAGICULE = 2000.0;

    /** Distancia maxima entre quien arroja y la ofrenda. */
    public static final double REACH = 32.0;

    /**
     * Inner colour of whispered text; the outer line in whisper() uses a darker red.
     */
    private static final int WHISPER = 0xB3141F;
    private static final int GOLD = 0xF2E6B8;

    /** Una ofrenda arrojada, quien la tiro y hasta cuando se vigila. */
    private record Toss(ItemEntity item, UUID thrower, long until) {}

    /** Lo que la lava tiene para llevarse. */
    private static final Map<UUID, Toss> TOSSED = new HashMap<>();

    /** Jugador → vision que espera su respuesta. */
    private static final Map<UUID, UUID> WAITING = new HashMap<>();

    /**
     * Running totals reported by debug(): taken counts accepted offerings, refused counts every
     * spit() call, including offerings from bonded players, and bargains counts every opened
     * bargain; stopped() does not reset them.
     */
    private static int taken, refused, bargains;

    /**
     * Holds only static handlers and helpers, so it is never instantiated.
     */
    private AntiMagicPact() {
    }

    /* ------------------------ la lava come ------------------------ */

    @SubscribeEvent
    public static void tossed(ItemTossEvent event) {
        // Offering items and ServerPlayer throwers are the only tosses that get tracked.
        ItemEntity item = event.getEntity();
        // Keying by the item entity's UUID means a second event for the same entity replaces its
        // entry instead of adding a duplicate.
        if (!(item.getItem().getItem() instanceof AntiMagicContent.Offering) || !(event.getPlayer() instanceof ServerPlayer p)) {
            return;
        }
        /* Cada ofrenda tiene su propio plazo. */
        TOSSED.put(item.getUUID(), new Toss(item, p.getUUID(), p.server.getTickCount() + WATCH_TICKS));
    }

    /**
     * Runs after every server tick and owns the whole lifecycle of a tracked toss: it drops it,
     * spits it back or hands it to offer().
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Nothing is watched most of the time, so the usual tick costs a single map check.
        if (TOSSED.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Entries are removed through the iterator so the map can shrink while it is being walked.
        Guard.run("Anti-Magic (pact)", () -> {
            long now = server.getTickCount();
            Iterator<Toss> iterator = TOSSED.values().iterator();
            while (iterator.hasNext()) {
                Toss toss = iterator.next();
                ItemEntity item = toss.item();
                // An entry is dropped once the item is gone or its window has passed; for example,
                // tossed at tick 5000, until is 6200, so it is kept through tick 6200 and removed
                // at 6201.
                if (item.isRemoved() || now > toss.until()) {
                    iterator.remove();
                } else if (item.isInLava()) {
                    // Removed before handling, so a spat-back item is not processed again unless
                    // it is thrown anew.
                    iterator.remove();
                    // Lava outside the Nether refuses the offering without aiming it at anyone.
                    if (item.level().dimension() != Level.NETHER) {
                        spit(item, null);
                        continue;
                    }
                    ServerPlayer p = server.getPlayerList().getPlayer(toss.thrower());
                    // The thrower must be online, in the same level and within 32 blocks; the
                    // check compares squared distance against 1024 to avoid a square root.
                    if (p == null || p.level() != item.level() || p.distanceToSqr(item) > 32 * 32) {
                        spit(item, null);
                    } else {
                        offer(p, item);
                    }
                }
            }
        });
    }

    /**
     * Decides whether a lava-touching offering is accepted, then advances the soul's stage or
     * opens the bargain.
     */
    private static void offer(ServerPlayer p, ItemEntity item) {
        // Re-checks the stack's type here, which both binds offering and guards against the stack
        // having changed since the toss.
        if (!(item.getItem().getItem() instanceof AntiMagicContent.Offering offering)) {
            return;
        }
        // The soul comes from the server-wide saved data, so every change below is followed by
        // data.changed().
        AntiMagicData data = AntiMagicData.get(p.server);
        AntiMagicData.Soul soul = data.soul(p.getUUID());
        if (soul.bond != AntiMagicData.Bond.NONE) {
            /* Ya tiene un vinculo: la ofrenda se devuelve. */
            whisper(p, tr("arcana.anti_magic.pact.already_yours"));
            spit(item, p);
            return;
        }
        /*
         * Las dos primeras ofrendas solo se aceptan en orden; la tercera, desde la
         * etapa 2 en adelante.
         */
        boolean fits = offering.stage == 3 ? soul.stage >= 2 : soul.stage == offering.stage - 1;
        if (!fits) {
            // A soul at stage 1 throwing offering 1 hears it was already given; a soul at stage 0
            // throwing offering 2 hears not yet.
            whisper(p, tr(soul.stage >= offering.stage ? "arcana.anti_magic.pact.given_already" : "arcana.anti_magic.pact.not_yet"));
            spit(item, p);
            return;
        }
        // This cast holds because tick() only reaches offer() for an item in the Nether, on the
        // server.
        ServerLevel level = (ServerLevel) item.level();
        Vec3 at = item.position();
        // The item is consumed before any state changes, so a later failure cannot leave it in the
        // world to be used again.
        item.discard();
        taken++;
        flare(level, at, offering.stage);
        // Offerings 1 and 2 only record the stage and sync it to the client; no vision appears.
        if (offering.stage < 3) {
            soul.stage = offering.stage;
            data.changed();
            AntiMagic.sync(p, true);
            whisper(p, tr(offering.stage == 1 ? "arcana.anti_magic.pact.ember" : "arcana.anti_magic.pact.halo"));
            return;
        }
        /* Tercera ofrenda: la vision aparece junto a donde cayo, del lado opuesto al jugador. */
        soul.stage = 3;
        data.changed();
        // Horizontal direction from player to item; if the player stands on it, the look direction
        // is used, and if that is also flat, the vision spawns at the landing point itself instead
        // of 1.5 blocks beyond.
        Vec3 away = at.subtract(p.position()).multiply(1, 0, 1);
        away = away.lengthSqr() < 1.0E-4 ? p.getLookAngle().multiply(1, 0, 1) : away;
        bargain(p, level, away.lengthSqr() < 1.0E-4 ? at : at.add(away.normalize().scale(1.5)));
    }

    /** Devuelve la ofrenda hacia arriba, y hacia el jugador si lo hay. */
    private static void spit(ItemEntity item, ServerPlayer toward) {
        // Counted even when the push goes nowhere in particular.
        refused++;
        // Example: with a player due east, push becomes (0.35, 0.7, 0) after the normalized
        // horizontal offset is scaled; with no player it stays straight up.
        Vec3 push = new Vec3(0.0, 0.7, 0.0);
        if (toward != null) {
            Vec3 to = toward.position().subtract(item.position()).multiply(1, 0, 1);
            if (to.lengthSqr() > 1.0E-4) {
                push = push.add(to.normalize().scale(0.35));
            }
        }
        item.setDeltaMovement(push);
        // A 10-tick pickup delay keeps the returned item from being grabbed the moment it lands.
        item.setPickUpDelay(10);
        // Marks the entity so its new velocity is sent to clients.
        item.hurtMarked = true;
        if (item.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.LAVA, item.getX(), item.getY() + 0.2, item.getZ(), 6, 0.2, 0.1, 0.2, 0.0);
        }
    }

    /**
     * Effect size grows with stage: lava, flame and smoke counts are 20, 26 and 16 at stage 1 and
     * 32, 42 and 28 at stage 3; the heartbeat only plays from stage 2.
     */
    private static void flare(ServerLevel level, Vec3 at, int stage) {
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y + 0.3, at.z, 14 + stage * 6, 0.4, 0.2, 0.4, 0.0);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y + 0.4, at.z, 18 + stage * 8, 0.35, 0.9, 0.35, 0.04);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.8, at.z, 10 + stage * 6, 0.4, 0.8, 0.4, 0.02);
        sound(level, at, SoundEvents.FIRECHARGE_USE, 1.2F, 0.5F);
        sound(level, at, SoundEvents.SOUL_ESCAPE.value(), 1.6F, 0.6F);
        if (stage >= 2) {
            sound(level, at, SoundEvents.WARDEN_HEARTBEAT, 2.0F, 0.6F);
        }
    }

    /* ------------------------ el ojo habla ------------------------ */

    private static void bargain(ServerPlayer p, ServerLevel level, Vec3 at) {
        // Opens the bargain: spawns the vision, records the player as waiting and sends the client
        // the countdown.
        LuciferVision vision = AntiMagicContent.VISION.create(level);
        /* Sin vision, la espera se registra igual, con un UUID nulo. */
        int id = -1;
        if (vision != null) {
            // The vision stands 0.9 above the floor of the given height, so callers pass a point
            // near the ground.
            vision.moveTo(at.x, Math.floor(at.y) + 0.9, at.z, 0.0F, 0.0F);
            vision.speakTo(p);
            level.addFreshEntity(vision);
            id = vision.getId();
            // A player can hold only one pending bargain; the vision it replaces is ended, but
            // only if it is found in this same level.
            UUID old = WAITING.put(p.getUUID(), vision.getUUID());
            if (old != null && level.getEntity(old) instanceof LuciferVision stale) {
                stale.end();
            }
        } else {
            // With no vision the entry still marks the player as waiting, so answer() still
            // applies the reply even though it finds no vision to end.
            WAITING.put(p.getUUID(), new UUID(0L, 0L));
        }
        bargains++;
        sound(level, at, SoundEvents.WITHER_SPAWN, 0.5F, 0.5F);
        sound(level, at, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value(), 2.0F, 0.7F);
        whisper(p, tr("arcana.anti_magic.pact.bargain"));
        // The countdown is sent in whole seconds, 1800 / 20 = 90, with id -1 when no vision
        // exists.
        AntiMagicPackets.send(p, new AntiMagicPackets.Bargain(id, BARGAIN_TICKS / 20));
    }

    /** Abre el trato al momento, cuatro bloques delante del jugador. */
    static void bargainNow(ServerPlayer p) {
        // Opens the bargain directly, four blocks ahead of the player on the horizontal plane.
        Vec3 ahead = p.getLookAngle().multiply(1, 0, 1);
        // Looking straight up or down leaves no horizontal component, so the direction falls back
        // to +Z.
        ahead = ahead.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : ahead.normalize();
        Vec3 at = p.position().add(ahead.scale(4.0));
        // The height passed in is one block under the player's floor minus 0.9; bargain() then
        // floors it and adds 0.9 again, so a player at y 64.5 gives 63.1 here and a vision at
        // 63.9.
        bargain(p, p.serverLevel(), new Vec3(at.x, Math.floor(p.getY()) - 0.9, at.z));
    }

    /** Aplica la respuesta del jugador al trato. */
    static void answer(ServerPlayer p, String answer) {
        // Removing the entry first makes each bargain answerable once; a repeated reply finds
        // nothing and returns.
        UUID visionId = WAITING.remove(p.getUUID());
        if (visionId == null) {
            return;
        }
        /* La vision puede estar en el nivel del jugador o en el Nether. */
        if (p.serverLevel().getEntity(visionId) instanceof LuciferVision vision) {
            vision.end();
        } else if (p.server.getLevel(Level.NETHER) instanceof ServerLevel nether
                && nether.getEntity(visionId) instanceof LuciferVision netherVision) {
            netherVision.end();
        }
        AntiMagicData data = AntiMagicData.get(p.server);
        AntiMagicData.Soul soul = data.soul(p.getUUID());
        // A player who is already bonded gets no further effect, though the vision above has still
        // been ended.
        if (soul.bond != AntiMagicData.Bond.NONE) {
            return;
        }
        ServerLevel level = p.serverLevel();
        // Only the exact strings power and more have an effect.
        switch (answer) {
            case "power" -> {
                whisper(p, tr("arcana.anti_magic.pact.power"));
                AntiMagic.become(p);
                level.sendParticles(ParticleTypes.SQUID_INK, p.getX(), p.getY() + 1.0, p.getZ(), 40, 0.5, 0.8, 0.5, 0.05);
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.getX(), p.getY() + 1.0, p.getZ(), 30, 0.6, 0.9, 0.6, 0.03);
                sound(level, p.position(), SoundEvents.WARDEN_EMERGE, 1.0F, 0.7F);
                MagicServer.notice(p, "INFO", tr("arcana.anti_magic.pact.power.notice"));
            }
            case "more" -> {
                // Choosing more marks the soul without making the player an anti-mage, then syncs
                // the change and refreshes their presence.
                soul.bond = AntiMagicData.Bond.MARKED;
                data.changed();
                AntiMagic.sync(p, true);
                MagicServer.INSTANCE.presence(p);
                whisper(p, tr("arcana.anti_magic.pact.more"));
                level.sendParticles(ParticleTypes.CRIMSON_SPORE, p.getX(), p.getY() + 1.0, p.getZ(), 50, 0.5, 0.9, 0.5, 0.02);
                sound(level, p.position(), SoundEvents.WITHER_AMBIENT, 0.8F, 0.5F);
                MagicServer.notice(p, "INFO", tr("arcana.anti_magic.pact.more.notice"));
            }
            /* Cualquier otra respuesta no cambia nada. */
            default -> whisper(p, tr("arcana.anti_magic.pact.nothing"));
        }
    }

    /** Reabre la pregunta con el tiempo que le queda a la vision. */
    static void ask(ServerPlayer p, LuciferVision vision) {
        // Only a player whose pending entry points at this exact vision can reopen its question.
        UUID waiting = WAITING.get(p.getUUID());
        if (waiting == null || !waiting.equals(vision.getUUID())) {
            return;
        }
        // Remaining ticks come from the vision's age; for example, born 1000 ticks ago, 800 are
        // left and 40 seconds are sent.
        long left = BARGAIN_TICKS - (vision.level().getGameTime() - vision.born());
        // With a second or less left, the question is not reopened.
        if (left <= 20L) {
            return;
        }
        whisper(p, tr("arcana.anti_magic.pact.well"));
        AntiMagicPackets.send(p, new AntiMagicPackets.Bargain(vision.getId(), (int) (left / 20L)));
    }

    /** Olvida la espera solo si sigue apuntando a esta vision. */
    static void forget(UUID player, UUID vision) {
        // The two-argument remove deletes the entry only while it still maps to this vision, so an
        // old vision ending cannot cancel a newer bargain.
        WAITING.remove(player, vision);
    }

    /** El plazo se acabo sin respuesta. */
    static void unanswered(ServerPlayer p) {
        // The whisper is sent only if a bargain was actually pending.
        if (WAITING.remove(p.getUUID()) != null) {
            whisper(p, tr("arcana.anti_magic.pact.unanswered"));
        }
    }

    /* ------------------------ verterlo al Maniqui ------------------------ */

    /**
     * Vacia la reserva entera del jugador en el corazon. Hace falta una reserva
     * maxima de al menos HEART_MAGICULE y tenerla llena; un Anti-Mago no puede.
     */
    static boolean fill(ServerPlayer p) {
        // Anti-mages are refused before any mana is read.
        if (AntiMagic.antiMage(p)) {
            MagicServer.notice(p, "ERROR", tr("arcana.anti_magic.heart.anti_mage"));
            return false;
        }
        // The value returned by refresh is used as the current reserve and compared against the
        // maximum.
        double max = ManaPool.maximum(p);
        double now = ManaPool.refresh(p);
        if (max < HEART_MAGICULE) {
            // Amounts are truncated for display, so a maximum of 1999.7 is shown as 1999.
            MagicServer.notice(p, "ERROR", tr("arcana.anti_magic.heart.too_small", num((int) max)));
            return false;
        }
        // A shortfall of up to one point still counts as full; with a maximum of 2500, 2499.2
        // passes and 2498.9 fails.
        if (now < max - 1.0) {
            MagicServer.notice(p, "ERROR",
                    tr("arcana.anti_magic.heart.not_full", num((int) now), num((int) max)));
            return false;
        }
        // The whole reserve is spent, not just HEART_MAGICULE.
        ManaPool.set(p, 0.0);
        /* El HUD del cliente no se entera del vaciado si no se le avisa. */
        MagicServer.INSTANCE.sync(p, false);
        ServerLevel level = p.serverLevel();
        level.sendParticles(ParticleTypes.SOUL, p.getX(), p.getY() + 1.1, p.getZ(), 20, 0.4, 0.5, 0.4, 0.03);
        sound(level, p.position(), SoundEvents.WARDEN_HEARTBEAT, 1.6F, 0.8F);
        sound(level, p.position(), SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.5F, 0.6F);
        MagicServer.notice(p, "INFO", tr("arcana.anti_magic.heart.filled"));
        return true;
    }

    /* ------------------------ libros rasgados ------------------------ */

    @SubscribeEvent
    public static void tear(PlayerInteractEvent.RightClickItem event) {
        // Only server-side anti-mages reach this point; everyone else uses books normally.
        if (!(event.getEntity() instanceof ServerPlayer p) || !AntiMagic.antiMage(p)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        Tome tome = torn(stack);
        if (tome == null) {
            return;
        }
        // Cancelling with SUCCESS stops the book's own use and still reports the click as handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        Guard.run("Anti-Magic", p, () -> {
            MagicCatalog.Spell spell = tome.spell();
            double gain = depthOf(tome.rank());
            AntiMagicData data = AntiMagicData.get(p.server);
            AntiMagicData.Soul soul = data.soul(p.getUUID());
            // Depth and the torn count are saved before the stack is spent.
            soul.depth += gain;
            soul.torn++;
            data.changed();
            /* Copia antes de gastarla: la usan las particulas y el registro de hechizos. */
            ItemStack copy = stack.copy();
            // Creative-mode players keep the book.
            if (!p.getAbilities().instabuild) {
                stack.shrink(1);
            }
            ServerLevel level = p.serverLevel();
            // A point just in front of and below the eyes, where the effects appear.
            Vec3 hand = p.getEyePosition().add(p.getLookAngle().scale(0.7)).add(0.0, -0.3, 0.0);
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, copy), hand.x, hand.y, hand.z, 18, 0.2, 0.2, 0.2, 0.08);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLACK_CONCRETE.defaultBlockState()),
                    hand.x, hand.y, hand.z, 12, 0.25, 0.25, 0.25, 0.1);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, hand.x, hand.y, hand.z, 6, 0.15, 0.15, 0.15, 0.02);
            sound(level, hand, SoundEvents.BOOK_PAGE_TURN, 1.4F, 0.5F);
            sound(level, hand, SoundEvents.FIRECHARGE_USE, 0.5F, 1.6F);
            AntiMagic.sync(p, true);
            // Depth is rounded for display only; the stored value keeps its fraction.
            String depth = num(Math.round(soul.depth));
            p.displayClientMessage((spell == null ? tr("arcana.anti_magic.tear.tome", depth)
                    : tr("arcana.anti_magic.tear.spell", ArcanaText.spell(spell), depth))
                    .withStyle(s -> s.withColor(0xE0283A)), true);
            // The copy is read because the original stack may now be empty after shrinking.
            AntiMagicVersions.tore(p, spells(copy));
        });
    }

    /** Lo que se rasga: el hechizo, si se conoce, y su rango. */
    record Tome(MagicCatalog.Spell spell, MagicCatalog.Rank rank) {
    }

    /**
     * Lee el libro que se rasga; null si no se puede. Un tomo cuenta por su
     * hechizo de mayor rango.
     */
    static Tome torn(ItemStack stack) {
        // Returns null for anything that cannot be torn, which tear() treats as do nothing.
        MagicCatalog catalog = MagicCatalog.INSTANCE;
        if (stack.getItem() instanceof ProgressionContent.RankedBook) {
            // A ranked book holding a known spell counts at that spell's rank.
            MagicCatalog.Spell spell = SpellBooks.spell(catalog.data(), SpellBooks.stored(stack));
            if (spell != null) {
                return new Tome(spell, spell.rank());
            }
            // Otherwise the rank comes from the registry path; for example, rank SAINT matches
            // book_saint.
            String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
            for (MagicCatalog.Rank rank : MagicCatalog.Rank.values()) {
                if (path.equals("book_" + rank.name().toLowerCase(Locale.ROOT))) {
                    return new Tome(null, rank);
                }
            }
            return null;
        }
        // The contract item, the primer tome and tomes with no spells are never torn.
        if (stack.getItem() instanceof MagicContent.TomeItem item && !item.book().equals("arcana:contract")) {
            MagicCatalog.Tome book = catalog.tome(item.book(stack));
            if (book == null || book.id().equals("arcana:primer") || book.spells().isEmpty()) {
                return null;
            }
            /* El tomo vale por su hechizo de mayor rango. */
            MagicCatalog.Spell best = null;
            for (String id : book.spells()) {
                MagicCatalog.Spell spell = catalog.spell(id);
                // Comparison is by rank ordinal with a strict greater-than, so among equal ranks
                // the first listed spell is kept.
                if (spell != null && (best == null || spell.rank().ordinal() > best.rank().ordinal())) {
                    best = spell;
                }
            }
            // If none of the tome's ids resolve to a known spell, the tome cannot be torn.
            return best == null ? null : new Tome(best, best.rank());
        }
        return null;
    }

    /** Los hechizos que trae escritos el libro. */
    static List<String> spells(ItemStack stack) {
        // Lists spell ids without torn()'s exclusions, so it also lists contract or primer
        // contents when asked.
        MagicCatalog catalog = MagicCatalog.INSTANCE;
        if (stack.getItem() instanceof ProgressionContent.RankedBook) {
            MagicCatalog.Spell spell = SpellBooks.spell(catalog.data(), SpellBooks.stored(stack));
            return spell == null ? List.of() : List.of(spell.id());
        }
        if (stack.getItem() instanceof MagicContent.TomeItem item) {
            MagicCatalog.Tome book = catalog.tome(item.book(stack));
            // The list is copied so later changes to the catalog's tome do not reach the caller.
            return book == null ? List.of() : List.copyOf(book.spells());
        }
        return List.of();
    }

    /** Profundidad que gana el Anti-Mago por rango; GOD y PRIMORDIAL pesan lo mismo. */
    static double depthOf(MagicCatalog.Rank rank) {
        // Each rank doubles the one below; the switch has no default and covers every rank, so a
        // new rank will not compile until it is given a value here.
        return switch (rank) {
            case BEGINNER -> 25.0;
            case INTERMEDIATE -> 50.0;
            case ADVANCED -> 100.0;
            case SAINT -> 200.0;
            case KING -> 400.0;
            case EMPEROR -> 800.0;
            case GOD, PRIMORDIAL -> 1600.0;
        };
    }

    /* ------------------------ la absolucion ------------------------ */

    /**
     * Deshace el vinculo del jugador: un Anti-Mago se suelta, un marcado se
     * desmarca. False si no tiene ninguno.
     */
    static boolean absolve(ServerPlayer p) {
        AntiMagicData data = AntiMagicData.get(p.server);
        // peek may return null, which counts the same as having no bond.
        AntiMagicData.Soul soul = data.peek(p.getUUID());
        if (soul == null || soul.bond == AntiMagicData.Bond.NONE) {
            return false;
        }
        ServerLevel level = p.serverLevel();
        // Anti-mages are released through AntiMagic; any other bond is simply cleared here, then
        // synced and presence refreshed.
        if (soul.bond == AntiMagicData.Bond.ANTI) {
            AntiMagic.release(p);
            MagicServer.notice(p, "INFO", tr("arcana.anti_magic.absolution.unmade"));
        } else {
            soul.bond = AntiMagicData.Bond.NONE;
            data.changed();
            AntiMagic.sync(p, true);
            MagicServer.INSTANCE.presence(p);
            MagicServer.notice(p, "INFO", tr("arcana.anti_magic.absolution.unmarked"));
        }
        level.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 1.0, p.getZ(), 40, 0.5, 0.9, 0.5, 0.05);
        p.displayClientMessage(tr("arcana.anti_magic.absolution.light").withStyle(s -> s.withColor(GOLD)), true);
        return true;
    }

    /* ------------------------ texto y sonido ------------------------ */

    /** Susurro en el chat, en cursiva. */
    static void whisper(ServerPlayer p, Component text) {
        // The message is wrapped in the whisper template: the inner text uses WHISPER and the
        // frame a darker red, both italic.
        p.sendSystemMessage(tr("arcana.anti_magic.whisper", text.copy().withStyle(s -> s.withColor(WHISPER).withItalic(true)))
                .withStyle(s -> s.withColor(0x7A0C14).withItalic(true)));
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // A null player here sends the sound to everyone nearby, the caller included.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * A player who logs out loses any pending bargain, so a later answer from them does nothing.
     */
    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        WAITING.remove(event.getEntity().getUUID());
    }

    /**
     * The maps are static and can outlive a server in the same process, so they are emptied to
     * drop entity references from a stopped world.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        TOSSED.clear();
        WAITING.clear();
    }

    /**
     * Map.of builds an immutable snapshot of current sizes and counters.
     */
    public static Map<String, Object> debug(MinecraftServer server) {
        return Map.of("watched", TOSSED.size(), "waiting", WAITING.size(),
                "taken", taken, "refused", refused, "bargains", bargains);
    }

}
