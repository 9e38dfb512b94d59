// Stand-in for the player animation library's FirstPersonConfiguration: which arms, items and armour show in first person.
package com.zigythebird.playeranimcore.api.firstPerson;

public record FirstPersonConfiguration(boolean showRightArm, boolean showLeftArm, boolean showRightItem,
                                       boolean showLeftItem, boolean showArmor) {
}
