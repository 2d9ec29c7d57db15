package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.dataengine.utilities.Nullable;
import com.nortevik.client.dsi.dataengine.utilities.TypeMetadata;
import com.nortevik.client.dsi.dataengine.utilities.TypeUtilities;
import com.nortevik.client.dsi.exceptions.NumericOverflowException;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeId;
import com.nortevik.client.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.EnumMap;
import java.util.HashMap;

/**
 * Includes helper functions for mapping data types and creating column information objects.
 */
public class DataTypeUtilities {

  /**
   * Static and shared by every connection in the JVM. These maps are filled once in the static
   * block; s_hiveTypeToSqlType also grows through addHiveType.
   */
  private static HashMap<String, String> s_sqlNameToHiveName;
  private static EnumMap<TTypeId, Short> s_hiveTypeToSqlType;
  private static HashMap<String, Short> s_HiveNameToSqltype; // keys in uppercase
  /**
   * Keys are upper case; mapLivyTypeNameToHiveTypeName upper-cases its argument before the lookup.
   */
  private static HashMap<String, String> s_livyNameToHiveName;

  private static String SQL_TYPE_PREFIX;
  static {
    initializeSqlNameToHiveNameMap();
    initializeHiveTypeToSqlTypeMap();
    initializeHiveNameToSqlTypeMap();
    initializeLivyNameToHiveNameMap();
    // Put before a SQL type name to form a key, e.g. "INTEGER" becomes "SQL_INTEGER", which maps
    // to "INT".
    SQL_TYPE_PREFIX = "SQL_";
  }

  /**
   * Entries added here stay for all later connections in the JVM, and an id that is already
   * present is overwritten.
   */
  public static void addHiveType(TTypeId typeId, short sqlType) {
    s_hiveTypeToSqlType.put(typeId, Short.valueOf(sqlType));
  }

  /**
   * Creates the metadata for a column.
   *
   * @param catalogName Name of the catalog.
   * @param schemaName Name of the schema.
   * @param tableName Name of the table.
   * @param columnName Name of the column.
   * @param comment Comment for the column.
   * @param sqlType SQL type for the column.
   * @param typeName Hive name for the data type.
   * @param ordinal Ordinal position of the column; 1 keeps a VARCHAR length regardless of
   *        server support.
   * @param nullable Whether or not the column type is nullable.
   * @param settings Connection settings.
   * @return The column metadata.
   * @throws ErrorException If the column size cannot be computed.
   */

  public static HiveCommonColumnMetadata createColumn(String catalogName, String schemaName,
      String tableName, String columnName, String comment, short sqlType, String typeName,
      int ordinal, int nullable, HiveJDBCSettings settings) throws ErrorException {

    // Create type metadata based on SQL type.
    TypeMetadata typeMetadata = TypeMetadata.createTypeMetadata(sqlType);
    HiveCommonColumnMetadata column = new HiveCommonColumnMetadata(typeMetadata);

    // Determine data type names and lengths for this column.
    String hiveName = mapSqlTypeNameToHiveTypeName(typeMetadata.getTypeName());

    // CHECKSTYLE:OFF
    // Suppress switch statement usage warning.
    switch (sqlType) {
      // Every numeric case marks the type as signed and takes its column length from the type's
      // precision.
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.REAL: // FLOAT
      case Types.DOUBLE:
        // CHECKSTYLE:ON
        // All numeric types are signed.
        try {
          typeMetadata.setSigned(true);
          // The size is computed as a long and narrowed to int.
          column.setColumnLength((int) TypeUtilities.getColumnSize(typeMetadata, typeMetadata.getPrecision()));

        } catch (NumericOverflowException e) {
          // A size overflow becomes a metadata initialization error with the original exception as
          // cause.
          ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
              .createGeneralException(
                  HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR.name(),
                  e.getMessage());
          errorException.initCause(e);
          throw errorException;
        }

        break;
      case Types.BINARY:
        // Fall-through intentional.
      case Types.BOOLEAN:
        // Fall-through intentional.
      case Types.DATE:
        try {
          // Same size computation as the numeric case, but without the signed flag.
          column.setColumnLength((int) TypeUtilities.getColumnSize(typeMetadata, typeMetadata.getPrecision()));

        } catch (NumericOverflowException e) {
          ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
              .createGeneralException(
                  HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR.name(),
                  e.getMessage());
          errorException.initCause(e);
          throw errorException;
        }
        break;
      // The scale from the settings applies unless the type name declares its own precision and
      // scale.
      case Types.DECIMAL:
        // Default scale from the settings; replaced below when the type name
        // carries precision and scale.
        typeMetadata.setScale(settings.m_decimalColumnScale);
        try {
          // Example: "DECIMAL(10, 2)" gives the Hive name "DECIMAL", column length 10, precision
          // 10 and scale 2. Once "(" is present, the name must also contain "," and ")".
          if (typeName.contains("DECIMAL") && typeName.contains("(") &&
              settings.m_platformVersionUtils.supportsDecimalPrecisionAndScale(
                  settings.m_serverVersion)) {
            hiveName = typeName.substring(0, typeName.indexOf('(')).trim();
            // The column length is the declared precision.
            column.setColumnLength(Integer
                .parseInt(typeName.substring(typeName.indexOf('(') + 1, typeName.indexOf(','))
                    .trim()));
            short precision = Short
                .parseShort(typeName.substring(typeName.indexOf('(') + 1, typeName.indexOf(','))
                    .trim());
            short scale = Short
                .parseShort(typeName.substring(typeName.indexOf(',') + 1, typeName.indexOf(')'))
                    .trim());
            typeMetadata.setPrecision(precision);
            typeMetadata.setScale(scale);
          } else {
            // Without a declared precision and scale, the length comes from the default precision.
            column.setColumnLength((int) TypeUtilities.getColumnSize(typeMetadata, typeMetadata.getPrecision()));
          }
        } catch (NumericOverflowException e) {
          ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
              .createGeneralException(
                  HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR.name(),
                  e.getMessage());
          errorException.initCause(e);
          throw errorException;
        }
        break;

      case Types.VARCHAR:
        // Nested and VARIANT types keep their own type name.
        try {
          // && binds tighter than ||. VARIANT always keeps its own name; nested and union names
          // keep theirs only on servers that support nested or union types.
          if (typeName.toUpperCase().trim().equals("VARIANT") ||
              (settings.m_platformVersionUtils.supportsNestedDataTypes(
                  settings.m_serverVersion) ||
                  settings.m_platformVersionUtils.supportsUnionDataTypes(
                      settings.m_serverVersion)) &&
                  isDataTypeNested(typeName)) {
            hiveName = typeName;
            column.setColumnLength(settings.m_stringColumnSize);
          } else if (typeName.contains("VARCHAR") && typeName.contains("(") &&
              (settings.m_platformVersionUtils.supportsVarcharLength(settings.m_serverVersion)
                  || ordinal == 1)) {
            // If this server supports VARCHAR, then extract VARCHAR name and
            // length.
            hiveName = typeName.substring(0, typeName.indexOf('(')).trim();
            // "VARCHAR(255)" gives the Hive name "VARCHAR" and length 255. Ordinal 1 takes this
            // branch even when the server has no VARCHAR length. The break skips the default
            // length below.
            column.setColumnLength(Integer
                .parseInt(typeName.substring(typeName.indexOf('(') + 1, typeName.indexOf(')'))));
            break;
          } else if (typeName != null && !typeName.equals("null") && !typeName.equals(hiveName) &&
              settings.m_platformVersionUtils.shouldMapUnknownTypeToVarchar(settings)) {
            // Unknown types mapped to VARCHAR keep the server's type name.
            hiveName = typeName;
            // This break also skips the default length, so the column length stays as it was when
            // the column was created.
            break;
          }
          // Plain strings get the configured string column size.
          column.setColumnLength(settings.m_stringColumnSize);
        } catch (NumericOverflowException e) {
          ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
              .createGeneralException(
                  HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR.name(),
                  e.getMessage());
          errorException.initCause(e);
          throw errorException;
        }
        break;

      case Types.CHAR:
        try {
          // "CHAR(10)" gives the Hive name "CHAR" and length 10. Any other CHAR column is reported
          // as STRING with the string column size.
          if (typeName.contains("CHAR") && typeName.contains("(") &&
              settings.m_platformVersionUtils.supportsCharLength(settings.m_serverVersion)) {
            hiveName = typeName.substring(0, typeName.indexOf('(')).trim();
            column.setColumnLength(Integer
                .parseInt(typeName.substring(typeName.indexOf('(') + 1, typeName.indexOf(')'))));
            break;
          }
          hiveName = "STRING";
          column.setColumnLength(settings.m_stringColumnSize);
        } catch (NumericOverflowException e) {
          ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
              .createGeneralException(
                  HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR.name(),
                  e.getMessage());
          errorException.initCause(e);
          throw errorException;
        }
        break;

      // TIMESTAMP, including TIMESTAMP_NTZ, with precision and scale 9
      case Types.TIMESTAMP:
        try {
          // Override the default precision and scale.
          typeMetadata.setPrecision((short) 9);
          // Precision and scale 9 give nanosecond digits.
          typeMetadata.setScale((short) 9);
          column.setColumnLength((int) TypeUtilities.getColumnSize(typeMetadata, typeMetadata.getPrecision()));
          // Only the exact name "TIMESTAMP_NTZ" is kept; every other timestamp keeps the mapped
          // name.
          if (typeName != null && typeName.equals("TIMESTAMP_NTZ")) {
            hiveName = typeName;
          }
        } catch (NumericOverflowException e) {
          ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
              .createGeneralException(
                  HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR.name(),
                  e.getMessage());
          errorException.initCause(e);
          throw errorException;
        }
        break;

      case Types.NULL:
        // VOID keeps its own type name when the server supports it.
        try {
          // Without VOID support the mapped name stays and no length is set.
          if (settings.m_platformVersionUtils.supportsTypeVoid(settings)) {
            hiveName = typeName;
            // The size is computed for a length of 1.
            column.setColumnLength(TypeUtilities.getColumnSize(typeMetadata, 1L));
          }
        } catch (NumericOverflowException e) {
          ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
              .createGeneralException(
                  HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR.name(),
                  e.getMessage());
          errorException.initCause(e);
          throw errorException;
        }
        break;

      default:
        // Do nothing for unhandled SQL types.
        break;
    }

    // Set column information.
    typeMetadata.setTypeName(hiveName);
    column.setCatalogName(catalogName);
    column.setSchemaName(schemaName);
    column.setTableName(tableName);
    column.setName(columnName);
    // The label repeats the column name.
    column.setLabel(columnName);
    // nullable must be one of the Nullable integer values.
    column.setNullable(Nullable.getEnumByValue(nullable));
    column.setComment(comment);

    return column;
  }

  /**
   * Mapping from Hive type ids to SQL types.
   *
   * @param hiveType Hive type id to map.
   * @return Mapped SQL type.
   */
  public static short mapHiveTypeToSqlType(TTypeId hiveType) {
    // Ids not in the map, including ids never registered through addHiveType, map to VARCHAR.
    Short sqlType = s_hiveTypeToSqlType.get(hiveType);

    if (null != sqlType) { // The type is found in the map.
      return sqlType;

    } else { // The type is not found in the map.
      return Types.VARCHAR;
    }
  }

  /**
   * Mapping from SQL type names to Hive type names.
   *
   * @param sqlType SQL type name to map.
   * @return Mapped Hive type name.
   */
  public static String mapSqlTypeNameToHiveTypeName(String sqlType) {
    // Map the SQL type name to the corresponding Hive type name.
    return s_sqlNameToHiveName.get(SQL_TYPE_PREFIX + sqlType.trim());
  }

  /**
   * Mapping from Hive type names to internal type codes.
   *
   * @param hiveTypeName Hive type name to map to SQL type.
   * @param ordinal The ordinal position of a column to map, or 1 to map VARCHAR regardless of
   *        settings.
   * @param settings Connection settings.
   * @return Mapped SQL type.
   * @throws ErrorException If no mapping is found.
   */
  public static short mapHiveTypeNameToSqltype(String hiveTypeName, int ordinal,
      HiveJDBCSettings settings) throws ErrorException {

    // Nested names map by the prefix before "<", e.g. "array<int>" looks up "ARRAY". Names without
    // "<" fall through to the checks below.
    if (settings.m_platformVersionUtils.supportsNestedDataTypes(settings.m_serverVersion)) {
      int angleBracketIndex = hiveTypeName.indexOf("<");
      String mappedString = null;
      if (-1 != angleBracketIndex) {
        mappedString = hiveTypeName.substring(0, angleBracketIndex);
      }
      if (mappedString != null) {
        // Upper-cased because the map keys are upper case.
        return s_HiveNameToSqltype.get(mappedString.toUpperCase());
      }
    }
    // Any name containing "DECIMAL" maps to DECIMAL, with or without precision and scale.
    if (settings.m_platformVersionUtils.supportsTypeDecimal(settings.m_serverVersion) &&
        hiveTypeName.contains("DECIMAL")) {
      return s_HiveNameToSqltype.get("DECIMAL");
    }

    // VARCHAR is tested before CHAR because "VARCHAR" contains "CHAR"; the reverse order would map
    // every VARCHAR to CHAR. Ordinal 1 maps VARCHAR even without server support.
    if ((settings.m_platformVersionUtils.supportsTypeVarchar(settings)
        || ordinal == 1)
        && hiveTypeName.contains("VARCHAR")) {
      // Map a Hive VARCHAR to SQL VARCHAR.
      return s_HiveNameToSqltype.get("VARCHAR");

    } else if (settings.m_platformVersionUtils.supportsTypeChar(settings)
        && hiveTypeName.contains("CHAR")) {
      // Map a Hive CHAR to SQL CHAR.
      return s_HiveNameToSqltype.get("CHAR");

    } else {
      // Return the mapped type name.
      if (null != s_HiveNameToSqltype.get(hiveTypeName.trim())) {
        // The lookup needs an exact match after trimming. Keys are upper case, so a lower-case
        // name misses.
        return s_HiveNameToSqltype.get(hiveTypeName.trim());
      }
      // An unknown name maps to VARCHAR only when the version utils allow it; otherwise the call
      // throws.
      if (settings.m_platformVersionUtils.shouldMapUnknownTypeToVarchar(settings)) {
        return Types.VARCHAR;
      }
      // raise exception when no mapping is found
      ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR.name(),
          "Unable to map Hive name to SQL type: " + hiveTypeName);
      // The message is loaded before the throw so the exception carries its localized text.
      errorException.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
          DSIDriverSingleton.getInstance().getLocale());
      throw errorException;
    }
  }

  /**
   * Mapping from Livy type names to internal Hive type names.
   *
   * @param livyTypeName Livy type name to map.
   * @param settings Connection settings.
   * @return Mapped Hive type name, or the uppercased Livy type name if no mapping exists.
   */
  public static String mapLivyTypeNameToHiveTypeName(
      String livyTypeName, HiveJDBCSettings settings)
      throws ErrorException {
    // Example: "long" becomes "LONG" and maps to "BIGINT". Names without a mapping come back
    // upper-cased.
    livyTypeName = livyTypeName.toUpperCase();
    if (s_livyNameToHiveName.containsKey(livyTypeName)) {
      return s_livyNameToHiveName.get(livyTypeName);
    } else {
      return livyTypeName;
    }
  }

  private static void initializeHiveTypeToSqlTypeMap() {
    s_hiveTypeToSqlType = new EnumMap<>(TTypeId.class);
    // Fixed mappings. The VARCHAR, CHAR, DATE, union and nested ids are added per connection
    // through addHiveType.
    s_hiveTypeToSqlType.put(TTypeId.BOOLEAN_TYPE, (short) Types.BOOLEAN);
    s_hiveTypeToSqlType.put(TTypeId.TINYINT_TYPE, (short) Types.TINYINT);
    s_hiveTypeToSqlType.put(TTypeId.SMALLINT_TYPE, (short) Types.SMALLINT);
    s_hiveTypeToSqlType.put(TTypeId.INT_TYPE, (short) Types.INTEGER);
    s_hiveTypeToSqlType.put(TTypeId.BIGINT_TYPE, (short) Types.BIGINT);
    s_hiveTypeToSqlType.put(TTypeId.BINARY_TYPE, (short) Types.BINARY);
    s_hiveTypeToSqlType.put(TTypeId.DOUBLE_TYPE, (short) Types.DOUBLE);
    // Hive FLOAT is single precision, so it maps to REAL.
    s_hiveTypeToSqlType.put(TTypeId.FLOAT_TYPE, (short) Types.REAL);
    s_hiveTypeToSqlType.put(TTypeId.TIMESTAMP_TYPE, (short) Types.TIMESTAMP);
    s_hiveTypeToSqlType.put(TTypeId.STRING_TYPE, (short) Types.VARCHAR);
    s_hiveTypeToSqlType.put(TTypeId.DECIMAL_TYPE, (short) Types.DECIMAL);
    s_hiveTypeToSqlType.put(TTypeId.USER_DEFINED_TYPE, (short) Types.VARCHAR);
  }

  /**
   * Keys are "SQL_" followed by the SQL type name.
   */
  private static void initializeSqlNameToHiveNameMap() {
    s_sqlNameToHiveName = new HashMap<>();
    s_sqlNameToHiveName.put("SQL_BOOLEAN", "BOOLEAN");
    s_sqlNameToHiveName.put("SQL_BINARY", "BINARY");
    s_sqlNameToHiveName.put("SQL_VARBINARY", "VARBINARY");
    s_sqlNameToHiveName.put("SQL_TINYINT", "TINYINT");
    s_sqlNameToHiveName.put("SQL_SMALLINT", "SMALLINT");
    s_sqlNameToHiveName.put("SQL_INTEGER", "INT");
    s_sqlNameToHiveName.put("SQL_BIGINT", "BIGINT");
    s_sqlNameToHiveName.put("SQL_DOUBLE", "DOUBLE");
    // Both FLOAT and REAL map back to Hive FLOAT.
    s_sqlNameToHiveName.put("SQL_FLOAT", "FLOAT");
    s_sqlNameToHiveName.put("SQL_REAL", "FLOAT");
    s_sqlNameToHiveName.put("SQL_TYPE_TIMESTAMP", "TIMESTAMP");
    // SQL VARCHAR maps to Hive STRING. VARCHAR columns that declare a length get their own name in
    // createColumn.
    s_sqlNameToHiveName.put("SQL_VARCHAR", "STRING");
    s_sqlNameToHiveName.put("SQL_DECIMAL", "DECIMAL");
    s_sqlNameToHiveName.put("SQL_TYPE_DATE", "DATE");
    s_sqlNameToHiveName.put("SQL_CHAR", "CHAR");
    s_sqlNameToHiveName.put("SQL_NULL", "NULL");
  }

  /**
   * Keys are upper case. Callers upper-case or trim the name before the lookup.
   */
  private static void initializeHiveNameToSqlTypeMap() {
    s_HiveNameToSqltype = new HashMap<>();
    s_HiveNameToSqltype.put("BOOLEAN", (short) Types.BOOLEAN);
    s_HiveNameToSqltype.put("BINARY", (short) Types.BINARY);
    s_HiveNameToSqltype.put("TINYINT", (short) Types.TINYINT);
    s_HiveNameToSqltype.put("SMALLINT", (short) Types.SMALLINT);
    s_HiveNameToSqltype.put("INT", (short) Types.INTEGER);
    s_HiveNameToSqltype.put("BIGINT", (short) Types.BIGINT);
    s_HiveNameToSqltype.put("DOUBLE", (short) Types.DOUBLE);
    s_HiveNameToSqltype.put("FLOAT", (short) Types.REAL);
    s_HiveNameToSqltype.put("TIMESTAMP", (short) Types.TIMESTAMP);
    s_HiveNameToSqltype.put("STRING", (short) Types.VARCHAR);
    s_HiveNameToSqltype.put("DECIMAL", (short) Types.DECIMAL);
    s_HiveNameToSqltype.put("DATE", (short) Types.DATE);
    s_HiveNameToSqltype.put("CHAR", (short) Types.CHAR);
    s_HiveNameToSqltype.put("VARCHAR", (short) Types.VARCHAR);
    // Nested types and VARIANT are reported as VARCHAR.
    s_HiveNameToSqltype.put("MAP", (short) Types.VARCHAR);
    s_HiveNameToSqltype.put("ARRAY", (short) Types.VARCHAR);
    s_HiveNameToSqltype.put("STRUCT", (short) Types.VARCHAR);
    s_HiveNameToSqltype.put("UNIONTYPE", (short) Types.VARCHAR);
    // VOID maps to SQL NULL, which createColumn handles in its NULL case.
    s_HiveNameToSqltype.put("VOID", (short) Types.NULL);
    s_HiveNameToSqltype.put("VARIANT", (short) Types.VARCHAR);
    s_HiveNameToSqltype.put("TIMESTAMP_NTZ", (short) Types.TIMESTAMP);
  }

  private static void initializeLivyNameToHiveNameMap() {
    s_livyNameToHiveName = new HashMap<>();
    s_livyNameToHiveName.put("INTEGER", "INT");
    s_livyNameToHiveName.put("LONG", "BIGINT");
    s_livyNameToHiveName.put("SHORT", "SMALLINT");
    s_livyNameToHiveName.put("BYTE", "TINYINT");
  }

  /**
   * Prefix match on the upper-cased name. "UNION" also covers "UNIONTYPE", and any name that
   * starts with one of these words counts as nested.
   */
  private static boolean isDataTypeNested(String type) {
    return (type.toUpperCase().startsWith("ARRAY") || type.toUpperCase().startsWith("STRUCT")
        || type.toUpperCase().startsWith("MAP") || type.toUpperCase().startsWith("UNIONTYPE")
        || type.toUpperCase().startsWith("UNION"));
  }
}
