package com.ralnerix.stubs.cloud;

import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smart.heater.com.slabs.service.data.UserAppData;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smart.heater.database.data.Zone;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the cloud service (see {@link CloudStandIn}): what it keeps in memory
 * about users, homes, zones, devices and invitations, beside the app's own model classes.
 */
final class CloudRecords {

    private CloudRecords() {
    }

    /** An account, with its DSA key pair (the private key is handed out at login). */
    static final class User {
        long id;
        String email;
        String password;
        String firstName;
        String lastName;
        String phoneNo;
        String privateKeyHex;
        Long termsAcceptTime;
        boolean googleHomeLinked;
        String timeZone;
        /** remote logins of this user, as "type:account" */
        final Set<String> remoteAccounts = new LinkedHashSet<>();
        final Set<String> pushTokens = new LinkedHashSet<>();
        /** per user device type id */
        final Map<Long, UserAppData> appData = new HashMap<>();
        final List<RemoteUserServiceClientLink> links = new ArrayList<>();
        final List<String> appReports = new ArrayList<>();
        int telemetryEvents;
        String resetCode;
        long resetCodeTime;
        String pendingEmail;
        String emailCode;
        long emailCodeTime;

        String displayName() {
            String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
            return name.isEmpty() ? email : name;
        }
    }

    /** A home (user group) and its members; the value tells whether the member owns the home. */
    static final class Home {
        long id;
        String name;
        Long homeType;
        Integer houseSize;
        Long regionId;
        String regionName;
        Boolean userSelectedLocation;
        String timeZone;
        final Map<Long, Boolean> members = new LinkedHashMap<>();

        boolean isOwner(long userId) {
            return Boolean.TRUE.equals(members.get(userId));
        }
    }

    /** A zone with the mode temperatures and the temperature override the service keeps for it. */
    static final class ZoneState {
        final Zone zone;
        /** heating mode id to target temperature (hundredths of a degree) */
        final Map<Long, Integer> modeTemps = new HashMap<>();
        Integer overrideTemp;
        long overrideTill;
        /** when manual control or the override target was last set */
        long targetSetAt;
        /** epoch day to energy, summed from the zone's devices */
        final Map<Integer, Long> dayEnergy = new HashMap<>();

        ZoneState(Zone zone) {
            this.zone = zone;
        }
    }

    /** A registered heater or plug and the keys the service holds for it. */
    static final class Device {
        final HeaterInfo info;
        String privateKeyHex;
        String registrationToken;
        KeyPair secureRsa;
        KeyPair secureEc;
        Long lastStateTime;
        /** registered through the app, not yet reported by the device itself: out of the homes */
        boolean awaitingReport;
        /** a device known before sale: the key it shares with the service, that signs its commands */
        byte[] factoryKey;

        Device(HeaterInfo info) {
            this.info = info;
        }
    }

    /** An invitation to a home; token is what the mailed join link carries. */
    static final class Invite {
        long id;
        long groupId;
        String email;
        boolean makeOwner;
        long inviterId;
        String token;
        long time;
    }
}
