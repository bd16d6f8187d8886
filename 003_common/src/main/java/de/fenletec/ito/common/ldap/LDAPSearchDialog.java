/*
 * Offers a modal directory lookup: the user types part of a uid, and after a pause a background
 * thread searches the directory and fills a table with one row per found entry. Each keystroke
 * that leaves at least two characters cancels a search still waiting to start and starts a new one
 * delayed by two seconds. The background thread reads the directory itself but hands every table,
 * label and field change to the event thread through invokeLater. Clicking a row resolves that
 * entry's uid into the status label, and findUID shows the dialog and returns that label text once
 * the dialog is hidden.
 */
package de.fenletec.ito.common.ldap;

import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class LDAPSearchDialog extends JDialog {
   JPanel main = new JPanel();
   BorderLayout mainBorderLayout = new BorderLayout();
   JPanel north = new JPanel();
   JPanel south = new JPanel();
   JLabel uidLabel = new JLabel();
   JTextField uidField = new JTextField();
   /**
    * Row storage shared with tableModel; it is filled and cleared only from Runnables run on the
    * event thread.
    */
   Vector<Vector> dataVector = new Vector<Vector>();
   Vector<String> columnNames = new Vector<String>( 5 );
   EDefaultTableModel tableModel = new EDefaultTableModel( dataVector, columnNames );
   JScrollPane tableScroll = new JScrollPane();
   JTable table = new JTable( tableModel );
   JLabel statusLabel = new JLabel();
   FlowLayout southFlowLayout = new FlowLayout();
   JButton okButton = new JButton();
   /**
    * The most recent search thread; uidField_keyTyped reads and replaces it inside
    * synchronized(this).
    */
   WaitAndSearchThread waitThread;
   LDAPUtils _ldap;
   Component _parent;
   JTextField countryField = new JTextField();
   JLabel countryLabel = new JLabel();

   class WaitAndSearchThread extends Thread {
      int _wait;
      String _filter;
      /**
       * Set once the delay has passed; from then on the thread can no longer be interrupted and is
       * only waited for.
       */
      boolean _searching = false;

      public WaitAndSearchThread( int wait, String filter ) {
         _wait = wait;
         _filter = filter;
      }

      public void run() {
         try {
            // An interrupt during this delay ends the thread quietly, which is how a newer
            // keystroke cancels a search that has not started.
            sleep( _wait );
         }
         catch( InterruptedException ex1 ) {
            return;
         }
         _searching = true;
         // The directory is read here; the dialog changes on the event thread, in this order.
         SwingUtilities.invokeLater( new Runnable() {
            public void run() {
               uidField.setEnabled( false );
            }
         } );
         try {
            String searchBase = countryField.getText();
            // A country such as "de" narrows the search to "c=de," followed by the configured
            // search base; an empty field passes null instead.
            if( searchBase.length() > 0 ) {
               searchBase = "c=" + searchBase + "," + _ldap._searchBase;
            }
            else {
               searchBase = null;
            }
            Vector<LDAPEntry> dns = _ldap.getDNs( searchBase, _filter );
            SwingUtilities.invokeLater( new Runnable() {
               public void run() {
                  // A new search chooses nothing until a row is clicked.
                  statusLabel.setText( "" );
                  dataVector.clear();
                  tableModel.fireTableDataChanged();
               }
            } );
            for( int i = 0; i < dns.size(); i++ ) {
               // Column 0 holds the LDAPEntry object itself, which table_mouseClicked relies on,
               // and the following columns get the values from the first result of a uid lookup
               // for the eight listed attributes.
               Vector row = new Vector( columnNames.size() );
               String dn = dns.elementAt( i ).getDN();
               row.addElement( dns.elementAt( i ) );
               String uid = _ldap.getUID( dn );
               Vector<Vector> userInfos = _ldap.ldapTableSearch( searchBase, "(uid=" + uid + ")", new String[]{ "o", "c", "l", "givenName", "sn", "mail", "telephoneNumber", "mobile" } );
               Vector<String> userInfo = userInfos.firstElement();
               for( int u = 0; u < userInfo.size(); u++ ) {
                  row.addElement( userInfo.elementAt( u ) );
               }
               // One Runnable per entry, so rows show up one after another while the search is
               // still running.
               SwingUtilities.invokeLater( new Runnable() {
                  public void run() {
                     tableModel.addRow( row );
                     tableModel.setDataVector( dataVector, columnNames );
                     tableModel.fireTableDataChanged();
                  }
               } );
            }
         }
         catch( UnsupportedEncodingException ex ) {}
         catch( LDAPException ex ) {}
         // Runs after both success and a caught LDAP or encoding error, so the field is always
         // enabled again.
         SwingUtilities.invokeLater( new Runnable() {
            public void run() {
               uidField.setEnabled( true );
            }
         } );
      }
   }

   /**
    * A click with no row selected gives row -1, which the model's getValueAt turns into null, so
    * nothing happens. The label gets either the uid or a not-found message, and findUID returns
    * whatever text is there.
    */
   public void table_mouseClicked( MouseEvent e ) {
      int row = table.getSelectedRow();
      int column = 0;
      Object object = table.getValueAt( row, column );
      if( object instanceof LDAPEntry ) {
         String dn = null;
         String uid = null;
         try {
            LDAPEntry entry = (LDAPEntry)object;
            dn = entry.getDN();
            uid = _ldap.getUID( dn );
         }
         catch( UnsupportedEncodingException ex ) {}
         catch( LDAPException ex ) {}
         if( uid != null ) {
            statusLabel.setText( uid );
         }
         else {
            statusLabel.setText( "uid for dn " + dn + " not found" );
         }
      }
   }

   /**
    * The nine column names must be in place before jbInit, as the table and the row width are
    * built from this vector.
    */
   public LDAPSearchDialog( Component parent, LDAPUtils ldap ) {
      _ldap = ldap;
      _parent = parent;
      columnNames.addElement( "DN" );
      columnNames.addElement( "Organisation" );
      columnNames.addElement( "Land" );
      columnNames.addElement( "Standort" );
      columnNames.addElement( "Vorname" );
      columnNames.addElement( "Name" );
      columnNames.addElement( "Email" );
      columnNames.addElement( "Telefon (Office)" );
      columnNames.addElement( "Telefon (Mobil)" );
      try {
         jbInit();
      }
      catch( Exception ex ) {
         ex.printStackTrace();
      }
   }

   private void jbInit() throws Exception {
      this.setContentPane( main );
      main.setLayout( mainBorderLayout );
      uidLabel.setPreferredSize( new Dimension( 50, 15 ) );
      uidLabel.setHorizontalAlignment( SwingConstants.RIGHT );
      uidLabel.setText( "UID" );
      uidField.setPreferredSize( new Dimension( 150, 20 ) );
      uidField.setText( "" );
      uidField.addKeyListener( new KeyAdapter() {
            public void keyReleased( KeyEvent e ) {
               uidField_keyTyped( e );
            }
         } );
      statusLabel.setPreferredSize( new Dimension( 200, 15 ) );
      statusLabel.setText( "StatusLabel" );
      south.setLayout( southFlowLayout );
      southFlowLayout.setAlignment( FlowLayout.LEFT );
      okButton.setText( "OK" );
      okButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
               okButton_actionPerformed( e );
            }
         } );
      table.addMouseListener( new MouseAdapter() {
            public void mouseClicked( MouseEvent e ) {
               table_mouseClicked( e );
            }
         } );
      countryField.setPreferredSize( new Dimension( 50, 20 ) );
      countryLabel.setPreferredSize( new Dimension( 50, 15 ) );
      countryLabel.setHorizontalAlignment( SwingConstants.RIGHT );
      countryLabel.setText( "Country" );
      main.add( tableScroll, BorderLayout.CENTER );
      tableScroll.getViewport().add( table );
      main.add( north, BorderLayout.NORTH );
      north.add( countryLabel );
      north.add( countryField );
      north.add( uidLabel );
      north.add( uidField );
      main.add( south, BorderLayout.SOUTH );
      south.add( statusLabel );
      south.add( okButton );
      this.pack();
      // Being modal makes setVisible(true) in findUID block until OK hides the dialog.
      this.setModal( true );
   }

   public void okButton_actionPerformed( ActionEvent e ) {
      this.setVisible( false );
   }

   /**
    * Also called from findUID with a null event, because only the field text is used. With fewer
    * than two characters nothing is searched. Typing "ab" and then "abc" within two seconds
    * interrupts the "ab" thread while it waits; if it is already searching, join waits for it to
    * finish. The new search then uses the filter "*abc*".
    */
   public void uidField_keyTyped( KeyEvent e ) {
      if( uidField.getText().length() < 2 )
         return;
      synchronized( this ) {
         if( waitThread != null ) {
            if( !waitThread._searching ) {
               waitThread.interrupt();
            }
         }
         try {
            if( waitThread != null )
               waitThread.join();
         }
         catch( InterruptedException ex ) {
            return;
         }
         String filter = "*" + uidField.getText() + "*";
         waitThread = new WaitAndSearchThread( 2000, filter );
         waitThread.start();

      }
   }

   /**
    * Starts a search for filter, shows the dialog and returns the label text once it is closed. It
    * returns null when no entry was chosen or something throws.
    */
   public String findUID( String filter ) {
      try {
         statusLabel.setText( "" );
         uidField.setText( filter );
         // Starts the delayed search for the given filter before the modal setVisible call below
         // blocks.
         uidField_keyTyped( null );
         if( _parent != null ) {
            this.setLocationRelativeTo( _parent );
         }
         else {
            this.setLocationByPlatform( true );
         }
         this.toFront();
         setVisible( true );
         // An empty label, which is cleared at the start and also by each new search, becomes
         // null.
         return statusLabel.getText().length() > 0 ? statusLabel.getText() : null;
      }
      catch( Exception ex ) {
         ex.printStackTrace();
      }
      return null;
   }

   //
   // Internal classes to avoid that an invalid index  exception
   // aborts the application
   //
   class EDefaultTableModel extends DefaultTableModel {
      /**
       * Behaves like DefaultTableModel except in getValueAt below.
       */
      public EDefaultTableModel( Vector data, Vector columnNames ) {
         super( data, columnNames );
      }

      public EDefaultTableModel( Vector columnNames, int rowCount ) {
         super( columnNames, rowCount );
      }

      /**
       * An index outside the rows, such as -1 or a row removed between selection and read, gives
       * null instead of an exception.
       */
      public Object getValueAt( int row, int column ) {
         try {
            return super.getValueAt( row, column );
         }
         catch( ArrayIndexOutOfBoundsException e ) {
            return null;
         }
      }
   }
}
