// Stand-in for com.zigythebird.playeranimcore.molang.MolangLoader, which can't be had here.
package com.zigythebird.playeranimcore.molang;

public class MolangLoader {
}
