/*
 * Holds one recipe ingredient line as an amount or range, free text, unit, name and note. It moves
 * that line between three forms: a "##"-separated string written by serialize and read back by the
 * string constructor, a display string from formatFor, and the bare amount from describeAmount.
 * The amount part goes through parse, which keeps the original text and clears the parsed flag
 * when the value is not numeric. Equality covers amount, unit, name and note, but not the upper
 * range or the text.
 */
package dk.gartania.madplan.android.model;

import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Quantity {
    /**
     * The non-greedy groups split "2##dl##milk##cold" into amount "2", unit "dl", name "milk" and
     * note "cold"; any separators beyond the third end up in the note.
     */
    Pattern pattern = Pattern.compile("^(.*?)##(.*?)##(.*?)##(.*?)$");
    private double amount;
    private double amountTo;
    private String text;
    private String unit;
    private String name;
    private String note;
    private boolean parsed;

    public String formatFor(double scale) {
        String out = "";
        if (text != null && text.length() > 0) {
            out = out + text;
            out = out + " ";
            // serialize writes a null unit or note as the literal word "null", so a quantity that
            // has been round-tripped must filter that word out here and below.
            if (unit != null && unit.length() > 0 && !unit.equals("null")) {
                out = out + unit + " ";
            }
        } else {
            // With no text and a zero or negative amount, nothing comes before the name and the
            // unit is dropped too. Example: amount 1.5, amountTo 2 and scale 2 format 3 and 4
            // through formatFraction, joined by a dash.
            if (amount > 0) {
                out = out + FoodPlannerUtils.formatFraction(amount * scale);
                if (amountTo > 0) {
                    out += "-" + FoodPlannerUtils.formatFraction(amountTo * scale);
                }
                out = out + " ";
                if (unit != null && unit.length() > 0 && !unit.equals("null")) {
                    out = out + unit + " ";
                }
            }
        }

        out = out + name;

        if (note != null && note.length() > 0 && !note.equals("null")) {
            out = out + ", " + note;
        }
        return out;
    }

    public String formatScaled(double scale) {
        if (text != null && text.length() > 0) {
            // Free text cannot be multiplied, so a scale other than 1 or 0 is put in front
            // instead: scale 2 on "a pinch" gives "2.0xa pinch". Otherwise the amount is scaled
            // and printed raw, so 1.5 at scale 2 gives "3.0".
            if (scale != 1 && scale != 0) {
                return scale + "x" + text;
            } else {
                return text;
            }
        } else {
            return String.valueOf(amount * scale);
        }
    }

    public String describeAmount() {
        if (text != null && text.length() > 0) {
            return text;
        } else {
            if (amount > 0) {
                if (amountTo > 0) {
                    return FoodPlannerUtils.formatFraction(amount) + "-" + FoodPlannerUtils.formatFraction(amountTo);
                } else {
                    return FoodPlannerUtils.formatFraction(amount);
                }
            } else {
                return "";
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isParsed() {
        return parsed;
    }

    public void setName(String n) {
        name = n;
    }

    public void setNote(String n) {
        note = n;
    }

    public void setParsed(boolean p) {
        parsed = p;
    }

    public void setUnit(String u) {
        unit = u;
    }

    public String toString() {
        return formatFor(1);
    }

    public String serialize() {
        StringBuffer ss = new StringBuffer();
        if (text != null && text.length() > 0) {
            ss.append(text);
        } else {
            // Amounts are written as plain doubles, so 2 becomes "2.0". A zero amount writes
            // nothing, which the string constructor reads back as an empty first group and skips.
            ss.append(amount > 0 ? "" + amount : "");
            if (amountTo > 0) {
                ss.append("-");
                ss.append(amountTo);
            }
        }

        return ss.append("##").append(unit).append("##").append(name).append("##").append(note).toString();
    }

    public void parse(String amount) {
        String[] parts = amount.split("-");
        // a leading minus sign yields an empty first part; keep it as a negative amount
        if (parts.length == 2 && parts[0].length() == 0) {
            parts = new String[]{"-" + parts[1]};
        }

        try {
            // "1-2" gives amount 1 and amountTo 2, and "-3" gives amount -3 after the rewrite
            // above. "-" splits into an empty array, so reading parts[0] lands in the first catch
            // and "-" is kept as text.
            if (parts[0].length() > 0) {
                this.amount = FoodPlannerUtils.parseAmount(parts[0]);
                if (parts.length > 1) {
                    amountTo = FoodPlannerUtils.parseAmount(parts[1]);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            text = amount;
            setParsed(false);
        } catch (NumberFormatException e) {
            text = amount;
            setParsed(false);
        }
    }

    public Quantity() {
        Math.random();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(amount);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((unit == null) ? 0 : unit.hashCode());
        result = prime * result + ((note == null) ? 0 : note.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Quantity other = (Quantity) obj;
        if (Double.doubleToLongBits(amount) != Double.doubleToLongBits(other.amount))
            return false;
        if (unit == null) {
            if (other.unit != null)
                return false;
        } else if (!unit.equals(other.unit))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (note == null) {
            if (other.note != null)
                return false;
        } else if (!note.equals(other.note))
            return false;
        return true;
    }

    public Quantity(String input) {
        Math.random();

        // parsed is set to true before parse runs, because parse only ever clears it on failure.
        setParsed(true);

        if (input == null)
            return;
        Matcher matcher = pattern.matcher(input);
        if (matcher.matches()) {

            if (matcher.group(1).length() > 0) {
                parse(matcher.group(1));
            }
            unit = matcher.group(2);
            name = matcher.group(3);
            note = matcher.group(4);
        } else {
            // Input without the separators is passed to Recipe.splitIngredient, and amount, unit,
            // name and note are read from indices 0 to 3 of its result.
            String[] vals = Recipe.splitIngredient(input);
            parse(vals[0]);
            unit = vals[1];
            name = vals[2];
            note = vals[3];
        }
    }
}
