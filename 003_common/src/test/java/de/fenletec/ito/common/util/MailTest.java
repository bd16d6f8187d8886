/*
 * Sends mail with an attachment through Mail over SMTP to a GreenMail server started fresh for
 * each test. The mail is then read back through MailBox over IMAP and POP3, and through its Swing
 * message window. SMTP uses a free port, but IMAP and POP3 sit on their standard ports, so those
 * ports must be free on the machine. Each test sends first and opens the box afterwards.
 */
package de.fenletec.ito.common.util;

import static de.fenletec.ito.common.Components.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fenletec.ito.common.TestDatabase;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.mail.Message;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Mail sent over SMTP and read back with MailBox over IMAP and POP3, from GreenMail on local ports. */
public class MailTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GreenMail greenMail;
    /**
     * Ports of the three servers, fixed in startMailServer.
     */
    private int smtp, imap, pop3;

    @Before
    public void startMailServer() throws Exception {
        smtp = TestDatabase.freePort();
        // MailBox connects to the protocols' standard ports
        imap = 143;
        pop3 = 110;
        greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(smtp, "127.0.0.1", "smtp"), new ServerSetup(imap, "127.0.0.1", "imap"),
                new ServerSetup(pop3, "127.0.0.1", "pop3") });
        greenMail.start();
        // One mailbox, with the login and password that open uses.
        greenMail.setUser("bob@localhost", "bob", "secret");
    }

    @After
    public void stopMailServer() {
        greenMail.stop();
    }

    private void send(String subject) throws Exception {
        // Each subject names its own attachment file, so sends within one test need distinct
        // subjects, or newFile fails on the existing file.
        File attachment = tmp.newFile(subject + ".txt");
        Files.write(attachment.toPath(), "attached text".getBytes());
        Vector<String> attachments = new Vector<String>();
        attachments.add(attachment.getPath());
        Mail mail = new Mail("bob@localhost", null, null, "alice@localhost", subject, "Hello Bob", attachments, "127.0.0.1", "" + smtp);
        // Called in the order session, message, send; toString between message and send already
        // shows the subject header.
        mail.createSession();
        mail.createMessage();
        assertTrue(mail.toString().contains("Subject: " + subject));
        mail.sendMessage();
    }

    private MailBox open(String protocol) throws Exception {
        // open runs session, connect and folder in that order before the box is used.
        MailBox box = new MailBox(protocol, "127.0.0.1", "bob", "secret", "INBOX");
        box.createSession();
        box.connect();
        box.setFolder();
        return box;
    }

    @Test
    public void mailWithAttachmentIsReadBackOverImapAndPop3() throws Exception {
        send("First");

        for (String protocol : new String[] { "imap", "pop3" }) {
            MailBox box = open(protocol);
            // Message numbers start at 1, as in JavaMail.
            assertEquals(protocol, 1, box.getMessageCount());
            Message message = box.getMessage(1, false);
            assertEquals("First", message.getSubject());
            String text = MailBox.toString(message);
            // The attachment is recognised by its file name in the part header, which is the
            // subject plus .txt.
            assertTrue(text, text.contains("Hello Bob") && text.contains("filename=First.txt"));
            assertEquals(1, box.getAllMessages().length);
            if (protocol.equals("pop3")) {
                try {
                    // POP3 carries no receive date, so this call must throw IllegalStateException
                    // with those words.
                    box.getSendReceiveDiff();
                    fail("POP3 gives no receive date");
                } catch (IllegalStateException e) {
                    assertTrue(e.getMessage(), e.getMessage().contains("receive date"));
                }
            }
            box.disconnect();
        }
    }

    @Test
    public void mailboxWindowShowsTheMessageOfTheChosenSortedRow() throws Exception {
        send("Zebra");
        send("Apple");
        MailBox box = open("imap");

        // Opens a window asynchronously; the loop polls visible frames for a table with both rows,
        // for up to about ten seconds.
        box.viewMessages(null);
        JTable table = null;
        for (int i = 0; i < 100 && (table == null || table.getRowCount() < 2); i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                // Keeps the table found so far when a frame has none, so later frames cannot reset
                // it to null.
                table = f.isVisible() && find(f, JTable.class) != null ? find(f, JTable.class) : table;
            }
        }
        assertEquals(2, table.getRowCount());
        JTable t = table;
        Frame frame = (Frame) SwingUtilities.getWindowAncestor(t);
        SwingUtilities.invokeAndWait(() -> {
            // Column 4 holds the subject; a click 2 pixels into its header sorts by it, so Apple
            // comes before Zebra.
            java.awt.Rectangle subjectHeader = t.getTableHeader().getHeaderRect(4);
            t.getTableHeader().dispatchEvent(new MouseEvent(t.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, subjectHeader.x + 2, 5, 1, false));
            // Row 0 is a view index, so after sorting it selects the message that sorts first, not
            // the first one sent.
            t.setRowSelectionInterval(0, 0);
        });
        // An empty task on the event thread lets every event queued by the selection run before
        // the checks.
        SwingUtilities.invokeAndWait(() -> {
        });

        assertEquals("Apple", t.getValueAt(0, 4));
        String shown = find(frame, JTextArea.class).getText();
        assertTrue(shown, shown.contains("Subject: Apple"));
        frame.dispose();
    }
}
