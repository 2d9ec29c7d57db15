package com.nortevik.client.spark.core;

import com.nortevik.client.hivecommon.IServerVersion;

/**
 * The Spark server versions the driver distinguishes, in ascending order. Every name but AUTO is
 * S_major_minor[_patch], which AbstractServerVersionUtils parses; the last constant is the highest version,
 * and S_3_0 to S_3_5 are contiguous because a 3.x version is found by its offset from S_3_0.
 */
public enum SparkJDBCServerVersion implements IServerVersion
{
    AUTO,
    S_0_9,
    S_1_0,
    S_1_1_0,
    S_1_1,
    S_1_2,
    S_1_3,
    S_1_4,
    S_1_5,
    S_1_5_2,
    S_1_6,
    S_2_0,
    S_2_1,
    S_2_2,
    S_3_0,
    S_3_1,
    S_3_2,
    S_3_3,
    S_3_4,
    S_3_5
}
