/*
 * Checks how the marshaller reads a service answer: a JSON array whose first element is the error
 * object and whose second is the result. read parses the text to a tree and hands it to
 * parseCommonJSONResponseSting with the target class and a ClientErrorHolder, which takes the
 * answer's errorTypeId. Login and homes answers must map their fields, including a date, nested
 * lists and ids. An answer with only the error, and the bare error object that
 * writeCommonJSONResponseSting writes for a null result, must give null. A result that cannot be
 * mapped must set ObjectMappingError. ClientErrorType.getById lookups are checked as well.
 */
package com.ralnerix.smart.heater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.HomesInfo;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** The service's answers as the app reads them: the [error, result] envelope through the marshaller. */
public class SmartHeaterJsonMarshallerTest {
    private final SmartHeaterJsonMarshaller marshaller = new SmartHeaterJsonMarshaller();

    private <T> List<T> read(String json, Class<T> type, ClientErrorHolder error) throws IOException {
        // The last two arguments stay the same in every case here.
        return marshaller.parseCommonJSONResponseSting(marshaller.readTree(json), type, error, 0, true);
    }

    @Test
    public void readsLoginAnswer() throws IOException {
        // The holder starts at 5, so the check at 135 shows that parsing overwrote it with the
        // answer's 0.
        ClientErrorHolder error = new ClientErrorHolder(5L);
        List<UserLoginData> result = read("[{\"errorTypeId\":0},{\"id\":42,\"name\":\"anna@example.com\","
                + "\"privateKey\":\"3082\",\"termsAcceptDate\":1700000000000,\"firstName\":\"Anna\",\"hasDevices\":true}]",
                UserLoginData.class, error);
        assertEquals(0L, error.getErrorTypeId());
        UserLoginData login = result.get(0);
        assertEquals(Long.valueOf(42), login.getId());
        assertEquals("anna@example.com", login.getName());
        assertEquals("3082", login.getPrivateKey());
        // termsAcceptDate arrives as epoch milliseconds and comes back as the same number through
        // Date.getTime.
        assertEquals(1700000000000L, login.getTermsAcceptDate().getTime());
        assertTrue(login.isHasDevices());
        // googleHomeLinked is absent from the JSON and reads as false.
        assertFalse(login.isGoogleHomeLinked());
    }

    @Test
    public void readsHomesAnswer() throws IOException {
        ClientErrorHolder error = new ClientErrorHolder();
        List<HomesInfo> result = read("[{\"errorTypeId\":0},{\"zones\":[{\"id\":11,\"groupId\":1,\"name\":\"Kitchen\","
                + "\"targetTemperature\":2100}],\"devices\":[{\"id\":21,\"groupId\":1,\"name\":\"Heater\",\"zone\":11}],"
                + "\"userGroups\":[{\"id\":1,\"groupId\":1}],\"enabledIntegrations\":[2,5]}]", HomesInfo.class, error);
        HomesInfo homes = result.get(0);
        assertEquals("Kitchen", homes.getZones().get(0).getName());
        // The marshaller keeps 2100 as sent and applies no scaling.
        assertEquals(Integer.valueOf(2100), homes.getZones().get(0).getTargetTemperature());
        assertEquals(Long.valueOf(11), homes.getDevices().get(0).getZone());
        assertEquals(Long.valueOf(1), homes.getUserGroups().get(0).getId());
        // The JSON numbers 2 and 5 come back as a List of Long.
        assertEquals(List.of(2L, 5L), homes.getEnabledIntegrations());
    }

    @Test
    public void errorAnswerGivesItsErrorTypeAndNoResult() throws IOException {
        ClientErrorHolder error = new ClientErrorHolder();
        // With no result element, the list is null and the holder takes BadLoginOrPassword's id.
        assertNull(read("[{\"errorTypeId\":" + ClientErrorType.BadLoginOrPassword.getId() + "}]", UserLoginData.class, error));
        assertEquals(ClientErrorType.BadLoginOrPassword, ClientErrorType.getById(error.getErrorTypeId()));

        // what the service writes for no result at all: the bare error object
        String bare = marshaller.writeCommonJSONResponseSting(null, new ClientErrorHolder(ClientErrorType.NoUser), UserLoginData.class, 0);
        assertNull(read(bare, UserLoginData.class, error));
        assertEquals(ClientErrorType.NoUser.getId(), error.getErrorTypeId());
    }

    @Test
    public void resultThatCannotBeMappedIsAnObjectMappingError() throws IOException {
        ClientErrorHolder error = new ClientErrorHolder();
        // The id is a string where a number is needed, so mapping fails; the list is null and the
        // error becomes ObjectMappingError.
        assertNull(read("[{\"errorTypeId\":0},[{\"id\":\"not a number\"}]]", UserLoginData.class, error));
        assertEquals(ClientErrorType.ObjectMappingError.getId(), error.getErrorTypeId());
    }

    @Test
    public void unknownIdsHaveNoErrorTypeAndHttpStatusesMapToTheirs() {
        // An unknown id gives null rather than an exception, while 503 and 0 map to their error
        // types.
        assertNull(ClientErrorType.getById(99999));
        assertEquals(ClientErrorType.HTTPServiceNotAvailable, ClientErrorType.getById(503));
        assertEquals(ClientErrorType.NoError, ClientErrorType.getById(0));
    }
}
