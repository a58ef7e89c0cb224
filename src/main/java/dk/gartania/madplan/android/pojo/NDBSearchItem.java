/*
 * Serializable search hit carrying a manufacturer, a name, an ndbno number and a set of
 * nutritional infos, filled through setters or by Gson.
 */
package dk.gartania.madplan.android.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class NDBSearchItem implements Serializable {

    /**
     * Gson reads and writes this field under the JSON key "manu".
     */
    @SerializedName(value = "manu")
    private String manufacturer;

    private String name;

    private long ndbno;

    /**
     * Starts as an empty set, so the getter returns a non-null set until a setter passes null.
     */
    private Set<NutritionalInfo> nutritionalInfos = new HashSet<NutritionalInfo>();

    public String getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }

    public long getNdbno() {
        return ndbno;
    }

    public Set<NutritionalInfo> getNutritionalInfos() {
        return nutritionalInfos;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNdbno(long ndbno) {
        this.ndbno = ndbno;
    }

    public void setNutritionalInfos(Set<NutritionalInfo> nutritionalInfos) {
        this.nutritionalInfos = nutritionalInfos;
    }

}
