package dk.gartania.madplan.android.pojo;

/**
 * One row of a subscription plan: a feature's name, whether the plan includes it, and an optional
 * text shown in place of the included mark.
 */
public class Feature {

    String id;

    String name;

    String text;

    boolean available;

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

}
