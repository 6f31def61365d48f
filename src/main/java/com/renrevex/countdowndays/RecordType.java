/*
 * A record type name; DataController keeps types by list index.
 */
package com.renrevex.countdowndays;

class RecordType {
    final String name;

    RecordType(String name) {
        this.name = name;
    }
}
