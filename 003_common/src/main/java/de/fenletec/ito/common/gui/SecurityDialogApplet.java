/*
 * Applet version of the security-administration window, with the same four tabbed panels bound to
 * one remote security server and connection id. init() reads the server, port and optional session
 * id from applet parameters, or from system properties when standalone, then either logs in
 * through a login dialog or reuses the given session and looks up its client id on the server.
 * start() creates and starts a new daemon ping thread and queues the panel loads, stop()
 * interrupts that thread, and destroy() runs close(), which through finalize() stops the threads
 * and disconnects when allowed. Unlike the frame version, shutdown never exits the JVM.
 */
package de.fenletec.ito.common.gui;

import de.fenletec.ito.common.rmi.ISecurityRemoteServer;
import de.fenletec.ito.common.security.Account;
import de.fenletec.ito.common.security.NullSecurityManager;
import de.fenletec.ito.common.util.Func;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.rmi.Naming;
import java.rmi.RemoteException;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SecurityDialogApplet extends JApplet implements Runnable, Closeable {
    /**
     * When true, parameters come from system properties instead of the applet's parameters.
     */
    boolean isStandalone = false;
    BorderLayout borderLayout1 = new BorderLayout();
    String servername;
	int rmiport;
	Integer connectId;
	/**
	 * False when a session id parameter was given, so the caller's session is not disconnected on
	 * shutdown.
	 */
	protected boolean doDisconnect;
    String service = null;
    JTabbedPane tabbedPane = new JTabbedPane();
    SessionContainer sessionContainer;
    AccountContainer accountContainer;
    GroupContainer groupContainer;
    ClientContainer clientContainer;
	protected boolean ready = false;
	private ImageIcon imageLogo;
	/**
	 * Null until start() runs; each start() replaces it with a new thread.
	 */
	private Thread _thread = null;
	ISecurityRemoteServer remoteServer = null;
	
    //Get a parameter value
    public String getParameter(String key, String def) {
        return isStandalone ? System.getProperty(key, def) :
            (getParameter(key) != null ? getParameter(key) : def);
    }

    //Initialize the applet
    public void init() {
		LookAndFeel.configureUI();
		System.setSecurityManager(new NullSecurityManager());
        // Each parameter is read in its own try, so a failure keeps the default: a bad rmiport
        // such as "abc" is printed and leaves rmiport at 0.
        try { servername = getParameter("server", "localhost"); } catch(Exception e) { e.printStackTrace();}
        try { rmiport = Integer.parseInt(getParameter("rmiport", "6444")); } catch(Exception e) { e.printStackTrace();}
        // A missing or non-numeric sessionid throws, so the catch falls back to a new login that
        // is disconnected on shutdown.
        try {
        	connectId = Integer.parseInt(getParameter("sessionid"));
        	doDisconnect = false;
        }
        catch(Exception e) {
        	connectId = null;
        	doDisconnect = true;
        }
        try {
		       // Lookup all registered services and strip the URL prefix:
		       String[] services = Naming.list("rmi://" + servername + ":" + rmiport + "/");
		       for(int i = 0; i < services.length; i++){
					 	services[i] = services[i].substring(services[i].indexOf("/", 3)+1);
	       }
			LoginDialog ld = new LoginDialogSingleSignOn(null, "Login", services);
			if(service!=null){
				ld.setService(service);
			}
			else {
				// With no service chosen beforehand, the first listed service is preselected, if
				// there is one.
				if(services.length>0)
					ld.setService(services[0]);			
			}

	        // The login dialog is skipped only when there is exactly one service and a session id;
	        // errors from the dialog are ignored and its service is read anyway.
	        if(services.length != 1 || connectId == null){
	        	try {
		        	ld.open();
	        	} catch(Exception ex) {}
	        	service  = ld.getService();
	        }
	        else {
	        	service = services[0];
	        }

	       	remoteServer = (ISecurityRemoteServer)Naming.lookup("rmi://" + servername + ":" + rmiport + "/" + service);
	        // Placeholder; both branches below replace it.
	        int clientId = -1;
	        
			if(connectId == null) {
	        	clientId = Integer.parseInt(ld.getClient());
	        	connectId = remoteServer.connect(clientId,ld.getLogin(), ld.getPassword(), Func.getIP(), "SecurityDialog");
	        }
	        else {
	        	// With an existing session the client id is read from that session's account on
	        	// the server, not from the login dialog.
	        	Account account = remoteServer.getSession(connectId).account;
	        	clientId = account.getClient().getId();
	        }

    	   sessionContainer =new SessionContainer(this, remoteServer, connectId);
    	   accountContainer = new AccountContainer(this, remoteServer, connectId, clientId);
    	   groupContainer = new GroupContainer(this, remoteServer, connectId, clientId);
    	   clientContainer = new ClientContainer(this, remoteServer, connectId, clientId);
    	   jbInit();
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    	// Any failure while connecting or building the panels ends the process.
	    	System.exit(1);
	    }
    }
	protected void load(){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				sessionContainer.open();		
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				accountContainer.open();		
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				groupContainer.open();		
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				clientContainer.open();		
			}
		});
	}	
	/**
	 * Same ping loop as the frame version, but skips the ping while no server has been looked up.
	 */
	public void run(){
		while(!_thread.isInterrupted()){
			try{
				if(remoteServer!=null)
					remoteServer.ping(connectId);
			}
			catch(RemoteException ex1){
				JOptionPane.showMessageDialog(
					SecurityDialogApplet.this,
					"Failed to communicate with server:\n" + Func.getExceptionStackTraceAsString(ex1),
					null,
					JOptionPane.ERROR_MESSAGE
				);				
			}
			try{
  					Thread.sleep(1000);
			}
			catch(InterruptedException ex){
					_thread.interrupt();
					break;
			}
		}
	}
	public void close() {
		try {
			finalize();
		}
		catch (Throwable ex) {
		}
	}
	@Override
	protected void finalize() throws Throwable {
		_thread.interrupt();
		sessionContainer.mainThread.interrupt();
		setVisible(false);
		try {
			if (remoteServer != null && doDisconnect)
				remoteServer.disconnect(connectId);
		}
		catch (Throwable ex) {
		}
		ready = true;
	}
		
    private void jbInit() throws Exception {
        // Sets the applet's size to 400x300 while the account panel asks for 600x600.
        setSize(new Dimension(400,300));
		this.getContentPane().setLayout(borderLayout1);
  	  	imageLogo = new ImageIcon(SecurityDialog.class.getResource("images/toolbarButtonGraphics/development/Application24.gif"));
      	    accountContainer.setPreferredSize(new Dimension(600, 600));
      	this.getContentPane().setLayout(borderLayout1);
  		this.getContentPane().add(tabbedPane,  BorderLayout.CENTER);
    	tabbedPane.add("Sessions", sessionContainer);
    	tabbedPane.add("Accounts", accountContainer);
        tabbedPane.add("Groups", groupContainer);
        tabbedPane.add("Clients", clientContainer);
    	tabbedPane.addChangeListener(
    		new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				Component c = tabbedPane.getSelectedComponent();
				if(c instanceof AccountContainer){
					((AccountContainer)c).open();
				}
		   		else if(c instanceof GroupContainer){
					((GroupContainer)c).open();
				}
		   		else if(c instanceof ClientContainer){
					((ClientContainer)c).open();
				}
		   		else if(c instanceof SessionContainer){
					((SessionContainer)c).refresh();
				}

			}
    		}
		);
  	}
    //Start the applet
    public void start() {
		// A new thread is made on each start because a Thread can be started only once and stop()
		// has interrupted the previous one.
		_thread = new Thread(this, "SecurityDialogApplet MainThread");    
		_thread.setDaemon(true);
	        _thread.start();
    	load();
		setVisible(true);
    }
    //Stop the applet
    public void stop() {
		_thread.interrupt();
    	setVisible(false);
    }

    //Destroy the applet
    public void destroy() {
    	// Ends in finalize(), which disconnects the session when doDisconnect is true.
    	close();
    }

    //Get Applet information
    public String getAppletInfo() {
        return "Applet Information";
    }

    //Get parameter info
    public String[][] getParameterInfo() {
        // Names and types of the parameters init() reads.
        String[][] pinfo =
        {
			{"server", "String", ""},
			{"rmiport", "int", ""},
			{"sessionid", "String", ""},
        };
        return pinfo;
    }

    public Component getParentComponent() {
        return this;
    }
}
