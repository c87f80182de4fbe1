package com.bun.miitmdid.pojo;

/** Stand-in for the OAID SDK's id supplier (the SDK is not served). */
public class IdSupplierImpl {
    private final String oaid;

    public IdSupplierImpl() {
        this("");
    }

    public IdSupplierImpl(String oaid) {
        this.oaid = oaid;
    }

    public String getOAID() {
        return oaid;
    }
}
