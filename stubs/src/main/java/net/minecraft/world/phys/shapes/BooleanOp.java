// Stand-in for Minecraft 1.21.1 (net.minecraft.world.phys.shapes): holds only what this mod calls.
package net.minecraft.world.phys.shapes;

/** Combines "inside first" and "inside second" into "inside result". */
@FunctionalInterface
public interface BooleanOp {
    BooleanOp FALSE = (a, b) -> false;
    BooleanOp ONLY_SECOND = (a, b) -> b && !a;
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;
    BooleanOp NOT_SAME = (a, b) -> a != b;
    BooleanOp AND = (a, b) -> a && b;
    BooleanOp FIRST = (a, b) -> a;
    BooleanOp SECOND = (a, b) -> b;
    BooleanOp OR = (a, b) -> a || b;

    boolean apply(boolean first, boolean second);
}
