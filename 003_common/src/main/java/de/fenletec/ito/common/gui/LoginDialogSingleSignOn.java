/*
 * A login dialog that, just before showing, looks up a remote CommunicationInterface over RMI by
 * the name held in singleSignOnService and prefills login and password for the first listed
 * service. Any failure in the lookup or in either call is swallowed, leaving the fields as they
 * were.
 */
package de.fenletec.ito.common.gui;

import de.fenletec.ito.tdsonline.CommunicationInterface;

import java.awt.Frame;
import java.rmi.Naming;

public class LoginDialogSingleSignOn extends LoginDialog {  
        
        String firstService=null;
        String singleSignOnService="rmi://127.0.0.1:4446/TDSOnline";
        public LoginDialogSingleSignOn ( Frame frame, String title, Object[] services) {
            super(frame, title, services);
            try {
                // A null or empty services array leaves firstService null.
                firstService= (String) services[0];
            } catch (Exception ex) { }
            
        }
        public LoginDialogSingleSignOn() {
            
        }
        
        protected void singleSignOn() {
            try {
                CommunicationInterface client= (CommunicationInterface)Naming.lookup(singleSignOnService);
                super.setLogin(client.getLogin(firstService));
                super.setPassword(client.getPassword(firstService));
            } catch (Exception ex) {
            }
        }
        public void open() {
            
            singleSignOn();
            super.open();
            
        }
        
        
    }
