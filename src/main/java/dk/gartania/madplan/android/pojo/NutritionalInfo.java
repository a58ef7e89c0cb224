/*
 * Holds one nutrient's name, unit and value behind plain getters and setters; being Serializable,
 * its fields stay serializable types (String, Long, Double), and equals and hashCode read
 * nutrient_id only.
 */
package dk.gartania.madplan.android.pojo;

import java.io.Serializable;

/**
 * One nutrient value of a product (sent to the server inside upcInfo). Equal by nutrient_id, so a
 * set holds one value per nutrient.
 */
public class NutritionalInfo implements Serializable {

    private String name;

    private Long nutrient_id;

    private String unit;

    private Double value;

    public String getName() {
        return name;
    }

    public Long getNutrient_id() {
        return nutrient_id;
    }

    public String getUnit() {
        return unit;
    }

    public Double getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNutrient_id(Long nutrient_id) {
        this.nutrient_id = nutrient_id;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NutritionalInfo)) return false;
        NutritionalInfo other = (NutritionalInfo) o;
        // Two entries with null ids count as equal, so a set keeps at most one nutrient without an
        // id; name, unit and value are ignored, e.g. values 5.0 and 7.0 for id 3 make one set
        // element.
        return nutrient_id == null ? other.nutrient_id == null : nutrient_id.equals(other.nutrient_id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps hashCode consistent with equals treating two null ids
        // as equal.
        return nutrient_id == null ? 0 : nutrient_id.hashCode();
    }

}
