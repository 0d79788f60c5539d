// Stand-in for Simple Facebook 2.x's Permission, written from the app's calls.
package com.sromku.simple.fb;

public enum Permission {
    PUBLISH_ACTION("publish_actions"),
    EMAIL("email"),
    USER_BIRTHDAY("user_birthday");

    /** The Facebook permission name. */
    final String value;

    Permission(String value) {
        this.value = value;
    }

    public enum Type {
        READ,
        PUBLISH
    }
}
