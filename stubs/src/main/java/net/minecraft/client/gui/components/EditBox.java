// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A one-line text box. A new text is kept only if the filter accepts it; it is cut to the
 * maximum length, and the responder hears every accepted change. Typing inserts at the cursor.
 */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean bordered = true;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange(value);
    }

    /** Inserts at the cursor, within the maximum length, if the filter accepts the result. */
    public void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        String inserted = text.length() > room ? text.substring(0, room) : text;
        String result = value.substring(0, cursorPos) + inserted + value.substring(cursorPos);
        if (!filter.test(result)) return;
        value = result;
        cursorPos += inserted.length();
        onValueChange(value);
    }

    /** Removes count characters after the cursor, or before it when count is negative. */
    public void deleteChars(int count) {
        int start = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int end = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (start == end) return;
        String result = value.substring(0, start) + value.substring(end);
        if (!filter.test(result)) return;
        value = result;
        cursorPos = start;
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    /** Types one character while the box is focused and visible. */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || Character.isISOControl(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    /** Backspace (259) and delete (261) while the box takes input. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        if (keyCode == 259) deleteChars(-1);
        else if (keyCode == 261) deleteChars(1);
        else return false;
        return true;
    }

    public boolean canConsumeInput() {
        return visible && isFocused();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        cursorPos = value.length();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            onValueChange(value);
        }
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    /** Colours only matter when drawing, which the stand-in does not do. */
    public void setTextColor(int color) {
    }

    public void setTextColorUneditable(int color) {
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
