/*
 * Shows the sessions the remote security server reports in a sortable table and lets the user
 * disconnect selected ones or close the view. refresh() clears the row vector, refills it from
 * getSessions(id) and then signals the model. killSessions() calls disconnect for each selected
 * row and then refreshes. open() starts a daemon thread that runs refresh() on the event dispatch
 * thread every second while the refresh toggle is selected. A failed session fetch shows an error
 * dialog and calls close(), which stops that thread and hands the closing to the Closeable.
 */
package de.fenletec.ito.common.gui;

import de.fenletec.ito.common.rmi.ISecurityRemoteServer;
import de.fenletec.ito.common.security.Session;
import de.fenletec.ito.common.util.Func;
import de.fenletec.ito.common.util.SimpleTableModel;
import de.fenletec.ito.common.util.SortableTableModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class SessionContainer  extends Container implements Runnable
{
    /**
     * Set only by open(); close() and run() both use it, so close() expects open() to have run
     * first.
     */
    Thread mainThread;
    
    
    JPanel        main = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    ISecurityRemoteServer  RemoteServer;
    JPanel        center = new JPanel();
    JPanel      south   = new JPanel();
    JButton closeButton = new JButton();
    JButton killButton   = new JButton();
    JScrollPane     sessionTableScroll = new JScrollPane();
    SimpleTableModel    tableModel = new SimpleTableModel();
    SortableTableModel  tableModelSorter = new SortableTableModel(tableModel);
    JTable          sessionTable   = new JTable(tableModelSorter);
    BorderLayout borderLayout2 = new BorderLayout();
    BorderLayout borderLayout3 = new BorderLayout();
    JToggleButton   refreshButton = new JToggleButton();
    Closeable closeable;
    /**
     * Passed as the first argument of every server call, both to getSessions and to disconnect.
     */
    Integer   id;


    private Vector<String> columnVector   = new Vector<String>(7);
    /**
     * Rows shown in the table, one Vector per session in column order; refresh() empties and
     * refills it before signalling the model.
     */
    private Vector<Vector> dataVector     = new Vector<Vector>(50);

    public SessionContainer(Closeable securityDialog, ISecurityRemoteServer RemoteServer, Integer id)
    {
       
        this.closeable = securityDialog;
        this.RemoteServer = RemoteServer;
        this.id           = id;
        try
        {
            // A failure while building the components is only printed, so the object still exists
            // with whatever layout was built up to that point.
            jbInit();
        }
       catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public SessionContainer()
    {
        // Fills in a DefaultCloseable, no server and an id of -1.
        this(new DefaultCloseable(), null, new Integer(-1));
    }
    /**
     * Komponenten initalisieren.
     */
    private void jbInit() throws Exception
    {

               columnVector.addElement("LOGIN ID");
               columnVector.addElement("LOGIN NAME");
               columnVector.addElement("GIVEN NAME");
               columnVector.addElement("LAST NAME");
               columnVector.addElement("IP ADDRESS");
               columnVector.addElement("USER PROGRAM");
               columnVector.addElement("TIME BEFORE DISCONNECT (s)");
               // The seven names set the column order that refresh() follows when it builds each
               // row.
               tableModel.setDataVector(dataVector, columnVector);
               tableModelSorter.setTableHeader(sessionTable.getTableHeader());

               main.setLayout(borderLayout1);
               closeButton.setText("Schliessen");
               closeButton.addActionListener(new
                       SessionContainer_closeButton_actionAdapter(this));

               killButton.setText("Sitzung abbrechen");
               killButton.addActionListener(new
                       SessionContainer_killButton_actionAdapter(this));

               center.setLayout(borderLayout2);
               refreshButton.setText("Aktualisieren");
               refreshButton.addActionListener(new
                       SessionContainer_refreshButton_actionAdapter(this));

               south.add(refreshButton, null);
               south.add(killButton, null);
               setLayout(borderLayout3);
               add(main);

               main.add(center, BorderLayout.CENTER);
               main.add(south, BorderLayout.SOUTH);
               south.add(closeButton, null);
               center.add(sessionTableScroll, BorderLayout.CENTER);
               sessionTableScroll.getViewport().add(sessionTable, null);
    }

    public void open()
    {
        // The thread reloads only while the refresh toggle is selected, so the direct refresh()
        // call below fills the table once at opening either way.
        mainThread = new Thread(this, "SessionContainer Refresh Thread");
        mainThread.setDaemon(true);
        mainThread.start(); // Sorgt für stetes Refresh der Session Liste
        refresh();

    }

   void close()
   {
       mainThread.interrupt();
       closeable.close();
   }

    // Die ausgewählten Sitzungen trennen
    void killSessions()
    {
        Integer ID;
        // These are indexes of rows as displayed, and the id is read through tableModelSorter, the
        // model the table was built on, so it comes from the row the user selected.
        int[]   ids = sessionTable.getSelectedRows();        

        // Zeile fuer Zeile: Abarbeiten...
        for(int i=0; i<ids.length; i++)
        {
            int id = ids[i];
            ID = (Integer)tableModelSorter.getValueAt(id, 0); // Die Schlüssel sind in der Spalte 0 gespeichert
            try
            {
                // A failed disconnect is printed and the loop goes on with the next selected row,
                // so one error does not stop the rest.
                RemoteServer.disconnect(this.id, ID);
            }
            catch(RemoteException ex)
            {
                ex.printStackTrace();
            }
        }
        refresh();
    }

    /**
     * Tabelle aktualisieren
     */
    public void refresh()
    {
        try
        {
            // Sessionliste holen
            Vector<Session> connections = null;
            // Cleared before the fetch, so after a failed fetch the vector stays empty and the
            // model gets no change signal before close().
            dataVector.clear();
            try
            {
                connections = RemoteServer.getSessions(id);
            }
            catch(RemoteException remoteEx)
            {
                 // The error message serves as both text and title; close() then stops the refresh
                 // thread and closes the owner.
                 JOptionPane.showMessageDialog(this, remoteEx.getMessage(),
                                            remoteEx.getMessage(), JOptionPane.ERROR_MESSAGE);
                 close();
                 return;
            }
            // Einfügen der Datensätze
            for(int i=0; i<connections.size(); i++)
            {
                Vector row = new Vector(columnVector.size());
                Session con = connections.elementAt(i);
                // Column 0 holds the session id that killSessions() reads back and passes to
                // disconnect.
                row.addElement(con.id);
                row.addElement(con.account.toString());
                row.addElement(con.account.getGivenName());
                row.addElement(con.account.getLastName());
                String IP =   Func.getHostname(con.IP);
                row.addElement(IP);
                row.addElement(con.userProgram);
                // The last column shows 300 minus the session's timeout; for example, a timeout of
                // 120 shows 180 under 'TIME BEFORE DISCONNECT (s)'.
                row.addElement(new Integer(300-con.timeout));
                dataVector.addElement(row);
            }
            
            // A single change signal after the loop redraws the whole table, including the empty
            // state when no sessions came back.
            tableModel.fireTableDataChanged();
        }
      catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Polls every 1000 ms but reloads only while the toggle is selected. refresh() runs on the
     * event dispatch thread, as a click would run it.
     */
    public void run()
    {
        while(!mainThread.isInterrupted())
        {
        	if(refreshButton.isSelected())
        	{
                try
                {
                    // invokeAndWait blocks this thread until refresh() has finished on the event
                    // dispatch thread, so refreshes started by this loop never overlap.
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            refresh();
                        }
                    });
                }
                catch(InvocationTargetException ex)
                {
                    // An exception thrown inside refresh() arrives wrapped here and is only
                    // printed, and polling continues.
                    ex.printStackTrace();
                }
                catch(InterruptedException ex)
                {
                    // Catching InterruptedException clears the flag, so it is set again before
                    // leaving the loop.
                    mainThread.interrupt();
                    break;
                }
        	}
			try        
            {
                Thread.sleep(1000);
            }
            catch(InterruptedException ex)
            {
                mainThread.interrupt();
                break;
            }
        }
   }


}
