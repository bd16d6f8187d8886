/*
 * Shows a modal dialog for editing a Mail object's sender, recipients, subject, body and
 * attachment list. The constructor builds the form and then copies every non-null field of the
 * mail into the inputs. OK writes all inputs back into the same Mail object and hides the dialog,
 * while Cancel only hides it and leaves the mail as it was. The body is edited in the text area of
 * a TextEditDialog, shown here inside a scroll pane.
 */
package de.fenletec.ito.common.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;

import de.fenletec.ito.common.util.Func;
import de.fenletec.ito.common.util.Mail;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SendmailDialog extends JDialog {
	/**
	 * Edited in place: the caller keeps its reference and reads the new values after the modal
	 * dialog returns.
	 */
	Mail mail = null;	
	JPanel mainPanel = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel buttonPanel = new JPanel();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JPanel centerPanel = new JPanel();
	JPanel fromPanel = new JPanel();
	JPanel toPanel = new JPanel();
	JPanel bodyPanel = new JPanel();
	VerticalFlowLayout verticalFlowLayoutCenter = new VerticalFlowLayout();
	JPanel attachmentPanel = new JPanel();
	JTextField mailfromField = new JTextField();
	JTextField mailtoField = new JTextField();
	JTextField mailsubjectField= new JTextField();
	/**
	 * Only this dialog's text area is shown in the form; setupAction() fills the body through
	 * tde.setText.
	 */
	TextEditDialog tde = new TextEditDialog(this, "MailBody", true, false);
	JTextArea mailbodyField = tde.getTextArea();
	JTextField mailattachmentsField = new JTextField();
	JLabel mailfromLabel = new JLabel("Von:");
	JLabel mailtoLabel = new JLabel("An:");
	JLabel mailsubjectLabel = new JLabel("Betreff:");
	JLabel mailattachmentsLabel = new JLabel("Anhänge:");
	FlowLayout flowLayoutFromPanel = new FlowLayout();
	FlowLayout flowLayoutToPanel = new FlowLayout();
	JPanel mailSubjectPanel = new JPanel();
	FlowLayout flowLayoutSubjectPanel = new FlowLayout();
	FlowLayout flowLayoutAttachmentPanel = new FlowLayout();
	JScrollPane mailBodyScroll = new JScrollPane();
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel ccPanel = new JPanel();
	/**
	 * The text "An:" is replaced by "Cc:" in jbInit(); the bcc label below gets "Bcc:" the same
	 * way.
	 */
	JLabel ccLabel = new JLabel("An:");
	JTextField ccField = new JTextField();
	FlowLayout flowLayout1 = new FlowLayout();
	JPanel bccPanel = new JPanel();
	JLabel bccLabel = new JLabel("An:");
	JTextField bccField = new JTextField();
	FlowLayout flowLayout2 = new FlowLayout();

	/**
	 * Modal, so setVisible(true) blocks the caller until OK or Cancel hides the dialog; closing
	 * the window disposes it without touching the mail.
	 */
	public SendmailDialog(Frame owner, String title, Mail mail) {
		super(owner, title, true);
		this.mail = mail;	
		try {
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			jbInit();
			pack();
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}
    /**
     * Fills the inputs from the mail, skipping a null mail or any null field so those inputs stay
     * empty; attachments are joined with commas into a single field.
     */
    private void setupAction() {
    	if(mail == null)return;
    	if(mail.from != null) mailfromField.setText(mail.from);
    	if(mail.to != null) mailtoField.setText(mail.to);
    	if(mail.cc != null) ccField.setText(mail.cc);
     	if(mail.bcc != null) bccField.setText(mail.bcc);
    	if(mail.subject != null) mailsubjectField.setText(mail.subject);
    	if(mail.body != null) tde.setText(mail.body);
    	if(mail.attachments != null) mailattachmentsField.setText(Func.vectorAsString(",", mail.attachments));
    }
	/**
	 * Uses a new hidden Frame as owner and a fresh Mail built from a relay host name and port
	 * "25".
	 */
	public SendmailDialog() {
		this(new Frame(), "Sendmail Konfiguration", new Mail("smtp-relay.example", "25"));
	}
	/**
	 * Labels are 100x15 and fields 250x20; the centre panel stacks from, to, cc, bcc, subject,
	 * body and attachments top to bottom, and setupAction() runs last so every input exists before
	 * it is filled.
	 */
	private void jbInit() throws Exception {
		mainPanel.setLayout(borderLayout1);
		okButton.setText("ok");
		okButton.addActionListener(new java.awt.event.ActionListener() {public void actionPerformed(ActionEvent e) {okButton_actionPerformed(e);}});
		cancelButton.setText("abbrechen");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {public void actionPerformed(ActionEvent e) {cancelButton_actionPerformed(e);}});
		centerPanel.setLayout(verticalFlowLayoutCenter);
		fromPanel.setLayout(flowLayoutFromPanel);
		flowLayoutFromPanel.setAlignment(FlowLayout.LEFT);
		mailfromField.setPreferredSize(new Dimension(250, 20));
		mailfromLabel.setPreferredSize(new Dimension(100, 15));
		toPanel.setLayout(flowLayoutToPanel);
		flowLayoutToPanel.setAlignment(FlowLayout.LEFT);
		mailtoLabel.setPreferredSize(new Dimension(100, 15));
		mailtoField.setPreferredSize(new Dimension(250, 20));
		mailSubjectPanel.setLayout(flowLayoutSubjectPanel);
		flowLayoutSubjectPanel.setAlignment(FlowLayout.LEFT);
		mailsubjectLabel.setPreferredSize(new Dimension(100, 15));
		mailsubjectField.setPreferredSize(new Dimension(250, 20));
		mailattachmentsLabel.setPreferredSize(new Dimension(100, 15));
		mailattachmentsField.setPreferredSize(new Dimension(250, 20));
		attachmentPanel.setLayout(flowLayoutAttachmentPanel);
		flowLayoutAttachmentPanel.setAlignment(FlowLayout.LEFT);
		bodyPanel.setLayout(borderLayout2);
		// Fixes the body area's preferred height at 100 inside the vertical stack.
		bodyPanel.setPreferredSize(new Dimension(100, 100));
		ccLabel.setPreferredSize(new Dimension(100, 15));
		ccLabel.setText("Cc:");
		ccField.setPreferredSize(new Dimension(250, 20));
		ccPanel.setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.LEFT);
		bccLabel.setPreferredSize(new Dimension(100, 15));
		bccLabel.setText("Bcc:");
		bccField.setPreferredSize(new Dimension(250, 20));
		bccPanel.setLayout(flowLayout2);
		flowLayout2.setAlignment(FlowLayout.LEFT);
		getContentPane().add(mainPanel);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		mainPanel.add(centerPanel, BorderLayout.CENTER);
		mailSubjectPanel.add(mailsubjectLabel);
		mailSubjectPanel.add(mailsubjectField);
		fromPanel.add(mailfromLabel);
		fromPanel.add(mailfromField);
		toPanel.add(mailtoLabel);
		toPanel.add(mailtoField);
		bccPanel.add(bccLabel);
		bccPanel.add(bccField);
		ccPanel.add(ccLabel);
		ccPanel.add(ccField);
        centerPanel.add(fromPanel);
        centerPanel.add(toPanel);
	    centerPanel.add(ccPanel);
	    centerPanel.add(bccPanel);
	    centerPanel.add(mailSubjectPanel);
	    centerPanel.add(bodyPanel);
        mailBodyScroll.getViewport().add(mailbodyField);
		centerPanel.add(attachmentPanel);
        attachmentPanel.add(mailattachmentsLabel);
        attachmentPanel.add(mailattachmentsField);
        bodyPanel.add(mailBodyScroll,  BorderLayout.CENTER);
        setupAction();
	}
	/**
	 * Overwrites every field, so an input left empty becomes an empty string rather than null; the
	 * attachments text is split on commas and stored as a Vector.
	 */
	public void okButton_actionPerformed(ActionEvent e) {
		mail.from = mailfromField.getText();
		mail.to = mailtoField.getText();
		mail.cc = ccField.getText();
		mail.bcc = bccField.getText();
		mail.subject = mailsubjectField.getText();
		mail.body = mailbodyField.getText();
		mail.attachments = Func.arrayToVector(Func.split(mailattachmentsField.getText(), ",", false, true));
		// Only hides the dialog, so it can be shown again with the values just entered.
		setVisible(false);
	}
	/**
	 * Leaves the mail unchanged; edits in the inputs are simply not copied back.
	 */
	public void cancelButton_actionPerformed(ActionEvent e) {
		setVisible(false);
	}
}
