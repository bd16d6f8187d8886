package de.fenletec.ito.common.gui;

import javax.swing.JToolTip;

/**
 * A tool tip that shows each line of a text holding "\n" on a line of its own.
 */
public class JMultiLineToolTip extends JToolTip {

    public void setTipText(String tipText) {
        if (tipText != null && !tipText.startsWith("<html>")) {
            tipText = "<html>" + tipText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") + "</html>";
        }
        super.setTipText(tipText);
    }
}
