package com.ralnerix.smart.heater.utils;

/**
 * Error types the service, the devices and the app report in ClientErrorHolder. Ids below 100 are
 * the service's own; ids 400 and up are HTTP status codes, so an HTTP answer's status maps
 * directly through getById.
 */
public enum ClientErrorType {
    NoError(0),
    UnexpectedState(1),
    ConnectionTimeout(2),
    ObjectMappingError(3),
    InvalidParam(4),
    InvalidSignature(5),
    NoUser(6),
    BadLoginOrPassword(7),
    InvalidLoginParameters(8),
    SignupDuplicateUser(9),
    SignupInvalidParams(10),
    PasswordResetTimeExpired(11),
    RemoteUserNotFound(12),
    HeaterIsAlreadyRegisterToTheOtherUser(13),
    DeviceBusy(14),
    DeviceCommandCancelled(15),
    OfflineHeaterNotFound(16),
    HTTPBadRequest(400),
    HTTPInternalServerError(500),
    HTTPServiceNotAvailable(503);

    private final long id;

    ClientErrorType(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * Null for an id that no type has.
     */
    public static ClientErrorType getById(long id) {
        for (ClientErrorType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
