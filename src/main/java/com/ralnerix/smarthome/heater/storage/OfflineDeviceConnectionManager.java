/*
 * Tracks heaters that are reached directly over a local hotspot and sends each read or write
 * request to a local AdaxDeviceConnector for that heater. A map keyed by device id holds each
 * heater's offline data and, once one exists, its connector. getDeviceConnector creates a
 * connector lazily from the stored IP, BSSID and password, but only when the heater's hotspot is
 * the current one. A new connector starts with its commands delayed and at once reads the device
 * descriptor through a wrapped callback; afterFinishedPreemptiveCommands later lifts the delay.
 * Requests for heaters that have no usable connector are answered at once with an
 * OfflineHeaterNotFound error on whichever callback was supplied.
 */
package com.ralnerix.smarthome.heater.storage;

import android.os.Handler;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.heater.data.HeaterScheduleIntervals;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smarthome.heater.connectors.AdaxDeviceConnector;
import com.ralnerix.smarthome.heater.data.DSTInfo;
import com.ralnerix.smarthome.heater.data.DeviceOfflineData;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class OfflineDeviceConnectionManager {

    /**
     * Entries stay until removeDevice or clear; an entry's connector is null until the first
     * request creates it, and again after any stop.
     */
    private Map<Long, DeviceConnectionInfo> offlineIdToConnectionInfo;

    /**
     * Passed unchanged to every connector this manager creates.
     */
    private Long forcedEntityId;

    private Handler uiHandler;

    /**
     * Always holds the wrapper set in the constructor, never the raw parent callback; it receives
     * the descriptor read of each newly created connector.
     */
    protected AdaxDeviceConnector.IReadCallback readDescriptorCallback;

    private AdaxDeviceConnector.INetStateAccessor netStateAccessor;

    /**
     * This and the timing and retry values below are fixed at construction and copied into each
     * connector as it is created.
     */
    private int timeoutConnectionMs;

    private int timeoutReadMs;

    private int timeoutReadLongMs;

    private int timeoutFirmwareMs;

    private long delayAfterWriteMs;

    private long busyRetryDelayMs;

    private int busyRetryCount;

    private DSTInfo dstInfo;

    public OfflineDeviceConnectionManager(Long forcedEntityId, Handler uiHandler
                , AdaxDeviceConnector.IReadCallback parentReadDescriptorCallback
                , AdaxDeviceConnector.INetStateAccessor netStateAccessor
            , int timeoutConnectionMs, int timeoutReadMs, int timeoutReadLongMs, int timeoutFirmwareMs
            , long delayAfterWriteMs, long busyRetryDelayMs, int busyRetryCount
            , DSTInfo dstInfo) {
        super();
        this.forcedEntityId = forcedEntityId;
        this.uiHandler = uiHandler;
        // The wrapper assigned further down replaces this value, so the parent callback is reached
        // only as a parameter captured by that wrapper.
        this.readDescriptorCallback = parentReadDescriptorCallback;
        this.netStateAccessor = netStateAccessor;

        this.timeoutConnectionMs = timeoutConnectionMs;
        this.timeoutReadMs = timeoutReadMs;
        this.timeoutReadLongMs = timeoutReadLongMs;
        this.timeoutFirmwareMs = timeoutFirmwareMs;

        this.delayAfterWriteMs = delayAfterWriteMs;
        this.busyRetryDelayMs = busyRetryDelayMs;
        this.busyRetryCount = busyRetryCount;
        this.dstInfo = dstInfo;

        // The map must exist before any add, remove or request call, since none of them check it
        // for null.
        this.offlineIdToConnectionInfo = new HashMap<>();

        //wraps the parent descriptor read callback
        this.readDescriptorCallback = new AdaxDeviceConnector.IReadCallback() {
            // Whenever an error with a nonzero type id is present, output is nulled, so the parent
            // never sees partial data beside an error; an error with type id 0 lets the output
            // through unchanged.
            @Override
            public void onRead(Object output, Long deviceId, ClientErrorHolder error) {
                //if there is error we disregard output
                if(error != null && error.getErrorTypeId() != 0)
                    output = null;
                // With no parent callback the descriptor result is dropped, but the read itself
                // still runs on the connector.
                if(parentReadDescriptorCallback != null)
                    parentReadDescriptorCallback.onRead(output, deviceId, error);
            }
        };

    }

    /**
     * Adds offline device. Of this devices is already present in the list, connctor connection will be restarted if needed
     */
    public boolean addDevice(Long deviceId, DeviceOfflineData offlineData) {
        // offlineData must not be null, since its IP and BSSID are read here and again when a
        // connector is created.
        DeviceConnectionInfo connInfo = offlineIdToConnectionInfo.get(deviceId);
        if(connInfo != null) {
            //already existing. it however may be that connector IP is different than the existing one. If this is the case we close connector
            AdaxDeviceConnector connector = connInfo.getConnector();
            // With no live connector there is nothing to compare; the next request simply builds
            // one from the new data. Otherwise the connector is stopped when its IP differs, or
            // when the stored BSSID differs from the new hotspot BSSID, where null matches only
            // null.
            if(connector != null) {
                //compare the address
                if (!connector.getIpString().equals(offlineData.getIpString())
                        || (connInfo.getConnectorBSSId() != null ? !connInfo.getConnectorBSSId().equals(offlineData.getHotspotBSSID()) : offlineData.getHotspotBSSID() != null)) {
                    // Only the connector is dropped here. The stored offline data of an existing
                    // entry is replaced below.
                    this.stopConnector(deviceId);
                }
            }
            // Replaced after any stop, so the connector that the next request recreates uses the
            // new IP, BSSID and password.
            connInfo.offlineData = offlineData;
        }
        else {
            //we add new one
            connInfo = new DeviceConnectionInfo(deviceId, offlineData);
            offlineIdToConnectionInfo.put(deviceId, connInfo);
        }
        // Returns true in every case, both for a new entry and for an update.
        return true;
    }

    /**
     * Removes specified offline device.
     * @return False if that offline deivce did not previously exist
     */
    public boolean removeDevice(Long deviceId) {
        // A duplicate removal, or an unknown id, finds no entry and returns false.
        DeviceConnectionInfo connInfo = offlineIdToConnectionInfo.get(deviceId);
        if(connInfo != null) {
            //we have it
            this.stopConnector(deviceId);
            // The connector is stopped before the entry is removed, because stopConnector finds
            // the connector through this map and would find nothing afterwards.
            offlineIdToConnectionInfo.remove(deviceId);
            return true;
        }
        return false;
    }

    /**
     * Sets to not delay commands that were above, so they are continued to be executed
     * @return False if there was no connector so it was noop
     */
    public boolean afterFinishedPreemptiveCommands(Long deviceId) {
        DeviceConnectionInfo connInfo = offlineIdToConnectionInfo.get(deviceId);
        if(connInfo != null) {
            AdaxDeviceConnector connector = connInfo.getConnector();
            if(connector != null) {
                // Lifts the delay that getDeviceConnector sets on each new connector before it
                // starts.
                connector.setDelayCommands(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the password used by the connector of the specified offline device.
     */
    public void changedDevicePassword(Long deviceId, String password) {
        DeviceConnectionInfo connInfo = offlineIdToConnectionInfo.get(deviceId);
        if(connInfo != null) {
            AdaxDeviceConnector connector = connInfo.getConnector();
            // Only the live connector is changed; the stored offline data keeps its old hotspot
            // password, so a connector recreated later uses that stored value again.
            if(connector != null)
                connector.setPassword(password);
        }
    }

    /**
     * Stops connector for the specified offline device
     * @return False if connector did not exist
     */
    public boolean stopConnector(Long deviceId) {
        DeviceConnectionInfo connInfo = offlineIdToConnectionInfo.get(deviceId);
        if(connInfo != null) {
            AdaxDeviceConnector connector = connInfo.getConnector();
            if(connector != null) {
                // The second argument is always true here, whereas stopAllConnectors passes the
                // inverse of onlyNotWriting in that position.
                connector.stop(true, true, true);
                // Clearing both the connector and its BSSID lets the next request build a fresh
                // connector from the stored offline data.
                connInfo.setConnector(null, null);
                return true;
            }
        }
        return false;
    }

    protected void clear() {
        // Passing false stops every connector, writing or not, before the entries themselves are
        // dropped.
        this.stopAllConnectors(false);
        offlineIdToConnectionInfo.clear();
    }

    /**
     * Stops all connectors.
     * @param onlyNotWriting Should stop only connectors that are not writing a command
     */
    public void stopAllConnectors(boolean onlyNotWriting) {
        // An empty map skips the loop; the null check adds nothing once the constructor has run.
        if(offlineIdToConnectionInfo != null && offlineIdToConnectionInfo.size() > 0) {
            Collection<DeviceConnectionInfo> connInfos = offlineIdToConnectionInfo.values();
            Iterator<DeviceConnectionInfo> i = connInfos.iterator();
            while (i.hasNext()) {
                DeviceConnectionInfo connInfo = i.next();
                AdaxDeviceConnector connector = connInfo.getConnector();
                if (connector != null) {
                    // onlyNotWriting changes only the second flag given to stop; every connector
                    // is still stopped and detached, and the entries stay in the map with their
                    // offline data.
                    connector.stop(true, !onlyNotWriting, true);
                    connInfo.setConnector(null, null);
                }
            }
        }
    }


    protected AdaxDeviceConnector getDeviceConnector(Long deviceId) {
        // A null id yields null, which every request method turns into an OfflineHeaterNotFound
        // callback.
        if(deviceId == null)
            return null;
        AdaxDeviceConnector connector = null;
        DeviceConnectionInfo connInfo = offlineIdToConnectionInfo.get(deviceId);
        if(connInfo != null) {
            connector = connInfo.getConnector();
            if (connector == null) {
                //create it from offline data ip
                String connectorBssid = connInfo.getOfflineData().getHotspotBSSID();
                String ip = connInfo.getOfflineData().getIpString();
                boolean currentHotspot = connInfo.getOfflineData().isCurrentBSSID();
                String password = connInfo.getOfflineData().getHotspotPassword();
                // When the IP is null or empty, or the offline data says its hotspot is not the
                // current one, nothing is cached and null is returned, so every later request
                // tries the creation again.
                if(ip != null && ip.length() > 0 && currentHotspot) {
                    connector = new AdaxDeviceConnector(ip
                            , connectorBssid
                            , password
                            , deviceId
                            , this.forcedEntityId
                            , this.uiHandler
                            , this.netStateAccessor
                            , this.timeoutConnectionMs, this.timeoutReadMs, this.timeoutReadLongMs, this.timeoutFirmwareMs
                            , this.delayAfterWriteMs, this.busyRetryDelayMs, this.busyRetryCount
                            , this.dstInfo);
                    //we delay it until we initialize everything - read descriptor
                    connector.setDelayCommands(true);
                    // The connector is cached right after starting, before the descriptor read is
                    // issued, so requests arriving meanwhile reuse it instead of creating a second
                    // connector.
                    connector.start();
                    connInfo.setConnector(connector, connectorBssid);
                    //read descriptor of new inited connector
                    connector.readDeviceDescriptor(true, this.readDescriptorCallback);
                }
            }
        }
        // Returns the cached connector, the one just created, or null for an unknown id or
        // unusable offline data.
        return connector;
    }

//process offline select device commands
    public void requestReadStatus(Long deviceId, boolean unregisterConnectorFromLogging, AdaxDeviceConnector.IReadCallback readCallback) {
        // Every request method below follows this shape: get or lazily create the connector, and
        // if there is none, report OfflineHeaterNotFound on the callback slot that matches its
        // type. Read callbacks given here go straight to the connector, without the error-nulling
        // wrapper used for descriptor reads.
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, null, readCallback, null);
        else {
            // unregisterConnectorFromLogging is handed to the connector unchanged.
            connector.readStatus(unregisterConnectorFromLogging, readCallback);
        }
    }


    public void requestReadHeatingModes(Long deviceId, AdaxDeviceConnector.IReadCallback readCallback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, null, readCallback, null);
        else {
            connector.readHeatingModes(readCallback);
        }
    }

    public void requestReadSchedules(Long deviceId, AdaxDeviceConnector.IReadCallback readCallback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, null, readCallback, null);
        else {
            connector.readSchedules(readCallback);
        }
    }


    public void requestReadScheduleIntervals(Long deviceId, Long scheduleId, AdaxDeviceConnector.IReadCallback readCallback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, null, readCallback, null);
        else {
            connector.readSchedulesIntervals(scheduleId, readCallback);
        }
    }


    public void requestReadWithLocale(Long deviceId, AdaxDeviceConnector.IReadCallback readCallback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, null, readCallback, null);
        else {
            connector.readWithLocale(readCallback);
        }
    }

    public void requestSetTargetTemp(Long deviceId, Integer temprature, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        // Write callbacks go in the first slot of afterDeviceNotFound, so they receive false along
        // with the error.
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeTarget(temprature, callback);
        }
    }

    public void requestSetCalibrationTemp(Long deviceId, Integer temprature, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeCalibrationTemp(temprature, callback);
        }
    }

    public void requestSetChildLock(Long deviceId, boolean enabled, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeChildLock(enabled, callback);
        }
    }

    public void requestSetOpenWindowDetectionEnabled(Long deviceId, boolean enabled, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeOpenWindowDetectionEnabled(enabled, callback);
        }
    }

    public void requestSetAdaptiveStartEnabled(Long deviceId, boolean enabled, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeAdaptiveStartEnabled(enabled, callback);
        }
    }

    public void requestAddHeatingMode(Long deviceId, String name, long color, Integer temprature, AdaxDeviceConnector.IWriteNewCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        // Add operations use IWriteNewCallback, which goes in the third slot and receives null
        // output along with the error.
        if(connector == null)
            this.afterDeviceNotFound(deviceId, null, null, callback);
        else {
            connector.writeAddHeatingMode(name, color, temprature, callback);
        }
    }

    public void requestRemoveHeatingMode(Long deviceId, Long heatingMode, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeRemoveHeatingMode(heatingMode, callback);
        }
    }

    public void requestSetHeatingModeTargetTemp(Long deviceId, Long heatingMode, Integer temprature, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeHeatingModeTargetTemp(heatingMode, temprature, callback);
        }
    }

    public void requestSetHeatingModeName(Long deviceId, Long heatingMode, String name, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeHeatingModeName(heatingMode, name, callback);
        }
    }

    public void requestSetHeatingModeColor(Long deviceId, Long heatingMode, Long color, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeHeatingModeColor(heatingMode, color, callback);
        }
    }

    public void requestAddSchedule(Long deviceId, String name, String description, AdaxDeviceConnector.IWriteNewCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, null, null, callback);
        else {
            connector.writeAddSchedule(name, description, callback);
        }
    }

    public void requestRemoveSchedule(Long deviceId, Long schedule, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeRemoveSchedule(schedule, callback);
        }
    }

    public void requestSetScheduleNames(Long deviceId, Long schedule, String name, String description, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeScheduleNames(schedule, name, description, callback);
        }
    }

    public void requestSetScheduleIntervalsChunksStart(Long deviceId, Long scheduleId, int numIntervals, int numChunks
                                , AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            // Only forwards the announced interval and chunk counts; the chunks themselves follow
            // through requestSetScheduleIntervalsChunk.
            connector.writeScheduleIntervalsChunksStart(scheduleId, numIntervals, numChunks, callback);
        }
    }

    public void requestSetScheduleIntervalsChunk(Long deviceId,  Long scheduleId
                , List<ScheduleInterval> sourceIntervals, int currentChunk, int maxNumChunks
            , AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            // A chunk object is built for every call, even one whose range is empty, so the
            // connector is still asked to write that chunk index.
            HeaterScheduleIntervals chunkIntervals = new HeaterScheduleIntervals();
            chunkIntervals.setScheduleId(scheduleId);
            chunkIntervals.setUpdateTimeStamp(null);
            //generate intervals
            int totalNumIntervals = sourceIntervals != null ? sourceIntervals.size() : 0;
            // maxNumChunks serves as the number of intervals per chunk. Example: 25 intervals and
            // maxNumChunks 10; chunk 2 starts at 20, its end of 30 is clamped to 25, and 5
            // intervals are sent.
            int startIndex = currentChunk * maxNumChunks;
            // A negative start, or one at or past the end, sends null intervals; with 25 intervals
            // and maxNumChunks 10, chunk 3 starts at 30 and falls in this case.
            if(startIndex >= 0 && startIndex < totalNumIntervals) {
                int endIndex = (currentChunk + 1) * maxNumChunks;
                if(endIndex > totalNumIntervals)
                    endIndex = totalNumIntervals;
                // subList is a view backed by sourceIntervals, so that list must not be
                // structurally changed while the chunk is in use.
                chunkIntervals.setIntervals(sourceIntervals.subList(startIndex, endIndex));
            }
            else
                chunkIntervals.setIntervals(null);
            // currentChunk is passed alongside the sliced intervals so the connector knows which
            // chunk this is.
            connector.writeScheduleIntervalsChunk(chunkIntervals, currentChunk, callback);
        }
    }

    public void requestSetName(Long deviceId, String name, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeName(name, callback);
        }
    }

    public void requestSetPassword(Long deviceId, boolean hasPassword, String newPassword, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            // hasPassword and newPassword are forwarded unchanged, and the stored offline data is
            // not updated here.
            connector.writePassword(hasPassword, newPassword, callback);
        }
    }

    public void requestSetActiveSchedule(Long deviceId, Long scheduleId, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeActiveSchedule(scheduleId, callback);
        }
    }

    public void requestSetAwayHeatingMode(Long deviceId, Long awayHeatingMode, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeAwayHeatingMode(awayHeatingMode, callback);
        }
    }

    public void requestSetAway(Long deviceId, boolean awayState, Timestamp awayStart, Timestamp awayEnd
                                , AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            // The end time becomes milliseconds since the epoch through Timestamp.getTime; a null
            // end stays null.
            Long awayEndMs = awayEnd != null? awayEnd.getTime() : null;
            connector.writeAwayState (awayState, awayEndMs, callback);
        }
    }

    public void requestSetWithLocale(Long deviceId, boolean newLocale, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            connector.writeWithLocale(newLocale, callback);
        }
    }

    public void requestSetTime(Long deviceId, Long timeUnix, AdaxDeviceConnector.IWriteCallback callback) {
        AdaxDeviceConnector connector = getDeviceConnector(deviceId);
        if(connector == null)
            this.afterDeviceNotFound(deviceId, callback, null, null);
        else {
            // timeUnix is passed on without conversion.
            connector.writeTime(timeUnix, callback);
        }
    }

    /**
     * Each non-null callback gets its own new ClientErrorHolder of type OfflineHeaterNotFound;
     * write callbacks get false, while read and write-new callbacks get null output. Callbacks run
     * directly on the calling thread and are not posted to uiHandler. Callers here always pass
     * exactly one non-null callback.
     */
    protected void afterDeviceNotFound(Long deviceId, AdaxDeviceConnector.IWriteCallback writeCallback, AdaxDeviceConnector.IReadCallback readCallback, AdaxDeviceConnector.IWriteNewCallback writeNewCallback) {
        if(writeCallback != null)
            writeCallback.onWrote(false, deviceId, new ClientErrorHolder(ClientErrorType.OfflineHeaterNotFound));
        if(readCallback != null)
            readCallback.onRead(null, deviceId, new ClientErrorHolder(ClientErrorType.OfflineHeaterNotFound));
        if(writeNewCallback != null)
            writeNewCallback.onWrote(null, deviceId, new ClientErrorHolder(ClientErrorType.OfflineHeaterNotFound));
    }

    //connector info object
    private static class DeviceConnectionInfo {
        /**
         * Filled by unboxing the deviceId given to the constructor.
         */
        private long id;
        private String connectorBSSId; //which BSSID was used to connct the connector
        /**
         * Replaced in place by addDevice when the heater is added again.
         */
        private DeviceOfflineData offlineData;
        private AdaxDeviceConnector connector; //localy connected connector to this device

        public DeviceConnectionInfo(Long deviceId, DeviceOfflineData offlineData) {
            this.id = deviceId;
            this.offlineData = offlineData;
        }

        /**
         * Connector and BSSID are always set together, so the stored BSSID describes the live
         * connector, and both are null after any stop.
         */
        public void setConnector(AdaxDeviceConnector connector, String connectorBSSId) {
            this.connector = connector;
            this.connectorBSSId = connectorBSSId;
        }

        public long getId() { return this.id; }

        public String getConnectorBSSId() { return this.connectorBSSId; }

        public DeviceOfflineData getOfflineData() { return this.offlineData; }

        public AdaxDeviceConnector getConnector() { return this.connector; }
    }

}
