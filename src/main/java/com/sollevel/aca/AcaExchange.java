package com.sollevel.aca;

import app.util.TextUtil;

/**
 * A container pairing one ACA request with its response; both are created empty.
 */
public class AcaExchange {
    /** aca request */
    public AcaRequest request;

    /** aca response */
    public AcaResponse response;

    /**
     * Every field starts as an empty string, so the getters never return null unless a setter
     * allows it.
     */
    public class AcaRequest {
        private String lang;
        private String targetplatform;
        private String targetclass;
        private String productname;
        private String productversion;
        private String guid;
        private String manufacturer;
        private String model;
        private String username;
        private String passwordpresent;
        private String profileid;
        private String customerid;
        private String timestamp;
        private String emailaddress;
        private String dialerId;
        private String sessionIdentifierPrefix;
        private AcaRequestType requestType;

        /**
         * requestType starts as Undefined rather than null.
         */
        public AcaRequest() {
            lang = "";
            targetplatform = "";
            targetclass = "";
            productname = "";
            productversion = "";
            guid = "";
            manufacturer = "";
            model = "";
            username = "";
            passwordpresent = "";
            profileid = "";
            customerid = "";
            timestamp = "";
            emailaddress = "";
            dialerId = "";
            sessionIdentifierPrefix = "";
            requestType = AcaRequestType.Undefined;
        }

        /**
         * @return the customerid
         */
        public String getCustomerid() {
            return customerid;
        }

        /**
         * @return the dialerid
         */
        public String getDialerId() {
            return dialerId;
        }

        /**
         * @return the emailaddress
         */
        public String getEmailaddress() {
            return emailaddress;
        }

        /**
         * @return the guid
         */
        public String getGuid() {
            return guid;
        }

        /**
         * @return the lang
         */
        public String getLang() {
            return lang;
        }

        /**
         * @return the manufacturer
         */
        public String getManufacturer() {
            return manufacturer;
        }

        /**
         * @return the model
         */
        public String getModel() {
            return model;
        }

        /**
         * @return the passwordpresent
         */
        public String getPasswordpresent() {
            return passwordpresent;
        }

        /**
         * @return the productname
         */
        public String getProductname() {
            return productname;
        }

        /**
         * @return the productversion
         */
        public String getProductversion() {
            return productversion;
        }

        /**
         * @return the profileid
         */
        public String getProfileid() {
            return profileid;
        }

        /**
         * @return the requestType
         */
        public AcaRequestType getRequestType() {
            return requestType;
        }

        /**
         * @return the sessionIdentifierPrefix
         */
        public String getSessionIdentifierPrefix() {
            return sessionIdentifierPrefix;
        }

        /**
         * @return the targetclass
         */
        public String getTargetclass() {
            return targetclass;
        }

        /**
         * @return the targetplatform
         */
        public String getTargetplatform() {
            return targetplatform;
        }

        /**
         * @return the timestamp
         */
        public String getTimestamp() {
            return timestamp;
        }

        /**
         * @return the username
         */
        public String getUsername() {
            return username;
        }

        /**
         * @param customerid
         *            the customerid to set
         */
        public void setCustomerid(String customerid) {
            // Null is ignored so the field keeps its earlier value.
            if (customerid != null) {
                this.customerid = customerid;
            }
        }

        /**
         * @param dialerId
         *            the dialerid to set
         */
        public void setDialerid(String dialerId) {
            // A null value is ignored.
            if (dialerId != null) {
                this.dialerId = dialerId;
            }
        }

        /**
         * @param emailaddress
         *            the emailaddress to set
         */
        public void setEmailaddress(String emailaddress) {
            // A null value is ignored.
            if (emailaddress != null) {
                this.emailaddress = emailaddress;
            }
        }

        /**
         * @param guid
         *            the guid to set
         */
        public void setGuid(String guid) {
            // A null value is ignored.
            if (guid != null) {
                this.guid = guid;
            }
        }

        /**
         * @param lang
         *            the lang to set
         */
        public void setLang(String lang) {
            // A null value is ignored.
            if (lang != null) {
                this.lang = lang;
            }
        }

        /**
         * @param manufacturer
         *            the manufacturer to set
         */
        public void setManufacturer(String manufacturer) {
            // A null value is ignored.
            if (manufacturer != null) {
                this.manufacturer = manufacturer;
            }
        }

        /**
         * @param model
         *            the model to set
         */
        public void setModel(String model) {
            // A null value is ignored.
            if (model != null) {
                this.model = model;
            }
        }

        /**
         * @param passwordpresent
         *            the passwordpresent to set
         */
        public void setPasswordpresent(String passwordpresent) {
            // A null value is ignored.
            if (passwordpresent != null) {
                this.passwordpresent = passwordpresent;
            }
        }

        /**
         * @param productname
         *            the productname to set
         */
        public void setProductname(String productname) {
            // A null value is ignored.
            if (productname != null) {
                this.productname = productname;
            }
        }

        /**
         * @param productversion
         *            the productversion to set
         */
        public void setProductversion(String productversion) {
            // A null value is ignored.
            if (productversion != null) {
                this.productversion = productversion;
            }
        }

        /**
         * @param profileid
         *            the profileid to set
         */
        public void setProfileid(String profileid) {
            // A null value is ignored.
            if (profileid != null) {
                this.profileid = profileid;
            }
        }

        /**
         * @param requestType
         *            the requestType to set
         */
        public void setRequestType(AcaRequestType requestType) {
            // A null value keeps the current type, which is Undefined at first.
            if (requestType != null) {
                this.requestType = requestType;
            }
        }

        /**
         * @param sessionIdentifierPrefix
         *            the sessionIdentifierPrefix to set
         */
        public void setSessionIdentifierPrefix(String sessionIdentifierPrefix) {
            // This setter is stricter than the others: an empty string is ignored as well as null.
            if (!TextUtil.isNullOrEmpty(sessionIdentifierPrefix)) {
                this.sessionIdentifierPrefix = sessionIdentifierPrefix;
            }
        }

        /**
         * @param targetclass
         *            the targetclass to set
         */
        public void setTargetclass(String targetclass) {
            // A null value is ignored.
            if (targetclass != null) {
                this.targetclass = targetclass;
            }
        }

        /**
         * @param targetplatform
         *            the targetplatform to set
         */
        public void setTargetplatform(String targetplatform) {
            // A null value is ignored.
            if (targetplatform != null) {
                this.targetplatform = targetplatform;
            }
        }

        /**
         * @param timestamp
         *            the timestamp to set
         */
        public void setTimestamp(String timestamp) {
            // A null value is ignored.
            if (timestamp != null) {
                this.timestamp = timestamp;
            }
        }

        /**
         * @param username
         *            the username to set
         */
        public void setUsername(String username) {
            // A null value is ignored.
            if (username != null) {
                this.username = username;
            }
        }
    }

    public class AcaResponse {
        private String httpResponseCode;
        private String error;
        private String timestamp;
        private String acaMigrationResponseCode;
        private String username;

        /**
         * All response fields start as empty strings.
         */
        public AcaResponse() {
            httpResponseCode = "";
            error = "";
            acaMigrationResponseCode = "";
            timestamp = "";
            username = "";
        }

        /**
         * @return the acaMigrationResponseCode
         */
        public String getAcaMigarationResponseCode() {
            return acaMigrationResponseCode;
        }

        /**
         * @return the error
         */
        public String getError() {
            return error;
        }

        /**
         * @return the httpResponseCode
         */
        public String getHttpResponseCode() {
            return httpResponseCode;
        }

        /**
         * @return the timestamp
         */
        public String getTimestamp() {
            return timestamp;
        }

        /**
         * @return the username
         */
        public String getUsername() {
            return username;
        }

        /**
         * @param acaMigrationResponseCode
         *            the acaMigrationResponseCode to set
         */
        public void setAcaMigarationResponseCode(String acaMigrationResponseCode) {
            // A null value is ignored.
            if (acaMigrationResponseCode != null) {
                this.acaMigrationResponseCode = acaMigrationResponseCode;
            }
        }

        /**
         * @param error
         *            the error to set
         */
        public void setError(String error) {
            // A null value is ignored.
            if (error != null) {
                this.error = error;
            }
        }

        /**
         * @param httpResponseCode
         *            the httpResponseCode to set
         */
        public void setHttpResponseCode(String httpResponseCode) {
            // A null value is ignored.
            if (httpResponseCode != null) {
                this.httpResponseCode = httpResponseCode;
            }
        }

        /**
         * @param timestamp
         *            the timestamp to set
         */
        public void setTimestamp(String timestamp) {
            // Unlike the other setters, this one stores null, after which getTimestamp returns
            // null.
            this.timestamp = timestamp;
        }

        /**
         * @param username
         *            the username to set
         */
        public void setUsername(String username) {
            // Stores null as well, so getUsername may return null.
            this.username = username;
        }
    }

    public AcaExchange() {
        request = new AcaRequest();
        response = new AcaResponse();
    }
}
