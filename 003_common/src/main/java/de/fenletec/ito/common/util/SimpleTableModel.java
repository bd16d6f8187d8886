/*
 * Table model whose cells are read-only by default, with a single switch for all cells, and which
 * can copy one column out as a Vector.
 */
package de.fenletec.ito.common.util;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class SimpleTableModel extends DefaultTableModel
{
	private boolean editable = false;
	
    public boolean isCellEditable(int row,int column)
    {
    	return editable;
    }
    
    public void setEditable(boolean value)
    {
    	editable = value;
    }
    
    /**
     * Reads the model's row vectors directly and takes the element at the column index from each
     * row. An empty model gives an empty vector.
     */
    public Vector getColumnVector(int column)
    {
    	Vector aColumn = new Vector();
    	for(int i = 0; i < dataVector.size(); i++)
    	{
    		Vector row = dataVector.elementAt(i);
    		aColumn.addElement(row.elementAt(column));
    	}
    	return aColumn;
    }
   
}
