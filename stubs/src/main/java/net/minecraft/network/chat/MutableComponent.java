// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat): holds only what this mod calls.
package net.minecraft.network.chat;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

/** Literal or translatable text; styles only matter when drawn, so they are not kept. */
public class MutableComponent implements Component {
    @Nullable
    private final String text;
    @Nullable
    private final String key;
    private final Object[] args;

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /**
     * Ignores the formats and returns this unchanged; Minecraft applies them to the component's
     * style.
     */
    public MutableComponent withStyle(ChatFormatting... formats) {
        return this;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String getString() {
        return text != null ? text : key;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent c && java.util.Objects.equals(c.text, text)
                && java.util.Objects.equals(c.key, key) && Arrays.equals(c.args, args);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(text, key, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return key == null ? getString() : getString() + (args.length == 0 ? "" : Arrays.toString(args));
    }
}
