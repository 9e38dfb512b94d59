// Stand-in for Minecraft's EditBox: a one-line text field with value, cursor, selection, filter, length cap and change responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = text -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    /** Replaces the selection (or inserts at the cursor) with the text, cut to the length cap. */
    public void insertText(String text) {
        // Unlike Minecraft, the text is not first stripped of characters disallowed in chat.
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String insert = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String next = value.substring(0, start) + insert + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(start + insert.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.clamp(cursorPos + count, 0, value.length());
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start == end) return;
        String next = value.substring(0, start) + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.clamp(pos, 0, value.length());
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.clamp(pos, 0, value.length());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        boolean select = Screen.hasShiftDown();
        // Only single-character deletes and cursor moves are handled; Minecraft also takes Ctrl
        // word moves and deletes, select-all, copy, cut and paste.
        switch (keyCode) {
            case 259 -> {
                if (editable) deleteChars(-1);
                return true;
            }
            case 261 -> {
                if (editable) deleteChars(1);
                return true;
            }
            case 262 -> {
                moveCursorTo(cursorPos + 1, select);
                return true;
            }
            case 263 -> {
                moveCursorTo(cursorPos - 1, select);
                return true;
            }
            case 268 -> {
                moveCursorTo(0, select);
                return true;
            }
            case 269 -> {
                moveCursorToEnd(select);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused() || !editable || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    /**
     * Counts from the value's start because this stub never scrolls; Minecraft counts from the
     * first visible character of a scrolled field.
     */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) (mouseX - getX() - (bordered ? 4 : 0));
        moveCursorTo(font.plainSubstrByWidth(value, Math.max(0, offset)).length(), Screen.hasShiftDown());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = isMouseOver(mouseX, mouseY);
        setFocused(inside);
        return super.mouseClicked(mouseX, mouseY, button);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
        setCursorPosition(cursorPos);
        setHighlightPos(highlightPos);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /**
     * Draws nothing here, unlike Minecraft, which draws the border, text, selection, cursor and
     * hint.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", value));
    }
}
