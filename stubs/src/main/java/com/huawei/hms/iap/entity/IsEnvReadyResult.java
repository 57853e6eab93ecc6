// Stand-in for HMS IAP's IsEnvReadyResult.
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
    private final int accountFlag;
    private final String carrierId;
    private final String country;

    public IsEnvReadyResult(int accountFlag, String carrierId, String country) {
        this.accountFlag = accountFlag;
        this.carrierId = carrierId;
        this.country = country;
    }

    public int getAccountFlag() {
        return accountFlag;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public String getCountry() {
        return country;
    }
}
