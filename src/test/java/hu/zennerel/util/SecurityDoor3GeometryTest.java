/*
 * Checks SecurityDoor3Geometry and SecurityDoor3Mount directly, without booting a Game. For every
 * mount and horizontal facing, the closed door covers seven cells in a line from the origin along
 * the mount direction. The panel is two pixels thick and turns with the mount, and poses run from
 * 0 to 60 while opening and from 61 to 120 while closing. Proxy shapes keep all seven cells while
 * the open passage is empty. along() builds the expected cell sets, and EPS absorbs floating-point
 * error in shape bounds.
 */
package hu.zennerel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class SecurityDoor3GeometryTest {
    private static final double EPS = 1.0e-9;

    /**
     * Gives the cells 0 through count − 1 steps from the origin toward mount, e.g. along(UP, 3)
     * gives 0 0 0, 0 1 0 and 0 2 0.
     */
    private static Set<BlockPos> along(Direction mount, int count) {
        Set<BlockPos> cells = new HashSet<>();
        for (int i = 0; i < count; i++) cells.add(BlockPos.ZERO.relative(mount, i));
        return cells;
    }

    @Test
    void closedDoorFillsSevenCellsAlongEveryMount() {
        for (Direction mount : Direction.values()) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                Map<BlockPos, VoxelShape> closed = SecurityDoor3Geometry.shapes(facing, 0, mount);
                // Facing changes only the shape inside each cell; the set of cells depends on the
                // mount alone.
                assertEquals(along(mount, 7), closed.keySet(), facing + "/" + mount);
                assertEquals(along(mount, 7), Set.copyOf(SecurityDoor3Geometry.managed(facing, mount)));
                // Each cell is crossed end to end along the mount.
                for (VoxelShape cell : closed.values()) {
                    assertEquals(0.0, cell.min(mount.getAxis()), EPS);
                    assertEquals(1.0, cell.max(mount.getAxis()), EPS);
                }
            }
        }
    }

    @Test
    void mountTurnsThePanel() {
        // Upright, facing north: full width along X, two pixels thick along Z.
        AABB upright = SecurityDoor3Geometry.shapes(Direction.NORTH, 0, Direction.UP).get(BlockPos.ZERO).bounds();
        assertEquals(new AABB(0, 0, 7 / 16.0, 1, 1, 9 / 16.0), upright);
        // Mounted on a north face with the same facing, the panel lies flat and reaches north.
        Map<BlockPos, VoxelShape> flat = SecurityDoor3Geometry.shapes(Direction.NORTH, 60, Direction.NORTH);
        assertEquals(Set.of(BlockPos.ZERO), flat.keySet());
        // At pose 60 one cell is left, with the flat panel spanning Y 7/16 to 9/16 and Z 14/16 to
        // 1.
        assertEquals(new AABB(0, 7 / 16.0, 14 / 16.0, 1, 9 / 16.0, 1), flat.get(BlockPos.ZERO).bounds());
        // Hung from a ceiling, the lowered lip stays against the top of the controller cell.
        AABB hung = SecurityDoor3Geometry.shapes(Direction.EAST, 60, Direction.DOWN).get(BlockPos.ZERO).bounds();
        assertEquals(new AABB(7 / 16.0, 14 / 16.0, 0, 9 / 16.0, 1, 1), hung);
    }

    @Test
    void mountTransformTakesTheModelFloorToTheMountingFace() {
        for (Direction mount : Direction.values()) {
            // The model floor centre (0.5, 0, 0.5) ends up at 0.5 − 0.5 × step on each axis: UP
            // keeps it at y = 0, DOWN moves it to y = 1 and NORTH moves it to z = 1.
            Vector3f floor = SecurityDoor3Mount.transform(mount).transformPosition(new Vector3f(0.5F, 0, 0.5F));
            assertEquals(0.5 - 0.5 * mount.getStepX(), floor.x, 1.0e-6, mount.getName());
            assertEquals(0.5 - 0.5 * mount.getStepY(), floor.y, 1.0e-6, mount.getName());
            assertEquals(0.5 - 0.5 * mount.getStepZ(), floor.z, 1.0e-6, mount.getName());
        }
        // Each call returns a new object rather than a shared one.
        assertTrue(SecurityDoor3Mount.transform(Direction.UP) != SecurityDoor3Mount.transform(Direction.UP));
    }

    @Test
    void posesLowerThenRaiseThePanel() {
        // Starts above the seven closed cells so that pose 0 passes the first check.
        int previous = 8;
        for (int pose = 0; pose <= 60; pose++) {
            int cells = SecurityDoor3Geometry.shapes(Direction.SOUTH, pose, Direction.UP).size();
            assertTrue(cells <= previous, "opening never grows, pose " + pose);
            previous = cells;
        }
        // Fully open at pose 60, only the controller cell remains, and its shape reaches just 2/16
        // high.
        assertEquals(1, previous);
        assertEquals(2 / 16.0, SecurityDoor3Geometry.shapes(Direction.SOUTH, 60, Direction.UP).get(BlockPos.ZERO).max(Direction.Axis.Y), EPS);
        for (int pose = 61; pose <= 120; pose++) {
            int cells = SecurityDoor3Geometry.shapes(Direction.SOUTH, pose, Direction.UP).size();
            assertTrue(cells >= previous, "closing never shrinks, pose " + pose);
            previous = cells;
        }
        // Closing retraces opening, and pose 120 is closed again.
        assertEquals(SecurityDoor3Geometry.shapes(Direction.SOUTH, 30, Direction.UP).keySet(),
                SecurityDoor3Geometry.shapes(Direction.SOUTH, 90, Direction.UP).keySet());
        assertEquals(SecurityDoor3Geometry.shapes(Direction.SOUTH, 0, Direction.UP).keySet(),
                SecurityDoor3Geometry.shapes(Direction.SOUTH, 120, Direction.UP).keySet());
        assertThrows(IllegalArgumentException.class, () -> SecurityDoor3Geometry.shapes(Direction.SOUTH, 121, Direction.UP));
        assertThrows(IllegalArgumentException.class, () -> SecurityDoor3Geometry.shapes(Direction.SOUTH, -1, Direction.UP));
    }

    @Test
    void proxiesKeepTheWholeFootprintWithEmptyPassage() {
        Map<BlockPos, VoxelShape> open = SecurityDoor3Geometry.proxyShapes(Direction.WEST, 60, Direction.EAST);
        assertEquals(along(Direction.EAST, 7), open.keySet());
        // Cells 1 to 6 are the passage, and both their collision and selection shapes are empty at
        // pose 60, while cell 0 keeps a shape.
        for (int i = 1; i < 7; i++) {
            BlockPos cell = BlockPos.ZERO.relative(Direction.EAST, i);
            assertTrue(open.get(cell).isEmpty());
            assertTrue(SecurityDoor3Geometry.selection(Direction.WEST, 60, Direction.EAST, cell).isEmpty());
        }
        assertTrue(!open.get(BlockPos.ZERO).isEmpty());
    }
}
