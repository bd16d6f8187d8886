package de.fenletec.ito.common.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Shows the rows of another table model sorted by the column whose header was clicked last (a
 * second click turns the order round). Cells are compared by their text.
 */
public class SortableTableModel extends AbstractTableModel implements TableModelListener {
    private final TableModel model;
    private Integer[] rows = new Integer[0];
    private int sortColumn = -1;
    private boolean ascending = true;

    public SortableTableModel(TableModel model) {
        this.model = model;
        model.addTableModelListener(this);
        sort();
    }

    public void setTableHeader(final JTableHeader header) {
        header.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int column = header.columnAtPoint(e.getPoint());
                if (column >= 0) {
                    column = header.getColumnModel().getColumn(column).getModelIndex();
                    ascending = column != sortColumn || !ascending;
                    sortColumn = column;
                    sort();
                    fireTableDataChanged();
                }
            }
        });
    }

    private void sort() {
        rows = new Integer[model.getRowCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        if (sortColumn >= 0 && sortColumn < model.getColumnCount()) {
            Comparator<Integer> byText = new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    int order = String.valueOf(model.getValueAt(a, sortColumn)).compareTo(String.valueOf(model.getValueAt(b, sortColumn)));
                    return ascending ? order : -order;
                }
            };
            Arrays.sort(rows, byText);
        }
    }

    /**
     * Every change of the inner model rebuilds the order and is passed on. Updated rows that leave
     * the order as it was are passed on as updated rows, so the table keeps its selection.
     */
    public void tableChanged(TableModelEvent e) {
        Integer[] before = rows;
        sort();
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            fireTableStructureChanged();
        } else if (e.getType() == TableModelEvent.UPDATE && e.getLastRow() != Integer.MAX_VALUE && Arrays.equals(before, rows)) {
            fireTableRowsUpdated(0, rows.length - 1);
        } else {
            fireTableDataChanged();
        }
    }

    /** The inner model's row shown at the view's row. */
    public int modelIndex(int row) {
        return rows[row];
    }

    public int getRowCount() {
        return rows.length;
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(rows[row], column);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(rows[row], column);
    }

    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, rows[row], column);
    }
}
