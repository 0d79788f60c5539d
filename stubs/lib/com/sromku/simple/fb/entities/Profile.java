// Stand-in for Simple Facebook 2.x's entities.Profile, written from the app's calls.
package com.sromku.simple.fb.entities;

public class Profile {

    private final String id, email, firstName, lastName, name, birthday;

    public Profile(String id, String email, String firstName, String lastName, String name, String birthday) {
        this.id = id;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.name = name;
        this.birthday = birthday;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    /** "MM/DD/YYYY". */
    public String getBirthday() {
        return birthday;
    }
}
