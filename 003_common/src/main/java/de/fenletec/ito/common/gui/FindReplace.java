/*
 * A find-and-replace dialog with German labels that works on whatever text component showReplace
 * last handed it. getSharedInstance keeps one dialog per owner window in a synchronized lookup,
 * creating it on first use. The four buttons call findNext, replace and replaceAll, or hide the
 * dialog, and all three methods use the component set by showReplace, so showReplace must run
 * before any of them. Results are reported in the status label at the bottom.
 */
package de.fenletec.ito.common.gui;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Find and replace in a text component: find next from the caret, replace the found text, replace
 * all.
 */
public class FindReplace extends JDialog {
    /**
     * Maps each owner window to its dialog. Both getSharedInstance methods synchronize on the
     * class while reading and filling it.
     */
    private static final Map<Window, FindReplace> shared = new WeakHashMap<Window, FindReplace>();

    final JTextField findField = new JTextField(20);
    final JTextField replaceField = new JTextField(20);
    final JLabel status = new JLabel(" ");
    /**
     * Set by showReplace. It is null until then, so the buttons are not usable before that call.
     */
    private JTextComponent text;

    public FindReplace(Dialog owner) {
        super(owner, "Suchen/Ersetzen");
        init();
    }

    public FindReplace(Frame owner) {
        super(owner, "Suchen/Ersetzen");
        init();
    }

    public static synchronized FindReplace getSharedInstance(Dialog owner) {
        FindReplace fr = shared.get(owner);
        if (fr == null) {
            shared.put(owner, fr = new FindReplace(owner));
        }
        return fr;
    }

    public static synchronized FindReplace getSharedInstance(Frame owner) {
        FindReplace fr = shared.get(owner);
        if (fr == null) {
            shared.put(owner, fr = new FindReplace(owner));
        }
        return fr;
    }

    private void init() {
        // Zero rows and two columns lay out the labels and fields in pairs.
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel("Suchen:"));
        fields.add(findField);
        fields.add(new JLabel("Ersetzen durch:"));
        fields.add(replaceField);
        JPanel buttons = new JPanel(new FlowLayout());
        JButton find = new JButton("Weitersuchen");
        JButton replace = new JButton("Ersetzen");
        JButton replaceAll = new JButton("Alle ersetzen");
        JButton close = new JButton("Schließen");
        find.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                findNext();
            }
        });
        replace.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                replace();
            }
        });
        replaceAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                replaceAll();
            }
        });
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        buttons.add(find);
        buttons.add(replace);
        buttons.add(replaceAll);
        buttons.add(close);
        // These are BorderLayout constraint names for the content pane.
        getContentPane().add(fields, "North");
        getContentPane().add(buttons, "Center");
        getContentPane().add(status, "South");
        // Enter triggers Weitersuchen.
        getRootPane().setDefaultButton(find);
        pack();
    }

    public void showReplace(JTextComponent text) {
        this.text = text;
        setLocationRelativeTo(getOwner());
        setVisible(true);
        findField.requestFocusInWindow();
    }

    /** Selects the next match after the caret; true if there was one. */
    boolean findNext() {
        String find = findField.getText();
        // The search starts at the caret, is case-sensitive and does not wrap. After a match is
        // selected the caret is at its end, so the next search moves forward. An empty search text
        // counts as not found.
        int at = find.isEmpty() ? -1 : text.getText().indexOf(find, text.getCaretPosition());
        if (at < 0) {
            status.setText("\"" + find + "\" nicht gefunden");
            Toolkit.getDefaultToolkit().beep();
            return false;
        }
        text.select(at, at + find.length());
        status.setText(" ");
        return true;
    }

    /** Replaces the selected match, then finds the next one. */
    void replace() {
        // If the selection is already the search text, it is replaced directly. Otherwise the next
        // match is found first, and nothing is replaced if there is none. Afterwards the following
        // match is selected.
        if (findField.getText().equals(text.getSelectedText()) || findNext()) {
            text.replaceSelection(replaceField.getText());
            findNext();
        }
    }

    void replaceAll() {
        String find = findField.getText();
        if (find.isEmpty()) {
            return;
        }
        String all = text.getText();
        // Quoting makes the search text literal, and limit -1 keeps trailing empty pieces, so
        // pieces minus one counts the matches. For example, "aXaXa" split on "a" gives "", "X",
        // "X", "", which is 4 - 1 = 3.
        int count = all.split(java.util.regex.Pattern.quote(find), -1).length - 1;
        // String.replace also replaces non-overlapping matches from left to right, so the reported
        // count matches what was replaced. The whole text is set at once.
        text.setText(all.replace(find, replaceField.getText()));
        status.setText(count + " ersetzt");
    }
}
