package com.ralnerix.smart.heater.heater.data;

/**
 * The command the service prepared for a pre-registered device, to be passed on to it as it is.
 */
public class GetDevicePreregisteredCommandResponse {
    private byte[] command;

    public GetDevicePreregisteredCommandResponse() {
    }


    public byte[] getCommand() {
        return command;
    }

    public void setCommand(byte[] command) {
        this.command = command;
    }
}
