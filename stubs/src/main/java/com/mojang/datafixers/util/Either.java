// Stand-in for com.mojang.datafixers.util.Either, which can't be had here.
package com.mojang.datafixers.util;

public class Either<T, U> {
}
