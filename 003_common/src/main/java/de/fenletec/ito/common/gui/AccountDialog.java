/*
 * Swing administration dialog that lets an admin create, rename, re-password, regroup and delete
 * the accounts of one client through an ISecurityRemoteServer, plus a main method that logs in
 * over RMI and shows it. open() loads the account, group and role lists, fills five JTables from
 * them and then waits until Close() sets the shared ready flag. Typing or picking a user name
 * fetches that account and replaces the selectedGroups and selectedRoles vectors; the arrow
 * buttons move entries between these and the available lists, and each update method rebuilds its
 * table models from the vectors. The add, modify and remove actions send the edited state to the
 * server and then reload the lists. Moving the mouse over a table builds a multi-line tooltip from
 * the Account, Group or Role under the pointer, and one shared renderer colours the rows by kind.
 */
package de.fenletec.ito.common.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.novell.ldap.LDAPException;

import de.fenletec.ito.common.database.DatabaseClient;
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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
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
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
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

/**
 * Admin Panel zur Rechteverwaltung
 */
public class AccountDialog extends JDialog implements MouseListener, MouseMotionListener {
	/**
	 * Helper created by ldapinit on the first LDAP search and kept for every later search, even
	 * when its first connect failed.
	 */
	LDAPUtils ldap; 
    Hashtable <LDAPAccount,String> ldapInfos=new Hashtable<LDAPAccount,String> (10);
    /**
     * Set by Close() and by a failed load(); open() returns early or leaves its polling loop once
     * it is true. Nothing sets it back to false, so after one close a later open() returns right
     * after load().
     */
    private boolean ready=false;
    private ISecurityRemoteServer remoteServer;
    /**
     * Connection id passed as the first argument of every remote call, while the client's id is
     * passed as the last.
     */
    private Integer id;
    /**
     * Fetched in the constructor; its id scopes every list, lookup and change on the server.
     */
    private Client client;
    /**
     * Full lists for the client, replaced by each load(), which runs again after every add, modify
     * or remove.
     */
    private Vector <Account> availableAccounts;
    private Vector <Group> availableGroups;
    /**
     * Groups shown in the right-hand group table and written to the account on add or modify;
     * replaced wholesale when a user name is looked up.
     */
    private Vector <Group> selectedGroups;
    private Vector <Role> availableRoles;
    private Vector <Role> selectedRoles;
    
    /**
     * One model per table; the update methods replace each model's data with one-column rows that
     * hold the domain objects themselves.
     */
    private SimpleTableModel tableModelAvailableAccounts=new SimpleTableModel();
    private SimpleTableModel tableModelAvailableGroups=new SimpleTableModel();
    private SimpleTableModel tableModelSelectedGroups=new SimpleTableModel();
    private SimpleTableModel tableModelAvailableRoles=new SimpleTableModel();
    private SimpleTableModel tableModelSelectedRoles=new SimpleTableModel();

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
    private JScrollPane ScrollPane_AvailableGroups =  new JScrollPane();
    /**
     * Each table returns a JMultiLineToolTip for its tooltips, which mouseMoved fills with text
     * whose entries are separated by newlines.
     */
    private JTable Table_AvailableGroups = new JTable(tableModelAvailableGroups) {
        public JToolTip createToolTip() {
            return new JMultiLineToolTip();
        }
    };
    private JButton Button_SelectGroup = new JButton();
    private JButton Button_DeselectGroup = new JButton();
    private JScrollPane ScrollPane_SelectedGroups = new JScrollPane();
    private JTable Table_SelectedGroups = new JTable(tableModelSelectedGroups){
        public JToolTip createToolTip() {
            return new JMultiLineToolTip();
        }
    };

    private JScrollPane ScrollPane_AvailableRoles =  new JScrollPane();
    private JTable Table_AvailableRoles = new JTable(tableModelAvailableRoles) {
        public JToolTip createToolTip() {
            return new JMultiLineToolTip();
        }
    };
    private JButton Button_SelectRole = new JButton();
    private JButton Button_DeselectRole = new JButton();
    private JScrollPane ScrollPane_SelectedRoles = new JScrollPane();
    private JTable Table_SelectedRoles = new JTable(tableModelSelectedRoles){
        public JToolTip createToolTip() {
            return new JMultiLineToolTip();
        }
    };

    private JButton Button_AddBenutzer = new JButton();
    private JButton Button_Close = new JButton();
    /**
     * Arrow icons loaded in jbInit and shared by every select and deselect button.
     */
    private ImageIcon Image_PfeilRechts;
    private ImageIcon Image_PfeilLinks;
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
    private JScrollPane ScrollPane_AvailableAccounts =  new JScrollPane();
    private JTable Table_AvailableAccounts = new JTable(tableModelAvailableAccounts) {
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
    /**
     * Owner of the error message boxes shown by load() and open().
     */
    private Frame frame;
	public String login;
	public String password;
    BorderLayout borderLayout2 = new BorderLayout();
    JLabel jLabel8 = new JLabel();
    JLabel jLabel9 = new JLabel();
    BorderLayout borderLayout3 = new BorderLayout();
    GridLayout gridLayout5 = new GridLayout();
    BorderLayout borderLayout5 = new BorderLayout();
    Border border1 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.white,new Color(103, 101, 98),new Color(148, 145, 140));
    /**
     * Replaced in jbInit by an etched titled border "Benutzer" before the accounts scroll pane
     * uses it.
     */
    Border border2 = new TitledBorder(border1,"Accounts");
    Border border3 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.white,new Color(103, 101, 98),new Color(148, 145, 140));
    Border border4 = new TitledBorder(border3,"Gruppen");
    Border border5 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.white,new Color(103, 101, 98),new Color(148, 145, 140));
    /**
     * The same border object is set on both role scroll panes, as border4 is on both group panes.
     */
    Border border6 = new TitledBorder(border5,"Rollen");
    /**
     * Primary group of the account last picked in the accounts table; its name goes into each
     * getAccount lookup. While no account has been picked it stays null, and the lookups then pass
     * a null group name.
     */
    protected Group BenutzerGroup;

    /**
     * The client is fetched before jbInit, so when getClient throws, no components are built or
     * renderers set and the exception is only printed.
     */
    public AccountDialog(Frame frame, String title, boolean modal, ISecurityRemoteServer remoteServer, Integer id, int clientId) {
        super(frame, title, modal);
        this.frame=frame;
        this.remoteServer=remoteServer;
        this.id=id;
        try {
            this.client=remoteServer.getClient(id,clientId);
            jbInit();
            // One renderer instance serves all five tables; registering it for Object covers every
            // cell whose column class has no more specific renderer.
            CustomTableCellRenderer ctcr = new CustomTableCellRenderer(); 

            Table_AvailableAccounts.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
            Table_AvailableGroups.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
            Table_AvailableRoles.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
            Table_SelectedGroups.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);
            Table_SelectedRoles.setDefaultRenderer(Class.forName("java.lang.Object"), ctcr);

            // Sizes the dialog to its components' preferred sizes; open() later sets 600 x 600
            // instead.
            this.pack();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the components only; remoteServer, id and client stay null here.
     */
    public AccountDialog() {
        try {
            jbInit();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the window close button through Close(), so open()'s wait loop ends on that path too.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            Close();
        }
        super.processWindowEvent(e);
    }

    /**
     * Builds a 4-row, 3-column grid of panels: accounts, account picker and name fields; then
     * groups; then roles; then the action buttons.
     */
    private void jbInit() throws Exception {
        border2 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"Benutzer");
        // getResource resolves these paths relative to the package of AccountDialog; a missing
        // image yields a null URL, the ImageIcon constructor then throws, and jbInit stops there.
        Image_PfeilRechts=new ImageIcon(AccountDialog.class.getResource("images/toolbarButtonGraphics/media/FastForward24.gif"));
        Image_PfeilLinks=new ImageIcon(AccountDialog.class.getResource("images/toolbarButtonGraphics/media/Rewind24.gif"));
        Image_Logo=new ImageIcon(AccountDialog.class.getResource("images/toolbarButtonGraphics/development/Application24.gif"));
        // Only mouseMoved does work for these listeners; it builds the tooltips.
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
        Button_AddBenutzer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AddBenutzer();
            }
        });
        Button_Close.setText("Schließen");
        Button_Close.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Close();
            }
        });
        Button_SelectGroup.setIcon(Image_PfeilRechts);
        Button_SelectGroup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SelectGroup();
            }
        });
        Button_DeselectGroup.setIcon(Image_PfeilLinks);
        Button_DeselectGroup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DeselectGroup();
            }
        });
        // Both pressing Enter and leaving the name field reload that account's groups and roles; a
        // setText from code fires neither listener.
        BenutzerName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                BenutzerName_changed();
            }
        });
        BenutzerName.addFocusListener(new java.awt.event.FocusListener() {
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
        Button_ModBenutzer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                modBenutzer();
            }
        });
        Button_RmBenutzer.setText("Löschen");
        Button_RmBenutzer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                RmBenutzer();
            }
        });

        Button_LdapSearchBenutzer.setText("LDAP Suche");
        Button_LdapSearchBenutzer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LdapSearchBenutzer();
            }
        });


        Button_SelectAccount.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SelectAccount();
            }
        });
        Button_SelectAccount.setIcon(Image_PfeilRechts);
        gridLayout2.setColumns(1);
        gridLayout2.setRows(6);
        gridLayout3.setColumns(1);
        gridLayout3.setRows(6);
        gridLayout4.setColumns(1);
        gridLayout4.setRows(6);
        this.getContentPane().setLayout(borderLayout2);
        Panel_3_1.setLayout(borderLayout3);
        ScrollPane_AvailableRoles.setBorder(border6);
        ScrollPane_AvailableRoles.setPreferredSize(new Dimension(250, 250));
        Panel_3_2.setLayout(gridLayout5);
        gridLayout5.setColumns(1);
        gridLayout5.setRows(6);
        Button_SelectRole.setIcon(Image_PfeilRechts);
        Button_SelectRole.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SelectRole();
            }
        });
        Button_DeselectRole.setIcon(Image_PfeilLinks);
        Button_DeselectRole.addActionListener(new java.awt.event.ActionListener() {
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
        // Panels are added in row order, filling the three columns of each grid row from left to
        // right.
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
        this.getContentPane().add(Panel_Main,  BorderLayout.CENTER);
        Panel_3_2.add(jLabel8);
        Panel_3_2.add(jLabel9);
        Panel_3_2.add(Button_SelectRole);
        Panel_3_2.add(Button_DeselectRole);

        ScrollPane_AvailableRoles.getViewport().add(Table_AvailableRoles);
        ScrollPane_SelectedRoles.getViewport().add(Table_SelectedRoles);
        Panel_3_1.add(ScrollPane_AvailableRoles, BorderLayout.CENTER);
        Panel_3_3.add(ScrollPane_SelectedRoles, BorderLayout.CENTER);
    }

    /**
     * Fetches the three lists for the client in turn; any exception is reported as missing admin
     * rights, the dialog is hidden and ready is set so open() stops. Lists fetched before the
     * failing call keep their new values.
     */
    void load() {
        try {
            availableAccounts=remoteServer.getAccountList(id, client.getId());
            availableGroups=remoteServer.getGroupList(id, client.getId());
            availableRoles=remoteServer.getRoleList(id, client.getId());
        }
        catch (Exception e){
            e.printStackTrace();
            JOptionPane.showMessageDialog(frame,"Sie haben keine Adminberechtigung!\n" + e.getMessage(),"Keine Adminrechte",JOptionPane.ERROR_MESSAGE);
            Close();
            ready=true;
        }
    }

    /**
     * Shows the dialog and returns only after it has been closed, or at once when load() fails.
     */
    void open() {
    	try{
    		// Centred on the owner when there is one, otherwise placed by the platform.
    		if (super.getParent()!=null)
    			setLocationRelativeTo(super.getParent());
    		else
    			setLocationByPlatform(true);
	    	load();
	    	// a failed load has closed the dialog already
	    	if (ready)
	    		return;
	        // Each opening starts with empty selections, so the right-hand tables begin empty.
	        selectedGroups=new Vector<Group>();
	        selectedRoles=new Vector<Role>();
	        updateAccounts();
	        updateGroups();
	        updateRoles();
	        // Overrides the size chosen by pack() in the constructor.
	        setSize(600,600);
	
	        // For a modal dialog setVisible blocks until the dialog is hidden; the polling loop
	        // below then ends within about 100 ms of ready being set, and it also makes open()
	        // wait for Close() when the dialog is not modal.
	        setVisible(true);
	        while (ready==false) {
	            try {
	                Thread.sleep(100);
	            }
	            catch (InterruptedException ex) {
	                // An interrupt closes the dialog, which sets ready and so ends the loop.
	                Close();
	            }
	        }
    	}
    	catch (Exception ex){
			// Any other exception, from loading or from filling the tables, is shown as a
			// connection error.
			JOptionPane.showMessageDialog(frame,"Verbindungsfehler:"+ex.getMessage(),"Verbindungsfehler",JOptionPane.ERROR_MESSAGE);
    	}
    }

    /**
     * Fills the accounts table from availableAccounts; the table does not depend on the group or
     * role selections.
     */
    public void updateAccounts() {
        Vector SelectedAccounts=new Vector<Account>(1);
        SelectedAccounts.addElement(BenutzerName.getText());

        Vector rows = new Vector(SelectedAccounts.size());
        for (int i=0; i<SelectedAccounts.size(); i++) {
            Vector row = new Vector(1);
            row.addElement(SelectedAccounts.elementAt(i));
            rows.addElement(row);
        }
		Vector <Account> available=availableAccounts;

        // Each account becomes a one-column row holding the Account object itself, so the renderer
        // and mouseMoved receive Account values.
        rows = new Vector(available.size());
        for (int i=0; i<available.size(); i++) {
            Vector row = new Vector(1);
            row.addElement(available.elementAt(i));
            rows.addElement(row);
        }

        Vector columnName = new Vector(1);
        columnName.addElement("Mögliche Benutzer");
        tableModelAvailableAccounts.setDataVector(rows, columnName);
        tableModelAvailableAccounts.fireTableDataChanged();

    }

    /**
     * Shows selectedGroups on the right and, on the left, the vector Func.substractElements
     * returns for the full group list and the selection.
     */
    public void updateGroups() {
        Vector rows = new Vector(selectedGroups.size());
        for (int i=0; i<selectedGroups.size(); i++) {
            Vector row = new Vector(1);
            row.addElement(selectedGroups.elementAt(i));
            rows.addElement(row);
        }
        Vector columnName = new Vector(1);
        columnName.addElement("Ausgewählte Gruppen");
        tableModelSelectedGroups.setDataVector(rows, columnName);
        tableModelSelectedGroups.fireTableDataChanged();

        // The result of Func.substractElements is used as a Vector of Group; the annotation hides
        // the unchecked conversion.
        @SuppressWarnings("unchecked")
		Vector<Group> available=Func.substractElements(availableGroups, selectedGroups);

        rows = new Vector(available.size());
        for (int i=0; i<available.size(); i++) {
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
     * Same scheme as updateGroups, applied to selectedRoles and availableRoles.
     */
    public void updateRoles() {
        Vector rows = new Vector(selectedRoles.size());
        for (int i=0; i<selectedRoles.size(); i++) {
            Vector row = new Vector(1);
            row.addElement(selectedRoles.elementAt(i));
            rows.addElement(row);
        }
        Vector columnName = new Vector(1);
        columnName.addElement("Ausgewählte Rollen");
        tableModelSelectedRoles.setDataVector(rows, columnName);
        tableModelSelectedRoles.fireTableDataChanged();

        @SuppressWarnings("unchecked")
		Vector<Role> available=Func.substractElements(availableRoles, selectedRoles);

        rows = new Vector(available.size());
        for (int i=0; i<available.size(); i++) {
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
     * Reads every selected row before updateGroups replaces the model, because the row indices
     * refer to the model shown now.
     */
    void SelectGroup() {
        int[] selectedRowIds=Table_AvailableGroups.getSelectedRows();
        for (int i=0; i<selectedRowIds.length; i++) {
            Group group=(Group)Table_AvailableGroups.getValueAt(selectedRowIds[i],0);
            selectedGroups.addElement(group);
        }
        updateGroups();
    }

    /**
     * Vector.remove(Object) drops the first element equal to each row value; all rows are read
     * before the model is rebuilt.
     */
    void DeselectGroup() {
        Object obj;
        int[] selectedRowIds=Table_SelectedGroups.getSelectedRows();
        for (int i=0; i<selectedRowIds.length; i++) {
            obj=Table_SelectedGroups.getValueAt(selectedRowIds[i],0);
            selectedGroups.remove(obj);
        }
        updateGroups();
    }

    /**
     * Appends each highlighted available role to selectedRoles, then rebuilds both role tables.
     */
    void SelectRole() {
        int[] selectedRowIds=Table_AvailableRoles.getSelectedRows();
        for (int i=0; i<selectedRowIds.length; i++) {
            Role role=(Role)Table_AvailableRoles.getValueAt(selectedRowIds[i],0);
            selectedRoles.addElement(role);
        }
        updateRoles();
    }

    /**
     * Removes each highlighted role from selectedRoles by equality, then rebuilds both role
     * tables.
     */
    void DeselectRole() {
        Object obj;
        int[] selectedRowIds=Table_SelectedRoles.getSelectedRows();
        for (int i=0; i<selectedRowIds.length; i++) {
            obj=Table_SelectedRoles.getValueAt(selectedRowIds[i],0);
            selectedRoles.remove(obj);
        }
        updateRoles();
    }

    /**
     * An empty password field creates an LDAPAccount, a non-empty one a local Account, for example
     * name "u1" with no password gives an LDAPAccount with an empty password array. The password
     * bytes come from String.getBytes in the platform default charset. Only RemoteException is
     * caught here, and after the reload the roles table is not rebuilt.
     */
    void AddBenutzer() {
        try {
        	Account newAccount=null; 
        	if (Passwort.getPassword().length==0)
        		newAccount=new LDAPAccount(BenutzerName.getText(),(new String(Passwort.getPassword())).getBytes(),client,selectedGroups);
        	else
        		newAccount=new Account(BenutzerName.getText(),(new String(Passwort.getPassword())).getBytes(),client,selectedGroups);
        	
            for (Role role:selectedRoles)
            	newAccount.addRole(role);
            // The new account carries the current group selection and every selected role.
            remoteServer.addAccount(id,newAccount,client.getId());
            load();
            updateAccounts();
            updateGroups();
        }
        catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the dialog without disposing it; setting ready releases open().
     */
    void Close() {
        setVisible(false);
        ready=true;
    }

    /**
     * Looks up the account named in the name field together with the name of BenutzerGroup, which
     * stays null when BenutzerGroup is unset because that exception is swallowed. On success both
     * selections become the account's groups and roles and their tables are rebuilt. On any
     * Throwable, such as an unknown name or a server error, only selectedGroups is emptied and
     * selectedRoles keeps its previous content.
     */
    void _BenutzerName_changed() {
        try {
            String groupName=null;

            try {
                groupName=BenutzerGroup.getName();
            }
            catch (Exception ex1) {
            }

            Account account=remoteServer.getAccount(id,BenutzerName.getText(),groupName,client.getId());
            selectedGroups=account.getGroups();
            selectedRoles=account.getRoles();
            updateGroups();
            updateRoles();
        }
        catch (Throwable t) {
            selectedGroups =new Vector<Group>();
        }
    }

    /**
     * Entry point for the name field listeners; after the lookup it also rebuilds the accounts and
     * group tables.
     */
    void BenutzerName_changed() {
        _BenutzerName_changed();
        updateAccounts();
        updateGroups();
    }

    /**
     * Changes the account named in the name field, not the one in NeuerName. An empty NeuerName
     * keeps the name and an empty password field keeps the password; for example NeuerName "u2"
     * with no password only renames, besides replacing groups and roles. Only RemoteException is
     * caught.
     */
    void modBenutzer() {
        try {
            String neuerName=null;
            String neuesPassword=null;

            if (NeuerName.getText().length()>0) {
                neuerName=NeuerName.getText();
            }

            if (new String(Passwort.getPassword()).length()>0) {
                neuesPassword=new String(Passwort.getPassword());
            }

            String groupName=null;
            try {
                groupName=BenutzerGroup.getName();
            }
            catch (Exception ex1) {
            }
            Account account=remoteServer.getAccount(id,BenutzerName.getText(),groupName,client.getId());
            if (neuerName!=null && neuerName.length()>0) {
                account.renameTo(neuerName);
            }
            if (neuesPassword!=null) {
                account.setPassword(neuesPassword.getBytes());
            }
            // Memberships are replaced wholesale by the current selections, so an empty selection
            // removes every group or role from the account.
            account.getGroups().clear();
            for (Group group:selectedGroups)
            	account.addToGroup(group);
            
            account.getRoles().clear();
            for (Role role:selectedRoles)
            	account.addRole(role);
            
            // The change is sent under the account's id, so the server can match it even after a
            // rename.
            remoteServer.chAccount(id,account.getId(),account,client.getId());
            load();
            updateAccounts();
            updateGroups();
        }
        catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each highlighted row overwrites the name field, BenutzerGroup and both selections, so with
     * several rows selected the last one wins. If getPrimaryGroup throws, BenutzerGroup keeps the
     * group of the previous pick.
     */
    void SelectAccount() {
        int[] selectedRowIds=Table_AvailableAccounts.getSelectedRows();
        for (int i=0; i<selectedRowIds.length; i++) {
            Account account=(Account)Table_AvailableAccounts.getValueAt(selectedRowIds[i],0);
            try {
                this.BenutzerGroup=account.getPrimaryGroup();
            }
            catch (Exception ex1) {
            }
            BenutzerName.setText(account.getName());
            _BenutzerName_changed();
        }
        updateAccounts();
        updateGroups();
    }

	/**
	 * Lets the user search LDAP for a uid and copies the result into the name field.
	 */
	void LdapSearchBenutzer(){
		ldapinit();
		try
		{
		    // Connects on every search, even right after ldapinit has connected; encoding and LDAP
		    // errors here are ignored without any message.
		    ldap.ldapConnect();
			LDAPSearchDialog dialog=new LDAPSearchDialog(this,ldap);

			// The current name text is the search term; a null result leaves the field as it was.
			// The new text does not trigger a lookup until Enter is pressed or the field loses
			// focus.
			String uid=dialog.findUID(BenutzerName.getText());
			if (uid!=null)
				BenutzerName.setText(uid);
		}
		catch (UnsupportedEncodingException ex)
		{
		}
		catch (LDAPException ex)
		{
		}
	}
    
	/**
	 * Creates and connects the helper only while ldap is null; a failed connect is reported, but
	 * the helper is kept, so later calls skip this block.
	 */
	private void ldapinit() throws HeadlessException {
		if (ldap==null){
			ldap= new LDAPUtils();
			try
			{
			    ldap.ldapConnect();
			}
			catch (UnsupportedEncodingException ex1)
			{
			    JOptionPane.showMessageDialog(this,"Ldap Connection failed:"+ex1.getMessage(),"LDAP Verbindung nicht vorhanden!",JOptionPane.ERROR_MESSAGE);
			}
			catch (LDAPException ex1)
			{
			    JOptionPane.showMessageDialog(this,"Ldap Connection failed:"+ex1.getMessage(),"LDAP Verbindung nicht vorhanden!",JOptionPane.ERROR_MESSAGE);
			}
		}
	}
    
    /**
     * Deletes the account found by the name field and the name of BenutzerGroup, then reloads the
     * lists; the selection vectors stay as they were.
     */
    void RmBenutzer() {
        try {
            String groupName=null;
            try {
                groupName=BenutzerGroup.getName();
            }
            catch (Exception ex1) {
            }

            Account account=remoteServer.getAccount(id,BenutzerName.getText(),groupName,client.getId());
            remoteServer.rmAccount(id,account.getId(),client.getId());
            load();
            updateAccounts();
            updateGroups();
        }
        catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * DefaultTableCellRenderer stores a colour passed to setBackground as the background for later
     * unselected cells, and this one instance serves every cell of five tables. For that reason
     * each unselected path sets its own colour: red for an LDAPAccount and blue for any other
     * value.
     */
    public class CustomTableCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // selected rows keep the selection background
            if (isSelected) {
                return cell;
            }

            if (value instanceof Account) {
                Account account = (Account) value;
                if (account == null) {
                    cell.setBackground(Color.WHITE);
                }
                if (account instanceof LDAPAccount) {
                	cell.setBackground(Color.RED);
                	return cell;
                }
                cell.setBackground(Color.BLUE);
                return cell;
            } 
            cell.setBackground(Color.BLUE);
            return cell;
        }
    }

    /**
     * The tooltip text belongs to the whole table, not to one cell, so it is rebuilt as the
     * pointer crosses rows; over a value that is not an Account, Group or Role the previous text
     * stays.
     */
    public void mouseMoved(MouseEvent e) {
        Object object=e.getSource();
        if (object instanceof JTable) {
            JTable table=(JTable)object;
            Point p = e.getPoint();
            int row=table.rowAtPoint(p);
            int column=table.columnAtPoint(p);
            Object obj = table.getValueAt(row,column);

            if (obj instanceof Account) {
                Account account = (Account)obj;
                if (account!=null) {
                    // Builds the name line, then contact fields only when they are non-null, then
                    // the groups, then the rights in the fixed order canConnect, canRead,
                    // canWrite, isAdmin; the first line states whether it is an LDAP or a local
                    // account.
                    String tooltip="";
                    if (account.getGivenName()!=null) tooltip+=account.getGivenName()+" ";
                    if (account.getLastName()!=null) tooltip+=account.getLastName()+"\n";
                    if (account.getEmail()!=null) tooltip+="Email:"+account.getEmail()+"\n";
                    if (account.getTelOffice()!=null) tooltip+="Office:"+account.getTelOffice()+"\n";
                    if (account.getTelMobile()!=null) tooltip+="Mobile:"+account.getTelMobile()+"\n";
                    if (account.getTelPager()!=null) tooltip+="Pager:"+account.getTelPager()+"\n";
                    
                    tooltip+="Mitglied von:\n";
                    Vector<Group> gruppen=null;
                    boolean isAdmin=false;
                    boolean canConnect=false;
                    boolean canRead=false;
                    boolean canWrite=false;
                    gruppen=account.getGroups();
                    isAdmin=account.isAdmin();
                    canConnect=account.canConnect();
                    canRead=account.canRead();
                    canWrite=account.canWrite();
                    for (int i=0;i<gruppen.size();i++) {
                        String groupName=gruppen.elementAt(i).getName();
                        tooltip+=" - "+groupName+"\n";
                    }
                    tooltip+="Rollen:\n";
                    if (canConnect)
                    	tooltip+=" - canConnect\n";
                    if (canRead)
                    	tooltip+=" - canRead\n";
                    if (canWrite)
                    	tooltip+=" - canWrite\n";
                    if (isAdmin)
                    	tooltip+=" - isAdmin\n";
                    
                    if (account instanceof LDAPAccount)
                    	table.setToolTipText("LDAP Account\n" + tooltip);
                    else
                    	table.setToolTipText("Local Account\n" + tooltip);
                }
            } 
            else if (obj instanceof Group) {
                Group group = (Group)obj;
                if (group!=null) {
                    // For a group with members u1 and u2 and only canConnect set, the text becomes
                    // "Mitglieder:\n - u1\n - u2\nRollen:\n - canConnect\n".
                    String tooltip="Mitglieder:\n";
                    Vector<Account> accounts=null;
                    boolean isAdmin=false;
                    boolean canConnect=false;
                    boolean canRead=false;
                    boolean canWrite=false;
					accounts=group.getMembers();
                    isAdmin=group.isAdmin();
                    canConnect=group.canConnect();
                    canRead=group.canRead();
                    canWrite=group.canWrite();
                    for (int i=0;i<accounts.size();i++) {
                        String accountName=accounts.elementAt(i).getName();
                        tooltip+=" - "+accountName+"\n";
                    }
                    tooltip+="Rollen:\n";
                    if (canConnect)
                    	tooltip+=" - canConnect\n";
                    if (canRead)
                    	tooltip+=" - canRead\n";
                    if (canWrite)
                    	tooltip+=" - canWrite\n";
                    if (isAdmin)
                    	tooltip+=" - isAdmin\n";
                    table.setToolTipText(tooltip);
                }
            } 
            else if (obj instanceof Role) {
                Role role = (Role)obj;
                if (role!=null) {
                    // A role lists only its rights, in the same order as for accounts and groups.
                    String tooltip="Rechte:\n";
                    if (role.canConnect())
                    	tooltip+=" - canConnect\n";
                    if (role.canRead())
                    	tooltip+=" - canRead\n";
                    if (role.canWrite())
                    	tooltip+=" - canWrite\n";
                    if (role.isAdmin())
                    	tooltip+=" - isAdmin\n";
                    table.setToolTipText(tooltip);
                }
            } 
        }
    }

    /**
     * Remaining listener methods exist only because MouseListener and MouseMotionListener require
     * them.
     */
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
	 * Looks up the bound services over RMI, logs in through LoginDialog, starts a DatabaseClient,
	 * runs the dialog and exits with 0, or with 1 after any exception.
	 */
	public static void main(String[] args) {
		try {
	        LookAndFeel.configureUI();
            String servername="localhost";
            int rmiport = 4445;
            String service = "DatabaseServer";

            // Exactly two arguments override host and port; any other count keeps localhost and
            // 4445, and a non-numeric port ends the program with exit code 1.
            if (args.length==2) {
                servername=args[0];
                rmiport=Integer.parseInt(args[1]);                
            }			

            // The server binds as DatabaseServer/<type>/<host>/<port>/<db>: offer the services bound in the registry.
            String[] services = Naming.list("rmi://" + servername + ":" + rmiport + "/");
            for (int i = 0; i < services.length; i++) {
                // Naming.list returns URL-style names; searching for "/" from index 3 skips the
                // two leading slashes, so "//h:1/S" finds the slash at index 5 and keeps "S".
                services[i] = services[i].substring(services[i].indexOf("/", 3) + 1);
            }
            LoginDialog ld=new LoginDialog(null,"Login",services);
            // Preselects the plain service name only when it is itself one of the listed names.
            if (Arrays.asList(services).contains(service))
                ld.setService(service);
            ld.open();
            service = ld.getService();
            // The client field of the login dialog is parsed as an int; a non-numeric entry ends
            // the program with exit code 1.
            DatabaseClient client=new DatabaseClient(servername,rmiport,service,Integer.parseInt(ld.getClient()),ld.getLogin(),ld.getPassword(),"Account Modification Test");
            client.start();
            // Created modal, so open() blocks until the dialog is closed.
            AccountDialog ad=new AccountDialog(null,"Account Administration",true,client.getDatabaseServer(),client.getConnectionId(),client.getClientId());
            ad.open();
            // The dialog is only hidden on close: the session ends, and so does the program.
            client.getDatabaseServer().disconnect(client.getConnectionId());
            System.exit(0);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
	}
}
