/*
 * Client screen for a door's auto-close timer, with an on/off toggle, a digit-only seconds box
 * with minus and plus buttons, and apply and cancel buttons, all drawn as custom chamfered panels.
 * init builds the widgets with the toggle and apply disabled. containerTick copies the menu's
 * enabled flag and seconds into them once the menu reports ready. Edits change only the screen's
 * own state until apply sends the whole setting as a series of container button clicks. The
 * enabled and initialized flags are shared by the widget callbacks, the validation and the drawing
 * code.
 */
package hu.zennerel.client;

import hu.zennerel.menu.DoorTimerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class DoorTimerScreen extends AbstractContainerScreen<DoorTimerMenu> {
    private EditBox seconds;
    private Button toggle;
    private Button save;
    /**
     * Local copy of the auto-close flag; the toggle flips it and apply sends it.
     */
    private boolean enabled;
    /**
     * Becomes true once the menu values are copied in; until then adjust does nothing and apply
     * stays disabled.
     */
    private boolean initialized;

    public DoorTimerScreen(DoorTimerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 312;
        imageHeight = 224;
        // Moves the inherited inventory label far outside the panel so it is never visible.
        inventoryLabelY = -1000;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the screen is resized, so clearing the flag makes containerTick
        // reload the menu values, replacing any unapplied edits.
        initialized = false;
        toggle = addRenderableWidget(new ConsoleButton(leftPos + 16, topPos + 57, 280, 26, "Loading...",
                0xFF43D9ED, button -> {
                    enabled = !enabled;
                    updateToggle();
                }));

        seconds = new EditBox(font, leftPos + 58, topPos + 119, 188, 14, Component.literal("Delay in seconds"));
        seconds.setBordered(false);
        seconds.setTextColor(0xE5FAFF);
        seconds.setTextColorUneditable(0x62818F);
        // Together with the digit-only filter, the box can only hold 0 to 9999, so parsing it
        // never overflows; the 1 to 3600 range is checked separately.
        seconds.setMaxLength(4);
        seconds.setFilter(value -> value.matches("[0-9]*"));
        addRenderableWidget(seconds);

        addRenderableWidget(new ConsoleButton(leftPos + 16, topPos + 110, 28, 28, "-", 0xFF43D9ED,
                button -> adjust(-1)));
        addRenderableWidget(new ConsoleButton(leftPos + 268, topPos + 110, 28, 28, "+", 0xFF43D9ED,
                button -> adjust(1)));
        save = addRenderableWidget(new ConsoleButton(leftPos + 16, topPos + 190, 166, 24,
                "APPLY SETTINGS", 0xFF56EDBB, button -> save()));
        addRenderableWidget(new ConsoleButton(leftPos + 190, topPos + 190, 106, 24, "CANCEL",
                0xFF91A5BE, button -> onClose()));

        // Each text change re-evaluates whether apply may be pressed.
        seconds.setResponder(value -> updateSave());
        toggle.active = false;
        save.active = false;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (!initialized && menu.ready()) {
            enabled = menu.enabled();
            // setValue fires the responder while initialized is still false, so apply stays off
            // here; the explicit updateSave call after the flag is set enables it.
            seconds.setValue(Integer.toString(menu.seconds()));
            toggle.active = true;
            initialized = true;
            updateToggle();
            updateSave();
        }
    }

    /**
     * An empty box gives 0, which fails the 1 to 3600 range check.
     */
    private int value() {
        try {
            return Integer.parseInt(seconds.getValue());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private void updateToggle() {
        // The toggle is always a ConsoleButton, so the cast below can set its accent colour to
        // green when enabled and amber when disabled.
        toggle.setMessage(Component.literal("AUTO-CLOSE  /  " + (enabled ? "ENABLED" : "DISABLED")));
        ((ConsoleButton) toggle).accent = enabled ? 0xFF56EDBB : 0xFFFFBA65;
    }

    private void updateSave() {
        if (save != null) {
            // Apply is enabled only after the menu data has loaded and while the text is between 1
            // and 3600.
            save.active = initialized && value() >= 1 && value() <= 3600;
        }
    }

    private void adjust(int amount) {
        if (initialized) {
            // Clamps the result to 1..3600: 3600 plus one stays 3600, and an empty box minus one
            // becomes 1.
            seconds.setValue(Integer.toString(Math.max(1, Math.min(3600, value() + amount))));
        }
    }

    private void save() {
        if (!save.active || minecraft == null || minecraft.gameMode == null) {
            return;
        }
        // Sends one click id per part of the setting. For 45 seconds with auto-close on, the ids
        // are 10, 24, 25, 11, 7: each digit d becomes 20 + d, then 11 for enabled or 12 for
        // disabled, then 7.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 10);
        for (char digit : seconds.getValue().toCharArray()) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 20 + (digit - '0'));
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, enabled ? 11 : 12);
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 7);
        // Apply stays off until the text is edited again; pressing the toggle alone does not call
        // updateSave.
        save.active = false;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        // A translucent copy offset by 3 and 4 pixels acts as a drop shadow behind the border and
        // body plates.
        plate(graphics, x + 3, y + 4, imageWidth, imageHeight, 10, 0x99000000);
        plate(graphics, x, y, imageWidth, imageHeight, 10, 0xFF256071);
        plate(graphics, x + 1, y + 1, imageWidth - 2, imageHeight - 2, 9, 0xFF09131F);
        plate(graphics, x + 5, y + 5, imageWidth - 10, 38, 6, 0xFF142A3A);

        graphics.fill(x + 16, y + 42, x + 296, y + 43, 0xFF23475A);
        graphics.fill(x + 16, y + 42, x + 85, y + 43, 0xFF43D9ED);
        graphics.fill(x + 16, y + 11, x + 19, y + 32, 0xFF43D9ED);

        plate(graphics, x + 50, y + 110, 212, 28, 3, 0xFF31576B);
        plate(graphics, x + 51, y + 111, 210, 26, 2, 0xFF050E18);
        // The underline below the seconds box is cyan for a valid delay and red otherwise.
        graphics.fill(x + 59, y + 135, x + 252, y + 136, validSeconds() ? 0xFF43D9ED : 0xFFFF857A);

        graphics.fill(x + 16, y + 166, x + 296, y + 167, 0xFF23475A);
        int status = enabled ? 0xFF56EDBB : 0xFFFFBA65;
        // The status square is grey until the menu data arrives, then matches the toggle's green
        // or amber.
        graphics.fill(x + 16, y + 176, x + 20, y + 180, initialized ? status : 0xFF62818F);

        graphics.fill(x + 271, y + 12, x + 286, y + 13, 0xFF43D9ED);
        graphics.fill(x + 271, y + 32, x + 286, y + 33, 0xFF43D9ED);
        graphics.fill(x + 268, y + 15, x + 269, y + 30, 0xFF43D9ED);
        graphics.fill(x + 288, y + 15, x + 289, y + 30, 0xFF43D9ED);
        graphics.fill(x + 278, y + 17, x + 280, y + 24, 0xFF56EDBB);
        graphics.fill(x + 278, y + 23, x + 285, y + 25, 0xFF56EDBB);
        graphics.fill(x + 241, y + 22, x + 260, y + 23, 0xFF31576B);
        graphics.fill(x + 248, y + 26, x + 260, y + 27, 0xFF31576B);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's top-left corner; the second line is the
        // menu's title.
        graphics.drawString(font, "G3 / DOOR CONTROL", 26, 10, 0x78A9BC, false);
        graphics.drawString(font, title, 26, 25, 0xE5FAFF, false);
        graphics.drawString(font, "CLOSE DELAY", 16, 96, 0x91B7CB, false);
        // Right-aligns the unit label so that it ends at x 254.
        graphics.drawString(font, "SECONDS", 254 - font.width("SECONDS"), 96, 0x62818F, false);
        graphics.drawString(font, validSeconds() ? "1 - 3600s  /  starts when fully open"
                        : "Enter a delay between 1 and 3600 seconds", 16, 148,
                validSeconds() ? 0x78A9BC : 0xFF857A, false);
        // A group of more than one door takes precedence over the controller-linked wording.
        String context = menu.groupSize() > 1 ? "Door group: " + menu.groupSize() + " doors"
                : menu.throughController() ? "Linked Door Controller" : "This door";
        graphics.drawString(font, context, 26, 174, 0x91B7CB, false);
    }

    private boolean validSeconds() {
        return seconds != null && value() >= 1 && value() <= 3600;
    }

    /**
     * Fills a rectangle with 45-degree cut corners: a full-width middle band plus cut rows at the
     * top and bottom, each inset by cut minus row. With cut 4, the top rows are inset 4, 3, 2 and
     * 1 pixels.
     */
    private static void plate(GuiGraphics graphics, int x, int y, int width, int height, int cut, int color) {
        graphics.fill(x, y + cut, x + width, y + height - cut, color);
        for (int row = 0; row < cut; row++) {
            int inset = cut - row;
            graphics.fill(x + inset, y + row, x + width - inset, y + row + 1, color);
            graphics.fill(x + inset, y + height - row - 1, x + width - inset, y + height - row, color);
        }
    }

    private final class ConsoleButton extends Button {
        /**
         * Mutable so that updateToggle can recolour the toggle after it is built.
         */
        private int accent;

        private ConsoleButton(int x, int y, int width, int height, String label, int accent,
                              OnPress press) {
            super(x, y, width, height, Component.literal(label), press, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean highlight = active && isHoveredOrFocused();
            // Disabled buttons get a dark border; hovered or focused active ones take the accent
            // colour.
            int border = !active ? 0xFF2D4050 : highlight ? accent : 0xFF3B6479;
            plate(graphics, getX(), getY(), getWidth(), getHeight(), 4, border);
            plate(graphics, getX() + 1, getY() + 1, getWidth() - 2, getHeight() - 2, 3,
                    highlight ? 0xFF1D3C50 : 0xFF122333);
            graphics.fill(getX() + 6, getY() + 5, getX() + 8, getY() + getHeight() - 5,
                    active ? accent : 0xFF3A4C5A);
            graphics.drawCenteredString(font, getMessage(), getX() + getWidth() / 2,
                    getY() + (getHeight() - 8) / 2, active ? highlight ? 0xFFFFFF : accent : 0x617484);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Draws item tooltips for the hovered slot after everything else so they stay on top.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
