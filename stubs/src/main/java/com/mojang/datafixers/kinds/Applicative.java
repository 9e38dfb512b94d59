// Stand-in for DataFixerUpper's Applicative: combines several F-values into one with a function (used by Products).
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    interface Mu extends K1 {
    }

    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> build);
}
