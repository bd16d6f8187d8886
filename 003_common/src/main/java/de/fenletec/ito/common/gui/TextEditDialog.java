/*
 * Wraps a text area with ok, cancel and reset buttons and a right-click menu so that one string
 * can be edited either in its own JDialog or inside the window passed as owner. The field text
 * holds the last committed value: setText and the ok button write it, getText reads it, and reset
 * copies it back into the area. Every action that closes the editor hides the JDialog when one was
 * built, otherwise the owner window. Find and replace runs through a shared FindReplace instance
 * tied to that same window, and copy and paste always move the whole text through the system
 * clipboard.
 */
package de.fenletec.ito.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Von diesem Dialog kann ein Stringwert editiert werden
 */

public class TextEditDialog extends JPanel implements ClipboardOwner {
   FindReplace fp;

   BorderLayout mainLayout = new BorderLayout();
   JTextArea textfield = new JTextArea();
   JScrollPane scroll = new JScrollPane();
   JPanel buttonPanel = new JPanel();
   JButton okButton = new JButton();
   JButton cancelButton = new JButton();
   /**
    * Committed value, separate from what is typed; it only changes through setText or the ok
    * button, so cancel and reset can drop edits.
    */
   String text = "";
   JButton reloadButton = new JButton();
   JPopupMenu textPopupMenu = new JPopupMenu();
   JMenuItem findReplaceMenuItem = new JMenuItem();
   JMenuItem copyMenuItem = new JMenuItem();
   JMenuItem pasteMenuItem = new JMenuItem();
   JMenuItem clearMenuItem = new JMenuItem();
   JMenuItem marcMenuItem = new JMenuItem();
   JMenuItem resetMenuItem = new JMenuItem();

   /**
    * Stays null when the constructor gets withDialog false, and every method that hides, shows or
    * picks a find owner branches on that.
    */
   JDialog dialog;
   Window owner;
   
   /**
    * With withDialog true the owner must be a Frame or a Dialog, since any other Window fails the
    * Dialog cast and the exception is only printed. The dialog is built before jbInit because
    * jbInit uses it to choose the FindReplace owner, and the panel is added and packed only after
    * jbInit has laid out its children.
    */
   public TextEditDialog(Window owner, String title, boolean modal, boolean withDialog ) {
      try {
          if( withDialog ) {
              if( owner instanceof Frame ) {
                  dialog = new JDialog((Frame)owner, title, modal);
              } else { 
                  dialog = new JDialog((Dialog)owner, title, modal);
              }
          }
          this.owner = owner;
          jbInit();
          if( dialog != null ) {
              // Closing by the window frame disposes the dialog and leaves text as it was, the
              // same as cancel.
              dialog.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
              dialog.getContentPane().add( this );
              dialog.pack();
          }
      }
      catch ( Exception exception ) {
         exception.printStackTrace();
      }
   }
   
   public Dialog getDialog() {
       return dialog;
   }
   
    public JTextArea getTextArea() {
        return textfield;
    }

   public TextEditDialog() {
      // Uses a new, never-shown Frame as owner, so the dialog is non-modal and free-standing.
      this( new Frame(), "TextEditDialog", false, true );
   }

   private void jbInit() throws Exception {
       if( dialog != null) {
           fp=new FindReplace(dialog);
       } else if( owner instanceof Frame ) {
           fp=new FindReplace((Frame)owner);
       } else {
           fp=new FindReplace((Dialog)owner);
       }
      this.setLayout( mainLayout );
      okButton.setText( "ok" );
      okButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
               okButton_actionPerformed( e );
            }
         } );
      cancelButton.setText( "abbrechen" );
      cancelButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
               cancelButton_actionPerformed( e );
            }
         } );
      reloadButton.setText( "zurücksetzen" );
      reloadButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
               reloadButton_actionPerformed( e );
            }
         } );
      findReplaceMenuItem.setText( "Suchen/Ersetzen" );
      findReplaceMenuItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
               findReplace( e );
            }
         } );
      copyMenuItem.setText( "Kopieren" );
      copyMenuItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
               copy( e );
            }
         } );
      pasteMenuItem.setText( "Einfügen" );
      pasteMenuItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
               paste( e );
            }
         } );
      clearMenuItem.setText( "Löschen" );
      clearMenuItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
               clear( e );
            }
         } );
      marcMenuItem.setText( "Alles markieren" );
      marcMenuItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
               marc( e );
            }
         } );
      resetMenuItem.setText( "Zurücksetzen" );
      resetMenuItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
               reset( e );
            }
         } );
      this.add( scroll, BorderLayout.CENTER );
      scroll.getViewport().add( textfield );
      this.add( buttonPanel, BorderLayout.SOUTH );
      buttonPanel.add( okButton );
      buttonPanel.add( cancelButton );
      buttonPanel.add( reloadButton );
      textPopupMenu.add( marcMenuItem );
      textPopupMenu.addSeparator();
      textPopupMenu.add( copyMenuItem );
      textPopupMenu.add( pasteMenuItem );
      textPopupMenu.add( clearMenuItem );
      textPopupMenu.addSeparator();
      textPopupMenu.add( resetMenuItem );
      textPopupMenu.addSeparator();
      textPopupMenu.add( findReplaceMenuItem );
      textfield.add( textPopupMenu );
      textfield.select( 0, 0 );
      textfield.addKeyListener( new KeyAdapter() {
            public void keyTyped( KeyEvent e ) {}

            public void keyPressed( KeyEvent e ) {
               // Plain equality on the modifiers means only Ctrl alone counts; Ctrl+Shift+F, for
               // example, does not open find and replace.
               if( ( e.getKeyCode() == KeyEvent.VK_F )
                     && ( e.getModifiers() == InputEvent.CTRL_MASK ) ) {
                  findReplace( null );
               }
            }

            public void keyReleased( KeyEvent e ) {}
         } );
      textfield.addMouseListener( new MouseAdapter() {
            public void mouseClicked( MouseEvent e ) {}
            // The popup check runs on both press and release because platforms differ in which of
            // the two reports isPopupTrigger.
            public void mousePressed( MouseEvent e ) {
               if( e.isPopupTrigger() ) {
                  Component c = e.getComponent();
                  textPopupMenu.show( c, e.getX(), e.getY() );
               }
            }
            public void mouseReleased( MouseEvent e ) {
               if( e.isPopupTrigger() ) {
                  Component c = e.getComponent();
                  textPopupMenu.show( c, e.getX(), e.getY() );
               }
            }
            public void mouseEntered( MouseEvent e ) {}
            public void mouseExited( MouseEvent e ) {}
         } );
   }

   /**
    * Saves the area's text as the committed value first, then reuses the cancel path to hide the
    * window.
    */
   public void okButton_actionPerformed( ActionEvent e ) {
      text = textfield.getText();
      this.cancelButton_actionPerformed( e );
   }

   public void setText( String newText ) {
      text = newText;
      textfield.setText( text );
   }

   public String getText() {
      return text;
   }

    /**
     * Shows or hides the same window that the buttons hide: the JDialog if one exists, else the
     * owner.
     */
    public void setVisable(boolean value) {
        if( dialog != null ) {
            dialog.setVisible(value);
        } else {
            owner.setVisible(value);
        }
    }
    
   /**
    * Hides without touching text, so a later getText still returns the value from before the
    * edits.
    */
   public void cancelButton_actionPerformed( ActionEvent e ) {
       if( dialog != null ) {
           dialog.setVisible( false );
       } else {
           owner.setVisible( false );
       }
   }

   /**
    * Throws away unsaved edits by writing the committed value back into the area; reset in the
    * popup menu calls this too.
    */
   public void reloadButton_actionPerformed( ActionEvent e ) {
      textfield.setText( text );
   }

   public void findReplace( ActionEvent e ) {
      // The caret goes to the start first so that a search begins at the top of the text, not at
      // the last cursor place.
      getTextArea().setCaretPosition( 0 );
      if( dialog != null ) {
          FindReplace.getSharedInstance( dialog ).showReplace( textfield ); // Dialog erforderlich 
      } else if( owner instanceof Frame ) {
          FindReplace.getSharedInstance( (Frame)owner ).showReplace( textfield ); // Frame erforderlich
      } else {
          FindReplace.getSharedInstance( (Dialog)owner ).showReplace( textfield ); // Dialog erforderlich
      }
   }

   public void copy( ActionEvent e ) {
      // Takes the whole text, not the selection; this panel is named as clipboard owner so
      // lostOwnership gets called when another program replaces the contents.
      String SQL = textfield.getText();
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      StringSelection transferable = new StringSelection( SQL );
      clipboard.setContents( transferable, this );
   }

   public void lostOwnership( Clipboard clipboard, Transferable contents ) {}

   public void paste( ActionEvent e ) {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      // Content that is not a string is ignored, and string content replaces the whole text rather
      // than being inserted at the caret.
      Transferable transferable = clipboard.getContents( this );
      if( !transferable.isDataFlavorSupported( DataFlavor.stringFlavor ) )
         return;
      try {
         String SQL = (String) transferable.getTransferData( DataFlavor.stringFlavor );
         textfield.setText( SQL );
      }
      catch( Exception ex ) {
         ex.printStackTrace();
      }
   }

   public void clear( ActionEvent e ) {
      textfield.setText( "" );
   }

   public void marc( ActionEvent e ) {
      textfield.selectAll();
   }

   public void reset( ActionEvent e ) {
      reloadButton_actionPerformed( e );
   }
}
