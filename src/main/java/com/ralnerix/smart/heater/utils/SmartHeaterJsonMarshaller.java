/*
 * Converts between JSON text and the service's data objects, using Jackson for parsing and writing
 * and Gson only as a fallback. Reading goes from text to a Jackson tree, then parseSpecificItem
 * picks a hand-written reader by target class; each reader takes typed fields, turns
 * epoch-millisecond numbers into Timestamps, fills boolean defaults, and often returns null when a
 * required field is absent. Classes with no reader go to Jackson data binding, and lists are
 * parsed all-or-nothing. Writing serializes items with Jackson and builds lists and the
 * two-element [error, result] response envelope by string concatenation. All instance methods
 * share one lazily built ObjectMapper that ignores unknown properties and omits null fields.
 */
package com.ralnerix.smart.heater.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.EnergyInfo;
import com.ralnerix.smart.heater.com.slabs.service.data.EnergyPoint;
import com.ralnerix.smart.heater.com.slabs.service.data.HeaterInfoForDevice;
import com.ralnerix.smart.heater.com.slabs.service.data.ServiceVersionInfo;
import com.ralnerix.smart.heater.com.slabs.service.data.UserInGroup;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smart.heater.database.data.HeatingMode;
import com.ralnerix.smart.heater.database.data.Invitation;
import com.ralnerix.smart.heater.database.data.Schedule;
import com.ralnerix.smart.heater.database.data.ScheduleInfo;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.database.data.ScheduleIntervalEditData;
import com.ralnerix.smart.heater.database.data.UserGroup;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smart.heater.database.data.serialization.TimestampDeserializerGson;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptorDevice;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptorVersion;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smart.heater.heater.data.HeaterScheduleIntervals;
import com.ralnerix.smart.heater.heater.data.HeaterScheduleIntervalsBinary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Instance methods need the shared mapper and the Gson fallback, while the per-type readers are
 * static and work on a tree node alone, so they can be reused wherever a node is already at hand.
 */
public class SmartHeaterJsonMarshaller {

	/**
	 * Stays null until the first getObjectMapper call; every instance method reaches the mapper
	 * through that getter, never through this field directly, so the configuration is applied
	 * before first use.
	 */
	private ObjectMapper objectMapper = null;
	/**
	 * Gson instance whose Timestamp adapter lets it build Timestamp fields; it is used only in the
	 * fallback path of parseCommonJSONResponseSting after Jackson mapping of a result has thrown.
	 */
	private Gson gson = new GsonBuilder()
			.registerTypeAdapter(Timestamp.class, new TimestampDeserializerGson())
			.create();

	/**
	 * Builds the mapper on first call and reuses it afterwards; unknown JSON properties are
	 * ignored when reading, and null fields are left out when writing, so a missing key and a null
	 * value look the same to the readers below.
	 */
	@Deprecated
	public ObjectMapper getObjectMapper() {
		if (objectMapper == null) {
			objectMapper = new ObjectMapper();
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		}
		return objectMapper;
	}

	/**
	 * Serializes one item to JSON text with the shared mapper; every branch makes the same
	 * writeValueAsString call, so the output follows Jackson's rules for the item's runtime class
	 * whichever branch is taken.
	 */
	@SuppressWarnings("unchecked")
	public <T> String writeSpecificItem(final T item, final Class<T> classOfItem, final long idUserContext)
			throws JsonProcessingException {
		String value = null;
		// A null item or null class yields a Java null rather than the JSON text null;
		// writeAppendList and writeCommonJSONResponseSting rely on that null to skip or drop the
		// item.
		if ((item != null) && (classOfItem != null)) {
			ObjectMapper objectMapper = getObjectMapper();
			if (classOfItem.equals(Long.class)) {
				value = objectMapper.writeValueAsString((Long)item);
			} else if (classOfItem.equals(Integer.class)) {
				value = objectMapper.writeValueAsString((Integer)item);
			} else if (classOfItem.equals(Boolean.class)) {
				value = objectMapper.writeValueAsString((Boolean)item);
			} else if (classOfItem.equals(UserLoginData.class)) {
				value = objectMapper.writeValueAsString((UserLoginData)item);
			} else if (classOfItem.equals(HeaterLoginData.class)) {
				value = objectMapper.writeValueAsString((HeaterLoginData)item);
			} else if (classOfItem.equals(ServiceVersionInfo.class)) {
				value = objectMapper.writeValueAsString((ServiceVersionInfo)item);
			} else if (classOfItem.equals(ClientErrorHolder.class)) {
				value = objectMapper.writeValueAsString((ClientErrorHolder)item);
			} else if (classOfItem.equals(HeaterInfo.class)) {
				value = objectMapper.writeValueAsString((HeaterInfo)item);
			} else if (classOfItem.equals(Zone.class)) {
				value = objectMapper.writeValueAsString((Zone)item);
			} else if (classOfItem.equals(Schedule.class)) {
				value = objectMapper.writeValueAsString((Schedule)item);
			} else if (classOfItem.equals(HeatingMode.class)) {
				value = objectMapper.writeValueAsString((HeatingMode)item);
			} else if (classOfItem.equals(ScheduleInterval.class)) {
				value = objectMapper.writeValueAsString((ScheduleInterval)item);
			} else if (classOfItem.equals(HeaterInfoForDevice.class)) {
				value = objectMapper.writeValueAsString((HeaterInfoForDevice)item);
			} else if (classOfItem.equals(DeviceDescriptor.class)) {
				value = objectMapper.writeValueAsString((DeviceDescriptor)item);
			} else if (classOfItem.equals(HeaterScheduleIntervals.class)) {
				value = objectMapper.writeValueAsString((HeaterScheduleIntervals)item);
			} else if (classOfItem.equals(HeaterScheduleIntervalsBinary.class)) {
				value = objectMapper.writeValueAsString((HeaterScheduleIntervalsBinary)item);
			} else if (classOfItem.equals(Firmware.class)) {
				value = objectMapper.writeValueAsString((Firmware)item);
			} else {
				value = objectMapper.writeValueAsString(item);
			}
		}
		return  value;
	}

	/**
	 * Turns one tree node into an object of the requested class, choosing a hand-written reader by
	 * exact class equality, so a subclass of a listed type falls through to Jackson data binding.
	 * The given mapper is only needed by the Firmware and ScheduleInfo readers and by the final
	 * fallback.
	 */
	@SuppressWarnings("unchecked")
	public <T> T parseSpecificItem(final JsonNode node, final Class<T> classOfItem, final long idUserContext,
			final ObjectMapper objectMapper) throws JsonProcessingException {
		// Both null checks make a missing node or missing class give null, which parseSpecificList
		// treats as a failed element.
		if (node == null) {
			return null;
		}
		if (classOfItem == null) {
			return null;
		}
		// Long, Integer and Boolean read the node itself as a scalar, so a bare JSON number such
		// as 42 parses as Long 42, while the text "42" gives null because the type check in the
		// helper fails.
		if (classOfItem.equals(Long.class)) {
			return (T) getNodeValueLong(node);
		} else if (classOfItem.equals(Integer.class)) {
			return (T) getNodeValueInt(node);
		} else if (classOfItem.equals(Boolean.class)) {
			return (T) getNodeValueBool(node);
		} else if (classOfItem.equals(UserLoginData.class)) {
			return (T)readUserLoginData(node, idUserContext);
		} else if (classOfItem.equals(HeaterLoginData.class)) {
			return (T)readHeaterLoginData(node);
		} else if (classOfItem.equals(ServiceVersionInfo.class)) {
			return (T)readServiceVersionInfo(node, idUserContext);
		} else if (classOfItem.equals(ClientErrorHolder.class)) {
			return (T)readClientErrorHolder(node, idUserContext);
		}  else if (classOfItem.equals(HeaterInfo.class)) {
			return (T)readHeaterInfo(node, idUserContext);
		} else if (classOfItem.equals(Zone.class)) {
			return (T)readZone(node, idUserContext);
		} else if (classOfItem.equals(Schedule.class)) {
			return (T)readSchedule(node, idUserContext);
		} else if (classOfItem.equals(HeatingMode.class)) {
			return (T)readHeatingMode(node, idUserContext);
		} else if (classOfItem.equals(UserInGroup.class)) {
			return (T)readUserInGroup(node, idUserContext);
		} else if (classOfItem.equals(UserGroup.class)) {
			return (T)readUserGroup(node, idUserContext);
		} else if (classOfItem.equals(Invitation.class)) {
			return (T)readInvitation(node, idUserContext);
		} else if (classOfItem.equals(ScheduleInterval.class)) {
			return (T)readScheduleInterval(node, idUserContext);
		} else if (classOfItem.equals(DeviceDescriptor.class)) {
			return (T)readDeviceDescriptor(node, idUserContext);
		} else if (classOfItem.equals(HeaterScheduleIntervals.class)) {
			return (T)readHeaterScheduleIntervals(node, idUserContext);
		} else if (classOfItem.equals(HeaterScheduleIntervalsBinary.class)) {
			return (T)readHeaterScheduleIntervalsBinary(node, idUserContext);
		} else if (classOfItem.equals(Firmware.class)) {
			return (T) readFirmware(node, idUserContext, objectMapper);
		} else if (classOfItem.equals(ScheduleInfo.class)) {
			return (T) readScheduleInfo(node, idUserContext, objectMapper);
		} else if (classOfItem.equals(ScheduleIntervalEditData.class)) {
			return (T) readScheduleIntervalEditData(node, idUserContext);
		} else if (classOfItem.equals(EnergyInfo.class)) {
			return (T) readEnergyInfo(node);
		} else {
			// Classes with no hand-written reader are bound by Jackson; unlike the readers, this
			// path throws on a type mismatch instead of returning null, and the caller in
			// parseCommonJSONResponseSting catches it and retries with Gson.
			return objectMapper.treeToValue(node, classOfItem);
		}
	}

	/**
	 * Returns text only for a JSON string node; a number, boolean, object or JSON null gives null,
	 * so {"name":5} reads as no name rather than "5".
	 */
	private static String getNodeValueString(JsonNode node) {
		String value = null;
		if (node != null) {
			// The type check comes before textValue, which keeps non-string nodes from being
			// accepted under some other conversion.
			if(node.getNodeType() != JsonNodeType.STRING) {
				return null;
			}
			value =  node.textValue();
		}
		return value;
	}

	/**
	 * Accepts only JSON number nodes and narrows whatever Number Jackson holds to long. A
	 * fractional 3.7 arrives as a Double and becomes 3 by truncation; strings and booleans give
	 * null.
	 */
	private static Long getNodeValueLong(JsonNode node) {
		Long val = null;
		if (node != null) {
			if(node.getNodeType() != JsonNodeType.NUMBER) {
				return null;
			}
			Number number = node.numberValue();
			// Jackson may hold small integers as Integer, so the direct cast is taken only when
			// the value is already a Long and longValue handles the rest.
			if (number instanceof Long) {
				val =  (Long) number;
			} else {
				val = number.longValue();
			}
		}
		return val;
	}

	/**
	 * Same rule as the Long helper but narrowed to int, so out-of-range numbers wrap: 5000000000
	 * arrives as a Long and intValue gives 705032704, which is 5000000000 minus 4294967296.
	 */
	private static Integer getNodeValueInt(JsonNode node) {
		Integer val = null;
		if (node != null) {
			if(node.getNodeType() != JsonNodeType.NUMBER) {
				return null;
			}
			Number number = node.numberValue();
			// An Integer is reused as is; a Long, Double or BigInteger is narrowed with intValue,
			// which truncates fractions and keeps only the low 32 bits.
			if (number instanceof Integer) {
				val =  (Integer) number;
			} else {
				val = number.intValue();
			}
		}
		return val;

	}

	/**
	 * Only a JSON true or false is read; the string "true" or the number 1 give null, which
	 * callers then replace with their own default.
	 */
	private static Boolean getNodeValueBool(JsonNode node) {
		Boolean value = null;
		if (node != null) {
			if(node.getNodeType() != JsonNodeType.BOOLEAN) {
				return null;
			}
			value = node.booleanValue();
		}
		return value;
	}
	
	/**
	 * Field lookup on an object node; a missing key, a non-string value or a null root all give
	 * null. On an array or scalar root, get by name finds nothing, so those also give null.
	 */
	public static String readNodeString(JsonNode rootNode, String fieldName) {
		String value = null;
		if (rootNode != null) {
			value = getNodeValueString(rootNode.get(fieldName));
		}
		return value;
	}
	
	/**
	 * Reads a named numeric field as Long through getNodeValueLong; epoch-millisecond times
	 * throughout this class are read with it before being wrapped in a Timestamp.
	 */
	public static Long readNodeLong(JsonNode rootNode, String fieldName) {
		Long value = null;
		if (rootNode != null) {
			value = getNodeValueLong(rootNode.get(fieldName));
		}
		return value;
	}
	
	/**
	 * Reads a named numeric field as Integer, with the wrap-around narrowing described on
	 * getNodeValueInt.
	 */
	public static Integer readNodeInt(JsonNode rootNode, String fieldName) {
		Integer value = null;
		if (rootNode != null) {
			value = getNodeValueInt(rootNode.get(fieldName));
		}
		return value;
	}
	
	/**
	 * Reads a named boolean field, leaving null for missing or non-boolean values so each caller
	 * can choose its own default.
	 */
	public static Boolean readNodeBool(JsonNode rootNode, String fieldName) {
		Boolean value = null;
		if (rootNode != null) {
			value = getNodeValueBool(rootNode.get(fieldName));
		}
		return value;
	}
	
	/**
	 * Collapses a missing, null or non-boolean field to false; for example {"openWindow":"yes"}
	 * reads as false.
	 */
	public static boolean readNodeBoolOrFalse(JsonNode rootNode, String fieldName) {
		boolean def = false;
		boolean value = def;
		if (rootNode != null) {
			Boolean val = readNodeBool(rootNode, fieldName);
			if (val == null) {
				val = Boolean.valueOf(def);
			}
			value = val;
		}
		return value;
	}
	
	/**
	 * Builds a point from whatever numeric fields are present and never returns null for a
	 * non-null node, so a point whose fields are all null is still produced; readEnergyInfo
	 * depends on this when it adds every array element.
	 */
	public static EnergyPoint readEnergyPoint(JsonNode rootNode) {
		EnergyPoint point = null;
		if (rootNode != null) {
			Long energy = readNodeLong(rootNode, "energy");
			Long savedEnergy = readNodeLong(rootNode, "savedEnergy");
			Integer outsideTemp = readNodeInt(rootNode, "outsideTemp");
			Integer epochDay = readNodeInt(rootNode, "epochDay");
			Long validTill = readNodeLong(rootNode, "validTill");
			point = new EnergyPoint(energy, savedEnergy, outsideTemp, epochDay, validTill);
		}
		return point;
	}
	
	/**
	 * Returns null unless "id" is a number. termsAcceptDate is read as epoch milliseconds, so 0
	 * becomes a Timestamp at the epoch while a missing value stays null.
	 */
	private static UserLoginData readUserLoginData(JsonNode rootNode, long idUserContext) {
		if (rootNode == null) {
			return null;
		}
		Long id = readNodeLong(rootNode, "id");
		String name = readNodeString(rootNode, "name");
		String privateKey = readNodeString(rootNode, "privateKey");
		Boolean googleHomeLinked = readNodeBool(rootNode, "googleHomeLinked");
		Boolean hasDevices = readNodeBool(rootNode, "hasDevices");
		Long termsAcceptDate = readNodeLong(rootNode, "termsAcceptDate");
		Timestamp termsAcceptDateTS = null;
		if (termsAcceptDate != null) {
			termsAcceptDateTS = new Timestamp(termsAcceptDate.longValue());
		}
		String firstName = readNodeString(rootNode, "firstName");
		String lastName = readNodeString(rootNode, "lastName");
		String phoneNo = readNodeString(rootNode, "phoneNo");
		// The two flags default differently when missing or not boolean: googleHomeLinked falls
		// back to false, hasDevices to true.
		boolean googleHomeLinkedBV = (googleHomeLinked != null) ? googleHomeLinked.booleanValue() : false;
		boolean hasDevicesBV = (hasDevices != null) ? hasDevices.booleanValue() : true;
		UserLoginData item = null;
		if (id != null) {
			item = new UserLoginData(id, name, privateKey, termsAcceptDateTS, firstName, lastName, phoneNo, googleHomeLinkedBV, hasDevicesBV);
		}
		return item;
	}
	
	/**
	 * Both id and privateKey are required; if either is missing or of the wrong JSON type, no
	 * login data is built and the caller gets null.
	 */
	private static HeaterLoginData readHeaterLoginData(JsonNode rootNode) {
		if (rootNode == null) {
			return null;
		}
		Long id = readNodeLong(rootNode, "id");
		String privateKey = readNodeString(rootNode, "privateKey");
		HeaterLoginData item = null;
		if ((id != null) && (privateKey != null)) {
			item = new HeaterLoginData(id, privateKey);
		}
		return item;
	}
	
	/**
	 * dataModelVersion is the only required field, checked first so the remaining lookups are
	 * skipped when it is absent.
	 */
	private static ServiceVersionInfo readServiceVersionInfo(JsonNode rootNode, long idUserContext) {
		if (rootNode == null) {
			return null;
		}
		Long dataModelVersion = readNodeLong(rootNode, "dataModelVersion");
		if (dataModelVersion == null) {
			return null;
		}
		Long currentVersion = readNodeLong(rootNode, "currentVersion");
		String latestAndroidClientVersion = readNodeString(rootNode, "latestAndroidClientVersion");
		String latestIOSClientVersion = readNodeString(rootNode, "latestIOSClientVersion");
		// The constructor takes dataModelVersion last, not in the order the fields were read.
		return new ServiceVersionInfo(currentVersion, latestAndroidClientVersion, latestIOSClientVersion, dataModelVersion);
	}
	
	/**
	 * An error holder is built only when errorTypeId is a number, so an error object without it
	 * parses to null and parseCommonJSONResponseSting then sees no error.
	 */
	private static ClientErrorHolder readClientErrorHolder(JsonNode rootNode, long idUserContext) {
		ClientErrorHolder item = null;
		if (rootNode != null) {
			Long errorTypeId = readNodeLong(rootNode, "errorTypeId");
			if (errorTypeId != null) {
				item = new ClientErrorHolder();
				item.setErrorTypeId(errorTypeId);
			}
		}
		return item;
	}
	
	/**
	 * A heater is built only when both reportingInterval and targetTemperature are numbers; every
	 * other field is optional, and time fields are epoch milliseconds turned into Timestamps.
	 */
	private static HeaterInfo readHeaterInfo(JsonNode rootNode, long idUserContext) {
		if (rootNode == null) {
			return null;
		}
		Long id = readNodeLong(rootNode, "id");
		Long groupId = readNodeLong(rootNode, "groupId");
		String groupName = readNodeString(rootNode, "groupName");
		Boolean userIsOwner = readNodeBool(rootNode, "userIsOwner");
		// Ownership defaults to true when the flag is absent, whereas autoUpdate,
		// plugManualControl, plugTargetState and fwUpdateSkip default to false; hasFirmwareUpdate
		// keeps its nullable Boolean.
		boolean userIsOwnerBV = (userIsOwner != null) ? userIsOwner.booleanValue() : true;
		Boolean autoUpdate = readNodeBool(rootNode, "autoUpdate");
		boolean autoUpdateBV = (autoUpdate != null) ? autoUpdate.booleanValue() : false;
		Integer calibrationTemperature = readNodeInt(rootNode, "calibrationTemperature");
		Integer currentTemperature = readNodeInt(rootNode, "currentTemperature");
		String firmware = readNodeString(rootNode, "firmware");
		String hardware = readNodeString(rootNode, "hardware");
		Boolean hasFirmwareUpdate = readNodeBool(rootNode, "hasFirmwareUpdate");
		String ip = readNodeString(rootNode, "ip");
		Long lastSeen = readNodeLong(rootNode, "lastSeen");
		Timestamp lastSeenTS = null;
		if (lastSeen != null) {
			lastSeenTS = new Timestamp(lastSeen.longValue());
		}
		String localPassword = readNodeString(rootNode, "localPassword");
		Long macId = readNodeLong(rootNode, "macId");
		String name = readNodeString(rootNode, "name");
		Boolean plugManualControl = readNodeBool(rootNode, "plugManualControl");
		boolean plugManualControlBV = (plugManualControl != null) ? plugManualControl.booleanValue() : false;
		Long plugScheduleId = readNodeLong(rootNode, "plugScheduleId");
		Boolean plugTargetState = readNodeBool(rootNode, "plugTargetState");
		boolean plugTargetStateBV = (plugTargetState != null) ? plugTargetState.booleanValue() : false;
		Integer reportingInterval = readNodeInt(rootNode, "reportingInterval");
		Integer targetTemperature = readNodeInt(rootNode, "targetTemperature");
		Long type = readNodeLong(rootNode, "type");
		Long zone = readNodeLong(rootNode, "zone");
		Integer state = readNodeInt(rootNode, "state");
		String zoneName = readNodeString(rootNode, "zoneName");
		String scheduleName = readNodeString(rootNode, "scheduleName");
		Integer ratedPower = readNodeInt(rootNode, "ratedPower");
		Integer envNo = readNodeInt(rootNode, "envNo");
		String firmwareForAutoUpdate = readNodeString(rootNode, "firmwareForAutoUpdate");
		Boolean fwUpdateSkip = readNodeBool(rootNode, "fwUpdateSkip");
		boolean fwUpdateSkipBV = (fwUpdateSkip != null) ? fwUpdateSkip.booleanValue() : false;
		Long fwUpdateTime = readNodeLong(rootNode, "fwUpdateTime");
		Timestamp fwUpdateTimeTS = null;
		if (fwUpdateTime != null) {
			fwUpdateTimeTS = new Timestamp(fwUpdateTime.longValue());
		}
		String connectedWiFi = readNodeString(rootNode, "connectedWiFi");
		Integer altNTCOhm = readNodeInt(rootNode, "altNTCOhm");
		Integer altNTCTempLimit = readNodeInt(rootNode, "altNTCTempLimit");
		Integer altNTCUse = readNodeInt(rootNode, "altNTCUse");
		Integer dutyLimitPercent = readNodeInt(rootNode, "dutyLimitPercent");
		Long bLESettingsTime = readNodeLong(rootNode, "bLESettingsTime");
		Timestamp bLESettingsTimeTS = null;
		if (bLESettingsTime != null) {
			bLESettingsTimeTS = new Timestamp(bLESettingsTime.longValue());
		}
		Long bLEScheduleTime = readNodeLong(rootNode, "bLEScheduleTime");
		Timestamp bLEScheduleTimeTS = null;
		if (bLEScheduleTime != null) {
			bLEScheduleTimeTS = new Timestamp(bLEScheduleTime.longValue());
		}
		Long powerLimitedTime = readNodeLong(rootNode, "powerLimitedTime");
		Timestamp powerLimitedTimeTS = null;
		if (powerLimitedTime != null) {
			powerLimitedTimeTS = new Timestamp(powerLimitedTime.longValue());
		}
		Long powerLimitWarnTime = readNodeLong(rootNode, "powerLimitWarnTime");
		Timestamp powerLimitWarnTimeTS = null;
		if (powerLimitWarnTime != null) {
			powerLimitWarnTimeTS = new Timestamp(powerLimitWarnTime.longValue());
		}
		Long plugScheduleUpdateTime = readNodeLong(rootNode, "plugScheduleUpdateTime");
		Timestamp plugScheduleUpdateTimeTS = null;
		if (plugScheduleUpdateTime != null) {
			plugScheduleUpdateTimeTS = new Timestamp(plugScheduleUpdateTime.longValue());
		}
		HeaterInfo item = null;
		// The other values were read before this check, but nothing is built when a required field
		// fails; the method then returns null.
		if ((reportingInterval != null) && (targetTemperature != null)) {
			item = new HeaterInfo();
			item.setId(id);
			item.setGroupId(groupId);
			item.setGroupName(groupName);
			item.setUserIsOwner(userIsOwnerBV);
			item.setAutoUpdate(autoUpdateBV);
			item.setCalibrationTemperature(calibrationTemperature);
			item.setCurrentTemperature(currentTemperature);
			item.setFirmware(firmware);
			item.setHardware(hardware);
			item.setHasFirmwareUpdate(hasFirmwareUpdate);
			item.setIp(ip);
			item.setLastSeen(lastSeenTS);
			item.setLocalPassword(localPassword);
			item.setMacId(macId);
			item.setName(name);
			item.setPlugManualControl(plugManualControlBV);
			item.setPlugScheduleId(plugScheduleId);
			item.setPlugTargetState(plugTargetStateBV);
			item.setReportingInterval(reportingInterval);
			item.setTargetTemperature(targetTemperature);
			// A missing type is stored as 0 rather than null, because the setter receives a
			// primitive long.
			long tmpType = 0;
			if (type != null) {
				tmpType = type.longValue();
			}
			item.setType(tmpType);
			item.setZone(zone);
			item.setState(state);
			item.setZoneName(zoneName);
			item.setScheduleName(scheduleName);
			item.setRatedPower(ratedPower);
			item.setFirmwareForAutoUpdate(firmwareForAutoUpdate);
			item.setFwUpdateSkip(fwUpdateSkipBV);
			item.setFwUpdateTime(fwUpdateTimeTS);
			item.setEnvNo(envNo);
			item.setAltNTCOhm(altNTCOhm);
			item.setAltNTCTempLimit(altNTCTempLimit);
			item.setAltNTCUse(altNTCUse);
			item.setDutyLimitPercent(dutyLimitPercent);
			item.setConnectedWiFi(connectedWiFi);
			item.setBleSettingsTime(bLESettingsTimeTS);
			item.setBleScheduleTime(bLEScheduleTimeTS);
			item.setPowerLimitedTime(powerLimitedTimeTS);
			item.setPowerLimitWarnTime(powerLimitWarnTimeTS);
			item.setPlugScheduleUpdateTime(plugScheduleUpdateTimeTS);
		}
		return item;
	}
	
	/**
	 * Unlike most readers, this one has no required field: any non-null node yields a Zone, even
	 * an empty object, with unset numbers left null.
	 */
	private static Zone readZone(JsonNode rootNode, long idUserContext) {
		if (rootNode == null) {
			return null;
		}
		Long id = readNodeLong(rootNode, "id");
		Long groupId = readNodeLong(rootNode, "groupId");
		String groupName = readNodeString(rootNode, "groupName");
		Boolean userIsOwner = readNodeBool(rootNode, "userIsOwner");
		// userIsOwner defaults to true when absent, while every flag read through
		// readNodeBoolOrFalse, and away below, defaults to false.
		boolean userIsOwnerBV = (userIsOwner != null) ? userIsOwner.booleanValue() : true;
		boolean adaptiveStartEnabled = readNodeBoolOrFalse(rootNode, "adaptiveStartEnabled");
		Boolean away = readNodeBool(rootNode, "away");
		Long awayMode = readNodeLong(rootNode, "awayMode");
		Integer awayTemperature = readNodeInt(rootNode, "awayTemperature");
		Long awayFrom = readNodeLong(rootNode, "awayFrom");
		Timestamp awayFrom_TS = null;
		if (awayFrom != null) {
			awayFrom_TS = new Timestamp(awayFrom.longValue());
		}
		Long awayTill = readNodeLong(rootNode, "awayTill");
		Timestamp awayTill_TS = null;
		if (awayTill != null) {
			awayTill_TS = new Timestamp(awayTill.longValue());
		}
		Long currentHeatingMode = readNodeLong(rootNode, "currentHeatingMode");
		Integer currentTemperature = readNodeInt(rootNode, "currentTemperature");
		boolean heatersLocked = readNodeBoolOrFalse(rootNode, "heatersLocked");
		String heatingModeName = readNodeString(rootNode, "heatingModeName");
		Long heatingModeScheduleId = readNodeLong(rootNode, "heatingModeScheduleId");
		Long heatingModeTill = readNodeLong(rootNode, "heatingModeTill");
		Timestamp heatingModeTill_TS = null;
		if (heatingModeTill != null) {
			heatingModeTill_TS = new Timestamp(heatingModeTill.longValue());
		}
		Long lastNotificationTime = readNodeLong(rootNode, "lastNotificationTime");
		Timestamp lastNotificationTime_TS = null;
		if (lastNotificationTime != null) {
			lastNotificationTime_TS = new Timestamp(lastNotificationTime.longValue());
		}
		Integer lowerTemperatureLimit = readNodeInt(rootNode, "lowerTemperatureLimit");
		boolean manualSchedule = readNodeBoolOrFalse(rootNode, "manualSchedule");
		Integer manualTemperature = readNodeInt(rootNode, "manualTemperature");
		String name = readNodeString(rootNode, "name");
		Integer notifiedTemperature = readNodeInt(rootNode, "notifiedTemperature");
		boolean openWindow = readNodeBoolOrFalse(rootNode, "openWindow");
		boolean openWindowDetectionEnabled = readNodeBoolOrFalse(rootNode, "openWindowDetectionEnabled");
		boolean outdatedTemperature = readNodeBoolOrFalse(rootNode, "outdatedTemperature");
		Long scheduledHeatingMode = readNodeLong(rootNode, "scheduledHeatingMode");
		Long scheduleId = readNodeLong(rootNode, "scheduleId");
		String scheduleName = readNodeString(rootNode, "scheduleName");
		Long scheduleUpdateTime = readNodeLong(rootNode, "scheduleUpdateTime");
		Timestamp scheduleUpdateTime_TS = null;
		if (scheduleUpdateTime != null) {
			scheduleUpdateTime_TS = new Timestamp(scheduleUpdateTime.longValue());
		}
		Integer scheduleTargetTemperature = readNodeInt(rootNode, "scheduleTargetTemperature");
		Integer targetTemperature = readNodeInt(rootNode, "targetTemperature");
		Integer temperatureCalibration = readNodeInt(rootNode, "temperatureCalibration");
		boolean temperatureEventsEnabled = readNodeBoolOrFalse(rootNode, "temperatureEventsEnabled");
		Integer toHour = readNodeInt(rootNode, "toHour");
		Integer toMinute = readNodeInt(rootNode, "toMinute");
		Integer toWeekDay = readNodeInt(rootNode, "toWeekDay");
		Integer upperTemperatureLimit = readNodeInt(rootNode, "upperTemperatureLimit");
		Long weekEnergy = readNodeLong(rootNode, "weekEnergy");
		Boolean weekEnergyPrevious = readNodeBool(rootNode, "weekEnergyPrevious");
		Integer powerLimitPercent = readNodeInt(rootNode, "powerLimitPercent");
		Integer powerLimitInterval = readNodeInt(rootNode, "powerLimitInterval");
		Long powerLimitModeId = readNodeLong(rootNode, "powerLimitModeId");
		// weekEnergyPrevious is set as a nullable Boolean, unlike the other flags, so a missing
		// value stays distinguishable from false.
		Zone item = new Zone();
		item.setId(id);
		item.setGroupId(groupId);
		item.setGroupName(groupName);
		item.setUserIsOwner(userIsOwnerBV);
		item.setAdaptiveStartEnabled(adaptiveStartEnabled);
		// away is read as a nullable Boolean and collapsed here to false when missing, which gives
		// the same result as readNodeBoolOrFalse.
		boolean awayBool = false;
		if (away != null) {
			awayBool = away.booleanValue();
		}
		item.setAway(awayBool);
		item.setAwayMode(awayMode);
		item.setAwayTemperature(awayTemperature);
		item.setAwayFrom(awayFrom_TS);
		item.setAwayTill(awayTill_TS);
		item.setCurrentHeatingMode(currentHeatingMode);
		item.setCurrentTemperature(currentTemperature);
		item.setHeatersLocked(heatersLocked);
		item.setHeatingModeName(heatingModeName);
		item.setHeatingModeScheduleId(heatingModeScheduleId);
		item.setHeatingModeTill(heatingModeTill_TS);
		item.setLastNotificationTime(lastNotificationTime_TS);
		item.setLowerTemperatureLimit(lowerTemperatureLimit);
		item.setManualSchedule(manualSchedule);
		item.setManualTemperature(manualTemperature);
		item.setName(name);
		item.setNotifiedTemperature(notifiedTemperature);
		item.setOpenWindow(openWindow);
		item.setOpenWindowDetectionEnabled(openWindowDetectionEnabled);
		item.setOutdatedTemperature(outdatedTemperature);
		item.setScheduledHeatingMode(scheduledHeatingMode);
		item.setScheduleId(scheduleId);
		item.setScheduleName(scheduleName);
		item.setScheduleUpdateTime(scheduleUpdateTime_TS);
		item.setScheduleTargetTemperature(scheduleTargetTemperature);
		item.setTargetTemperature(targetTemperature);
		item.setTemperatureCalibration(temperatureCalibration);
		item.setTemperatureEventsEnabled(temperatureEventsEnabled);
		item.setToHour(toHour);
		item.setToMinute(toMinute);
		item.setToWeekDay(toWeekDay);
		item.setUpperTemperatureLimit(upperTemperatureLimit);
		item.setWeekEnergy(weekEnergy);
		item.setWeekEnergyPrevious(weekEnergyPrevious);
		item.setPowerLimitPercent(powerLimitPercent);
		item.setPowerLimitInterval(powerLimitInterval);
		item.setPowerLimitModeId(powerLimitModeId);
		return item;
	}
	
	/**
	 * Always returns a Schedule for a non-null node; ids, counts and temperatures stay null when
	 * missing, and updateTimeStamp and zoneCopyTime are epoch milliseconds.
	 */
	private static Schedule readSchedule(JsonNode rootNode, long idUserContext) {
		if (rootNode == null) {
			return null;
		}
		Long id = readNodeLong(rootNode, "id");
		Long groupId = readNodeLong(rootNode, "groupId");
		String groupName = readNodeString(rootNode, "groupName");
		Boolean userIsOwner = readNodeBool(rootNode, "userIsOwner");
		boolean userIsOwnerBV = (userIsOwner != null) ? userIsOwner.booleanValue() : true;
		Long zoneId = readNodeLong(rootNode, "zoneId");
		Long groupScheduleId = readNodeLong(rootNode, "groupScheduleId");
		String name = readNodeString(rootNode, "name");
		String code = readNodeString(rootNode, "code");
		String description = readNodeString(rootNode, "description");
		Long updateTimeStamp = readNodeLong(rootNode, "updateTimeStamp");
		Timestamp updateTimeStamp_TS = null;
		if (updateTimeStamp != null) {
			updateTimeStamp_TS = new Timestamp(updateTimeStamp.longValue());
		}
		Long intervalsCount = readNodeLong(rootNode, "intervalsCount");
		Boolean inUse = readNodeBool(rootNode, "inUse");
		// inUse and manual collapse to false when missing, while isDefault below keeps its
		// nullable Boolean.
		boolean inUseBool = (inUse != null) ? inUse.booleanValue() : false;
		Boolean manual = readNodeBool(rootNode, "manual");
		boolean manualBool = false;
		if (manual!= null) {
			manualBool = manual.booleanValue();
		}
		Long zoneCopyTime = readNodeLong(rootNode, "zoneCopyTime");
		Timestamp zoneCopyTime_TS = null;
		if (zoneCopyTime != null) {
			zoneCopyTime_TS = new Timestamp(zoneCopyTime.longValue());
		}
		Integer targetComfort = readNodeInt(rootNode, "targetComfort");
		Integer targetReduced = readNodeInt(rootNode, "targetReduced");
		Integer targetAF = readNodeInt(rootNode, "targetAF");
		Boolean isDefault = readNodeBool(rootNode, "isDefault");
		Integer defaultTemperature = readNodeInt(rootNode, "defaultTemperature");
		Schedule item = new Schedule();
		item.setId(id);
		item.setGroupId(groupId);
		item.setGroupName(groupName);
		item.setUserIsOwner(userIsOwnerBV);
		item.setZoneId(zoneId);
		item.setGroupScheduleId(groupScheduleId);
		item.setName(name);
		item.setCode(code);
		item.setDescription(description);
		item.setUpdateTimeStamp(updateTimeStamp_TS);
		item.setIntervalsCount(intervalsCount);
		item.setInUse(inUseBool);
		item.setManual(manualBool);
		item.setZoneCopyTime(zoneCopyTime_TS);
		item.setTargetComfort(targetComfort);
		item.setTargetReduced(targetReduced);
		item.setTargetAF(targetAF);
		item.setIsDefault(isDefault);
		item.setDefaultTemperature(defaultTemperature);
		return item;
	}
	
	/**
	 * color is the only required field; without a numeric color the method returns null even if
	 * name and target temperature are present.
	 */
	private static HeatingMode readHeatingMode(JsonNode rootNode, long idUserContext) {
		if (rootNode == null) {
			return null;
		}
		Long id = readNodeLong(rootNode, "id");
		Long groupId = readNodeLong(rootNode, "groupId");
		String groupName = readNodeString(rootNode, "groupName");
		Boolean userIsOwner = readNodeBool(rootNode, "userIsOwner");
		boolean userIsOwnerBV = (userIsOwner != null) ? userIsOwner.booleanValue() : true;
		String name = readNodeString(rootNode, "name");
		Integer targetTemperature = readNodeInt(rootNode, "targetTemperature");
		Long color = readNodeLong(rootNode, "color");
		Boolean sameTemperatureForAllZones = readNodeBool(rootNode, "sameTemperatureForAllZones");
		Boolean inUse = readNodeBool(rootNode, "inUse");
		boolean inUseBV = (inUse != null) ? inUse.booleanValue() : false;
		HeatingMode item = null;
		// Flags are collapsed inside the guard: sameTemperatureForAllZones and inUse default to
		// false, userIsOwner to true.
		if (color != null) {
			item = new HeatingMode();
			item.setId(id);
			item.setGroupId(groupId);
			item.setGroupName(groupName);
			item.setUserIsOwner(userIsOwnerBV);
			item.setName(name);
			item.setTargetTemperature(targetTemperature);
			item.setColor(color);
			boolean sameTemperatureForAllZonesBV = (sameTemperatureForAllZones != null) ? sameTemperatureForAllZones.booleanValue() : false;
			item.setSameTemperatureForAllZones(sameTemperatureForAllZonesBV);
			item.setInUse(inUseBV);
		}
		return item;
	}
	
	/**
	 * Every field is optional, so any non-null node, including an empty object, produces a
	 * UserInGroup whose values may all be null.
	 */
	private static UserInGroup readUserInGroup(JsonNode rootNode, long idUserContext) {
		if (rootNode == null) {
			return null;
		}
		Long id = readNodeLong(rootNode, "id");
		String email = readNodeString(rootNode, "email");
		String firstName = readNodeString(rootNode, "firstName");
		String lastName = readNodeString(rootNode, "lastName");
		Long groupId = readNodeLong(rootNode, "groupId");
		Boolean groupOwner = readNodeBool(rootNode, "groupOwner");
		// groupOwner is passed as a nullable Boolean with no default.
		return new UserInGroup(id, email, firstName, lastName, groupId, groupOwner);
	}
	
	/**
	 * Requires numeric userId and groupId; the other fields are copied as read, with userIsOwner
	 * defaulting to true.
	 */
	private static UserGroup readUserGroup(JsonNode rootNode, long idUserContext) {
		if (rootNode == null) {
			return null;
		}
		Long groupId = readNodeLong(rootNode, "groupId");
		String groupName = readNodeString(rootNode, "groupName");
		Boolean userIsOwner = readNodeBool(rootNode, "userIsOwner");
		boolean userIsOwnerBV = (userIsOwner != null) ? userIsOwner.booleanValue() : true;
		Long userId = readNodeLong(rootNode, "userId");
		Long regionId = readNodeLong(rootNode, "regionId");
		String timeZone = readNodeString(rootNode, "timeZone");
		Boolean userSelectedLocation = readNodeBool(rootNode, "userSelectedLocation");
		String regionName = readNodeString(rootNode, "regionName");
		Long weekEnergy = readNodeLong(rootNode, "weekEnergy");
		Boolean weekEnergyPrevious = readNodeBool(rootNode, "weekEnergyPrevious");
		UserGroup item = null;
		if ((userId != null) && (groupId != null)) {
			item = new UserGroup();
			// The record id is set to null explicitly, whatever the JSON holds; only groupId and
			// userId identify the membership here.
			item.setId(null);
			item.setGroupId(groupId);
			item.setGroupName(groupName);
			item.setUserIsOwner(userIsOwnerBV);
			item.setUserId(userId);
			item.setRegionId(regionId);
			item.setTimeZone(timeZone);
			item.setUserSelectedLocation(userSelectedLocation);
			item.setRegionName(regionName);
			item.setWeekEnergy(weekEnergy);
			item.setWeekEnergyPrevious(weekEnergyPrevious);
		}
		return item;
	}
	
	/**
	 * duration is required and checked first; without it the reader returns null before looking at
	 * any other field.
	 */
	private static Invitation readInvitation(JsonNode rootNode, long idUserContext) {
		if (rootNode == null) {
			return null;
		}
		Long duration = readNodeLong(rootNode, "duration");
		if (duration == null) {
			return null;
		}
		Long id = readNodeLong(rootNode, "id");
		Long groupId = readNodeLong(rootNode, "groupId");
		Long invitationTime = readNodeLong(rootNode, "invitationTime");
		Timestamp invitationTime_TS = null;
		if (invitationTime != null) {
			invitationTime_TS = new Timestamp(invitationTime.longValue());
		}
		String inviteeEmail = readNodeString(rootNode, "inviteeEmail");
		String firstName = readNodeString(rootNode, "firstName");
		String lastName = readNodeString(rootNode, "lastName");
		String inviterName = readNodeString(rootNode, "inviterName");
		Long inviterUserId = readNodeLong(rootNode, "inviterUserId");
		// The constructor takes duration, groupId and id in that order, differing from the read
		// order, and its last argument is always null here.
		return new Invitation(duration, groupId, id, invitationTime_TS, inviteeEmail, inviterName, inviterUserId,
				firstName, lastName, null);
	}
	
	/**
	 * Needs a numeric mode and all six from/to day, hour and minute fields; id and
	 * targetTemperature may be missing. Any missing required field gives null, which fails a whole
	 * list in parseSpecificList but is only skipped in readHeaterScheduleIntervals.
	 */
	private static ScheduleInterval readScheduleInterval(JsonNode rootNode, long idUserContext) {
		if (rootNode == null) {
			return null;
		}
		Long id = readNodeLong(rootNode, "id");
		Long mode = readNodeLong(rootNode, "mode");
		Integer targetTemperature = readNodeInt(rootNode, "targetTemperature");
		Integer fromHour = readNodeInt(rootNode, "fromHour");
		Integer fromMinute = readNodeInt(rootNode, "fromMinute");
		Integer fromWeekDay = readNodeInt(rootNode, "fromWeekDay");
		Integer toHour = readNodeInt(rootNode, "toHour");
		Integer toMinute = readNodeInt(rootNode, "toMinute");
		Integer toWeekDay = readNodeInt(rootNode, "toWeekDay");
		ScheduleInterval item = null;
		// The null checks here also keep the later unboxing of hour, minute and weekday values
		// from meeting a null.
		if ((mode != null) && (fromHour != null) && (fromMinute != null) && (fromWeekDay != null) && (toHour != null) && (toMinute != null) && (toWeekDay != null)) {
			item = new ScheduleInterval();
			item.setId(id);
			item.setMode(mode);
			item.setTargetTemperature(targetTemperature);
			item.setFromHour(fromHour);
			item.setFromMinute(fromMinute);
			item.setFromWeekDay(fromWeekDay);
			item.setToHour(toHour);
			item.setToMinute(toMinute);
			item.setToWeekDay(toWeekDay);
			// fromTime and toTime are derived after the setters run, so getIntervalTime receives
			// the values just stored rather than the raw JSON.
			item.setFromTime(ScheduleInterval.getIntervalTime(item.getFromWeekDay(), item.getFromHour(), item.getFromMinute()));
			item.setToTime(ScheduleInterval.getIntervalTime(item.getToWeekDay(), item.getToHour(), item.getToMinute()));
		}
		return item;
	}
	
	/**
	 * Always returns an object for a non-null node; each Long field stays null when missing or not
	 * numeric.
	 */
	private static ScheduleIntervalEditData readScheduleIntervalEditData(JsonNode rootNode, long idUserContext) {
		if (rootNode == null) {
			return null;
		}
		ScheduleIntervalEditData item = new ScheduleIntervalEditData();
		item.setDaysBitMask(readNodeLong(rootNode, "daysBitMask"));
		item.setFromPackedMinutes(readNodeLong(rootNode, "fromPackedMinutes"));
		item.setId(readNodeLong(rootNode, "id"));
		item.setModeId(readNodeLong(rootNode, "modeId"));
		item.setScheduleId(readNodeLong(rootNode, "scheduleId"));
		item.setToPackedMinutes(readNodeLong(rootNode, "toPackedMinutes"));
		return item;
	}
	
	/**
	 * Requires both "packedIntervals" and "userIntervals"; a missing key, or any element that
	 * fails to parse, makes its list null and so the whole result null. An empty array gives an
	 * empty list and passes.
	 */
	private ScheduleInfo readScheduleInfo(JsonNode rootNode, long idUserContext, ObjectMapper objectMapper) throws JsonProcessingException {
		if (rootNode == null) {
			return null;
		}
		// parseSpecificList also accepts a single object in place of an array and wraps it in a
		// one-element list.
		List<ScheduleInterval> packedIntervals = parseSpecificList(rootNode.get("packedIntervals"), ScheduleInterval.class,
				idUserContext, objectMapper);
		List<ScheduleIntervalEditData> userIntervals = parseSpecificList(rootNode.get("userIntervals"), ScheduleIntervalEditData.class,
				idUserContext, objectMapper);
		ScheduleInfo info = null;
		if ((packedIntervals != null) && (userIntervals != null)) {
			info = new ScheduleInfo(packedIntervals, userIntervals);
		}
		return info;
	}

	/**
	 * Parses the text into a tree with the shared mapper, then dispatches on the class; malformed
	 * JSON throws IOException from readTree before any reader runs.
	 */
	public <T> T parseSpecificItem(final String jsonData, final Class<T> classOfItem,
			final long idUserContext) throws IOException {
		ObjectMapper objectMapper = getObjectMapper();
		JsonNode rootNode = objectMapper.readTree(jsonData);
		return parseSpecificItem(rootNode, classOfItem, idUserContext, objectMapper);
	}
	
	/**
	 * A descriptor is built only when the "device" key is present; "version" is optional and may
	 * be left null. Nested fields are read from the sub-objects, not from the root.
	 */
	private static DeviceDescriptor readDeviceDescriptor(JsonNode rootNode, long idUserContext) {
		DeviceDescriptor info = null;
		if (rootNode != null) {
			DeviceDescriptorVersion version = null;
			DeviceDescriptorDevice device = null;
			JsonNode node = rootNode.get("version");
			JsonNode deviceNode = rootNode.get("device");
			// Any value under "device" counts as present; if it is not an object, the field
			// lookups find nothing and the device is built with all fields null.
			if (deviceNode != null) {
				Long id = readNodeLong(deviceNode, "id");
				String product = readNodeString(deviceNode, "product");
				String manufacturer = readNodeString(deviceNode, "manufacturer");
				Long time = readNodeLong(deviceNode, "time");
				Integer reg_state = readNodeInt(deviceNode, "reg_state");
				device = new DeviceDescriptorDevice();
				
				device.setId(id);
				device.setProduct(product);
				device.setManufacturer(manufacturer);
				device.setTime(time);
				device.setReg_state(reg_state);
			}
			// The version object is filled only when its key exists, but a missing version never
			// blocks the descriptor.
			if (node != null) {
				String hardware = readNodeString(node, "hardware");
				String firmware = readNodeString(node, "firmware");
				String sdk = readNodeString(node, "sdk");
				String date = readNodeString(node, "date");
				String user_bin = readNodeString(node, "user_bin");
				version = new DeviceDescriptorVersion();
				version.setHardware(hardware);
				version.setFirmware(firmware);
				version.setSdk(sdk);
				version.setDate(date);
				version.setUser_bin(user_bin);
			}
			// Only the device decides whether a descriptor is returned.
			if(device != null) {
				info = new DeviceDescriptor();
				info.setDevice(device);
				info.setVersion(version);
			}
		}
		return info;
	}
	
	/**
	 * Requires a numeric scheduleId; the interval list is optional and is left null if "intervals"
	 * is missing or not an array.
	 */
	private static HeaterScheduleIntervals readHeaterScheduleIntervals(JsonNode rootNode, long idUserContext) {
		HeaterScheduleIntervals info = null;
		if (rootNode != null) {
			JsonNode intervalsNode = rootNode.get("intervals");
			List<ScheduleInterval> intervals = null;
			Long scheduleId = readNodeLong(rootNode, "scheduleId");
			Long updateTimeStamp = readNodeLong(rootNode, "updateTimeStamp");
			Timestamp updateTimeStamp_TS = null;
			if (updateTimeStamp != null) {
				updateTimeStamp_TS = new Timestamp(updateTimeStamp.longValue());
			}
			// Elements that fail readScheduleInterval are dropped and the rest kept, so [valid,
			// {}, valid] yields two intervals; this differs from parseSpecificList, where one bad
			// element makes the whole list null.
			if ((intervalsNode != null) && intervalsNode.isArray()) {
				int size = intervalsNode.size();
				intervals = new ArrayList<ScheduleInterval>(size);
				Iterator<JsonNode> iter = intervalsNode.iterator();
				while (iter.hasNext()) {
					JsonNode node = iter.next();
					ScheduleInterval interval = readScheduleInterval(node, idUserContext);
					if (interval != null) {
						intervals.add(interval);
					}
				}
			}
			// The intervals were gathered before this check, but they are discarded when
			// scheduleId is missing.
			if (scheduleId != null) {
				info = new HeaterScheduleIntervals();
				info.setScheduleId(scheduleId);
				info.setUpdateTimeStamp(updateTimeStamp_TS);
				info.setIntervals(intervals);
			}
		}
		return info;
	}
	
	/**
	 * Requires a numeric scheduleId; "intervals" is kept as the raw string and is not decoded
	 * here.
	 */
	private static HeaterScheduleIntervalsBinary readHeaterScheduleIntervalsBinary(JsonNode rootNode,
			long idUserContext) {
		HeaterScheduleIntervalsBinary info = null;
		if (rootNode != null) {
			Long scheduleId = readNodeLong(rootNode, "scheduleId");
			String intervals = readNodeString(rootNode, "intervals");
			if (scheduleId != null) {
				info = new HeaterScheduleIntervalsBinary();
				info.setScheduleId(scheduleId);
				info.setIntervals(intervals);
			}
		}
		return info;
	}

	/**
	 * Requires a numeric id. The "data" and "sha512" strings are decoded to bytes, and
	 * createTimeStamp is epoch milliseconds.
	 */
	private static Firmware readFirmware(JsonNode rootNode, long idUserContext, ObjectMapper objectMapper) {
		Firmware info = null;
		if (rootNode != null) {
			Long id = readNodeLong(rootNode, "id");
			String dataStr = readNodeString(rootNode, "data");
			byte[] data = null;
			if (dataStr != null) {
				// Jackson converts a JSON string to byte[] by base64-decoding it; text that is not
				// valid base64 makes convertValue throw IllegalArgumentException instead of
				// returning null.
				data = objectMapper.convertValue(dataStr, byte[].class);
			}

			String sha512Str = readNodeString(rootNode, "sha512");
			byte[] sha512 = null;
			if (sha512Str != null) {
				sha512 = objectMapper.convertValue(sha512Str, byte[].class);
			}
			Long createTimeStamp = readNodeLong(rootNode, "createTimeStamp");
			Timestamp createTimeStamp_TS = null;
			if (createTimeStamp != null) {
				createTimeStamp_TS = new Timestamp(createTimeStamp.longValue());
			}
			// Both byte arrays are decoded before the id check, so invalid base64 throws even when
			// the id is missing and the result would be null.
			if (id != null) {
				info = new Firmware();
				info.setId(id);
				info.setVersion(readNodeString(rootNode, "version"));
				info.setHardwareVersion(readNodeString(rootNode, "hardwareVersion"));
				info.setHash(readNodeString(rootNode, "hash"));
				info.setSha512(sha512);
				info.setSignature(readNodeString(rootNode, "signature"));
				info.setAvailable(readNodeBool(rootNode, "available"));
				info.setCreateTimeStamp(createTimeStamp_TS);
				info.setData(data);
				info.setType(readNodeInt(rootNode, "type"));
				info.setDeviceType(readNodeLong(rootNode, "deviceType"));
			}
		}
		return info;
	}
	
	/**
	 * Requires a "points" array plus numeric year, month and weekNr; firstPointWeekDay and metData
	 * are optional and may stay null.
	 */
	private static EnergyInfo readEnergyInfo(JsonNode rootNode) {
		EnergyInfo info = null;
		if (rootNode != null) {
			List<EnergyPoint> pointsList = null;
			JsonNode pointsNode = rootNode.get("points");
			// An empty points array yields an empty, non-null list, which still satisfies the
			// check below.
			if ((pointsNode != null) && pointsNode.isArray()) {
				int size = pointsNode.size();
				pointsList = new ArrayList<EnergyPoint>(size);
				Iterator<JsonNode> iter = pointsNode.iterator();
				while (iter.hasNext()) {
					JsonNode node = iter.next();
					EnergyPoint point = readEnergyPoint(node);
					// readEnergyPoint returns null only for a null node, so every array element
					// adds a point, including non-object elements whose fields are then all null.
					if (point != null) {
						pointsList.add(point);
					}
				}
			}
			Integer year = readNodeInt(rootNode, "year");
			Integer month = readNodeInt(rootNode, "month");
			Integer weekNr = readNodeInt(rootNode, "weekNr");
			Integer firstPointWeekDay = readNodeInt(rootNode, "firstPointWeekDay");
			Boolean metData = readNodeBool(rootNode, "metData");
			if ((pointsList != null) && (year != null) && (month != null) && (weekNr != null)) {
				info = new EnergyInfo();
				info.setPoints(pointsList);
				info.setYear(year);
				info.setMonth(month);
				info.setWeekNr(weekNr);
				info.setFirstPointWeekDay(firstPointWeekDay);
				info.setMetData(metData);
			}
		}
		return info;
	}
	
	/**
	 * Reads a tree from a stream using the shared lazily built mapper.
	 */
	public JsonNode readTree(InputStream bais) throws IOException {
		return getObjectMapper().readTree(bais);
	}

	/**
	 * Same as the stream variant but for text; the resulting node can be passed to
	 * parseCommonJSONResponseSting.
	 */
	public JsonNode readTree(String json) throws IOException {
		return getObjectMapper().readTree(json);
	}

	/**
	 * Appends a JSON array of serialized items to the builder; the first flag places commas only
	 * between written items, so [a, null, b] becomes [A,B] with no stray comma.
	 */
	private <T> void writeAppendList(final List<T> listOfItems, final Class<T> classOfItem, final long idUserContext,
			final StringBuilder sb) throws JsonProcessingException {
		// A null list and an empty list both write [], so the reader cannot tell them apart.
		if ((listOfItems == null) || listOfItems.isEmpty()) {
			sb.append("[]");
			return;
		}
		sb.append("[");
		boolean first = true;
		Iterator<T> iter = listOfItems.iterator();
		while (iter.hasNext()) {
			T item = iter.next();
			String value = writeSpecificItem(item, classOfItem, idUserContext);
			// writeSpecificItem returns null for a null item, or for every item when classOfItem
			// is null, and such entries are left out; with a null class the output is [].
			if (value == null) {
				continue;
			}
			if (!first) {
				sb.append(",");
			}
			first = false;
			sb.append(value);
		}
		sb.append("]");
	}

	/**
	 * Builds a standalone JSON array string from the list using writeAppendList.
	 */
	public <T> String writeSpecificList(final List<T> listOfItems, final Class<T> classOfItem,
			final long idUserContext) throws JsonProcessingException {
		StringBuilder sb = new StringBuilder();
		writeAppendList(listOfItems, classOfItem, idUserContext, sb);
		return sb.toString();
	}

	/**
	 * Parses a node into a list: an array is parsed element by element, while any other node is
	 * parsed as one item and wrapped in a one-element list. A null node or a failed item gives
	 * null.
	 */
	@SuppressWarnings("unchecked")
	private <T> List<T> parseSpecificList(final JsonNode rootNode, final Class<T> classOfItem,
			final long idUserContext, final ObjectMapper objectMapper) throws JsonProcessingException {
		if (rootNode == null) {
			return null;
		}
		// An empty array returns an empty list, not null.
		if (rootNode.isArray()) {
			List<T> listOfItems = new ArrayList<T>();
			Iterator<JsonNode> iter = rootNode.iterator();
			while (iter.hasNext()) {
				JsonNode node = iter.next();
				T item = parseSpecificItem(node, classOfItem, idUserContext, objectMapper);
				// All-or-nothing: one element that parses to null, such as a login entry without
				// privateKey, discards the items already parsed and returns null.
				if (item == null) {
					return null;
				}
				listOfItems.add(item);
			}
			return listOfItems;
		}
		// A lone object is accepted where a list is expected; for example
		// {"id":1,"privateKey":"k"} read as HeaterLoginData gives a list of one.
		T item = parseSpecificItem(rootNode, classOfItem, idUserContext, objectMapper);
		if (item == null) {
			return null;
		}
		List<T> listOfItems = new ArrayList<T>(1);
		listOfItems.add(item);
		return listOfItems;
	}

	/**
	 * Text entry point for list parsing; malformed JSON throws IOException from readTree.
	 */
	public <T> List<T> parseSpecificList(final String stringData, final Class<T> classOfItem,
			final long idUserContext) throws IOException {
		ObjectMapper objectMapper = getObjectMapper();
		JsonNode rootNode = objectMapper.readTree(stringData);
		return parseSpecificList(rootNode, classOfItem, idUserContext, objectMapper);
	}

	/**
	 * Splits a response node into an error part and a result part, stores the parsed error in
	 * errorHolder and returns the result list. The usual envelope is a two-element array [error,
	 * result] as written by the write methods below; the flag decides whether a plain non-array
	 * node is the error or the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> parseCommonJSONResponseSting(final JsonNode rootNode, final Class<T> classOfItem,
			final ClientErrorHolder errorHolder, final long idUserContext, boolean errorObjectContainsJsonObject)
			throws JsonProcessingException, IOException {
		List<T> items = null;
		ClientErrorHolder resultError = null;
		if (rootNode != null) {
			ObjectMapper objectMapper = getObjectMapper();
			JsonNode errorNode = null;
			JsonNode resultNode = null;
			// True matches writeCommonJSONResponseSting and writeCommonJSONResponseListSting,
			// which write the error object alone when there is no result.
			if (errorObjectContainsJsonObject) {
				if (!rootNode.isArray()) {
					// a plain object is the error holder itself
					errorNode = rootNode;
				} else {
					// has(index) guards short arrays. With [{"errorTypeId":0}] only, resultNode
					// stays null, items stay null, and no mapping error is added.
					if (rootNode.has(0)) {
						errorNode = rootNode.get(0);
					}
					if (rootNode.has(1)) {
						resultNode = rootNode.get(1);
					}
				}
			} else {
				// In either mode an array root is read positionally: index 0 is the error and
				// index 1 the result; any later elements are ignored.
				if (!rootNode.isArray()) {
					// a plain object is the result itself
					resultNode = rootNode;
				} else {
					if (rootNode.has(0)) {
						errorNode = rootNode.get(0);
					}
					if (rootNode.has(1)) {
						resultNode = rootNode.get(1);
					}
				}
			}
			// The error node goes through the ClientErrorHolder reader, so an error object without
			// a numeric errorTypeId becomes null here.
			if (errorNode != null) {
				resultError = parseSpecificItem(errorNode, ClientErrorHolder.class, idUserContext, objectMapper);
			}
			// The result is always parsed as a list, so a single result object comes back as a
			// one-element list.
			if (resultNode != null) {
				// Any Throwable from Jackson-side parsing, such as a data binding failure for a
				// class without a hand-written reader, triggers the Gson retry; an exception
				// thrown by Gson itself inside the catch is not caught and reaches the caller.
				try {
					items = parseSpecificList(resultNode, classOfItem, idUserContext, objectMapper);
				} catch (Throwable exc) {
					// fall back to Gson when Jackson mapping fails
					byte[] json = objectMapper.writer().writeValueAsBytes(resultNode);
					// For an array result, Gson is asked for a List of classOfItem and the object
					// that comes back is cast straight to List<T>. For a single object, Gson is
					// asked for classOfItem and the result is wrapped in a new one-element list.
					Object parsed = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(json)),
							resultNode.isArray()
									? TypeToken.getParameterized(List.class, classOfItem).getType()
									: TypeToken.get(classOfItem).getType());
					if (resultNode.isArray()) {
						items = (List<T>) parsed;
					} else if (json != null) {
						items = new ArrayList<T>();
						items.add((T) parsed);
					}
				}
				// A null list here means either a reader returned null or Gson produced nothing. A
				// mapping error is recorded only when the envelope held no error or one with id 0,
				// so a real server error is never overwritten.
				if (items == null) {
					if ((resultError == null) || (resultError.getErrorTypeId() == 0L)) {
						resultError = new ClientErrorHolder(ClientErrorType.ObjectMappingError);
					}
				}
			}
		}
		// The holder is set even when resultError is null, so callers reusing one holder see any
		// earlier error cleared.
		if (errorHolder != null) {
			errorHolder.set(resultError);
		}
		return items;
	}

	/**
	 * Writes the response envelope for a list: the error object first, then the items array, as
	 * [error,[items]]. A null holder is replaced by a default ClientErrorHolder so index 0 is
	 * always an object.
	 */
	public <T> String writeCommonJSONResponseListSting(final List<T> itemsList, final ClientErrorHolder errorHolder,
			final Class<T> classOfItem, final long idUserContext) throws JsonProcessingException {
		ClientErrorHolder errorHolderUse = errorHolder;
		if (errorHolderUse == null) {
			errorHolderUse = new ClientErrorHolder();
		}
		// A null list writes only the error object, not an array; parseCommonJSONResponseSting
		// reads that as the error when errorObjectContainsJsonObject is true and returns null
		// items. An empty list still writes [error,[]].
		if (itemsList == null) {
			return writeSpecificItem(errorHolderUse, ClientErrorHolder.class, idUserContext);
		}
		// The error is serialized even when no error happened, so readers can always find it at
		// index 0.
		String value0 = writeSpecificItem(errorHolderUse, ClientErrorHolder.class, idUserContext);
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(value0);
		sb.append(",");
		writeAppendList(itemsList, classOfItem, idUserContext, sb);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Writes the envelope for a single item as [error,item], or only the error object when there
	 * is no item; a default ClientErrorHolder stands in when none is given.
	 */
	public <T> String writeCommonJSONResponseSting(final T item, final ClientErrorHolder errorHolder,
			final Class<T> classOfItem, final long idUserContext) throws JsonProcessingException {
		ClientErrorHolder errorHolderUse = errorHolder;
		if (errorHolderUse == null) {
			errorHolderUse = new ClientErrorHolder();
		}
		// Without an item the output is a bare object, matching the non-array branch that
		// parseCommonJSONResponseSting reads as the error when errorObjectContainsJsonObject is
		// true.
		if (item == null) {
			return writeSpecificItem(errorHolderUse, ClientErrorHolder.class, idUserContext);
		}
		String value0 = writeSpecificItem(errorHolderUse, ClientErrorHolder.class, idUserContext);
		String value1 = writeSpecificItem(item, classOfItem, idUserContext);
		// value1 is null when classOfItem is null, and the method then falls back to the error
		// alone instead of writing a null into the array.
		if (value1 == null) {
			return value0;
		}
		// The two parts are joined by hand into a JSON array, so value0 and value1 must already be
		// complete JSON values.
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(value0);
		sb.append(",");
		sb.append(value1);
		sb.append("]");
		return sb.toString();
	}

}
