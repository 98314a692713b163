/*
 * Plain holder for a user's ID, login name and display name, each with a getter and setter and no
 * checks.
 */
package cn.elnevo.rtoaapp.bean;

/**
 * The logged-in user (Const.my) and the chat contacts kept in table_user.
 */
public class User {
    private String userID;
    private String username;
    private String name;

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
