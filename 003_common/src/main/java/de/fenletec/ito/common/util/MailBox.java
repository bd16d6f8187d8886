/*
 * Wraps one JavaMail mailbox: its connection settings, plus a session, store, folder and current
 * message built from them. Calls must follow the order createSession, connect, setFolder, then the
 * message methods. Each step throws IllegalStateException when the state it needs is still null.
 * Only the settings are serialized, because the live JavaMail objects are transient, so a restored
 * instance has to run createSession and connect again. viewMessages shows the folder in a Swing
 * window with a folder tree, a sortable message table and the raw text of the selected message,
 * and fills the table on background threads.
 */
package de.fenletec.ito.common.util;

import de.fenletec.ito.common.gui.MonitorThread;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class MailBox implements Serializable
{
	/**
	 * When host, login and password are all null, connect uses the store's argument-free connect
	 * instead of these values.
	 */
	String protocol = null;
	String host     = null;
	String port     = null;
	String login    = null;
	String password = null;
	String foldername = null;

    /**
     * Rebuilt by createSession, connect, setFolder and getMessage, in that order, and lost on
     * serialization.
     */
    private transient Session session = null;
    private transient Store store = null;
    private transient Folder folder = null;
    private transient Message message = null;
    
    public MailBox(String protocol,String host,String login,String password,String foldername)
    {
    	this.protocol = protocol;
    	this.host = host;
    	this.login = login;
    	this.password = password;
    	this.foldername = foldername;
    }
    
    public void createSession()
		throws Exception
    {
	    // Empty properties, so the argument-free getStore depends on a mail.store.protocol setting
	    // that these properties leave unset.
	    Properties props = new java.util.Properties();

	    session = Session.getInstance(props,null);
    }
    
    /**
     * Needs createSession first, as the debug switch lives on the session.
     */
    public void setDebug(boolean debug)
    	throws IllegalStateException
    {
    	if(session != null)
    	 	session.setDebug(debug);
    	else
	    	throw new IllegalStateException("Session not created yet.");
    }
    
    public void connect()
    	throws Exception
    {
    	if(session == null)
    		throw new IllegalStateException("Session not created yet.");
    	
    	if(protocol != null)
    		store = session.getStore(protocol);
    	else
    		store = session.getStore();
    		
    	// Only the case where all three are null uses the default connect; if any one is set, all
    	// three are passed on as they are, nulls included.
    	if(host == null && login == null && password == null)
    		store.connect();
    	else
    		store.connect(host,login,password);
    }
    
    /**
     * Stores the name so that later calls to setFolder() resolve the same folder again.
     */
    public void setFolder(String foldername)
    	throws Exception
    {
    	this.foldername = foldername;
    	setFolder();

    }
    public void setFolder()
    	throws Exception
    {
    	if(store == null)
    		throw new IllegalStateException("Not connected.");
    	
    	// The name "ROOT" selects the store's default top-level folder, and null selects INBOX.
    	// The folder is only looked up here; the message methods open it.
    	if(foldername != null)
    	{
	    	if(foldername.equals("ROOT"))
	    		folder = store.getDefaultFolder();
	    	else
	    		folder = store.getFolder(foldername);
    	}
    	else
    		folder = store.getFolder("INBOX");

    }
    public int getMessageCount()
    	throws Exception
    {
    	if(folder == null)
    		throw new IllegalStateException("No Folder selected.");
    	
    	// A closed POP3 folder counts -1, so the folder is opened read-only when it is closed.
    	if( !folder.isOpen() )
    		folder.open(Folder.READ_ONLY);

    	return folder.getMessageCount();
    }
    
    /**
     * A closed folder is opened read-write only when delete is true, so that the deleted flag can
     * be written. Ids run from 1 up to the count, and an id above the count is rejected.
     */
    public Message getMessage(int id,boolean delete)
    	throws Exception
    {
    	if(folder == null)
    		throw new IllegalStateException("No Folder selected.");
   
    	if( !folder.isOpen() )
    	{
    		if(delete)
    			folder.open(Folder.READ_WRITE);
    		else
    			folder.open(Folder.READ_ONLY);
    	}

    	int count = getMessageCount();
    	if(id > count)
    		throw new IllegalStateException("No message with id="+id+" max="+count);
    	
    	message = folder.getMessage(id);
    	
    	// This only marks the message. It disappears when the folder is expunged, either by
    	// expunge() or by disconnect closing a read-write folder.
    	if(delete)
    		message.setFlag(Flags.Flag.DELETED,true);
    	
    	return message;
    }
    
    /**
     * Returns the message that the last getMessage(int, boolean) call fetched.
     */
    public Message getMessage()
    	throws Exception
    {
    	if(message == null)
    		throw new IllegalStateException("No Message selected.");
    	
    	return message;
    }

	/**
	 * Milliseconds from the sent date to the received date of the current message; sent at
	 * 10:00:00 and received at 10:00:05 gives 5000. A received date before the sent date gives a
	 * negative value.
	 */
	public int getSendReceiveDiff()
		throws Exception
    {
    	if(message == null)
    		throw new IllegalStateException("No Message selected.");
    	
		Date send = message.getSentDate();
		Date receive = message.getReceivedDate();
		if(send == null || receive == null)
			throw new IllegalStateException("Message has no send or receive date.");
		return (int)(receive.getTime() - send.getTime());
    }
    
    public Message[] getAllMessages()
    	throws Exception
    {
    	if(folder == null)
    		throw new IllegalStateException("No Folder selected.");
   
    	// getMessageCount opens a closed folder read-only as a side effect.
    	int count = getMessageCount();
    	
    	if( !folder.isOpen() )
    		folder.open(Folder.READ_ONLY);
    	 	
    	return folder.getMessages();
    }
    
    /**
     * Row i of the table model and element i of MESSAGES always describe the same message. Both
     * are changed together on the event thread, so that a model index from the sorter can be used
     * directly as a MESSAGES index.
     */
    Vector<Vector> DATA = new Vector(100);
    Vector<Message> MESSAGES = new Vector(100);
    
    /**
     * Returns at once. The window is built on a low-priority daemon thread, and any failure, for
     * example when no folder is selected for the tree, is shown in an error dialog containing the
     * stack trace.
     */
    public void viewMessages(Component parent)
	{
		Thread showThread = new Thread()
		{
			public void run()
			{
				try
				{
					JFrame frame = new JFrame(getFolderUrl());
					frame.setLocationRelativeTo(parent);

					// Column order must match the order in which scanMessages adds the cells of
					// each row.
					Vector<String> HEADER = new Vector(5);
					HEADER.addElement("SEND DATE");
					HEADER.addElement("RECEIVE DATE");
					HEADER.addElement("FROM");
					HEADER.addElement("TO");
					HEADER.addElement("SUBJECT");
								
					JTree tree = MailBox.this.getFolderTree();
					JScrollPane treeScroll = new JScrollPane(tree);
					treeScroll.setPreferredSize(new Dimension(200,720));
					
					SimpleTableModel tableModel = new SimpleTableModel();		
					SortableTableModel sorter = new SortableTableModel(tableModel);

					tableModel.setDataVector(DATA,HEADER);
					final JTable table = new JTable(sorter);
					sorter.setTableHeader(table.getTableHeader());

					JScrollPane scrollTable = new JScrollPane(table);
					scrollTable.setPreferredSize(new Dimension(800,360));

					final JTextArea textArea = new JTextArea();
					JScrollPane scrollText = new JScrollPane(textArea);
					scrollText.setPreferredSize(new Dimension(800,360));
					
					JSplitPane mailSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,scrollTable, scrollText);
					JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, mailSplit);

		            frame.getContentPane().add(split);
					frame.pack();
					frame.setLocationRelativeTo(parent);

					table.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener()
					{
						public void valueChanged(javax.swing.event.ListSelectionEvent e)
						{
							// The sorter maps the view row back to the model row, which is also
							// the MESSAGES index. Any failure leaves the text area unchanged.
							int row = table.getSelectedRow();
							if(row >= 0)
							{
								try
								{
									Message message = MESSAGES.elementAt(sorter.modelIndex(row));
									textArea.setText(MailBox.toString(message));
								}
								catch(Exception ex)
								{
								}
							}
						}
					});
								
					frame.setVisible(true);
					
					// The first fill runs after the window is visible, so the progress monitor has
					// a shown frame as its parent.
					scanMessages(frame, tableModel);

					// Listen for changes in the selection
					tree.addTreeSelectionListener(new TreeSelectionListener()
					{
						// Rescans after a tree selection has switched the current folder. JTree calls
						// the listener added last first, so the scan waits until all have run.
						public void valueChanged(TreeSelectionEvent e)
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									try
									{
										scanMessages(frame, tableModel);
									}
									catch (MessagingException ex)
									{
										ex.printStackTrace();
									}
								}
							});
						}

					});

				}
				catch(Exception ex)
				{
					  JOptionPane.showMessageDialog(parent
					,Func.getExceptionStackTraceAsString(ex)
					,"Mail Error",JOptionPane.ERROR_MESSAGE);
				}
				
			}

			// The scan runs on its own daemon thread. If getAllMessages fails, the scan carries on
			// with an empty array, which just clears the table.
			private void scanMessages(JFrame frame, SimpleTableModel tableModel) throws MessagingException
			{
				Thread scanthread = new Thread()
				{
					public void run()
					{
						// One scan at a time; the table and MESSAGES change on the event thread.
						synchronized(tableModel)
						{
						try
						{
							Message[] messages = null;
											
							try
							{
								messages = MailBox.this.getAllMessages();
							}
							catch(Exception ex)
							{
								messages = new Message[0];
							}
							
							 MonitorThread mt = new MonitorThread("Eintr\u00e4ge werden kopiert","Initialisierung",frame,messages.length);
							 mt.setPriority(Thread.MIN_PRIORITY);
							 mt.start();
							 
							 // Clearing runs as one invokeAndWait step, so every old row is gone
							 // before the first new row arrives. Removing index 0 size times keeps
							 // the model and MESSAGES in step.
							 SwingUtilities.invokeAndWait(new Runnable()
							 {
							 public void run()
							 {
							 int size = DATA.size();

							 for(int i = 0; i < size; i++)
							 {
								tableModel.removeRow(0);
								tableModel.fireTableRowsDeleted(0,0);
								MESSAGES.removeElementAt(0);
							 }
							 }
							 });
							                        
							// Cancelling the monitor stops the loop, and the rows added so far
							// stay in the table.
							for(int i = 0; i < messages.length && !mt.isCanceled(); i++)
							{
								Message message = messages[i];
								String subject = message.getSubject();
								mt.setProgressAndNote(subject);
								
								Vector row = new Vector(5);
								
								// Several senders are joined with ";", so senders a and b give
								// "a;b". A null address array gives an empty cell.
								StringBuffer from = new StringBuffer("");
								Address[] froms = message.getFrom();
								if(froms != null)
								for(Address a : froms)
								{
									if(from.length() == 0)
										from.append(a.toString());
									else
										from.append(";"+a.toString());
								}

								StringBuffer to = new StringBuffer("");
								Address[] tos = message.getAllRecipients();
								if(tos != null)
								for(Address a : tos)
								{
									if(to.length() == 0)
										to.append(a.toString());
									else
										to.append(";"+a.toString());
								}
								
								row.addElement(message.getSentDate());
								row.addElement(message.getReceivedDate());
								row.addElement(from.toString());
								row.addElement(to.toString());
								row.addElement(subject);
								
								final Vector frow = row;
								final Message fmessage = message;
								// Waiting for each row keeps the table and MESSAGES in the same
								// order as the messages array.
								SwingUtilities.invokeAndWait(new Runnable()
								{
									public void run()
									{
										tableModel.addRow(frow);

										MESSAGES.addElement(fmessage);
									}
								});
							}
							
							// Closes the progress monitor when the loop ends, whether it ran to
							// the end or was cancelled.
							mt.cancel();
						}
						catch (MessagingException ex1)
						{
							ex1.printStackTrace();
						}
						catch (InterruptedException ex1)
						{
						}
						catch (InvocationTargetException ex1)
						{
							ex1.printStackTrace();
						}
						}
					}
				};
				scanthread.setPriority(Thread.MIN_PRIORITY);
				scanthread.setDaemon(true);
				scanthread.start();
			}
		};
		
		showThread.setPriority(Thread.MIN_PRIORITY);
		showThread.setDaemon(true);
		showThread.start();

	}

    /**
     * The deleted flags are expunged only when the folder was opened read-write. The store stays
     * connected, and a closed folder is left as it is.
     */
    public void disconnect()
    	throws Exception
    {
    	if(folder == null)
    		throw new IllegalStateException("No Folder selected.");
    	
    	if(folder.isOpen())
    		if(folder.getMode() == Folder.READ_WRITE)
    			folder.close(true);
    		else
    			folder.close(false);
    }
    
    /**
     * The pattern is resolved relative to the current folder, not the store root.
     */
    public Folder[] listFolders(String foldername)
    			throws Exception
    {
    	if(folder == null)
    		throw new IllegalStateException("No Parent Folder selected.");

    	return folder.list(foldername);
    }
    
    /**
     * The root node is the current folder. Selecting a node makes that folder current through
     * setFolder, then replaces the node's children with its direct subfolders, so the tree grows
     * one level per selection.
     */
    public JTree getFolderTree()
    {
    	if(folder == null)
    		throw new IllegalStateException("No Parent Folder selected.");
 
	    // Create a tree that allows the root folder to be selected.
	    DefaultMutableTreeNode top = new DefaultMutableTreeNode(folder);
	    final JTree tree = new JTree(top);

	    // Listen for changes in the selection
	    tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e)
          	{
		            // Find the node
			 DefaultMutableTreeNode node=
				(DefaultMutableTreeNode)e.getPath().getLastPathComponent(); 			 
			 
		    // and set selected foldername
			try
			{
				MailBox.this.setFolder(((Folder)node.getUserObject()).getFullName());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			 // clear all child nodes
			 node.removeAllChildren();
			
			 // scan parent folder
		     Folder pf =(Folder)node.getUserObject();
		     try {
				Folder[] folders = pf.list();
				for(Folder f : folders)
				{
				 DefaultMutableTreeNode child = new DefaultMutableTreeNode(f);
				 node.add(child);
				}
			} catch (MessagingException ex1) {
				ex1.printStackTrace();
			}
           	}
       	});   
       	return tree;
    }
    
    /**
     * These accessors require a selected folder.
     */
    public Folder getFolder() { return folder; }
    
    public void expunge()
    	throws MessagingException
    {
    	folder.expunge();
    
    }
    
    public String getFolderName() { return folder.getFullName(); }
    
    public String getFolderUrl()
    	throws Exception
    {
    	return folder.getURLName().toString();
    }
    
   
    /**
     * Writes the whole message, headers and body, to a temporary file and reads it back in
     * 8192-byte chunks decoded with the platform charset. A null message gives an empty string,
     * and a mail or I/O error returns the stack trace text instead of throwing.
     */
    public static String toString(Message message)
    {
    	if(message == null)
    		return "";

		try
		{
			 File file = File.createTempFile("message","tmp");
			 // Marks the file for removal at exit in case an exception skips the delete below.
			 file.deleteOnExit();
			 
			 FileOutputStream fout = new FileOutputStream(file);
			 BufferedOutputStream out = new BufferedOutputStream(fout,8192);
			 message.writeTo(out);
			 out.close();
			 
			 FileInputStream fin = new FileInputStream(file);
			 BufferedInputStream in = new BufferedInputStream(fin,8192);
			 
			 int MAX = 8192;
			 byte[] buffer = new byte[MAX];
			 int len = -1;
			 StringBuffer retval = new StringBuffer("");
			 
			 while((len=in.read(buffer)) != -1)
			 {
  				retval.append(new String(buffer,0,len));
			 }
			 
			 file.delete();
			 return retval.toString();
		}
		catch(javax.mail.MessagingException ex)
		{
			return Func.getExceptionStackTraceAsString(ex);
		}
		catch(java.io.IOException ex)
		{
			return Func.getExceptionStackTraceAsString(ex);
		}
  	}

   	/**
   	 * Shows the message that getMessage last fetched, or an empty string if none has been fetched.
   	 */
   	public String toString()
   	{
   		return toString(message);
   	}
    
}
