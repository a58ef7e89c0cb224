package dk.gartania.madplan.android.pojo;

import java.util.ArrayList;

/**
 * A family group as the server lists it: id, name and the e-mails of its members.
 */
public class FamilyGroup {

    long id;

    String name;

    ArrayList<String> members;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMembers(ArrayList<String> members) {
        this.members = members;
    }

}
