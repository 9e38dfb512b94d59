// Stand-in for net.neoforged.neoforge.client.model.data.ModelData, which can't be had here.
package net.neoforged.neoforge.client.model.data;

public class ModelData {
}
