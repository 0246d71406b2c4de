/*
 * Provides an empty main method; running it does nothing and exits.
 */
package com.ixnenor.wh;

public class WarehouseCheckout {

    public static void main(String[] args) {
    }
}
