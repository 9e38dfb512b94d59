// Stand-in for Minecraft's AbstractTexture: a texture with its GL id; binding does nothing here.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int id = -1;

    public int getId() {
        if (id == -1) {
            synchronized (AbstractTexture.class) {
                // Counter ids, not GL-generated ones.
                id = nextId++;
            }
        }
        return id;
    }

    public void bind() {
        getId();
    }

    @Override
    public void close() {
    }
}
