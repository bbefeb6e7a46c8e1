/*
 * Holds one users row in memory, with one field per column except _id, and carries that data to
 * DatabaseHelper.insertUser and migrateUsers. The role fields skipper, observer and dsm are plain
 * ints stored in integer columns. migrateUsers uses the no-argument constructor and then the
 * setters, while the full constructor sets all seven fields at once. The fields are
 * package-private, so other database classes can read them directly.
 */
package com.lanleria.trawler.database;

public class User {
    String email;
    String name;
    String password;
    int skipper;
    int observer;
    int dsm;
    String authToken;

    public User(){}

    // getters
    public String getAuthToken(){ return authToken; }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public int getDsm(){ return dsm; }

    public int getObserver(){ return observer; }

    public int getSkipper(){ return skipper; }

    // setters
    public void setAuthToken(String authToken){ this.authToken = authToken; }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDsm(int dsm) {
        this.dsm = dsm;
    }

    public void setObserver(int observer) {
        this.observer = observer;
    }

    public void setSkipper(int skipper) {
        this.skipper = skipper;
    }

    public User(String email, String name, String password, int skipper, int observer, int dsm, String authToken){
        this.email = email;
        this.name = name;
        this.password = password;
        this.skipper = skipper;
        this.observer = observer;
        this.dsm = dsm;
        this.authToken = authToken;
    }
}
