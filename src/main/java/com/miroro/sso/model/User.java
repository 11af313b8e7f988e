/*
 * Mutable holder for a user, filled by AccountUtils from account manager data and turned into
 * headers and bundles by HeaderBuilder and UserBundleMapper. The Long fields are wrappers so that
 * null can mean "not set", and those readers check for null before writing a value.
 */
package com.miroro.sso.model;

import org.json.JSONObject;

/**
 * The signed-in user: who, where, and the token the auth server issued.
 */
public class User {
    private String userId;
    /**
     * When read from an account, this is the token as stored there, which AccountUtils leaves
     * encrypted.
     */
    private String token;
    private String domain;
    private String subDomain;
    private String countryCode;
    /**
     * Null means no site; AccountUtils maps a stored value of 0 or less to null.
     */
    private Long siteNbr;
    private Long validity;
    /**
     * Epoch milliseconds. The account store treats a value at or before the current time as
     * expired, and the clock check sets it to null when it signs a user out.
     */
    private Long expiresAt;
    private String refreshToken;
    /**
     * Free-form JSON kept as an object here and written into bundles as JSON text.
     */
    private JSONObject additional;
    private String authenticationState;
    private String authenticationResultMsg;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Long getSiteNbr() {
        return siteNbr;
    }

    public void setSiteNbr(Long siteNbr) {
        this.siteNbr = siteNbr;
    }

    public Long getValidity() {
        return validity;
    }

    public void setValidity(Long validity) {
        this.validity = validity;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public JSONObject getAdditional() {
        return additional;
    }

    public void setAdditional(JSONObject additional) {
        this.additional = additional;
    }

    public String getAuthenticationState() {
        return authenticationState;
    }

    public void setAuthenticationState(String authenticationState) {
        this.authenticationState = authenticationState;
    }

    public String getAuthenticationResultMsg() {
        return authenticationResultMsg;
    }

    public void setAuthenticationResultMsg(String authenticationResultMsg) {
        this.authenticationResultMsg = authenticationResultMsg;
    }

    @Override
    public String toString() {
        // Leaves out both tokens, the validity, the additional data and the authentication state
        // and message.
        return "User{userId=" + userId + ", domain=" + domain + ", subDomain=" + subDomain
                + ", countryCode=" + countryCode + ", siteNbr=" + siteNbr + ", expiresAt=" + expiresAt + "}";
    }
}
