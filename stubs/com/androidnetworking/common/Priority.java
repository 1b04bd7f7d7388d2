/*
 * Stand-in for the outside HTTP library's request priority. Requests here run one thread each,
 * so the priority only names the one the screens ask for.
 */
package com.androidnetworking.common;

public enum Priority {
    /**
     * Only MEDIUM is defined here; the library also has LOW, HIGH and IMMEDIATE.
     */
    MEDIUM
}
