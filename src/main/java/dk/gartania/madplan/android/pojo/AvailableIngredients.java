/*
 * Groups one ingredient text and its line with the list of UPC product candidates for it, keyed by
 * a generation id. Equality and hashing use only that id, so instances with the same id match in
 * sets and maps whatever their ingredient or product list.
 */
package dk.gartania.madplan.android.pojo;

import java.util.List;

public class AvailableIngredients {

    private long generationId;
    private String ingredient;
    private List<UPCProductInfo> upcInfos;
    private String line;

    /**
     * Two instances refer to the same available ingredients, if they have the same generation id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        AvailableIngredients other = (AvailableIngredients) o;
        return (generationId == other.generationId);
    }

    public long getGenerationId() {
        return generationId;
    }

    public String getIngredient() {
        return ingredient;
    }

    public String getLine() {
        return line;
    }

    public List<UPCProductInfo> getUpcInfos() {
        return upcInfos;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Same XOR fold of the 64-bit id as in Long.hashCode, added to the base of 31; id 7 gives
        // 31 + 7 = 38.
        result = prime * result + (int) (generationId ^ (generationId >>> 32));
        return result;
    }

    public void setGenerationId(long generationId) {
        this.generationId = generationId;
    }

    public void setIngredient(String ingredient) {
        this.ingredient = ingredient;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public void setUpcInfos(List<UPCProductInfo> upcInfos) {
        // Stores the given list reference as is, so later changes to that list show through the
        // getter.
        this.upcInfos = upcInfos;
    }

}
