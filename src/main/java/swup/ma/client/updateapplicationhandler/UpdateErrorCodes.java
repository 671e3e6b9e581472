package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.ErrorCode;

/**
 * Error codes for the update application handler, passed with logged warnings.
 */
public enum UpdateErrorCodes implements ErrorCode {
    EC_B3_000,

    EC_B3_001,

    EC_B3_002,

    EC_B3_003,

    EC_B3_004,

    EC_B3_006, // The client requested to perform an update application but the metadata file couldn't be replaced

    EC_B3_007,

    EC_B3_008,

    EC_B3_009,

    EC_B3_00A,

    EC_B3_00B,

    EC_B3_00C,
}
