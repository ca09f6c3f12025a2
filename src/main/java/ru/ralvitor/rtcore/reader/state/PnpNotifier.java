package ru.ralvitor.rtcore.reader.state;

/**
 * Tells monitors that the list of readers has changed.
 */
public class PnpNotifier extends StateNotifier {
}
