/*
 * Table model base that shows an array of DiagnosticData rows in a user-chosen sort order without
 * reordering the array itself. A list of column comparators is chained: the first decides and
 * later ones break ties. That list yields sortMap, which maps each displayed row to its index in
 * the data array. refresh swaps in new data, rebuilds the map and fires only the narrowest
 * row-change events it can.
 */
package com.lormelia.pie.admin;

import com.lormelia.pie.diagnostics.DiagnosticData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

public abstract class SortableTableModel extends AbstractTableModel {
  /**
   * Compares two rows by one column's value, which must be non-null and comparable; reverse swaps
   * the operands to sort descending.
   */
  private class ColumnComparator implements Comparator {
    private int sortColumn;
    private boolean reverse;  
    
    public ColumnComparator(int sortColumn) {
      this.sortColumn = sortColumn;
    }    
    /**
     * Equality looks only at the column, not the direction.
     */
    public boolean equals(Object obj) {
      return sortColumn == ((ColumnComparator)obj).sortColumn;
    }
    public int compare(Object o1, Object o2) {
      Comparable val1 = getColumnValue(o1, sortColumn);
      Comparable val2 = getColumnValue(o2, sortColumn);
      if (reverse) {
        return val2.compareTo(val1);
      }
      return val1.compareTo(val2);
    }
  }
  private DiagnosticData[] data = new DiagnosticData[0];
  /**
   * sortMap[displayRow] is the index into data for that row.
   */
  private int[] sortMap = new int[0];
  /**
   * The first comparator is the primary sort key; those after it are tie-breakers in order of
   * earlier selection.
   */
  private LinkedList sorters = new LinkedList();
  
  protected abstract Comparable getColumnValue(Object obj, int columnIndex);
  
  protected abstract String[] getColumnNames();

  public int getRowCount() {
    return data.length;
  }

  public String getColumnName(int index) {
    return getColumnNames()[index];
  }

  public int getColumnCount() {
    return getColumnNames().length;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    return getColumnValue(data[sortMap[rowIndex]], columnIndex);
  }
  
  /**
   * Selecting the current primary column again flips its direction. Selecting another column moves
   * it to the front as a new ascending comparator and drops its older entry. So the order A, then
   * B, then A gives A, B and loses A's earlier direction.
   */
  public void setSortColumn(int columnNumber) {
    synchronized (sorters) {  
      Iterator iter = sorters.iterator();
      if (iter.hasNext()) {
        ColumnComparator comparator = (ColumnComparator)iter.next();
        if (comparator.sortColumn != columnNumber)  {
          while(iter.hasNext()) {
            comparator = (ColumnComparator)iter.next();
            if (comparator.sortColumn == columnNumber) {
              iter.remove(); 
              break;
            }
          }
          sorters.addFirst(new ColumnComparator(columnNumber));
        } else {
          comparator.reverse = !comparator.reverse;
        }
      } else {
        sorters.addFirst(new ColumnComparator(columnNumber));
      }       
    }
    refresh(data);
  }
  
  /**
   * If the row count changed, everything is redrawn. Otherwise a displayed row counts as changed
   * when its mapping moved or when its item's last-modified time differs from the item at the same
   * array index in the old data. Consecutive changed rows are merged, so changes at {1,2,3,7} fire
   * updates for 1–3 and for 7–7.
   */
  public synchronized void refresh(DiagnosticData[] newData) {
    DiagnosticData[] oldData = data;
    int[] oldSortMap = sortMap;
    this.data = newData;
    this.sortMap = createSortMap();
    if (this.data.length != oldData.length) {
      fireTableDataChanged();
    } else {
      Set changed = new TreeSet();
      for (int i=0; i<sortMap.length; i++) {        
        if (sortMap[i] != oldSortMap[i]) {
          changed.add(new Integer(i));
        } else if (data[sortMap[i]].getLastModifiedTime() != oldData[sortMap[i]].getLastModifiedTime()) {
          changed.add(new Integer(i));
        }
      }
      Integer first = null;
      Integer last = null;
      Iterator iter = changed.iterator();
      while (iter.hasNext()) {
        Integer val = (Integer)iter.next();
        if (first == null) {
          first = val;
          last = val;
        } else if (val.intValue() == last.intValue() + 1) {
          last = val;
        } else {
          fireTableRowsUpdated(first, last);
          first = val;
          last = val;
        }
      }
      if (first != null) {
        fireTableRowsUpdated(first, last);
      }
    }
  }
  
  /**
   * Linear search for the displayed row showing a given data index; it returns the index itself
   * when no row maps to it.
   */
  private int getFakeIndex(int realIndex) {
    for (int i=0; i<sortMap.length; i++) {
      if (sortMap[i] == realIndex) {
        return i;
      }
    }
    return realIndex;
  }
  private int getRealIndex(int fakeIndex) {
    if (sortMap.length > fakeIndex) {
      return fakeIndex;
    }
    return sortMap[fakeIndex];
  }
  
  /**
   * Sorts a copy of the data with the chained comparators, then records each item's sorted
   * position. For data [B, A, C] sorted ascending by name the sorted list is [A, B, C], so
   * newSortMap becomes [1, 0, 2] and row 0 shows data[1]. With no comparators every pair compares
   * equal and the stable sort keeps the original order.
   */
  private int[] createSortMap() {
    int[] newSortMap = new int[data.length];   
    List sortList = new ArrayList();
    sortList.addAll(Arrays.asList(data));
    Collections.sort(sortList, new Comparator() {

      public int compare(Object o1, Object o2) {        
        Iterator iter = sorters.iterator();
        while (iter.hasNext()) {
          int value = ((Comparator)iter.next()).compare(o1, o2);
          if (value != 0) {
            return value;
          }
        }
        return 0;
      }    
    });
    for (int i=0; i < data.length; i++) {
      // indexOf matches with equals, so each item's position is found in the sorted list.
      newSortMap[sortList.indexOf(data[i])] = i;
    }   
    sortMap = newSortMap;
    return newSortMap;
  }
}
