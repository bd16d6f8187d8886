/*
 * Swing panel that manages the accounts of one client through an ISecurityRemoteServer. It shows
 * accounts, groups and roles fetched from the server and lets the user move groups and roles into
 * ordered "selected" lists. It then adds, changes or removes an account built from the name and
 * password fields and those lists. The constructor fetches the client and builds the layout, then
 * open() loads the lists and fills the five table models. The button handlers either edit
 * selectedGroups/selectedRoles and re-render them, or call the server and reload. BenutzerGroup,
 * set when an account is picked, narrows every later account lookup by name. Hovering over a table
 * cell builds a multi-line tooltip for the Account, Group or Role under the mouse.
 */
package de.fenletec.ito.common.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.novell.ldap.LDAPException;

import de.fenletec.ito.common.ldap.LDAPSearchDialog;
import de.fenletec.ito.common.ldap.LDAPUtils;
import de.fenletec.ito.common.rmi.ISecurityRemoteServer;
import de.fenletec.ito.common.security.Account;
import de.fenletec.ito.common.security.Client;
import de.fenletec.ito.common.security.Group;
import de.fenletec.ito.common.security.LDAPAccount;
import de.fenletec.ito.common.security.Role;
import de.fenletec.ito.common.util.Func;
import de.fenletec.ito.common.util.SimpleTableModel;
import de.fenletec.ito.common.util.SortableTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class AccountContainer
    extends Container
    implements MouseListener, MouseMotionListener {

  /**
   * Created lazily by ldapinit on the first LDAP search and reused by every later one.
   */
  LDAPUtils ldap;

  /**
   * The hosting dialog: the Close button and a failed load() close it, and its parent component
   * parents every AccountDetailsDialog.
   */
  Closeable securityDialog = null;

  Hashtable<LDAPAccount, String> ldapInfos = new Hashtable<LDAPAccount, String>(10);
  private ISecurityRemoteServer remoteServer;
  /**
   * Passed unchanged as the first argument of every remoteServer call.
   */
  private Integer id;
  /**
   * Fetched once in the constructor; its id scopes every list, lookup, add, change and remove sent
   * to the server.
   */
  private Client client;
  /**
   * Full lists as last returned by the server; load() replaces them, and the update methods render
   * from them.
   */
  private Vector<Account> availableAccounts;
  private Vector<Group> availableGroups;

  /**
   * Groups chosen for the account being built or edited. Order matters: modBenutzer makes the
   * first element the primary group, and GroupUp/GroupDown reorder it. Null until open() runs, so
   * the select and deselect handlers need open() first.
   */
  private Vector<Group> selectedGroups;
  private Vector<Role> availableRoles;

  /**
   * Roles chosen for the account; null until open() runs, like selectedGroups.
   */
  private Vector<Role> selectedRoles;

  /**
   * Plain models hold the rows as single-element Vectors; each sortable model below wraps one of
   * them and is the model a JTable actually shows.
   */
  private SimpleTableModel tableModelAvailableAccounts = new SimpleTableModel();
  private SimpleTableModel tableModelAvailableGroups = new SimpleTableModel();
  private SimpleTableModel tableModelSelectedGroups = new SimpleTableModel();
  private SimpleTableModel tableModelAvailableRoles = new SimpleTableModel();
  private SimpleTableModel tableModelSelectedRoles = new SimpleTableModel();
  /**
   * Because the tables show these sorting wrappers, a table row index is a view index. It must go
   * through modelIndex before it is used against the inner model or the matching Vector.
   */
  private SortableTableModel stableModelAvailableAccounts = new
      SortableTableModel(tableModelAvailableAccounts);
  private SortableTableModel stableModelAvailableGroups = new SortableTableModel(
      tableModelAvailableGroups);
  private SortableTableModel stableModelSelectedGroups = new SortableTableModel(
      tableModelSelectedGroups);
  private SortableTableModel stableModelAvailableRoles = new SortableTableModel(
      tableModelAvailableRoles);
  private SortableTableModel stableModelSelectedRoles = new SortableTableModel(
      tableModelSelectedRoles);
  private JPanel Panel_Main = new JPanel();
  private GridLayout gridLayout1 = new GridLayout();
  private JPanel Panel_1_1 = new JPanel();
  private JPanel Panel_1_2 = new JPanel();
  private JPanel Panel_1_3 = new JPanel();
  private BorderLayout borderLayout4 = new BorderLayout();
  private JPanel Panel_2_1 = new JPanel();
  private JPanel Panel_2_2 = new JPanel();
  private BorderLayout borderLayout6 = new BorderLayout();
  private JPanel Panel_2_3 = new JPanel();
  private JPanel Panel_4_1 = new JPanel();
  private VerticalFlowLayout verticalFlowLayout8 = new VerticalFlowLayout();
  private JPanel Panel_4_2 = new JPanel();
  private VerticalFlowLayout verticalFlowLayout9 = new VerticalFlowLayout();
  private JPanel Panel_4_3 = new JPanel();
  private JPanel Panel_3_1 = new JPanel();
  private JPanel Panel_3_2 = new JPanel();
  private JPanel Panel_3_3 = new JPanel();
  private JLabel jLabel1 = new JLabel();
  private JTextField BenutzerName = new JTextField();
  private JScrollPane ScrollPane_AvailableGroups = new JScrollPane();
  /**
   * Returning a JMultiLineToolTip lets the newline-separated texts built in mouseMoved show on
   * several lines; every table below overrides createToolTip the same way.
   */
  private JTable Table_AvailableGroups = new JTable(stableModelAvailableGroups) {
    public JToolTip createToolTip() {
      return new JMultiLineToolTip();
    }
  };
  private JButton Button_SelectGroup = new JButton();
  private JButton Button_DeselectGroup = new JButton();
  private JButton Button_GroupUp = new JButton();
  private JButton Button_GroupDown = new JButton();
  private JScrollPane ScrollPane_SelectedGroups = new JScrollPane();
  private JTable Table_SelectedGroups = new JTable(stableModelSelectedGroups) {
    public JToolTip createToolTip() {
      return new JMultiLineToolTip();
    }
  };
  private JScrollPane ScrollPane_AvailableRoles = new JScrollPane();
  private JTable Table_AvailableRoles = new JTable(stableModelAvailableRoles) {
    public JToolTip createToolTip() {
      return new JMultiLineToolTip();
    }
  };
  private JButton Button_SelectRole = new JButton();
  private JButton Button_DeselectRole = new JButton();
  private JScrollPane ScrollPane_SelectedRoles = new JScrollPane();
  private JTable Table_SelectedRoles = new JTable(stableModelSelectedRoles) {
    public JToolTip createToolTip() {
      return new JMultiLineToolTip();
    }
  };
  private JButton Button_AddBenutzer = new JButton();
  private JButton Button_Close = new JButton();
  /**
   * Arrow and logo icons, loaded from class-relative resources in jbInit.
   */
  private ImageIcon Image_PfeilRechts;
  private ImageIcon Image_PfeilLinks;
  private ImageIcon Image_PfeilHoch;
  private ImageIcon Image_PfeilRunter;
  private ImageIcon Image_Logo;
  private JLabel jLabel2 = new JLabel();
  private JPasswordField Passwort = new JPasswordField();
  private JLabel jLabel3 = new JLabel();
  private JLabel jLabel4 = new JLabel();
  private JTextField NeuerName = new JTextField();
  private JButton Button_ModBenutzer = new JButton();
  private JButton Button_RmBenutzer = new JButton();
  private JButton Button_LdapSearchBenutzer = new JButton();
  private BorderLayout borderLayout1 = new BorderLayout();
  private JScrollPane ScrollPane_AvailableAccounts = new JScrollPane();
  private JTable Table_AvailableAccounts = new JTable(stableModelAvailableAccounts) {
    public JToolTip createToolTip() {
      return new JMultiLineToolTip();
    }
  };
  private JButton Button_SelectAccount = new JButton();
  private GridLayout gridLayout2 = new GridLayout();
  private JLabel jLabel5 = new JLabel();
  private GridLayout gridLayout3 = new GridLayout();
  private GridLayout gridLayout4 = new GridLayout();
  private JLabel jLabel6 = new JLabel();
  private JLabel jLabel7 = new JLabel();
  private VerticalFlowLayout verticalFlowLayout2 = new VerticalFlowLayout();

  public String login;
  public String password;


  /**
   * Stores the collaborators, fetches the client, builds the layout, and then gives all five
   * tables one shared CustomTableCellRenderer. If getClient throws, jbInit and the renderer setup
   * are skipped as well, and only the stack trace is printed.
   */
  public AccountContainer(
      Closeable securityDialog,
      ISecurityRemoteServer remoteServer,
      Integer id,
      int clientId) {

    this.securityDialog = securityDialog;

    this.remoteServer = remoteServer;
    this.id = id;

    try {
      // Must run before anything that calls client.getId(), which includes load() and every action
      // handler.
      this.client = remoteServer.getClient(id, clientId);
      jbInit();
      CustomTableCellRenderer ctcr = new CustomTableCellRenderer();
      // Class.forName("java.lang.Object") yields Object.class. JTable falls back to the renderer
      // registered for Object for any column class without a closer match, so this renderer covers
      // the cells of these tables.
      Table_AvailableAccounts.setDefaultRenderer(Class.forName("java.lang.Object"),ctcr);
      Table_AvailableGroups.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
      Table_AvailableRoles.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
      Table_SelectedGroups.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
      Table_SelectedRoles.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Builds only the layout and leaves remoteServer, client, id and securityDialog null.
   */
  public AccountContainer() {
    try {
      jbInit();

    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  /**
   * Instance field initializers, including those declared at the end of the class, run before any
   * constructor body. That is why jbInit can already use border4, border6, gridLayout5, jLabel8
   * and the other late fields.
   */
  private void jbInit() throws Exception {

    // Replaces the "Accounts" border that border2 got at initialization, before border2 is put on
    // the accounts scroll pane further down.
    border2 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
                                                                new Color(
        148, 145, 140)), "Benutzer");
    // getResource resolves these paths relative to this class's package on the classpath.
    Image_PfeilRechts = new ImageIcon(AccountContainer.class.getResource(
        "images/toolbarButtonGraphics/media/FastForward24.gif"));
    Image_PfeilLinks = new ImageIcon(AccountContainer.class.getResource(
        "images/toolbarButtonGraphics/media/Rewind24.gif"));
    Image_PfeilHoch = new ImageIcon(AccountContainer.class.getResource(
        "images/toolbarButtonGraphics/navigation/Up16.gif"));
    Image_PfeilRunter = new ImageIcon(AccountContainer.class.getResource(
        "images/toolbarButtonGraphics/navigation/Down16.gif"));
    Image_Logo = new ImageIcon(AccountContainer.class.getResource(
        "images/toolbarButtonGraphics/development/Application24.gif"));

    // Each sortable model is handed the header of the table that shows it.
    stableModelAvailableAccounts.setTableHeader(this.Table_AvailableAccounts.
                                                getTableHeader());
    stableModelAvailableGroups.setTableHeader(this.Table_AvailableGroups.
                                              getTableHeader());
    stableModelAvailableRoles.setTableHeader(this.Table_AvailableRoles.
                                             getTableHeader());
    stableModelSelectedGroups.setTableHeader(this.Table_SelectedGroups.
                                             getTableHeader());
    stableModelSelectedRoles.setTableHeader(this.Table_SelectedRoles.
                                            getTableHeader());

    // This container listens on all five tables, but only mouseMoved does any work: it sets the
    // hover tooltip.
    Table_AvailableAccounts.addMouseListener(this);
    Table_AvailableAccounts.addMouseMotionListener(this);
    Table_AvailableGroups.addMouseListener(this);
    Table_AvailableGroups.addMouseMotionListener(this);
    Table_AvailableRoles.addMouseListener(this);
    Table_AvailableRoles.addMouseMotionListener(this);
    Table_SelectedGroups.addMouseListener(this);
    Table_SelectedGroups.addMouseMotionListener(this);
    Table_SelectedRoles.addMouseListener(this);
    Table_SelectedRoles.addMouseMotionListener(this);


    // A 3-column by 4-row grid filled row by row. The twelve panels added below land as: accounts
    // | select-account arrow | name and password fields, then available groups | arrows | selected
    // groups, then available roles | arrows | selected roles, then modify button and logo | add,
    // LDAP search, remove | close.
    Panel_Main.setLayout(gridLayout1);
    gridLayout1.setColumns(3);
    gridLayout1.setRows(4);
    Panel_1_1.setLayout(borderLayout1);
    Panel_1_2.setLayout(gridLayout2);
    Panel_1_3.setLayout(gridLayout3);
    Panel_2_1.setLayout(borderLayout4);
    Panel_2_2.setLayout(gridLayout4);
    Panel_2_3.setLayout(borderLayout6);
    Panel_4_1.setLayout(verticalFlowLayout2);
    Panel_4_2.setLayout(verticalFlowLayout8);
    Panel_4_3.setLayout(verticalFlowLayout9);
    jLabel1.setText("Benutzer Name");
    Panel_Main.setBorder(BorderFactory.createRaisedBevelBorder());
    Button_AddBenutzer.setToolTipText("");
    Button_AddBenutzer.setText("Hinzufügen");
    Button_AddBenutzer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        AddBenutzer();
      }
    });
    Button_Close.setText("Schließen");
    // Closing is delegated entirely to securityDialog, so it must not be null here.
    Button_Close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        securityDialog.close();
      }
    });
    Button_SelectGroup.setIcon(Image_PfeilRechts);
    Button_SelectGroup.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SelectGroup();
      }
    });
    Button_DeselectGroup.setIcon(Image_PfeilLinks);
    Button_DeselectGroup.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DeselectGroup();
      }
    });
    Button_GroupUp.setIcon(Image_PfeilHoch);
    Button_GroupUp.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        GroupUp();
      }
    });
    Button_GroupDown.setIcon(Image_PfeilRunter);
    Button_GroupDown.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        GroupDown();
      }
    });
    // Pressing Enter in the name field and leaving it both reload that account's groups and roles.
    BenutzerName.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BenutzerName_changed();
      }
    });
    // Only focusLost reacts; focusGained is required by the interface and stays empty.
    BenutzerName.addFocusListener(new FocusListener() {
      public void focusLost(FocusEvent e) {
        BenutzerName_changed();
      }

      public void focusGained(FocusEvent e) {
      }
    });
    jLabel2.setText("Passwort");
    jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel3.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel4.setText("Neuer Name");
    Button_ModBenutzer.setText("Übernehmen");
    Button_ModBenutzer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        modBenutzer();
      }
    });
    Button_RmBenutzer.setText("Löschen");
    Button_RmBenutzer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        RmBenutzer();
      }
    });
    Button_LdapSearchBenutzer.setText("LDAP Suche");
    Button_LdapSearchBenutzer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        LdapSearchBenutzer();
      }
    });
    Button_SelectAccount.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SelectAccount();
      }
    });
    Button_SelectAccount.setIcon(Image_PfeilRechts);
    // Six rows with only four components in each middle panel give every button one sixth of the
    // height. The empty labels added first fill the top two cells, which pushes the arrows down.
    gridLayout2.setColumns(1);
    gridLayout2.setRows(6);
    gridLayout3.setColumns(1);
    gridLayout3.setRows(6);
    gridLayout4.setColumns(1);
    gridLayout4.setRows(6);
    Panel_3_1.setLayout(borderLayout3);
    ScrollPane_AvailableRoles.setBorder(border6);
    ScrollPane_AvailableRoles.setPreferredSize(new Dimension(250, 250));
    Panel_3_2.setLayout(gridLayout5);
    gridLayout5.setColumns(1);
    gridLayout5.setRows(6);
    Button_SelectRole.setIcon(Image_PfeilRechts);
    Button_SelectRole.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SelectRole();
      }
    });
    Button_DeselectRole.setIcon(Image_PfeilLinks);
    Button_DeselectRole.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DeselectRole();
      }
    });
    ScrollPane_SelectedRoles.setBorder(border6);
    ScrollPane_SelectedRoles.setPreferredSize(new Dimension(250, 250));
    Panel_3_3.setLayout(borderLayout5);
    ScrollPane_AvailableAccounts.setBorder(border2);
    ScrollPane_AvailableGroups.setBorder(border4);
    ScrollPane_SelectedGroups.setBorder(border4);
    this.setLayout(borderLayout7);
    // Two rows stacking the up and down buttons, placed east of the selected-groups table.
    PanelSelectPrimaryGroup.setLayout(gridLayout6);
    gridLayout6.setColumns(1);
    gridLayout6.setRows(2);
    // Passing null as the constraint suits GridLayout, which places components purely in the order
    // they are added.
    Panel_Main.add(Panel_1_1, null);

    Panel_1_1.add(ScrollPane_AvailableAccounts, BorderLayout.CENTER);
    jLabel3.setIcon(Image_Logo);
    Panel_Main.add(Panel_1_2, null);
    Panel_Main.add(Panel_1_3, null);
    Panel_1_3.add(jLabel1, null);
    Panel_1_3.add(BenutzerName, null);
    Panel_1_3.add(jLabel4, null);
    Panel_1_3.add(NeuerName, null);
    Panel_1_3.add(jLabel2, null);
    Panel_1_3.add(Passwort, null);
    Panel_Main.add(Panel_2_1, null);
    Panel_Main.add(Panel_2_2, null);
    Panel_Main.add(Panel_2_3, null);
    Panel_Main.add(Panel_3_1, null);
    Panel_Main.add(Panel_3_2, null);
    Panel_Main.add(Panel_3_3, null);
    Panel_Main.add(Panel_4_1, null);
    Panel_4_1.add(Button_ModBenutzer, null);

    Panel_4_1.add(jLabel3, null);
    Panel_Main.add(Panel_4_2, null);
    Panel_Main.add(Panel_4_3, null);
    Panel_2_1.add(ScrollPane_AvailableGroups, BorderLayout.CENTER);
    ScrollPane_AvailableGroups.getViewport().add(Table_AvailableGroups, null);
    ScrollPane_AvailableGroups.setPreferredSize(new Dimension(250, 250));
    Panel_2_2.add(jLabel6, null);
    Panel_2_2.add(jLabel7, null);
    Panel_2_2.add(Button_SelectGroup, null);
    Panel_2_2.add(Button_DeselectGroup, null);
    Panel_2_3.add(ScrollPane_SelectedGroups, BorderLayout.CENTER);
    ScrollPane_SelectedGroups.getViewport().add(Table_SelectedGroups, null);
    ScrollPane_SelectedGroups.setPreferredSize(new Dimension(250, 250));
    Panel_4_2.add(Button_AddBenutzer, null);
    Panel_4_3.add(Button_Close, null);
    Panel_4_2.add(Button_LdapSearchBenutzer, null);
    Panel_4_2.add(Button_RmBenutzer, null);
    ScrollPane_AvailableAccounts.getViewport().add(Table_AvailableAccounts, null);
    ScrollPane_AvailableAccounts.setAutoscrolls(true);
    ScrollPane_AvailableAccounts.setPreferredSize(new Dimension(250, 250));
    Panel_1_2.add(jLabel5, null);
    Panel_1_2.add(Button_SelectAccount, null);
    Panel_3_2.add(jLabel8);
    Panel_3_2.add(jLabel9);
    Panel_3_2.add(Button_SelectRole);
    Panel_3_2.add(Button_DeselectRole);
    ScrollPane_AvailableRoles.getViewport().add(Table_AvailableRoles);
    ScrollPane_SelectedRoles.getViewport().add(Table_SelectedRoles);
    Panel_3_1.add(ScrollPane_AvailableRoles, BorderLayout.CENTER);
    Panel_3_3.add(ScrollPane_SelectedRoles, BorderLayout.CENTER);
    this.add(Panel_Main, BorderLayout.CENTER);
    Panel_2_3.add(PanelSelectPrimaryGroup, BorderLayout.EAST);
    PanelSelectPrimaryGroup.add(Button_GroupUp, null);
    PanelSelectPrimaryGroup.add(Button_GroupDown, null);
  }

  /**
   * Fetches accounts, groups and roles for the client. On any exception it shows an error dialog
   * and closes securityDialog, and the lists the server failed to return keep their previous
   * values, which are null on the first call.
   */
  protected void load() {
    try {

      availableAccounts = remoteServer.getAccountList(id, client.getId());
      availableGroups = remoteServer.getGroupList(id, client.getId());
      availableRoles = remoteServer.getRoleList(id, client.getId());

    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this,
                                    "Sie haben keine Adminberechtigung!\n" +
                                    e.getMessage(),
                                    "Keine Adminrechte",
                                    JOptionPane.ERROR_MESSAGE);

      securityDialog.close();
    }
  }

  /**
   * The order is required: the lists must be loaded and both selections reset to empty before the
   * update methods read them. An exception thrown by an update, for example over a list still null
   * after a failed load, ends in a connection-error dialog.
   */
  public void open() {
    try {
      load();

      selectedGroups = new Vector<Group>();
      selectedRoles = new Vector<Role>();

      updateAccounts();
      updateGroups();
      updateRoles();
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(this,
                                    "Verbindungsfehler:" + ex.getMessage(),
                                    "Verbindungsfehler",
                                    JOptionPane.ERROR_MESSAGE);

    }
  }

  public void updateAccounts() {
    // update available table
    Vector SelectedAccounts = new Vector(1);
    SelectedAccounts.addElement(BenutzerName.getText());
    Vector rows = new Vector(SelectedAccounts.size());
    for (int i = 0; i < SelectedAccounts.size(); i++) {
      Vector row = new Vector(1);
      row.addElement(SelectedAccounts.elementAt(i));
      rows.addElement(row);
    }
    // Only these rows reach the model: one single-cell row per Account from availableAccounts. The
    // cell holds the Account object itself, so the renderer and mouseMoved can test its type.
    Vector available = availableAccounts;
    rows = new Vector(available.size());
    for (int i = 0; i < available.size(); i++) {
      Vector row = new Vector(1);
      row.addElement(available.elementAt(i));
      rows.addElement(row);
    }
    Vector columnName = new Vector(1);
    columnName.addElement("Mögliche Benutzer");
    tableModelAvailableAccounts.setDataVector(rows, columnName);
    // setDataVector swaps the whole data and column set; fireTableDataChanged then makes the
    // sorting wrapper and table refresh.
    tableModelAvailableAccounts.fireTableDataChanged();
  }

  /**
   * Rebuilds both group tables. Selected rows follow the order of selectedGroups, so for [A, B]
   * the table shows A then B, and A is what modBenutzer makes primary. Available rows are built
   * from the vector Func.substractElements returns for the full and the selected list.
   */
  public void updateGroups() {
    // update selected table
    Vector rows = new Vector(selectedGroups.size());
    for (int i = 0; i < selectedGroups.size(); i++) {
      Vector row = new Vector(1);
      row.addElement(selectedGroups.elementAt(i));
      rows.addElement(row);
    }
    Vector columnName = new Vector(1);
    columnName.addElement("Ausgewählte Gruppen");
    tableModelSelectedGroups.setDataVector(rows, columnName);
    tableModelSelectedGroups.fireTableDataChanged();

    // update available table
    Vector available = Func.substractElements(availableGroups, selectedGroups);
    rows = new Vector(available.size());
    for (int i = 0; i < available.size(); i++) {
      Vector row = new Vector(1);
      row.addElement(available.elementAt(i));
      rows.addElement(row);
    }
    columnName = new Vector(1);
    columnName.addElement("Mögliche Gruppen");
    tableModelAvailableGroups.setDataVector(rows, columnName);
    tableModelAvailableGroups.fireTableDataChanged();
  }


  /**
   * Same as updateGroups, applied to roles and the two role tables.
   */
  public void updateRoles() {
    // update selected table
    Vector rows = new Vector(selectedRoles.size());
    for (int i = 0; i < selectedRoles.size(); i++) {
      Vector row = new Vector(1);
      row.addElement(selectedRoles.elementAt(i));
      rows.addElement(row);
    }
    Vector columnName = new Vector(1);
    columnName.addElement("Ausgewählte Rollen");
    tableModelSelectedRoles.setDataVector(rows, columnName);
    tableModelSelectedRoles.fireTableDataChanged();

    // update available table
    Vector available = Func.substractElements(availableRoles, selectedRoles);
    rows = new Vector(available.size());
    for (int i = 0; i < available.size(); i++) {
      Vector row = new Vector(1);
      row.addElement(available.elementAt(i));
      rows.addElement(row);
    }
    columnName = new Vector(1);
    columnName.addElement("Mögliche Rollen");
    tableModelAvailableRoles.setDataVector(rows, columnName);
    tableModelAvailableRoles.fireTableDataChanged();
  }

  /**
   * Reads every selected row before refreshing. updateGroups runs only after the loop, so the row
   * indices stay valid throughout. JTable.getValueAt goes through the sorting model, so each index
   * yields the group shown in that row.
   */
  void SelectGroup() {
    int[] selectedRowIds = Table_AvailableGroups.getSelectedRows();
    for (int i = 0; i < selectedRowIds.length; i++) {
      Group group = (Group) Table_AvailableGroups.
          getValueAt(selectedRowIds[i], 0);
      // Appended in selection order, so groups selected later come after any already chosen.
      selectedGroups.addElement(group);
    }
    updateGroups();
  }

  void DeselectGroup() {
    int[] selectedRowIds = Table_SelectedGroups.getSelectedRows();
    for (int i = 0; i < selectedRowIds.length; i++) {
      Object obj = Table_SelectedGroups.getValueAt(selectedRowIds[i], 0);
      // Vector.remove(Object) drops the first element equal to the cell value. The table is only
      // rebuilt after the loop, so later row indices still point at the same groups.
      selectedGroups.remove(obj);
    }
    updateGroups();
  }


  /**
   * Moves each selected group one place up without rebuilding the table: the Vector and the inner
   * table model are changed the same way, so they stay in step. Rows are handled top-down.
   * Selecting B and C in [A, B, C] first gives [B, A, C], then [B, C, A], so each moves up by one.
   */
  void GroupUp() {
    int[] selectedRowIds = Table_SelectedGroups.getSelectedRows();
    for (int i = 0; i < selectedRowIds.length; i++) {
      // the vector and the table model are in the inner model's order, not the sorted view's
      int row = stableModelSelectedGroups.modelIndex(selectedRowIds[i]);
      Group group = selectedGroups.elementAt(row);
      // Model row 0 is already first and stays in place.
      if (row > 0) {
        selectedGroups.removeElementAt(row);
        selectedGroups.insertElementAt(group, row - 1);
        tableModelSelectedGroups.moveRow(row, row, row - 1);
        // setRowSelectionInterval replaces the whole selection, so after the loop only the last
        // moved row is still selected.
        Table_SelectedGroups.setRowSelectionInterval(selectedRowIds[i] - 1,selectedRowIds[i] - 1);
      }
    }
  }

  /**
   * Mirror of GroupUp. Selecting A and B in [A, B, C] moves B first, giving [A, C, B], then A,
   * giving [C, A, B]. Going top-down instead would move A to index 1 and then take A up again as
   * the second selected row.
   */
  void GroupDown() {
    int[] selectedRowIds = Table_SelectedGroups.getSelectedRows();
    // bottom row first, so that a row moved down is not taken again as the next selected one
    for (int i = selectedRowIds.length - 1; i >= 0; i--) {
      int row = stableModelSelectedGroups.modelIndex(selectedRowIds[i]);
      Group group = selectedGroups.elementAt(row);
      // The last element cannot move further down.
      if (row < (selectedGroups.size() - 1)) {
        selectedGroups.removeElementAt(row);
        selectedGroups.insertElementAt(group, row + 1);
        tableModelSelectedGroups.moveRow(row, row, row + 1);
        Table_SelectedGroups.setRowSelectionInterval(selectedRowIds[i] + 1,selectedRowIds[i] + 1);
      }
    }
  }


  /**
   * Same as SelectGroup for roles: all selected rows are read before updateRoles rebuilds the
   * tables.
   */
  void SelectRole() {
    int[] selectedRowIds = Table_AvailableRoles.getSelectedRows();
    for (int i = 0; i < selectedRowIds.length; i++) {
      Role role = (Role) Table_AvailableRoles.getValueAt(selectedRowIds[i], 0);
      selectedRoles.addElement(role);
    }
    updateRoles();
  }

  /**
   * Same as DeselectGroup for roles.
   */
  void DeselectRole() {
    int[] selectedRowIds = Table_SelectedRoles.getSelectedRows();
    for (int i = 0; i < selectedRowIds.length; i++) {
      Object obj = Table_SelectedRoles.getValueAt(selectedRowIds[i], 0);
      selectedRoles.remove(obj);
    }
    updateRoles();
  }

  /**
   * Builds a new account from the name field, the password, the client and selectedGroups, and
   * adds each selected role. The result goes through AccountDetailsDialog for further editing
   * before it is sent with addAccount. The lists are then reloaded and the account and group
   * tables refreshed. Only RemoteException is caught here; other exceptions leave the method.
   */
  void AddBenutzer() {
    try {
      Account newAccount = null;
      // an empty password creates an LDAP account
      if (Passwort.getPassword().length == 0) {
        newAccount = new LDAPAccount(
            this.BenutzerName.getText(),
            new String(this.Passwort.getPassword()).getBytes(),
            client,
            selectedGroups);
      }
      else {
        newAccount = new Account(
            this.BenutzerName.getText(),
            new String(this.Passwort.getPassword()).getBytes(),
            client,
            selectedGroups);
      }

      for (Iterator iteraRole = selectedRoles.iterator(); iteraRole.hasNext(); ) {
        Role role = (Role) iteraRole.next();
        newAccount.addRole(role);
      }

      // The dialog may hand back a different object; null means it was cancelled, and then nothing
      // is sent to the server.
      newAccount = AccountDetailsDialog.getAccount(securityDialog.
                                                   getParentComponent(),
                                                   newAccount);

      if (newAccount == null) {
        return;
      }

      remoteServer.addAccount(id,
                              newAccount,
                              client.getId()
                              );
      load();
      updateAccounts();
      updateGroups();

    }
    catch (java.rmi.RemoteException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Looks up the account named in the field, together with the name of BenutzerGroup, and makes
   * its groups and roles the current selection. With no BenutzerGroup, getName throws, the inner
   * catch swallows it, and groupName stays null. Any other failure, such as an unknown name, only
   * resets selectedGroups to empty; selectedRoles keeps its value.
   */
  void _BenutzerName_changed() {
    try {
      String groupName = null;
      try {
        groupName = BenutzerGroup.getName();
      }
      catch (Exception ex) {
      }

      Account account = remoteServer.getAccount(
          id,
          BenutzerName.getText(),
          groupName,
          client.getId()
          );
      selectedGroups = account.getGroups();
      selectedRoles = account.getRoles();
      updateGroups();
      updateRoles();
    }
    catch (Throwable t) {
      selectedGroups = new Vector<Group>();
    }
  }

  /**
   * Reloads the named account's selection, then refreshes the account and group tables.
   */
  void BenutzerName_changed() {
    _BenutzerName_changed();
    updateAccounts();
    updateGroups();
  }

  /**
   * Empty name or password fields mean "keep". The rename happens before the details dialog so the
   * dialog shows the new name, and the password is applied after it. Groups and roles are then
   * replaced by the current selections. The first selected group becomes primary, so
   * GroupUp/GroupDown decide it. The change is sent by id, which is read after the rename.
   */
  void modBenutzer() {
    try {
      String neuerName = null;
      String neuesPassword = null;
      if (this.NeuerName.getText().length() > 0) {
        neuerName = this.NeuerName.getText();
      }
      if (new String(this.Passwort.getPassword()).length() > 0) {
        neuesPassword = new String(this.Passwort.getPassword());
      }

      String groupName = null;
      try {
        groupName = BenutzerGroup.getName();
      }
      catch (Exception ex) {
      }

      // The lookup uses the old name from BenutzerName, narrowed by BenutzerGroup's name when one
      // is set.
      Account account = remoteServer.getAccount(
          id,
          BenutzerName.getText(),
          groupName,
          client.getId()
          );
      if (neuerName != null && neuerName.length() > 0) {
        account.renameTo(neuerName);
      }

      account = AccountDetailsDialog.getAccount(securityDialog.
                                                getParentComponent(), account);

      if (account == null) {
        return;
      }

      if (neuesPassword != null) {
        account.setPassword(neuesPassword.getBytes());
      }

      // Cleared and refilled in selectedGroups order, so the account's groups end up matching the
      // list shown in the selected-groups table.
      account.getGroups().clear();
      for (Iterator iterator = selectedGroups.iterator(); iterator.hasNext(); ) {
        Group group = (Group) iterator.next();
        account.addToGroup(
            group
            );
      }
      if (!selectedGroups.isEmpty()) {
        account.setPrimaryGroup(selectedGroups.firstElement());
      }

      account.getRoles().clear();
      for (Iterator iteraRole = selectedRoles.iterator(); iteraRole.hasNext(); ) {
        Role role = (Role) iteraRole.next();
        account.addRole(role);
      }

      // Sends the whole edited account, then reloads so the tables reflect the server's state.
      remoteServer.chAccount(id,
                             account.getId(),
                             account,
                             client.getId()
                             );
      load();
      updateAccounts();
      updateGroups();
    }
    catch (java.rmi.RemoteException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * For each selected account row, remembers its primary group, copies its name into the field and
   * loads its groups and roles. With several rows selected, each one overwrites the previous, so
   * the last row wins.
   */
  void SelectAccount() {
    int[] selectedRowIds = Table_AvailableAccounts.getSelectedRows();
    for (int i = 0; i < selectedRowIds.length; i++) {
      Account account = (Account) Table_AvailableAccounts.getValueAt(
          selectedRowIds[i], 0);
      try {
        // If getPrimaryGroup throws, BenutzerGroup keeps the group of the previously picked
        // account.
        BenutzerGroup = account.getPrimaryGroup();
      }
      catch (Exception ex) {
      }
      BenutzerName.setText(
          account.getName());
      _BenutzerName_changed();
    }
    updateAccounts();
    updateGroups();

  }

  /**
   * Ensures an LDAP helper exists, connects, and opens a search dialog seeded with the current
   * name. A returned uid replaces the name field. Encoding and LDAP exceptions are dropped without
   * any message.
   */
  void LdapSearchBenutzer() {
    ldapinit();
    try {
      ldap.ldapConnect();
      LDAPSearchDialog dialog = new LDAPSearchDialog(this, ldap);
      String uid = dialog.findUID(this.BenutzerName.getText());
      if (uid != null) {
        this.BenutzerName.setText(uid);
      }
    }
    catch (java.io.UnsupportedEncodingException ex) {
    }
    catch (com.novell.ldap.LDAPException ex) {
    }
  }

  /**
   * Creates the helper only once. A failed connection shows a dialog but keeps the instance, so
   * later calls skip creating and connecting again here.
   */
  private void ldapinit() throws HeadlessException {
    if (ldap == null) {
      ldap = new LDAPUtils();
      try {
        ldap.ldapConnect();
      }
      catch (UnsupportedEncodingException ex1) {
        JOptionPane.showMessageDialog(this,
            "Ldap Connection failed:" + ex1.getMessage(),
                                      "LDAP Verbindung nicht vorhanden!",
                                      JOptionPane.ERROR_MESSAGE);


      }
      catch (LDAPException ex1) {
        JOptionPane.showMessageDialog(this,
            "Ldap Connection failed:" + ex1.getMessage(),
                                      "LDAP Verbindung nicht vorhanden!",
                                      JOptionPane.ERROR_MESSAGE);

      }
    }
  }

  /**
   * Looks up the account by name and BenutzerGroup like modBenutzer, removes it by id, then
   * reloads and refreshes the account and group tables. Only RemoteException is caught.
   */
  void RmBenutzer() {
    try {
      String groupName = null;
      try {
        groupName = BenutzerGroup.getName();
      }
      catch (Exception ex) {
      }
      Account account = remoteServer.getAccount(
          id,
          BenutzerName.getText(),
          groupName,
          client.getId()
          );
      remoteServer.rmAccount(id,
                             account.getId(),
                             client.getId()
                             );
      load();
      updateAccounts();
      updateGroups();

    }
    catch (java.rmi.RemoteException ex) {
      ex.printStackTrace();
    }
  }


  /**
   * Colours a cell red when its value is an LDAPAccount and light grey in every other case. The
   * background is set on every call because DefaultTableCellRenderer reuses one component for all
   * cells, so a colour left over from the previous cell would otherwise carry over.
   */
  public class CustomTableCellRenderer
      extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus, int row,
                                                   int column) {
      Component cell = super.getTableCellRendererComponent(table, value,
          isSelected, hasFocus, row, column);

      if (value instanceof Account) {

        Account account=(Account)value;
        if (account instanceof LDAPAccount) {
          cell.setBackground(Color.RED);
          return cell;
        }
        else {
          cell.setBackground(Color.lightGray);
          return cell;
        }
      }
      else {
          cell.setBackground(Color.lightGray);
          return cell;
        }
    }
  }

  /**
   * Rebuilds the hovered table's tooltip from the object in the cell under the mouse. An Account
   * gives name, contact lines, groups and flags, prefixed by its LDAP or local kind. A Group gives
   * its members and flags, and a Role gives its flags. Any other cell value leaves the previous
   * tooltip text in place.
   */
  public void mouseMoved(MouseEvent e) {
    Object object=e.getSource();
    if (object instanceof JTable) {
      JTable table=(JTable)object;
      Point p=e.getPoint();
      int row=table.rowAtPoint(p);
      int column=table.columnAtPoint(p);
      Object obj= table.getValueAt(row,column);
      if (obj instanceof Account) {
        Account account=(Account)obj;
        if(account != null ) {
          String tooltip="";
          // Given and last name share one line, separated by a space; the line break follows the
          // last name, so an account with only a given name runs into the next line.
          if (account.getGivenName()!= null) {
            tooltip=tooltip+account.getGivenName()+" ";
          }
          if (account.getLastName()!= null) {
            tooltip=tooltip+account.getLastName()+"\n";
          }
          if (account.getEmail()!= null) {
            tooltip=tooltip+"Email:"+account.getEmail()+"\n";
          }
          if (account.getTelOffice()!= null) {
            tooltip=tooltip+"Office:"+account.getTelOffice()+"\n";
          }
          if (account.getTelMobile()!= null) {
            tooltip=tooltip+"Mobile:"+account.getTelMobile()+"\n";
          }
          if (account.getTelPager()!= null) {
            tooltip=tooltip+"Pager:"+account.getTelPager()+"\n";
          }

          // Group names are listed one per line with a " - " prefix, followed by the permission
          // flags the account reports.
          tooltip = tooltip + "Mitglied von:\n";
          Vector<Group> gruppen = null;
          boolean isAdmin = false;
          boolean canConnect = false;
          boolean canRead = false;
          boolean canWrite = false;
          gruppen = account.getGroups();
          isAdmin = account.isAdmin();
          canConnect = account.canConnect();
          canRead = account.canRead();
          canWrite = account.canWrite();
          for (int i = 0; i < gruppen.size(); i++) {
            String groupName = (gruppen.
                                         elementAt(i)).getName();
            tooltip = tooltip + " - " + groupName + "\n";
          }
          tooltip = tooltip + "Rollen:\n";
          if (canConnect) {
            tooltip = tooltip + " - canConnect\n";
          }
          if (canRead) {
            tooltip = tooltip + " - canRead\n";
          }
          if (canWrite) {
            tooltip = tooltip + " - canWrite\n";
          }
          if (isAdmin) {
            tooltip = tooltip + " - isAdmin\n";
          }
          if (account instanceof LDAPAccount) {
            // The prefix line tells LDAP accounts from local ones, matching the red or grey cell
            // colour.
            table.setToolTipText("LDAP Account\n" + tooltip);
          }
          else {
            table.setToolTipText("Local Account\n" + tooltip);
          }
        }
      }
      else {
        if (obj instanceof Group) {
          Group group = (Group) obj;
          if (group != null) {
            // Member names come from group.getMembers(), one per line, followed by the group's own
            // flags.
            String tooltip = "Mitglieder:\n";
            Vector<Account> accounts = null;
            boolean isAdmin = false;
            boolean canConnect = false;
            boolean canRead = false;
            boolean canWrite = false;
            accounts = group.getMembers();
            isAdmin = group.isAdmin();
            canConnect = group.canConnect();
            canRead = group.canRead();
            canWrite = group.canWrite();
            for (int i = 0; i < accounts.size(); i++) {
              String accountName = (accounts.
                                            elementAt(i)).getName();
              tooltip = tooltip + " - " + accountName + "\n";
            }
            tooltip = tooltip + "Rollen:\n";
            if (canConnect) {
              tooltip = tooltip + " - canConnect\n";
            }
            if (canRead) {
              tooltip = tooltip + " - canRead\n";
            }
            if (canWrite) {
              tooltip = tooltip + " - canWrite\n";
            }
            if (isAdmin) {
              tooltip = tooltip + " - isAdmin\n";
            }

            table.setToolTipText(tooltip);
          }
        }
        else {
          if (obj instanceof Role) {
            Role role = (Role) obj;
            if (role != null) {
              // A role lists only the flags it reports as true; a role with none shows just the
              // heading.
              String tooltip = "Rechte:\n";
              if (role.canConnect()) {
                tooltip = tooltip + " - canConnect\n";
              }
              if (role.canRead()) {
                tooltip = tooltip + " - canRead\n";
              }
              if (role.canWrite()) {
                tooltip = tooltip + " - canWrite\n";
              }
              if (role.isAdmin()) {
                tooltip = tooltip + " - isAdmin\n";
              }
              table.setToolTipText(tooltip);
            }
          }
        }
      }
    }
  }

  public void mouseDragged(MouseEvent e) {

  }

  public void mouseExited(MouseEvent e) {

  }

  public void mouseEntered(MouseEvent e) {

  }

  public void mouseReleased(MouseEvent e) {

  }

  public void mousePressed(MouseEvent e) {

  }

  public void mouseClicked(MouseEvent e) {

  }


  /**
   * Layout parts declared here are still initialized before any constructor body runs, so jbInit
   * can use them.
   */
  BorderLayout borderLayout2 = new BorderLayout();
  JLabel jLabel8 = new JLabel();
  JLabel jLabel9 = new JLabel();
  BorderLayout borderLayout3 = new BorderLayout();
  GridLayout gridLayout5 = new GridLayout();
  BorderLayout borderLayout5 = new BorderLayout();
  /**
   * Three identical lowered bevel borders, each wrapped in its own titled border. border4 is
   * shared by both group scroll panes and border6 by both role panes, which Swing allows because a
   * Border is only painted, not added as a component.
   */
  Border border1 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,
      Color.white, Color.white, new Color(103, 101, 98), new Color(148, 145, 140));
  Border border2 = new TitledBorder(border1,
                                      "Accounts");
  Border border3 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,
      Color.white, Color.white, new Color(103, 101, 98), new Color(148, 145, 140));
  Border border4 = new TitledBorder(border3,
                                      "Gruppen");
  Border border5 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,
      Color.white, Color.white, new Color(103, 101, 98), new Color(148, 145, 140));
  Border border6 = new TitledBorder(border5,
                                      "Rollen");
  BorderLayout borderLayout7 = new BorderLayout();
  /**
   * Primary group of the account last picked in SelectAccount. Its name narrows the getAccount
   * lookups in _BenutzerName_changed, modBenutzer and RmBenutzer. It is null until an account has
   * been picked.
   */
  protected Group BenutzerGroup;
  /**
   * Holds the up and down buttons. Moving a group to the top of the selected list makes it the
   * primary group when modBenutzer saves.
   */
  JPanel PanelSelectPrimaryGroup = new JPanel();
  GridLayout gridLayout6 = new GridLayout();
}
