/*
 * Holds a mutable string identifier in an ISerializable class.
 */
package com.weldator.android;

class RemoteResource implements ISerializable {
    private String id;

    String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }
}
