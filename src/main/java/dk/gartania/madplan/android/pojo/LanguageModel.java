/*
 * Pairs a language code with its display name. Equality and hashing use the code only, with two
 * null codes counting as equal, and toString gives the name.
 */
package dk.gartania.madplan.android.pojo;

public class LanguageModel {

    private String lang_code;

    private String lang_name;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LanguageModel other = (LanguageModel) o;

        String hashCode = lang_code;
        String otherHashCode = other.lang_code;

        // A null code equals only another null code; otherwise String.equals decides, so letter
        // case matters.
        return (hashCode != null ? hashCode.equals(otherHashCode) : otherHashCode == null);
    }

    public String getLang_code() {
        return lang_code;
    }

    public String getLang_name() {
        return lang_name;
    }

    @Override
    public int hashCode() {
        return lang_code != null ? lang_code.hashCode() : 0;
    }

    public void setLang_code(String lang_code) {
        this.lang_code = lang_code;
    }

    public void setLang_name(String lang_name) {
        this.lang_name = lang_name;
    }

    @Override
    public String toString() {
        // Returns null when no name has been set.
        return lang_name;
    }

}
