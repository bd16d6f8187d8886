/*
 * Swing window monitoring a remote IDatabaseServer over RMI under one connect id. Four tabs each
 * show a SqlCacheViewer built over its own Vector of SQLEntry and given this frame as
 * SQLCacheListener; rmEntry, lockQueue, unlockQueue and refresh map such a vector by identity to
 * the server's queue id and forward the call while holding the vector's monitor. A daemon thread,
 * started only by the constructor that takes a server, pings once a second, shows six statistics
 * in progress bars around the tabs and disconnects when interrupted. close stops that thread and
 * may exit the JVM; main logs in and opens the window.
 */
package de.fenletec.ito.common.gui;

import de.fenletec.ito.common.database.SQLEntry;
import de.fenletec.ito.common.rmi.IDatabaseServer;
import de.fenletec.ito.common.security.NullSecurityManager;
import de.fenletec.ito.common.util.Func;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JToolTip;

public class DatabaseServerMonitorGui
    extends JFrame
    implements
      SQLCacheListener,
      Runnable
{
  /**
   * Null when built by the no-argument constructor, which also starts no polling thread.
   */
  IDatabaseServer     _server         = null;

  Integer             _connectId      = null;

  /**
   * Runs run(); close() interrupts it and waits for it to end.
   */
  Thread              mainThread      = null;

  /**
   * The four vectors are the local copies the viewers show; refresh clears and reloads one from
   * the server. Their identity, not their contents, selects the server queue id.
   */
  Vector<SQLEntry> inQueueOrdered  = new Vector<SQLEntry>(
                                        100);

  SqlCacheViewer      inQueueCacheViewerOrdered = new SqlCacheViewer(
                                                    inQueueOrdered,
                                                    this);

  Vector<SQLEntry> inQueue         = new Vector<SQLEntry>(
                                        100);

  SqlCacheViewer      inQueueCacheViewer = new SqlCacheViewer(
                                                    inQueue,
                                                    this);

  Vector<SQLEntry> exeQueue        = new Vector<SQLEntry>(
                                        100);

  SqlCacheViewer      exeQueueCacheViewer = new SqlCacheViewer(
                                              exeQueue,
                                              this);

  Vector<SQLEntry> outQueue        = new Vector<SQLEntry>(
                                        100);

  SqlCacheViewer      outQueueCacheViewer = new SqlCacheViewer(
                                              outQueue,
                                              this);

  private ImageIcon   imageLogo;

  BorderLayout        borderLayout1   = new BorderLayout();

  JPanel              mainPanel       = new JPanel();

  BorderLayout        borderLayout2   = new BorderLayout();

  JPanel              southPanel      = new JPanel();

  JButton             closeButton     = new JButton();

  protected Window    _owner;

  JTabbedPane         tabbedPane      = new JTabbedPane();
  JPanel northPanel = new JPanel();
  JPanel eastPanel = new JPanel();
  JPanel westPanel = new JPanel();
  /**
   * Each bar overrides createToolTip to return a JMultiLineToolTip; some tooltip texts set in
   * jbInit contain a newline.
   */
  JProgressBar requestsPerSecondProgressBar = new JProgressBar()
  {
    public JToolTip createToolTip()
    {
      return new JMultiLineToolTip();
    }
  };
  BorderLayout borderLayout3 = new BorderLayout();
  JProgressBar requestsPerSecondPeekProgressBar = new JProgressBar()
  {
    public JToolTip createToolTip()
    {
      return new JMultiLineToolTip();
    }
  };
  BorderLayout borderLayout4 = new BorderLayout();
  JProgressBar responsesPerSecondProgressBar = new JProgressBar()
  {
    public JToolTip createToolTip()
    {
      return new JMultiLineToolTip();
    }
  };
  JProgressBar responsesPerSecondPeekProgressBar = new JProgressBar()
  {
    public JToolTip createToolTip()
    {
      return new JMultiLineToolTip();
    }
  };
  JProgressBar executorThreadCountProgressBar = new JProgressBar()
  {
    public JToolTip createToolTip()
    {
      return new JMultiLineToolTip();
    }
  };
  BorderLayout borderLayout5 = new BorderLayout();
  JProgressBar executorThreadPeekCountProgressBar = new JProgressBar()
  {
    public JToolTip createToolTip()
    {
      return new JMultiLineToolTip();
    }
  };

  /**
   * Builds the widgets only: no server, no connect id and no polling thread, so close() skips the
   * thread wait.
   */
  public DatabaseServerMonitorGui()
  {
    try
    {
      jbInit();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * owner decides in close whether the JVM exits; a null owner means it always exits.
   */
  public DatabaseServerMonitorGui(
                                  Window owner,
                                  String title,
                                  IDatabaseServer server,
                                  Integer connectId)
  {
    super(
        title);
    this._owner = owner;
    this._server = server;
    this._connectId = connectId;
    try
    {
      jbInit();

      // The polling thread is started only after jbInit, so the bars it updates already exist; if
      // jbInit throws, no thread is started.
      this.mainThread = new Thread(
          this,
          "DatabaseServerMonitorGui MainThread");
      // Daemon, so it does not by itself keep the JVM running.
      this.mainThread.setDaemon(true);
      this.mainThread.setPriority(Thread.NORM_PRIORITY + 1);
      this.mainThread.start();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  private void jbInit()
      throws Exception
  {
    // The relative path is resolved by getResource against this class's package on the class path.
    this.imageLogo = new javax.swing.ImageIcon(
        de.fenletec.ito.common.gui.DatabaseServerMonitorGui.class
        .getResource(
            "images/toolbarButtonGraphics/development/Application24.gif"));
    super.setIconImage(
        this.imageLogo
            .getImage());

    this.getContentPane()
        .setLayout(
            this.borderLayout1);

    this.mainPanel
        .setLayout(
            this.borderLayout2);
    this.closeButton
        .setText(
            "schliessen");
    this.closeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        close();
      }
    });
    // The frame does not close itself; both the close button and the window's close box go through
    // close(), which stops the polling thread first.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        close();
      }
    });
    // The peak and current bars for each statistic sit side by side; run keeps each current bar's
    // maximum equal to its peak value.
    this.requestsPerSecondProgressBar.setOrientation(JProgressBar.VERTICAL);
    this.requestsPerSecondProgressBar.setStringPainted(true);
    this.requestsPerSecondProgressBar.setToolTipText("Requests pro Sekunde");
    this.westPanel.setLayout(this.borderLayout3);
    this.requestsPerSecondPeekProgressBar.setOrientation(JProgressBar.VERTICAL);
    this.requestsPerSecondPeekProgressBar.setStringPainted(true);
    this.requestsPerSecondPeekProgressBar.setToolTipText("Requests pro Sekunde\nMaximalzeit");
    this.eastPanel.setLayout(this.borderLayout4);
    this.responsesPerSecondProgressBar.setOrientation(JProgressBar.VERTICAL);
    this.responsesPerSecondProgressBar.setStringPainted(true);
    this.responsesPerSecondProgressBar.setToolTipText("Responses pro Sekunde");
    this.responsesPerSecondPeekProgressBar.setOrientation(JProgressBar.VERTICAL);
    this.responsesPerSecondPeekProgressBar.setStringPainted(true);
    this.responsesPerSecondPeekProgressBar.setToolTipText("Responses pro Sekunde\nMaximalwert");
    this.northPanel.setLayout(this.borderLayout5);
    this.executorThreadCountProgressBar.setToolTipText("Ausf\u00fchrungs Threads");
    this.executorThreadCountProgressBar.setStringPainted(true);
    this.executorThreadPeekCountProgressBar.setToolTipText("Maximale Anzahl\nvon Ausf\u00fchrungsthreads");
    this.executorThreadPeekCountProgressBar.setStringPainted(true);
    this
        .getContentPane()
        .add(
            this.mainPanel,
            java.awt.BorderLayout.CENTER);
    this.mainPanel
        .add(
            this.tabbedPane,
            java.awt.BorderLayout.CENTER);
    this
        .getContentPane()
        .add(
            this.southPanel,
            java.awt.BorderLayout.SOUTH);
    this.southPanel
        .add(
            this.closeButton);
    // Tab order is ordered in queue, unordered in queue, execution queue, out queue; this differs
    // from the numeric ids, where out is 2 and execution 3.
    this.tabbedPane.add(
        this.inQueueCacheViewerOrdered,
        "In Queue (ordered)");
    this.tabbedPane.add(
        this.inQueueCacheViewer,
        "In Queue (unordered)");
    this.tabbedPane.add(
        this.exeQueueCacheViewer,
        "Execution Queue");
    this.tabbedPane.add(
        this.outQueueCacheViewer,
        "Out Queue");
    this.getContentPane().add(eastPanel,  java.awt.BorderLayout.EAST);
    this.getContentPane().add(westPanel,  java.awt.BorderLayout.WEST);
    this.getContentPane().add(northPanel,  java.awt.BorderLayout.NORTH);
    this.eastPanel.add(this.responsesPerSecondProgressBar,  java.awt.BorderLayout.WEST);
    this.eastPanel.add(this.responsesPerSecondPeekProgressBar,  java.awt.BorderLayout.EAST);
    this.northPanel.add(this.executorThreadCountProgressBar,  java.awt.BorderLayout.CENTER);
    this.northPanel.add(this.executorThreadPeekCountProgressBar,  java.awt.BorderLayout.SOUTH);
    this.westPanel.add(this.requestsPerSecondPeekProgressBar,  java.awt.BorderLayout.EAST);
    this.westPanel.add(this.requestsPerSecondProgressBar,  java.awt.BorderLayout.WEST);
    
  }

  /**
   * Asks the server to drop the entry with this entry's id from the queue the vector stands for;
   * the local vector itself is not changed here.
   */
  public boolean rmEntry(
                         Vector<SQLEntry> queue,
                         SQLEntry entry)
  {
    try
    {
      // Same queue ids as lockQueue; the entry is found on the server by its id.
      synchronized (queue)
      {
        // Any vector other than the first three maps to 3, the execution queue id.
        int id = queue == inQueueOrdered ? 0 : queue == inQueue ? 1 : queue == outQueue ? 2 : 3;
        return this._server.removeEntry(this._connectId, id, entry.getId());
      }
    }
    catch (RemoteException ex)
    {
      return false;
    }
  }

  // Queue ids: 0 = ordered in queue, 1 = in queue, 2 = out queue, 3 = execution queue
  @SuppressWarnings("unchecked")
public boolean lockQueue(
                         SqlCacheViewer viewer,
                         Vector queue)
  {
    // Vectors are compared with ==, since Vector.equals compares contents and two empty queues
    // would match; the viewer is marked locked only after the server call returns, and false means
    // an unknown vector or a RemoteException.
    try
    {
      // Holding the vector's monitor makes the vector's own synchronized methods in other threads
      // wait until the remote call finishes.
      synchronized (queue)
      {
        if (queue == inQueueOrdered)
        {
          this._server
              .lockQueue(
                  this._connectId,
                  0);
          viewer
              .setLock(
                  true);
          return true;
        }
        else
        {
          if (queue == inQueue)
          {
            this._server
                .lockQueue(
                    this._connectId,
                    1);
            viewer
                .setLock(
                    true);
            return true;
          }
          else
          {
            if (queue == outQueue)
            {
              this._server
                  .lockQueue(
                      this._connectId,
                      2);
              viewer
                  .setLock(
                      true);
              return true;
            }
            else
            {
              if (queue == exeQueue)
              {
                this._server
                    .lockQueue(
                        this._connectId,
                        3);
                viewer
                    .setLock(
                        true);
                return true;
              }
            }
          }
        }
      }
      return false;
    }
    catch (RemoteException ex)
    {
      return false;
    }
  }

  @SuppressWarnings("unchecked")
  public boolean unlockQueue(
      SqlCacheViewer viewer,
      Vector queue)
  {
    // Mirror of lockQueue: the viewer is unlocked only after the server's unlockQueue call returns
    // without an exception.
    try
    {
      synchronized (queue)
      {
        if (queue == inQueueOrdered)
        {
          this._server.unlockQueue(
              this._connectId,
              0);
          viewer.setLock(
              false);
          return true;
        }
        else
        {
          if (queue == inQueue)
          {
            this._server.unlockQueue(
                this._connectId,
                1);
            viewer.setLock(
                false);
            return true;
          }
          else
          {
            if (queue == outQueue)
            {
              this._server.unlockQueue(
                  this._connectId,
                  2);
              viewer.setLock(
                  false);
              return true;
            }
            else
            {
              if (queue == exeQueue)
              {
                this._server.unlockQueue(
                    this._connectId,
                    3);
                viewer.setLock(
                    false);
                return true;
              }
            }
          }
        }
      }
      return false;
    }
    catch (RemoteException ex)
    {
      return false;
    }
  }

  public boolean refresh(
                         SqlCacheViewer viewer,
                         Vector<SQLEntry> queue)
  {
    // The viewer's lock flag is taken from the server before the vector is reloaded; a vector
    // matching none of the four changes nothing yet still returns true.
    try
    {
      synchronized (queue)
      {
        // Each branch does the same three steps for its own queue id.
        if (queue == this.inQueueOrdered)
        {
          viewer.setLock(this._server
              .isQueueLocked(this._connectId,
                  0));
          // The vector is cleared before getQueue runs, so a RemoteException from getQueue leaves
          // it empty and refresh returns false; the same holds in every branch.
          this.inQueueOrdered
              .clear();
          Func
              .arrayIntoVector(
                  this.inQueueOrdered,
                  this._server
                      .getQueue(
                          this._connectId,
                          0));
        }
        else
        {
          if (queue == this.inQueue)
          {
            viewer.setLock(this._server
                .isQueueLocked(this._connectId,
                    1));
            this.inQueue
                .clear();
            Func
                .arrayIntoVector(
                    this.inQueue,
                    this._server
                        .getQueue(
                            this._connectId,
                            1));
          }
          else
          {
            if (queue == this.outQueue)
            {
              viewer.setLock(this._server
                  .isQueueLocked(this._connectId,
                      2));
              this.outQueue
                  .clear();
              Func
                  .arrayIntoVector(
                      this.outQueue,
                      this._server
                          .getQueue(
                              this._connectId,
                              2));
            }
            else
            {
              if (queue == this.exeQueue)
              {
                viewer.setLock(this._server
                    .isQueueLocked(this._connectId,
                        3));
                this.exeQueue
                    .clear();
                Func
                    .arrayIntoVector(
                        this.exeQueue,
                        this._server
                            .getQueue(
                                this._connectId,
                                3));
              }
            }
          }
        }
      }
      return true;
    }
    catch (RemoteException ex)
    {
      return false;
    }
  }

  /**
   * Can block: it waits in one-second steps until the polling thread has ended, which includes
   * that thread's disconnect call.
   */
  public void close()
  {
    this.inQueueCacheViewer
        .close();
    this.inQueueCacheViewerOrdered
        .close();
    this.outQueueCacheViewer
        .close();
    this.exeQueueCacheViewer
        .close();
    // a window built without a server has no polling thread
    if (this.mainThread != null)
    {
      this.mainThread.interrupt();
    }
    // Sleeps one second at a time until run has finished and disconnected; an interrupt of the
    // closing thread stops the wait early.
    while (this.mainThread != null && this.mainThread.isAlive())
    {
      try
      {
        Thread.sleep(1000);
      }
      catch (InterruptedException ex)
      {
        break;
      }
    }
    this
        .setVisible(false);
    // Exits the whole JVM when there is no owner, as when started from main, or when the owner is
    // no longer visible.
    if ((this._owner == null) || !this._owner.isVisible())
    {
      System.exit(0);
    }
  }

  /**
   * The loop body runs about once a second until this thread is interrupted; a RemoteException is
   * printed and the next round tries again.
   */
  public void run()
  {
    // Statistic ids: 0/1 = requests per second (current/peek), 2/3 = responses
    // per second (current/peek), 4/5 = executor threads (current/peek)
    while (!this.mainThread.isInterrupted())
    {
      try
      {
        this._server.ping(this._connectId);
        
        {
          int requetsPerSecondPeek = (int)this._server.getStatistic(
              this._connectId,
              1);
          // The peak bar's maximum only grows: with the default maximum of 100, a peak of 250
          // raises it to 250, and a later peak of 80 leaves it at 250 with the value 80.
          this.requestsPerSecondPeekProgressBar.setMaximum(
              Math.max(requetsPerSecondPeek, 
                  requestsPerSecondPeekProgressBar.getMaximum()));
          this.requestsPerSecondPeekProgressBar.setValue(
              requetsPerSecondPeek);
          this.requestsPerSecondPeekProgressBar.setString(
              requetsPerSecondPeek+"");
          
          int requetsPerSecond = (int)this._server.getStatistic(
              this._connectId,
              0);
          // The current bar is scaled to the latest peak, so a peak of 80 and a current rate of 20
          // fill a quarter of it.
          this.requestsPerSecondProgressBar.setMaximum(
              requetsPerSecondPeek);
          this.requestsPerSecondProgressBar.setValue(
              requetsPerSecond);
          this.requestsPerSecondProgressBar.setString(
              requetsPerSecond+"");
        }
        
        {
          int responsesPerSecondPeek = (int)this._server.getStatistic(
              this._connectId,
              3);
          this.responsesPerSecondPeekProgressBar.setMaximum(
              Math.max(responsesPerSecondPeek, 
                  responsesPerSecondPeekProgressBar.getMaximum()));
          this.responsesPerSecondPeekProgressBar.setValue(
              responsesPerSecondPeek);
          this.responsesPerSecondPeekProgressBar.setString(
              responsesPerSecondPeek+"");
          
          int responsesPerSecond = (int)this._server.getStatistic(
              this._connectId,
              2);
          this.responsesPerSecondProgressBar.setMaximum(
              responsesPerSecondPeek);
          this.responsesPerSecondProgressBar.setValue(
              responsesPerSecond);
          this.responsesPerSecondProgressBar.setString(
              responsesPerSecond+"");
        }
        
        {
          // Thread counts follow the same scheme: the peak bar's maximum never shrinks and the
          // current bar is scaled to the peak.
          int executorThreadPeekCount = (int) this._server.getStatistic(
              _connectId,
              5);
          executorThreadPeekCountProgressBar.setMaximum(Math.max(
              executorThreadPeekCount,
              executorThreadPeekCountProgressBar.getMaximum()));
          executorThreadPeekCountProgressBar.setValue(executorThreadPeekCount);
          executorThreadPeekCountProgressBar.setString(executorThreadPeekCount+"");
          
          int executorThreadCount = (int) this._server.getStatistic(
              _connectId,
              4);
          executorThreadCountProgressBar.setMaximum(executorThreadPeekCount);
          executorThreadCountProgressBar.setValue(executorThreadCount);
          executorThreadCountProgressBar.setString(executorThreadCount+"");
         }
      }
      catch (java.rmi.RemoteException ex1)
      {
        ex1.printStackTrace();
        
      }
      // The pause sits outside the remote try, so a failed round also waits a second before
      // retrying.
      try
      {
        Thread.sleep(1000);
      }
      catch (InterruptedException ex)
      {
        // sleep clears the interrupt flag when it throws, so it is set again before leaving the
        // loop; an interrupt that arrives during a remote call makes the next sleep throw at once.
        this.mainThread.interrupt();
        break;
      }
    }
    try
    {
      // Disconnect runs once the loop ends; its failure is ignored.
      if (this._server != null)
      {
        this._server.disconnect(
            _connectId);
      }
    }
    catch (RemoteException ex2)
    {}
  }

  /**
   * @param args
   *            The Command line args
   */
  public static void main(String[] args)
  {
    // Any failure before the window is shown, including a missing option value or a non-numeric
    // port or client, is printed and ends with exit status 1.
    try
    {
      LookAndFeel.configureUI();
      System.setSecurityManager(new NullSecurityManager());
      // Defaults are the local RMI registry on port 4445 and no preselected service.
      String servername = "localhost";
      int rmiport = 4445;
      String service = null;

      // Each of -server, -rmiport and -service consumes the following argument and is matched
      // case-insensitively.
      for (int i = 0; i < args.length; i++)
      {
        if (args[i].equalsIgnoreCase("-server"))
        {
          servername = args[++i];
        }
        if (args[i].equalsIgnoreCase("-rmiport"))
        {
          rmiport = Integer.parseInt(args[++i]);
        }
        if (args[i].equalsIgnoreCase("-service"))
        {
          service = args[++i];
        }
      }
      // Lists every name bound in that registry; an unreachable registry ends main through the
      // catch.
      String services[] = Naming.list("rmi://" + servername + ":" + rmiport
          + "/");
      for (int i = 0; i < services.length; i++)
      {
        // Registry names come back as URLs without a scheme; cutting at the first slash from index
        // 3 on keeps the bound name, so //localhost:4445/Db becomes Db.
        services[i] = services[i].substring(services[i].indexOf("/", 3) + 1);
      }

      // The listed names are handed to the login dialog; a -service option is passed to setService
      // before the dialog opens.
      LoginDialog ld = new LoginDialogSingleSignOn(null, "Login", services);
      if (service != null)
      {
        ld.setService(service);
      }
      ld.open();

      // The service name from the dialog completes the lookup URL, and the remote object is cast
      // to IDatabaseServer.
      IDatabaseServer remoteServer = (IDatabaseServer) Naming.lookup("rmi://"
          + servername + ":" + rmiport + "/" + ld.getService());

      // The client number is parsed from the login dialog's text; the local IP and this program's
      // name are sent along.
      Integer connectId = remoteServer.connect(Integer.parseInt(ld.getClient()),
          ld.getLogin(), ld.getPassword(), Func.getIP(),
          "DatabaseServerMonitorGui");
      // A null owner makes close() exit the JVM.
      DatabaseServerMonitorGui gui = new DatabaseServerMonitorGui(
          (Window) null,
          "Database Server Monitor",
          remoteServer,
          connectId);
      gui.setLocationByPlatform(true);
      gui.pack();
      gui.setVisible(true);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      System.exit(1);
    }
  }
}
