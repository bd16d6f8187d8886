/*
 * Builds a Swing form for administering clients through an ISecurityRemoteServer, laid out as a
 * four-by-three grid: a client table, account and group tables with move buttons, and action
 * buttons. The constructor fetches a client and builds the widgets, and open() must run before any
 * update method, because it loads the remote lists and creates the selected-account and
 * selected-group vectors those methods read. The buttons and the client number field change the
 * two selected vectors. The update methods rebuild the table models from them, and addClient,
 * modClient and rmClient write changes to the server, then call load() and rebuild the tables.
 * Mouse motion over any table sets a multi-line tooltip describing the account, group or role
 * under the pointer.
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
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class ClientContainer extends Container implements MouseListener, MouseMotionListener {

    /**
     * Created and connected on first use by ldapinit; stays null until then.
     */
    LDAPUtils ldap;
    /**
     * Owning dialog: the Schließen button and a failed load() close it, and it supplies the parent
     * component for the account and group detail dialogs.
     */
    Closeable securityDialog = null;
    Hashtable<LDAPAccount, String> ldapInfos = new Hashtable<LDAPAccount, String>(10);
    private ISecurityRemoteServer remoteServer;
    /**
     * Passed as the first argument of every remote call made by this container.
     */
    private Integer id;
    /**
     * Client fetched in the constructor; load() always asks for the account and group lists of
     * this client, not of the number typed in the field.
     */
    private Client client;
    /**
     * Client list from the last successful load(); null until then, which makes updateClients
     * throw.
     */
    private Vector<Client> availableClients;
    private Vector<Account> availableAccounts;
    /**
     * Accounts and groups chosen for the client in the field; null until open() or
     * _clientName_changed assigns them, so selectAccount and updateAccounts must not run earlier.
     */
    private Vector<Account> selectedAccounts;
    private Vector<Group> availableGroups;
    private Vector<Group> selectedGroups;
    /**
     * Each table below gets its own model; the update methods replace the whole data vector rather
     * than editing rows.
     */
    private SimpleTableModel tableModelAvailableClients = new SimpleTableModel();
    private SimpleTableModel tableModelAvailableAccounts = new SimpleTableModel();
    private SimpleTableModel tableModelSelectedAccounts = new SimpleTableModel();
    private SimpleTableModel tableModelAvailableGroups = new SimpleTableModel();
    private SimpleTableModel tableModelSelectedGroups = new SimpleTableModel();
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
    private JTextField clientName = new JTextField();
    private JScrollPane scrollPane_AvailableAccounts = new JScrollPane();
    /**
     * Every table overrides createToolTip to return a JMultiLineToolTip, because the texts built
     * in mouseMoved separate their lines with "\n".
     */
    private JTable table_AvailableAccounts = new JTable(tableModelAvailableAccounts) {
        public JToolTip createToolTip() {
            return new JMultiLineToolTip();
        }
    };
    private JButton button_SelectAccount = new JButton();
    private JButton button_DeselectAccount = new JButton();
    private JScrollPane scrollPane_SelectedAccounts = new JScrollPane();
    private JTable table_SelectedAccounts = new JTable(tableModelSelectedAccounts) {
        public JToolTip createToolTip() {
            return new JMultiLineToolTip();
        }
    };
    private JScrollPane scrollPane_AvailableGroups = new JScrollPane();
    private JTable table_AvailableGroups = new JTable(tableModelAvailableGroups) {
        public JToolTip createToolTip() {
            return new JMultiLineToolTip();
        }
    };
    private JButton button_SelectGroup = new JButton();
    private JButton Button_DeselectGroup = new JButton();
    private JScrollPane scrollPane_SelectedGroups = new JScrollPane();
    private JTable table_SelectedGroups = new JTable(tableModelSelectedGroups) {
        public JToolTip createToolTip() {
            return new JMultiLineToolTip();
        }
    };
    private JButton button_AddClient = new JButton();
    private JButton button_Close = new JButton();
    private ImageIcon Image_PfeilRechts;
    private ImageIcon Image_PfeilLinks;
    private ImageIcon Image_Logo;
    private JLabel jLabel2 = new JLabel();
    private JLabel jLabel3 = new JLabel();
    private JLabel jLabel4 = new JLabel();
    private JButton button_ModClient = new JButton();
    private JButton button_RmClient = new JButton();
    private BorderLayout borderLayout1 = new BorderLayout();
    private JScrollPane scrollPane_AvailableClients = new JScrollPane();
    private JTable table_AvailableClients = new JTable(tableModelAvailableClients) {
        public JToolTip createToolTip() {
            return new JMultiLineToolTip();
        }
    };
    private JButton button_SelectClient = new JButton();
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
    Border border1 = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.white, new Color(103, 101, 98), new Color(148, 145, 140));
    Border border2 = new TitledBorder(border1, "Gruppen");
    Border border3 = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.white, new Color(103, 101, 98), new Color(148, 145, 140));
    Border border4 = new TitledBorder(border3, "Benutzer");
    Border border5 = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.white, new Color(103, 101, 98), new Color(148, 145, 140));
    Border border6 = new TitledBorder(border5, "Gruppen");
    BorderLayout borderLayout7 = new BorderLayout();

    /**
     * Fetches the client first, then builds the UI and installs one shared renderer on all five
     * tables. If getClient fails, jbInit never runs and the container stays empty, because every
     * exception is only printed.
     */
    public ClientContainer(Closeable securityDialog, ISecurityRemoteServer remoteServer, Integer id, int clientId) {
        this.securityDialog = securityDialog;
        this.remoteServer = remoteServer;
        this.id = id;
        try {
            this.client = remoteServer.getClient(id, clientId);
            jbInit();
            CustomTableCellRenderer ctcr = new CustomTableCellRenderer();
            // Registering the renderer for Object makes it apply to every cell whose column class
            // resolves to Object, which covers the Client, Account and Group cells here.
            table_AvailableClients.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
            table_AvailableAccounts.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
            table_AvailableGroups.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
            table_SelectedAccounts.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
            table_SelectedGroups.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the widgets only; remoteServer and securityDialog stay null, so open() and the
     * buttons need the other constructor.
     */
    public ClientContainer() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the arrow and logo icons from resources next to this class, hooks this object as mouse
     * and motion listener on all five tables, wires every button to its action method, then fills
     * the grid.
     */
    private void jbInit() throws Exception {
        Image_PfeilRechts=new ImageIcon(ClientContainer.class.getResource("images/toolbarButtonGraphics/media/FastForward24.gif"));
        Image_PfeilLinks=new ImageIcon(ClientContainer.class.getResource("images/toolbarButtonGraphics/media/Rewind24.gif"));
        Image_Logo = new ImageIcon(ClientContainer.class.getResource("images/toolbarButtonGraphics/development/Application24.gif"));
        table_AvailableClients.addMouseListener(this);
        table_AvailableClients.addMouseMotionListener(this);
        table_AvailableAccounts.addMouseListener(this);
        table_AvailableAccounts.addMouseMotionListener(this);
        table_AvailableGroups.addMouseListener(this);
        table_AvailableGroups.addMouseMotionListener(this);
        table_SelectedAccounts.addMouseListener(this);
        table_SelectedAccounts.addMouseMotionListener(this);
        table_SelectedGroups.addMouseListener(this);
        table_SelectedGroups.addMouseMotionListener(this);
        Panel_Main.setLayout(gridLayout1);
        // Three columns by four rows: the twelve panels added below fill the cells left to right,
        // top to bottom, so their add order decides where each appears.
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
        jLabel1.setText("Client");
        Panel_Main.setBorder(BorderFactory.createRaisedBevelBorder());
        button_AddClient.setToolTipText("");
        button_AddClient.setText("Hinzufügen");
        button_AddClient.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                addClient();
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
        // Both Enter and focus loss in the client number field run clientName_changed, so leaving
        // the field reloads the selection just as pressing Enter does.
        clientName.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                clientName_changed();
            }
        });
        clientName.addFocusListener(new java.awt.event.FocusListener() {

            public void focusLost(FocusEvent e) {
                clientName_changed();
            }

            public void focusGained(FocusEvent e) {
            }
        });
        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setHorizontalTextPosition(SwingConstants.CENTER);
        button_ModClient.setText("Übernehmen");
        button_ModClient.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                modClient();
            }
        });
        button_RmClient.setText("Löschen");
        button_RmClient.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                rmClient();
            }
        });
        button_SelectClient.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                selectClient();
            }
        });
        button_SelectClient.setIcon(Image_PfeilRechts);
        gridLayout2.setColumns(1);
        gridLayout2.setRows(6);
        gridLayout3.setColumns(1);
        gridLayout3.setRows(6);
        gridLayout4.setColumns(1);
        gridLayout4.setRows(6);
        Panel_3_1.setLayout(borderLayout3);
        scrollPane_AvailableGroups.setBorder(border6);
        scrollPane_AvailableGroups.setPreferredSize(new Dimension(250, 250));
        Panel_3_2.setLayout(gridLayout5);
        gridLayout5.setColumns(1);
        gridLayout5.setRows(6);
        button_SelectGroup.setIcon(Image_PfeilRechts);
        button_SelectGroup.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                selectGroup();
            }
        });
        Button_DeselectGroup.setIcon(Image_PfeilLinks);
        Button_DeselectGroup.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                deselectGroup();
            }
        });
        scrollPane_SelectedGroups.setBorder(border6);
        scrollPane_SelectedGroups.setPreferredSize(new Dimension(250, 250));
        Panel_3_3.setLayout(borderLayout5);
        scrollPane_AvailableClients.setBorder(border2);
        scrollPane_AvailableAccounts.setBorder(border4);
        scrollPane_SelectedAccounts.setBorder(border4);
        this.setLayout(borderLayout7);
        // Row 1 holds the client table, the select-client arrow and the number field; row 2 the
        // account tables around their arrows; row 3 the same for groups; row 4 Übernehmen,
        // Hinzufügen/Löschen and Schließen.
        Panel_Main.add(Panel_1_1, null);
        Panel_1_1.add(scrollPane_AvailableClients, BorderLayout.CENTER);
        jLabel3.setIcon(Image_Logo);
        Panel_Main.add(Panel_1_2, null);
        Panel_Main.add(Panel_1_3, null);
        Panel_1_3.add(jLabel1, null);
        Panel_1_3.add(clientName, null);
        Panel_1_3.add(jLabel4, null);
        Panel_1_3.add(jLabel2, null);
        Panel_Main.add(Panel_2_1, null);
        Panel_Main.add(Panel_2_2, null);
        Panel_Main.add(Panel_2_3, null);
        Panel_Main.add(Panel_3_1, null);
        Panel_Main.add(Panel_3_2, null);
        Panel_Main.add(Panel_3_3, null);
        Panel_Main.add(Panel_4_1, null);
        Panel_4_1.add(button_ModClient, null);
        Panel_4_1.add(jLabel3, null);
        Panel_Main.add(Panel_4_2, null);
        Panel_Main.add(Panel_4_3, null);
        Panel_2_1.add(scrollPane_AvailableAccounts, BorderLayout.CENTER);
        scrollPane_AvailableAccounts.getViewport().add(table_AvailableAccounts, null);
        scrollPane_AvailableAccounts.setPreferredSize(new Dimension(250, 250));
        Panel_2_2.add(jLabel6, null);
        Panel_2_2.add(jLabel7, null);
        Panel_2_2.add(button_SelectAccount, null);
        Panel_2_2.add(button_DeselectAccount, null);
        Panel_2_3.add(scrollPane_SelectedAccounts, BorderLayout.CENTER);
        scrollPane_SelectedAccounts.getViewport().add(table_SelectedAccounts, null);
        scrollPane_SelectedAccounts.setPreferredSize(new Dimension(250, 250));
        Panel_4_2.add(button_AddClient, null);
        Panel_4_3.add(button_Close, null);
        Panel_4_2.add(button_RmClient, null);
        scrollPane_AvailableClients.getViewport().add(table_AvailableClients, null);
        scrollPane_AvailableClients.setAutoscrolls(true);
        scrollPane_AvailableClients.setPreferredSize(new Dimension(250, 250));
        Panel_1_2.add(jLabel5, null);
        Panel_1_2.add(button_SelectClient, null);
        Panel_3_2.add(jLabel8);
        Panel_3_2.add(jLabel9);
        Panel_3_2.add(button_SelectGroup);
        Panel_3_2.add(Button_DeselectGroup);
        scrollPane_AvailableGroups.getViewport().add(table_AvailableGroups);
        scrollPane_SelectedGroups.getViewport().add(table_SelectedGroups);
        Panel_3_1.add(scrollPane_AvailableGroups, BorderLayout.CENTER);
        Panel_3_3.add(scrollPane_SelectedGroups, BorderLayout.CENTER);
        add(Panel_Main, BorderLayout.CENTER);
    }

    /**
     * Refreshes the client list and the account and group lists of this.client. Any failure is
     * reported as missing admin rights and closes the dialog, and fields that were not reached
     * keep their previous values.
     */
    protected void load() {
        try {
            availableClients = remoteServer.getClientList(id);
            availableAccounts = remoteServer.getAccountList(id, client.getId());
            availableGroups = remoteServer.getGroupList(id, client.getId());
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Sie haben keine Adminberechtigung!\n" + e.getMessage(), "Keine Adminrechte", JOptionPane.ERROR_MESSAGE);
            securityDialog.close();
        }
    }

    /**
     * load() runs first so the available lists exist, then both selections restart empty, then all
     * three tables are rebuilt. A NullPointerException from a failed first load is caught here and
     * shown as a connection error.
     */
    public void open() {
        try {
            load();
            selectedAccounts = new Vector<Account>();
            selectedGroups = new Vector<Group>();
            updateClients();
            updateAccounts();
            updateGroups();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Verbindungsfehler:" + ex.getMessage(), "Verbindungsfehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Fills the client table from availableClients as last fetched by load(), with one Client per
     * single-cell row; the cell text comes from the renderer, which extends
     * DefaultTableCellRenderer and so shows the object's toString().
     */
    public void updateClients() {
        Vector<Client> clients = new Vector<Client>(1);
        try {
            Client client = remoteServer.getClient(id,Integer.parseInt(clientName.getText()));
            clients.addElement(client);
        } catch (Exception ex) {
        }
        Vector<Vector<Client>> rows = new Vector<Vector<Client>>(clients.size());
        for (int i = 0; i < clients.size(); i++) {
            Vector<Client> row = new Vector<Client>(1);
            row.addElement(clients.elementAt(i));
            rows.addElement(row);
        }
        // With availableClients null (no successful load yet), available.size() throws a
        // NullPointerException that the caller has to handle.
        Vector available = availableClients;
        rows = new Vector(available.size());
        for (int i = 0; i < available.size(); i++) {
            Vector row = new Vector(1);
            row.addElement(available.elementAt(i));
            rows.addElement(row);
        }
        Vector<String> columnName = new Vector<String>(1);
        columnName.addElement("Mögliche Mandanten");
        tableModelAvailableClients.setDataVector(rows, columnName);
        tableModelAvailableClients.fireTableDataChanged();
    }

    /**
     * Rebuilds both account tables. The right one lists selectedAccounts in order; the left one
     * lists whatever Func.substractElements returns for availableAccounts and selectedAccounts.
     */
    public void updateAccounts() {

        Vector<Vector<Account>> rows = new Vector<Vector<Account>>(selectedAccounts.size());
        for (int i = 0; i < selectedAccounts.size(); i++) {
            Vector<Account> row = new Vector<Account>(1);
            row.addElement(selectedAccounts.elementAt(i));
            rows.addElement(row);
        }
        Vector<String> columnName = new Vector<String>(1);
        columnName.addElement("Ausgewählte Benutzer");
        tableModelSelectedAccounts.setDataVector(rows, columnName);
        tableModelSelectedAccounts.fireTableDataChanged();
        Vector available = Func.substractElements(this.availableAccounts, this.selectedAccounts);
        rows = new Vector(available.size());
        for (int i = 0; i < available.size(); i++) {
            Vector row = new Vector(1);
            row.addElement(available.elementAt(i));
            rows.addElement(row);
        }
        columnName = new Vector<String>(1);
        columnName.addElement("Mögliche Benutzer");
        tableModelAvailableAccounts.setDataVector(rows, columnName);
        tableModelAvailableAccounts.fireTableDataChanged();
    }

    /**
     * Same scheme as updateAccounts for groups: the right table shows selectedGroups, and the left
     * one shows the result of Func.substractElements on availableGroups and selectedGroups.
     */
    public void updateGroups() {
        Vector<Vector<Group>> rows = new Vector<Vector<Group>>(selectedGroups.size());
        for (int i = 0; i < selectedGroups.size(); i++) {
            Vector<Group> row = new Vector<Group>(1);
            row.addElement(selectedGroups.elementAt(i));
            rows.addElement(row);
        }
        Vector<String> columnName = new Vector<String>(1);
        columnName.addElement("Ausgewählte Gruppen");
        tableModelSelectedGroups.setDataVector(rows, columnName);
        tableModelSelectedGroups.fireTableDataChanged();
        Vector available = Func.substractElements(this.availableGroups, this.selectedGroups);
        rows = new Vector(available.size());
        for (int i = 0; i < available.size(); i++) {
            Vector row = new Vector(1);
            row.addElement(available.elementAt(i));
            rows.addElement(row);
        }
        columnName = new Vector<String>(1);
        columnName.addElement("Mögliche Gruppen");
        tableModelAvailableGroups.setDataVector(rows, columnName);
        tableModelAvailableGroups.fireTableDataChanged();
    }

    /**
     * Appends every highlighted available account to selectedAccounts without checking for
     * duplicates. The table is rebuilt only after the loop, so the row indices read up front stay
     * valid while the loop runs.
     */
    void selectAccount() {
        int selectedRowIds[] = table_AvailableAccounts.getSelectedRows();
        for (int i = 0; i < selectedRowIds.length; i++) {
            Account account = (Account) table_AvailableAccounts.getValueAt(selectedRowIds[i], 0);
            selectedAccounts.addElement(account);
        }
        updateAccounts();
    }

    /**
     * Each highlighted cell's object is removed with Vector.remove(Object), which drops the first
     * element equal to it. The model is untouched until updateAccounts, so the indices stay valid.
     */
    void deselectAccount() {
        int selectedRowIds[] = table_SelectedAccounts.getSelectedRows();
        for (int i = 0; i < selectedRowIds.length; i++) {
            Object obj = table_SelectedAccounts.getValueAt(selectedRowIds[i], 0);
            this.selectedAccounts.remove(obj);
        }
        updateAccounts();
    }

    /**
     * Group counterpart of selectAccount: it also appends without a duplicate check and rebuilds
     * after the loop.
     */
    void selectGroup() {
        int selectedRowIds[] = table_AvailableGroups.getSelectedRows();
        for (int i = 0; i < selectedRowIds.length; i++) {
            Group group = (Group) table_AvailableGroups.getValueAt(selectedRowIds[i], 0);
            selectedGroups.addElement(group);
        }
        updateGroups();
    }

    /**
     * Group counterpart of deselectAccount, removing by equals from selectedGroups.
     */
    void deselectGroup() {
        int selectedRowIds[] = table_SelectedGroups.getSelectedRows();
        for (int i = 0; i < selectedRowIds.length; i++) {
            Object obj = table_SelectedGroups.getValueAt(selectedRowIds[i], 0);
            this.selectedGroups.remove(obj);
        }
        updateGroups();
    }

    /**
     * Creates a client with the number typed in the field, then copies each selected group and
     * account into it through the detail dialogs. Only RemoteException is caught, so a non-numeric
     * entry's NumberFormatException leaves the method.
     */
    void addClient() {
        try {
            Client client = new Client(Integer.parseInt(clientName.getText()), "");
            remoteServer.addClient(id, client);
            Group newGroup = null;
            // After this loop newGroup holds only the last group created. For example, with groups
            // G1 and G2 selected, every new account is added to the copy of G2 only.
            for (Group group : this.selectedGroups) {
                newGroup = group.createLike(client);
                newGroup = GroupDetailsDialog.getGroup(securityDialog.getParentComponent(), newGroup);
                // A cancelled dialog returns at once. Groups and accounts already sent stay on the
                // server, and the remaining ones, the reload and the table refresh are skipped.
                if (newGroup == null) return;
                remoteServer.addGroup(id, newGroup, client.getId());
            }
            for (Account account : this.selectedAccounts) {
                Account newAccount = account.createLike(client);
                newAccount = AccountDetailsDialog.getAccount(securityDialog.getParentComponent(), newAccount);
                if (newAccount == null) return;
                // When no groups were selected, newGroup is still null and the accounts join no
                // group.
                if (newGroup != null) newAccount.addToGroup(newGroup);
                remoteServer.addAccount(id, newAccount, client.getId());
            }
            load();
            updateClients();
            updateAccounts();
            updateGroups();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Makes the selection mirror what the typed client already has on the server, by replacing
     * both selected vectors with its current account and group lists. Any failure (a non-numeric
     * text, an unknown client, a remote error) resets both to empty without refreshing the tables,
     * which callers do afterwards.
     */
    void _clientName_changed() {
        try {
            Client client = remoteServer.getClient(id,Integer.parseInt(clientName.getText()));
            selectedAccounts = remoteServer.getAccountList(id, client.getId());
            selectedGroups = remoteServer.getGroupList(id, client.getId());
            updateAccounts();
            updateGroups();
        } catch (Throwable e) {
            selectedAccounts = new Vector<Account>();
            selectedGroups = new Vector<Group>();
        }
    }

    /**
     * Reloads the selection from the typed client, then rebuilds all three tables, whether or not
     * the lookup succeeded.
     */
    void clientName_changed() {
        _clientName_changed();
        updateClients();
        updateAccounts();
        updateGroups();
    }

    /**
     * Brings the typed client on the server in line with the selection: accounts and then groups
     * are each diffed by equals(). For example, with server accounts {A, B} and selected {B, C}, A
     * is removed and a copy of C is added after its dialog. Removals run before additions, and a
     * RemoteException midway keeps every change already made.
     */
    void modClient() {
        try {
            Client client = remoteServer.getClient(id,Integer.parseInt(clientName.getText()));
            Vector<Account> currentAccounts = remoteServer.getAccountList(id, client.getId());
            boolean found;
            for (Account currentAccount : currentAccounts) {
                found = false;
                for (Account account : selectedAccounts) {
                    if (account.equals(currentAccount)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    remoteServer.rmAccount(id, currentAccount.getId(), client.getId());
                }
            }
            for (Account account : selectedAccounts) {
                found = false;
                for (Account currentAccount : currentAccounts) {
                    if (account.equals(currentAccount)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    Account newAccount = account.createLike(client);
                    newAccount = AccountDetailsDialog.getAccount(securityDialog.getParentComponent(), newAccount);
                    // Unlike addClient, a cancelled dialog skips only this account and the loop
                    // goes on.
                    if (newAccount == null) continue;
                    remoteServer.addAccount(id, newAccount, client.getId());
                }
            }
            Vector<Group> currentGroups = remoteServer.getGroupList(id, client.getId());
            for (Group currentGroup : currentGroups) {
                found = false;
                for (Group group : selectedGroups) {
                    if (group.equals(currentGroup)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    remoteServer.rmGroup(id, currentGroup.getId(), client.getId());
                }
            }
            for (Group group : selectedGroups) {
                found = false;
                for (Group currentGroup : currentGroups) {
                    if (group.equals(currentGroup)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    Group newGroup = group.createLike(client);
                    newGroup = GroupDetailsDialog.getGroup(securityDialog.getParentComponent(), newGroup);
                    // A cancelled group dialog likewise skips just this group.
                    if (newGroup == null) continue;
                    remoteServer.addGroup(id, newGroup, client.getId());
                }
            }
            // Reloads the lists and rebuilds the client and account tables; updateGroups is not
            // called here.
            load();
            updateClients();
            updateAccounts();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes each highlighted client's number into the field and reloads the selection from it.
     * When several rows are highlighted, each pass overwrites the field, so the last row wins. The
     * tables are rebuilt once at the end.
     */
    void selectClient() {
        int selectedRowIds[] = table_AvailableClients.getSelectedRows();
        for (int i = 0; i < selectedRowIds.length; i++) {
            Client client = (Client) table_AvailableClients.getValueAt(selectedRowIds[i], 0);
            clientName.setText(client.getId() + "");
            _clientName_changed();
        }
        updateClients();
        updateAccounts();
        updateGroups();
    }

    /**
     * Creates the LDAP helper and connects only while ldap is null. A failed connect is reported
     * in a dialog, but ldap is already assigned, so later calls do not try again. JOptionPane can
     * throw HeadlessException without a display.
     */
    private void ldapinit() throws HeadlessException {
        if (ldap == null) {
            ldap = new LDAPUtils();
            try {
                ldap.ldapConnect();
            } catch (UnsupportedEncodingException ex1) {
                JOptionPane.showMessageDialog(this, "Ldap Connection failed:" + ex1.getMessage(), "LDAP Verbindung nicht vorhanden!", JOptionPane.ERROR_MESSAGE);

            } catch (LDAPException ex1) {
                JOptionPane.showMessageDialog(this, "Ldap Connection failed:" + ex1.getMessage(), "LDAP Verbindung nicht vorhanden!", JOptionPane.ERROR_MESSAGE);

            }
        }
    }

    /**
     * Removes the typed client only when it has no groups and no accounts left on the server.
     * Groups are checked first, so a client with 2 groups and 3 accounts reports the 2 groups.
     * Only RemoteException is caught.
     */
    void rmClient() {
        try {
            Client client = remoteServer.getClient(id,Integer.parseInt(clientName.getText()));
            Vector<Group> groups = remoteServer.getGroupList(id, client.getId());
            if (groups.size() > 0) {
                JOptionPane.showMessageDialog(this, "There are still " + groups.size() + " groups in this client", "Can't remote client", JOptionPane.ERROR_MESSAGE);
                return;
            }
            Vector<Account> accounts = remoteServer.getAccountList(id, client.getId());
            if (accounts.size() > 0) {
                JOptionPane.showMessageDialog(this, "There are still " + accounts.size() + " accounts in this client", "Can't remote client", JOptionPane.ERROR_MESSAGE);
                return;
            }
            remoteServer.rmClient(id, client.getId());
            load();
            updateClients();
            updateGroups();
            updateAccounts();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Paints cells holding an LDAPAccount red and every other cell, including clients, groups and
     * local accounts, light grey. The background is set after the super call, so it replaces the
     * selection colour that super chose for selected rows.
     */
    public class CustomTableCellRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof Account) {
                Account account = (Account) value;
                if (account instanceof LDAPAccount) {
                    cell.setBackground(Color.RED);
                    return cell;
                }
                cell.setBackground(Color.lightGray);
                return cell;
            }
            cell.setBackground(Color.lightGray);
            return cell;
        }
    }

    /**
     * The remaining MouseListener and MouseMotionListener methods are empty; only mouseMoved does
     * work, for the tables registered in jbInit.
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

    public void mouseDragged(MouseEvent e) {
    }

    /**
     * Sets one tooltip for the whole table from the object under the pointer, so the text changes
     * as the pointer crosses rows. Objects of other types, such as Client, leave the previous text
     * in place. Account and Group are tested before Role, so an object that is both gets the
     * fuller Account or Group text.
     */
    public void mouseMoved(MouseEvent e) {
        Object object = e.getSource();
        if (object instanceof JTable) {
            JTable table = (JTable) object;
            Point p = e.getPoint();
            int row = table.rowAtPoint(p);
            int column = table.columnAtPoint(p);
            Object obj = table.getValueAt(row, column);
            if (obj instanceof Account) {
                Account account = (Account) obj;
                if (account != null) {
                    // Builds lines in a fixed order: the name, the contact fields that are not
                    // null, "Mitglied von:" with one " - name" line per group, then "Rollen:" with
                    // one line per true flag. For example, an LDAPAccount in group "staff" with
                    // only canRead set shows "LDAP Account", its name line, "Mitglied von:", " -
                    // staff", "Rollen:", " - canRead".
                    String tooltip = "";
                    if (account.getGivenName() != null) tooltip += account.getGivenName() + " ";
                    if (account.getLastName() != null) tooltip += account.getLastName() + "\n";
                    if (account.getEmail() != null) tooltip += "Email:" + account.getEmail() + "\n";
                    if (account.getTelOffice() != null) tooltip += "Office:" + account.getTelOffice() + "\n";
                    if (account.getTelMobile() != null) tooltip += "Mobile:" + account.getTelMobile() + "\n";
                    if (account.getTelPager() != null) tooltip += "Pager:" + account.getTelPager() + "\n";

                    tooltip += "Mitglied von:\n";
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
                        String groupName = (gruppen.elementAt(i)).getName();
                        tooltip += " - " + groupName + "\n";
                    }
                    tooltip += "Rollen:\n";
                    if (canConnect) tooltip += " - canConnect\n";
                    if (canRead) tooltip += " - canRead\n";
                    if (canWrite) tooltip += " - canWrite\n";
                    if (isAdmin) tooltip += " - isAdmin\n";
                    // The first line marks the account's origin: LDAPAccount instances, the same
                    // ones the renderer paints red, get "LDAP Account", and all others get "Local
                    // Account".
                    if (account instanceof LDAPAccount) {
                        table.setToolTipText("LDAP Account\n" + tooltip);
                    } else {
                        table.setToolTipText("Local Account\n" + tooltip);
                    }
                }
            } else if (obj instanceof Group) {
                Group group = (Group) obj;
                if (group != null) {
                    // Same layout as the account text, minus the header and contact lines:
                    // "Mitglieder:" with one " - name" line per member account, then "Rollen:"
                    // with one line per true flag.
                    String tooltip = "";
                    tooltip += "Mitglieder:\n";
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
                        String accountName = (accounts.elementAt(i)).getName();
                        tooltip += " - " + accountName + "\n";
                    }
                    tooltip += "Rollen:\n";
                    if (canConnect) tooltip += " - canConnect\n";
                    if (canRead) tooltip += " - canRead\n";
                    if (canWrite) tooltip += " - canWrite\n";
                    if (isAdmin) tooltip += " - isAdmin\n";
                    table.setToolTipText(tooltip);
                }
            } else if (obj instanceof Role) {
                Role role = (Role) obj;
                if (role != null) {
                    // Lists under "Rechte:" only the permissions the role grants, one line each in
                    // the order canConnect, canRead, canWrite, isAdmin.
                    String tooltip = "Rechte:\n";
                    if (role.canConnect()) tooltip += " - canConnect\n";
                    if (role.canRead()) tooltip += " - canRead\n";
                    if (role.canWrite()) tooltip += " - canWrite\n";
                    if (role.isAdmin()) tooltip += " - isAdmin\n";
                    table.setToolTipText(tooltip);
                }
            }
        }
    }
}
