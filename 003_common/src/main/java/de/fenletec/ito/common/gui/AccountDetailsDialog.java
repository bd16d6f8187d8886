/*
 * Modal Swing dialog that shows one account's name, given name, last name, email, three phone
 * numbers and locked flag, and on ok writes the edited values back into that account. The static
 * getAccount methods build the dialog for a Component, Frame or Dialog owner, and all three funnel
 * into one private getAccount that places and shows it. Each constructor stores the account,
 * builds the widgets in jbInit, copies the account into them in updateFields and packs. The ok and
 * cancel listeners only record the choice in ok and hide the dialog, so the blocking setVisible
 * call in getAccount returns and reads that flag.
 */
package de.fenletec.ito.common.gui;

import de.fenletec.ito.common.security.Account;
import de.fenletec.ito.common.security.Client;
import de.fenletec.ito.common.security.LDAPAccount;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class AccountDetailsDialog
    extends JDialog
{
  /**
   * Account being displayed; never null after construction, since a null argument is replaced by a
   * placeholder LDAPAccount.
   */
  private Account _account;

  /**
   * Set true only by the ok button and false by cancel; it stays false when the window is closed
   * any other way, which getAccount treats as cancel.
   */
  private boolean ok = false;

  JPanel mainPanel = new JPanel();

  BorderLayout mainLayout = new BorderLayout();

  JPanel centerPanel = new JPanel();

  JPanel southPanel = new JPanel();

  JButton closeButton = new JButton();

  JButton okButton = new JButton();

  /**
   * Set in jbInit to eight rows and two columns, so each label sits to the left of its field.
   */
  GridLayout gridLayout1 = new GridLayout();

  JLabel accountNameLabel = new JLabel();

  JTextField accountNameField = new JTextField();

  JLabel emailLabel = new JLabel();

  JTextField emailField = new JTextField();

  JLabel givenNameLabel = new JLabel();

  JTextField givenNameField = new JTextField();

  JLabel lastNameLabel = new JLabel();

  JTextField lastNameField = new JTextField();

  JLabel officeLabel = new JLabel();

  JTextField officeField = new JTextField();

  JLabel mobileLabel = new JLabel();

  JTextField mobileField = new JTextField();

  JLabel pagerLabel = new JLabel();

  JTextField pagerField = new JTextField();

  JLabel lockedLabel = new JLabel();

  JRadioButton lockedButton = new JRadioButton();

  /**
   * @param title
   *            The title of the dialog window
   * @param modal
   *            Is the window modal
   * @param account
   *            The account to present
   */
  private AccountDetailsDialog(String title, boolean modal, Account account)
  {
    // Without an owner, a fresh JFrame is created to own the dialog; getAccount(Component,
    // Account) uses this path.
    this(
        new javax.swing.JFrame(),
        title,
        modal,
        account);
  }

  private AccountDetailsDialog(Frame owner, String title, boolean modal, Account account)
  {
    super(
        owner, title,
        modal);
    _account = account;
    // Substituting a placeholder keeps updateFields and the ok path free of null checks.
    if (_account == null)
    {
      _account = new LDAPAccount("exampleuser", Client
          .getDefaultClient());
    }
    // Any exception from building or filling the widgets is only printed, so the dialog is still
    // constructed, possibly incomplete.
    try
    {
      // Closing through the window frame disposes the dialog without touching ok, so it reads as
      // cancel.
      this
          .setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
      this.jbInit();
      this.updateFields();
      this.pack();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Same set-up as the Frame constructor, for a Dialog owner.
   */
  private AccountDetailsDialog(Dialog owner, String title, boolean modal, Account account)
  {
    super(
        owner, title,
        modal);
    _account = account;
    if (_account == null)
    {
      _account = new LDAPAccount("exampleuser", Client
          .getDefaultClient());
    }
    try
    {
      this
          .setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
      this.jbInit();
      this.updateFields();
      this.pack();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Shows a placeholder account in a non-modal dialog owned by a new Frame.
   */
  private AccountDetailsDialog()
  {
    this(
        new Frame(), "GroupDetailsDialog", false, null);
  }

  /**
   * Copies every displayed account property into its widget; the account name is shown but, unlike
   * the others, never written back by getAccount.
   */
  private void updateFields()
  {
    this.accountNameField
        .setText(_account
            .getName());
    this.givenNameField
        .setText(_account
            .getGivenName());
    this.lastNameField
        .setText(_account
            .getLastName());
    this.emailField
        .setText(_account
            .getEmail());
    this.officeField
        .setText(_account
            .getTelOffice());
    this.mobileField
        .setText(_account
            .getTelMobile());
    this.pagerField
        .setText(_account
            .getTelPager());
    this.lockedButton
        .setSelected(_account
            .isLocked());
  }

  /**
   * Wires the two buttons, labels the widgets in German and lays them out: fifteen components in
   * the center grid and the two buttons in the south panel.
   */
  private void jbInit()
      throws Exception
  {
    this.okButton
        .addActionListener(new java.awt.event.ActionListener()
        {
          public void actionPerformed(java.awt.event.ActionEvent e)
          {
            // Hiding a modal dialog ends the blocking setVisible(true) in getAccount, which then
            // reads this flag.
            ok = true;
            setVisible(false);
          }
        });
    this.closeButton
        .addActionListener(new java.awt.event.ActionListener()
        {
          public void actionPerformed(java.awt.event.ActionEvent e)
          {
            ok = false;
            setVisible(false);
          }
        });
    this.mainPanel
        .setLayout(this.mainLayout);
    this.closeButton
        .setText("abbrechen");
    this.okButton
        .setText("ok");
    this.centerPanel
        .setLayout(this.gridLayout1);
    this.gridLayout1
        .setColumns(2);
    this.gridLayout1
        .setRows(8);
    this.accountNameLabel
        .setText("Gruppe :");
    // Read-only, matching getAccount, which does not copy this field back.
    this.accountNameField
        .setEditable(false);
    this.givenNameLabel
        .setText("Vorname :");
    this.lastNameLabel
        .setText("Nachname :");
    this.emailLabel
        .setText("Email :");
    this.officeLabel
        .setText("Telefon Office :");
    this.mobileLabel
        .setText("Telefon Mobil :");
    this.pagerLabel
        .setText("Pager Nummer :");
    this.lockedButton
        .setText("Gesperrt :");
    this
        .getContentPane()
        .add(
            this.mainPanel);
    this.mainPanel
        .add(
            this.centerPanel,
            java.awt.BorderLayout.CENTER);
    this.centerPanel
        .add(this.accountNameLabel);
    this.centerPanel
        .add(this.accountNameField);
    this.centerPanel
        .add(this.givenNameLabel);
    this.centerPanel
        .add(this.givenNameField);
    this.centerPanel
        .add(this.lastNameLabel);
    this.centerPanel
        .add(this.lastNameField);
    this.centerPanel
        .add(this.emailLabel);
    this.centerPanel
        .add(this.emailField);
    this.centerPanel
        .add(this.officeLabel);
    this.centerPanel
        .add(this.officeField);
    this.centerPanel
        .add(this.mobileLabel);
    this.centerPanel
        .add(this.mobileField);
    this.centerPanel
        .add(this.pagerLabel);
    this.centerPanel
        .add(this.pagerField);
    this.centerPanel
        .add(this.lockedButton);
    this.mainPanel
        .add(
            this.southPanel,
            java.awt.BorderLayout.SOUTH);
    this.southPanel
        .add(this.closeButton);
    this.southPanel
        .add(this.okButton);
  }

  /**
   * Shows an AccountDetails window.
   * 
   * @param parent
   *            Who will be the owner of the window.
   * @param account
   *            The account to display
   * @return The supplied account with the edited fields, or null if cancelled
   */
  public static Account getAccount(Component parent, Account account)
  {
    // The dialog gets its own new JFrame as owner; parent is used only for positioning.
    AccountDetailsDialog add = new AccountDetailsDialog(
        "Account Details",
        true,
        account);
    return AccountDetailsDialog.getAccount(
        parent,
        account,
        add);
  }

  public static Account getAccount(Frame parent, Account account)
  {
    AccountDetailsDialog add = new AccountDetailsDialog(
        parent,
        "Account Details",
        true,
        account);
    return AccountDetailsDialog.getAccount(
        parent,
        account,
        add);
  }

  public static Account getAccount(Dialog parent, Account account)
  {
    AccountDetailsDialog add = new AccountDetailsDialog(
        parent,
        "Account Details",
        true,
        account);
    return AccountDetailsDialog.getAccount(
        parent,
        account,
        add);
  }

  /**
   * Shared by the three public overloads; their dialogs are modal, so setVisible(true) blocks
   * until ok, cancel or the close box hides the dialog.
   */
  private static Account getAccount(Component parent, Account account, AccountDetailsDialog add)
  {
    if (parent != null)
    {
      add.setLocationRelativeTo(parent);
    }
    else
    {
      // With no parent, the window system chooses where the dialog appears.
      add.setLocationByPlatform(true);
    }
    add.pack();
    add.setVisible(true);
    // On ok, the caller's account is changed in place and that same instance is returned; for a
    // null account it is the placeholder shown. Cancel or closing the window leaves ok false,
    // returns null and leaves the account untouched.
    if (add.ok)
    {
      account = add._account;
      account
          .setGivenName(add.givenNameField.getText());
      account
          .setLastName(add.lastNameField.getText());
      account
          .setEmail(add.emailField.getText());
      account
          .setTelMobile(add.mobileField.getText());
      account
          .setTelOffice(add.officeField.getText());
      account
          .setTelPager(add.pagerField.getText());
      // The radio button decides the lock state on every ok, so an unchanged selection still calls
      // lock or unLock.
      if (add.lockedButton.isSelected())
      {
        account
            .lock();
      }
      else
      {
        account
            .unLock();
      }
      return account;
    }
    else
    {
      return null;
    }
  }
}
