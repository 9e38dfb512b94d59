// Stand-in for Minecraft's DamageType: a kind of damage, by its message id and the exhaustion it causes.
package net.minecraft.world.damagesource;

public final class DamageType {
    private final String msgId;
    private final float exhaustion;

    public DamageType(String msgId, float exhaustion) {
        this.msgId = msgId;
        this.exhaustion = exhaustion;
    }

    /**
     * Unlike Minecraft, the exhaustion is stored but has no accessor.
     */
    public String msgId() { return msgId; }

    @Override
    public String toString() { return "DamageType[" + msgId + "]"; }
}
