package ru.ralvitor.stubs;

import java.util.Arrays;

/**
 * Device stand-in: the card of the Bluetooth token, the NFC card and the SPI service's card. It
 * answers from its own serial number: GET DATA (INS CA) gives the serial, any other command gets
 * its own data back; both with 90 00. A command shorter than a header gets 67 00.
 */
public class TinyCard {
    private final byte[] mSerial;

    public TinyCard(byte[] serial) {
        mSerial = serial.clone();
    }

    public byte[] answer(byte[] apdu) {
        if (apdu.length < 4) {
            return new byte[]{0x67, 0x00};
        }
        final byte[] data = apdu[1] == (byte) 0xCA ? mSerial
                : apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        final byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) 0x90;
        return answer;
    }
}
