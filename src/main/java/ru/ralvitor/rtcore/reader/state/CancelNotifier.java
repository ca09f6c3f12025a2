package ru.ralvitor.rtcore.reader.state;

/**
 * Tells monitors the group id (the caller's context) whose waits a Cancel ends.
 */
public class CancelNotifier extends StateNotifier {
}
