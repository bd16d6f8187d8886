/*
 * Shows a modal dialog with a group's name and contact numbers, and copies the edited email and
 * phone values back into the group when the user confirms. The public static getGroup overloads
 * build the dialog with a suitable owner and pass it to one private helper, which positions it,
 * shows it and reads it afterwards. Because the dialog is modal, setVisible(true) blocks until the
 * ok or cancel button hides it, and each button's listener records the choice in the ok flag
 * first. The name is shown read-only and is never written back.
 */
package de.fenletec.ito.common.gui;

import de.fenletec.ito.common.security.Client;
import de.fenletec.ito.common.security.Group;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Diese Dialog dient zur Anzeige und Bearbeitung der Details einer Gruppe 
 */
public class GroupDetailsDialog extends JDialog {

  /**
   * Group whose values fill the fields; when the constructor receives null, a sample group takes
   * its place.
   */
  private Group _group;
  /**
   * Set to true only by the ok button; it stays false on cancel or when the window is closed, and
   * the caller then gets null.
   */
  private boolean ok = false;

  JPanel mainPanel = new JPanel();
	BorderLayout mainLayout = new BorderLayout();
	// <Center>
	JPanel centerPanel = new JPanel();
	JPanel southPanel = new JPanel();

  // <South>
	JButton closeButton = new JButton();
	JButton okButton = new JButton();
	// <Center>
  GridLayout gridLayout1 = new GridLayout(); 
  JLabel groupNameLabel = new JLabel();
  JTextField groupNameField = new JTextField();
  JLabel emailLabel = new JLabel();
  JTextField emailField = new JTextField();
  JLabel officeLabel = new JLabel();
  JTextField officeField = new JTextField();
  JLabel mobileLabel = new JLabel();
  JTextField mobileField = new JTextField();
  JLabel pagerLabel = new JLabel();
  JTextField pagerField = new JTextField();

  /**
   * The owner is a new JFrame created for each call, because the JDialog constructors need a
   * Frame, Dialog or Window rather than a plain Component.
   */
  private GroupDetailsDialog(String title, boolean modal, Group group) {
    this(new JFrame(), title, modal, group);
  }

  private GroupDetailsDialog(Frame owner, String title, boolean modal, Group group) {
    super(owner, title, modal);
    _group = group;
    // With no group given, a sample group with fixed contact values is shown instead.
    if (_group == null) {
      _group = new Group("Testgruppe" ,Client.getDefaultClient());
      _group.setEmail("groupemail@host.example");
      _group.setTelOffice("+49 0000-000-0001");
      _group.setTelMobile("+49 0000-000-0000");
      _group.setTelPager("+49 0000-000-0002");
    }
    try {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      jbInit();
      // The fields are filled only after jbInit has created and added them, so pack can size the
      // dialog to their content.
      updateFields();
      pack();
    }
    catch(Exception exception) {
      exception.printStackTrace();
    }
  }
  
  private GroupDetailsDialog(Dialog owner, String title, boolean modal, Group group) {
    super(owner, title, modal);
    _group = group;
    if (_group == null) {
      _group = new Group("Testgruppe" ,Client.getDefaultClient());
      _group.setEmail("groupemail@host.example");
      _group.setTelOffice("+49 0000-000-0001");
      _group.setTelMobile("+49 0000-000-0000");
      _group.setTelPager("+49 0000-000-0002");
    }
    try {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      jbInit();
      updateFields();
      pack();
    }
    catch(Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Passes null as the group, so the dialog opens with the sample group.
   */
  private GroupDetailsDialog() {
    this(new Frame(), "GroupDetailsDialog", false, null);
  }
  
  private void updateFields() {
    groupNameField.setText(_group.getName());
    emailField.setText(_group.getEmail());
    officeField.setText(_group.getTelOffice());
    mobileField.setText(_group.getTelMobile());
    pagerField.setText(_group.getTelPager());
  }

  private void jbInit() throws Exception {
  	okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
        // The flag must be set before hiding, because hiding ends the modal setVisible call in
        // getGroup, which reads the flag right after.
        ok = true;
				setVisible(false);
			}
		});
  	closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
        ok = false;
				setVisible(false);
			}
		});
    mainPanel.setLayout(mainLayout);
    closeButton.setText("abbrechen");
    okButton.setText("ok");
    centerPanel.setLayout(gridLayout1);
    gridLayout1.setColumns(2);
    // Five rows of two columns, so each label sits to the left of its field in the order they are
    // added below.
    gridLayout1.setRows(5);
    groupNameLabel.setText("Gruppe :");
    // The name is read-only, and getGroup never copies it back.
    groupNameField.setEditable(false);
    emailLabel.setText("Email :");
    officeLabel.setText("Telefon Office :");
    mobileLabel.setText("Telefon Mobil :");
    pagerLabel.setText("Pager Nummer :");

    // assemble interface
    this.getContentPane().add(mainPanel);
    
    mainPanel.add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(groupNameLabel);
    centerPanel.add(groupNameField);
    centerPanel.add(emailLabel);
    centerPanel.add(emailField);
    centerPanel.add(officeLabel);
    centerPanel.add(officeField);
    centerPanel.add(mobileLabel);
    centerPanel.add(mobileField);
    centerPanel.add(pagerLabel);
    centerPanel.add(pagerField);
    
		mainPanel.add(southPanel, BorderLayout.SOUTH);
		southPanel.add(closeButton);
		southPanel.add(okButton);
  }
  
  
  /**
   * Follows the same flow as the other overloads, but the dialog's owner is a fresh JFrame, and
   * parent only sets the position.
   */
  public static Group getGroup(Component parent, Group group) {
    GroupDetailsDialog gdd = new GroupDetailsDialog("Gruppen Details", true, group);
    return GroupDetailsDialog.getGroup(parent, group, gdd);
  }
  
  public static Group getGroup(Frame parent, Group group) {
    GroupDetailsDialog gdd = new GroupDetailsDialog(parent, "Gruppen Details", true, group);
    return GroupDetailsDialog.getGroup(parent, group, gdd);
  }
  
  public static Group getGroup(Dialog parent, Group group) {
    GroupDetailsDialog gdd = new GroupDetailsDialog(parent, "Gruppen Details", true, group);
    return GroupDetailsDialog.getGroup(parent, group, gdd);
  }
  
  /**
   * Writes the edited values into the passed group, not into the dialog's own _group, and returns
   * that same object; returns null if ok was not pressed.
   */
  private static Group getGroup(Component parent, Group group, GroupDetailsDialog gdd) {
    if (parent != null) {
      gdd.setLocationRelativeTo(parent);
    } else {
      // Without a parent, the platform chooses where the dialog appears.
      gdd.setLocationByPlatform(true);
    }
    gdd.pack();
    // Blocks here because the dialog is modal, until a button hides it or the window is closed.
    gdd.setVisible(true);
    if (gdd.ok) {
      group.setEmail(gdd.emailField.getText());
      group.setTelMobile(gdd.mobileField.getText());
      group.setTelOffice(gdd.officeField.getText());
      group.setTelPager(gdd.pagerField.getText());
    	return group;
    }
    return null;
  }
}
