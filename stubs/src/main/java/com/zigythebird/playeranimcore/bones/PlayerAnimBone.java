// Stand-in for com.zigythebird.playeranimcore.bones.PlayerAnimBone, which can't be had here.
package com.zigythebird.playeranimcore.bones;

public class PlayerAnimBone {
}
