package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's ObjectSelectionList: a scrolling column of entries, height tall from y,
 * the full width given; each entry is itemHeight tall unless it says otherwise, rows are stacked by
 * their heights, drawn clipped to the list with the mouse position, and a click selects the row
 * under it and is handed to that row.
 */
public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    private final List<E> entries = new ArrayList<>();
    private E selected;
    private double scrollAmount;
    private final int itemHeight;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return entries;
    }

    protected int addEntry(E entry) {
        entry.height = itemHeight;
        entries.add(entry);
        return entries.size() - 1;
    }

    protected void clearEntries() {
        entries.clear();
        selected = null;
        scrollAmount = 0;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return x + width / 2 - getRowWidth() / 2 + 2;
    }

    private int getRowTop(int index) {
        int top = y + 4 - (int) scrollAmount;
        for (int i = 0; i < index; i++) top += entries.get(i).getHeight();
        return top;
    }

    private void setScrollAmount(double amount) {
        int total = 8;
        for (E e : entries) total += e.getHeight();
        scrollAmount = Math.max(0, Math.min(Math.max(0, total - height), amount));
    }

    private int indexAt(double mouseY) {
        for (int i = 0; i < entries.size(); i++) {
            int top = getRowTop(i);
            if (mouseY >= top && mouseY < top + entries.get(i).getHeight()) return i;
        }
        return -1;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the rows are drawn, while Minecraft's list also draws a scrollbar and an outline
        // around the selected row.
        graphics.enableScissor(x, y, x + width, y + height);
        int hovered = isMouseOver(mouseX, mouseY) ? indexAt(mouseY) : -1;
        for (int i = 0; i < entries.size(); i++) {
            int top = getRowTop(i);
            if (top + entries.get(i).getHeight() > y && top < y + height) {
                entries.get(i).contentY = top;
                entries.get(i).renderContent(graphics, mouseX, mouseY, i == hovered, partialTick);
            }
        }
        graphics.disableScissor();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) return false;
        int index = indexAt(event.y());
        if (index >= 0) {
            setSelected(entries.get(index));
            entries.get(index).mouseClicked(event, doubleClick);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        setScrollAmount(scrollAmount - scrollY * 18);
        return true;
    }

    /**
     * Stand-in for a list row: draws itself from the content top the list set and may take clicks.
     */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        int height;
        int contentY;

        public abstract void renderContent(GuiGraphics graphics, int mouseX, int mouseY, boolean isMouseOver, float partialTick);

        public abstract Component getNarration();

        public int getHeight() {
            return height;
        }

        public int getContentY() {
            return contentY;
        }

        @Override
        public void setFocused(boolean focused) {
        }

        @Override
        public boolean isFocused() {
            // Entries are always unfocused in this stub, while in Minecraft an entry counts as
            // focused when its list's focused child is that entry.
            return false;
        }
    }
}
