// Stand-in for Minecraft's EnderDragon: the dragon, with its body parts, its trail of past positions, wing flap and its fight.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;

public class EnderDragon extends Mob implements Enemy {
    public final double[][] positions = new double[64][3];
    public int posPointer = -1;
    public float oFlapTime;
    public float flapTime;
    private final EnderDragonPart[] subEntities;
    private EndDragonFight dragonFight;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        subEntities = new EnderDragonPart[] {new EnderDragonPart(this, "head", 1.0f, 1.0f), new EnderDragonPart(this, "body", 5.0f, 3.0f),
                new EnderDragonPart(this, "wing", 4.0f, 2.0f), new EnderDragonPart(this, "wing", 4.0f, 2.0f)};
        noPhysics = true;
    }

    public EndDragonFight getDragonFight() { return dragonFight; }

    @Override
    public boolean isMultipartEntity() { return true; }

    // Keeps a ring of recent positions (for the neck and tail), flaps, and carries the parts along.
    @Override
    public void aiStep() {
        oFlapTime = flapTime;
        flapTime += 0.1f;
        if (posPointer < 0) {
            for (double[] p : positions) {
                p[0] = getYRot();
                p[1] = getY();
            }
        }
        if (++posPointer == positions.length) posPointer = 0;
        positions[posPointer][0] = getYRot();
        positions[posPointer][1] = getY();
        super.aiStep();
        // All parts sit at the dragon's own position, whereas Minecraft places the head, body and
        // wings at offsets around it.
        for (EnderDragonPart part : subEntities) part.setPos(getX(), getY(), getZ());
    }
}
