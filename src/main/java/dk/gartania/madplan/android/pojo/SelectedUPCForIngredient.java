/*
 * Records which UPC product was picked for one ingredient text and its line, tagged with a
 * generation id, with plain getters and setters.
 */
package dk.gartania.madplan.android.pojo;

public class SelectedUPCForIngredient {

    /**
     * A boxed Long, so the id can be null when unset; with no equals override, instances compare
     * by identity.
     */
    private Long generationId;
    private String ingredient;
    private String line;
    private UPCProductInfo info;

    public Long getGenerationId() {
        return generationId;
    }

    public UPCProductInfo getInfo() {
        return info;
    }

    public String getIngredient() {
        return ingredient;
    }

    public String getLine() {
        return line;
    }

    public void setGenerationId(Long generationId) {
        this.generationId = generationId;
    }

    public void setInfo(UPCProductInfo info) {
        this.info = info;
    }

    public void setIngredient(String ingredient) {
        this.ingredient = ingredient;
    }

    public void setLine(String line) {
        this.line = line;
    }

}
