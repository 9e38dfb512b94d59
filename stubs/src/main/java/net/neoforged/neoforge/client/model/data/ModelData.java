// Stand-in for NeoForge's ModelData: extra per-block data handed to a model when it is drawn; EMPTY carries none.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
