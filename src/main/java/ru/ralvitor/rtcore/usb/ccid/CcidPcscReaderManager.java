/*
 * Keeps one UsbPcscReader per device name and lists it as a reader only while its card is powered.
 * addDevice starts a thread for each new device, which follows the slot through interrupts: it
 * inserts the card when slot 0 reports one and removes it otherwise. removeDevices forgets
 * matching devices, takes their cards out and closes their connections, which ends those threads'
 * waits. Each such thread then removes its card once more and stops.
 */
package ru.ralvitor.rtcore.usb.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.AllPcscReaderManager;
import ru.ralvitor.rtcore.reader.DefaultPcscReaderManager;
import ru.ralvitor.rtcore.reader.PcscReader;
import ru.ralvitor.rtcore.usb.UsbPcscReader;
import ru.ralvitor.rtcore.usb.ccid.message.CcidInterrupt;
import ru.ralvitor.rtcore.usb.ccid.message.InterruptReceiver;
import ru.ralvitor.shared.utility.Logger;

/**
 * One reader per permitted CCID device (by device name), listed while a card is in its slot: a
 * thread per device powers the card up and follows the slot-change interrupts.
 */
public class CcidPcscReaderManager extends DefaultPcscReaderManager<UsbPcscReader> {
    private final UsbManager mUsbManager;
    private final Map<String, UsbPcscReader> mDevices = new ConcurrentHashMap<>();

    public CcidPcscReaderManager(UsbManager usbManager) {
        mUsbManager = Objects.requireNonNull(usbManager);
    }

    @Override
    public Handle open(AllPcscReaderManager allPcscReaderManager, PcscReader pcscReader,
                       Handle.ShareMode shareMode, int preferredProtocols) throws PcscException {
        // The protocol comes from the card's ATR at power-up.
        return Handle.getInstance(allPcscReaderManager, pcscReader,
                ((UsbPcscReader) pcscReader).getProtocol(), shareMode, preferredProtocols);
    }

    public void addDevice(UsbDevice device) {
        // Built before the check, so a name already present leaves this reader unused and starts
        // no second thread.
        final UsbPcscReader reader = new UsbPcscReader(mUsbManager, device);
        if (mDevices.putIfAbsent(device.getDeviceName(), reader) == null) {
            new Thread(() -> followSlot(reader), "CCID " + device.getDeviceName()).start();
        }
    }

    public void removeDevices(Predicate<String> deviceName) {
        mDevices.entrySet().removeIf(device -> {
            if (deviceName.test(device.getKey())) {
                removeCard(device.getValue());
                device.getValue().getPhysicalReader().closeConnection();
                return true;
            }
            return false;
        });
    }

    /** A card is looked for at start; then each slot change puts the card in or takes it out. */
    private void followSlot(UsbPcscReader reader) {
        try (InterruptReceiver receiver = new InterruptReceiver(reader.getPhysicalReader())) {
            // Starts true, so a card already in the slot is powered up before the first interrupt.
            boolean present = true;
            while (true) {
                // Checked again after every interrupt. A card that failed to power up is retried
                // on the next message of any kind, such as a hardware error, while the slot still
                // reports presence.
                if (present && !reader.hasCard()) {
                    try {
                        reader.insertCard();
                        addReader(reader);
                    } catch (PcscException e) {
                        Logger.i(getClass().getName(), e, () -> "No card powered up in " + reader);
                    }
                } else if (!present) {
                    removeCard(reader);
                }
                final InterruptReceiver.Message message = receiver.receiveInterrupt().getMessage();
                if (message.getType() == CcidInterrupt.RDR_to_PC_NotifySlotChange) {
                    // Other messages leave present as it was.
                    present = message.isSlot0Present();
                }
            }
        } catch (Exception e) {
            // Any failure ends the loop, including the closed connection after removeDevices; the
            // try closes the receiver.
            Logger.i(getClass().getName(), e, () -> "Slot no longer followed: " + reader);
        }
        // A slot no one follows lists no card.
        removeCard(reader);
    }

    private void removeCard(UsbPcscReader reader) {
        removeReaders(r -> r == reader);
        try {
            reader.closeResources();
        } catch (PcscException e) {
            Logger.i(getClass().getName(), e, () -> "Cannot close " + reader);
        }
    }
}
