package com.torrotia.core;

import android.content.Context;

import com.torrotia.observers.ObservableValue;
import com.torrotia.util.StringUtil;
import com.rim.bbm.BbmPlatformService;

/**
 * Service layer giving access to the BBID state and to the protocol brokers.
 */
public interface ServiceLayer {

    // ---------------------------------------------------------------------------------------------------- BEGIN BBID

    /**
     * BBID credentials information exposed by the service layer.
     * <p>
     * All fields are exposed as real Strings, there is never a null field.
     * <p>
     * Built from the {@link BbmPlatformService.BbidData} class with some values extracted.
     */
    public static final class BbidCredentials {

        /** Is this data already filled with data from the service layer.  */
        public boolean isKnown = false;

        public String pin = "";

        /** BlackBerry Id */
        public String bbid = "";

        public String token = "";
        public String tokenSecret = "";

        public String ecoId = "";

        public String displayName = "";
        public String firstName = "";
        public String lastName = "";

        /**
         * Default constructor for 'blank' instances.
         */
        public BbidCredentials() {
            // Delegating reuses the null-to-string conversion for every field, but the data
            // constructor always sets isKnown to true, so it has to be reset here afterwards.
            this(new BbmPlatformService.BbidData());
            isKnown = false;
        }

        /**
         * Constructor for real instances with data received from the service layer.
         */
        public BbidCredentials(BbmPlatformService.BbidData dataFromPlatform) {
            // Each value goes through safeString so that a null coming from the platform becomes a
            // String and the no-null rule of the class holds.
            pin = StringUtil.safeString(dataFromPlatform.pin);
            bbid = StringUtil.safeString(dataFromPlatform.bbid);
            token = StringUtil.safeString(dataFromPlatform.token);
            tokenSecret = StringUtil.safeString(dataFromPlatform.tokenSecret);
            ecoId = StringUtil.safeString(dataFromPlatform.ecoId);
            displayName = StringUtil.safeString(dataFromPlatform.displayName);
            firstName = StringUtil.safeString(dataFromPlatform.firstName);
            lastName = StringUtil.safeString(dataFromPlatform.lastName);
            this.isKnown = true;
        }

        /**
         * @return the bbid name in a format suitable for display in the UI.
         */
        public String getDisplayName() {
            // The order of preference is first and last name together, then whichever one is
            // present, then the display name, then the pin. For example, first " Ann " and last
            // "Lee" gives "Ann Lee", and first "" and last "" with display name " Bob " gives
            // "Bob".
            String name;
            String firstCleaned = firstName.trim();
            String lastCleaned = lastName.trim();
            if (!firstCleaned.isEmpty() && !lastCleaned.isEmpty()) {
                name = String.format("%s %s", firstCleaned, lastCleaned);
            } else if (firstCleaned.isEmpty()) {
                if (!lastCleaned.isEmpty()) {
                    name = lastCleaned;
                } else {
                    String displayCleaned = displayName.trim();
                    if (!displayCleaned.isEmpty()) {
                        name = displayCleaned;
                    } else {
                        // The pin is returned as stored, without trimming, and may be empty.
                        name = pin;
                    }
                }
            } else {
                name = firstCleaned;
            }
            return name;
        }

        @Override
        public int hashCode() {
            // Every field, including isKnown, is part of the hash. This keeps it consistent with
            // equals, so a field added to the class must be added here and in equals.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((bbid == null) ? 0 : bbid.hashCode());
            result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
            result = prime * result + ((ecoId == null) ? 0 : ecoId.hashCode());
            result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (isKnown ? 1231 : 1237);
            result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
            result = prime * result + ((pin == null) ? 0 : pin.hashCode());
            result = prime * result + ((token == null) ? 0 : token.hashCode());
            result = prime * result + ((tokenSecret == null) ? 0 : tokenSecret.hashCode());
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
            BbidCredentials other = (BbidCredentials) obj;
            if (bbid == null) {
                if (other.bbid != null)
                    return false;
            } else if (!bbid.equals(other.bbid))
                return false;
            if (displayName == null) {
                if (other.displayName != null)
                    return false;
            } else if (!displayName.equals(other.displayName))
                return false;
            if (ecoId == null) {
                if (other.ecoId != null)
                    return false;
            } else if (!ecoId.equals(other.ecoId))
                return false;
            if (firstName == null) {
                if (other.firstName != null)
                    return false;
            } else if (!firstName.equals(other.firstName))
                return false;
            // Because isKnown is compared, a blank instance and a platform-built instance never
            // compare equal, even if all their strings match.
            if (isKnown != other.isKnown)
                return false;
            if (lastName == null) {
                if (other.lastName != null)
                    return false;
            } else if (!lastName.equals(other.lastName))
                return false;
            if (pin == null) {
                if (other.pin != null)
                    return false;
            } else if (!pin.equals(other.pin))
                return false;
            if (token == null) {
                if (other.token != null)
                    return false;
            } else if (!token.equals(other.token))
                return false;
            if (tokenSecret == null) {
                if (other.tokenSecret != null)
                    return false;
            } else if (!tokenSecret.equals(other.tokenSecret))
                return false;
            return true;
        }
    }

    /**
     * Possible modes for the BBID-related UI, as known by the service layer.
     * 
     * @see BbidUiState
     */
    enum BbidUiMode {
        OPEN, CLOSED, ERROR,
        WAITING
    }

    /**
     * State of the BBID-related UI, as known by the service layer.
     */
    public static final class BbidUiState {

        /**
         * A new state is CLOSED with errorCode -1 and no login requested. ShuntServiceLayer
         * returns exactly this default.
         */
        public BbidUiMode mode = BbidUiMode.CLOSED;
        public int errorCode = -1;

        public boolean wasLoginRequested = false;

        public BbidUiState() {
        }

        /**
         * This copies all three fields. A field added to the class must also be added here, in
         * equals and in hashCode.
         */
        public BbidUiState(BbidUiState toCopy) {
            this.mode = toCopy.mode;
            this.errorCode = toCopy.errorCode;
            this.wasLoginRequested = toCopy.wasLoginRequested;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + errorCode;
            result = prime * result + ((mode == null) ? 0 : mode.hashCode());
            result = prime * result + (wasLoginRequested ? 1231 : 1237);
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
            BbidUiState other = (BbidUiState) obj;
            if (errorCode != other.errorCode)
                return false;
            if (mode != other.mode)
                return false;
            if (wasLoginRequested != other.wasLoginRequested)
                return false;
            return true;
        }

    }

    /**
     * Subscribe to value updates for current BBID credentials.
     */
    ObservableValue<BbidCredentials> getBbidCredentials();

    /**
     * Query the service layer for the current status of the BBID UI.
     * 
     * @return the BBID state
     */
    BbidUiState getBbidUiState();

    /**
     * Removes the current error information from the state of the BBID UI.
     */
    void clearBbidErrors();

    /**
     * Open the BBID UI.
     */
    boolean openBbidScreen(Context context, int intentFlags);

    /**
     * Open the BBID edition UI.
     */
    void openEditBbidScreen(IBbidEditScreenResultListener resultListener);
    
    // ---------------------------------------------------------------------------------------------------- END BBID    

    /**
     * Retrieve the broker used to communicate with the backend shunt.
     */
    Broker getBbmdsBroker();

    /**
     * Retrieve the broker used to communicate with the groups shunt.
     */
    Broker getGroupsBroker();

    void start();

    void stop();

}
