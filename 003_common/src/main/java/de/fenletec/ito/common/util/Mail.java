/*
 * Builds and sends an SMTP mail through JavaMail in three steps that must run in order.
 * createSession sets host and port, createMessage turns the public fields into a MIME message, and
 * sendMessage hands that message to Transport. Each later step throws IllegalStateException if the
 * earlier one has not run. Session and message are transient, so a deserialized instance must
 * repeat both create steps before sending.
 */
package de.fenletec.ito.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mail implements Serializable {
    /**
     * Read only when createMessage runs, so changing a field afterwards has no effect until
     * createMessage is called again.
     */
    public String from;
    public String to, cc, bcc;
    public String smtpserver;
    public String smtpport;
    public String subject;
    public String body;
    @SuppressWarnings("unchecked")
    public Vector            attachments;
    /**
     * Transient like message below: both are null after deserialization and are rebuilt by the
     * create methods.
     */
    private transient Session          session;
    private transient Message          message;

    /**
     * Sets only server and port; addresses, text and attachments must be assigned through the
     * public fields before createMessage.
     */
    public Mail(String smtpserver, String smtpport) {
        this.smtpserver = smtpserver;
        this.smtpport = smtpport;
    }

    @SuppressWarnings("unchecked")
    public Mail(String to,
                String cc,
                String bcc,
                String from,
                String subject,
                String body,
                Vector<String> attachments,
                String smtpserver,
                String smtpport) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.from = from;
        this.subject = subject;
        this.body = body;
        this.attachments = attachments;
        this.smtpserver = smtpserver;
        this.smtpport = smtpport;
    }

    public void setDebug(boolean debug) throws IllegalStateException {
        if (session != null)
            session.setDebug(debug);
        else
            throw new IllegalStateException("Session not created yet.");
    }

    /**
     * Each call builds a new Session from just host and port, with no authenticator; a null server
     * or port makes Properties.put throw NullPointerException.
     */
    public void createSession() throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", smtpserver);
        props.put("mail.smtp.port", smtpport);

        session = Session.getInstance(props, null);
    }

    public void createMessage() throws IllegalStateException, MessagingException, FileNotFoundException, IOException {
        if (session != null)
            message = createMessage(to, cc, bcc, from, subject, body, attachments, session);
        else
            throw new IllegalStateException("Session not created yet.");
    }

    public void sendMessage() throws IllegalStateException, MessagingException {
        if (message != null) {
            // Transport.send uses the session the message was built with, so host and port are
            // those set at createSession time.
            Transport.send(message);
        } else {
            throw new IllegalStateException("Message not created yet.");
        }
    }

    @SuppressWarnings("unchecked")
    private Message createMessage(String to,
                                  String cc,
                                  String bcc,
                                  String from,
                                  String subject,
                                  String msgText,
                                  Vector<String> attachments,
                                  Session session) throws MessagingException, FileNotFoundException, IOException {
        Message msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));

        // Any one of the three lists is enough. Each null list is skipped, and the message is
        // refused only when all three are null.
        if (to != null || cc != null || bcc != null) {
            if (to != null) {
                String[] tosplit = Func.split(to, ",|;", false, true);
                InternetAddress address[] = new InternetAddress[tosplit.length];
                for (int i = 0; i < tosplit.length; i++)
                    address[i] = new InternetAddress(tosplit[i]);
                msg.setRecipients(Message.RecipientType.TO, address);
            }
            if (cc != null) {
                String[] ccsplit = Func.split(cc, ",|;", false, true);
                InternetAddress ccaddress[] = new InternetAddress[ccsplit.length];
                for (int i = 0; i < ccsplit.length; i++)
                    ccaddress[i] = new InternetAddress(ccsplit[i]);
                msg.setRecipients(Message.RecipientType.CC, ccaddress);
            }
            if (bcc != null) {
                String[] bccsplit = Func.split(bcc, ",|;", false, true);
                InternetAddress bccaddress[] = new InternetAddress[bccsplit.length];
                for (int i = 0; i < bccsplit.length; i++)
                    bccaddress[i] = new InternetAddress(bccsplit[i]);
                msg.setRecipients(Message.RecipientType.BCC, bccaddress);
            }
        } else
            throw new MessagingException("Could not send message, no TO, CC or BCC definied");

        // subject muss nicht definiert sein
        if (subject != null)
            msg.setSubject(subject);

        // The sent date is the time the message is built, not the time sendMessage runs.
        msg.setSentDate(new Date());

        // With attachments the body becomes a multipart: the text first, then one part per file,
        // named after the last element of its path. Without attachments the message is plain text.
        if (attachments.size() > 0) {
            MimeBodyPart mbp1;
            Multipart mp = new MimeMultipart();

            mbp1 = new MimeBodyPart();
            mbp1.setText(msgText);
            mp.addBodyPart(mbp1);

            for (int i = 0; i < attachments.size(); i++) {
                MimeBodyPart mbp = new MimeBodyPart();
                FileDataSource fds = new FileDataSource(attachments.elementAt(i));
                mbp.setDataHandler(new DataHandler(fds));
                mbp.setFileName(fds.getName());
                mp.addBodyPart(mbp);
            }
            msg.setContent(mp);
        } else {
            msg.setText(msgText);
        }

        return msg;
    }

    @Override
    public String toString() {
        if (message == null)
            return ("");

        try {
            // Renders the message in its MIME wire form through a temp file; deleteOnExit covers
            // the case where the delete below is not reached.
            File file = File.createTempFile("message", "tmp");
            file.deleteOnExit();

            FileOutputStream out = new FileOutputStream(file);
            message.writeTo(out);
            out.close();

            FileInputStream in = new FileInputStream(file);
            int MAX = 8192;
            byte[] buffer = new byte[MAX];
            int len = -1;
            StringBuffer retval = new StringBuffer("");

            while ((len = in.read(buffer)) != -1) {
                retval.append(new String(buffer, 0, len));
            }
            in.close();

            file.delete();

            return (retval.toString());
        } catch (MessagingException ex) {
            // Failures of these two kinds are returned as stack trace text rather than thrown.
            return (Func.getExceptionStackTraceAsString(ex));
        } catch (IOException ex) {
            return (Func.getExceptionStackTraceAsString(ex));
        }
    }

    public static void main(String args[]) {
        try {
            // The empty attachment vector selects the plain-text branch; the message is printed
            // but never sent.
            Mail mail = new Mail("user@host.example", null, null, "java@mailer.example", "Testemail", "Hallo zusammen", new Vector<String>(0), "relays.mailer.example", "25");
            mail.createSession();
            mail.createMessage();
            System.out.println(mail.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
