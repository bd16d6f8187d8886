/* Stand-in for JBuilder's com.borland.jbcl.layout.VerticalFlowLayout (no registry serves it). */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible components top to bottom in one column, each at its preferred height and
 * stretched to the container's width, with a small gap around and between them.
 */
public class VerticalFlowLayout implements LayoutManager {
    private static final int GAP = 5;

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    private static Dimension size(Container parent, boolean preferred) {
        Insets in = parent.getInsets();
        int width = 0;
        int height = GAP;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                width = Math.max(width, d.width);
                height += d.height + GAP;
            }
        }
        return new Dimension(width + 2 * GAP + in.left + in.right, height + in.top + in.bottom);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int width = parent.getWidth() - in.left - in.right - 2 * GAP;
        int y = in.top + GAP;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                int h = c.getPreferredSize().height;
                c.setBounds(in.left + GAP, y, width, h);
                y += h + GAP;
            }
        }
    }
}
