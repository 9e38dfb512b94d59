// Stand-in for DataFixerUpper's Type: a data-fixer type descriptor; block entity types take one (the mod passes null) and nothing here reads it.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
