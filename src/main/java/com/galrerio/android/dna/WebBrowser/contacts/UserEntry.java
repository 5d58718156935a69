/*
 * Value holder for one contact; fields are set only in the constructor and exposed through
 * getters. ReportConcernFragment reads the id and name when sending a concern.
 */
package com.galrerio.android.dna.WebBrowser.contacts;

import android.graphics.Bitmap;

public class UserEntry {
    private String id;
    private String email;
    private String description;
    private String status;

    private String name;

    private Bitmap avatar;


    /**
     * Argument order is id, name, email, description, status, avatar, which differs from the field
     * order; the strings share a type, so swapped arguments would still compile.
     */
    public UserEntry(String id, String name, String email, String description, String status, Bitmap avatar) {
        this.id = id;
        this.name = name;

        this.email = email;
        this.description = description;
        this.status = status;
        this.avatar = avatar;

    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }
}
