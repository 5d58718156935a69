package com.galrerio.android.dna.WebBrowser.contacts;

import android.graphics.Bitmap;

/**
 * Immutable contact record; every field is set once in the constructor and no setter exists, so
 * any field passed as null stays null.
 */
public class UserEntry {
    private String userName;
    private String department;
    private String email;
    private String status;

    private String id;

    private Bitmap avatar;


    /**
     * The parameter order differs from the field order: name, then id, then department, email,
     * status and avatar.
     */
    public UserEntry(String name, String id, String department, String email, String status, Bitmap avatar) {
        this.userName = name;
        this.id = id;

        this.department = department;
        this.email = email;
        this.status = status;
        this.avatar = avatar;

    }

    public String getEmail() {
        return email;
    }

    public String getDepartment() {
        return department;
    }

    public String getUserName() {
        return userName;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
