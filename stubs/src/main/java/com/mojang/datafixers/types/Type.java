// Stand-in for DataFixerUpper (used by Minecraft 1.21.1): holds only what this mod calls.
package com.mojang.datafixers.types;

/** A data-fixer type; the mod only ever passes null (BlockEntityType.Builder.build(null)). */
public abstract class Type<A> {
}
