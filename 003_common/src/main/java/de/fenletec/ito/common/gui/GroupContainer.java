/*
 * Edits security groups through a remote ISecurityRemoteServer. A group table lists the client's
 * groups, and paired available/selected tables let the user build the set of accounts and roles
 * that become a group's members and roles. The constructor fetches the Client and builds the
 * layout in jbInit. open() must then be called: it runs load() to fetch the group, account and
 * role lists and fills every table through the update methods. The arrow buttons move objects
 * between the selected Vectors and their tables, while addGroup, modGroup and rmGroup send changes
 * to the server, reload the lists and refresh the tables. Hovering over a table shows a multi-line
 * tooltip that mouseMoved builds from the object under the cursor.
 */
package de.fenletec.ito.common.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.novell.ldap.LDAPException;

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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Implements the mouse interfaces so that mouseMoved can set per-cell tooltips on the five tables
 * this container registers itself with; the other listener methods are empty.
 */
public class GroupContainer extends Container implements MouseListener, MouseMotionListener {
    /**
     * Created and connected once by ldapinit; stays null until that method runs.
     */
    LDAPUtils ldap;
    /**
     * Supplies the parent component for GroupDetailsDialog, and is closed by the close button and
     * when load fails; it stays null when the no-argument constructor is used.
     */
    Closeable securityDialog = null;
    Hashtable<LDAPAccount, String> ldapInfos = new Hashtable<LDAPAccount, String>(10);

    /**
     * id is passed unchanged as the first argument of every remote call, and client.getId() as the
     * last, so every lookup and change here is scoped to one client.
     */
    private ISecurityRemoteServer remoteServer;
    private Integer id;
    private Client client;
    /**
     * Lists fetched from the server for the client; load() replaces them, and the update methods
     * only read them.
     */
    private Vector<Group> availableGroups;
    private Vector<Account> availableAccounts;
    /**
     * selectedAccounts and selectedRoles are the working selection shown in the right-hand tables:
     * open() resets them to empty, a typed or selected group name replaces them with that group's
     * members and roles, and addGroup and modGroup copy them into the group they send.
     */
    private Vector<Account> selectedAccounts;
    private Vector<Role> availableRoles;
    private Vector<Role> selectedRoles;

    /**
     * Each SimpleTableModel holds the rows of one table and is rewritten by the update methods;
     * the JTable shows the SortableTableModel that wraps it, so values read back through a JTable
     * come in the wrapper's row order.
     */
    private SimpleTableModel tableModelAvailableGroups = new SimpleTableModel();
    private SimpleTableModel tableModelAvailableAccounts = new SimpleTableModel();
    private SimpleTableModel tableModelSelectedAccounts = new SimpleTableModel();
    private SimpleTableModel tableModelAvailableRoles = new SimpleTableModel();
    private SimpleTableModel tableModelSelectedRoles = new SimpleTableModel();
    private SortableTableModel stableModelAvailableGroups = new SortableTableModel(tableModelAvailableGroups);
    private SortableTableModel stableModelAvailableAccounts = new SortableTableModel(tableModelAvailableAccounts);
    private SortableTableModel stableModelSelectedAccounts = new SortableTableModel(tableModelSelectedAccounts);
    private SortableTableModel stableModelAvailableRoles = new SortableTableModel(tableModelAvailableRoles);
    private SortableTableModel stableModelSelectedRoles = new SortableTableModel(tableModelSelectedRoles);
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

    private JTextField groupName = new JTextField();

    private JScrollPane scrollPane_AvailableAccounts = new JScrollPane();
    /**
     * Each table overrides createToolTip so that the newline-separated text set in mouseMoved is
     * shown in a JMultiLineToolTip.
     */
    private JTable table_AvailableAccounts =
            new JTable(stableModelAvailableAccounts) {

                public JToolTip createToolTip() {
                    return new JMultiLineToolTip();
                }
            };

    private JButton button_SelectAccount = new JButton();
    private JButton button_DeselectAccount = new JButton();

    private JScrollPane scrollPane_SelectedAccounts = new JScrollPane();

    private JTable table_SelectedAccounts =
            new JTable(stableModelSelectedAccounts) {

                public JToolTip createToolTip() {
                    return new JMultiLineToolTip();
                }
            };
    private JScrollPane ScrollPane_AvailableRoles = new JScrollPane();

    private JTable Table_AvailableRoles =
            new JTable(stableModelAvailableRoles) {

                public JToolTip createToolTip() {
                    return new JMultiLineToolTip();
                }
            };

    private JButton Button_SelectRole = new JButton();
    private JButton Button_DeselectRole = new JButton();

    private JScrollPane ScrollPane_SelectedRoles = new JScrollPane();

    private JTable Table_SelectedRoles =
            new JTable(stableModelSelectedRoles) {

                public JToolTip createToolTip() {
                    return new JMultiLineToolTip();
                }
            };
    private JButton button_AddGroup = new JButton();
    private JButton button_Close = new JButton();
    private ImageIcon Image_PfeilRechts;
    private ImageIcon Image_PfeilLinks;
    private ImageIcon Image_Logo;
    private JLabel jLabel2 = new JLabel();
    private JLabel jLabel3 = new JLabel();
    private JLabel jLabel4 = new JLabel();
    /**
     * Optional new name read by modGroup; left empty, the group keeps its name.
     */
    private JTextField neuerNameField = new JTextField();
    private JButton button_ModGroup = new JButton();
    private JButton button_RmGroup = new JButton();
    private BorderLayout borderLayout1 = new BorderLayout();
    private JScrollPane scrollPane_AvailableGroups = new JScrollPane();
    private JTable table_AvailableGroups =
            new JTable(stableModelAvailableGroups) {

                public JToolTip createToolTip() {
                    return new JMultiLineToolTip();
                }
            };
    private JButton button_SelectGroup = new JButton();
    private GridLayout gridLayout2 = new GridLayout();

    private JLabel jLabel5 = new JLabel();

    private GridLayout gridLayout3 = new GridLayout();
    private GridLayout gridLayout4 = new GridLayout();
    private JLabel jLabel6 = new JLabel();
    private JLabel jLabel7 = new JLabel();

    private VerticalFlowLayout verticalFlowLayout2 = new VerticalFlowLayout();
    public String login;
    public String password;
    BorderLayout borderLayout2 = new BorderLayout();
    JLabel jLabel8 = new JLabel();
    JLabel jLabel9 = new JLabel();
    BorderLayout borderLayout3 = new BorderLayout();
    GridLayout gridLayout5 = new GridLayout();
    BorderLayout borderLayout5 = new BorderLayout();
    /**
     * Three identical bevel borders, each wrapped in a TitledBorder that names its section;
     * border4 and border6 are each shared by the available and selected panes of the same section.
     */
    Border border1 = BorderFactory.createBevelBorder(1,Color.white,Color.white,new Color(103, 101, 98),new Color(148, 145, 140));
    Border border2 = new TitledBorder(border1,"Gruppen");
    Border border3 = BorderFactory.createBevelBorder(1,Color.white,Color.white,new Color(103, 101, 98),new Color(148, 145, 140));
    Border border4 = new TitledBorder(border3,"Benutzer");
    Border border5 = BorderFactory.createBevelBorder(1,Color.white,Color.white,new Color(103, 101, 98),new Color(148, 145, 140));
    Border border6 = new TitledBorder(border5,"Rollen");
    BorderLayout borderLayout7 = new BorderLayout();


    /**
     * The Client is fetched first because every later remote call passes client.getId(). Any
     * exception from the fetch, the layout or the renderer setup is printed and the constructor
     * returns normally, so a failing getClient also skips jbInit.
     */
    public GroupContainer(Closeable securityDialog,ISecurityRemoteServer remoteServer, Integer id, int clientId) {
        this.securityDialog = securityDialog;
        this.remoteServer = remoteServer;
        this.id = id;
        try {
            this.client = remoteServer.getClient(id, clientId);

            jbInit();

            // One renderer instance serves all five tables; registering it under Object makes it
            // the fallback for any column class that has no more specific renderer.
            CustomTableCellRenderer ctcr = new CustomTableCellRenderer();

            table_AvailableGroups.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
            table_AvailableAccounts.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
            Table_AvailableRoles.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
            table_SelectedAccounts.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
            Table_SelectedRoles.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds only the layout; remoteServer, client and securityDialog stay null, so this instance
     * has no server to load data from.
     */
    public GroupContainer() {
        try {
            jbInit();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Creates the icons, wires the listeners and assembles the panel tree. Each constructor calls
     * it once, and the tables stay empty until open() runs.
     */
    private void jbInit()
            throws Exception {
        // Relative resource paths resolve against this class's package on the classpath.
        Image_PfeilRechts = new ImageIcon(GroupContainer.class.getResource("images/toolbarButtonGraphics/media/FastForward24.gif"));
        Image_PfeilLinks = new ImageIcon(GroupContainer.class.getResource("images/toolbarButtonGraphics/media/Rewind24.gif"));
        Image_Logo = new ImageIcon(GroupContainer.class.getResource("images/toolbarButtonGraphics/development/Application24.gif"));
        // Each sortable wrapper is linked to the header of the table that displays it, which needs
        // the table fields to be initialised already.
        stableModelAvailableAccounts.setTableHeader(table_AvailableAccounts.getTableHeader());
        stableModelAvailableGroups.setTableHeader(table_AvailableGroups.getTableHeader());
        stableModelAvailableRoles.setTableHeader(Table_AvailableRoles.getTableHeader());
        stableModelSelectedAccounts.setTableHeader(table_SelectedAccounts.getTableHeader());
        stableModelSelectedRoles.setTableHeader(Table_SelectedRoles.getTableHeader());
        // Registers this container on all five tables; of the listener methods, only mouseMoved
        // reacts, by updating the hovered table's tooltip.
        table_AvailableGroups.addMouseListener(this);
        table_AvailableGroups.addMouseMotionListener(this);
        table_AvailableAccounts.addMouseListener(this);
        table_AvailableAccounts.addMouseMotionListener(this);
        Table_AvailableRoles.addMouseListener(this);
        Table_AvailableRoles.addMouseMotionListener(this);
        table_SelectedAccounts.addMouseListener(this);
        table_SelectedAccounts.addMouseMotionListener(this);
        Table_SelectedRoles.addMouseListener(this);
        Table_SelectedRoles.addMouseMotionListener(this);
        // Panel_Main is a 4-row by 3-column grid filled row by row in the order the Panel_x_y
        // panels are added below, so the add order decides each cell. Row one holds the group
        // list, its select arrow and the name fields; rows two and three hold the account and role
        // pickers; row four holds the buttons.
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
        jLabel1.setText("Gruppen Name");

        Panel_Main.setBorder(BorderFactory.createRaisedBevelBorder());
        button_AddGroup.setToolTipText("");
        button_AddGroup.setText("Hinzufügen");
        button_AddGroup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addGroup();
            }
        });
        button_Close.setText("Schließen");
        button_Close.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                securityDialog.close();
            }
        });
        button_SelectAccount.setIcon(Image_PfeilRechts);
        button_SelectAccount.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectAccount();
            }
        });
        button_DeselectAccount.setIcon(Image_PfeilLinks);
        button_DeselectAccount.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deselectAccount();
            }
        });
        // Pressing Enter in the name field and leaving the field both reload the selection for the
        // typed name, so a typed name takes effect without pressing a button.
        groupName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                groupName_changed();
            }
        });
        groupName.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                groupName_changed();
            }
        });
        jLabel2.setText("Passwort");
        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel4.setText("Neuer Name");
        button_ModGroup.setText("Übernehmen");
        button_ModGroup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                modGroup();
            }
        });
        button_RmGroup.setText("Löschen");
        button_RmGroup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rmGroup();
            }
        });
        button_SelectGroup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectGroup();
            }
        });
        button_SelectGroup.setIcon(Image_PfeilRechts);
        // The middle columns use one-column, six-row grids. Panel_2_2 and Panel_3_2 add two empty
        // labels before their arrow buttons, which puts the buttons in the third and fourth of the
        // six slots, and Panel_1_2 puts its arrow in the second slot.
        gridLayout2.setColumns(1);
        gridLayout2.setRows(6);
        gridLayout3.setColumns(1);
        gridLayout3.setRows(6);
        gridLayout4.setColumns(1);
        gridLayout4.setRows(6);
        Panel_3_1.setLayout(borderLayout3);
        ScrollPane_AvailableRoles.setBorder(border6);
        ScrollPane_AvailableRoles.setPreferredSize(new Dimension(250,250));
        Panel_3_2.setLayout(gridLayout5);
        gridLayout5.setColumns(1);
        gridLayout5.setRows(6);
        Button_SelectRole.setIcon(Image_PfeilRechts);
        Button_SelectRole.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectRole();
            }
        });
        Button_DeselectRole.setIcon(Image_PfeilLinks);
        Button_DeselectRole.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deselectRole();
            }
        });
        ScrollPane_SelectedRoles.setBorder(border6);
        ScrollPane_SelectedRoles.setPreferredSize(new Dimension(250,250));
        Panel_3_3.setLayout(borderLayout5);
        scrollPane_AvailableGroups.setBorder(border2);
        scrollPane_AvailableAccounts.setBorder(border4);
        scrollPane_SelectedAccounts.setBorder(border4);
        // The container uses a BorderLayout with Panel_Main in the center, so the whole grid
        // stretches with the container.
        this.setLayout(borderLayout7);
        Panel_Main.add(Panel_1_1, null);
        Panel_1_1.add(scrollPane_AvailableGroups, BorderLayout.CENTER);
        jLabel3.setIcon(Image_Logo);
        Panel_Main.add(Panel_1_2, null);
        Panel_Main.add(Panel_1_3, null);
        // Panel_1_3 gets five components in its six-row grid: two label-and-field pairs followed
        // by a single label.
        Panel_1_3.add(jLabel1, null);
        Panel_1_3.add(groupName, null);
        Panel_1_3.add(jLabel4, null);
        Panel_1_3.add(neuerNameField, null);
        Panel_1_3.add(jLabel2, null);
        Panel_Main.add(Panel_2_1, null);
        Panel_Main.add(Panel_2_2, null);
        Panel_Main.add(Panel_2_3, null);
        Panel_Main.add(Panel_3_1, null);
        Panel_Main.add(Panel_3_2, null);
        Panel_Main.add(Panel_3_3, null);
        Panel_Main.add(Panel_4_1, null);
        Panel_4_1.add(button_ModGroup, null);
        Panel_4_1.add(jLabel3, null);
        Panel_Main.add(Panel_4_2, null);
        Panel_Main.add(Panel_4_3, null);
        Panel_2_1.add(scrollPane_AvailableAccounts, BorderLayout.CENTER);
        scrollPane_AvailableAccounts.getViewport().add(table_AvailableAccounts, null);
        scrollPane_AvailableAccounts.setPreferredSize(new Dimension(250,250));
        Panel_2_2.add(jLabel6, null);
        Panel_2_2.add(jLabel7, null);
        Panel_2_2.add(button_SelectAccount, null);
        Panel_2_2.add(button_DeselectAccount, null);
        Panel_2_3.add(scrollPane_SelectedAccounts, BorderLayout.CENTER);
        scrollPane_SelectedAccounts.getViewport().add(table_SelectedAccounts, null);
        scrollPane_SelectedAccounts.setPreferredSize(new Dimension(250,250));
        Panel_4_2.add(button_AddGroup, null);
        Panel_4_3.add(button_Close, null);
        Panel_4_2.add(button_RmGroup, null);
        scrollPane_AvailableGroups.getViewport().add(table_AvailableGroups, null);
        scrollPane_AvailableGroups.setAutoscrolls(true);
        scrollPane_AvailableGroups.setPreferredSize(new Dimension(250,250));
        Panel_1_2.add(jLabel5, null);
        Panel_1_2.add(button_SelectGroup, null);
        Panel_3_2.add(jLabel8);
        Panel_3_2.add(jLabel9);
        Panel_3_2.add(Button_SelectRole);
        Panel_3_2.add(Button_DeselectRole);
        ScrollPane_AvailableRoles.getViewport().add(Table_AvailableRoles);
        ScrollPane_SelectedRoles.getViewport().add(Table_SelectedRoles);
        Panel_3_1.add(ScrollPane_AvailableRoles, BorderLayout.CENTER);
        Panel_3_3.add(ScrollPane_SelectedRoles, BorderLayout.CENTER);
        this.add(Panel_Main, BorderLayout.CENTER);
    }


    /**
     * Fetches the three lists for the client. Any exception shows a missing-admin-rights message
     * and closes the security dialog but is not rethrown, so the caller's following updates still
     * run with the previous lists, which are null before the first successful load.
     */
    protected void load() {

        try {

            // The calls run in sequence, so if an earlier one fails, the lists after it keep their
            // previous values.
            availableGroups = this.remoteServer.getGroupList(id, this.client.getId());
            availableAccounts = this.remoteServer.getAccountList(id, this.client.getId());
            availableRoles = this.remoteServer.getRoleList(id, this.client.getId());

        }
        catch (Exception e) {
            e.printStackTrace();
            // Every failure, whatever its cause, is reported as missing admin rights together with
            // the exception message.
            JOptionPane.showMessageDialog(this, "Sie haben keine Adminberechtigung!\n" + e.getMessage(),
                    "Keine Adminrechte", JOptionPane.ERROR_MESSAGE);
            securityDialog.close();
        }
    }

    /**
     * Entry point after construction: it loads the lists, clears both selections, then refreshes
     * groups, accounts and roles in that order. load must come first because every update method
     * reads the lists it sets. Any exception from the updates, such as one caused by lists left
     * unset after a failed load, ends in a connection-error dialog.
     */
    public void open() {


        try {

            load();

            selectedAccounts = new Vector<Account>();
         
            selectedRoles = new Vector<Role>();
            updateGroups();
            updateAccounts();
            updateRoles();

        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Verbindungsfehler:" + ex.getMessage(),
                    "Verbindungsfehler", JOptionPane.ERROR_MESSAGE);

        }
    }

    /**
     * The group table ends up showing availableGroups, one Group object per single-cell row, so
     * the renderer and the tooltip code receive the Group itself and the cell text comes from its
     * toString. Remote exceptions from the name lookup are ignored.
     */
    public void updateGroups() {
        Group group;
        Vector available;
        Vector selectedGroups = new Vector(1);
        try {
            group = this.remoteServer.getGroup(id,groupName.getText(), this.client.getId());
            selectedGroups.addElement(group);

        }
        catch (RemoteException ex) {}
        Vector<Vector> rows = new Vector<Vector>(selectedGroups.size());
        for (int i = 0; i < selectedGroups.size(); i++) {
            Vector<Object> row = new Vector<Object>(1);
            row.addElement(selectedGroups.elementAt(i));
            rows.addElement(row);
        }
        // Show availableGroups
        available = availableGroups;
        rows = new Vector<Vector>(available.size());
        for (int i = 0; i < available.size(); i++) {
            Vector<Object> row = new Vector<Object>(1);
            row.addElement(available.elementAt(i));
            rows.addElement(row);
        }
        Vector<String> columnName = new Vector<String>(1);
        columnName.addElement("Mögliche Gruppen");

        tableModelAvailableGroups.setDataVector(rows, columnName);
        tableModelAvailableGroups.fireTableDataChanged();
    }

    /**
     * Rebuilds both account tables from the Vectors on every call and never edits cells one by
     * one. The selected table shows selectedAccounts; the available table shows the Vector
     * returned by Func.substractElements(availableAccounts, selectedAccounts). selectedAccounts
     * must already be set, as open() does.
     */
    public void updateAccounts() {
        Vector available;

        // Show selectedAccounts
        Vector<Vector> rows = new Vector<Vector>(selectedAccounts.size());
        for (int i = 0; i < selectedAccounts.size(); i++) {
            Vector<Object> row = new Vector<Object>(1);
            row.addElement(selectedAccounts.elementAt(i));
            rows.addElement(row);
        }
        Vector<String> columnName = new Vector<String>(1);
        columnName.addElement("Ausgewählte Benutzer");
        tableModelSelectedAccounts.setDataVector(rows, columnName);
        tableModelSelectedAccounts.fireTableDataChanged();

        // Show availableAccounts compared to selectedAccounts
        available = Func.substractElements(availableAccounts, selectedAccounts);
        rows = new Vector<Vector>(available.size());
        for (int i = 0; i < available.size(); i++) {
            Vector<Object> row = new Vector<Object>(1);
            row.addElement(available.elementAt(i));
            rows.addElement(row);
        }
        columnName = new Vector<String>(1);
        columnName.addElement("Mögliche Benutzer");
        tableModelAvailableAccounts.setDataVector(rows, columnName);
        tableModelAvailableAccounts.fireTableDataChanged();

    }

    /**
     * Same two-step refresh as updateAccounts, for roles: selectedRoles fills the selected table
     * and Func.substractElements(availableRoles, selectedRoles) fills the available one, each
     * under its own column title.
     */
    public void updateRoles() {

        Vector available;
        // Show selectedRoles
        Vector<Vector> rows = new Vector<Vector>(selectedRoles.size());
        for (int i = 0; i < selectedRoles.size(); i++) {
            Vector<Object> row = new Vector<Object>(1);
            row.addElement(selectedRoles.elementAt(i));
            rows.addElement(row);
        }
        Vector<String> columnName = new Vector<String>(1);
        columnName.addElement("Ausgewählte Rollen");
        tableModelSelectedRoles.setDataVector(rows, columnName);
        tableModelSelectedRoles.fireTableDataChanged();
        // Show availableRoles compared to selectedRoles
        available = Func.substractElements(availableRoles, selectedRoles);

        rows = new Vector<Vector>(available.size());
        for (int i = 0; i < available.size(); i++) {
            Vector<Object> row = new Vector<Object>(1);
            row.addElement(available.elementAt(i));
            rows.addElement(row);
        }
        columnName = new Vector<String>(1);
        columnName.addElement("Mögliche Rollen");
        tableModelAvailableRoles.setDataVector(rows, columnName);
        tableModelAvailableRoles.fireTableDataChanged();
    }

    /**
     * Reads the Account of every chosen row before calling updateAccounts, because the refresh
     * rebuilds the models and would invalidate the row indices. With rows 0 and 2 selected, both
     * accounts are appended in that order and the tables refresh once.
     */
    void selectAccount() {



        // Indices from getSelectedRows go straight back into the same table's getValueAt, so they
        // address the rows as this table presents them.
        int[] selectedRowIds = table_AvailableAccounts.getSelectedRows();
        Account account;

        for (int i = 0; i < selectedRowIds.length; i++) {
            account = (Account) table_AvailableAccounts.getValueAt(selectedRowIds[i], 0);
            selectedAccounts.addElement(account);
        }

        updateAccounts();
    }

    /**
     * For each chosen value, Vector.remove(Object) drops the first element that equals it. A
     * single updateAccounts call then rebuilds both account tables.
     */
    void deselectAccount() {


        int[] selectedRowIds = table_SelectedAccounts.getSelectedRows();
        Object obj;

        for (int i = 0; i < selectedRowIds.length; i++) {
            obj = table_SelectedAccounts.getValueAt(selectedRowIds[i], 0);
            // The value is removed by equality, not by position, so the row order of the selected
            // table does not matter here.
            selectedAccounts.remove(obj);
        }

        updateAccounts();
    }

    /**
     * Role counterpart of selectAccount: all chosen roles are appended before the single
     * updateRoles call.
     */
    void selectRole() {
        int[] selectedRowIds = Table_AvailableRoles.getSelectedRows();
        Role role;
        for (int i = 0; i < selectedRowIds.length; i++) {
            role = (Role) Table_AvailableRoles.getValueAt(selectedRowIds[i], 0);
            selectedRoles.addElement(role);
        }
        updateRoles();
    }

    /**
     * Role counterpart of deselectAccount: chosen roles are removed by equality, then the role
     * tables are rebuilt once.
     */
    void deselectRole() {

        int[] selectedRowIds = Table_SelectedRoles.getSelectedRows();

        Object obj;
        for (int i = 0; i < selectedRowIds.length; i++) {
            obj = Table_SelectedRoles.getValueAt(selectedRowIds[i], 0);
            selectedRoles.remove(obj);
        }
        updateRoles();
    }

    /**
     * Builds a Group from the name field, the client and selectedAccounts, adds each selected
     * role, and passes it to GroupDetailsDialog. A null result ends the method before any server
     * call. After the server's addGroup, the lists are reloaded and the group and account tables
     * refreshed; the role tables are left unchanged. Only RemoteException is caught here.
     */
    void addGroup() {
        Group newGroup;
        try {
            // The new group gets the currently selected roles
            newGroup = new Group(groupName.getText(), this.client, selectedAccounts);
            for (Object selectedRole1 : selectedRoles) {
                Role role = (Role) selectedRole1;

                newGroup.addRole(role);
            }

            // The group built here is passed to the dialog, and whatever the dialog returns
            // replaces it; the parent component comes from securityDialog.
            newGroup = GroupDetailsDialog.getGroup(securityDialog.getParentComponent(), newGroup);
            if (newGroup == null) {
                return;
            }

            // The server call comes before load() so that the reloaded group list already contains
            // the new group.
            this.remoteServer.addGroup(id, newGroup, this.client.getId());
            load();
            updateGroups();
            updateAccounts();
        }
        catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Looks up the typed name on the server and, on success, makes the group's member and role
     * Vectors the working selection and refreshes both pickers. Any Throwable, including one from
     * a null lookup result, empties selectedAccounts only; selectedRoles and the tables stay as
     * they were, which is why callers refresh the accounts afterwards.
     */
    void _groupName_changed() {
        Group group;

        try {
            group = this.remoteServer.getGroup(id,groupName.getText(), this.client.getId());
            // Assigns the Vectors returned by getMembers and getRoles without copying them here,
            // so later selection edits act on those objects.
            selectedAccounts = group.getMembers();
            selectedRoles = group.getRoles();
            updateAccounts();
            updateRoles();
        }
        catch (Throwable t) {
            selectedAccounts = new Vector<Account>();
        }
    }

    /**
     * Used by the name field's Enter and focus-lost handlers. After the lookup it refreshes the
     * group table and the account tables, which also covers the failure path where only
     * selectedAccounts changed.
     */
    void groupName_changed() {
        _groupName_changed();
        updateGroups();
        updateAccounts();
    }

    /**
     * Updates the group named in the name field: an optional rename from the second field, then
     * GroupDetailsDialog, then its members and roles are replaced by the working selection before
     * chGroup sends it under the group's id. A null dialog result stops before anything is sent.
     * With "x" in the new-name field, group g is renamed to "x" but still sent under g.getId(), so
     * the server addresses the same group.
     */
    void modGroup() {
        try {
            String neuerName = null;
            // An empty field leaves neuerName null, so no rename happens.
            if (this.neuerNameField.getText().length() > 0) {
                neuerName = neuerNameField.getText();
            }

            Group group = this.remoteServer.getGroup(id, groupName.getText(), this.client.getId());

            if (neuerName != null && neuerName.length() > 0) {
                group.renameTo(neuerName);
            }

            group = GroupDetailsDialog.getGroup(securityDialog.getParentComponent(), group);
            if (group == null) {
                return;
            }

            // Clearing before refilling makes the saved group hold exactly selectedAccounts and
            // then exactly selectedRoles, in their order, whatever it held before or after the
            // dialog.
            group.getMembers().clear();
            for (Object selectedAccount : selectedAccounts) {
                Account a = (Account) selectedAccount;
                group.addMember(a);
            }

            group.getRoles().clear();
            for (Object selectedRole : selectedRoles) {
                Role r = (Role) selectedRole;
                group.addRole(r);
            }

            // The group's id, not its possibly changed name, identifies the group to change;
            // load() then fetches the updated lists for the refresh.
            this.remoteServer.chGroup(id, group.getId(), group, this.client.getId());
            load();

            updateGroups();
            updateAccounts();


        }
        catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes each chosen group to the name field and loads it in turn, so with several rows
     * selected the last one wins: rows 1 and 3 selected leave the field and the selection holding
     * the group of row 3. The group and account refresh runs once after the loop; on success,
     * _groupName_changed has already refreshed the roles.
     */
    void selectGroup() {

        int[] selectedRowIds = table_AvailableGroups.getSelectedRows();
        Group group;
        for (int i = 0; i < selectedRowIds.length; i++) {
            group = (Group) table_AvailableGroups.getValueAt(selectedRowIds[i], 0);
            groupName.setText(group.getName());
            _groupName_changed();
        }
        updateGroups();
        updateAccounts();
    }

    /**
     * Creates LDAPUtils and connects only while ldap is null. The field is assigned before
     * connecting, so after a failed connect, which is reported in a dialog, later calls skip the
     * attempt because ldap is no longer null.
     */
    private void ldapinit() throws HeadlessException {
        if (ldap == null) {
            ldap = new LDAPUtils();
            try {
                ldap.ldapConnect();
            }
            catch (UnsupportedEncodingException ex1) {
                JOptionPane.showMessageDialog(this, "Ldap Connection failed:" + ex1.getMessage(),
                        "LDAP Verbindung nicht vorhanden!", JOptionPane.ERROR_MESSAGE);

            }
            catch (LDAPException ex1) {
                JOptionPane.showMessageDialog(this, "Ldap Connection failed:" + ex1.getMessage(),
                        "LDAP Verbindung nicht vorhanden!", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Looks the group up by the name in the field and deletes it by the id of the looked-up group,
     * then reloads the lists and refreshes the group and account tables.
     */
    void rmGroup() {
        try {
            Group group = this.remoteServer.getGroup(id, groupName.getText(), this.client.getId());
            this.remoteServer.rmGroup(id, group.getId(), this.client.getId());
            load();
            updateGroups();
            updateAccounts();

        }
        catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Colours LDAPAccount cells red and every other cell light gray. Selected rows keep the
     * selection background that DefaultTableCellRenderer sets.
     */
    public class CustomTableCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            // super is called first so that text, font and selection colours come from
            // DefaultTableCellRenderer; the checks below only set the background of unselected
            // cells.
            Component cell = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
            if (isSelected) {
                return cell;
            }
            // One renderer instance serves every cell of all five tables, and
            // DefaultTableCellRenderer keeps the last colour passed to setBackground for
            // unselected cells. Every unselected path therefore sets a colour explicitly; without
            // that, one red LDAP cell would tint the cells drawn after it.
            if (value instanceof Account) {
                Account account = (Account) value;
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
     * Empty: of the mouse and motion callbacks, only mouseMoved has work to do.
     */
    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    // Shows the details of the table entry under the cursor as tooltip
    public void mouseMoved(MouseEvent e) {
        Object object = e.getSource();
        if (object instanceof JTable) {
            JTable table = (JTable) object;
            Point p = e.getPoint();
            // rowAtPoint and columnAtPoint return -1 when the pointer is outside all rows or
            // columns, for example below the last row of a short list; the method then returns
            // without changing the tooltip.
            int row = table.rowAtPoint(p);
            int column = table.columnAtPoint(p);
            if (row == -1 || column == -1) {
                return;
            }
            // The value is the domain object stored in the row Vector, so its type selects the
            // tooltip format; a value of any other type leaves the table's previous tooltip text
            // in place.
            Object obj = table.getValueAt(row, column);
            if (obj instanceof Account) {
                Account account = (Account) obj;
                if (account != null) {
                    String tooltip = "";
                    // Each optional Account field is appended only when it is non-null. With given
                    // name "A", last name "B" and only an office number "1", the text becomes "A
                    // B\nOffice:1\nMitglied von:\n" before the group lines.
                    tooltip = account.getGivenName() != null ? tooltip + account.getGivenName() + " " : tooltip;
                    tooltip = account.getLastName() != null ? tooltip + account.getLastName() + "\n" : tooltip;
                    tooltip = account.getEmail() != null ? tooltip + "Email:" + account.getEmail() + "\n" : tooltip;
                    tooltip = account.getTelOffice() != null ? tooltip + "Office:" + account.getTelOffice() + "\n" : tooltip;
                    tooltip = account.getTelMobile() != null ? tooltip + "Mobile:" + account.getTelMobile() + "\n" : tooltip;
                    tooltip = account.getTelPager() != null ? tooltip + "Pager:" + account.getTelPager() + "\n" : tooltip;
                    tooltip = tooltip + "Mitglied von:\n";
                    Vector<Group> gruppen = null;
                    boolean isAdmin = false;
                    boolean canConnect = false;
                    boolean canRead = false;
                    boolean canWrite = false;
                    // gruppen must be non-null because the loop calls size on it; the four
                    // permission flags come from the Account's own methods and are listed under
                    // "Rollen".
                    gruppen = account.getGroups();
                    isAdmin = account.isAdmin();
                    canConnect = account.canConnect();
                    canRead = account.canRead();
                    canWrite = account.canWrite();
                    for (int i = 0; i < gruppen.size(); i++) {
                        String groupName = gruppen.elementAt(i).getName();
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
                    // The final text is prefixed with "LDAP Account" or "Local Account", which
                    // matches the red or gray background CustomTableCellRenderer gives the same
                    // cell.
                    if (account instanceof LDAPAccount) {
                        table.setToolTipText("LDAP Account\n" + tooltip);
                    }
                    else {
                        table.setToolTipText("Local Account\n" + tooltip);
                    }
                }
            }
            else if (obj instanceof Group) {
                Group group = (Group) obj;
                if (group != null) {
                    // Group tooltips list member names, then the group's permission flags in the
                    // same order as for accounts: canConnect, canRead, canWrite, isAdmin.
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
                        String accountName = accounts.elementAt(i).getName();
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
            else if (obj instanceof Role) {
                Role role = (Role) obj;
                if (role != null) {

                    // Role tooltips list only the permission flags, in the same order; a role that
                    // has none of them shows just the heading.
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

    /**
     * Empty: dragging does not change the tooltip, only plain movement does.
     */
    public void mouseDragged(MouseEvent e) {
    }
}
