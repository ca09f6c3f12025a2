package ru.ralvitor.stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/**
 * Host and device stand-in: an IsoDep reaches the NFC card that was in the field when it was
 * made (a TinyCard that tests place in cardInField). Once that card leaves the field the IsoDep
 * is no longer connected and transceive throws TagLostException, as on Android.
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {
    public static volatile TinyCard cardInField;

    private TinyCard mCard;

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        mCard = cardInField;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return super.isConnected() && mCard != null && mCard == cardInField;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new TagLostException("Tag was lost");
        }
        return mCard.answer(data);
    }
}
