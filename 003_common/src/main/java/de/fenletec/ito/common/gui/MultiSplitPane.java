package de.fenletec.ito.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Shows its children one after another, with a movable divider between each two: each added
 * component goes into a nested split pane below (or right of) the ones before it.
 */
public class MultiSplitPane extends JPanel {
    private final int orientation;
    private final int dividerSize;
    private JSplitPane last;

    /**
     * @param orientation JSplitPane.VERTICAL_SPLIT (0) stacks the children top to bottom, HORIZONTAL_SPLIT (1) side by side
     */
    public MultiSplitPane(int orientation, int dividerSize) {
        super(new BorderLayout());
        this.orientation = orientation;
        this.dividerSize = dividerSize;
    }

    public Component add(Component component) {
        if (getComponentCount() == 0) {
            super.add(component, BorderLayout.CENTER);
            return component;
        }
        JSplitPane split = new JSplitPane(orientation, true);
        split.setDividerSize(dividerSize);
        split.setResizeWeight(0.5);
        if (last == null) {
            Component first = getComponent(0);
            remove(first);
            split.setTopComponent(first);
            super.add(split, BorderLayout.CENTER);
        } else {
            Component before = last.getBottomComponent();
            last.setBottomComponent(split);
            split.setTopComponent(before);
        }
        split.setBottomComponent(component);
        last = split;
        return component;
    }
}
