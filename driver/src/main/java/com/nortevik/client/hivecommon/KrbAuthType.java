package com.nortevik.client.hivecommon;

/**
 * Where the Kerberos credentials come from; the ordinal is the krbAuthType property value.
 */
public enum KrbAuthType {
    AUTO_DETECT,
    FROM_SUBJECT,
    FROM_TICKET_CACHE
}
