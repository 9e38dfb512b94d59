// Stand-in for software.bernie.geckolib.model.data.EntityModelData, which can't be had here.
package software.bernie.geckolib.model.data;

public class EntityModelData {
}
