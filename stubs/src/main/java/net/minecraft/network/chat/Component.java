// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat): holds only what this mod calls.
package net.minecraft.network.chat;

/** Chat text. Translatable text has no language loaded here, so its string is its key. */
public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
