/*
 * Holds one account's stored login data (name, password, token, user type and id) plus a salted
 * hash computed once at construction and a set of species ids.
 */
package com.lanleria.trawler.authentication;

import java.util.LinkedHashSet;
import java.util.Set;

public class LoginInfo {
    private String accountName;
    private String accountPass;
    private String hash;
    private String loginToken;
    private String salt;
    private String userId;
    private Set<Integer> species;
    private String userType;

    /**
     * Each construction draws a new random salt, so two objects built from the same credentials
     * carry different salt and hash values.
     */
    public LoginInfo(String accountName, String accountPass, String loginToken, String userType, String userId) {
        this.accountName = accountName;
        this.accountPass = accountPass;
        this.loginToken = loginToken;
        this.userType = userType;
        this.userId = userId;
        this.salt = PasswordHasher.generateSalt();
        this.hash = PasswordHasher.hashCredentials(this.accountName, this.accountPass, this.salt);
        this.species = new LinkedHashSet<>();
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getAccountPass() {
        return this.accountPass;
    }

    public String getHash() {
        return this.hash;
    }

    public String getLoginToken() {
        return this.loginToken;
    }

    public String getSalt() {
        return this.salt;
    }

    /**
     * Returns the live set, which starts empty and keeps insertion order, so changes made by
     * callers stay in this object.
     */
    public Set<Integer> getSpecies() {
        return this.species;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserType() {
        return this.userType;
    }
}
