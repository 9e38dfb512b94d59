// Stand-in for Minecraft's ClientLevel: the client's copy of a level (entities, blocks, time) as the server sent it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionType dimensionType,
            RegistryAccess registryAccess, GameRules gameRules) {
        super(dimension, dimensionType, registryAccess, true, gameRules);
        this.connection = connection;
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof AbstractClientPlayer p) players.add(p);
        return players;
    }

    public void setTimeFromServer(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        setDayTime(dayTime);
    }

    /** One client tick: time moves on and every entity that is not riding ticks, then its riders (through tickPassenger). */
    public void tick() {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) setDayTime(getDayTime() + 1);
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved() || entity.isPassenger()) continue;
            entity.tick();
            for (Entity passenger : entity.getPassengers()) tickPassenger(entity, passenger);
        }
        purgeRemoved();
    }

    /** A rider's tick, following its vehicle; its own riders follow it. */
    public void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.rideTick();
        for (Entity rider : passenger.getPassengers()) tickPassenger(passenger, rider);
    }

    /** How bright a face turned this way is drawn (unshaded faces are full bright). */
    public float getShade(Direction direction, boolean shade) {
        // The dimension's constant ambient light is ignored here; where it is on, the game gives
        // 0.9 for unshaded faces and for up and down.
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    /** NeoForge's shade for any normal: the face shades mixed by the squared normal's parts. */
    public float getShade(float normalX, float normalY, float normalZ, boolean shade) {
        if (!shade) return 1.0F;
        float x = normalX * normalX;
        float y = normalY * normalY;
        float z = normalZ * normalZ;
        float up = getShade(normalY > 0.0F ? Direction.UP : Direction.DOWN, true);
        return Math.min(1.0F, x * getShade(Direction.EAST, true) + y * up + z * getShade(Direction.NORTH, true));
    }

    /** Adds an entity the server sent (or the local player). */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    /** Marks a chunk section and its neighbours for a mesh rebuild (meshes are not built here). */
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
        Minecraft.getInstance().levelRenderer.setSectionDirtyWithNeighbors(sectionX, sectionY, sectionZ);
    }

    /** The block-breaking particles (particles are not made here). */
    public void addDestroyBlockEffect(BlockPos pos, BlockState state) {
    }

    /** Leaving the level: every entity is dropped from the client's copy. */
    public void disconnect() {
        // The game's disconnect closes the connection; this one only drops the entities.
        for (Entity entity : getAllEntities()) removeEntityFromStore(entity);
    }
}
