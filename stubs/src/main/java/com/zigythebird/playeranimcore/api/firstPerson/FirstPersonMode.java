// Stand-in for com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode, which can't be had here.
package com.zigythebird.playeranimcore.api.firstPerson;

public class FirstPersonMode {
}
