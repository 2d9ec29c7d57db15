/*
 * Turns prepared-statement SQL and bound parameter values into executable text or typed server
 * parameters, and also adjusts column metadata, connection properties and warnings for the driver.
 * getIndexList scans a query for '?' markers outside quotes, back quotes, brackets and comments.
 * getParameterValues renders each bound value as a SQL literal, and buildBaseParameterQuery
 * splices those literals into the marker positions. The batch builders run that splice per
 * ExecutionContext: either one query per row, or one INSERT whose first row is spliced in place
 * and whose later rows are appended as parenthesised value lists. getParameterList instead leaves
 * the markers in place and pairs each input with a type name and a raw string value for the
 * server.
 */
package com.nortevik.client.hivecommon.core;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.dataengine.impl.DSIMetadataOnlyResultSet;
import com.nortevik.client.dsi.dataengine.interfaces.IColumn;
import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionContext;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionResult;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionResults;
import com.nortevik.client.dsi.dataengine.utilities.ParameterInputValue;
import com.nortevik.client.dsi.dataengine.utilities.TypeMetadata;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.hivecommon.utils.HiveCommonGSSCredentialMap;
import com.nortevik.client.jdbc.common.SPreparedStatement;
import com.nortevik.client.jdbc.utils.WarningsUtils;
import com.nortevik.client.jdbc42.internal.apache.commons.codec.binary.Hex;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameter;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameterValue;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.WarningCode;
import com.nortevik.client.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.ietf.jgss.GSSCredential;

/**
 * Provides common utility methods.
 */
public class CoreUtils {
    private static final int BIG_DECIMAL_INTERVAL_PRECISION = 53;

    /**
     * Largest BigDecimal scale kept as a decimal. alterBigDecimalMetadata and the four-argument
     * setBigDecimalObject switch to DOUBLE once a value's scale exceeds it, so scale 38 stays
     * DECIMAL and scale 39 becomes DOUBLE.
     */
    private static final int BIG_DECIMAL_SCALE = 38;

    /**
     * Sentinel for m_errMsgAndLogQueryRedactIndex that makes redactQuery return the query
     * untouched at any length.
     */
    private static final int LOG_INDEX_SHOW_ALL = -1;

    /**
     * Tokens that parseSubName uses to take apart a subname shaped like
     * //host:port/schema;key=value;key=value. The subname must start with HOST_DELIMITER, and the
     * first ';'-separated entry is split on ':' and '/' into Host, Port and ConnSchema.
     */
    private static final String HOST_DELIMITER = "//";
    private static final String PORT_DELIMITER = ":";
    private static final String SCHEMA_SEPERATOR = "/";
    private static final String KEY_VALUE_DELIMITER = ";";
    private static final String VALUE_DELIMITER = "=";

    /**
     * The marker character that parseNativeQueryParameters records when it appears outside
     * literals and comments.
     */
    private static final char SQL_QUERY_PARAMETER_SIGN = '?';

    // --START TOKEN FOR STANDARD datatype------
    public static final String VARCHAR_DATATYPE_TOKEN = "VARCHAR";

    public static final String CHAR_DATATYPE_TOKEN = "CHAR";

    /**
     * getPrecisionAndScale returns this bare name when a DECIMAL input holds no value.
     */
    public static final String DECIMAL_DATATYPE_TOKEN = "DECIMAL";

    // --START TOKEN FOR complex datatype------
    public static final String MAP_DATATYPE_TOKEN = "MAP";

    public static final String ARRAY_DATATYPE_TOKEN = "ARRAY";

    public static final String STRUCT_DATATYPE_TOKEN = "STRUCT";

    public static final String UNION_DATATYPE_TOKEN = "UNIONTYPE";

    /**
     * isComplexType tests both union spellings by prefix, and UNION alone already matches any name
     * that starts with UNIONTYPE.
     */
    public static final String UNION_DATATYPE_TOKEN_HS2 = "UNION";

    public static final String VARIANT_DATATYPE_TOKEN = "VARIANT";

    public static final String TIMESTAMP_NTZ_DATATYPE_TOKEN = "TIMESTAMP_NTZ";

    public static final String BRACKET_TOKEN = "(";

    public static final String ANGULAR_BRACKET_TOKEN = "<";

    /**
     * Length limits, measured on the escaped text, that choose between CAST ... AS CHAR(n) and AS
     * VARCHAR(n) for array binds in createParamValueForStringType. Escaped strings longer than
     * VARCHAR_MAX_LENGTH get no CAST at all.
     */
    public static final int CHAR_MAX_LENGTH = 255;

    public static final int VARCHAR_MAX_LENGTH = 65535;

    /*--- START SUPPORTED DATATYPE TOKENS FOR PARAMETERIZED QUERY----*/

    public static final String PARAMETER_QUERY_TYPE_VOID="VOID";
    /**
     * Type names that GetParameterTypeAsString sends with each TSparkParameter. VARCHAR, CHAR and
     * LONGVARCHAR inputs all map to STRING, and DECIMAL and NUMERIC get a precision and scale
     * appended by getPrecisionAndScale.
     */
    public static final String PARAMETER_QUERY_TYPE_STRING="STRING";

    public static final String PARAMETER_QUERY_TYPE_TIMESTAMP="TIMESTAMP";

    public static final String PARAMETER_QUERY_TYPE="INTERVAL";

    public static final String PARAMETER_QUERY_TYPE_BOOLEAN="BOOLEAN";
    public static final String PARAMETER_QUERY_TYPE_DATE="DATE";
    public static final String PARAMETER_QUERY_TYPE_FLOAT="FLOAT";
    public static final String PARAMETER_QUERY_TYPE_DECIMAL="DECIMAL";
    public static final String PARAMETER_QUERY_TYPE_DOUBLE="DOUBLE";
    public static final String PARAMETER_QUERY_TYPE_INTEGER="INTEGER";
    public static final String PARAMETER_QUERY_TYPE_BIGINT="BIGINT";
    public static final String PARAMETER_QUERY_TYPE_SMALLINT="SMALLINT";
    public static final String PARAMETER_QUERY_TYPE_TINYINT="TINYINT";

    /*--- END SUPPORTED DATATYPE TOKENS FOR PARAMETERIZED QUERY----*/

    public static final String OPEN_BRACKET = "(";

    /**
     * Used to join the value list in appendInsertParameters and to close the DECIMAL(p,s) names
     * built by getPrecisionAndScale.
     */
    public static final String CLOSE_BRACKET = ")";

    public static final String COMMA = ",";

    /**
     * If a BigDecimal has a scale higher than our supported maximum, the
     * metadata of the column is replaced by a double type. Otherwise, for a
     * NUMERIC column the scale of the metadata is set to the scale of the value.
     */
    public static void alterBigDecimalMetadata(
        int i,
        BigDecimal result,
        HashMap<Integer, TypeMetadata> metadataMap,
        HiveJDBCSettings settings) {
        // i is a 1-based column index while metadataMap is keyed from 0, hence every lookup at i -
        // 1. A null value leaves the metadata unchanged in both branches. Example: the value 1E-40
        // has scale 40, above 38, so entry i - 1 is replaced with DOUBLE metadata carrying scale
        // 38 and the value's own precision of 1.
        if (result != null && result.scale() > BIG_DECIMAL_SCALE) {
            TypeMetadata m =
                new TypeMetadata(
                    (short) Types.DOUBLE,
                    "SQL_DOUBLE",
                    (short) BIG_DECIMAL_SCALE,
                    (short) result.precision(),
                    BIG_DECIMAL_INTERVAL_PRECISION, /* irrelevant */
                    true);

            // put replaces whatever metadata the column had. Later values in the same column then
            // see a DOUBLE type and no longer take the NUMERIC branch.
            metadataMap.put(i - 1, m);
        } else if (
            result != null
                && metadataMap.get(i - 1).getType() == Types.NUMERIC) {
            // Only NUMERIC columns follow the value's scale, so a NUMERIC value 12.345 sets the
            // column scale to 3. An entry for i - 1 must already exist for any non-null value that
            // reaches this test, because the result of get is dereferenced without a check.
            metadataMap
                .get(i - 1)
                .setScale((short) result.scale());
        }
    }
    /**
     * Appends one more row to an INSERT text as " ,(v1,v2,...)", with the values in input order
     * and without using marker positions; indexList serves only for the count check. Example:
     * "INSERT INTO t VALUES (1,'a')" with inputs 2 and 'b' becomes "INSERT INTO t VALUES (1,'a')
     * ,(2,'b')".
     */
    public static String appendInsertParameters(
        String inputQuery,
        ArrayList<ParameterInputValue> inputs,
        List<Integer> indexList)
        throws ErrorException {

        // The marker count must equal the number of bound inputs, otherwise no text is built.
        if (indexList.size() != inputs.size()) {
            throw HiveJDBCCommonDriver
                .s_HiveMessages
                .createGeneralException(
                    HiveJDBCMessageKey
                        .HIVE_PARAMETER_QUERY_BUILD_ERR_WRONG_QUERY_FORMAT
                        .name(),
                    "Number of parameters does not match");
        }
        StringBuilder convertedQuery = new StringBuilder(inputQuery);
        // The leading space and comma join the new row to the rows already in the text.
        convertedQuery.append(" ,(");

        // No query text is passed, so every regexp flag stays false and strings get only quote and
        // backslash escaping. A SQL NULL arrives as a null element, and StringBuilder.append
        // writes it as the word null, which the statement then reads as a NULL literal.
        ArrayList<String> parameterValues = getParameterValues(inputs, indexList);

        for (int i = 0; i < parameterValues.size(); i++) {
            convertedQuery.append(parameterValues.get(i));
            if (i < parameterValues.size() - 1) {
                convertedQuery.append(COMMA);
            }
        }
        convertedQuery.append(CLOSE_BRACKET);

        return convertedQuery.toString();
    }
    /**
     * Builds the prepared statement query by inserting the parameter values into
     * index positions based on indexList.
     */
    public static String buildBaseParameterQuery(
        String inputQuery,
        ArrayList<ParameterInputValue> inputs,
        List<Integer> indexList,
        Integer inputQueryLength)
        throws ErrorException {

        // Same count check as in appendInsertParameters. It also guarantees that paramQueryIndex
        // below never runs past the end of parameterValues.
        if (indexList.size() != inputs.size()) {
            throw HiveJDBCCommonDriver
                .s_HiveMessages
                .createGeneralException(
                    HiveJDBCMessageKey
                        .HIVE_PARAMETER_QUERY_BUILD_ERR_WRONG_QUERY_FORMAT
                        .name(),
                    "Number of parameters does not match");
        }

        StringBuilder convertedQuery = new StringBuilder();

        int paramQueryIndex = 0;

        // The original query is passed so that markers preceded by the word REGEXP get regex
        // escaping instead of the plain quote escaping.
        ArrayList<String> parameterValues =
            getParameterValues(inputs, false, inputQuery, indexList);
        // Copies the query one character at a time and replaces each marker position with the next
        // value. inputQueryLength is expected to equal inputQuery.length(), as every caller passes
        // it. Example: "SELECT ? + ?" has markers at 7 and 11, and values 1 and 2 give "SELECT 1 +
        // 2". indexList.contains is a linear search, so the cost grows with characters times
        // markers.
        for (int i = 0; i < inputQueryLength; i++) {
            if (!indexList.contains(Integer.valueOf(i))) {
                convertedQuery.append(inputQuery.charAt(i));
            } else {
                // Positions in indexList ascend, so the nth marker met here takes the nth value. A
                // null value becomes the text null, as in appendInsertParameters.
                convertedQuery.append(parameterValues.get(paramQueryIndex));
                paramQueryIndex++;
            }
        }
        return convertedQuery.toString();
    }

    /**
     * Builds an query statement into Values clause by inserting the parameter
     * values
     *
     * @return insertValuesClause
     */
    public static String buildInsertQueryWithParameters(
        String inputQuery,
        Iterator<ExecutionContext> batchResultItr)
        throws ErrorException {
        String convertedQuery = null;
        // Form a String insert clause
        String batchQuery = null;
        int inputQueryLength = inputQuery.length();
        List<Integer> indexList = getIndexList(inputQuery);
        // A query without markers is returned as it is, and the iterator is not advanced.
        if (indexList.size() == 0) {
            return inputQuery;
        }
        // This call consumes the first context from the shared iterator, so the loop below starts
        // at the second row. Example: "INSERT INTO t VALUES (?, ?)" with rows (1,2) and (3,4)
        // becomes "INSERT INTO t VALUES (1, 2) ,(3,4)".
        batchQuery =
            buildQueryWithParameters(
                inputQuery,
                batchResultItr,
                inputQueryLength,
                indexList);
        // append values
        ArrayList<ParameterInputValue> inputs = new ArrayList<ParameterInputValue>();
        // inputs is reused across rows and cleared first, so each appended row holds only that
        // context's values.
        while (batchResultItr.hasNext()) {
            inputs.clear();
            ExecutionContext context = batchResultItr.next();
            for (int i = 0; i < context.getInputs().size(); i++) {
                inputs.add(context.getInputs().get(i));
            }
            convertedQuery =
                CoreUtils.appendInsertParameters(batchQuery, inputs, indexList);
            // Each pass builds on the text so far, so rows are appended in iterator order.
            batchQuery = convertedQuery;
        }
        return batchQuery;
    }

    /**
     * Builds an execute statement query by inserting the parameter values into the
     * execute statement query
     *
     * @return convertedQuery
     * @throws ErrorException
     */
    public static String buildQueryWithParameters(
        String inputQuery,
        Iterator<ExecutionContext> contexts)
        throws ErrorException {
        int inputQueryLength = inputQuery.length();
        List<Integer> indexList = getIndexList(inputQuery);
        // With no markers the query is returned unchanged and contexts is left unread.
        if (indexList.size() == 0) {
            return inputQuery;
        }
        // Only the first context is used; any further contexts stay on the iterator unread.
        String convertedQuery =
            buildQueryWithParameters(
                inputQuery,
                contexts,
                inputQueryLength,
                indexList);
        return convertedQuery;
    }

    /**
     * Fills the markers from the first context of the iterator and advances it by one. With an
     * exhausted iterator the input list stays empty, so the count check in buildBaseParameterQuery
     * throws unless indexList is empty too.
     */
    public static String buildQueryWithParameters(
        String inputQuery,
        Iterator<ExecutionContext> batchResultItr,
        int inputQueryLength,
        List<Integer> indexList)
        throws ErrorException {
        String convertedQuery;
        ArrayList<ParameterInputValue> inputs = new ArrayList<ParameterInputValue>();
        if (batchResultItr.hasNext()) {
            ExecutionContext context = batchResultItr.next();
            for (int i = 0; i < context.getInputs().size(); i++) {
                inputs.add(context.getInputs().get(i));
            }
        }
        convertedQuery =
            buildBaseParameterQuery(
                inputQuery,
                inputs,
                indexList,
                inputQueryLength);
        return convertedQuery;
    }

    /**
     * Builds an update statement query by inserting the parameter values into the
     * update statement query
     *
     * @return convertedQuery
     * @throws ErrorException
     */
    public static List<String> buildUpdateQueryWithParameters(
        String inputQuery,
        Iterator<ExecutionContext> batchResultItr)
        throws ErrorException {
        List<String> convertedQueryList = new ArrayList<String>();

        int inputQueryLength = inputQuery.length();
        List<Integer> indexList = getIndexList(inputQuery);
        // Without markers the result is a one-element list holding the query, whatever the
        // iterator holds.
        if (indexList.size() == 0) {
            convertedQueryList.add(inputQuery);
            return convertedQueryList;
        }

        ArrayList<ParameterInputValue> inputs = new ArrayList<ParameterInputValue>();
        // Produces one complete query per context, in iterator order, and an empty iterator yields
        // an empty list. Example: "UPDATE t SET a = ? WHERE id = ?" with rows (5,1) and (6,2)
        // yields "UPDATE t SET a = 5 WHERE id = 1" and "UPDATE t SET a = 6 WHERE id = 2".
        while (batchResultItr.hasNext()) {
            inputs.clear();
            ExecutionContext context = batchResultItr.next();
            for (int i = 0; i < context.getInputs().size(); i++) {
                inputs.add(context.getInputs().get(i));
            }
            // append values
            convertedQueryList.add(
                buildBaseParameterQuery(
                    inputQuery,
                    inputs,
                    indexList,
                    inputQueryLength));
        }

        return convertedQueryList;
    }

    /**
     * If the version string contains special chars for version (such as '-rc45'),
     * return the leading number part. Otherwise, returns the whole string as a number.
     */
    public static int extractPatchNumber(String patchNumString) {
        // Stays 0 when no leading digits can be found.
        int patchNum = 0;

        try {
            // Plain numbers such as 27 are returned directly from this parse.
            patchNum = Integer.parseInt(patchNumString);
        } catch (Exception e) {
            String patchNumTrimmed = "";
            // Keeps the digits before the first non-digit, so for 12-rc45 the scan stops at index
            // 2 and leaves 12. If the first character is not a digit, the kept prefix is empty and
            // 0 is returned. If every character is a digit, the first parse failed only because
            // the value is too large for int, the loop finds no cut, and the result is again 0.
            for (int i = 0; i < patchNumString.length(); i++) {
                if (!Character.isDigit(patchNumString.charAt(i))) {
                    patchNumTrimmed = patchNumString.substring(0, i);
                    break;
                }
            }

            if (!patchNumTrimmed.isEmpty()) {
                // This parse sits outside the try, so a digit prefix beyond int range, such as
                // 99999999999-rc1, throws out of the method.
                patchNum = Integer.parseInt(patchNumTrimmed);
            }
        }
        return patchNum;
    }

    /*
     * a static function for formatting a version string
     */
    public static String createDriverVersion(
        int majorVer,
        int minorVer,
        int patchVer,
        int hotFixVer) {
        // Each pattern pads with leading zeros: 00 gives at least two digits and 0000 at least
        // four. So 2, 6, 25, 1000 becomes 02.06.25.1000, and 1, 0, 3, 7 becomes 01.00.03.0007.
        // Wider numbers are printed in full, not cut.
        return MessageFormat
            .format(
                "{0,number,00}.{1,number,00}.{2,number,00}.{3,number,0000}",
                majorVer,
                minorVer,
                patchVer,
                hotFixVer);
    }

    /**
     * This returns the each parameter's position within the query.
     */
    public static List<Integer> getIndexList(String actualQuery)
        throws ErrorException {
        // Positions are 0-based character offsets into actualQuery in ascending order, which
        // buildBaseParameterQuery and isRegexpFunction both depend on.
        ArrayList<Integer> indexList = new ArrayList<Integer>();
        int start = 0;
        int len = actualQuery.length();
        // Get the positions of all the parameter markers
        boolean isSyntaxError =
            parseNativeQueryParameters(
                actualQuery,
                SQL_QUERY_PARAMETER_SIGN,
                start,
                len,
                indexList);
        /* Parameters found in a query with an unterminated literal or comment */
        if (indexList.size() != 0 && isSyntaxError) {
            // An unterminated literal, quoted name, bracket or comment fails the call only when
            // markers were found. A query without markers but with such text returns an empty
            // list, and the builders then pass it through unchanged.
            throw
                HiveJDBCCommonDriver
                    .s_HiveMessages
                    .createGeneralException(
                        HiveJDBCMessageKey
                            .HIVE_PARAMETER_QUERY_BUILD_ERR_NUM_OF_PARAMS_MUST_MATCH
                            .name(),
                        "Wrong parameter query format");
        }
        return indexList;
    }

    /**
     * This returns all bind parameter values.
     *
     * @return the ParameterValues
     */
    public static ArrayList<String> getParameterValues(
        ArrayList<ParameterInputValue> inputs,
        List<Integer> indexList)
        throws ErrorException {
        // Passes no query, so regexp detection is skipped and every string value gets the plain
        // escaping.
        return getParameterValues(inputs, false, null, indexList);
    }

    /**
     * This returns all bind parameter values.
     *
     * @return the ParameterValues
     */
    public static ArrayList<String> getParameterValues(
        ArrayList<ParameterInputValue> inputs,
        boolean isArrayBind,
        String originalQuery,
        List<Integer> parameterPosition)
        throws ErrorException {
        /* Hold the query values that will be used to replace '?' */
        ArrayList<String> parameterValues = new ArrayList<String>();

        // One flag per input, all false at first. isRegexpFunction may set a flag to true for a
        // marker that follows the word REGEXP. Flags are read by input index, so parameterPosition
        // should hold one position per input, as the count checks in the callers ensure.
        ArrayList<Boolean> regexpFuncFlags = new ArrayList<Boolean>();
        for (int i = 0; i < inputs.size(); i++) {
            regexpFuncFlags.add(false);
        }
        regexpFuncFlags =
            isRegexpFunction(originalQuery, regexpFuncFlags, parameterPosition);

        // Renders each input as SQL literal text in input order. Strings are escaped and
        // single-quoted, numbers and booleans use toString without quotes, and timestamps and
        // dates are wrapped in single quotes. Binary data becomes a hex literal, and a SQL NULL
        // leaves a null element.
        for (int i = 0; i < inputs.size(); i++) {
            String errMsgKey = "";
            // The type is read outside the try, so a failure here propagates without the
            // rewrapping below.
            short jdbctype =
                inputs.get(i).getMetadata().getTypeMetadata().getType();
            DataWrapper inputData;
            try {
                inputData = inputs.get(i).getData();

                // A missing DataWrapper is an error, unlike a null value inside a wrapper, which
                // each case below turns into a null element.
                if (null == inputData) {
                    errMsgKey =
                        HiveJDBCMessageKey
                            .HIVE_PARAMETER_QUERY_DATA_TYPE_ERR_NULL_DATA_TYPE
                            .name();
                    throw HiveJDBCCommonDriver
                        .s_HiveMessages
                        .createGeneralException(
                            errMsgKey,
                            "Parameter data type is null");
                }

                switch (jdbctype) {
                    case Types.VARCHAR:
                        if (null == inputData.getVarChar()) {
                            parameterValues.add(null);
                        } else {
                            String varcharString =
                                createParamValueForStringType(
                                    inputData.getVarChar(),
                                    isArrayBind,
                                    regexpFuncFlags.get(i));
                            parameterValues.add(varcharString);
                        }
                        break;

                    case Types.CHAR:
                        if (null == inputData.getChar()) {
                            parameterValues.add(null);
                        } else {
                            String characterString =
                                createParamValueForStringType(
                                    inputData.getChar(),
                                    isArrayBind,
                                    regexpFuncFlags.get(i));
                            parameterValues.add(characterString);
                        }
                        break;
                    case Types.LONGVARCHAR:
                        if (null == inputData.getLongVarChar()) {
                            parameterValues.add(null);
                        } else {
                            String longVarcharString =
                                createParamValueForStringType(
                                    inputData.getLongVarChar(),
                                    isArrayBind,
                                    regexpFuncFlags.get(i));
                            parameterValues.add(longVarcharString);
                        }
                        break;
                    case Types.INTEGER:
                        if (null == inputData.getInteger()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getInteger().toString());
                        }
                        break;
                    case Types.DECIMAL:
                        if (null == inputData.getDecimal()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getDecimal().toString());
                        }
                        break;
                    case Types.NUMERIC:
                        if (null == inputData.getNumeric()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getNumeric().toString());
                        }
                        break;
                    case Types.BIGINT:
                        if (null == inputData.getBigInt()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getBigInt().toString());
                        }
                        break;
                    case Types.DOUBLE:
                        if (null == inputData.getDouble()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getDouble().toString());
                        }
                        break;
                    case Types.FLOAT:
                        if (null == inputData.getFloat()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getFloat().toString());
                        }
                        break;
                    case Types.REAL:
                        if (null == inputData.getReal()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getReal().toString());
                        }
                        break;
                    case Types.BOOLEAN:
                        if (null == inputData.getBoolean()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getBoolean().toString());
                        }
                        break;
                    case Types.TIMESTAMP:
                        if (null == inputData.getTimestamp()) {
                            parameterValues.add(null);
                        } else {
                            StringBuilder timestamp = new StringBuilder();
                            timestamp
                                .append("\'")
                                .append(inputData.getTimestamp().toString())
                                .append("\'");
                            parameterValues.add(timestamp.toString());
                        }
                        break;
                    case Types.TINYINT:
                        if (null == inputData.getTinyInt()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getTinyInt().toString());
                        }
                        break;
                    case Types.SMALLINT:
                        if (null == inputData.getSmallInt()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getSmallInt().toString());
                        }
                        break;
                    case Types.BINARY:
                        if (null == inputData.getBinary()) {
                            parameterValues.add(null);
                        } else {
                            // Hex.encodeHexString emits two lowercase hex digits per byte, so the
                            // bytes 0x0A and 0xFF become X'0aff'.
                            parameterValues.add("X'" + Hex.encodeHexString(inputData.getBinary()) + "'");
                        }
                        break;
                    case Types.DATE:
                        if (null == inputData.getDate()) {
                            parameterValues.add(null);
                        } else {
                            StringBuilder date = new StringBuilder();
                            date
                                .append("\'")
                                .append(inputData.getDate().toString())
                                .append("\'");
                            parameterValues.add(date.toString());
                        }
                        break;
                    // Any JDBC type not listed above, such as NULL or LONGVARBINARY, is rejected.
                    default:
                        errMsgKey =
                            HiveJDBCMessageKey
                                .HIVE_PARAMETER_QUERY_DATA_TYPE_ERR_NON_SUPPORT_DATA_TYPE
                                .name();
                        throw HiveJDBCCommonDriver
                            .s_HiveMessages
                            .createGeneralException(
                                errMsgKey,
                                "Data Type not supported");
                }
            } catch (Exception e) {
                // Every failure, including the two ErrorExceptions raised above, is rebuilt here
                // with errMsgKey: the null-data or unsupported-type key when one was set,
                // otherwise the key as initialised. The original exception is kept as the cause.
                ErrorException ee =
                    HiveJDBCCommonDriver
                        .s_HiveMessages
                        .createGeneralException(errMsgKey, e.getMessage());
                ee.initCause(e);
                throw ee;
            }
        }

        return parameterValues;
    }

    /**
     * Check whether or not the column is a MAP, ARRAY, STRUCT and UNIONTYPE
     * complex value.
     */
    public static boolean isComplexType(IColumn currentColumn) {
        // Matches by case-insensitive prefix of the type name, so map<string,int> and array<int>
        // both count as complex. A null type name is treated as not complex.
        String hiveType = currentColumn.getTypeMetadata().getTypeName();
        if (null == hiveType) {
            return false;
        }

        if (hiveType
            .toUpperCase()
            .startsWith(CoreUtils.MAP_DATATYPE_TOKEN)
            || hiveType
                .toUpperCase()
                .startsWith(CoreUtils.ARRAY_DATATYPE_TOKEN)
            || hiveType
                .toUpperCase()
                .startsWith(CoreUtils.STRUCT_DATATYPE_TOKEN)
            || hiveType
                .toUpperCase()
                .startsWith(CoreUtils.UNION_DATATYPE_TOKEN)
            || hiveType
                .toUpperCase()
                .startsWith(CoreUtils.UNION_DATATYPE_TOKEN_HS2)) {
            return true;
        }

        return false;
    }

    /**
     * This function converts the name and label of every column in the given
     * ExecutionResults's metadata to lower case.
     */
    public static void modifyColumnNameToLowerCase(ExecutionResults executionResults)
        throws ErrorException {
        try {
            Iterator<ExecutionResult> resultItr =
                executionResults.getResultItr();

            while (resultItr.hasNext()) {
                ExecutionResult currentResult = resultItr.next();
                Object dsiExtResultSet = currentResult.getResult();

                // Only metadata-only result sets are changed. Other kinds of result pass through
                // unchanged, and so do columns that are not ColumnMetadata.
                if (dsiExtResultSet instanceof DSIMetadataOnlyResultSet) {
                    DSIMetadataOnlyResultSet mdResultSet =
                        (DSIMetadataOnlyResultSet) dsiExtResultSet;

                    for (IColumn column : mdResultSet.getSelectColumns()) {
                        if (column instanceof ColumnMetadata) {
                            // The label is overwritten with the lowercased name, so a label that
                            // differed from the name is lost. Example: a column named UserId gets
                            // the name and label userid.
                            String lowerCaseName = column.getName().toLowerCase();
                            ((ColumnMetadata) column).setLabel(lowerCaseName);
                            ((ColumnMetadata) column).setName(lowerCaseName);
                        }
                    }
                }
            }
        } catch (ErrorException e) {
            // ErrorExceptions pass through unchanged. Anything else is wrapped as a metadata
            // initialisation error with a fixed text, keeping the original as the cause.
            throw e;
        } catch (Exception e) {
            ErrorException ee =
                HiveJDBCCommonDriver
                    .s_HiveMessages
                    .createGeneralException(
                        HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR
                            .name(),
                        "cannot initial the metadata");
            ee.initCause(e);
            throw ee;
        }
    }

    /**
     * Parse the subname portion of the Data Source URI.
     */
    public static boolean parseSubName(
        String subName,
        Properties connProps) {

        // Rewrites connProps in place from a subname. For //host1:10000/default;AuthMech=3;UID=u,
        // the first entry has no '=' and gives Host=host1, Port=10000 and ConnSchema=default, and
        // the remaining entries give AuthMech=3 and UID=u. Returns false and leaves connProps
        // untouched when the subname is null, empty, lacks the leading // or has nothing after it.
        String connSearchToken = HOST_DELIMITER;
        // //Host1:port1/schema1;key1=value1;key2=value2;

        if (null == subName
            || 0 == subName.length()
            || !subName.startsWith(HOST_DELIMITER)) {
            return false;
        }

        // The // check runs before trim, so leading whitespace makes the call return false.
        // Trailing whitespace is removed here.
        subName = subName.trim().substring(HOST_DELIMITER.length());

        if (0 == subName.length()) {
            /* Nothing to process */
            return false;
        }

        String[] connKeyValues;

        // Keys compare case-insensitively, so UID and uid are one entry. A later entry replaces
        // the value, but the key keeps the spelling it was first stored with.
        TreeMap<String, String> connNewProps =
            new TreeMap<String, String>(
                String.CASE_INSENSITIVE_ORDER);
        // Hosts must be listed at beginning of Data Source Name
        connKeyValues = subName.split(KEY_VALUE_DELIMITER);

        for (int i = 0; i < connKeyValues.length; i++) {
            // Only a first entry without '=' is read as host data. If the subname starts straight
            // with key=value pairs, no Host, Port or ConnSchema is set.
            if (i == 0 && !connKeyValues[i].contains(VALUE_DELIMITER)) {
                String connStrings[] = {"Host", "Port", "ConnSchema"};
                String hostPort[] = connKeyValues[0].split(PORT_DELIMITER);
                String port = null;
                String host = null;
                // A '/' before any ':' means host and schema with no port, so host1/db gives
                // Host=host1 and ConnSchema=db.
                String hostTemp[] = hostPort[0].split(SCHEMA_SEPERATOR);
                connNewProps.put(connStrings[0].trim(), hostTemp[0]);
                if (hostTemp.length == 2)
                    connNewProps.put(connStrings[2].trim(), hostTemp[1]);
                else if (hostPort.length == 2) {
                    // host:port/schema supplies all three parts. host:port alone stores Port and
                    // sets ConnSchema to the text NULL.
                    String portTemp[] = hostPort[1].split(SCHEMA_SEPERATOR);
                    if (null == portTemp || portTemp.length != 2) {
                        if (null != portTemp) {
                            connNewProps.put(connStrings[1].trim(), portTemp[0]);
                            connNewProps.put(connStrings[2].trim(), "NULL");
                        }
                        // Ends the work for entry 0, so the loop moves on to the key/value pairs.
                        continue;
                    }
                    connNewProps.put(connStrings[1].trim(), portTemp[0]);
                    connNewProps.put(connStrings[2].trim(), portTemp[1]);
                }

            } else {
                connSearchToken = connKeyValues[i];
                if (connSearchToken.length() > 0) {
                    /*
                     * Skip a leading colon on the entry.
                     */
                    if (':' == connSearchToken.charAt(0)) {
                        connSearchToken = connSearchToken.substring(1);
                    }
                    // Splitting with a limit of 2 keeps any further '=' in the value, so a=b=c
                    // maps a to b=c. An entry without '=' stores the key with an empty value, and
                    // empty entries from ;; are ignored. Keys are trimmed, values are not.
                    String[] kv = connSearchToken.split(VALUE_DELIMITER, 2);
                    if (2 > kv.length) {
                        connNewProps.put(kv[0].trim(), "");
                    } else {
                        connNewProps.put(kv[0].trim(), kv[1]);
                    }
                }
            }
        }

        /*
         * If there is a user gss credential in the JDBC Properties, register it
         * and put its id in the name map.
         */
        Object gssObject = connProps.get("userGSSCredential");
        // The credential object is registered through HiveCommonGSSCredentialMap, and only the
        // returned id is kept with the string properties. The raw object is removed from connProps
        // whether or not it was a GSSCredential.
        if (null != gssObject && gssObject instanceof GSSCredential) {
            connNewProps
                .put( "userGSSCredentialID",
                    HiveCommonGSSCredentialMap.put((GSSCredential) gssObject));
        }
        connProps.remove("userGSSCredential");

        // Place properties set via string into the connection properties.
        for (Enumeration e = connProps.keys(); e.hasMoreElements();) {
            // Caller-supplied properties fill in only the keys the subname did not set, so a
            // subname value wins over the same key in connProps.
            String key = (String) e.nextElement();
            if (!connNewProps.containsKey(key)) {
                connNewProps.put(key.trim(), connProps.getProperty(key));
            }
        }
        // connProps ends up holding exactly the merged map.
        connProps.clear();
        connProps.putAll(connNewProps);

        return true;
    }

    /*
     * Posts a warning built from the message of the given exception.
     */
    public static void postWarning(
        Exception ex,
        IWarningListener src,
        WarningCode sqlState,
        int errorCode,
        String logMessage,
        ILogger logger,
        boolean shouldLog) {
        // Loading the message first lets getMessage return text resolved from the driver's message
        // source and locale. That text becomes the only argument of the warning.
        if (ex instanceof ErrorException) {
            ((ErrorException) ex)
                .loadMessage(
                    DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
        }

        WarningsUtils
            .postWarning(
                new Warning(
                    sqlState,
                    errorCode,
                    logMessage,
                    new String[] {ex.getMessage()}),
                src,
                logger,
                shouldLog);
    }

    /*
     * Posts a warning built from the given prefix and the message of the given
     * exception.
     */
    public static void postWarning(
        Exception ex,
        IWarningListener src,
        WarningCode sqlState,
        int errorCode,
        String logMessage,
        String reasonAppend,
        ILogger logger,
        boolean shouldLog) {
        // Works like the other overload, except that reasonAppend is placed directly before the
        // message with no separator added.
        if (ex instanceof ErrorException) {
            ((ErrorException) ex)
                .loadMessage(
                    DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
        }

        WarningsUtils
            .postWarning(
                new Warning(
                    sqlState,
                    errorCode,
                    logMessage,
                    new String[] {reasonAppend + ex.getMessage()}),
                src,
                logger,
                shouldLog);
    }

    /**
     * This function removes any columns with a complex data type from the given
     * ExecutionResults's metadata.
     */
    public static void removeComplexColumns(ExecutionResults executionResults)
        throws ErrorException {
        try {
            Iterator<ExecutionResult> resultItr =
                executionResults.getResultItr();

            while (resultItr.hasNext()) {
                ExecutionResult currentResult = resultItr.next();
                Object dsiExtResultSet = currentResult.getResult();

                // Each metadata-only result set has its complex columns removed from its select
                // list in place. Other results are left alone.
                if (dsiExtResultSet instanceof DSIMetadataOnlyResultSet) {
                    DSIMetadataOnlyResultSet mdResultSet =
                        (DSIMetadataOnlyResultSet) dsiExtResultSet;

                    List<? extends IColumn> columns =
                        mdResultSet.getSelectColumns();
                    removeComplexColumns(columns);
                }
            }
        } catch (ErrorException e) {
            // Unlike in modifyColumnNameToLowerCase, the wrapped error carries the original
            // exception's message.
            throw e;
        } catch (Exception e) {
            ErrorException ee =
                HiveJDBCCommonDriver
                    .s_HiveMessages
                    .createGeneralException(
                        HiveJDBCMessageKey.HIVE_METADATA_INITIALIZATION_ERR
                            .name(),
                        e.getMessage());
            ee.initCause(e);
            throw ee;
        }
    }

    /**
     * This function removes any columns with a complex data type from the given
     * list of columns.
     */
    public static void removeComplexColumns(List<? extends IColumn> columnsList)
        throws ErrorException {
        // Removal goes through the iterator, so the list must support Iterator.remove and is
        // changed in place.
        Iterator columnsItr = columnsList.iterator();
        IColumn currentColumn;

        // Remove any metadata about complex columns.
        while (columnsItr.hasNext()) {
            currentColumn = (IColumn) columnsItr.next();
            if (isComplexType(currentColumn)) {
                columnsItr.remove();
            }
        }

        // If no columns are left, including when the list was empty to begin with, an error is
        // raised instead of returning an empty select list.
        if (0 == columnsList.size()) {
            // All the select list columns are complex columns.
            throw
                HiveJDBCCommonDriver
                    .s_HiveMessages
                    .createGeneralException(
                        HiveJDBCMessageKey
                            .IMPALA_EMPTY_SELECT_LIST_DUE_TO_COMPLEX_COLUMNS_ONLY
                            .name());
        }
    }

    /**
     * Sets a bigdecimal object within a SPreparedStatement.
     */
    public static boolean setBigDecimalObject(
        SPreparedStatement stmt,
        int i,
        Object value,
        HiveJDBCSettings hiveSetting)
        throws SQLException {

        // Returns false for any value that is not a BigDecimal, so the caller can bind it another
        // way. Returns true when the value was bound here.
        if (value instanceof BigDecimal) {
            int scale = ((BigDecimal) value).scale();

            // Example: 1.25 has scale 2 and is bound as DECIMAL with scale 2. A value with scale
            // 40 is bound as DOUBLE with the connection's m_decimalColumnScale, or with 10 when no
            // settings are given.
            if (scale <= BIG_DECIMAL_SCALE) {
                /* Set the scale of the BigDecimal instance. */
                stmt.setObject(i, value, java.sql.Types.DECIMAL, scale);
            } else {
                /*
                 * The BigDecimal object has a scale that we don't support,
                 * convert it to a double.
                 */
                short sc = 10;

                if (null != hiveSetting) {
                    sc = hiveSetting.m_decimalColumnScale;
                }
                stmt.setObject(i, value, java.sql.Types.DOUBLE, sc);
            }
            return true;
        }

        return false;
    }

    /**
     * Sets a bigdecimal object within a SPreparedStatement.
     */
    public static boolean setBigDecimalObject(
        SPreparedStatement stmt,
        int i,
        Object value,
        int targetSqlType,
        HiveJDBCSettings hiveSetting)
        throws SQLException {

        if (value instanceof BigDecimal) {
            // Binds with the caller's target type whatever the value's own scale. The scale
            // argument is always m_decimalColumnScale, or 10 without settings.
            short sc = 10;

            if (null != hiveSetting) {
                sc = hiveSetting.m_decimalColumnScale;
            }
            stmt.setObject(i, value, targetSqlType, sc);
            return true;
        }

        return false;
    }

    /**
     * This method takes a string value and creates the string one that can be
     * used for creating a prepared statement as a parameter. If isArrayBind flag
     * is TRUE, then we create CAST(string AS char(size)) or CAST(string AS
     * varchar(size)), which is used in Array Insert. Strings up to 255
     * characters are cast to CHAR, longer ones up to 65535 characters to
     * VARCHAR.
     *
     * @param varCharString
     * @param isArrayBind
     * @param isRegexpFunc
     */
    private static String createParamValueForStringType(
        String varCharString,
        boolean isArrayBind,
        boolean isRegexpFunc) {
        StringBuilder value = new StringBuilder();
        String escapedStr = "";
        // For a regexp operand, each listed regex metacharacter, the backslash included, gets a
        // backslash in front. So a.b becomes a\.b and the pattern matches a literal dot.
        if (isRegexpFunc) {
            // * Escape some characters:
            // * = ! < > : - ! . [ ] { } ( ) ' * + ? | ^ $ \
            escapedStr =
                varCharString
                    .replaceAll("[\\=\\!\\<\\>\\:\\-\\!\\'\\.\\[\\]\\{\\}\\(\\)\\*\\+\\?\\|\\^\\$\\\\]", "\\\\$0");
        } else {
            // Otherwise only the single quote and the backslash are escaped, so it's becomes it\'s
            // and the value cannot end the surrounding quotes early.
            escapedStr = varCharString.replaceAll("[\\'\\\\]", "\\\\$0");
        }
        // Lengths are measured after escaping. Array binds up to VARCHAR_MAX_LENGTH get a CAST,
        // while longer values and non-array binds stay plain quoted literals.
        boolean isVarChar =
            isArrayBind && (escapedStr.length() <= VARCHAR_MAX_LENGTH);
        if (isVarChar) {
            value.append("CAST(");
        }
        value.append("'").append(escapedStr).append("'");
        if (isVarChar) {
            // Example: an array-bound abc gives CAST('abc' AS CHAR(3)), and a 300-character value
            // gives AS VARCHAR(300).
            if (escapedStr.length() <= CHAR_MAX_LENGTH) {
                value.append(" AS CHAR(");
            } else {
                value.append(" AS VARCHAR(");
            }
            // A length of at least 1 is always written, so an empty value becomes CAST('' AS
            // CHAR(1)).
            if (escapedStr.isEmpty()) {
                value.append(1);
            } else {
                value.append(escapedStr.length());
            }
            value.append("))");
        }
        return value.toString();
    }

    /**
     * This function collects the position of each instance of the parameter
     * marker into indexList. Quoted literals, bracketed literals, back quoted
     * text and comments are skipped.
     *
     * @return isSyntaxError
     */
    private static boolean parseNativeQueryParameters(
        String nativeQuery,
        char parameterSign,
        int start,
        int len,
        ArrayList<Integer> indexList) {
        // Scans once from start to len. Each skipping case moves start onto the closing delimiter,
        // or onto the newline or '*' that ends a comment. The shared step below then moves past
        // it, so characters inside a skipped span are never checked for the marker.
        boolean isSyntaxError = false;
        while (start < len) {
            switch (nativeQuery.charAt(start)) {
                // Example: in WHERE a = '?' AND b = ? only the second marker is recorded, because
                // the scan jumps from the opening quote straight to the closing one. A doubled
                // quote, as in 'it''s', is read as two adjacent literals that cover the same span.
                case '\'': /* escape char for String */
                    int indexNext =
                        nativeQuery.substring(start + 1, len).indexOf('\'');
                    if (indexNext != -1) {
                        start += indexNext + 1;
                    } else {
                        // When the closing delimiter is missing, start stays where it is, the scan
                        // moves on one character and keeps recording markers. The flag then makes
                        // getIndexList reject the query if any markers were found.
                        isSyntaxError = true;
                    }
                    break;
                case '"': /* escape char for String */
                    indexNext =
                        nativeQuery.substring(start + 1, len).indexOf('\"');
                    if (indexNext != -1) {
                        start += indexNext + 1;
                    } else {
                        isSyntaxError = true;
                    }
                    break;
                /* skip Bracketed literal */
                case '[':
                    // The search starts at the bracket itself, not one past it, so start lands
                    // exactly on the ']'.
                    indexNext = nativeQuery.substring(start, len).indexOf("]");
                    if (indexNext != -1) {
                        start += indexNext;
                    } else {
                        isSyntaxError = true;
                    }
                    break;
                /* skip back quoted text */
                case '`':
                    indexNext =
                        nativeQuery.substring(start + 1, len).indexOf("`");
                    if (indexNext != -1) {
                        start += indexNext + 1;
                    } else {
                        isSyntaxError = true;
                    }
                    break;
                case '-':
                    // A single '-' is an ordinary character, and only '--' starts a line comment,
                    // which ends at the next newline. A comment on the last line with no newline
                    // sets the error flag.
                    if (start + 1 < len && nativeQuery.charAt(start + 1) == '-') {
                        indexNext =
                            nativeQuery.substring(start, len).indexOf("\n");
                        if (indexNext != -1) {
                            start += indexNext;
                        } else {
                            isSyntaxError = true;
                        }
                    }
                    break;
                case '/': /* skip block comment */
                    if (start + 2 < len && nativeQuery.charAt(start + 1) == '*') {
                        indexNext =
                            nativeQuery.substring(start, len).indexOf("*/");
                        if (indexNext != -1) {
                            start += indexNext;
                        } else {
                            isSyntaxError = true;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Runs after the switch, so the character at start is either the original one or the
            // delimiter just skipped to. A delimiter is never the marker, so only '?' characters
            // outside skipped spans are added.
            if (nativeQuery.charAt(start) == parameterSign) {
                indexList.add(start);
                start += 1;
            } else {
                start++;
            }
        }
        return isSyntaxError;
    }
    /**
     * Marks which markers are the right-hand operand of REGEXP by looking at the last
     * space-separated word before each one; flags[i] belongs to the marker at position.get(i).
     * Example: in WHERE c REGEXP ? the marker is at 15, the text before it trims to WHERE c
     * REGEXP, and the word after its last space is REGEXP, so that flag becomes true.
     */
    private static ArrayList<Boolean> isRegexpFunction(
        String query,
        ArrayList<Boolean> flags,
        List<Integer> position) {
        if (null == query)
            return flags;
        // Positions refer to the untrimmed query, so only the cut-off part is trimmed
        String queryPrefix = query;
        if (null == position)
            return flags;

        String subString = "";
        // Walks the markers from last to first and shortens queryPrefix each time. Because
        // positions ascend, each earlier position still points at the same characters of the
        // shortened prefix.
        for (int i = position.size() - 1; i >= 0; i--) {
            queryPrefix = queryPrefix.substring(0, position.get(i));
            subString = queryPrefix.trim();
            // When the trimmed prefix holds no space, lastIndexOf gives -1 and substring throws.
            // The flags are then returned as they stand, so this marker and every earlier one stay
            // false.
            try {
                subString =
                    subString.substring(subString.lastIndexOf(" ")).trim();
            } catch (IndexOutOfBoundsException e) {
                return flags;
            }
            // The whole word must equal REGEXP, ignoring case. Text such as REGEXP(? leaves the
            // flag false, because the word found is REGEXP(.
            if (subString.equalsIgnoreCase("regexp")) {
                flags.set(i, true);
            }
        }
        return flags;
    }

    public static String redactQuery(String actualQuery,
        HiveJDBCSettings connSettings) {
        // Cuts the query to m_errMsgAndLogQueryRedactIndex characters and marks the cut with ***,
        // unless the setting is LOG_INDEX_SHOW_ALL or the query is no longer than that. Example:
        // with an index of 10, a 30-character query becomes its first 10 characters followed by
        // ***, while a 10-character query is returned unchanged.
        if ( (connSettings.m_errMsgAndLogQueryRedactIndex < actualQuery
            .length())
            && (connSettings.m_errMsgAndLogQueryRedactIndex != (LOG_INDEX_SHOW_ALL))) {
            return actualQuery.substring(0,
                connSettings.m_errMsgAndLogQueryRedactIndex).concat("***");
        } else {
            return actualQuery;
        }
    }

    /**
     * The function returns the arraylist of TSparksParameter object created from the
     * prepared statement execute query and input parameters.
     */
    public static List<TSparkParameter> getParameterList(String query,
        ExecutionContext context) throws ErrorException {
        List<TSparkParameter> parameters = new ArrayList<TSparkParameter>();
        List<Integer> indexes = getIndexList(query);
        // Unlike the text builders, a query without markers is an error here, because there is
        // nothing to bind.
        if (indexes.size() == 0) {
            throw HiveJDBCCommonDriver
                .s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey
                        .HIVE_PARAMETER_QUERY_BUILD_ERR_WRONG_QUERY_FORMAT
                        .name(),
                    "Parameters not found in the query.");
        } else {
            ArrayList<ParameterInputValue> inputs =
                new ArrayList<ParameterInputValue>();
            for (int i = 0; i < context.getInputs().size(); i++) {
                inputs.add(context.getInputs().get(i));
            }
            // Each marker needs exactly one input, checked before any TSparkParameter is created.
            if (indexes.size() != inputs.size()) {
                throw HiveJDBCCommonDriver
                    .s_HiveMessages
                    .createGeneralException(
                        HiveJDBCMessageKey
                            .HIVE_PARAMETER_QUERY_BUILD_ERR_WRONG_QUERY_FORMAT
                            .name(),
                        "Number of parameters does not match");
            }
            // Values are raw strings without quotes or escaping, since the server receives each
            // value together with its type rather than as SQL text.
            ArrayList<String> parameterValues =
                getParameterValuesAsString(inputs);
            // Values are looked up by the input's parameter number minus one, while the list is in
            // input order. The two agree when the nth input carries number n, so parameter number
            // 2 reads the second value.
            for (ParameterInputValue input : inputs) {
                TSparkParameter parameter = new TSparkParameter();
                parameter
                    .setOrdinal(input.getMetadata().getParameterNumber());
                // The type name comes from GetParameterTypeAsString, which returns null for any
                // type it does not list.
                parameter.setType(GetParameterTypeAsString(input));
                TSparkParameterValue parameterValue = new TSparkParameterValue();
                // A null value leaves the parameter without a TSparkParameterValue, so it carries
                // only its ordinal and type.
                if (parameterValues.get(input.getMetadata().getParameterNumber() - 1) != null) {
                    parameterValue
                        .setStringValue(parameterValues.get(input.getMetadata().getParameterNumber() - 1).toString());
                    parameter.setValue(parameterValue);
                }

                parameters.add(parameter);
            }
        }
        return parameters;
    }

    /**
     * This method returns the type of parameters ( type and scale)
     * used in the query
     */
    private static String GetParameterTypeAsString(ParameterInputValue input)
        throws ErrorException {
        // CHAR, VARCHAR and LONGVARCHAR all map to STRING, NULL maps to VOID, and DECIMAL and
        // NUMERIC carry a precision and scale taken from the value. Any other type, REAL and
        // BINARY included, yields null.
        switch (input
            .getMetadata().getTypeMetadata().getType()) {
            case Types.NULL:
                return new String(PARAMETER_QUERY_TYPE_VOID);
            case Types.VARCHAR:
                return new String(PARAMETER_QUERY_TYPE_STRING);
            case Types.INTEGER:
                return new String(PARAMETER_QUERY_TYPE_INTEGER);
            case Types.DECIMAL:
                return getPrecisionAndScale(input, Types.DECIMAL);
            case Types.NUMERIC:
                return getPrecisionAndScale(input, Types.NUMERIC);
            case Types.BIGINT:
                return new String(PARAMETER_QUERY_TYPE_BIGINT);
            case Types.DOUBLE:
                return new String(PARAMETER_QUERY_TYPE_DOUBLE);
            case Types.FLOAT:
                return new String(PARAMETER_QUERY_TYPE_FLOAT);
            case Types.BOOLEAN:
                return new String(PARAMETER_QUERY_TYPE_BOOLEAN);
            case Types.TIMESTAMP:
                return new String(PARAMETER_QUERY_TYPE_TIMESTAMP);
            case Types.TINYINT:
                return new String(PARAMETER_QUERY_TYPE_TINYINT);
            case Types.SMALLINT:
                return new String(PARAMETER_QUERY_TYPE_SMALLINT);
            case Types.DATE:
                return new String(PARAMETER_QUERY_TYPE_DATE);
            case Types.CHAR:
                return new String(PARAMETER_QUERY_TYPE_STRING);
            case Types.LONGVARCHAR:
                return new String(PARAMETER_QUERY_TYPE_STRING);

            default:
                return null;
        }
    }

    /**
     * Builds DECIMAL(p,s) from the bound value, with p as max(precision, scale) because BigDecimal
     * reports a precision smaller than its scale for small fractions. So 0.001, with precision 1
     * and scale 3, gives DECIMAL(3,3), while 123.45 gives DECIMAL(5,2).
     */
    private static String getPrecisionAndScale(ParameterInputValue input, int type)
        throws ErrorException {
        try {
            StringBuilder typeInfo = new StringBuilder();
            if (type == Types.DECIMAL) {
                // A DECIMAL input without a value gets the bare DECIMAL name. NUMERIC makes the
                // same check through isNull.
                if (input.getData().getDecimal() != null) {
                    typeInfo.append(PARAMETER_QUERY_TYPE_DECIMAL).append(BRACKET_TOKEN)
                        .append(Math.max(input.getData().getDecimal().precision(), input.getData().getDecimal().scale()))
                        .append(COMMA)
                        .append(input.getData().getDecimal().scale())
                        .append(CLOSE_BRACKET);
                } else {
                    return CoreUtils.DECIMAL_DATATYPE_TOKEN;
                }
            } else if (type == Types.NUMERIC) {
                if (input.getData().isNull()) {
                    return PARAMETER_QUERY_TYPE_DECIMAL;
                } else {
                    typeInfo.append(PARAMETER_QUERY_TYPE_DECIMAL).append(BRACKET_TOKEN)
                        .append(Math.max(input.getData().getNumeric().precision(), input.getData().getNumeric().scale()))
                        .append(COMMA)
                        .append(input.getData().getNumeric().scale())
                        .append(CLOSE_BRACKET);
                }
            } else {
                // Only the two decimal JDBC types are handled, and GetParameterTypeAsString calls
                // this method only for those two.
                String errMsgKey =
                    HiveJDBCMessageKey
                        .HIVE_PARAMETER_QUERY_DATA_TYPE_ERR_NON_SUPPORT_DATA_TYPE
                        .name();
                throw HiveJDBCCommonDriver
                    .s_HiveMessages
                    .createGeneralException(
                        errMsgKey,
                        "Data Type not supported");
            }
            return new String(typeInfo);
        } catch (Exception e) {
            // Every exception, including the unsupported-type one just above, is rewrapped with a
            // fixed text in the key position and the original exception as the cause.
            ErrorException ee =
                HiveJDBCCommonDriver
                    .s_HiveMessages
                    .createGeneralException(
                        "Got the error while reading the Decimal data.",
                        e.getMessage());
            ee.initCause(e);
            throw ee;
        }
    }

    /**
     * This returns all bind parameter values as plain strings.
     *
     * @return the ParameterValues
     */
    public static ArrayList<String> getParameterValuesAsString(
        ArrayList<ParameterInputValue> inputs) throws ErrorException {
        /* Hold the query values that will be used to replace '?' */
        ArrayList<String> parameterValues = new ArrayList<String>();

        // Uses the same type dispatch and error wrapping as getParameterValues, but leaves values
        // unescaped and unquoted. A string stays as it is and a date is its plain toString text,
        // because getParameterList sends them as typed parameters instead of splicing them into
        // SQL. A SQL NULL gives a null element.
        for (int i = 0; i < inputs.size(); i++) {
            String errMsgKey = "";
            short jdbctype = inputs.get(i).getMetadata().getTypeMetadata()
                .getType();
            DataWrapper inputData;
            try {
                inputData = inputs.get(i).getData();

                if (null == inputData) {
                    errMsgKey =
                        HiveJDBCMessageKey.HIVE_PARAMETER_QUERY_DATA_TYPE_ERR_NULL_DATA_TYPE
                            .name();
                    throw HiveJDBCCommonDriver.s_HiveMessages
                        .createGeneralException(errMsgKey,
                            "Parameter data type is null");
                }

                switch (jdbctype) {
                    case Types.VARCHAR:
                        if (null == inputData.getVarChar()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getVarChar());
                        }
                        break;

                    case Types.CHAR:
                        if (null == inputData.getChar()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getChar());
                        }
                        break;
                    case Types.LONGVARCHAR:
                        if (null == inputData.getLongVarChar()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getLongVarChar());
                        }
                        break;
                    case Types.INTEGER:
                        if (null == inputData.getInteger()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(Long.toString(inputData.getInteger()
                                .longValue()));
                        }
                        break;
                    case Types.DECIMAL:
                        if (null == inputData.getDecimal()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getDecimal().toString());
                        }
                        break;
                    case Types.NUMERIC:
                        if (null == inputData.getNumeric()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getNumeric().toString());
                        }
                        break;
                    case Types.BIGINT:
                        if (null == inputData.getBigInt()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getBigInt().toString());
                        }
                        break;
                    case Types.DOUBLE:
                        if (null == inputData.getDouble()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getDouble().toString());
                        }
                        break;
                    case Types.FLOAT:
                        if (null == inputData.getFloat()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getFloat().toString());
                        }
                        break;
                    case Types.REAL:
                        if (null == inputData.getReal()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getReal().toString());
                        }
                        break;
                    case Types.BOOLEAN:
                        if (null == inputData.getBoolean()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getBoolean().toString());
                        }
                        break;
                    case Types.TIMESTAMP:
                        if (null == inputData.getTimestamp()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getTimestamp()
                                .toString());
                        }
                        break;
                    case Types.TINYINT:
                        if (null == inputData.getTinyInt()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues
                                .add(inputData.getTinyInt().toString());
                        }
                        break;
                    case Types.SMALLINT:
                        if (null == inputData.getSmallInt()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getSmallInt()
                                .toString());
                        }
                        break;
                    case Types.BINARY:
                        if (null == inputData.getBinary()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues
                                .add(inputData.getBinary().toString());
                        }
                        break;
                    case Types.DATE:
                        if (null == inputData.getDate()) {
                            parameterValues.add(null);
                        } else {
                            parameterValues.add(inputData.getDate().toString());
                        }
                        break;
                    // Types outside this list, such as NULL, are rejected, so getParameterList
                    // fails before it builds any parameter for such an input.
                    default:
                        errMsgKey =
                            HiveJDBCMessageKey.HIVE_PARAMETER_QUERY_DATA_TYPE_ERR_NON_SUPPORT_DATA_TYPE
                                .name();
                        throw HiveJDBCCommonDriver.s_HiveMessages
                            .createGeneralException(errMsgKey,
                                "Data Type not supported");
                }
            } catch (Exception e) {
                // As in getParameterValues, any failure inside the try is rebuilt with the key
                // chosen above and the original exception as the cause.
                ErrorException ee =
                    HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        errMsgKey, e.getMessage());
                ee.initCause(e);
                throw ee;
            }
        }

        return parameterValues;
    }
}
