package de.fenletec.ito.common.gui;

import javax.swing.UIManager;

/**
 * Installs the look and feel of the platform; where that fails, Swing keeps its own.
 */
public class LookAndFeel {

    public static void configureUI() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
