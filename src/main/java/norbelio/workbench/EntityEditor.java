package norbelio.workbench;

import com.evnoria.EvnoriaException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDEntityJoin;
import norbelio.repository.RepositoryException;
import norbelio.repository.TProject;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * Entity Editor class.
 * 
 * This is a view of a row of tables/views (actually instances of DDEntity).
 * 
 * Each row represents a set of related attributes, from these tables,
 * for this project.
 * 
 * The number of rows depends on the number of attributes already defined for this project.
 * There'll also be an opportunity to create a new attribute.
 */

public class EntityEditor {

	/**
	 * This is the outer array, representing all the rows,
	 * each containing an array of database attributes,
	 * being attributes of a row in one or more tables.
	 */
	Vector<DDAttribute[]> rows;
	
	/**
	 * Columns are ordered lowest layer first (see compareTo). A layer with no entity keeps one
	 * placeholder column whose entity is null.
	 */
	Column[] columns = null;
	
	public class Column implements Comparable<Column> {
		private TProject layer;
		private DDEntity entity;
		private String alias;
				
		public Column(TProject layer, DDEntity entity, String alias) {
			this.layer = layer;
			this.entity = entity;
			this.alias = alias;
		}
		public DDEntity getEntity() {
			return entity;
		}
		public TProject getLayer() {
			return layer;
		}
		public String getAlias() {
			return alias;
		}
		
		@Override
		public int compareTo(Column other) {
			try {
				// The operands are reversed, so a higher layer index sorts earlier. With layers
				// [top, mid, base], base (2) comes before top (0). A layer not in the project gets
				// -1 and sorts after all of them.
				int rv =  layerIndex(other.layer) - layerIndex(this.layer);
				if (rv != 0) return rv;
	
				String a1 = (alias == null? "" : alias);
				String a2 = (other.alias == null? "" : other.alias);
				rv = a1.compareTo(a2);
				if (rv != 0) return rv;
				
				String s1 = (entity == null? "" : entity.getName());
				String s2 = (other.entity == null? "" : other.entity.getName());
				rv = s1.compareTo(s2);
				return rv;
			} catch (RepositoryException e) {
				// A repository failure makes the columns compare equal. A TreeSet then treats them
				// as duplicates and keeps only one.
				return 0;
			}
		}
		@Override
		public String toString() {
			String s = (entity == null? "" : ", " + entity.getName());
			return "[" + layer.getName() + s + "]";
		}
	}
	
	
	/**
	 * Orders rows by the sequence of their attributes, column by column.
	 * Missing attributes sort last.
	 */
	private class CompareRows implements Comparator<DDAttribute[]> {
		@Override
		public int compare(DDAttribute[] row1, DDAttribute[] row2) {
			// Both rows are assumed to have the same length. That holds because every row is
			// created with columns.length entries.
			for (int i = 0; i < row1.length; i++) {
				DDAttribute attrib1 = row1[i];
				DDAttribute attrib2 = row2[i];
				// A missing attribute counts as MAX_VALUE so it sorts last. Subtracting a negative
				// sequence from MAX_VALUE could overflow and flip the order.
				int seq1 = (attrib1 == null? Integer.MAX_VALUE : attrib1.g_Sequence());
				int seq2 = (attrib2 == null? Integer.MAX_VALUE : attrib2.g_Sequence());
				int rv = seq1 - seq2;
				if (rv != 0) return rv;
			}
			return 0;
		}
		
	}
	
	/**
	 * Create a table-editor showing tables related to the one supplied.
	 * 
	 * @param scopeType
	 * @param scope
	 * @param entityName
	 * @throws RepositoryException 
	 */
	public EntityEditor(String scopeType, String scope, String entityName) throws RepositoryException {
		rows = new Vector<DDAttribute[]>();
		
		/*
		 * Get the editable version of the requested entity.
		 */
		DDEntity entity = NorbeLio.findEditableEntity(scopeType, scope, entityName);

		/*
		 * Construct the list of columns
		 */
		TreeSet<Column> columnList = new TreeSet<Column>();		
		TWebapp currentProject = NorbeLio.getCurrentWebapp();
		for (TProject l : currentProject.getProjectLayers()) {
			// Each project layer starts with an empty placeholder column. addColumnsForEntity
			// removes the placeholder once that layer gets a real entity column.
			Column column = new Column(l, null, null);
			columnList.add(column);
		}
		addColumnsForEntity(columnList, entity);
		columns = new Column[columnList.size()];
		columnList.toArray(columns);

		/*
		 * Construct the table of attributes
		 */
		addAttributesToTable(entity);
		// Rows are sorted only after every layer's attributes have been merged in, so the sort can
		// use the sequence values of all columns.
		Collections.sort(rows, new CompareRows());
	}
	

	/**
	 * Figure an index into a layer, starting at zero.
	 * 0 = top level layer
	 * 1 = next level
	 * .....etc.
	 * 
	 * @param layer
	 * @return The index of the layer, or -1 if it is not one of the project's layers.
	 * @throws RepositoryException
	 */
	private int layerIndex(TProject layer) throws RepositoryException {
		TWebapp currentProject = NorbeLio.getCurrentWebapp();
		int index = 0;
		for (TProject l : currentProject.getProjectLayers()) {
			// Layers are matched by identity, not by equals.
			if (l == layer) {
				return index;
			}
			index++;
		}
		return -1;
	}
	
	
	/**
	 * Figure out all the columns that will be needed when displaying
	 * the attributes for this entity.
	 * 
	 * This is a recursive function.
	 * 
	 * @param columnList
	 * @param entity
	 * @throws RepositoryException 
	 */
	private void addColumnsForEntity(Set<Column> columnList, DDEntity entity) throws RepositoryException {
		Column column = new Column(entity.getLayer(), entity, null);
		// Already having this column means the entity was visited. Returning here stops endless
		// recursion through cyclic joins.
		if (columnList.contains(column)) return;
		
		// Add the column for this entity		
		columnList.add(column);
		

		/*
		 * This layer now has a column for an entity, so
		 * remove its empty placeholder column.
		 */
		Column emptyLayerColumn = new Column(entity.getLayer(), null, null);
		columnList.remove(emptyLayerColumn);
		
		/*
		 * If is has joins, add columns for these joined entities
		 */
		boolean haveJoins = false;
		for (DDEntityJoin join : entity.joins()) {
			addColumnsForEntity(columnList, join.getJoinEntity());
			haveJoins = true;
		}

		/*
		 * If we don't yet have a column for a lower layer,
		 * (and the equivalent entity exists) add columns 
		 * for children of the same entity.
		 */
		if (!haveJoins) {
			// The lookup is passed this entity's own layer name. Whatever it returns is treated as
			// the lower-layer copy of the entity.
			DDEntity child = NorbeLio.findEntity(entity.getScopeType(),
					entity.getScope(), entity.getName(),
					entity.getLayer().getName());
			if (child != null) {
				addColumnsForEntity(columnList, child);
			}
		}
	}
	
	private int findColumnForEntity(DDEntity entity) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].entity == entity)
				return i;
		}
		return -1;
	}

	private void addAttributesToTable(DDEntity entity)
			throws RepositoryException {
		/*
		 * Find the column for this entity
		 */
		int column = findColumnForEntity(entity);
				
		/*
		 * Add the attributes from this entity to the row.
		 */
		for (DDAttribute attrib : entity.attributes()) {
			DDAttribute[] row = null;

			/*
			 * Look for a row containing this attribute
			 */
			for (DDAttribute[] r : rows) {
				// Attributes are matched by identity. An attribute object already placed in this
				// column is not given a second row.
				if (r[column] == attrib) {
					/*
					 * Found a row already containing this attribute
					 */
					row = r;
					break;
				}
			}

			/*
			 * If this attribute isn't already in a row add it
			 * in one all of its own.
			 */
			if (row == null) {
				row = new DDAttribute[columns.length];
				// If the entity has no column, column is -1 and this throws
				// ArrayIndexOutOfBoundsException.
				row[column] = attrib;
				rows.add(row);
			}
		}
		
		/*
		 * If we don't yet have a column for a lower layer,
		 * and a corresponding entity exists, add columns for
		 * its attributes.
		 */
		boolean haveJoins = false;
		for (DDEntityJoin join : entity.joins()) {
			/*
			 * There appears to be a joining entity for this one.
			 */
			haveJoins = true;
		}
		if (!haveJoins) {
			// This must mirror the join test in addColumnsForEntity, so the child's column is
			// already in the columns array.
			DDEntity child = NorbeLio.findEntity(entity.getScopeType(), entity.getScope(), entity.getName(), entity.getLayer().getName());
			if (child != null) {
				int childColumn = findColumnForEntity(child);
				/*
				 * Look at each row for this attribute
				 */
				for (DDAttribute[] row : rows) {
					/*
					 * This attribute came from this entity, so now
					 * add the attribute from the lower layer.
					 */
					DDAttribute attrib = row[column];
					if (attrib != null) {
						// The lower-layer attribute is matched by name. If there is no match, the
						// cell is overwritten with whatever findAttribute returns.
						DDAttribute childAttrib = child.findAttribute(attrib.getName());
						row[childColumn] = childAttrib;
					}
				}
			}
		}
	}

	/**
	 * Add a new attribute row, which will
	 * be added to the top layer database 
	 * @throws EvnoriaException 
	 */
	public void addAttribute() throws EvnoriaException {
		// Column 0 is the first in sort order. If it is an empty layer placeholder, its entity is
		// null.
		DDEntity mainEntity = getColumnEntity(0);
		DDAttribute newAttribute = mainEntity.createNewAttribute();
		
		DDAttribute[] row = new DDAttribute[columns.length];
		row[0] = newAttribute;
		rows.add(row);
	}

	/**
	 * @return The number of columns in the table of attributes.
	 */
	public int getNumColumns() {
		return columns.length;
	}

	public int getNumRows() {
		return rows.size();
	}

	/**
	 * Get an attribute for an (row, column) coordinate.
	 * 
	 * @param rowNo
	 * @param colNo
	 * @return The requested attribute, or null if there isn't one.
	 */
	public DDAttribute getAttribute(int rowNo, int colNo) {
		DDAttribute[] row = rows.elementAt(rowNo);
		return row[colNo];
	}
	
	public DDEntity getColumnEntity(int colNo) {
		return columns[colNo].entity;
	}
	
	public TProject getColumnLayer(int colNo) {
		return columns[colNo].layer;
	}
	
	public String getColumnAlias(int colNo) {
		return columns[colNo].alias;
	}
	

}
