package de.fenletec.ito.common.gui;

import com.toedter.calendar.JDateChooser;

import de.fenletec.ito.common.util.Time;
import de.fenletec.ito.common.util.TimeFormatter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Ein DateTimeChooser ist ein Panel zur Eingabe von Datum und Uhrzeit.
 * <p>
 * Das eigentliche Auswählen des Datums wird mit einem JDateChooser und das der Uhrzeit
 * wird mit einem JFormattedTextField erledigt.
 * <p>
 * Die Buttons "ok" und "abbrechen" blenden die übergebene Eltern-Komponente aus.
 **/

public class DateTimeChooser extends JPanel {
  JPanel timePanel = new JPanel();

  JPanel datePanel = new JPanel();

  JPanel buttonPanel = new JPanel();

  GregorianCalendar calendar = new GregorianCalendar();

  JDateChooser dateChooser = new JDateChooser();

  JFormattedTextField timeField;

  JLabel timeLabel = new JLabel();

  FlowLayout flowLayout1 = new FlowLayout();

  FlowLayout flowLayout2 = new FlowLayout();

  JButton okButton = new JButton();

  JButton cancelButton = new JButton();

  JLabel dateLabel = new JLabel();

  Component parentFrame;

  GridLayout gridLayout1 = new GridLayout();

  /**
   * Erzeuge einen DateTimeChooser.
   */

  public DateTimeChooser(final Component parent, final GregorianCalendar cal) {
    parentFrame = parent;
    // The caller's calendar is kept by reference, not copied, so ok() writes the chosen date and
    // time into this same object.
    calendar = cal;
    // This must follow the assignment above, because the initial time is read from the calendar.
    timeField = new JFormattedTextField(TimeFormatter.getFactory(), new Time(
        calendar));
    timeField.setInputVerifier(new FormattedTextFieldVerifier());

    try {
      // jbInit reads the calendar for the date chooser, so it must run after the field is set.
      jbInit();
    } catch (final Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * This constructor uses the field's own calendar, which starts at the current date and time, and
   * leaves parentFrame unset.
   */
  public DateTimeChooser() {
    timeField = new JFormattedTextField(TimeFormatter.getFactory(), new Time(
        calendar));

    try {
      jbInit();
    } catch (final Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Lässt den Fokus nur wechseln, wenn der Text vom Formatter gelesen werden kann.
   */

  class FormattedTextFieldVerifier extends InputVerifier {
    /**
     * Any component that is not a formatted field, or that has no formatter, is accepted. Only
     * text the formatter throws on is rejected.
     */
    public boolean verify(final JComponent input) {
      if (input instanceof JFormattedTextField) {
        final JFormattedTextField ftf = (JFormattedTextField) input;
        final JFormattedTextField.AbstractFormatter formatter = ftf.getFormatter();

        if (formatter != null) {
          final String text = ftf.getText();

          try {
            formatter.stringToValue(text);

            return true;
          } catch (final Exception pe) {
            return false;
          }
        }
      }

      return true;
    }

    /**
     * Refusing focus while verify fails keeps the cursor in the field until the text parses.
     */
    public boolean shouldYieldFocus(final JComponent input) {
      return verify(input);
    }
  }

  /**
   * Initialisieren der Fenster-Komponenten
   */

  private void jbInit() throws Exception {
    dateChooser.setDate(calendar.getTime());
    setLayout(gridLayout1);
    timeLabel.setPreferredSize(new Dimension(40, 15));
    timeLabel.setHorizontalAlignment(SwingConstants.LEFT);
    timeLabel.setHorizontalTextPosition(SwingConstants.LEFT);
    timeLabel.setText("Uhrzeit");
    timePanel.setLayout(flowLayout1);
    flowLayout1.setAlignment(FlowLayout.LEFT);
    datePanel.setLayout(flowLayout2);
    flowLayout2.setAlignment(FlowLayout.LEFT);
    okButton.setText("ok");
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        ok(e);
      }
    });
    cancelButton.setText("abbrechen");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        cancel(e);
      }
    });
    dateLabel.setPreferredSize(new Dimension(40, 15));
    dateLabel.setText("Datum");
    // Three rows in one column, one for each panel added below: time, date, buttons.
    gridLayout1.setColumns(1);
    gridLayout1.setRows(3);
    this.add(timePanel);
    timePanel.add(timeLabel);
    timePanel.add(timeField);
    this.add(datePanel);
    datePanel.add(dateLabel);
    datePanel.add(dateChooser);
    this.add(buttonPanel);
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
  }

  public void ok(final ActionEvent e) {
    final Date date = dateChooser.getDate();
    // The day comes from the chooser. The hour, minute and second are overwritten next, but the
    // milliseconds stay as they are in the chooser's date.
    calendar.setTime(date);

    // getValue holds the last committed value, which may differ from text still being edited.
    final Time time = (Time) timeField.getValue();

    calendar.set(Calendar.HOUR_OF_DAY, time.getHours());
    calendar.set(Calendar.MINUTE, time.getMinutes());
    calendar.set(Calendar.SECOND, time.getSeconds());

    // The parent is only hidden, not disposed, so getCalendar still returns the result afterwards.
    // A chooser built without a parent has nothing to hide.
    if (parentFrame != null)
      parentFrame.setVisible(false);
  }

  public void cancel(final ActionEvent e) {
    if (parentFrame != null)
      parentFrame.setVisible(false);
  }
  
  /**
   * Liefert den Kalender mit dem zuletzt per "ok" übernommenen Datum / Uhrzeit
   */

  public GregorianCalendar getCalendar() {
    return calendar;
  }
}
