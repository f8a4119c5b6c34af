package hu.zennerel.listener;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hu.zennerel.registry.ModBlocks;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.junit.jupiter.api.Test;

import standin.Game;

/** What ClientListener registers and draws, seen through the game's render pass. */
class ClientListenerJobsTest {
    private static final Pattern LINES = Pattern.compile("lines: (\\d+) vertices");

    /** Places a door item at x 64 z, the player standing 6 blocks south of it looking north. */
    private static void place(Game game, String item, int x, int z) {
        game.run("stand " + x + " 64 " + (z + 6) + " north");
        game.run("hold g3project_doors_reborn:" + item);
        String out = game.run("place " + x + " 63 " + z);
        assertTrue(out.contains("place: CONSUME"), item + ": " + out);
    }

    private static int lineVertices(String renderOutput) {
        Matcher matcher = LINES.matcher(renderOutput);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    @Test
    void everyDoorBlockEntityRendersThroughItsRenderer() {
        Map<String, String> doors = new LinkedHashMap<>();
        doors.put("ramp", "RampRenderer");
        doors.put("sliding_security_door", "SlidingSecurityDoorRenderer");
        doors.put("g3_door_3x3", "G3Door3x3Renderer");
        doors.put("g3_door_3x3_v2", "G3Door3x3V2Renderer");
        doors.put("factory_door1", "FactoryDoor1Renderer");
        doors.put("security_door1", "SecurityDoor1Renderer");
        doors.put("tech_door1", "TechDoor1Renderer");
        doors.put("tech_door_glass", "TechDoorGlassRenderer");
        doors.put("hatch_door4", "HatchDoor4Renderer");
        doors.put("hatch_door1", "HatchDoor1Renderer");
        doors.put("hatch_door3", "HatchDoor3Renderer");
        doors.put("hatch_door2", "HatchDoor2Renderer");
        doors.put("silo_door", "SiloDoorRenderer");
        doors.put("ship_door", "ShipDoorRenderer");
        doors.put("ark", "ArkDoorRenderer");
        doors.put("bigo", "BigODoorRenderer");
        doors.put("security_door2", "SecurityDoor2Renderer");
        doors.put("securitydoor3", "SecurityDoor3Renderer");
        doors.put("iris", "IrisDoorRenderer");
        doors.put("arch_door", "ArchDoorRenderer");
        doors.put("elevator_door", "ElevatorDoorRenderer");
        for (int i = 1; i <= 6; i++) doors.put("lab_door" + i, "LabDoor" + i + "Renderer");
        Game game = Game.boot();
        int x = 0;
        for (Map.Entry<String, String> door : doors.entrySet()) {
            place(game, door.getKey(), x, 0);
            String out = game.run("render " + x + " 64 0");
            assertTrue(out.contains("render: " + door.getValue() + "\n"), door.getKey() + ": " + out);
            x += 40;
        }
        assertEquals(27, doors.size());
    }

    @Test
    void doorAnimationFollowsItsState() {
        Game game = Game.boot();
        place(game, "lab_door1", 0, 0);
        assertTrue(game.run("render 0 64 0").contains("idle_controller: closed (loop)"));
        game.run("use 0 64 0");
        assertTrue(game.run("render 0 64 0").contains("transition_controller: open (play_once)"));
        game.run("tick 60");
        assertTrue(game.run("render 0 64 0").contains("idle_controller: opened (loop)"));
    }

    @Test
    void techDoorGlowsAndIsRefreshedEveryOtherClientTick() {
        Game game = Game.boot();
        place(game, "tech_door1", 0, 0);
        String out = game.run("render 0 64 0");
        assertTrue(out.contains("entity_cutout_no_cull(g3project_doors_reborn:textures/block/tech_door1_base.png)"), out);
        assertTrue(out.contains("eyes(g3project_doors_reborn:textures/block/tech_door1_blue_mask.png): 0 vertices, 1 getBuffer"), out);
        // Every second client tick the door's section is marked for a rebuild.
        List<BlockPos> updates = new ArrayList<>();
        Level view = game.minecraft.level;
        game.minecraft.level = new Level(true, game.level) {
            @Override
            public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
                updates.add(pos.immutable());
            }
        };
        game.run("tick 4");
        assertEquals(List.of(new BlockPos(0, 64, 0), new BlockPos(0, 64, 0)), updates);
        game.minecraft.level = view;
        // On the same door, the brush switches base and mask to the _original art.
        game.run("hold brush");
        game.run("use 0 64 0");
        out = game.run("render 0 64 0");
        assertTrue(out.contains("tech_door1_base_original.png"), out);
        assertTrue(out.contains("eyes(g3project_doors_reborn:textures/block/tech_door1_blue_mask_original.png)"), out);
    }

    @Test
    void proxyDebugToolOutlinesEveryProxyNearby() {
        Game game = Game.boot();
        place(game, "g3_door_3x3", 0, 0);
        assertEquals(0, lineVertices(game.run("render 0 64 0")));
        game.run("hold g3project_doors_reborn:proxy_debug_tool");
        // Eight proxies around the 3x3 controller, one 12-line box each, pale blue.
        assertEquals(8 * 24, lineVertices(game.run("render 0 64 0")));
        float[] last = game.minecraft.renderBuffers().bufferSource().buffers().get(RenderType.lines()).lastVertex();
        assertArrayEquals(new float[] {204, 204, 255, 255}, new float[] {last[3], last[4], last[5], last[6]});
        // Out of the 16-block reach nothing is drawn.
        game.run("stand 0 64 30 north");
        assertEquals(0, lineVertices(game.run("render 0 64 0")));

        // Modes cycle move, grow, shrink, passable, ... on right-clicks in the air (creative). In
        // passable mode a proxy whose profile collides is drawn red.
        place(game, "plasma_door", 30, 0);
        game.run("gamemode creative");
        game.run("hold g3project_doors_reborn:proxy_debug_tool");
        game.run("use 35 70 5");
        game.run("use 35 70 5");
        assertTrue(game.run("use 35 70 5").contains("Proxy debug mode: passable"));
        assertEquals(24, lineVertices(game.run("render 30 64 0")));
        last = game.minecraft.renderBuffers().bufferSource().buffers().get(RenderType.lines()).lastVertex();
        assertArrayEquals(new float[] {255, 25, 25}, new float[] {last[3], last[4], last[5]});
    }

    @Test
    void linkedDoorAndOrphanProxiesAreMarkedOnTheClient() {
        Game game = Game.boot();
        place(game, "g3_door_3x3", 0, 0);
        game.run("hold g3project_doors_reborn:door_controller");
        assertTrue(game.run("use 0 64 0").contains("Door Controller linked: X 0 Y 64 Z 0"));
        game.run("place 4 63 4");
        BlockPos controller = new BlockPos(4, 64, 4);
        assertTrue(game.level.getBlockState(controller).is(ModBlocks.DOOR_CONTROLLER.get()));
        // A second door whose controller block is replaced by air leaves eight orphan proxies.
        place(game, "g3_door_3x3", 20, 0);
        game.run("set 20 64 0 air");
        game.run("stand 4 64 10 north");
        game.run("tick 2");

        // Right-clicking the controller, then using the proxy detector: the client marks what it sees.
        game.run("hold air");
        game.run("use 4 64 4");
        game.run("hold g3project_doors_reborn:proxy_detector");
        assertTrue(game.run("use").contains("[actionbar] Found 8 orphan proxy block(s)."));
        game.run("hold air");

        game.run("tick 1");  // game time 3: the marker particles are due
        String out = game.run("render 4 64 4");
        // A red box per orphan proxy and one around the linked 3x3 door.
        assertEquals(9 * 24, lineVertices(out), out);
        assertEquals(7, out.split("] minecraft:dust", -1).length - 1, out);
        assertEquals(3, out.split("] minecraft:smoke", -1).length - 1, out);

        // Highlights expire: the link marker after 100 ticks, the orphan mark after 200.
        game.run("tick 101");
        assertEquals(8 * 24, lineVertices(game.run("render 4 64 4")));
        game.run("tick 100");
        assertEquals(0, lineVertices(game.run("render 4 64 4")));
    }

    @Test
    void selectionOutlinesFollowTheDoorType() {
        Game game = Game.boot();
        // Ramp (facing north, 4 x 7 cells from 0 64 0): the half-block frame band keeps the vanilla
        // outline, the deck in the middle gets none.
        game.run("stand 0 64 -3 south");
        game.run("hold g3project_doors_reborn:ramp");
        game.run("place 0 63 0");
        game.run("stand 1 66 3 north");
        assertTrue(game.run("render 1 64 3").contains("highlight cancelled"));
        game.run("stand 0 66 3 north");
        assertTrue(game.run("render 0 64 3").contains("highlight left to the game"));

        // Hatch 2: its own line outline instead of the vanilla one.
        place(game, "hatch_door2", 40, 0);
        String hatch = game.run("render 41 64 0");
        assertTrue(hatch.contains("highlight cancelled"), hatch);
        assertTrue(lineVertices(hatch) > 0, hatch);

        // Silo door: its own line outline as well.
        place(game, "silo_door", 200, 0);
        String silo = game.run("render 200 64 0");
        assertTrue(silo.contains("highlight cancelled") && lineVertices(silo) > 0, silo);

        // BigO proxies, Security door 2 and Iris: no outline at all, controller or proxy.
        place(game, "bigo", 240, 0);
        BlockPos bigOProxy = BlockPos.betweenClosedStream(new BlockPos(230, 64, -5), new BlockPos(250, 74, 5))
                .filter(pos -> game.level.getBlockState(pos).is(ModBlocks.BIGO_PROXY.get())).findFirst().orElseThrow().immutable();
        String bigO = game.run("render " + bigOProxy.getX() + " " + bigOProxy.getY() + " " + bigOProxy.getZ());
        assertTrue(bigO.contains("highlight cancelled") && lineVertices(bigO) == 0, bigO);
        place(game, "security_door2", 80, 0);
        String sd2 = game.run("render 80 64 0");
        assertTrue(sd2.contains("highlight cancelled"), sd2);
        assertEquals(0, lineVertices(sd2));
        place(game, "iris", 120, 0);
        assertTrue(game.run("render 120 65 0").contains("highlight cancelled"));

        // G3 door: the controller keeps the vanilla outline; its proxies draw the controller's
        // outline instead of their own.
        place(game, "g3_door_3x3", 160, 0);
        assertTrue(game.run("render 160 64 0").contains("highlight left to the game"));
        String proxy = game.run("render 161 65 0");
        assertTrue(proxy.contains("highlight cancelled") && lineVertices(proxy) > 0, proxy);
    }

    @Test
    void localPlayerRidesAClosingRamp() {
        Game game = Game.boot();
        game.run("stand 0 64 -3 south");
        game.run("hold g3project_doors_reborn:ramp");
        game.run("place 0 63 0");
        game.run("hold air");
        // A pit below and in front, so the ramp (facing north, cells 0..3 x 0..6) can open.
        for (BlockPos pos : BlockPos.betweenClosed(-1, 58, -2, 4, 63, 8)) {
            game.level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        game.run("use 0 64 0");
        game.run("tick 41");
        assertTrue(game.run("show 0 64 0").contains("animation=2"));

        // Two client players on the open deck; only the locally controlled one is carried.
        Level client = game.minecraft.level;
        Player local = new Player(client) {
            @Override
            public boolean isControlledByLocalInstance() {
                return true;
            }
        };
        Player remote = new Player(client) {
            @Override
            public boolean isControlledByLocalInstance() {
                return false;
            }
        };
        double deck = 64.4375608415242782;
        local.setPos(1.5, deck, 1.5);
        remote.setPos(2.5, deck, 1.5);
        game.run("use 0 64 0");
        double lastY = local.getY();
        for (int tick = 0; tick < 41; tick++) {
            for (Player player : new Player[] {local, remote}) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            }
            game.run("tick 1");
            assertTrue(local.getY() >= lastY, "tick " + tick);
            lastY = local.getY();
        }
        assertTrue(game.run("show 0 64 0").contains("animation=0"));
        assertEquals(65.0, local.getY(), 1.0e-3);
        assertEquals(deck, remote.getY(), 1.0e-9);
    }

    @Test
    void clientSetupSetsRenderLayers() {
        Game.boot();
        for (Block block : new Block[] {ModBlocks.IRON_DOOR_1.get(), ModBlocks.IRON_DOOR_4.get(),
                ModBlocks.IRON_TRAPDOOR_2.get(), ModBlocks.SIMPLE_DOOR_1.get(), ModBlocks.SIMPLE_DOOR_5.get()}) {
            assertEquals(RenderType.cutout(), ItemBlockRenderTypes.getChunkRenderType(block.defaultBlockState()), block.toString());
        }
        assertEquals(RenderType.translucent(), ItemBlockRenderTypes.getChunkRenderType(ModBlocks.PLASMA_DOOR.get().defaultBlockState()));
        assertEquals(RenderType.translucent(), ItemBlockRenderTypes.getChunkRenderType(ModBlocks.TECH_DOOR_GLASS.get().defaultBlockState()));
        assertEquals(RenderType.solid(), ItemBlockRenderTypes.getChunkRenderType(ModBlocks.G3_DOOR_3X3.get().defaultBlockState()));
    }
}
