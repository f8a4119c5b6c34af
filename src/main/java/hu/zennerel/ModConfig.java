/*
 * Builds the mod's common config spec once, in a static initializer, under a "rendering" section.
 * It exposes the built spec and its two values as constants for other code to read.
 */
package hu.zennerel;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue DOOR_RENDER_DISTANCE;
    public static final ModConfigSpec.BooleanValue RENDER_OFF_SCREEN;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // The push must pair with the pop below, so that entries defined after it are not nested
        // under "rendering".
        builder.push("rendering");
        // Defaults to 96 blocks. The spec keeps the value within 16 to 512.
        DOOR_RENDER_DISTANCE = builder
                .comment("Maximum animated door render distance in blocks. Restart the game after editing.")
                .defineInRange("doorRenderDistance", 96, 16, 512);
        RENDER_OFF_SCREEN = builder
                .comment("Render doors outside the camera frustum. Normally leave false for better FPS.")
                .define("renderOffScreen", false);
        builder.pop();
        SPEC = builder.build();
    }

    /**
     * The class holds only static members and is not meant to be instantiated.
     */
    private ModConfig() {
    }
}
