/*
 * Shows a security-administration window whose four tabs (sessions, accounts, groups, clients) all
 * work against one remote security server and one connection id. The full constructor builds the
 * panels, lays them out and starts a daemon thread that pings the server every second, showing an
 * error dialog when a ping fails. open() places the window, queues each panel's open() on the
 * Swing event thread through load(), and makes the window visible. Closing, by window event or
 * close(), goes through finalize(), which stops the threads, hides the window, disconnects when
 * allowed and exits the JVM if no visible owner remains. main() reads command-line options, lists
 * the RMI services, runs a login dialog, connects and opens the window.
 */
package de.fenletec.ito.common.gui;

import de.fenletec.ito.common.rmi.ISecurityRemoteServer;
import de.fenletec.ito.common.security.NullSecurityManager;
import de.fenletec.ito.common.util.Func;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.rmi.Naming;
import java.rmi.RemoteException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SecurityDialog extends JFrame implements Runnable, Closeable {
	/**
	 * Owner window; on shutdown the JVM exits when this is null or the owner is no longer visible.
	 */
	Window _owner;
	ISecurityRemoteServer	_remoteServer;
	/**
	 * Connection id handed to every panel and used for each ping and for the final disconnect.
	 */
	Integer		_connectId;
	/**
	 * Client id passed to the account, group and client panels; the session panel does not get it.
	 */
	int			_clientId;
	
    JTabbedPane tabbedPane = new JTabbedPane();
    BorderLayout borderLayout1 = new BorderLayout();
    SessionContainer sessionContainer;
    AccountContainer accountContainer;
    GroupContainer groupContainer;
    ClientContainer clientContainer;
	/**
	 * Becomes true as the last step of the shutdown in finalize().
	 */
	protected boolean ready = false;
	private ImageIcon imageLogo;
  /**
   * Runs this object's run() as its body; only the full constructor starts it, so the no-arg form
   * never pings.
   */
  private Thread _thread = new Thread(this, "SecurityDialog MainThread");
	/**
	 * False when the caller already owns the session (a -sessionid was given), so closing leaves
	 * the server connection open.
	 */
	protected boolean _doDisconnect = true;

  /**
   * Builds the panels without any server or ids and does not pack or start the ping thread; any
   * exception is printed and swallowed, leaving the frame partly built.
   */
  public SecurityDialog() throws HeadlessException
  {
    super();
    try
    {
  		sessionContainer = new SessionContainer();
  		accountContainer = new AccountContainer();
  		groupContainer = new GroupContainer();
  		clientContainer = new ClientContainer();
     jbInit();
    }
    catch ( Exception ex )
    {
      ex.printStackTrace();
    }
  }	
	/**
	 * Same as the full constructor with disconnect-on-close turned on.
	 */
	public SecurityDialog(Window owner, String title, ISecurityRemoteServer remoteServer, Integer id, int clientId) throws HeadlessException {
		this(owner, title, remoteServer, id, clientId, true);
  }
	
    public SecurityDialog(Window owner, String title, ISecurityRemoteServer remoteServer, Integer id, int clientId, boolean doDisconnect) throws HeadlessException {
        super(title);
      	_owner = owner;
			_remoteServer = remoteServer;
			_connectId = id;
			_clientId = clientId;
	    _doDisconnect = doDisconnect;
	        try
        {
        			// All four panels share the same server and connection id, so they act within
        			// one server session.
        			sessionContainer =new SessionContainer(this, remoteServer, id);
        			accountContainer = new AccountContainer(this, remoteServer, id, clientId);
	        		groupContainer = new GroupContainer(this, remoteServer, id, clientId);
	        		clientContainer = new ClientContainer(this, remoteServer, id, clientId);
		      jbInit();
  	        pack();
  
  	        // Daemon, so this thread alone never keeps the JVM running; it is started only if
  	        // jbInit() and pack() succeed.
  	        _thread.setDaemon(true);
  	        _thread.start();
        }
        catch ( Exception ex )
        {
          ex.printStackTrace();
        }
    	}
	
	/**
	 * Queues four separate tasks that run in this order on the event thread once the current
	 * events are handled, so each panel loads on its own.
	 */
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
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// close() runs before the superclass handling, so the disconnect happens before any
		// default close operation, such as EXIT_ON_CLOSE from main().
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			close();
		super.processWindowEvent(e);
	}

	/**
	 * Runs the shutdown by calling finalize() directly and discards anything it throws.
	 */
	public void close() {
		try {
			finalize();
		}
		catch (Throwable ex) {
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		_thread.interrupt();
		// The session panel runs its own thread, which must be stopped too; this needs
		// sessionContainer to be non-null.
		sessionContainer.mainThread.interrupt();
		setVisible(false);
		try {
			// Any failure while disconnecting is ignored so the remaining shutdown steps still
			// run.
			if (_remoteServer != null && _doDisconnect)
				_remoteServer.disconnect(_connectId);
		}
		catch (Throwable ex) {
		}
		ready = true;
		// A window with no owner, as started from main(), ends the whole process here.
		if (_owner == null || ! _owner.isVisible())
			System.exit(0);
	}

	/**
	 * Centres on the parent when there is one, otherwise lets the platform pick a place; load()
	 * only queues the panel loads, so they run after the window is sized to 600x600 and shown.
	 */
	void open(){
    try
    {
    if(super.getParent() != null){
			setLocationRelativeTo(super.getParent());
    }
    else{
    	setLocationByPlatform(true);
    }
		load();
		setSize(600,600);
		setVisible(true);
    }
    catch ( Exception ex )
    {
      // Any exception is reported in a connection-error message box instead of being thrown.
      JOptionPane.showMessageDialog( this, "Verbindungsfehler:" + ex.getMessage(), "Verbindungsfehler", JOptionPane.ERROR_MESSAGE );
    }
	}
    private void jbInit() throws Exception
  	{
  	  // The icon is read from a classpath resource relative to this class's package.
  	  imageLogo = new ImageIcon(SecurityDialog.class.getResource("images/toolbarButtonGraphics/development/Application24.gif"));
    	this.setIconImage(imageLogo.getImage());

      	accountContainer.setPreferredSize(new Dimension(600, 600));
      	this.getContentPane().setLayout(borderLayout1);
  		this.getContentPane().add(tabbedPane,  BorderLayout.CENTER);

    	// Tab order is Sessions, Accounts, Groups, Clients; the first added tab is selected.
    	tabbedPane.add("Sessions", sessionContainer);
    	tabbedPane.add("Accounts", accountContainer);
        tabbedPane.add("Groups", groupContainer);
        tabbedPane.add("Clients", clientContainer);
    	// Each tab switch reloads the chosen panel: open() for accounts, groups and clients,
    	// refresh() for sessions.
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
    	});
  	}
    	
	/**
	 * Pings about once per second until interrupted. A failed ping opens a modal message dialog
	 * from this background thread, so no further pings are sent until it is dismissed.
	 */
	public void run(){
		while(!_thread.isInterrupted()){
			try{
				_remoteServer.ping(_connectId);
			}
			catch(RemoteException ex1){
				JOptionPane.showMessageDialog(
					SecurityDialog.this,
					"Failed to communicate with server:\n" + Func.getExceptionStackTraceAsString(ex1),
					null,
					JOptionPane.ERROR_MESSAGE
				);				
			}
			try{
  				Thread.sleep(1000);
			}
			catch(InterruptedException ex){
				// Catching InterruptedException clears the interrupt flag, so it is set again
				// before leaving the loop.
				_thread.interrupt();
				break;
			}
		}
	}
 
    /**
     * Options are matched case-insensitively and each one takes the next argument as its value;
     * with no options the registry is localhost:4445 and a fresh login is made.
     */
    public static void main(String[] args){
      try
      {
	    LookAndFeel.configureUI();
        System.setSecurityManager(new NullSecurityManager());
        String servername = "localhost";
        int rmiport = 4445;
        Integer connectId = null;
        boolean doDisconnect = true;
        String service = null;
        
        for(int i = 0; i < args.length; i++){
	        	if(args[i].equalsIgnoreCase("-server"))servername = args[++i]; 
	        	if(args[i].equalsIgnoreCase("-rmiport"))rmiport = Integer.parseInt(args[++i]); 
	        	if(args[i].equalsIgnoreCase("-service")) service = args[++i];
	        	if(args[i].equalsIgnoreCase("-sessionid")){
	        		connectId = Integer.parseInt(args[++i]);
	        		// A given session id is owned by the caller, so this window must not
	        		// disconnect it.
	        		doDisconnect = false;
	        	}
        }
        // Lookup all registered services and strip the URL prefix:
       String[] services = Naming.list("rmi://" + servername + ":" + rmiport + "/");
       for(int i = 0; i < services.length; i++){
		 	// Naming.list returns names like "//localhost:4445/Name"; searching for "/" from index
		 	// 3 skips the leading "//" and finds the slash at index 16, so the substring from 17
		 	// is "Name".
		 	services[i] = services[i].substring(services[i].indexOf("/", 3)+1);
       }
		LoginDialog ld = new LoginDialogSingleSignOn(null, "Login", services);
		if(service!=null){
			ld.setService(service);
		}
		// The login dialog is skipped only when there is exactly one service and a session id was
		// given.
		if(services.length != 1 || connectId == null) 
        	ld.open();
        service  = ld.getService();

        ISecurityRemoteServer remoteServer = (ISecurityRemoteServer)Naming.lookup("rmi://" + servername + ":" + rmiport + "/" + service);
		// Logs in only when no session id was given; either way the client id is taken from the
		// login dialog.
		if(connectId == null){
	        	connectId = remoteServer.connect(Integer.parseInt(ld.getClient()),ld.getLogin(), ld.getPassword(), Func.getIP(), "SecurityDialog");
		}
        SecurityDialog ad = new SecurityDialog(null, "Security Administration", remoteServer, connectId, 
                                               Integer.parseInt(ld.getClient()), doDisconnect);
        // Closing this window ends the JVM after processWindowEvent has run close().
        ad.setDefaultCloseOperation(EXIT_ON_CLOSE);
        ad.open();
      }
      catch(Exception ex){
		// Any failure in start-up is shown, printed and ends the process with exit code 1.
		JOptionPane.showMessageDialog(null, ex.getLocalizedMessage());
		ex.printStackTrace();
		System.exit(1);
      }
    }
    public Component getParentComponent() {
        return this;
    }
}
