package ru.ralvitor.rtcore.usb.ccid.tpdut1;

/**
 * What the T=1 blocks of one card depend on: the card's information field size and the
 * interface device's send sequence number.
 */
class ParametersT1 {
    interface SequenceSupplier {
        boolean getNextT1SequenceNumber();
    }

    int ifsc;
    SequenceSupplier sequenceSupplier;
}
