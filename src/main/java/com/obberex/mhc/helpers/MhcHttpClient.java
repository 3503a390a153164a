/*
 * Declares no members; its private constructor stops any instance from being created outside the
 * class.
 */
package com.obberex.mhc.helpers;

public class MhcHttpClient {

    private MhcHttpClient() {

    }

}
