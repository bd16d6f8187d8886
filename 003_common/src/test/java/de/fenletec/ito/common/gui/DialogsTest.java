/*
 * Builds each dialog with a throwaway owner or with none, then sets its fields directly. It calls
 * the dialog's handlers as the buttons or keys would, and checks what reached the caller's own
 * objects. The tests that open windows dispose them, or their owners, at the end. The thread test
 * polls with short sleeps, with its wait bounded at about five seconds.
 */
package de.fenletec.ito.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenletec.ito.common.Components;
import de.fenletec.ito.common.util.Mail;
import de.fenletec.ito.common.util.Time;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

/** The dialogs, built and driven as their callers use them (under Xvfb where there is no display). */
public class DialogsTest {

    @Test
    public void textEditDialogFindsAndReplaces() throws Exception {
        JFrame owner = new JFrame();
        TextEditDialog editor = new TextEditDialog(owner, "Text", false, true);
        editor.setText("one two one");
        FindReplace fr = FindReplace.getSharedInstance(editor.getDialog());
        fr.showReplace(editor.getTextArea());
        // The caret at 0 makes the search start at the beginning of the text.
        editor.getTextArea().setCaretPosition(0);
        fr.findField.setText("one");
        fr.replaceField.setText("1");

        assertTrue(fr.findNext());
        assertEquals(0, editor.getTextArea().getSelectionStart());
        fr.replace();
        assertEquals("1 two one", editor.getTextArea().getText());
        // replace swaps the selection for "1" and then selects the next match, which starts at
        // index 6 in "1 two one".
        assertEquals(6, editor.getTextArea().getSelectionStart());
        fr.replaceAll();
        assertEquals("1 two 1", editor.getTextArea().getText());
        // Asking again for the same dialog gives back the same object.
        assertEquals(fr, FindReplace.getSharedInstance(editor.getDialog()));
        fr.dispose();
        owner.dispose();
    }

    @Test
    public void monitorThreadTakesEveryNoteAndEndsWhenCanceled() throws Exception {
        MonitorThread mt = new MonitorThread("Copy", "Start", null, 10);
        // Both notes are given before start; current reaching 2 shows the thread takes every note
        // queued beforehand, not only the last.
        mt.setProgressAndNote("a");
        mt.setProgressAndNote("b");
        mt.start();
        for (int i = 0; i < 50 && mt.current < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, mt.current);

        // cancel must end the thread; join waits at most 5 seconds before the alive check.
        mt.cancel();
        mt.join(5000);
        assertTrue(!mt.isAlive());
    }

    @Test
    public void dateTimeChooserWritesIntoTheCallersCalendar() throws Exception {
        JFrame frame = new JFrame();
        GregorianCalendar cal = new GregorianCalendar(2026, 0, 1, 8, 0, 0);
        DateTimeChooser chooser = new DateTimeChooser(frame, cal);
        // Calendar months count from zero, so 4 here is the fifth month.
        chooser.dateChooser.setDate(new GregorianCalendar(2026, 4, 17).getTime());
        chooser.timeField.setValue(new Time(13, 45, 30));

        chooser.ok(null);

        // Both sides are cut to whole seconds, so leftover milliseconds in the calendar cannot
        // fail the check.
        assertEquals(new GregorianCalendar(2026, 4, 17, 13, 45, 30).getTime().getTime() / 1000, cal.getTimeInMillis() / 1000);
        assertEquals(cal, chooser.getCalendar());
        frame.dispose();
    }

    @Test
    public void loginDialogTakesTheServiceTypedIntoItsBoxOnEnter() {
        LoginDialog login = new LoginDialog(null, "Login", new String[] { "DatabaseServer/a", "DatabaseServer/b" });
        JComboBox<?> box = Components.find(login.getContentPane(), JComboBox.class);
        Component editor = box.getEditor().getEditorComponent();
        ((JTextField) editor).setText("Security");

        // A synthetic Enter press on the editor component makes the dialog take the typed text,
        // though it is not one of the two offered services.
        login.keyPressed(new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));

        assertEquals("Security", login.getService());
        login.dispose();
    }

    @Test
    public void proxyDialogLabelsItsLoginFields() {
        ProxyPropertiesDialog dialog = new ProxyPropertiesDialog();

        assertEquals("Forward HTTP Proxy Login", dialog.forwardHttpProxyLoginLabel.getText());
        assertEquals("Forward HTTP Proxy Password", dialog.forwardHttpProxyPasswordLabel.getText());
        dialog.dispose();
    }

    @Test
    public void sendmailDialogEditsTheMail() {
        Mail mail = new Mail("bob@localhost", null, null, "alice@localhost", "Hi", "Body", null, "127.0.0.1", "25");
        SendmailDialog dialog = new SendmailDialog(null, "Mail", mail);
        dialog.mailsubjectField.setText("Changed");
        // Cancel must leave the mail untouched, even after the subject field was changed.
        dialog.cancelButton_actionPerformed(null);
        assertEquals("Hi", mail.subject);

        dialog.mailtoField.setText("carol@localhost");
        dialog.mailattachmentsField.setText("a.txt,b.txt");
        // OK copies the fields into the mail; the comma-separated attachment text becomes two
        // entries.
        dialog.okButton_actionPerformed(null);
        assertEquals("carol@localhost", mail.to);
        assertEquals("Changed", mail.subject);
        assertEquals(2, mail.attachments.size());
        dialog.dispose();
    }
}
