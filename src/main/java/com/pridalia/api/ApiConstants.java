/*
 * Non-instantiable holder with a private constructor and no members.
 */
package com.pridalia.api;

public final class ApiConstants {
    private ApiConstants() {}
}
