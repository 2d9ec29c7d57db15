package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.hivecommon.HttpErrorEmulationSettings;
import com.nortevik.client.hivecommon.HttpRetrySettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Settings relating to HTTP transport properties.
 */
public class TEHTTPSettings
{

    /**
     * A token character must fall in CHAR (0 to 127) and outside CTL (0 to 31), so the accepted
     * codes are 32 to 127 minus USER_AGENT_SEPARATORS.
     */
    private static final int USER_AGENT_CHAR_BEGIN_OCTET = 0;
    private static final int USER_AGENT_CHAR_END_OCTET = 127;
    private static final int USER_AGENT_CTL_BEGIN_OCTET = 0;
    private static final int USER_AGENT_CTL_END_OCTET = 31;
    
    /**
     * Single-character strings; the character checks take charAt(0) of each.
     */
    private static final String CLOSING_PAREN_STR = ")";
    private static final String OPENING_PAREN_STR = "(";
    private static final String SLASH_CHAR_STR = "/";

    private static final String THRIFT_SESSION_TAG_HEADER = "X-Thriftserver-Session-Tag";

    /**
     * The leading and trailing spaces matter: an entry added by setUserAgentEntry is concatenated
     * directly after this text, so the trailing space separates it from the user's product.
     */
    private static final String THRIFT_USER_ENTRY = " Java/THttpClient/HC ";
    private static final String USER_AGENT_SEPARATORS = "()<>@,;:\\\"/[]?={} \t";

    /**
     * Public fields are read by TETHttpClient on every request, so changes take effect at the next
     * flush.
     */
    public boolean m_enableSessionTag = false;
    private Map<String, String> m_customHeaders = null;
    public ArrayList<HttpRetrySettings> m_httpRetrySettingsList = null;
    public Map<String, HttpErrorEmulationSettings> m_httpErrorEmulationSettingsMap = null;
    public HttpErrorEmulationSettings m_currentHttpErrorEmulationSettings = null;
    public String m_currentAPICall = null;
    public String m_currentQuery = null;
    public boolean m_enableZeroRowsTesting = false;
    public int m_emulateZeroRowBlocks  = 0;
    public String m_userAgentEntry;
    public boolean m_isOAuth;
    public boolean m_retrieveErrorFromBody = false;
    public int m_resultSetBlocksFetched = 0;
    public boolean m_throwDifferentExceptionOnRedirect = false;

    public TEHTTPSettings()
    {
        // Starts from the default agent; setUserAgentEntry only ever appends to whatever value is
        // held here.
        m_userAgentEntry = createUserAgentDefault();
        m_httpRetrySettingsList = new ArrayList<HttpRetrySettings>();
        m_httpErrorEmulationSettingsMap = new HashMap<String, HttpErrorEmulationSettings>();
    }

    /**
     * Add a header to the custom header list
     *
     * @param headerName  The name of the header
     * @param headerValue The value of the header
     */
    public void addCustomHeader(final String headerName, final String headerValue)
    {
        // The map is created lazily, so getCustomHeaders returns null until a header is added or a
        // map is set.
        if (null == m_customHeaders)
        {
            m_customHeaders = new HashMap<>();
        }
        m_customHeaders.put(headerName, headerValue);
    }

    public Map<String, String> getCustomHeaders()
    {
        return m_customHeaders;
    }

    public String removeCustomHeader(String headerName)
    {
        String headerValue = null;

        if (null != m_customHeaders)
        {
            headerValue = m_customHeaders.remove(headerName);
        }

        return headerValue;
    }

    /**
     * Removes the Thrift session tag from the header
     *
     * @param logger  Log writer
     *
     */
    public void removeThriftSessionTag(ILogger logger)
    {
        LogUtilities.logFunctionEntrance(logger);
        // Logs "null" when no tag was set or no header map exists.
        String sessionTagStr = removeCustomHeader(THRIFT_SESSION_TAG_HEADER);
        LogUtilities.logDebug("Removed Thrift session tag in HTTP header: " + sessionTagStr, logger);
    }

    public void setLegacyUserAgent()
    {
        m_userAgentEntry = THRIFT_USER_ENTRY;
    }

    public void setCustomHeaders(Map<String, String> inCustomHeaders)
    {
        // Stores the given map itself, so later addCustomHeader calls put into the caller's map,
        // and a null argument clears every custom header.
        m_customHeaders = inCustomHeaders;
    }

    /**
     * Add a unique session header entry to the HTTP
     *
     * @param logger  Log writer
     *
     */
    public void setThriftSessionTag(ILogger logger)
    {
        // A new random tag on each call; put on the same header name replaces any earlier tag.
        String sessionTagStr = "" + UUID.randomUUID().toString();
        LogUtilities.logDebug("Setting Thrift session tag in HTTP header: " + sessionTagStr, logger);
        addCustomHeader(THRIFT_SESSION_TAG_HEADER, sessionTagStr);
    }

    // Sets the User-Agent entry, checks whether the user entry includes a product name and product version by
    // using SLASH_CHAR_STR in it. If one exists, it follows the RFC2616 rules of having '[product]/[version]'
    // if a comment follows, the entry should be '[product]/[version] {comment}', etc.
    //
    // @param userAgentEntryVar a Variant containing a Java String object used to identify this application
    public void setUserAgentEntry(Variant userAgentEntryVar) throws ErrorException
    {
        // Extract the string to check
        String userAgentStr = userAgentEntryVar.getString();

        // validUserAgentEntry either returns true or throws, so an invalid entry never reaches the
        // concat below.
        if (validUserAgentEntry(userAgentStr))
        {
            // Appends to the current value, so two calls accumulate both entries. For example, the
            // default ending in " Java/THttpClient/HC " plus "MyApp/1.0 (test)" gives "...
            // Java/THttpClient/HC MyApp/1.0 (test)".
            m_userAgentEntry = m_userAgentEntry.concat(userAgentStr);
        }
    }

    // Creates a Databricks Default User-Agent string, this is the default if there is no specified User-Agent
    //
    // @return String  Databricks Default User-Agent string
    private static String createUserAgentDefault()
    {
        // Document the JDBC default User-Agent
        String driverVersion = MessageFormat.format("{0,number,0}.{1,number,00}.{2,number,00}",
            HiveJDBCCommonDriver.DRIVER_MAJOR_VERSION, HiveJDBCCommonDriver.DRIVER_MINOR_VERSION,
            HiveJDBCCommonDriver.DRIVER_HOT_FIX_VERSION);

        // Document the name of the JDBC driver
        String databricksJDBCDriverStr = "DatabricksJDBC";
        // The version pattern pads minor and hot fix to two digits, e.g. 2, 6, 3 formats as
        // "2.06.03".
        databricksJDBCDriverStr = databricksJDBCDriverStr.replace("JDBC", "JDBCDriver");
        databricksJDBCDriverStr = databricksJDBCDriverStr.replaceAll("\\s", "");

        // Base User-Agent
        //
        // Product name starts with "Databricks"
        String baseUserAgentStr = "Databricks" + databricksJDBCDriverStr + SLASH_CHAR_STR + driverVersion + THRIFT_USER_ENTRY;

        return baseUserAgentStr;
    }

    // Checks that a user agent string contains a valid HTTP user-agent token (based on RFC2616)
    private boolean containsUserAgentTokenCharacters(String userAgentStr)
    {
        // An empty string passes, because the loop has nothing to reject.
        boolean validToken = true;

        // Check every character to see if it is an HTTP user-agent token character
        char[] characterArray = userAgentStr.toCharArray();
        for (char curChar : characterArray)
        {
            if (!isUserAgentTokenCharacter(curChar))
            {
                validToken = false;
                break;
            }
        }

        return validToken;
    }

    // Handles when a user agent string is invalid, throws an exception
    private void handleInvalidUserAgentString(String userAgentStr, String errorMsg) throws ErrorException
    {
        // Error, an invalid user-agent string, throw the error message
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.USER_AGENT_ENTRY_ERROR.name(), new String[]{userAgentStr, errorMsg});
    }

    // Checks whether a character is part of a HTTP user-agent comment (based on RFC2616)
    private boolean isUserAgentCommentChar(char ch)
    {
        // Any non-control character other than a parenthesis is allowed, including characters
        // above 127, so nested parentheses are rejected.
        return !isUserAgentCtrlChar(ch) && OPENING_PAREN_STR.charAt(0) != ch && CLOSING_PAREN_STR.charAt(0) != ch;
    }

    // Checks whether a character is a CTL character (based on RFC2616)
    private boolean isUserAgentCtrlChar(char ch)
    {
        return USER_AGENT_CTL_BEGIN_OCTET <= ch && USER_AGENT_CTL_END_OCTET >= ch;
    }

    // Checks whether a character is an HTTP user-agent token character (based on RFC2616)
    private boolean isUserAgentTokenCharacter(char ch)
    {
        // Is a CHAR octet
        return (USER_AGENT_CHAR_BEGIN_OCTET <= ch && USER_AGENT_CHAR_END_OCTET >= ch) &&
            // Is not a CTL octet
            !isUserAgentCtrlChar(ch) &&
            // Not a separator character
            USER_AGENT_SEPARATORS.indexOf(ch) == -1;
    }

    // Checks that a given user agent string is valid with the RFC2616 requirements
    // RFC2616 says the following about HTTP headers:
    //   "Product tokens should be short and to the point. They MUST NOT be
    //    used for advertising or other non-essential information. Although any
    //    token character MAY appear in a product-version, this token SHOULD
    //    only be used for a version identifier (i.e., successive versions of
    //    the same product SHOULD only differ in the product-version portion of
    //    the product value)"
    private boolean validUserAgentEntry(String userAgentEntryStr) throws ErrorException
    {
        // Parses "[product]/[version] (comment)". The comment is everything from the first "(",
        // and the version is taken only from the text before it, so a "/" inside the comment is
        // never read as a version separator.
        boolean validUserAgentEntry = false;

        String productNameStr = null;
        String productVersionStr = null;
        String commentStr = null;

        // Extract the comment section (if there is one)
        int openingCommentIndex = userAgentEntryStr.indexOf(OPENING_PAREN_STR);
        if (-1 != openingCommentIndex)
        {
            commentStr = userAgentEntryStr.substring(openingCommentIndex);
            commentStr = commentStr.trim();

            // Everything else is the product section
            productNameStr = userAgentEntryStr.substring(0, openingCommentIndex);
        }
        else
        {
            // The product section is the entire string
            productNameStr = userAgentEntryStr;
        }

        // Extract the product version (if there is one)
        int versionIndex = productNameStr.indexOf(SLASH_CHAR_STR);
        // The version is everything after the first slash, so a second slash, e.g. "A/1/2", fails
        // the token check because "/" is a separator.
        if (-1 != versionIndex)
        {
            productVersionStr = productNameStr.substring(versionIndex + 1);
            productVersionStr = productVersionStr.trim();

            // Everything else is the product name
            productNameStr = productNameStr.substring(0, versionIndex);
        }

        // Trim white space before checking for validity
        productNameStr = productNameStr.trim();

        // RFC2616 product name does not have the ability to be empty, throw an exception
        if (productNameStr.isEmpty())
        {
            // An empty product name is accepted when there is no slash, so "" or "(note)" alone
            // passes and is appended as it stands.
            if (versionIndex != -1) // If the user passed in a entry with a product version, throw a exception
            {
                // Throw a user exception
                String errorMsg = "Product name is empty";
                // handleInvalidUserAgentString always throws, so none of the later checks run
                // after this call.
                handleInvalidUserAgentString(userAgentEntryStr, errorMsg);
            }
        }
        else if (!containsUserAgentTokenCharacters(productNameStr))
        {
            // Contains invalid characters, throw an exception
            String errorMsg = "Invalid characters in product name";
            handleInvalidUserAgentString(userAgentEntryStr, errorMsg);
        }

        // Check that the product version only contains user-agent product version characters. There are no rules for
        // the content of the product version, but a user probably should not be putting more information in there.
        if (null != productVersionStr && !productVersionStr.isEmpty())
        {
            // A version such as "1.0 beta" fails here because space is a separator.
            if (!containsUserAgentTokenCharacters(productVersionStr))
            {
                String errorMsg = "Invalid characters in product version";
                handleInvalidUserAgentString(userAgentEntryStr, errorMsg);
            }
        }
        else if (versionIndex != -1) // If the user passed in a entry with a product name, throw a exception
        {
            // Throw a user exception
            String errorMsg = "Product version is empty";
            // Covers "App/" and "App/   ", where the trimmed version is empty.
            handleInvalidUserAgentString(userAgentEntryStr, errorMsg);
        }

        // Check that the comment section (if there is one) only contains user-agent comment characters. There are no rules for
        // the content of the comment, but a user probably should not be putting more information in there.
        if (null != commentStr && !commentStr.isEmpty())
        {
            // Check that the comment is surrounded by parentheses
            if (!commentStr.endsWith(CLOSING_PAREN_STR))
            {
                // commentStr always starts with "(" because it is cut at that index, so only the
                // closing parenthesis needs checking. A lone "(" fails here.
                String errorMsg = "Comment is not surrounded by parenthesis";
                handleInvalidUserAgentString(userAgentEntryStr, errorMsg);
            }

            // Check each character in the comment (without parentheses) to make sure a user-agent comment character is contained
            char[] commentCharArray = commentStr.substring(1, commentStr.length() - 1).toCharArray();
            // The first bad character throws, so the loop never completes with an invalid
            // character.
            for (char curCommentChar : commentCharArray)
            {
                if (!isUserAgentCommentChar(curCommentChar))
                {
                    String errorMsg = "Invalid characters in comment";
                    handleInvalidUserAgentString(userAgentEntryStr, errorMsg);
                }
            }
        }

        // The entry is good, set the user-agent
        validUserAgentEntry = true;

        // Always true; every rejection leaves by exception instead of a false return.
        return validUserAgentEntry;
    }
}
