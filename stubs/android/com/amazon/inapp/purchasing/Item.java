// Stand-in for Item of the Amazon in-app purchasing SDK (v1): a product with its display price.
package com.amazon.inapp.purchasing;

public class Item {
    private final String price;

    public Item(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
