package com.nortevik.client.hivecommon;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;

/**
 * Base for server version helpers. It supplies version comparison and protocol checks, and answers
 * false for every optional feature except comments from the GetTables API, so subclasses override
 * only what their server supports.
 */
public abstract class AbstractServerVersionUtils implements IServerVersionUtils {

    /**
     * Return the highest client protocol version that is supported by this driver.
     */
    public TProtocolVersion getHighestClientProtocol() {
        // Upper bound used by isSupportedProtocol and by the OpenSession retry after the server
        // rejects an unset client protocol.
        return TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6;
    }

    /**
     * Return the version-specific prefix for the name of this driver. If a driver
     * has no version-specific prefix, then return null.
     */
    public String getDriverNamePrefix() {
        return null;
    }

    /**
     * Check if the first version is greater than or equal to the second version.
     */
    public boolean greaterThanOrEqualTo(IServerVersion thisVersion, IServerVersion otherVersion) {
        /// Getting the major, minor and patch numbers of the server.
        int[] parseResult = parseServerVersionParts(thisVersion);
        // Both versions go through the same parser, so missing parts count as 0 on both sides.
        int serverSoftwareMajor = parseResult[MAJOR_ARR_IDX];
        int serverSoftwareMinor = parseResult[MINOR_ARR_IDX];
        int serverSoftwarePatch = parseResult[PATCH_ARR_IDX];

        parseResult = parseServerVersionParts(otherVersion);
        int comparedMajor = parseResult[MAJOR_ARR_IDX];
        int comparedMinor = parseResult[MINOR_ARR_IDX];
        int comparedPatch = parseResult[PATCH_ARR_IDX];

        // The parts are compared in order, major first. For example 2.4.1 against 2.3.9 is true
        // because the minor part decides. Equal versions return true.
        boolean isMajorSupported  = serverSoftwareMajor > comparedMajor;
        boolean isMinorSupported  = serverSoftwareMajor == comparedMajor && serverSoftwareMinor > comparedMinor;
        boolean isPatchSupported  = serverSoftwareMajor == comparedMajor && serverSoftwareMinor == comparedMinor
                && serverSoftwarePatch >= comparedPatch;

        return isMajorSupported || isMinorSupported || isPatchSupported;
    }

    public boolean isSupportedProtocol(TProtocolVersion protocolVersion) {
        // Enum compareTo follows declaration order, so any protocol declared at or before the
        // highest client protocol counts as supported.
        return protocolVersion.compareTo(getHighestClientProtocol()) <= 0;
    }

    /**
     * Parse the server version into its integral components to make a few comparisons easier.
     * @return array where the version has been parsed into [major, minor, patch].
     */
    private int[] parseServerVersionParts(IServerVersion serverVersion) {
        // Example: the name "V_2_4_1" splits into ["V", "2", "4", "1"]. Token 0 is skipped and the
        // rest fill [2, 4, 1]. "AUTO" and missing tokens leave 0, and a non-numeric token throws
        // NumberFormatException.
        int[] parseResult  = new int[3];
        String serverSwVersion = serverVersion.name();
        if (!serverSwVersion.equals("AUTO")) {
            String[] tokens    = serverSwVersion.split("_");
            if (tokens.length > MAJOR_VERSION_IDX) {
                parseResult[MAJOR_ARR_IDX] = Integer.parseInt(tokens[MAJOR_VERSION_IDX]);
            }
            if (tokens.length > MINOR_VERSION_IDX) {
                parseResult[MINOR_ARR_IDX] = Integer.parseInt(tokens[MINOR_VERSION_IDX]);
            }
            if (tokens.length > PATCH_VERSION_IDX) {
                parseResult[PATCH_ARR_IDX] = Integer.parseInt(tokens[PATCH_VERSION_IDX]);
            }

        }
        return parseResult;
    }

    /**
     * Slots in the array returned by parseServerVersionParts.
     */
    static int MAJOR_ARR_IDX = 0;
    static int MINOR_ARR_IDX = 1;
    static int PATCH_ARR_IDX = 2;

    /**
     * Positions in the split enum name. Position 0 holds the text before the first underscore and
     * is never read.
     */
    static int MAJOR_VERSION_IDX = 1;
    static int MINOR_VERSION_IDX = 2;
    static int PATCH_VERSION_IDX = 3;


    /**
     * Default implementation that delegates to the overload taking a logger, passing no logger.
     */
    @Override
    public IServerVersion parseServerVersion(String versionNumber) {
        return parseServerVersion(versionNumber, null);
    }

    @Override
    public boolean supportsQuarterFunction(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsMonthNameFunction(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsWeekFunction(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsLeftFunction(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsRightFunction(IServerVersion version) {
        return false;
    }

    @Override
    public boolean shouldMapUnknownTypeToVarchar(HiveJDBCSettings connSettings) {
        return false;
    }

    @Override
    public boolean supportsUnsetClientProtocol() {
        return false;
    }

    @Override
    public boolean supportsGetTablesAPIComments(IServerVersion version) {
        return true;
    }

    @Override
    public boolean supportsDMLResults() {
        return false;
    }

    @Override
    public boolean supportsQualifiedTypeNames(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsAsyncModeForMetadataOperation(HiveJDBCSettings connSettings) {
        return false;
    }

    @Override
    public boolean supportsNativeModeParameterizedQuery(HiveJDBCSettings connSettings) {
        return false;
    }

    @Override
    public boolean supportsTypeVariant(HiveJDBCSettings connSettings) {
        return false;
    }

    @Override
    public boolean supportsTypeVoid(HiveJDBCSettings connSettings) {
        return false;
    }

    @Override
    public boolean supportsTypeTimeStamp_NTZ(HiveJDBCSettings connSettings) {
        return false;
    }
}
