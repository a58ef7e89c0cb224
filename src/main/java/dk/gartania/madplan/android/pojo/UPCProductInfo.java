/*
 * Serializable description of one product found by UPC: name, origin, price and currency, measure
 * and quantity, image link, creation time and a set of nutritional infos. Only toString holds
 * logic, choosing which label to return.
 */
package dk.gartania.madplan.android.pojo;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class UPCProductInfo implements Serializable {

    @Expose
    private String country;

    private long createdOn;

    private String currency;

    private String imageUrl;

    private String lang;

    private String manufacturer;

    @Expose
    private String measure;

    @Expose
    private long ndbNo;

    /**
     * Starts empty, so a fresh instance returns a non-null set; the setter replaces it with
     * whatever reference is given, null included.
     */
    private Set<NutritionalInfo> nutritionalInfos = new HashSet<NutritionalInfo>();

    /**
     * A primitive, so an unset price reads as 0.0, whereas quantity below is a boxed Double that
     * stays null when unset.
     */
    private double price;

    @Expose
    private String productName;

    @Expose
    private Double quantity;

    @Expose
    private String standardReference;

    private String upc;

    public String getCountry() {
        return country;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public String getCurrency() {
        return currency;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLang() {
        return lang;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getMeasure() {
        return measure;
    }

    public long getNdbNo() {
        return ndbNo;
    }

    public Set<NutritionalInfo> getNutritionalInfos() {
        return nutritionalInfos;
    }

    public double getPrice() {
        return price;
    }

    public String getProductName() {
        return productName;
    }

    public Double getQuantity() {
        return quantity;
    }

    public String getStandardReference() {
        return standardReference;
    }

    public String getUpc() {
        return upc;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public void setNdbNo(long ndbNo) {
        this.ndbNo = ndbNo;
    }

    public void setNutritionalInfos(Set<NutritionalInfo> nutritionalInfos) {
        this.nutritionalInfos = nutritionalInfos;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public void setStandardReference(String standardReference) {
        this.standardReference = standardReference;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    @Override
    public String toString() {
        // Falls back to the standard reference when no product name is set, and gives null if both
        // are null.
        return productName == null ? standardReference : productName;
    }

}
