/*
 * Returns a random UUID as 32 lowercase hex characters, dashes removed.
 */
package com.velsaro.util.uuid;

import java.util.UUID;

/**
 * UUID
 */
public class JUUID {

    /**
     * 32位十六进制UUID
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
