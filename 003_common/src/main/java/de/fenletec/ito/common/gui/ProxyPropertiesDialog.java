/*
 * A dialog that collects the local HTTP and HTTPS proxy ports, defaulting to 8080 and 8443, and
 * optional forwarding proxy settings: server, port, login and password. The input widgets are
 * public, so callers read them directly once the dialog is hidden. The forwarding fields are
 * enabled only while the radio button is selected, and setEnableFields keeps them in step both on
 * each button toggle and every time the dialog is shown. The start button does nothing but hide
 * the dialog, which returns control to the caller when the dialog is modal.
 */
package de.fenletec.ito.common.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

/**
 * None of the values are validated or stored here, so all reading of ports and forwarding settings
 * is left to the code that shows the dialog.
 */
public class ProxyPropertiesDialog  extends JDialog {
    JPanel main = new JPanel();
    JPanel proxyServerPanel = new JPanel();
    BorderLayout mainLayout = new BorderLayout();
    GridLayout configLayout = new GridLayout();
    GridLayout proxyServerLayout = new GridLayout();
    JLabel httpProxyPortLabel = new JLabel();
    public JFormattedTextField httpsProxyPortField = new JFormattedTextField();
    public JFormattedTextField httpProxyPortField = new JFormattedTextField();
    JLabel httpsProxyPortLabel = new JLabel();
    JPanel forwardProxyPanel = new JPanel();
    GridLayout forwardProxyLayout = new GridLayout();
    public JRadioButton enableForwardProxyButton = new JRadioButton();
    public JFormattedTextField forwardHttpProxyServerField = new JFormattedTextField();
    JLabel forwardHttpProxyServerLabel = new JLabel();
    JLabel forwardHttpProxyPortLabel = new JLabel();
    public JFormattedTextField forwardHttpProxyPortField = new JFormattedTextField();
    JLabel emptyLabel1 = new JLabel();
    JPanel configPanel = new JPanel();
    JPanel buttonPanel = new JPanel();
    JButton startButton = new JButton();
    public JFormattedTextField forwardHttpProxyLoginField = new JFormattedTextField();
    JLabel forwardHttpProxyLoginLabel = new JLabel();
    JLabel forwardHttpProxyPasswordLabel = new JLabel();
    public JPasswordField forwardHttpProxyPasswordField = new JPasswordField();
    
    /**
     * Closing through the window frame disposes the dialog, while the start button only hides it.
     */
    public ProxyPropertiesDialog(Frame owner, String title, boolean modal) {
        super(owner,title,modal);
        try {
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            jbInit();
            pack();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * Uses a new Frame as owner and creates a non-modal dialog titled after the class.
     */
    public ProxyPropertiesDialog() {
        this(new Frame(), "ProxyPropertiesDialog", false);
    }
    
    /**
     * Showing the dialog first syncs the forwarding fields with the radio button, so a caller that
     * selects the button in code before showing sees them enabled.
     */
    public void setVisible(boolean value){
        if(value)
            setEnableFields();
        
        super.setVisible(value);
    }
    
    private void jbInit() throws Exception {
        main.setLayout(mainLayout);
        configPanel.setLayout(configLayout);
        // One column and two rows stack the local port panel above the forwarding panel.
        configLayout.setColumns(1);
        configLayout.setRows(2);
        proxyServerPanel.setLayout(proxyServerLayout);
        proxyServerLayout.setColumns(2);
        proxyServerLayout.setRows(2);
        httpProxyPortLabel.setText("HTTP Proxy Port");
        // The fields hold Integer values, so their formatter treats the content as numbers.
        httpsProxyPortField.setValue(new Integer(8443));
        httpProxyPortField.setValue(new Integer(8080));
        httpsProxyPortLabel.setText("HTTPS Proxy Port");
        forwardProxyPanel.setLayout(forwardProxyLayout);
        forwardProxyLayout.setColumns(2);
        // A grid of five rows by two columns pairs each label with its field. emptyLabel1 fills
        // the cell beside the radio button so that each later label lands in the left column.
        forwardProxyLayout.setRows(5);
        enableForwardProxyButton.setText("Forwarding Proxy");
        forwardHttpProxyServerLabel.setText("Forward HTTP Proxy Server");
        forwardHttpProxyPortLabel.setText("Forward HTTP Proxy Port");
        // The forwarding inputs start disabled to match the radio button, which starts unselected.
        forwardHttpProxyServerField.setEnabled(false);
        forwardHttpProxyPortField.setEnabled(false);
        startButton.setText("Proxy starten");
        forwardHttpProxyLoginField.setEnabled(false);
        forwardHttpProxyLoginLabel.setText("Forward HTTP Proxy Login");
        forwardHttpProxyPasswordLabel.setText("Forward HTTP Proxy Password");
        forwardHttpProxyPasswordField.setEnabled(false);
        this.getContentPane().add(main);
        forwardProxyPanel.add(enableForwardProxyButton);
        forwardProxyPanel.add(emptyLabel1);
        forwardProxyPanel.add(forwardHttpProxyServerLabel);
        forwardProxyPanel.add(forwardHttpProxyServerField);
        forwardProxyPanel.add(forwardHttpProxyPortLabel);
        forwardProxyPanel.add(forwardHttpProxyPortField);
        forwardProxyPanel.add(forwardHttpProxyLoginLabel);
        forwardProxyPanel.add(forwardHttpProxyLoginField);
        forwardProxyPanel.add(forwardHttpProxyPasswordLabel);
        forwardProxyPanel.add(forwardHttpProxyPasswordField);
        proxyServerPanel.add(httpProxyPortLabel);
        proxyServerPanel.add(httpProxyPortField);
        proxyServerPanel.add(httpsProxyPortLabel);
        proxyServerPanel.add(httpsProxyPortField);
        main.add(configPanel, BorderLayout.CENTER);
        main.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(startButton);
        configPanel.add(proxyServerPanel, null);
        configPanel.add(forwardProxyPanel, null);
        enableForwardProxyButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setEnableFields();
                    }
                });
        startButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setVisible(false);
                    }
                });
    }
    
    /**
     * Enables all four forwarding inputs together when the radio button is selected, and disables
     * them together otherwise.
     */
    protected void setEnableFields() {
        boolean selected = enableForwardProxyButton.isSelected();
        forwardHttpProxyServerField.setEnabled(selected);
        forwardHttpProxyPortField.setEnabled(selected);
        forwardHttpProxyLoginField.setEnabled(selected);
        forwardHttpProxyPasswordField.setEnabled(selected);
    }
}
