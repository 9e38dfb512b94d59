package dev.arcana.magic.arts;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * Cast proxies: a server player that casts on behalf of a mob body. Each
 * proxy's UUID maps weakly to its body and to the proxy itself.
 */
public final class ArtsProxies {
    /**
     * Weak references let unloaded bodies and spent proxies be collected even when unbind is never
     * called.
     */
    private static final Map<UUID, WeakReference<LivingEntity>> BODIES = new ConcurrentHashMap<>();
    private static final Map<UUID, WeakReference<ServerPlayer>> PROXIES = new ConcurrentHashMap<>();

    /** Registers the real body behind a cast proxy. */
    public static void bind(ServerPlayer proxy, LivingEntity body) {
        BODIES.put(proxy.getUUID(), new WeakReference<>(body));
        PROXIES.put(proxy.getUUID(), new WeakReference<>(proxy));
    }

    /** Forgets a spent proxy's body. */
    public static void unbind(UUID proxy) {
        BODIES.remove(proxy);
        PROXIES.remove(proxy);
    }

    /** The proxy currently casting through this body, or null. */
    @Nullable
    public static ServerPlayer casterOf(LivingEntity body) {
        // A linear scan; only the first binding for this body is returned.
        for (var e : BODIES.entrySet())
            if (e.getValue().get() == body) {
                var ref = PROXIES.get(e.getKey());
                return ref == null ? null : ref.get();
            }
        return null;
    }

    /**
     * A player by UUID: an online player directly, or else the proxy with that
     * UUID while its body is still alive.
     */
    @Nullable
    public static ServerPlayer player(MinecraftServer server, UUID id) {
        ServerPlayer direct = server.getPlayerList().getPlayer(id);
        // Skips the proxy lookup cheaply when no proxy is bound.
        if (direct != null || PROXIES.isEmpty()) return direct;
        var ref = PROXIES.get(id);
        ServerPlayer p = ref == null ? null : ref.get();
        LivingEntity body = body(p);
        // A proxy whose body is dead or gone is treated as not online.
        return body != null && body.isAlive() ? p : null;
    }

    /** The mob body behind a cast proxy: bound and not removed — or null. */
    @Nullable
    public static LivingEntity body(@Nullable Entity caster) {
        // The empty check avoids a map lookup on every damage source when no proxies exist.
        if (!(caster instanceof ServerPlayer) || BODIES.isEmpty()) return null;
        var ref = BODIES.get(caster.getUUID());
        var b = ref == null ? null : ref.get();
        return b == null || b.isRemoved() ? null : b;
    }

    /** What a spell from a body may touch: alive, attackable, in the same level
     *  and not of the body's own kind. Armor stands, creative players and other
     *  proxies are spared. */
    public static boolean enemy(LivingEntity body, LivingEntity e) {
        return e != body && e.isAlive() && !e.isRemoved() && !e.isSpectator() && !e.isInvulnerable()
                && e.level() == body.level() && e.getType() != body.getType()
                && !(e instanceof ArmorStand)
                && body(e) == null // never another caster's proxy
                && !(e instanceof Player p && p.isCreative());
    }

    private ArtsProxies() {}
}
