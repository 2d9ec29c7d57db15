/*
 * Holds the descriptive metadata of one result column behind plain setters, and implements IColumn
 * so it can stand wherever a column list is expected, such as the list a metadata-only result set
 * returns. The type metadata is fixed at construction, while every other field can change at any
 * time. Until set, the names and comment are null, the length is 0 and nullability is UNKNOWN.
 */
package com.nortevik.client.dsi.dataengine.utilities;

import com.nortevik.client.dsi.dataengine.interfaces.IColumn;
import com.nortevik.client.dsi.exceptions.NumericOverflowException;

/**
 * Metadata of one result column.
 */
public class ColumnMetadata implements IColumn {

    /**
     * The reference is final, but the TypeMetadata it points to has setters, so its name,
     * precision and scale can still change through getTypeMetadata().
     */
    private final TypeMetadata m_typeMetadata;
    private String m_catalogName;
    private String m_schemaName;
    private String m_tableName;
    private String m_name;
    private String m_label;
    private String m_comment;
    private int m_columnLength;
    private Nullable m_nullable = Nullable.UNKNOWN;

    public ColumnMetadata(TypeMetadata typeMetadata) {
        m_typeMetadata = typeMetadata;
    }

    @Override
    public TypeMetadata getTypeMetadata() {
        return m_typeMetadata;
    }

    @Override
    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String label) {
        m_label = label;
    }

    public String getCatalogName() {
        return m_catalogName;
    }

    public void setCatalogName(String catalogName) {
        m_catalogName = catalogName;
    }

    public String getSchemaName() {
        return m_schemaName;
    }

    public void setSchemaName(String schemaName) {
        m_schemaName = schemaName;
    }

    public String getTableName() {
        return m_tableName;
    }

    public void setTableName(String tableName) {
        m_tableName = tableName;
    }

    public String getComment() {
        return m_comment;
    }

    public void setComment(String comment) {
        m_comment = comment;
    }

    public int getColumnLength() {
        return m_columnLength;
    }

    /**
     * @throws NumericOverflowException when the length is negative or does not fit an int.
     */
    public void setColumnLength(long length) throws NumericOverflowException {
        // The long is checked before narrowing: 3000000000 is rejected rather than cast, which
        // would wrap to -1294967296, while 0 is accepted.
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new NumericOverflowException("The column length " + length + " is out of range.");
        }
        m_columnLength = (int) length;
    }

    public Nullable getNullable() {
        return m_nullable;
    }

    public void setNullable(Nullable nullable) {
        m_nullable = nullable;
    }
}
