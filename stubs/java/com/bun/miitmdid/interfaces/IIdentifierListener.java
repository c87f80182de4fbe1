package com.bun.miitmdid.interfaces;

import com.bun.miitmdid.pojo.IdSupplierImpl;

/** Stand-in for the OAID SDK's listener (the SDK is not served): receives the device's ids. */
public interface IIdentifierListener {
    void onSupport(IdSupplierImpl supplier);
}
