// Stand-in for Minecraft's EntitySelector: a parsed target (a player name, a UUID, or @p/@a/@e/@s/@r) found among the server's entities.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public enum Order {
        ARBITRARY,
        NEAREST,
        RANDOM
    }

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean currentEntity;
    private final String playerName;
    private final UUID entityUUID;
    private final Order order;

    public EntitySelector(int maxResults, boolean includesEntities, boolean currentEntity, String playerName, UUID entityUUID, Order order) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.currentEntity = currentEntity;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.order = order;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean includesEntities() {
        return includesEntities;
    }

    public boolean isSelfSelector() {
        return currentEntity;
    }

    /**
     * No permission check is made here, unlike Minecraft, which rejects @-selectors from sources
     * without the needed permission level. There are also no filters on range, type, tags or the
     * like, and searches cover every level.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (player != null) found.add(player);
            return found;
        }
        if (entityUUID != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity entity = level.getEntity(entityUUID);
                if (entity != null) {
                    found.add(entity);
                    break;
                }
            }
            return found;
        }
        if (currentEntity) {
            if (source.getEntity() != null) found.add(source.getEntity());
            return found;
        }
        if (includesEntities) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (entity.isAlive()) found.add(entity);
                }
            }
        } else {
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                if (player.isAlive()) found.add(player);
            }
        }
        Vec3 origin = source.getPosition();
        if (order == Order.NEAREST) found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(origin.x, origin.y, origin.z)));
        if (order == Order.RANDOM) Collections.shuffle(found);
        return found.size() > maxResults ? found.subList(0, maxResults) : found;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (found.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return found.getFirst();
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return found.getFirst();
    }
}
