/*
 * Immutable pair of a profile nickname and password, both final and set once by the constructor
 * with no checks.
 */
package com.m123.chat.android.library.bean;

/**
 * The nickname and password of a profile.
 */
public class UserIdentifiers {

    private final String nickname;
    private final String password;

    public UserIdentifiers(String nickname, String password) {
        this.nickname = nickname;
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPassword() {
        return password;
    }
}
