// Stand-in for Minecraft's DiggerItem: a tiered tool that mines one tag of blocks fast.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.Block;

public class DiggerItem extends TieredItem {
    public DiggerItem(Tier tier, TagKey<Block> mineable, Properties properties) {
        super(tier, properties.component(DataComponents.TOOL, new Tool(List.of(
                Tool.Rule.deniesDrops(tier.getIncorrectBlocksForDrops()),
                Tool.Rule.minesAndDrops(mineable, tier.getSpeed())), 1.0F, 1)));
    }
}
