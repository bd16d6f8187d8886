/*
 * A modal Swing login form that collects a login name, a password, a client value and a service,
 * where the service comes from an editable combo box. Clicking OK, or pressing Enter in any field,
 * button or the combo box editor, copies the widget contents into the String fields behind the
 * getters and hides the dialog. Cancel only hides it, so the getters keep their earlier values:
 * null for login, password and service, and "0" for client. open() packs, centres and shows the
 * dialog, and because the dialog is modal that call returns only once it is hidden. A caller
 * therefore fills the fields through the setters, calls open(), and reads the getters afterwards.
 */
package de.fenletec.ito.common.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The dialog registers itself as key listener on every input and button, and only keyPressed has a
 * body.
 */
public class LoginDialog extends JDialog implements KeyListener {
    private JPanel main = new JPanel();
    private JPanel Panel_Login = new JPanel();
    private VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
    private JTextField TextField_Login = new JTextField();
    private JLabel loginLabel = new JLabel();
    private JPanel Panel_Password = new JPanel();
    private JLabel passwordLabel = new JLabel();
    private JPasswordField PasswordField_Password = new JPasswordField();
    private JPanel Panel_Buttons = new JPanel();
    private JButton CANCEL = new JButton();
    private JButton OK = new JButton();

    /**
     * These four fields hold the values read back by the getters and are written only by
     * OK_actionPerformed.
     */
    private String Password = null;
    private String Login = null;
    private String Client = "0";
    private String Service = null;
    /**
     * This initializer reads Client, so Client must stay declared above it. The field starts with
     * "0", the default client.
     */
    private JTextField TextField_Client = new JTextField(Client);
    JLabel clientLabel = new JLabel();
    JPanel Panel_Client = new JPanel();
	JPanel Panel_Service = new JPanel();
    JLabel serviceLabel = new JLabel();
        private JComboBox serviceBox=new JComboBox();
        
        /**
         * The dialog is always modal. Any exception from building the form or filling the services
         * is printed, and the dialog still exists; a failure in setService then skips pack().
         */
        public LoginDialog(Frame frame, String title, Object[] services) {
            super(frame, title, true);
            try {
                jbInit();
                setService(services);
                pack();
                
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            
        }
        /**
         * Replaces all combo items with the given array in order. A null array throws
         * NullPointerException at services.length. An empty array leaves the editable box with no
         * items, so the user can only type a service.
         */
        public void setService(Object[] services)  {
            serviceBox.removeAllItems();
            for (int cc = 0; cc < services.length; cc++){
                serviceBox.addItem(services[cc]);
            }
        }
        
        /**
         * Builds a dialog with no owner, an empty title and no services.
         */
        public LoginDialog( ) {
            this(null, "", new String[0]);
        }
        
        private void jbInit() throws Exception {
            
            OK.setSelected(true);
            OK.setText("OK");
            OK.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            OK_actionPerformed(e);
                        }
                    });
            CANCEL.setText("CANCEL");
            CANCEL.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            CANCEL_actionPerformed(e);
                        }
                    });
            main.setLayout(verticalFlowLayout1);
            loginLabel.setPreferredSize(new Dimension(100, 17));
            loginLabel.setText("Login Name : ");
            TextField_Login.setPreferredSize(new Dimension(250, 21));
            passwordLabel.setPreferredSize(new Dimension(100, 17));
            passwordLabel.setText("Password : ");
            PasswordField_Password.setPreferredSize(new Dimension(250, 21));
            main.setBorder(BorderFactory.createRaisedBevelBorder());
            // Client, login, password, combo box and both buttons all route Enter to keyPressed,
            // so Enter submits from wherever focus is.
            TextField_Client.addKeyListener(this);
            TextField_Client.setPreferredSize(new Dimension(250, 21));
            serviceLabel.setText("Dienst : ");
            serviceLabel.setPreferredSize(new Dimension(100, 17));
            clientLabel.setText("Mandant : ");
            clientLabel.setPreferredSize(new Dimension(100, 17));
            getContentPane().add(main);
            Panel_Client.add(clientLabel, null);
            Panel_Client.add(TextField_Client, null);
            Panel_Service.add(serviceLabel, null);
            serviceBox.setEditable(true);
            
            Panel_Service.add(serviceBox, null);
            
            Panel_Login.add(loginLabel, null);
            Panel_Login.add(TextField_Login, null);
            main.add(Panel_Login, null);
            main.add(Panel_Password, null);
            main.add(Panel_Client, null);
            main.add(Panel_Service, null);
            main.add(Panel_Buttons, null);
            Panel_Password.add(passwordLabel, null);
            Panel_Password.add(PasswordField_Password, null);
            Panel_Buttons.add(OK, null);
            Panel_Buttons.add(CANCEL, null);
            OK.addKeyListener(this);
            
            CANCEL.addKeyListener(this);
            TextField_Login.addKeyListener(this);
            PasswordField_Password.addKeyListener(this);
            serviceBox.addKeyListener(this);
            
            // Because the box is editable, keystrokes go to its editor component rather than the
            // box itself, so Enter typed in the service text is only seen through this listener.
            serviceBox.getEditor().getEditorComponent().addKeyListener(this);
            
            serviceBox.setPreferredSize(new Dimension(250, 21));
            TextField_Login.requestFocus();
            
        }
        
        public void open() {
            pack();
            // A null owner centres the dialog on the screen.
            setLocationRelativeTo(super.getParent());
            setVisible(true);
        }
        
        /**
         * The event is never read, since keyPressed calls this with null.
         */
        void OK_actionPerformed(ActionEvent e) {
            Login = TextField_Login.getText();
            Client = TextField_Client.getText();
            Password = new String(PasswordField_Password.getPassword());
            
            // The cast needs the selected item to be a String or null. Typed text is one, but a
            // non-String entry from the services array throws ClassCastException here.
            Service = (String)serviceBox.getSelectedItem();
            
            
            setVisible(false);
        }
        
        public String getLogin() {
            return Login;
        }
        
        public String getClient() {
            return Client;
        }
        
        public String getService() {
            return Service;
        }
        
        public String getPassword() {
            return Password;
        }
        
        /**
         * Stored values are left untouched, so after Cancel the getters return what the last OK
         * stored, or the initial values.
         */
        void CANCEL_actionPerformed(ActionEvent e) {
            setVisible(false);
        }
        
        public void keyReleased(KeyEvent e) {
        }
        
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // The box takes typed text as its item only after the key listeners have run.
                serviceBox.setSelectedItem(serviceBox.getEditor().getItem());
                OK_actionPerformed(null);
            }
        }
        
        public void keyTyped(KeyEvent e) {
        }
        
        /**
         * Setters only fill the widgets, and the getters still return the old values until OK is
         * taken.
         */
        public void setClient(String client) {
            TextField_Client.setText(client);
            
        }
        
        public void setPassword(String password) {
            PasswordField_Password.setText(password);
        }
        
        public void setLogin(String login) {
            TextField_Login.setText(login);
        }
        /**
         * On the editable box this shows the text even when it is not one of the items.
         */
        public void setService(String service) {
            serviceBox.setSelectedItem(service);
        }
        
    }
